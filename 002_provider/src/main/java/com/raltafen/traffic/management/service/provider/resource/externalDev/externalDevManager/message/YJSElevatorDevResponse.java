/*
 * Parses a raw elevator reply frame into fixed header fields and a UTF-8 JSON payload, then
 * answers yes/no questions about that payload. Callers build an instance with wrap, which slices
 * the byte array at fixed offsets and uses the big-endian length field to size the payload. The
 * check methods parse the payload again on every call and read the first entry of its status
 * array, or msgCode for isSuccess. Every query turns any parsing or lookup exception into false
 * after printing the stack trace.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.message;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import org.springframework.util.Assert;

/**
 * 升降梯对接返回数据类
 *
 */
public class YJSElevatorDevResponse {
    /**
     * Fields follow wire order: three head bytes, two length bytes, the single bytes at offsets 5
     * and 6, two command bytes, the payload, then one trailing check byte.
     */
    private byte[] head;
	private byte[] dataLen;
	private byte dataDir;
	private byte dataSur;
	private byte[] dataCmd;
	private byte[] data;
	private byte dataChk;
	public byte[] getHead() {
		return head;
	}
	public void setHead(byte[] head) {
		this.head = head;
	}
	public byte[] getDataLen() {
		return dataLen;
	}
	public void setDataLen(byte[] dataLen) {
		this.dataLen = dataLen;
	}
	public byte getDataDir() {
		return dataDir;
	}
	public void setDataDir(byte dataDir) {
		this.dataDir = dataDir;
	}
	public byte getDataSur() {
		return dataSur;
	}
	public void setDataSur(byte dataSur) {
		this.dataSur = dataSur;
	}
	public byte[] getDataCmd() {
		return dataCmd;
	}
	public void setDataCmd(byte[] dataCmd) {
		this.dataCmd = dataCmd;
	}
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	public byte getDataChk() {
		return dataChk;
	}
	public void setDataChk(byte dataChk) {
		this.dataChk = dataChk;
	}

	/**
	 * 根据<code>JSON格式数据包</code>中楼层号判断是否到达 srcfloor层
	 *
	 * @param srcfloor
	 * @return
	 */
	public boolean checkFloor(String srcfloor){
		try{
			JSONObject object = JSONObject.parseObject(new String(getData(),"UTF-8"));
			// Only the first element of status is read; a missing or empty array throws, so the
			// method returns false.
			JSONObject status = (JSONObject) object.getJSONArray("status").get(0);
			String floor = status.getString("floor");
			return srcfloor.equals(floor);
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 根据<code>JSON格式数据包</code>中房门状态信息开门完成
	 *
	 * @return
	 */
	public boolean checkOpenDoor(){
		String openStatus = "4";
		try{
			JSONObject object = JSONObject.parseObject(new String(getData(),"UTF-8"));
			JSONObject status = (JSONObject) object.getJSONArray("status").get(0);
			String frontDoor = status.getString("frontDoor");
			return openStatus.equals(frontDoor);
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 根据<code>JSON格式数据包</code>中房门状态信息关门完成
	 *
	 * @return
	 */
	public boolean checkCloseDoor(){
		// Either "0" or "2" counts as closed; a missing frontDoor gives null, which matches
		// neither.
		List<String> closeStatus = Lists.newArrayList("0","2");
		try{
			JSONObject object = JSONObject.parseObject(new String(getData(),"UTF-8"));
			JSONObject status = (JSONObject) object.getJSONArray("status").get(0);
			String frontDoor = status.getString("frontDoor");
			return closeStatus.contains(frontDoor);
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 根据<code>JSON格式数据包</code>中信息<code>msgCode</code>状态信息判断是否成功
	 *
	 * @return
	 */
	public boolean isSuccess(){
		try{
			JSONObject object = JSONObject.parseObject(new String(getData(),"UTF-8"));
			Integer msgCode = object.getInteger("msgCode");
			// A missing msgCode gives null and is treated as failure, not as zero.
			return msgCode != null && msgCode.equals(0);
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
	}

	public static YJSElevatorDevResponse wrap(byte[] bytes){
		YJSElevatorDevResponse response = new YJSElevatorDevResponse();
		response.setHead(Arrays.copyOfRange(bytes,0,3));
		response.setDataLen(Arrays.copyOfRange(bytes,3,5));
		response.setDataDir(bytes[5]);
		response.setDataSur(bytes[6]);
		response.setDataCmd(Arrays.copyOfRange(bytes,7,9));
		// The length counts every byte after itself: 1 + 1 + 2 command bytes + payload + 1 check
		// byte, so the payload is the length minus 5. Example: length bytes 0x00 0x0F give 15, so
		// a 10-byte payload sits at offsets 9..18 and the check byte at 19, in a 20-byte frame. A
		// length below 5 makes copyOfRange throw, and a frame shorter than 10 bytes plus the
		// payload makes bytes[9+len] throw.
		int len = byteArrayToInt(response.getDataLen())-5;
		response.setData(Arrays.copyOfRange(bytes,9,9+len));
		response.setDataChk(bytes[9+len]);
		return response;
	}

	/**
	 * Joins up to four bytes into an unsigned big-endian int; arrays longer than four use only
	 * their first four bytes, and then the top byte sets the sign, so 0xFF 0x00 0x00 0x01 yields a
	 * negative value.
	 */
	private static int byteArrayToInt(byte[] bytes){
		Assert.notEmpty(Lists.newArrayList(bytes),"Bytes Can not Be null or empty");
		int val;
		// 字节按无符号数处理，大端序拼接
		switch (bytes.length){
			case 1:
				val = bytes[0] & 0xFF;
				break;
			case 2:
				val = ((bytes[0] & 0xFF)<<8) + (bytes[1] & 0xFF);
				break;
			case 3:
				val = ((bytes[0] & 0xFF)<<16) + ((bytes[1] & 0xFF)<<8) + (bytes[2] & 0xFF);
				break;
			default:
				val = (bytes[0]<< 24) + ((bytes[1] & 0xFF)<<16) + ((bytes[2] & 0xFF)<<8) + (bytes[3] & 0xFF);
				break;
		}
		return val;
	}
}

/*
 * Performs single-register and multi-register Modbus TCP reads and a single-register write against
 * a device given by IP and port, reusing one MessageSender per endpoint. Each public method builds
 * a command with ModbusTCPBuilder, gets the cached sender through getMessageSender and sends it
 * with sendCommandSync. A missing response maps to a sentinel: -1, false or null.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.send;

import com.raltafen.common.utils.bytes.ByteUtil;
import com.raltafen.message.MessageSender;
import com.raltafen.message.protocol.modbusTCP.ModBusTCP;
import com.raltafen.message.protocol.modbusTCP.ModbusTCPMessageSenderFactory;
import com.raltafen.message.protocol.modbusTCP.builder.ModbusTCPBuilder;
import com.raltafen.message.util.ByteUtils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class SendMessage {

	/**
	 * Senders cached under the key "ip:port"; access goes only through the synchronized
	 * getMessageSender.
	 */
	private final Map<String, MessageSender> messageSenders = new HashMap<>();

	/**
	 * 单个读取
	 *
	 * @param ip
	 * @param port
	 * @param address 读取的地址
	 * @return 返回读取的数值
	 */
	public int readOne(String ip,int port,int address) {
		int ret = -1;
		ModBusTCP readCmd = ModbusTCPBuilder.buildReadCommand((byte) 1, (byte) 3, address, 1);
		ModBusTCP response = getMessageSender(ip,port).sendCommandSync(readCmd);
		// -1 is returned both when no response arrives and when the response carries no value.
		if (response != null && response.getValue() != null) {
			ret = ByteUtils.bytesArrayToIntBigEndian(response.getValue());
		}
		return ret;
	}

	/**
	 * 单个写入
	 *
	 * @param plcIp
	 * @param plcPort
	 * @param address
	 * @param data
	 * @return 返回成功与否
	 */
	public boolean writeOne(String plcIp, Integer plcPort, int address, int data) {
		byte[] byteVal = ByteUtil.writeUnsignedShortToBytes(data);
		ModBusTCP writeCmd = ModbusTCPBuilder.buildWriteCommand((byte) 6,address,byteVal);
		ModBusTCP response = getMessageSender(plcIp,plcPort).sendCommandSync(writeCmd);
		// An error frame from the device counts as failure, the same as a missing response.
		return response != null && !response.isErrFrame();
	}

	/**
	 * 多地址读取
	 *
	 * @param plcIp
	 * @param plcPort
	 * @param callAddress
	 * @return 以字节数组的方式返回读取结果
	 */
	public byte[] readMulti(String plcIp, Integer plcPort, Integer callAddress, int count) {
		byte[] ret = null;
		ModBusTCP readCmd = ModbusTCPBuilder.buildReadCommand((byte) 1, (byte) 3,callAddress,count);
		ModBusTCP response = getMessageSender(plcIp,plcPort).sendCommandSync(readCmd);
		// Only a missing response yields null; otherwise the raw value bytes are returned for the
		// caller to decode.
		if(response != null){
			ret = response.getValue();
		}
		return ret;
	}

	/**
	 * Synchronized so concurrent callers for the same endpoint share one sender instead of each
	 * creating one; the first call for a key builds the sender from a modbusTCP URI and stores it,
	 * and later calls return the stored sender.
	 */
	private synchronized MessageSender getMessageSender(String ip, int port){
		ModbusTCPMessageSenderFactory factory = new ModbusTCPMessageSenderFactory();
		String key = ip + ":" + port;
		MessageSender ms = messageSenders.get(key);
		if(ms == null){
			ms = factory.createMessageSender("modbusTCP://" + ip + ":" + port, 1000L);
			messageSenders.put(key,ms);
		}
		return ms;
	}
}

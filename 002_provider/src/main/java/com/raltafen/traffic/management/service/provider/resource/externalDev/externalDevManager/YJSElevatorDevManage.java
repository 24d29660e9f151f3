/*
 * Controls an elevator over TCP: each sendCommand connects, writes one framed command, waits up to
 * 1000 ms for a reply, and always closes the connection. The inbound handler reaches the pending
 * reply slot through getFuture and setFuture. applyExternalDev queries the status and, if the
 * elevator is not at the device's floor, calls it there. Once at the floor, it asks for the door
 * to be held open; after that request succeeds, the device is stored in doorDev. A scheduled task
 * then repeats the door request every 30 s until releaseExternalDev sends "0" and clears doorDev.
 * Commands are JSON bodies wrapped in a binary frame by buildControlCommand and byteConcat.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager;

import com.alibaba.fastjson.JSONObject;
import com.raltafen.traffic.management.service.provider.resource.externalDev.YJSElevatorExternalDev;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.concurrent.SyncFuture;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.handler.YJSEleInBoundHandler;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.message.YJSElevatorDevResponse;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "lanxin.external.yjs", havingValue = "true")
public class YJSElevatorDevManage implements ExternalDevManager<YJSElevatorExternalDev>, InitializingBean {

    private Bootstrap bootstrap;
    private EventLoopGroup group;
    private ScheduledExecutorService es;
    /**
     * Replaced for each command inside the synchronized sendCommand; the handler completes it when
     * a reply arrives.
     */
    private SyncFuture<YJSElevatorDevResponse> future;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * 当前是否需要开门
     */
    private YJSElevatorExternalDev doorDev;

    /**
     * Hex text decoded into the first three bytes of every frame.
     */
    private final String head = "49544C";
    /**
     * Two-byte command code written after the fixed "0001" pair.
     */
    private final String cmd = "1003";

    private final  String doorKey = "fOpenCtrl";
    private final String floorKey = "inCall";


    public SyncFuture<YJSElevatorDevResponse> getFuture() {
        return future;
    }

    public void setFuture(SyncFuture<YJSElevatorDevResponse> future) {
        this.future = future;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        group = new NioEventLoopGroup();
        bootstrap = new Bootstrap();
        bootstrap.group(group)
                .option(ChannelOption.SO_REUSEADDR,true)
                .channel(NioSocketChannel.class)
                .handler(new YJSEleInBoundHandler(this));

        es = Executors.newScheduledThreadPool(1);
        // Runs at once, then 30 s after each run ends. The catch block stops an exception from
        // cancelling later runs, since a scheduled task that throws runs no more.
        es.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    sendOpenDoor(doorDev);
                } catch (Exception e) {
                    logger.warn("SEND OPEN DOOR ELEVATOR EXCEPTION ：", e);
                }
            }
        }, 0, 30, TimeUnit.SECONDS);
    }

    @PreDestroy
    public void destroy() {
        es.shutdownNow();
        group.shutdownGracefully();
    }

    @Override
    public boolean applyExternalDev(YJSElevatorExternalDev dev) {
        // getQueryByte is hex text; parseHexBinary throws on text that is not valid hex.
        YJSElevatorDevResponse response = sendCommand(dev.getIp(),dev.getPort(), DatatypeConverter.parseHexBinary(dev.getQueryByte()));
        if(response == null){
            logger.warn("get response time out");
            return false;
        }
        // check get floor
        if (!response.checkFloor(dev.getFloor())) {

            logger.info("External DEV: " + dev.getId() + " FLOOR IS UNAVAILABLE NOW");
            // The reply to the floor call is ignored; returning false leaves the door check to a
            // later call, once the elevator has arrived.
            sendCommand(dev.getIp(), dev.getPort(), buildFloorCommand(dev.getFloor()));
            return false;
        }
        // floor is ok check door
        /** 0状态时发送一次开门指令，如果是关闭状态，也发一次 */
        if(response.checkOpenDoor()){
            // 0
            // send open door
            YJSElevatorDevResponse openDoorRes = sendCommand(dev.getIp(), dev.getPort(), buildDoorCommand("99"));
            if (openDoorRes != null && openDoorRes.isSuccess()) {
                logger.info("External DEV: " + dev.getId() + " IS AVAILABLE NOW");
                this.doorDev = dev;
                return true;
            }

        } else if (response.checkCloseDoor()) {
            // The reply is ignored, and the method then falls through to return false.
            sendCommand(dev.getIp(), dev.getPort(), buildDoorCommand("99"));
        }
        logger.info("External DEV: " + dev.getId() + " DOOR IS UNAVAILABLE NOW");
        return false;
    }

    @Override
    public boolean releaseExternalDev(YJSElevatorExternalDev dev) {
        // Same lock as sendCommand and sendOpenDoor, so a scheduled door request cannot run
        // between the close command and clearing doorDev.
        synchronized (this) {
            logger.info("External DEV: " + dev.getId() + " NEED CLOSE DOOR");
            sendCommand(dev.getIp(), dev.getPort(), buildDoorCommand("0"));
            this.doorDev = null;
        }
        return true;
    }

    /**
     * A connect failure, write failure or 1000 ms timeout is logged and returns null. The channel
     * is closed in every case. One command runs at a time.
     */
    public synchronized YJSElevatorDevResponse sendCommand(String ip, int port, byte[] data){
        YJSElevatorDevResponse response = null;
        Channel channel = null;
        try {
            channel = bootstrap.connect(ip,port).sync().channel();
            // Set after the connect succeeds and before the write, so the reply on this connection
            // completes this future.
            future = new SyncFuture<>();
            //create a buffer obj
            ByteBuf buf = Unpooled.buffer();
            //write data
            buf.writeBytes(data);
            channel.writeAndFlush(buf).addListener((ChannelFuture channelFuture) -> {
                logger.info("Write ByteBuf successful:"+ DatatypeConverter.printHexBinary(data));
            });
            response = future.get(1000,TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            logger.warn("CONNECT ELEVATOR EXCEPTION ：", e);
        } finally {
            if (channel != null) {
                channel.close();
            }
        }
        return response;
    }

    /**
     * 发送开门指令
     * @param dev 开门设备
     */
    private void sendOpenDoor(YJSElevatorExternalDev dev) {
        // Reads the doorDev field, not the dev argument; the lock keeps it from being cleared
        // during the send.
        synchronized (this){
            if (this.doorDev != null) {
                sendCommand(doorDev.getIp(), doorDev.getPort(), buildDoorCommand("99"));
            }
        }
    }


    public byte[] buildDoorCommand(String time){
        JSONObject object = new JSONObject();
        object.put(doorKey,time);
        return buildControlCommand(object);
    }

    public byte[] buildFloorCommand(String floor){
        JSONObject object = new JSONObject();
        object.put(floorKey,floor);
        return buildControlCommand(object);
    }

    private byte[] buildControlCommand(JSONObject object){
        // getBytes uses the platform default charset.
        byte[] data = object.toString().getBytes();
        /** is 4 + 1 */
        byte[] len = intToByteArray(data.length + 5);
        return byteConcat(len, DatatypeConverter.parseHexBinary(cmd),data);
    }

    private byte[] byteConcat(byte[] length, byte[] cmd, byte[] data) {
        // Frame = 3 head bytes + 2 length + 2 fixed + 2 command + body + 1 checksum, so an 18-byte
        // body gives 28 bytes.
        int total = data.length + 10;
        byte[] bytes = new byte[total];

        int len = 0;
        // 0,1,2
        byte[] headB = DatatypeConverter.parseHexBinary(head);
        System.arraycopy(headB,0,bytes,0,headB.length);
        len = len + headB.length;
        //3.4
        System.arraycopy(length,0,bytes,len,length.length);
        len = len + length.length;
        // 5,6
        byte[] dirSur = DatatypeConverter.parseHexBinary("0001");
        System.arraycopy(dirSur,0,bytes,len,dirSur.length);
        len = len + dirSur.length;
        //7,8
        System.arraycopy(cmd,0,bytes,len,cmd.length);
        len = len + cmd.length ;
        //data
        System.arraycopy(data,0,bytes,len,data.length);

        // b holds bytes 3 through total-2. getXor skips b[0], so the checksum is the XOR of bytes
        // 4 through total-2, from the low length byte to the last body byte. The last byte is
        // still zero when b is copied.
        byte[] b = new byte[(bytes.length -4)];
        System.arraycopy(bytes,3,b,0,bytes.length - 4);
        bytes[bytes.length - 1] = getXor(b);
        return bytes;
    }

    private byte[] intToByteArray(int i) {
        byte[] result = new byte[2];

        // Big-endian, high byte first; values above 65535 lose their upper bits.
        result[0] = (byte)((i >> 8) & 0xFF);
        result[1] = (byte)(i & 0xFF);

        return result;
    }

    private byte getXor(byte[] data)
    {
        byte temp=0;
        // Starts at index 1, so input of one byte or less gives 0.
        for (int i=1;i<data.length;i++)
            temp^=data[i];
        return temp;
    }
}

/*
 * Grants and releases an external device by talking Modbus TCP to a PLC. applyExternalDev reads
 * one register and tests the status byte against the device's apply, read and error masks. If the
 * apply bit is clear, it starts a repeating write of the apply value. Once the read bit is set and
 * the error bit is not, it cancels that timer and reports the device available. Each command opens
 * a new connection and puts a SyncFuture into recordMap under the request's transaction id; the
 * inbound handler gets the same map. Only one timer exists for the whole manager, so starting a
 * timer for one device replaces any timer already running.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager;

import com.google.common.collect.Maps;
import com.raltafen.common.utils.bytes.ByteUtil;
import com.raltafen.traffic.management.service.provider.resource.externalDev.ToshibaExternalDev;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.concurrent.SyncFuture;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.handler.ModbusTCPInboundHandler;
import com.raltafen.traffic.management.service.provider.resource.protocol.ModbusTCP.ModBusTCP;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "lanxin.external.toshiba",havingValue = "true")
public class ToshibaExternalDevManager implements ExternalDevManager<ToshibaExternalDev>, InitializingBean {

    private Logger logger = LoggerFactory.getLogger(getClass());
    private Bootstrap bootstrap;
    /**
     * Keys are the request's transaction id read as an unsigned short, from 0 to 65535, and are
     * shared with ModbusTCPInboundHandler.
     */
    private Map<Integer,SyncFuture<ModBusTCP>> recordMap = Maps.newConcurrentMap();
    /**
     * This is the single repeating write task. It is read and replaced only inside the
     * synchronized restartTimer and cancelTimer.
     */
    private Future schedulerFuture ;
    private ScheduledExecutorService es = Executors.newScheduledThreadPool(3);
    private EventLoopGroup group;
   @Override
    public void afterPropertiesSet() throws Exception {
       group = new NioEventLoopGroup();
       bootstrap = new Bootstrap();
       // The length field is 2 bytes at offset 4 and counts the bytes after it. Example: a field
       // of 0x0005 gives an 11-byte frame, passed on whole so the handler can read its
       // transaction id. Frames over 1024 bytes fail.
       bootstrap.group(group)
               .option(ChannelOption.SO_REUSEADDR,false)
               .channel(NioSocketChannel.class)
               .handler(new ChannelInitializer<SocketChannel>() {
                   @Override
                   protected void initChannel(SocketChannel socketChannel) {
                       // 长度位于5,6位
                       socketChannel.pipeline()
                               .addLast(new LengthFieldBasedFrameDecoder(1024, 4, 2, 0, 0))
                               .addLast(new ModbusTCPInboundHandler(recordMap));
                   }
               });
    }

    @PreDestroy
    public void destroy() {
        es.shutdownNow();
        group.shutdownGracefully();
    }

    @Override
    public boolean applyExternalDev(ToshibaExternalDev externalDev) {
       ModBusTCP resp = readRegister(externalDev);
       logger.info("Receive:"+resp);
       if(resp!=null){
           byte[] data = resp.getData();
           // A null or too-short reply returns false and starts no timer, so the next apply call
           // simply reads again.
           if(data.length < 2){
               logger.warn("READ PLC VALUE FAILED");
               return false;
           }
           byte val = data[1];
           logger.info("PLC read data:"+DatatypeConverter.printHexBinary(data));
           // 先判断申请位有没有开启
           if((DatatypeConverter.parseHexBinary(externalDev.getApplyByte())[0] & val) != 0){
               // 检查该请求有没有处理好
               if((val & DatatypeConverter.parseHexBinary(externalDev.getReadByte())[0]) == 0){
                   return false;
               }else{
                   // 反馈完成位为1，但是错误位也为1
                   if(StringUtils.isNotEmpty(externalDev.getErrorByte()) && (val & DatatypeConverter.parseHexBinary(externalDev.getErrorByte())[0])!=0){
                       logger.warn("RECEIVE ERROR STATE FRAME, DISCARD IT");
                       return false;
                   }else{
                       logger.info("EXTERNAL DEV"+externalDev.getId()+" IS AVAILABLE NOW");
                       // 成功了就停止定时器
                       cancelTimer();
                       return true;
                   }
               }
           }else{
               // 向PLC发送申请指令，启动定时任务
               MessageWriteRunnable runnable = new MessageWriteRunnable((byte) 6, 0, DatatypeConverter.parseHexBinary(externalDev.getApplyByte()), externalDev.getIp(), externalDev.getPort());
               restartTimer(runnable);
           }
       }
       return false;
    }

    @Override
    public boolean releaseExternalDev(ToshibaExternalDev externalDev) {
        logger.info("RELEASE EXTERNAL DEV:"+externalDev.getId());
        // 1.释放，写指令，停止定时器
       ModBusTCP reqCmd = ModBusTCP.ModbusTCPBuilder.buildWriteCommand((byte) 6, 0, DatatypeConverter.parseHexBinary(externalDev.getReleaseByte()));
       sendCommand(externalDev.getIp(),externalDev.getPort(),reqCmd);
       cancelTimer();
       return false;
    }



    private ModBusTCP readRegister(ToshibaExternalDev externalDev){
        // 构造读指令
       ModBusTCP reqCmd = ModBusTCP.ModbusTCPBuilder.buildReadCommand((byte) 1, (byte) 3, 1, 1);
       return sendCommand(externalDev.getIp(),externalDev.getPort(),reqCmd);
    }



    /**
     * 发送指令，等待并返回响应
     */
    private ModBusTCP sendCommand(String ip,int port,ModBusTCP reqCmd) {
        Channel channel = getChannel(ip,port);
        ByteBuf buf = Unpooled.buffer();
        byte[] data = reqCmd.serialize();
        buf.writeBytes(data);
        ModBusTCP resp = null;
        SyncFuture<ModBusTCP> future = new SyncFuture<>();
        // Putting the future into the map and starting the write happen under the manager's lock,
        // so commands from the timer threads and callers are registered one at a time.
        synchronized(this){
            // Registered before writing, so a quick reply finds its future.
            recordMap.put(ByteUtil.readUnsignedShortFromBytes(reqCmd.getTransactionId()), future);
            channel.writeAndFlush(buf).addListener(complete -> {
                // 如果发送成功
                ChannelFuture channelFuture = (ChannelFuture) complete;
                if(channelFuture.isSuccess()) {
                    logger.info("Send ByteBuf successful:" + DatatypeConverter.printHexBinary(data));
                }else{
                    logger.warn("CAN NOT SEND MESSAGE:"+DatatypeConverter.printHexBinary(data));
                    // A failed write completes the future with null. Without this, the untimed get
                    // below would wait for a reply that can't come.
                    future.setResponse(null);
                }
            });
        }
        try {
            // There is no timeout here. The caller waits until the handler or a failed write sets
            // the future.
            resp = future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // The interrupt flag is restored and resp stays null, so callers see a missing reply.
            Thread.currentThread().interrupt();
        }
        // Every command uses its own connection, which is closed once the reply arrives or the
        // write fails.
        channel.close();
        return resp;
    }

    /**
     * 返回一个新建立连接的Channel
     */
    private Channel getChannel(String ip,int port) {
        Channel channel = null;
        // Only an interruption retries the connect. A refused or failed connection makes sync()
        // throw, which propagates to the caller.
        while(channel==null) {
            try {
                channel = bootstrap.connect(ip,port).sync().channel();
            } catch (InterruptedException e) {
                e.printStackTrace();
                channel = null;
            }
        }
        return channel;
    }

    /**
     * 定时器每200毫秒写一次，不断的向这个外部设备发送指令
     */
    private synchronized void restartTimer(MessageWriteRunnable runnable) {
        // The old task is cancelled with interruption before the new one is scheduled, so at most
        // one write loop runs.
        if(schedulerFuture!=null) {
            schedulerFuture.cancel(true);
            logger.info("INSTEAD OF OLD SCHEDULER:"+schedulerFuture);
            schedulerFuture = null;
        }
        // An initial delay of 0 sends the first apply write at once. Fixed-rate runs never
        // overlap, so a slow sendCommand delays the next write.
        schedulerFuture = es.scheduleAtFixedRate(
                runnable
                , 0, 200, TimeUnit.MILLISECONDS);
        logger.info("START SCHEDULE, THE FUTURE IS:"+schedulerFuture);
    }

    private synchronized void cancelTimer() {
        // The reference is kept after cancelling, so a later cancel call finds the same finished
        // future and does nothing more.
        if (schedulerFuture!=null) {
            schedulerFuture.cancel(true);
            logger.info("CANCEL SCHEDULE, THE FUTURE IS:"+ schedulerFuture);
        } else {
            logger.warn("CAN NOT CANCEL CAUSE NO SUCH FUTURE");
        }
    }

    class MessageWriteRunnable implements Runnable{

        private byte functionCode;
        private int regAddr;
        private byte[] value;
        private String ip;
        private int port;

        public MessageWriteRunnable(byte functionCode, int regAddr, byte[] value, String ip, int port) {
            this.functionCode = functionCode;
            this.regAddr = regAddr;
            this.value = value;
            this.ip = ip;
            this.port = port;
        }

        @Override
        public void run() {

            try {
                ModBusTCP reqCmd = ModBusTCP.ModbusTCPBuilder.buildWriteCommand(functionCode, regAddr, value);
                // Exceptions are caught here because a task that throws makes scheduleAtFixedRate
                // suppress all of its later runs.
                sendCommand(ip, port, reqCmd);
            } catch (Exception e) {
                logger.error("Error occurs when message write runnable runs",e);
            }
        }
    }
}

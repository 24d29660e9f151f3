/*
 * Sends open, close and status-query commands to door controllers over TCP with Netty and reads
 * their replies. Each command opens a new connection, writes bytes decoded from the device's hex
 * settings, and waits for one decoded reply, which the inbound handler delivers through the future
 * returned by getFuture. The connection is then closed. afterPropertiesSet must run before any
 * command, because it builds the bootstrap. Open and query commands pass through a one-thread
 * executor, while close runs on the caller's thread; all three take the same lock in sendCommand.
 * applyExternalDev returns true only when the query reply matches the open pattern; otherwise it
 * takes one step and returns false.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.raltafen.traffic.management.service.provider.resource.externalDev.ExternalDevContainer;
import com.raltafen.traffic.management.service.provider.resource.externalDev.WBZDMExternalDev;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.codec.WBMessageDecoder;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.concurrent.SyncFuture;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.handler.WBZDMInBoundHandler;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.message.WBPLCResponse;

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

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "lanxin.external.wbplc", havingValue = "true")
public class WBZDMExternalDevManage  implements ExternalDevManager<WBZDMExternalDev>, InitializingBean {

    /**
     * build a single threadPool
     */
    private ExecutorService es = Executors.newFixedThreadPool(1);

    /**
     * Stays null until afterPropertiesSet runs, so a command sent before then fails.
     */
    private Bootstrap bootstrap;
    private EventLoopGroup group;
    /**
     * Single pending-reply slot shared by every command. sendCommand replaces it before writing and
     * the inbound handler reads it through getFuture. Commands run one at a time, so a reply goes
     * to the command that set the slot.
     */
    private volatile SyncFuture<WBPLCResponse> future;
    /**
     * Looks up the bound door by the id stored on the device.
     */
    @Resource
    ExternalDevContainer container;

    private Logger logger = LoggerFactory.getLogger(WBZDMExternalDevManage.class);

    @Override
    public void afterPropertiesSet() throws Exception {
        group = new NioEventLoopGroup();
        bootstrap = new Bootstrap();
        bootstrap.group(group)
                .option(ChannelOption.SO_REUSEADDR,true)
                .channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel socketChannel) {
                        // Each new connection gets a fresh decoder and handler. The handler is
                        // given this manager so it can complete the pending future.
                        socketChannel.pipeline()
                                .addLast(new WBMessageDecoder())
                                .addLast(new WBZDMInBoundHandler(WBZDMExternalDevManage.this));
                    }
                });
    }

    @PreDestroy
    public void destroy() {
        // shutdownNow interrupts a running task, which ends sendCommand's wait early; the event
        // loop group then closes its connections.
        es.shutdownNow();
        group.shutdownGracefully();
    }

    /**
     * A query reply of null (timeout or failure) does not match the open pattern, so it is handled
     * the same way as a closed door and leads to an open or close step. Only a reply equal to the
     * open pattern returns true. Every other path sends at most one command and returns false,
     * even after an open was just sent.
     */
    @Override
    public boolean applyExternalDev(WBZDMExternalDev dev) {
        // dev is available
        byte[] bytes = sendQryDoorStatusCommand(dev);
        if (isDoorAvailable(bytes)) {
            logger.info("External DEV: " + dev.getId() + " IS AVAILABLE NOW");
            return true;
        } else {
            // dev is not ready
            logger.info("External DEV: " + dev.getId() + " IS NOT AVAILABLE NOW AND NEED OPEN");
            // access control is ON, needs to be closed first.
            WBZDMExternalDev bindDev = (WBZDMExternalDev)container.getExternalDev(dev.getBindOtherDevId());
            // The bound door is handled only when its id is set and the container returns a device
            // for it; otherwise the door is opened at once.
            if (StringUtils.isNotEmpty(dev.getBindOtherDevId()) && bindDev != null) {
                logger.info("External DEV: " + dev.getId() + " HAVE BIND DOOR, NEED QUERY BIND External DEV: "+ dev.getId() + " CLOSE, THEN OPEN IT");
                // query bind dev status
                byte[] qryOtherbytes =  sendQryDoorStatusCommand(bindDev);
                // Open this door only once the bound door reports closed. If the bound door
                // reports open, close it first, and a later call can then open this one.
                if (isDoorClose(qryOtherbytes)) {
                    logger.info("External DEV: " + dev.getId() + "BIND External DEV: " + bindDev.getId() + " IS CLOSE NOW");
                    sendOpenDoorCommand(dev);
                } else if(isDoorAvailable(qryOtherbytes)){
                    logger.info("External DEV: " + dev.getId() + "BIND External DEV: " + bindDev.getId() + " IS OEND NOW, SEND CLOSE IT");
                    sendCloseDoorCommand(bindDev);
                } else {
                    logger.info("External DEV: " + dev.getId() + "BIND External DEV: " + bindDev.getId() + " IS CLOSEING NOW, WAITING IT CLOSE");
                }
            } else {
                // open access control direct
                sendOpenDoorCommand(dev);
            }
        }
        return false;
    }

    @Override
    public boolean releaseExternalDev(WBZDMExternalDev dev) {
        // Returns true whatever the close reply was, including none.
        sendCloseDoorCommand(dev);
        return true;
    }

    private void sendOpenDoorCommand(WBZDMExternalDev dev) {
        // parseHexBinary throws IllegalArgumentException for text of odd length or with non-hex
        // characters, and that exception reaches the caller.
        byte[] src = DatatypeConverter.parseHexBinary(dev.getOpenBytes());
        Future<WBPLCResponse> future = es.submit(new WBMessageCallable(dev.getIp(),dev.getPort(),src));
        WBPLCResponse response = null;
        try {
            // This 1000 ms covers the time queued behind earlier tasks, the connect and
            // sendCommand's own 1000 ms wait. A timeout here does not cancel the task, which may
            // still send the command later.
            response = future.get(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        } finally {
            // A null response covers a timeout, an interrupt or a failed task; each of these was
            // already printed in its catch block.
            if(response == null){
                logger.warn("get response time out");
            }else {
                logger.info(DatatypeConverter.printHexBinary(response.getData()));
            }
        }
    }

    private byte[] sendQryDoorStatusCommand(WBZDMExternalDev dev) {
        byte[] src = DatatypeConverter.parseHexBinary(dev.getQueryBytes());
        Future<WBPLCResponse> future = es.submit(new WBMessageCallable(dev.getIp(),dev.getPort(),src));
        WBPLCResponse response = null;
        try {
            response = future.get(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        } finally {
            if(response == null){
                logger.warn("get response time out");
            }else {
                logger.info(DatatypeConverter.printHexBinary(response.getData()));
                return response.getData();
            }
        }
        // Reached only when response is null; the return in the finally block handles the other
        // case.
        return null;
    }

    /**
     * The reply must equal these four bytes exactly, in length too. The open pattern differs from
     * the closed one only in the third byte (1 versus 0). Null gives false.
     */
    private boolean isDoorAvailable(byte[] data) {
        if (data != null) {
            byte[] doorAvailableCmd = new byte[]{ (byte) 0x81, 0, 1, 0};
            return Arrays.equals(doorAvailableCmd, data);
        }
        return false;
    }

    private boolean isDoorClose (byte[] data) {
        if (data != null) {
            byte[] doorCloseCmd = new byte[]{ (byte) 0x81, 0, 0, 0};
            return Arrays.equals(doorCloseCmd, data);
        }
        return false;
    }

    /**
     * Unlike open and query, this calls sendCommand on the caller's thread. sendCommand's own
     * 1000 ms limit applies.
     */
    private void sendCloseDoorCommand(WBZDMExternalDev dev) {
        byte[] src = DatatypeConverter.parseHexBinary(dev.getCloseBytes());
        // Connect retries and the reply wait all happen on the caller's thread, so the caller
        // blocks for as long as they take.
        WBPLCResponse response = sendCommand(dev.getIp(),dev.getPort(),src);
        // logger responses data.
        if (response == null) {
            logger.warn("get response time out");
        } else {
            logger.info(DatatypeConverter.printHexBinary(response.getData()));
        }
    }

    /**
     * Blocks at most 1000 ms until the pending future is completed, null when no reply came. The
     * channel is closed only afterwards. One command runs at a time.
     */
    private synchronized WBPLCResponse sendCommand(String ip, int port,byte[] data){
        WBPLCResponse response = null;
        //get plc client
        Channel channel = getPLCClient(ip,port);
        //create a buffer obj
        ByteBuf buf = Unpooled.buffer();
        //write data
        buf.writeBytes(data);
        // The slot is replaced before the write so that a fast reply completes this command's
        // future and not the previous one.
        future = new SyncFuture<>();
        channel.writeAndFlush(buf).addListener((ChannelFuture channelFuture) -> {
            logger.info("Write ByteBuf successful:"+ DatatypeConverter.printHexBinary(data));
        });
        try {
            response = future.get(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The channel is closed only after the wait, so a reply can still arrive on it.
        channel.close();
        return response;
    }

    /**
     * Called by the inbound handler on the Netty event loop thread; because the field is volatile,
     * that thread sees the future set by the most recent sendCommand.
     */
    public SyncFuture<WBPLCResponse> getFuture() {
        return future;
    }

    private Channel getPLCClient(String ip, int port) {
        Channel channel = null;
        // Only an interrupt leads to another attempt. A refused or failed connect is thrown out of
        // sync() and through sendCommand.
        while (channel == null){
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
     * Runs sendCommand on the executor thread. Its lock is the outer manager, so it still
     * serialises with close commands.
     */
    private class WBMessageCallable implements Callable<WBPLCResponse> {

        private String ip;
        private int port;
        private byte[] data;

        public WBMessageCallable(String ip, int port, byte[] data){
            this.data = data;
            this.ip = ip;
            this.port = port;
        }

        @Override
        public WBPLCResponse call() throws Exception {
            return sendCommand(ip,port,data);
        }
    }
}

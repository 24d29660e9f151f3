/*
 * Controls external devices over TCP by sending raw byte commands through Netty and waiting for
 * one decoded PLCResponse per command. afterPropertiesSet builds the event loop group and the
 * bootstrap, whose pipeline runs HSMessageDecoder then HSExternalHandler, and destroy shuts the
 * group down. The apply and release methods turn the device's hex command strings into bytes and
 * call sendCommand. sendCommand connects, writes, blocks on the shared future, and closes the
 * connection. The handler is built with this manager and can reach the current future through
 * getFuture. The bean exists only when lanxin.external.hongshi is true.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager;

import com.raltafen.message.MessageSender;
import com.raltafen.traffic.management.service.provider.resource.externalDev.HSExternalDev;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.codec.HSMessageDecoder;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.concurrent.SyncFuture;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.handler.HSExternalHandler;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.message.PLCResponse;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PreDestroy;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * @description 通过PLC控制的外部设备管理器
 */
@Component
@ConditionalOnProperty(name = "lanxin.external.hongshi", havingValue = "true")
public class HSExternalDevManager implements ExternalDevManager<HSExternalDev>, InitializingBean {
    private final Map<String, MessageSender> messageSenders = new HashMap<>();
    private Logger logger = LoggerFactory.getLogger(HSExternalDevManager.class);

    private Bootstrap bootstrap = null;
    private EventLoopGroup group;
    /**
     * Each sendCommand replaces this with a fresh wait before writing. HSExternalHandler reaches it
     * through getFuture to deliver the reply.
     */
    private volatile SyncFuture<PLCResponse> future;

    @Override
    public boolean applyExternalDev(HSExternalDev externalDev) {
        try {
            //查询是否可用
            PLCResponse response = sendCommand(externalDev.getIp(), externalDev.getPort(), DatatypeConverter.parseHexBinary(externalDev.getQueryBytes()));
            // A null reply comes from an interrupted wait in sendCommand.
            if(response == null) {
                return false;
            }
            if(response.getData()[9] != 0x01) {
                logger.info("EXTERNAL DEV" + externalDev.getId() + " IS UNAVAILABLE NOW");
                // When the device is not available, the apply command is sent on a new connection
                // and its reply is ignored; the method still returns false.
                sendCommand(externalDev.getIp(), externalDev.getPort(), DatatypeConverter.parseHexBinary(externalDev.getApplyBytes()));
                return false;
            }
            logger.info("EXTERNAL DEV" + externalDev.getId() + " IS AVAILABLE NOW");
            return true;
        } catch (Exception e) {
            logger.info("Exception:", e);
        }
        return false;
    }

    @Override
    public boolean releaseExternalDev(HSExternalDev externalDev) {
        logger.info("RELEASE EXTERNAL DEV:" + externalDev.getId());
        // No exception is caught here, so a connect failure reaches the caller. A null reply, from
        // an interrupted wait, reports false.
        PLCResponse response = sendCommand(externalDev.getIp(), externalDev.getPort(), DatatypeConverter.parseHexBinary(externalDev.getReleaseBytes()));
        return response != null;
    }

    /**
     * Opens a new connection per command, blocks until the future completes, then closes the
     * connection. One command runs at a time. An interrupted wait returns null.
     */
    private synchronized PLCResponse sendCommand(String ip, int port, byte[] data) {
        PLCResponse response = null;
        Channel channel = getPLCClient(ip, port);
        ByteBuf byteBuf = Unpooled.buffer();
        byteBuf.writeBytes(data);
        // The fresh future must be in place before the write, because a reply can reach the
        // handler as soon as the bytes go out. Assigning it afterwards could hand the reply to the
        // previous command's future.
        future = new SyncFuture<>();
        // The listener only logs. It runs when the write finishes, whether or not it succeeded,
        // since it does not check channelFuture.
        channel.writeAndFlush(byteBuf).addListener(channelFuture -> {
            logger.info("Write ByteBuf successful" + DatatypeConverter.printHexBinary(data));
        });
        try {
            response = future.get();
        } catch (InterruptedException e) {
            logger.info("Exception:", e);
        }
        // Closed even after an interrupted wait, so no connection outlives its command.
        channel.close();
        return response;
    }

    private Channel getPLCClient(String ip, int port) {
        Channel channel = null;
        // Only an interrupted wait is retried. A failed connect makes sync throw its cause, which
        // leaves this loop and sendCommand.
        while (channel == null) {
            try {
                channel = bootstrap.connect(ip, port).sync().channel();
            } catch (InterruptedException e) {
                logger.info("Exception:", e);
                channel = null;
            }
        }

        return channel;
    }

    public SyncFuture<PLCResponse> getFuture() {
        return this.future;
    }

    @PreDestroy
    public void destroy() {
        // group is set only in afterPropertiesSet, which Spring runs before the bean is used.
        group.shutdownGracefully();
    }

    @Override
    public void afterPropertiesSet() {
        group = new NioEventLoopGroup();

        this.bootstrap = new Bootstrap();
        // One bootstrap serves every device, because ip and port are supplied on each connect.
        this.bootstrap.group(group)
                .option(ChannelOption.SO_REUSEADDR, true)
                .channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel socketChannel) throws Exception {
                        // initChannel runs for each new connection, so every connection gets its
                        // own decoder and handler instance.
                        socketChannel.pipeline()
                                .addLast(new HSMessageDecoder())
                                .addLast(new HSExternalHandler(HSExternalDevManager.this));
                    }
                });
    }
}

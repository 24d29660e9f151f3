/*
 * Wraps each decoded frame from the device channel in a PLCResponse and completes the SyncFuture
 * the HSExternalDevManager hands out, then passes the message on down the pipeline. Every read
 * goes to whatever future getFuture returns at that moment, with no id to tie a reply to a
 * request, so replies pair with requests only by arrival. On a channel error, that future gets a
 * null response.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.handler;

import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.HSExternalDevManager;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.concurrent.SyncFuture;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.message.PLCResponse;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sharable lets one instance sit in several pipelines, which works because its only state is the
 * manager reference and the logger.
 */
@ChannelHandler.Sharable
public class HSExternalHandler extends ChannelInboundHandlerAdapter {
    private HSExternalDevManager manager;
    private Logger logger = LoggerFactory.getLogger(HSExternalHandler.class);
    public HSExternalHandler(HSExternalDevManager manager){
        this.manager = manager ;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        logger.info("plcService["+ctx.channel().remoteAddress() +"] is connect");
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The message must already be a byte array, as HSMessageDecoder emits; a raw ByteBuf here
        // would fail this cast.
        byte[] buf = (byte[]) msg;
        logger.info("Read Bytes:" + DatatypeConverter.printHexBinary(buf));
        PLCResponse response = new PLCResponse();
        response.setData(buf);
        SyncFuture<PLCResponse> future =  manager.getFuture();
        future.setResponse(response);
        // A byte array has no reference count, so forwarding it without a release leaks nothing.
        super.channelRead(ctx, msg);
    }

    /**
     * Logs the error, gives the waiting command no reply and closes the channel.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.warn("plcService[" + ctx.channel().remoteAddress() + "] error", cause);
        manager.getFuture().setResponse(null);
        ctx.close();
    }
}

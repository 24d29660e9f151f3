/*
 * Copies each inbound ByteBuf into a byte array, logs it in hex and wraps it in a TKPLCResponse.
 * That response completes the future the TKJLMExternalDevManager hands out, and then the original
 * buffer is forwarded down the pipeline.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.handler;

import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.TKJLMExternalDevManager;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.concurrent.SyncFuture;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.message.TKPLCResponse;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class TKJLMInBoundHandler extends ChannelInboundHandlerAdapter {
    private TKJLMExternalDevManager manager ;

    public TKJLMInBoundHandler(TKJLMExternalDevManager manager){
        this.manager = manager;
    }
    private Logger logger = LoggerFactory.getLogger(TKJLMInBoundHandler.class);

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteBuf buf = (ByteBuf) msg;
        // One whole frame, as the length-field decoder before this handler passes it on.
        byte[] data = new byte[buf.readableBytes()];
        // readBytes advances the reader index, so the buffer forwarded below has no readable bytes
        // left.
        buf.readBytes(data);
        logger.info("Read Bytes:" + DatatypeConverter.printHexBinary(data));
        TKPLCResponse response = new TKPLCResponse();
        response.setData(data);
        SyncFuture<TKPLCResponse> future =  manager.getFuture();
        future.setResponse(response);
        // The buffer is forwarded, not released here, so releasing it falls to a later handler or
        // the pipeline tail.
        super.channelRead(ctx, msg);
    }
}

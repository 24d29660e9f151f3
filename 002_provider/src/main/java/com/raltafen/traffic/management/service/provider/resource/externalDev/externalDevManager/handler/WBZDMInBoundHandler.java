/*
 * Takes each byte-array frame, as WBMessageDecoder produces, wraps it in a WBPLCResponse and
 * completes the future from the WBZDMExternalDevManage. The array is then passed on down the
 * pipeline. Write replies and read replies both end up in the same future.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.handler;

import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.WBZDMExternalDevManage;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.concurrent.SyncFuture;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.message.WBPLCResponse;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class WBZDMInBoundHandler extends ChannelInboundHandlerAdapter {

    private WBZDMExternalDevManage manager;
    /**
     * The logger is created for TKJLMInBoundHandler.class, so log lines from this handler appear
     * under that class's name.
     */
    private Logger logger = LoggerFactory.getLogger(TKJLMInBoundHandler.class);
    public WBZDMInBoundHandler(WBZDMExternalDevManage manager){
        this.manager = manager ;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // One frame as WBMessageDecoder emits it.
        byte[] data = (byte[]) msg;
        logger.info("Read Bytes:" + DatatypeConverter.printHexBinary(data));
        WBPLCResponse response = new WBPLCResponse();
        response.setData(data);
        SyncFuture<WBPLCResponse> future =  manager.getFuture();
        future.setResponse(response);
        // A byte array carries no reference count, so passing it on needs no release.
        super.channelRead(ctx, msg);
    }
}

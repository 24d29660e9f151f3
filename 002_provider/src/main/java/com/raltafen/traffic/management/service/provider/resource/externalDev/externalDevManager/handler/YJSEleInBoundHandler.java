/*
 * Copies each inbound ByteBuf into a byte array, logs it in hex, builds a YJSElevatorDevResponse
 * from it and also logs the response data as UTF-8 text. That response completes the future from
 * the YJSElevatorDevManage, and the original buffer is forwarded down the pipeline.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.handler;

import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.YJSElevatorDevManage;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.concurrent.SyncFuture;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.message.YJSElevatorDevResponse;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class YJSEleInBoundHandler extends ChannelInboundHandlerAdapter {

    private YJSElevatorDevManage manager;
    /**
     * getClass names the logger after the runtime class, so a subclass would log under its own
     * name.
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public YJSEleInBoundHandler(YJSElevatorDevManage manager){
        this.manager = manager ;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteBuf buf = (ByteBuf) msg;
        // Everything readable in this read is handed to wrap as one response.
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        logger.info("Read Elevator byte:" + DatatypeConverter.printHexBinary(data));
        YJSElevatorDevResponse response = YJSElevatorDevResponse.wrap(data);
       // The UTF-8 text is only for the log line; the future receives the response object, not
       // this string.
       String message = new String(response.getData(), "UTF-8");
        logger.info("Elevator Resonse date : "  + message);
        SyncFuture<YJSElevatorDevResponse> future =  manager.getFuture();
        future.setResponse(response);
        // The buffer goes on unreleased, with its reader index already at the end, so a later
        // handler or the pipeline tail releases it.
        super.channelRead(ctx, msg);
    }
}

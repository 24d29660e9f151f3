/*
 * Parses each inbound ByteBuf as a ModBusTCP frame and completes the SyncFuture stored in the
 * shared map under the frame's transaction id. The map comes in through the constructor, and this
 * handler only reads it, so a future must be in the map before its reply arrives or the reply is
 * dropped. Frames that do not parse or match no id are logged in hex. Every buffer is released
 * here rather than passed on.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.handler;

import com.raltafen.common.utils.bytes.ByteUtil;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.concurrent.SyncFuture;
import com.raltafen.traffic.management.service.provider.resource.protocol.ModbusTCP.ModBusTCP;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 报文处理
 */
@ChannelHandler.Sharable
public class ModbusTCPInboundHandler extends ChannelInboundHandlerAdapter {
    private Logger logger = LoggerFactory.getLogger(ModbusTCPInboundHandler.class);
    /**
     * Futures keyed by transaction id; the lookup boxes the int id to Integer, so entries must be
     * stored under an Integer of the same value.
     */
    private Map<Integer, SyncFuture<ModBusTCP>> map ;
    public ModbusTCPInboundHandler(Map<Integer, SyncFuture<ModBusTCP>> map){
        this.map = map ;
    }
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteBuf buf = (ByteBuf) msg;
        try {
            // 解析modbus TCP 报文
            byte[] data = new byte[buf.readableBytes()];
            // All readable bytes are parsed as one frame, so whatever sits before this handler
            // must deliver exactly one Modbus message per read.
            buf.readBytes(data);
            ModBusTCP response = ModBusTCP.ModbusTCPBuilder.parseFromBytes(data);
            if(response != null){
                // The transaction id taken from the parsed reply is the only link back to the
                // request that waits for it.
                Integer tranId = ByteUtil.readUnsignedShortFromBytes(response.getTransactionId());
                SyncFuture<ModBusTCP> syncFuture = map.get(tranId);
                // A reply with no future registered under its id is dropped with a warning.
                if (syncFuture != null) {
                    syncFuture.setResponse(response);
                } else {
                    logger.warn("no request waits for frame " + DatatypeConverter.printHexBinary(data));
                }
            }else {
                logger.warn("err frame, " + DatatypeConverter.printHexBinary(data));
            }
        }finally {
            // Released in finally because the buffer is not forwarded, so it is freed whether
            // parsing succeeds, returns null or throws.
            ReferenceCountUtil.release(msg);
        }
    }
}

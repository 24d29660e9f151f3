/*
 * Splits the inbound byte stream into fixed-size frames and emits each complete frame as a byte
 * array for the next inbound handler. The frame length, 10 or 12 bytes, is chosen from the type
 * byte at buffer index 5. Bytes of any other type are logged and dropped six at a time.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HSMessageDecoder extends ByteToMessageDecoder {
    private static Logger logger = LoggerFactory.getLogger(HSMessageDecoder.class);
    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> list) throws Exception {

        // Nothing is decided until six bytes are readable, because the type byte at index 5 must
        // be there; getByte only peeks and leaves the reader index where it is.
        if (byteBuf.readableBytes() >= 6) {
            // Type 0x04 frames are 10 bytes long and type 0x06 frames are 12 bytes long. A frame
            // not yet fully received is left for the next read.
            if (byteBuf.getByte(5) == (byte)0x04 ) {
                if (byteBuf.readableBytes() < 10) {
                    return;
                }
                byte [] bytes =new byte[10];
                byteBuf.readBytes(bytes);
                list.add(bytes);
            } else if(byteBuf.getByte(5) == (byte)0x06){
                if (byteBuf.readableBytes() < 12) {
                    return;
                }
                byte[] bytes = new byte[12];
                byteBuf.readBytes(bytes);
                list.add(bytes);
            }else {
                // readSlice consumes the six bytes it logs, so the next decode pass starts after
                // them instead of seeing the same unknown header again.
                logger.error("Unknown Type:" + DatatypeConverter.printHexBinary(ByteBufUtil.getBytes(byteBuf.readSlice(6))));
                return ;
            }
        }
    }
}

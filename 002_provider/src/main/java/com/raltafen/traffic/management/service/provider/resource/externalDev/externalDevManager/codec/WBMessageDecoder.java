/*
 * Cuts the byte stream into response frames chosen by the first byte. A 0x83 flag gives a 2-byte
 * write reply, and a 0x81 flag gives a read reply of 2 or 4 bytes depending on its status byte.
 * Each frame goes on as a byte array to the next inbound handler. Any other first byte is logged
 * together with the byte after it, and both are skipped.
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

public class WBMessageDecoder extends ByteToMessageDecoder {
    private static Logger logger = LoggerFactory.getLogger(WBMessageDecoder.class);
    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> list) throws Exception {

        // Both the flag byte and the status byte must be readable before any frame is cut; the
        // getByte calls below peek without consuming.
        if(byteBuf.readableBytes() >= 2){

            byte writeOrReadFlag = byteBuf.getByte(0);

            if(writeOrReadFlag == (byte)0x83){
                // 写入响应
                byte [] writeResFrame = new byte[2];
                // A write reply is exactly the flag byte plus one more, so its length needs no
                // status check.
                byteBuf.readBytes(writeResFrame);
                list.add(writeResFrame);
            }else if(writeOrReadFlag == (byte)0x81){
                // 读取响应
                byte readStatus = byteBuf.getByte(1);
                byte [] readResFrame = null ;
                int frameLength = 2 ;
                // A read with status 0x00 carries two data bytes, giving a 4-byte frame, and waits
                // for the next read while only 2 or 3 bytes are readable. Any other status gives a
                // 2-byte frame.
                if(readStatus == 0x00){
                     if (byteBuf.readableBytes() < 4) {
                         return;
                     }
                     frameLength = 4 ;
                }else {
                      frameLength = 2 ;
                }
                readResFrame = new byte[frameLength];
                byteBuf.readBytes(readResFrame);
                list.add(readResFrame);
            }else {
                // readSlice(2) consumes the two logged bytes, so decoding resumes right after them
                // rather than looping on the same unknown flag.
                logger.error("Unknown Type:" + DatatypeConverter.printHexBinary(ByteBufUtil.getBytes(byteBuf.readSlice(2))));
                return ;
            }
        }

    }
}

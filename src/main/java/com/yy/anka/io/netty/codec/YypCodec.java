package com.yy.anka.io.netty.codec;

import com.yy.anka.io.codec.AnkaPacket;
import com.yy.anka.io.codec.PacketUtils;
import com.yy.ent.commons.protopack.base.Packet;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.List;

/**
 * Codec of YYP frames: writes each AnkaPacket as a frame, and cuts inbound bytes into whole frames
 * by their little-endian length, each handed on as an AnkaPacket.
 */
public class YypCodec implements Codec<Packet> {

    @Override
    public ChannelHandler getDecoder() {
        return new YypDecoder();
    }

    @Override
    public ChannelHandler getEncoder() {
        return new YypEncoder();
    }

    private static class YypDecoder extends ByteToMessageDecoder {

        /**
         * Called again by the base class while it yields packets, so one frame per call is enough.
         */
        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
            if (in.readableBytes() < 4) {
                return;
            }
            int length = in.getIntLE(in.readerIndex());
            if (in.readableBytes() < length) {
                return;
            }
            byte[] frame = new byte[length];
            in.readBytes(frame);
            out.add(PacketUtils.decode(frame));
        }
    }

    private static class YypEncoder extends MessageToByteEncoder<AnkaPacket> {

        @Override
        protected void encode(ChannelHandlerContext ctx, AnkaPacket msg, ByteBuf out) throws Exception {
            out.writeBytes(PacketUtils.encode(msg));
        }
    }
}

package com.teldavo.ble.socket;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Outbound handler: writes each JSON String the client sends as its UTF-8 bytes, with no header
 * or delimiter.
 */
public class ClientEncoder extends MessageToByteEncoder<String> {

    @Override
    protected void encode(ChannelHandlerContext ctx, String msg, ByteBuf out) {
        // With no length or delimiter, messages written back to back reach the peer as one
        // continuous byte stream.
        out.writeBytes(msg.getBytes(StandardCharsets.UTF_8));
    }
}

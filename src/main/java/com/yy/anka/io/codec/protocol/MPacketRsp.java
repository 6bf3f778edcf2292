package com.yy.anka.io.codec.protocol;

import com.yy.anka.io.codec.AnkaPacket;

/**
 * Subclasses AnkaPacket without adding any state or methods.
 */
public class MPacketRsp extends AnkaPacket {
}

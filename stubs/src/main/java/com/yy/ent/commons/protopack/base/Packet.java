/*
 * Stand-in for the maker's protopack library (not served by any registry): the base type of every
 * packet a NioClient sends. The framework's own AnkaPacket carries the header and body.
 */
package com.yy.ent.commons.protopack.base;

public class Packet {
}

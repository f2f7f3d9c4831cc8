/*
 * Reads and writes a small option record: a type field, then a flags byte of which only the top
 * two bits count, and a trailing value only when those bits are exactly 0x80.
 */
package sdk.dns.records;

import sdk.core.net.protocol.packet.Packet;

import static sdk.core.util.bytes.ByteUtils.bytesToInt;
import static sdk.core.util.bytes.ByteUtils.intToBytes;
import static sdk.core.util.bytes.ByteUtils.shortToBytes;

public class OptRecord extends Packet {

    public int type;

    public int flags;

    public int value;

    public OptRecord() {
        packetType = 14;
    }

    @Override
    public void decode(byte[] data) {
        int so = 0;
        this.type = bytesToInt(data, so);
        so += 2;
        this.flags = 0xC0 & data[so++];
        // 0x80 means the high bit set and the next bit clear; 0x40 or 0xC0 carry no value.
        if (flags == 0x80) {
            this.value = bytesToInt(data, so);
            so += 2;
        }
    }

    @Override
    public byte[] encode() {
        // The array is 5 bytes with the value and 3 without, matching the presence rule in decode.
        byte[] data = new byte[flags == 0x80 ? 5 : 3];
        int so = 0;
        so += intToBytes(this.type, data, so);
        so += shortToBytes(this.flags, data, so);
        if (flags == 0x80) {
            so += intToBytes(this.value, data, so);
        }
        return data;
    }

}

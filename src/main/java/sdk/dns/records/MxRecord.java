/*
 * Reads and writes one MX-style record whose layout is type, a flags byte, timestamp, name with a
 * one-byte length, value with a 7-bit variable length, then serial. decode walks one running
 * offset through these fields in order, and encode sizes a single array from the encoded name and
 * value before filling it at a running offset. Both take the charset from the flags byte through
 * charsetFromFlags and charsetFlags, so the name and value must be read and written in that
 * charset.
 */
package sdk.dns.records;

import sdk.core.net.protocol.packet.Packet;

import static sdk.core.util.bytes.ByteUtils.byteCopy;
import static sdk.core.util.bytes.ByteUtils.bytesToInt;
import static sdk.core.util.bytes.ByteUtils.bytesToLong;
import static sdk.core.util.bytes.ByteUtils.intToBytes;
import static sdk.core.util.bytes.ByteUtils.longToBytes;
import static sdk.core.util.bytes.ByteUtils.shortToBytes;

public class MxRecord extends Packet {

    public int type;

    public String name;

    public int classBits;

    public String charset = "UTF-8";

    public long timestamp;

    public long serial;

    public String value;

    public MxRecord() {

        packetType = 24;
    }

    @Override
    public void decode(byte[] buffer) {

        int flagsIndex = 0;

        this.type = bytesToInt(buffer, flagsIndex);
        flagsIndex += 2;
        // Only the top two bits of the flags byte are kept as classBits; the same byte is also
        // passed to charsetFromFlags for the charset.
        this.classBits = (0xC0 & buffer[flagsIndex]);
        this.charset = charsetFromFlags(buffer[flagsIndex]);

        flagsIndex++;
        this.timestamp = bytesToLong(buffer, flagsIndex);
        flagsIndex += 8;

        // The name length is a single unsigned byte, so the name can take 0 to 255 bytes.
        int fqdnLength = buffer[flagsIndex++] & 0xFF;
        try {
            this.name = new String(buffer, flagsIndex, fqdnLength, charset);
        } catch (Exception ex) {
        }
        flagsIndex += fqdnLength;

        // 变长编码的值长度：每字节低 7 位有效，最高位表示后面还有字节
        fqdnLength = 0;
        // Big-endian 7-bit groups, for example bytes 0x81 0x05 give (0 << 7 | 1) = 1, then (1 << 7
        // | 5) = 133, and stop because 0x05 has no high bit.
        do {
            fqdnLength <<= 7;
            fqdnLength |= buffer[flagsIndex] & 0x7f;
        } while ((buffer[flagsIndex++] & 0x80) != 0);

        try {
            this.value = new String(buffer, flagsIndex, fqdnLength, charset);
        } catch (Exception ex) {
        }
        flagsIndex += fqdnLength;

        this.serial = bytesToLong(buffer, flagsIndex);
        flagsIndex += 8;

    }

    @Override
    public byte[] encode() {

        byte[] buffer = null;
        int vl = 0;
        try {
            byte[] fqdnBytes = name.getBytes(charset);
            byte[] valueBytes;

            if (this.value != null) {
                valueBytes = this.value.getBytes(charset);
            } else {
                valueBytes = "".getBytes(charset);
            }
            vl = valueBytes == null ? 0 : valueBytes.length;
            // vn counts the 7-bit groups needed; for vl = 133, 133 >>> 7 is 1, so vn becomes 2,
            // and 133 >>> 14 is 0, so it stops there.
            int vn = 1;
            while ((vl >>> (7 * vn)) != 0) vn++;

            buffer = new byte[2 + 8 + 1 + 1 + 8 + vn + vl + fqdnBytes.length];

            int bo = intToBytes(this.type, buffer, 0);
            bo += shortToBytes(classBits | charsetFlags(charset), buffer, bo);
            bo += longToBytes(this.timestamp, buffer, bo);
            bo += shortToBytes(fqdnBytes.length, buffer, bo);
            bo += byteCopy(fqdnBytes, 0, buffer, bo, fqdnBytes.length);

            // Groups are written most significant first, with the high bit set on every group but
            // the last; 133 becomes 0x81 then 0x05, which is what decode reads back.
            for (int i = vn - 1; i >= 0; i--) {
                buffer[bo++] = (byte) (((vl >>> (7 * i)) & 0x7f) | (i > 0 ? 0x80 : 0));
            }
            bo += byteCopy(valueBytes, 0, buffer, bo, vl);

            bo += longToBytes(this.serial, buffer, bo);

        } catch (Exception ex) {
        }

        return buffer;
    }

}

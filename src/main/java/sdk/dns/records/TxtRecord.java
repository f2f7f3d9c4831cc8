/*
 * Reads and writes a text record with no type field: a flags byte that gives the charset, a
 * timestamp, a name with a one-byte length, then a value with a 7-bit variable length. decode
 * moves an offset through these fields and leaves value null when its length is zero. encode needs
 * both name and value to be non-null and returns null on any failure.
 */
package sdk.dns.records;

import java.nio.charset.Charset;

import sdk.core.net.protocol.packet.Packet;

import static sdk.core.util.bytes.ByteUtils.byteCopy;
import static sdk.core.util.bytes.ByteUtils.bytesToLong;
import static sdk.core.util.bytes.ByteUtils.encodeInt;
import static sdk.core.util.bytes.ByteUtils.longToBytes;
import static sdk.core.util.bytes.ByteUtils.shortToBytes;

public class TxtRecord extends Packet {

    public String name;

    public String charset = "UTF-8";

    public long timestamp;

    public String value;

    public TxtRecord() {

        packetType = 7;
    }

    @Override
    public void decode(byte[] data) {

        int so = 0;

        // The first byte is only used for its charset; unlike the other records, no type comes
        // before it.
        this.charset = charsetFromFlags(data[so++]);
        this.timestamp = bytesToLong(data, so);
        so += 8;

        int l = data[so++] & 0xFF;
        // Charset.forName is outside any try, so an unknown charset name throws out of decode.
        this.name = new String(data, so, l, Charset.forName(charset));
        so += l;

        // 变长编码的值长度：每字节低 7 位有效，最高位表示后面还有字节
        int vl = 0, so2 = so;
        // Reads big-endian 7-bit groups, for example 0x81 0x05 gives 133; if the data ends first,
        // the loop stops with the partial length and so still points at the first length byte.
        do {
            if (so2 >= data.length) {
                break;
            }
            vl |= (data[so2] & 0x7f);
            if ((data[so2] & 0x80) == 0) {
                so = so2 + 1;
                break;
            }
            vl <<= 7;
            so2++;
        } while (true);

        try {
            // A zero length leaves value as it was, null for a new record.
            if (vl > 0) {
                this.value = new String(data, so, vl, charset);
            }

        } catch (Exception ex) {
        }
        so += vl;
    }

    @Override
    public byte[] encode() {

        byte[] result = null;
        try {
            byte[] nb = name.getBytes(charset);
            // A null value throws here, and the catch turns that into a null result.
            byte[] vb = value.getBytes(charset);
            byte[] vbl = encodeInt(vb.length);

            result = new byte[nb.length + 1 + 8 + 1 + vb.length + vbl.length];
            int flags = charsetFlags(charset);
            shortToBytes(flags, result, 0);
            // longToBytes starts at offset 1, after the flags byte, and bo is the count it returns
            // plus that starting offset.
            int bo = longToBytes(this.timestamp, result, 1) + 1;
            shortToBytes(nb.length, result, bo++);
            bo += byteCopy(nb, 0, result, bo, nb.length);
            bo += byteCopy(vbl, 0, result, bo, vbl.length);
            bo += byteCopy(vb, 0, result, bo, vb.length);
        } catch (Exception ex) {
            result = null;
        }

        return result;
    }

}

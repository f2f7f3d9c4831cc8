/*
 * Packet of type 6 that encodes three strings, with nulls turned into empty strings at
 * construction. Each string is written with a one-byte length, in the order second, first, third.
 * decode leaves the fields untouched.
 */
package sdk.dns.records;

import sdk.core.message.codec.packet.Packet;
import sdk.core.transport.connection.ByteUtil;

public class StringTuplePacket extends Packet {
    String first;
    String second;
    String third;

    public StringTuplePacket(String first, String second, String third) {
        this.type = 6;
        // Replacing null with "" lets encode call getBytes without a null check.
        this.first = first == null ? "" : first;
        this.second = second == null ? "" : second;
        this.third = third == null ? "" : third;

    }


    @Override
    public void decode(byte[] buffer) {
    }


    // each string is written as a one-byte length followed by its bytes
    @Override
    public byte[] encode() {
        int pos = 0;
        // getBytes() without an argument uses the platform default charset.
        byte[] second = this.second.getBytes();
        byte[] first = this.first.getBytes();
        byte[] third = this.third.getBytes();
        // The total is three length bytes plus the string bytes. For first "ab", second "c" and
        // third "", the size is 2+1+0+3 = 6, laid out as 1, 'c', 2, 'a', 'b', 0.
        int l = first.length + second.length + third.length + 3;
        byte[] buffer = new byte[l];
        // second comes before first on the wire, so a reader must expect that order.
        pos += ByteUtil.writeByte(second.length, buffer, pos);
        System.arraycopy(second, 0, buffer, pos, second.length);
        pos += second.length;
        pos += ByteUtil.writeByte(first.length, buffer, pos);
        System.arraycopy(first, 0, buffer, pos, first.length);
        pos += first.length;
        pos += ByteUtil.writeByte(third.length, buffer, pos);
        System.arraycopy(third, 0, buffer, pos, third.length);
        pos += third.length;
        return buffer;
    }


}

package sdk.core.transport.connection;

import sdk.core.util.bytes.ByteUtils;

/**
 * Big-endian helpers of the packets in sdk.dns.records: a short takes two bytes, a long eight.
 * The write methods return the number of bytes written.
 */
public class ByteUtil {

    /** The payload length prefix: 7 bits a byte, most significant first, the high bit set while more follow. */
    public static byte[] encodeLength(int length) {
        return ByteUtils.encodeInt(length);
    }

    public static int readShort(byte[] b, int pos) {
        return ByteUtils.bytesToInt(b, pos);
    }

    public static long readLong(byte[] b, int pos) {
        return ByteUtils.bytesToLong(b, pos);
    }

    public static int writeByte(int value, byte[] b, int pos) {
        b[pos] = (byte) value;
        return 1;
    }

    public static int writeShort(int value, byte[] b, int pos) {
        return ByteUtils.intToBytes(value, b, pos);
    }

    public static int writeLong(long value, byte[] b, int pos) {
        return ByteUtils.longToBytes(value, b, pos);
    }

    public static int writeBytes(byte[] src, int so, byte[] b, int pos, int len) {
        return ByteUtils.byteCopy(src, so, b, pos, len);
    }
}

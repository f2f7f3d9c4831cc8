package sdk.core.util.bytes;

/**
 * Big-endian helpers of the records in sdk.dns.records: an "int" field takes two bytes, a "short" one byte.
 * The write methods return the number of bytes written, which the callers add to their offset.
 */
public class ByteUtils {

    public static int byteCopy(byte[] src, int so, byte[] dst, int dp, int len) {
        System.arraycopy(src, so, dst, dp, len);
        return len;
    }

    public static int bytesToInt(byte[] b, int so) {
        return ((b[so] & 0xFF) << 8) | (b[so + 1] & 0xFF);
    }

    public static long bytesToLong(byte[] b, int so) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | (b[so + i] & 0xFF);
        }
        return v;
    }

    /** Variable length: 7 bits a byte, most significant first, the high bit set while more bytes follow. */
    public static byte[] encodeInt(int value) {
        int n = 1;
        while ((value >>> (7 * n)) != 0 && n < 5) {
            n++;
        }
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (((value >>> (7 * (n - 1 - i))) & 0x7F) | (i < n - 1 ? 0x80 : 0));
        }
        return b;
    }

    public static int intToBytes(int value, byte[] b, int so) {
        b[so] = (byte) (value >>> 8);
        b[so + 1] = (byte) value;
        return 2;
    }

    public static int longToBytes(long value, byte[] b, int so) {
        for (int i = 7; i >= 0; i--) {
            b[so + i] = (byte) value;
            value >>>= 8;
        }
        return 8;
    }

    public static int shortToBytes(int value, byte[] b, int so) {
        b[so] = (byte) value;
        return 1;
    }
}

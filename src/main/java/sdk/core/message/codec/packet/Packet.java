package sdk.core.message.codec.packet;

/** Base of the message packets: a type, and the charset kept in the low bits of a flags byte. */
public abstract class Packet {

    private static final String[] CHARSETS = {"UTF-8", "GBK", "ISO-8859-1", "UTF-16BE"};

    protected int type;

    public abstract void decode(byte[] buffer);

    public abstract byte[] encode();

    public int charsetFlag(String charset) {
        return flagOf(charset);
    }

    public String charsetFromFlags(byte flags) {
        return charsetOf(flags);
    }

    public static int flagOf(String charset) {
        for (int i = 0; i < CHARSETS.length; i++) {
            if (CHARSETS[i].equalsIgnoreCase(charset)) {
                return i;
            }
        }
        return 0;
    }

    public static String charsetOf(byte flags) {
        int i = flags & 0x3F;
        return i < CHARSETS.length ? CHARSETS[i] : CHARSETS[0];
    }
}

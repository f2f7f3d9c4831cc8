package sdk.core.net.protocol.packet;

/** Base of the records: a packet type, and the charset kept in the low bits of a flags byte as in the message packets. */
public abstract class Packet {

    protected int packetType;

    public abstract void decode(byte[] data);

    public abstract byte[] encode();

    public int charsetFlags(String charset) {
        return sdk.core.message.codec.packet.Packet.flagOf(charset);
    }

    public String charsetFromFlags(byte flags) {
        return sdk.core.message.codec.packet.Packet.charsetOf(flags);
    }
}

/*
 * Packet of type 5 carrying a clean-session bit and an optional client id. The first byte holds
 * flags: 0x40 for clean session, 0x80 when a client id follows, plus charset bits from
 * charsetFlag. When 0x80 is set, a two-byte length and the id bytes in that charset follow; decode
 * reads the same layout back.
 */
package sdk.dns.records;

import sdk.core.message.codec.packet.Packet;
import sdk.core.transport.connection.ByteUtil;

public class ConnectPacket extends Packet {
    public String clientId;
    public boolean cleanSession;
    public String charset;
    public boolean hasUserName;

    public ConnectPacket() {
        this.type = 5;
    }


    @Override
	public void decode(byte[] buffer) {
        // Without the 0x80 bit, decode stops after this byte and leaves clientId and charset as
        // they were.
        byte b = buffer[0];
        int pos = 0;
        pos += 1;
        this.cleanSession = ((b & 0x40) != 0);
        this.hasUserName = ((b & 0x80) != 0);
        if (this.hasUserName) {
            this.charset = charsetFromFlags(b);
            // For the client id "ab" in a one-byte charset, the length 2 sits at offsets 1–2 and
            // the text at offsets 3–4.
            int length = ByteUtil.readShort(buffer, pos);
            pos += 2;
            try {
                this.clientId = new String(buffer, pos, length, this.charset);
            } catch (Exception e) {
                // An unknown charset or a length running past the buffer end surfaces as
                // IllegalArgumentException.
                throw new IllegalArgumentException("Malformed connect packet", e);
            }
        }
    }

    @Override
    public byte[] encode() {
        int clientIdLength = 0;
        byte[] clientId = null;
        int bufferLength = 1;
        int pos = 0;
        byte flags = 0;
        if (this.cleanSession) {
            flags = (byte) (flags | 0x40);
        }
        if (this.hasUserName) {
            flags = (byte) (flags | 0x80);
            bufferLength += 2;
            try {
                // clientId and charset must be set whenever hasUserName is true; a null or unknown
                // value ends in IllegalStateException.
                clientId = this.clientId.getBytes(this.charset);
                clientIdLength = clientId.length;
                bufferLength += clientIdLength;
            } catch (Exception e) {
                throw new IllegalStateException("Cannot encode client id", e);
            }
            // The charset bits are merged into the same flag byte so decode can recover the
            // charset from byte 0.
            flags = (byte) (flags | charsetFlag(this.charset));
        }
        bufferLength += 8;
        byte[] buffer = new byte[bufferLength];
        pos = ByteUtil.writeByte(flags, buffer, pos);
        if (this.hasUserName) {
            pos += ByteUtil.writeShort(clientIdLength, buffer, pos);
            if (clientId != null) {
                pos += ByteUtil.writeBytes(clientId, 0, buffer, pos, clientIdLength);
            }
        }
        return buffer;
    }
}

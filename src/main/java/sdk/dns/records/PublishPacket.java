/*
 * Packet of type 25 carrying a topic, a main payload and optional extra bytes. decode and encode
 * share one layout: 2-byte packetId; one flag byte, whose top two bits are flags and whose other
 * bits name the charset; 8-byte timestamp; 1-byte topic length and the topic; then a
 * variable-length payload length and the payload, then the same for the extra bytes. Flags 0xC0
 * mark the payload as raw bytes; any other value marks it as a string in encoding.
 */
package sdk.dns.records;

import sdk.core.message.codec.packet.Packet;
import sdk.core.transport.connection.ByteUtil;

public class PublishPacket extends Packet {
    public String topic;
    public Object payload;
    public long timestamp;
    public String encoding = "UTF-8";
    public int flags;
    public Object extraPayload;
    public int packetId;

    public PublishPacket() {
        this.type = 25;
    }

    /**
     * With 0x80 the payload is treated as a string in both directions.
     */
    public final void setDefaultFlags() {
        this.flags = 0x80;
    }


    @Override
	public void decode(byte[] buffer) {
        int pos = 0;
        this.packetId = ByteUtil.readShort(buffer, pos);
        pos += 2;
        // Only the top two bits are kept as flags; the same byte also yields the charset.
        this.flags = buffer[pos] & 0xC0;
        this.encoding = charsetFromFlags(buffer[pos]);
        pos += 1;
        this.timestamp = ByteUtil.readLong(buffer, pos);
        pos += 8;
        // Masked to read the length as 0–255.
        int topicLength = buffer[pos] & 0xFF;
        pos += 1;
        try {
            // A failed decode leaves topic at its previous value, but pos still moves past the
            // topic bytes.
            this.topic = new String(buffer, pos, topicLength, this.encoding);
        } catch (Exception e) {
        }
        pos += topicLength;
        // length prefix: 7 bits per byte, high bit set while more bytes follow
        int payloadLength = 0;
        // The first byte holds the most significant group. For bytes 0x81 0x05: l becomes 1,
        // shifts to 128, then ORs 5 to give 133. The loop leaves pos on the last length byte, and
        // the step after it moves past that byte.
        int l = 0;
        do {
            l = l | buffer[pos] & 0x7F;
            if ((buffer[pos] & 0x80) == 0) {
                break;
            }
            l <<= 7;
            pos += 1;
        } while (true);
        pos += 1;
        payloadLength = l;
        // A zero length leaves payload as it was.
        if (payloadLength > 0)
            if (this.flags == 0xC0) {
                this.payload = new byte[payloadLength];
                System.arraycopy(buffer, pos, this.payload, 0, payloadLength);
            } else {
                try {
                    // A charset error is swallowed and leaves payload unchanged, while pos still
                    // advances.
                    this.payload = new String(buffer, pos, payloadLength, this.encoding);
                } catch (Exception e) {
                }
            }
        pos += payloadLength;
        int extraPayloadLength = 0, value = 0;
        // The extra bytes use the same length format and are stored as a byte array only when the
        // length is non-zero.
        do {
            value = value | buffer[pos] & 0x7F;
            if ((buffer[pos] & 0x80) == 0) {
                break;
            }
            value <<= 7;
            pos += 1;
        } while (true);
        pos += 1;
        extraPayloadLength = value;
        byte[] extra = null;
        if (extraPayloadLength > 0) {
            extra = new byte[extraPayloadLength];
            System.arraycopy(buffer, pos, extra, 0, extraPayloadLength);
            pos += extraPayloadLength;
            this.extraPayload = extra;
        }
    }

    @Override
    public byte[] encode() {
        byte[] buffer = null;
        byte[] destination =null;
        int payloadLength =0;
        int pos =0;
        byte[] extra=null;
        int extraPayloadLength =0;
        try {
            byte[] topic = this.topic.getBytes(this.encoding);
            // A null or empty-string payload is written with length 0. A payload whose type
            // doesn't match the flags, such as a String with 0xC0, throws ClassCastException; the
            // catch swallows it and encode returns null.
            if (this.payload != null && !("".equals(this.payload)))
                if (this.flags == 0xC0) {
                    destination = (byte[]) this.payload;
                } else {
                    destination = ((String) this.payload).getBytes(this.encoding);
                }
            if (this.extraPayload != null) {
                extra = (byte[]) this.extraPayload;
            }
            payloadLength = destination == null ? 0 : destination.length;
            extraPayloadLength = extra == null ? 0 : extra.length;
            byte[] lengthPayload = ByteUtil.encodeLength(payloadLength);
            byte[] lengthExtraPayload = ByteUtil.encodeLength(extraPayloadLength);
            // The 12 is the fixed part: 2 for packetId, 1 for the flag byte, 8 for the timestamp
            // and 1 for the topic length. For topic "t", payload "hi" and no extra bytes, with
            // one-byte length prefixes, the total is 1+1+2+1+0+12 = 17.
            int l2 = lengthPayload.length + topic.length + payloadLength + lengthExtraPayload.length + extraPayloadLength + 12;
            buffer = new byte[l2];
            pos += ByteUtil.writeShort(this.packetId, buffer, pos);
            // The charset bits are merged in so decode can rebuild encoding from this byte.
            pos += ByteUtil.writeByte(this.flags | charsetFlag(this.encoding), buffer, pos);
            pos += ByteUtil.writeLong(this.timestamp, buffer, pos);
            // decode reads this byte as 0–255.
            pos += ByteUtil.writeByte(topic.length, buffer, pos);
            pos += ByteUtil.writeBytes(topic, 0, buffer, pos, topic.length);
            pos += ByteUtil.writeBytes(lengthPayload, 0, buffer, pos, lengthPayload.length);
            if (payloadLength > 0) {
                pos += ByteUtil.writeBytes(destination, 0, buffer, pos, payloadLength);
            }
            pos += ByteUtil.writeBytes(lengthExtraPayload, 0, buffer, pos, lengthExtraPayload.length);
            if (extraPayloadLength > 0) {
                pos += ByteUtil.writeBytes(extra, 0, buffer, pos, extraPayloadLength);
            }
        } catch (Exception e) {
        }
        // After an exception this is null if the failure came before allocation, otherwise a
        // partly filled buffer.
        return buffer;
    }
}

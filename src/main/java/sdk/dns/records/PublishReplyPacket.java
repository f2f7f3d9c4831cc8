/*
 * Packet of type 26 using PublishPacket's wire layout with the two blocks swapped. The first
 * length-prefixed block after the topic fills extraPayload, as raw bytes when flags are 0xC0 and
 * as a string otherwise. The second block fills payload as raw bytes. encode writes them in the
 * same order, so a packet round-trips through this class with fields in place.
 */
package sdk.dns.records;

import sdk.core.message.codec.packet.Packet;
import sdk.core.transport.connection.ByteUtil;

public class PublishReplyPacket extends Packet {
    public String topic;
    public Object payload;
    public long timestamp;
    public String encoding="UTF-8";
    public int flags;
    public Object extraPayload;
    public int packetId;
    public PublishReplyPacket() {
		this.type=26;
    }

    @Override
    public void decode(byte[] buffer) {
        int pos = 0;
        this.packetId = ByteUtil.readShort(buffer, pos);
        pos += 2;
        // Only the top two bits are kept; the same byte also gives the charset.
        this.flags = (buffer[pos] & 0xC0);
        this.encoding = charsetFromFlags(buffer[pos]);
        pos += 1;
        this.timestamp = ByteUtil.readLong(buffer, pos);
        pos += 8;
        int topicLength = buffer[pos] & 0xFF;
        pos += 1;
        try {
            this.topic = new String(buffer, pos, topicLength, this.encoding);
        } catch (Exception e) {
			// A failed topic decode leaves an empty string here.
			this.topic="";
        }
        pos += topicLength;
        // length prefix: 7 bits per byte, high bit set while more bytes follow
        int l = 0;
        do{
            // The first byte is the most significant 7-bit group; for 0x81 0x05 the length is
            // 1×128 + 5 = 133.
            l = (l | buffer[pos] & 0x7F);
            if ((buffer[pos] & 0x80) == 0){
                break;
            }
            l <<= 7;
            pos += 1;
		}while (true);
        pos +=1;
        int payloadLength = l;
        if (payloadLength > 0) {
            if (this.flags==0xC0) {
                // The first block goes into extraPayload, not payload.
                this.extraPayload = new byte[payloadLength];
                System.arraycopy(buffer, pos, this.extraPayload, 0, payloadLength);
            }else{
                try {
				    this.extraPayload = new String(buffer, pos, payloadLength, this.encoding);
                }catch (Exception e){
			    }
            }
        }
        pos += payloadLength;
        // l is reset before the second length so the first value doesn't carry over.
        l = 0;
        do{
            l = (l | buffer[pos] & 0x7F);
            if ((buffer[pos] & 0x80) == 0) {
                break;
            }
            l <<= 7;
            pos += 1;
        }while (true);
        pos +=1;
        payloadLength = l;
        byte[] extra = null;
        if (payloadLength > 0) {
            extra = new byte[payloadLength];
            System.arraycopy(buffer, pos, extra, 0, payloadLength);
            pos += payloadLength;
            // The second block is stored as payload only when its length is non-zero.
            this.payload = extra;
        }
    }

	/**
	 * Matches the 0x80 that PublishPacket.setDefaultFlags sets. decode keeps only the top two
	 * bits, so charset bits don't affect this check.
	 */
	public final boolean isDefaultFlags(){
		return (this.flags == 0x80);
	}

    @Override
    public byte[] encode() {
        byte[] buffer = null;
        int pos = 0;
        try {
            byte[] topic = this.topic.getBytes(this.encoding);
            byte[] payload = null;
            // extraPayload is written first; a null or empty string gives length 0.
            if (this.extraPayload != null && !("".equals(this.extraPayload))) {
				if (this.flags == 0xC0) {
					payload = (byte[]) this.extraPayload;
				} else {
					payload = ((String) this.extraPayload).getBytes(this.encoding);
				}
			}
            byte[] extra = null;
            // payload must be a byte[]; any other type throws ClassCastException, which is
            // swallowed and leaves the result null.
            if (this.payload != null) {
                extra = (byte[]) this.payload;
            }
            int payloadLength =0;
            payloadLength = payload == null ? 0 : payload.length;
            int extraLength = 0;
            extraLength = extra == null ? 0 : extra.length;
            byte[] extraPayloadLength = ByteUtil.encodeLength(payloadLength);
            byte[] extraLength1 = ByteUtil.encodeLength(extraLength);
            // The 12 covers the 2-byte packetId, the flag byte, the 8-byte timestamp and the topic
            // length byte.
            int l2 =12+ topic.length+ extraPayloadLength.length+ payloadLength+extraLength1.length+extraLength;
            buffer = new byte[l2];
            pos += ByteUtil.writeShort(this.packetId, buffer, pos);
            pos += ByteUtil.writeByte(this.flags | charsetFlag(this.encoding), buffer, pos);
            pos += ByteUtil.writeLong(this.timestamp, buffer, pos);
            pos += ByteUtil.writeByte(topic.length, buffer, pos);
            pos += ByteUtil.writeBytes(topic, 0, buffer, pos, topic.length);
            pos += ByteUtil.writeBytes(extraPayloadLength, 0, buffer, pos, extraPayloadLength.length);
            if (payloadLength >0) {
                pos += ByteUtil.writeBytes(payload, 0, buffer, pos, payloadLength);
            }
            pos += ByteUtil.writeBytes(extraLength1, 0, buffer, pos, extraLength1.length);
            if (extraLength >0) {
                pos += ByteUtil.writeBytes(extra, 0, buffer, pos, extraLength);
            }
        }catch (Exception e){
		}
        // Null when an exception occurred before allocation.
        return buffer;
    }
}

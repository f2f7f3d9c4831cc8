/*
 * Reads and writes a full resource record: type, a flags byte, a timestamp, a name, content with a
 * 7-bit variable length, a comment with a one-byte length, and an optional trailing extra byte.
 * classBits equal to 0xC0 marks the content as raw bytes; otherwise it is text in the charset
 * taken from the flags byte. decode moves one offset through the fields in this order, and encode
 * allocates one array from the encoded lengths and writes the fields in the same order, without
 * the extra byte.
 */
package sdk.dns.records;

import sdk.core.net.protocol.packet.Packet;

import static sdk.core.util.bytes.ByteUtils.byteCopy;
import static sdk.core.util.bytes.ByteUtils.bytesToInt;
import static sdk.core.util.bytes.ByteUtils.bytesToLong;
import static sdk.core.util.bytes.ByteUtils.encodeInt;
import static sdk.core.util.bytes.ByteUtils.intToBytes;
import static sdk.core.util.bytes.ByteUtils.longToBytes;
import static sdk.core.util.bytes.ByteUtils.shortToBytes;

public class ResourceRecord extends Packet {

    public String name;

    public int classBits;

    public long timestamp;

    public int type;

    public Object data;

    public String charset = "UTF-8";

    public String comment;

    public int extra = 0;

    public ResourceRecord() {
        packetType = 17;
    }

    @Override
    public void decode(byte[] buffer) {

        int flagsIndex = 0;

        this.type = bytesToInt(buffer, flagsIndex);
        flagsIndex += 2;
        // Only the top two bits are kept; the same byte also gives the charset through
        // charsetFromFlags.
        this.classBits = buffer[flagsIndex] & 0xC0;
        this.charset = charsetFromFlags(buffer[flagsIndex]);

        flagsIndex++;
        this.timestamp = bytesToLong(buffer, flagsIndex);

        flagsIndex += 8;

        int fqdnLength = (buffer[flagsIndex] & 0xFF);
        flagsIndex++;
        try {
            this.name = new String(buffer, flagsIndex, fqdnLength, charset);
        } catch (Exception ex) {
            // An unreadable name becomes an empty string instead of staying null.
            this.name = "";
        }

        flagsIndex += fqdnLength;

        // 变长编码的内容长度：每字节低 7 位有效，最高位表示后面还有字节
        int contentLength = 0;
        // Reads big-endian 7-bit groups until a byte with the high bit clear; for example 0x81
        // 0x05 gives 133.
        do {
            contentLength <<= 7;
            contentLength |= buffer[flagsIndex] & 0x7f;
        } while ((buffer[flagsIndex++] & 0x80) != 0);

        if (contentLength > 0) {
            // Raw content is checked against the bytes left in the buffer before copying, and an
            // IndexOutOfBoundsException is thrown if it is too long.
            if (classBits == 0xC0) {
                if (contentLength > buffer.length - flagsIndex) {
                    throw new IndexOutOfBoundsException("content length " + contentLength);
                }
                byte[] flagsData = new byte[contentLength];
                System.arraycopy(buffer, flagsIndex, flagsData, 0, contentLength);
                this.data = flagsData;
            } else {
                try {
                    this.data = new String(buffer, flagsIndex, contentLength, charset);
                } catch (Exception ex) {
                }
            }
        }

        // The offset moves past the content even when the text decode fails or the content is
        // empty, so the comment is still found.
        flagsIndex += contentLength;

        // The comment length is one unsigned byte, 0 to 255; zero leaves comment null.
        int commentLength = buffer[flagsIndex++] & 0xFF;
        if (commentLength > 0) {
            try {
                this.comment = new String(buffer, flagsIndex, commentLength, charset);
            } catch (Exception ex) {
            }
            flagsIndex += commentLength;
        }

        // extra is read only when a byte remains after the comment, and otherwise keeps its
        // default of 0.
        if (flagsIndex < buffer.length) {
            extra = buffer[flagsIndex++] & 0xFF;
        }
    }

    @Override
    public byte[] encode() {
        byte[] buffer = null;
        int fqdn_len = 0, data_len = 0, comment_len = 0;

        try {

            byte[] fqdn_bytes = name.getBytes(charset);
            byte[] data_bytes = null;
            // A null or empty-string data is written as a zero content length; byte[] data
            // requires classBits 0xC0.
            if (this.data != null && !"".equals(this.data)) {
                data_bytes = (classBits == 0xC0 ? (byte[]) this.data : ((String) this.data).getBytes(charset));
            }

            byte[] comment_bytes = null;
            if (this.comment != null && !"".equals(this.comment)) {
                comment_bytes = this.comment.getBytes(charset);
            }

            fqdn_len = fqdn_bytes.length;
            data_len = data_bytes == null ? 0 : data_bytes.length;
            comment_len = comment_bytes == null ? 0 : comment_bytes.length;

            // encodeInt gives the variable-length form of the content length, and its size counts
            // toward the allocation.
            byte[] cd_len_bytes = encodeInt(data_len);

            buffer = new byte[2 + 8 + 1 + 1 + fqdn_len + cd_len_bytes.length + data_len + 1 + comment_len];

            int bo = intToBytes(this.type, buffer, 0);
            bo += shortToBytes(classBits | charsetFlags(charset), buffer, bo);
            bo += longToBytes(timestamp, buffer, bo);
            bo += shortToBytes(fqdn_len, buffer, bo);
            bo += byteCopy(fqdn_bytes, 0, buffer, bo, fqdn_len);

            bo += byteCopy(cd_len_bytes, 0, buffer, bo, cd_len_bytes.length);

            if (data_len > 0) {
                bo += byteCopy(data_bytes, 0, buffer, bo, data_len);
            }
            // The comment length goes after the content and before the comment bytes, in the order
            // decode reads them.
            bo += shortToBytes(comment_len, buffer, bo);
            if (comment_len > 0) {
                bo += byteCopy(comment_bytes, 0, buffer, bo, comment_len);
            }

        } catch (Exception ex) {
        }

        return buffer;

    }
}

/*
 * Reads and writes a question record: type, a flags byte, a name with a one-byte length, then a
 * content length in 7-bit groups and the content. flags equal to 0xC0 means the content is raw
 * bytes; any other value means it is text in the record's charset. decode takes the content from
 * the end of the buffer rather than right after the length bytes, and encode writes it immediately
 * after them, so the two agree only when nothing follows the content.
 */
package sdk.dns.records;

import sdk.core.net.protocol.packet.Packet;

import static sdk.core.util.bytes.ByteUtils.byteCopy;
import static sdk.core.util.bytes.ByteUtils.bytesToInt;
import static sdk.core.util.bytes.ByteUtils.encodeInt;
import static sdk.core.util.bytes.ByteUtils.intToBytes;
import static sdk.core.util.bytes.ByteUtils.shortToBytes;

public class QuestionRecord extends Packet {

    public String name;

    public int flags;

    public int type;

    public Object data;

    public String charset = "UTF-8";

    public QuestionRecord() {
        packetType = 20;
    }

    @Override
    public void decode(byte[] buffer) {

        int flagsIndex = 0;

        this.type = bytesToInt(buffer, flagsIndex);
        flagsIndex += 2;
        // Only the top two bits are kept, and they choose between byte and text content below.
        this.flags = buffer[flagsIndex] & 0xC0;
        this.charset = charsetFromFlags(buffer[flagsIndex]);

        flagsIndex++;

        int fqdnLength = buffer[flagsIndex++] & 0xFF;
        try {
            this.name = new String(buffer, flagsIndex, fqdnLength, charset);
        } catch (Exception ex) {
        }

        flagsIndex += fqdnLength;

        // 变长编码的内容长度，内容位于数据末尾
        int contentLength = 0;
        // The loop stops at the first byte without the high bit, or at the end of the buffer; for
        // 0x81 0x05 it gives 1, shifts to 128, then ORs in 5 for 133.
        for (int i = flagsIndex; i < buffer.length; i++) {
            contentLength |= buffer[i] & 0x7f;
            boolean ivp = (buffer[i] & 0x80) != 0;
            if (!ivp) {
                break;
            }
            contentLength <<= 7;
        }

        if (contentLength > 0) {
            // When the content is raw bytes, its length is checked against the bytes left after
            // the length field, and an IndexOutOfBoundsException is thrown if it is larger.
            if (flags == 0xC0) {
                if (contentLength > buffer.length - flagsIndex) {
                    throw new IndexOutOfBoundsException("content length " + contentLength);
                }
                byte[] flagsData = new byte[contentLength];
                // The content is the last contentLength bytes of the buffer.
                System.arraycopy(buffer, buffer.length - contentLength, flagsData, 0, contentLength);
                this.data = flagsData;
            } else {
                try {
                    this.data = new String(buffer, buffer.length - contentLength, contentLength, charset);
                } catch (Exception ex) {
                }
            }
        }

    }

    @Override
    public byte[] encode() {

        byte[] contentBytes = null;
        int fqdnLength = 0, contentLength = 0;

        byte[] buffer = null;

        try {

            byte[] fqdnBytes = name.getBytes(charset);

            // An empty string counts as no content, so only a zero-length field is written.
            if (this.data != null && !this.data.equals("")) {
                // With flags 0xC0, data must be a byte[]; otherwise it must be a String, and a
                // wrong type throws a ClassCastException, which the catch rethrows as
                // IllegalStateException.
                contentBytes = (flags == 0xC0 ? (byte[]) this.data : ((String) this.data).getBytes(charset));
            }

            contentLength = contentBytes == null ? 0 : contentBytes.length;
            fqdnLength = fqdnBytes.length;

            byte[] lengthBytes = encodeInt(contentLength);

            buffer = new byte[2 + 1 + 1 + fqdnLength + lengthBytes.length + contentLength];

            int so = 0;
            so += intToBytes(this.type, buffer, so);
            so += shortToBytes(this.flags | charsetFlags(charset), buffer, so);
            so += shortToBytes(fqdnLength, buffer, so);
            so += byteCopy(fqdnBytes, 0, buffer, so, fqdnBytes.length);
            so += byteCopy(lengthBytes, 0, buffer, so, lengthBytes.length);
            if (contentLength > 0) {
                so += byteCopy(contentBytes, 0, buffer, so, contentLength);
            }

        } catch (Exception ex) {
            // Unlike the other records, a failure here is rethrown with its cause instead of
            // giving a null array.
            throw new IllegalStateException("QuestionRecord encode failed", ex);
        }

        return buffer;

    }
}

/*
 * Reads and writes a service record: type, a flags byte, a timestamp, then three strings with
 * one-byte lengths (name, target and host), with a serial between target and host, and an optional
 * priority byte at the end. decode moves one offset through the fields in this order, and each
 * string is decoded in the charset that charsetFromFlags takes from the flags byte. encode writes
 * the same order from name, target and host, all of which must be non-null.
 */
package sdk.dns.records;

import sdk.core.net.protocol.packet.Packet;

import static sdk.core.util.bytes.ByteUtils.byteCopy;
import static sdk.core.util.bytes.ByteUtils.bytesToInt;
import static sdk.core.util.bytes.ByteUtils.bytesToLong;
import static sdk.core.util.bytes.ByteUtils.intToBytes;
import static sdk.core.util.bytes.ByteUtils.longToBytes;
import static sdk.core.util.bytes.ByteUtils.shortToBytes;

public class SrvRecord extends Packet {

    public String name;

    public int classBits;

    public long timestamp;

    public int type;

    public String target;

    public long serial;

    public int priority = 0;

    public String host;

    public String charset = "UTF-8";

    public SrvRecord() {

        packetType = 23;
    }

    @Override
    public void decode(byte[] buffer) {

        int flagsIndex = 0;

        this.type = bytesToInt(buffer, flagsIndex);
        flagsIndex += 2;
        // Only the top two bits of the flags byte are kept; the full byte still goes to
        // charsetFromFlags.
        this.classBits = (0xC0 & buffer[flagsIndex]);
        this.charset = charsetFromFlags(buffer[flagsIndex]);

        flagsIndex++;
        this.timestamp = bytesToLong(buffer, flagsIndex);

        flagsIndex += 8;

        // Each string length is a single unsigned byte, so every string is limited to 255 encoded
        // bytes.
        int fqdnLength = buffer[flagsIndex++] & 0xFF;
        try {
            this.name = new String(buffer, flagsIndex, fqdnLength, charset);
        } catch (Exception ex) {
        }
        flagsIndex += fqdnLength;

        // fqdnLength is reused for the target length; as with the name, the offset moves past the
        // bytes even if decoding fails, which leaves target unchanged.
        fqdnLength = buffer[flagsIndex++] & 0xFF;
        try {
            this.target = new String(buffer, flagsIndex, fqdnLength, charset);
        } catch (Exception ex) {
        }
        flagsIndex += fqdnLength;
        // The serial sits between target and host, so host is found only after these 8 bytes.
        this.serial = bytesToLong(buffer, flagsIndex);
        flagsIndex += 8;

        fqdnLength = buffer[flagsIndex++] & 0xFF;
        try {
            this.host = new String(buffer, flagsIndex, fqdnLength, charset);
        } catch (Exception ex) {
        }
        flagsIndex += fqdnLength;

        // priority is read only if a byte is left after host, and otherwise stays 0.
        if (flagsIndex < buffer.length) {
            this.priority = buffer[flagsIndex++] & 0xFF;
        }

    }

    @Override
    public byte[] encode() {
        int fqdnLength = 0, hostLength = 0, targetLength = 0;

        byte[] buffer = null;

        try {
            // A null name, target or host throws here; the catch swallows it and the method
            // returns null.
            byte[] fqdnBytes = name.getBytes(charset);
            byte[] targetBytes = target.getBytes(charset);
            byte[] hostBytes = host.getBytes(charset);

            fqdnLength = fqdnBytes.length;
            targetLength = targetBytes.length;
            hostLength = hostBytes.length;

            // Sized from the three encoded string lengths plus the fixed fields, so a change in
            // field order or width needs this sum changed too.
            buffer = new byte[2 + 8 + 1 + 1 + 8 + 1 + 1 + fqdnLength + targetLength + hostLength];

            int so = 0;
            so += intToBytes(this.type, buffer, so);
            so += shortToBytes(this.classBits | charsetFlags(charset), buffer, so);
            so += longToBytes(this.timestamp, buffer, so);
            so += shortToBytes(fqdnLength, buffer, so);
            so += byteCopy(fqdnBytes, 0, buffer, so, fqdnLength);

            so += shortToBytes(targetLength, buffer, so);
            so += byteCopy(targetBytes, 0, buffer, so, targetLength);

            so += longToBytes(serial, buffer, so);

            so += shortToBytes(hostLength, buffer, so);
            so += byteCopy(hostBytes, 0, buffer, so, hostLength);

        } catch (Exception ex) {
        }

        return buffer;
    }

}

/*
 * Decodes an error reply: a one-byte text length, the text in the platform default charset, then a
 * code field over two bytes; any nonzero code sets the shared ProtocolState.state to 2, so other
 * code reading that static sees the failure.
 */
package sdk.dns.records;

import sdk.core.net.protocol.packet.Packet;
import sdk.core.net.protocol.packet.ProtocolState;

import static sdk.core.util.bytes.ByteUtils.bytesToInt;

/**
 * 错误记录
 */
public class ErrorRecord extends Packet {

    public String text;

    public int code;

    public ErrorRecord() {

        packetType = 29;
    }

    @Override
    public void decode(byte[] data) {
        int so = 0;
        int l = data[so++] & 0xFF;
        this.text = new String(data, so, l);
        so += l;
        this.code = bytesToInt(data, so);
        so += 2;
        if (code != 0) {
            ProtocolState.state = 2;
        }
    }

    /**
     * encode always returns null, so this record is only ever built by decode.
     */
    @Override
    public byte[] encode() {
        return null;
    }
}

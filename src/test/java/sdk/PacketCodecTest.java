package sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sdk.core.net.protocol.packet.ProtocolState;
import sdk.dns.records.ConnectPacket;
import sdk.dns.records.ErrorRecord;
import sdk.dns.records.MxRecord;
import sdk.dns.records.OptRecord;
import sdk.dns.records.PublishPacket;
import sdk.dns.records.PublishReplyPacket;
import sdk.dns.records.QuestionRecord;
import sdk.dns.records.ResourceRecord;
import sdk.dns.records.SrvRecord;
import sdk.dns.records.StringTuplePacket;
import sdk.dns.records.TxtRecord;

/** Each packet and record, encoded then decoded, gives back its fields. */
public class PacketCodecTest {

    @Test
    public void connectPacket() {
        ConnectPacket p = new ConnectPacket();
        p.clientId = "客户端-1";
        p.cleanSession = true;
        p.hasUserName = true;
        p.charset = "GBK";
        ConnectPacket d = new ConnectPacket();
        d.decode(p.encode());
        assertEquals("客户端-1", d.clientId);
        assertTrue(d.cleanSession);
        assertEquals("GBK", d.charset);

        ConnectPacket anonymous = new ConnectPacket();
        d = new ConnectPacket();
        d.decode(anonymous.encode());
        assertNull(d.clientId);
        assertEquals(false, d.hasUserName);
    }

    @Test
    public void publishPacketWithLongPayload() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            text.append('x');
        }
        PublishPacket p = new PublishPacket();
        p.setDefaultFlags();
        p.packetId = 513;
        p.timestamp = 1234567890123L;
        p.topic = "item/42";
        p.payload = text.toString();
        p.extraPayload = new byte[] {1, 2, 3};
        PublishPacket d = new PublishPacket();
        d.decode(p.encode());
        assertEquals(513, d.packetId);
        assertEquals(0x80, d.flags);
        assertEquals(1234567890123L, d.timestamp);
        assertEquals("item/42", d.topic);
        assertEquals(text.toString(), d.payload);
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) d.extraPayload);
    }

    @Test
    public void publishReplyPacketWithBinaryBody() {
        PublishReplyPacket p = new PublishReplyPacket();
        p.flags = 0xC0;
        p.packetId = 7;
        p.timestamp = 99L;
        p.topic = "ack";
        p.extraPayload = new byte[] {9, 8};
        p.payload = new byte[] {5};
        PublishReplyPacket d = new PublishReplyPacket();
        d.decode(p.encode());
        assertEquals(7, d.packetId);
        assertEquals("ack", d.topic);
        assertArrayEquals(new byte[] {9, 8}, (byte[]) d.extraPayload);
        assertArrayEquals(new byte[] {5}, (byte[]) d.payload);
    }

    @Test
    public void stringTuplePacketWritesLengthPrefixedStrings() {
        assertArrayEquals(new byte[] {2, 'b', 'b', 1, 'a', 0}, new StringTuplePacket("a", "bb", null).encode());
    }

    @Test
    public void questionRecord() {
        QuestionRecord r = new QuestionRecord();
        r.type = 16;
        r.name = "mili.example";
        r.data = "问题";
        QuestionRecord d = new QuestionRecord();
        d.decode(r.encode());
        assertEquals(16, d.type);
        assertEquals("mili.example", d.name);
        assertEquals("问题", d.data);
    }

    @Test
    public void resourceRecord() {
        ResourceRecord r = new ResourceRecord();
        r.type = 1;
        r.name = "a.b";
        r.timestamp = 77L;
        r.data = "1.2.3.4";
        r.comment = "note";
        ResourceRecord d = new ResourceRecord();
        d.decode(r.encode());
        assertEquals(1, d.type);
        assertEquals(77L, d.timestamp);
        assertEquals("a.b", d.name);
        assertEquals("1.2.3.4", d.data);
        assertEquals("note", d.comment);
    }

    @Test
    public void srvMxTxtAndOptRecords() {
        SrvRecord s = new SrvRecord();
        s.type = 33;
        s.name = "_chat._tcp";
        s.target = "target";
        s.host = "host";
        s.serial = 4L;
        s.timestamp = 8L;
        SrvRecord sd = new SrvRecord();
        sd.decode(s.encode());
        assertEquals("_chat._tcp", sd.name);
        assertEquals("target", sd.target);
        assertEquals("host", sd.host);
        assertEquals(4L, sd.serial);

        MxRecord m = new MxRecord();
        m.type = 15;
        m.name = "mx";
        m.value = "mail";
        m.serial = 3L;
        MxRecord md = new MxRecord();
        md.decode(m.encode());
        assertEquals("mx", md.name);
        assertEquals("mail", md.value);
        assertEquals(3L, md.serial);

        TxtRecord t = new TxtRecord();
        t.name = "txt";
        t.value = "value";
        t.timestamp = 99L;
        TxtRecord td = new TxtRecord();
        td.decode(t.encode());
        assertEquals("txt", td.name);
        assertEquals("value", td.value);
        assertEquals(99L, td.timestamp);

        OptRecord o = new OptRecord();
        o.type = 41;
        o.flags = 0x80;
        o.value = 512;
        OptRecord od = new OptRecord();
        od.decode(o.encode());
        assertEquals(41, od.type);
        assertEquals(512, od.value);
        o.flags = 0;
        assertEquals(3, o.encode().length);
    }

    @Test
    public void errorRecordWithACodeSetsTheProtocolState() {
        ProtocolState.state = 0;
        ErrorRecord e = new ErrorRecord();
        e.decode(new byte[] {2, 'n', 'o', 0, 0});
        assertEquals("no", e.text);
        assertEquals(0, ProtocolState.state);
        e.decode(new byte[] {2, 'n', 'o', 1, 2});
        assertEquals(258, e.code);
        assertEquals(2, ProtocolState.state);
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void binaryContentLongerThanTheBufferIsRefused() {
        // type, flags (binary), name "a", content length 100 with no content behind it
        new ResourceRecord().decode(new byte[] {0, 1, (byte) 0xC0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 'a', 100});
    }
}

package sdk.core.net.protocol.packet;

/** The protocol's state; an error record with a code sets it to 2. */
public class ProtocolState {
    public static int state;
}

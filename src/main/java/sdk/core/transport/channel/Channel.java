package sdk.core.transport.channel;

/** What a ChannelFactory makes. */
public interface Channel {
}

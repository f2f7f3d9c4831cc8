package sdk.core.transport.connection;

import sdk.core.transport.channel.Channel;

/** A channel over the network. */
public interface Connection extends Channel {
}

package sdk.core.transport.channel.factory;

import sdk.core.transport.channel.Channel;

public interface ChannelFactory {
    Channel createChannel(Object obj, Object obj2, Object obj3);
}

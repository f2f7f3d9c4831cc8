package sdk.core.transport.connection.impl.socket;

import sdk.core.transport.connection.Connection;

/** A connection that stays closed: what the factory gives for a "disConnect" url. */
public class DisconnectConnection implements Connection {
    public final String url;

    public DisconnectConnection(String url) {
        this.url = url;
    }
}

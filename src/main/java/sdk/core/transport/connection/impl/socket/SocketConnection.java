package sdk.core.transport.connection.impl.socket;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import sdk.core.transport.connection.Connection;
import sdk.core.transport.connection.ConnectionCallback;

/** A TCP connection to the host and port of a "socket://host:port" url, opened when it is made. */
public class SocketConnection implements Connection {
    public final Socket socket = new Socket();
    public final ConnectionCallback callback;

    public SocketConnection(String url, ConnectionCallback callback) {
        this.callback = callback;
        URI uri = URI.create(url);
        try {
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 10000);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot connect to " + url, e);
        }
    }
}

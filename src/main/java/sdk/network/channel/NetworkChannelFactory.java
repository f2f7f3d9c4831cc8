/*
 * Creates transport connections by URL prefix. A "socket" URL gets a SocketConnection with the
 * callback, but only when a ConnectivityManager was supplied and reports an available active
 * network. A "disConnect" URL gets a DisconnectConnection. Any other URL yields null.
 * createChannel is the ChannelFactory entry point and casts its three generic arguments before
 * delegating here.
 */
package sdk.network.channel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import sdk.core.transport.channel.Channel;
import sdk.core.transport.channel.factory.ChannelFactory;
import sdk.core.transport.connection.Connection;
import sdk.core.transport.connection.ConnectionCallback;
import sdk.core.transport.connection.impl.socket.DisconnectConnection;
import sdk.core.transport.connection.impl.socket.SocketConnection;

public class NetworkChannelFactory implements ChannelFactory {
    public Context context;
    public ConnectivityManager connectivityManager;

    public NetworkChannelFactory(Context context, ConnectivityManager network) {
        this.connectivityManager = network;
        this.context = context;
    }

    /**
     * Returns null instead of throwing when no network is available or the prefix is unknown, so
     * callers must check the result. A null url throws NullPointerException at startsWith.
     */
    public Connection createConnection(String url, Integer port, ConnectionCallback callback) {
        Connection channel = null;
        if (url.startsWith("socket")) {
            if(this.connectivityManager == null){
                return channel;
            }
            // a socket connection is only created while a network is available
            NetworkInfo info = this.connectivityManager.getActiveNetworkInfo();
            // A null NetworkInfo means no active network, so no socket is attempted.
            if (info != null && info.isAvailable()) {
                return new SocketConnection(url, callback);
            }
            return channel;
        }
        // startsWith is case-sensitive, so a lowercase "disconnect" falls through to null.
        if (url.startsWith("disConnect")) {
            return new DisconnectConnection(url);
        }
        return channel;
    }

    @Override
    public Channel createChannel(Object obj, Object obj2, Object obj3) {
        // Arguments of other types throw ClassCastException; null values pass through the casts.
        return createConnection((String) obj, (Integer) obj2, (ConnectionCallback) obj3);
    }
}

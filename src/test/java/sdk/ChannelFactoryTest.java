package sdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.core.transport.connection.impl.socket.DisconnectConnection;
import sdk.core.transport.connection.impl.socket.SocketConnection;
import sdk.network.channel.NetworkChannelFactory;

@RunWith(RobolectricTestRunner.class)
public class ChannelFactoryTest {

    @Test
    public void opensASocketToTheHostAndPortWhileANetworkIsUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkChannelFactory factory = new NetworkChannelFactory(context, cm);
        ServerSocket listener = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        try {
            Object channel = factory.createChannel("socket://127.0.0.1:" + listener.getLocalPort(), listener.getLocalPort(), null);
            assertTrue(channel instanceof SocketConnection);
            Socket accepted = listener.accept();
            assertTrue(accepted.isConnected());
            accepted.close();
        } finally {
            listener.close();
        }
        assertTrue(factory.createChannel("disConnect://", 0, null) instanceof DisconnectConnection);
        assertNull(factory.createChannel("http://127.0.0.1", 80, null));

        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(factory.createChannel("socket://127.0.0.1:1", 1, null));
        assertNull(new NetworkChannelFactory(context, null).createChannel("socket://127.0.0.1:1", 1, null));
    }
}

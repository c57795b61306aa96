package stubs;

import android.net.Network;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Stands in for the device's Network.openConnection(URL, Proxy), which opens the URL over that
 * network (under Robolectric the framework code fails on InetAddress.getAllByNameOnNet). Here the
 * URL is opened by the JVM with the given proxy. Everything else is Robolectric's ShadowNetwork.
 */
@Implements(Network.class)
public class ShadowNetworkStandIn extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return url.openConnection(proxy);
    }
}

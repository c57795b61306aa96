package stubs;

import android.content.pm.PackageManager;
import android.net.InetAddresses;
import android.net.LinkAddress;
import android.net.Network;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the device's VpnService.Builder.establish(). The device makes a TUN interface and
 * returns its descriptor; here the descriptor is one end of a pair of connected loopback UDP
 * sockets, so each packet written to one end is read whole at the other. The other end, appSide,
 * plays the apps routed through the VPN: what a test writes there is read from the descriptor,
 * and what is written to the descriptor arrives there. Each call records what the Builder was
 * given (the Builder's own methods keep it) in established. As on the device, establish returns
 * null while VpnService.prepare still asks for consent, and addAllowedApplication refuses an
 * application the package manager does not know (the framework asks a package service that
 * Robolectric does not have). addRoute(String, int) parses its text as the device does.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilderStandIn {
    /** What one establish() call was given, and the apps' end of its descriptor. */
    public static final class Established {
        public final String session;
        public final int mtu;
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> dnsServers;
        public final List<String> allowedApplications;
        public final List<Network> underlyingNetworks;
        public final boolean blocking;
        public final boolean metered;
        public final DatagramChannel appSide;

        Established(Object config, List<LinkAddress> addresses, List<RouteInfo> routes,
                DatagramChannel appSide) {
            session = ReflectionHelpers.getField(config, "session");
            mtu = ReflectionHelpers.<Integer>getField(config, "mtu");
            for (LinkAddress address : addresses) this.addresses.add(address.toString());
            for (RouteInfo route : routes) this.routes.add(route.getDestination().toString());
            dnsServers = copy(ReflectionHelpers.getField(config, "dnsServers"));
            allowedApplications = copy(ReflectionHelpers.getField(config, "allowedApplications"));
            Network[] networks = ReflectionHelpers.getField(config, "underlyingNetworks");
            underlyingNetworks = networks == null ? List.of() : Arrays.asList(networks);
            blocking = ReflectionHelpers.<Boolean>getField(config, "blocking");
            metered = ReflectionHelpers.<Boolean>getField(config, "isMetered");
            this.appSide = appSide;
        }

        private static List<String> copy(List<String> values) {
            return values == null ? List.of() : List.copyOf(values);
        }
    }

    public static final List<Established> established = new CopyOnWriteArrayList<>();
    /**
     * The ends handed out as descriptors. The tunnel that takes a descriptor closes it, so these
     * channels are kept for the life of the JVM and never closed (or collected) here.
     */
    private static final List<DatagramChannel> handedOut = new CopyOnWriteArrayList<>();

    @RealObject
    private VpnService.Builder realBuilder;

    /**
     * The framework parses the text with InetAddress.parseNumericAddress, which the JVM lacks;
     * android.net.InetAddresses parses it here.
     */
    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(InetAddresses.parseNumericAddress(address), prefixLength);
    }

    /** As on the device, an application the package manager does not know is refused. */
    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        VpnService service = ReflectionHelpers.getField(realBuilder, "this$0");
        service.getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        VpnService service = ReflectionHelpers.getField(realBuilder, "this$0");
        // VpnService.prepare is answered by Robolectric's ShadowVpnService here, so consent
        // follows what the test set there rather than any system VPN state.
        if (VpnService.prepare(service) != null) return null;
        // Unlike the device, the configuration is never checked. A Builder with no address, or
        // with settings the system would refuse, gets no IllegalArgumentException or
        // IllegalStateException here. The only failure is an IOException from opening or binding
        // the loopback sockets.
        DatagramChannel appSide = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        DatagramChannel tunSide = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        appSide.connect(tunSide.getLocalAddress());
        tunSide.connect(appSide.getLocalAddress());
        established.add(new Established(ReflectionHelpers.getField(realBuilder, "mConfig"),
                ReflectionHelpers.getField(realBuilder, "mAddresses"),
                ReflectionHelpers.getField(realBuilder, "mRoutes"), appSide));
        handedOut.add(tunSide);
        return ParcelFileDescriptor.adoptFd(descriptorNumber(tunSide));
    }

    /** The descriptor number of a JDK channel (its "fdVal"). */
    static int descriptorNumber(DatagramChannel channel) throws IOException {
        try {
            Field field = channel.getClass().getDeclaredField("fdVal");
            field.setAccessible(true);
            return field.getInt(channel);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IOException("cannot read the loopback socket's descriptor", e);
        }
    }

    /** Robolectric resets only its own shadows between tests: a test may clear this record. */
    public static void clear() {
        established.clear();
    }
}

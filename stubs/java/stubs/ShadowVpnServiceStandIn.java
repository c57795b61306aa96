package stubs;

import android.net.VpnService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stands in for the device's VpnService.protect(int): the device exempts the socket from the VPN
 * and answers true; here each protected descriptor number is recorded in protectedSockets.
 * Everything else is Robolectric's ShadowVpnService.
 */
@Implements(VpnService.class)
public class ShadowVpnServiceStandIn extends ShadowVpnService {
    public static final List<Integer> protectedSockets = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean protect(int socket) {
        // Unlike the device, any number is accepted and true is returned, even one that is not an
        // open socket.
        protectedSockets.add(socket);
        return true;
    }

    /** Robolectric resets only its own shadows between tests: a test may clear this record. */
    public static void clear() {
        protectedSockets.clear();
    }
}

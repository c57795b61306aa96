/*
 * Drives a native tunnel engine through a long handle, exchanging JSON strings with each native
 * call. start patches the config with a startup MTU cache key, passes it to nativeStart, stores
 * the returned handle and then activates it. attach, measure, statistics and update all need that
 * handle and throw IOException while it is zero. The cancelled flag is shared by start, cancel,
 * protectSocket and close, so a cancel that races with startup still stops the engine. close
 * clears the handle and stops the native side.
 */
package com.lanroren.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeTunnel implements AutoCloseable {
    public final GameVpnService vpnService;
    /**
     * Set by protectSocket when it fails; checkResponse picks its error message by whether this is
     * set.
     */
    public volatile String lastError;
    public final Network network;
    /**
     * Zero means there is no native tunnel. start sets it and close clears it; volatile so the
     * write in start is seen by cancel or close on another thread.
     */
    public volatile long handle;
    /**
     * Set by cancel or close and never cleared; start and protectSocket check it to abort startup.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean();

    public NativeTunnel(GameVpnService service, Network boundNetwork) {
        vpnService = service;
        network = boundNetwork;
    }

    public static void clearStartupMtuCache(Context context) throws IOException, JSONException {
        // Asks the native side to clear the cache file in the app's files directory; a response
        // with an error key becomes an IOException.
        JSONObject response = new JSONObject(nativeClearMtuCache(
                new File(context.getFilesDir(), "startup-mtu-cache.json").getAbsolutePath()));
        if (response.has("error")) throw new IOException("原生 MTU 缓存操作未完成");
    }

    public void start(String token, JSONObject config, int originalMtu) throws IOException, JSONException {
        // Checked before any native work, so a cancel issued before start costs nothing.
        if (cancelled.get()) throw new IOException("native tunnel startup was cancelled");
        config = withStartupMtuCache(config);
        JSONObject response = new JSONObject(nativeStart(token, config.toString(), originalMtu));
        checkResponse(response);
        handle = response.getLong("handle");
        // Covers a cancel whose handle read still saw zero and so did nothing native; the new
        // handle is cancelled here instead.
        if (cancelled.get()) {
            nativeCancel(handle);
            throw new IOException("native tunnel startup was cancelled");
        }
        // Activation happens only after the cancel check has passed.
        response = new JSONObject(nativeActivate(handle));
        checkResponse(response);
    }

    private JSONObject withStartupMtuCache(JSONObject config) throws JSONException {
        // Works on a copy, so the caller's config is never changed and every early return yields
        // the unpatched copy.
        JSONObject patched = new JSONObject(config.toString());
        if (network == null) return patched;
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    vpnService.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) return patched;
            LinkProperties properties = manager.getLinkProperties(network);
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            // Reads as -1 when the boot count setting is missing.
            int boot = Settings.Global.getInt(vpnService.getContentResolver(),
                    Settings.Global.BOOT_COUNT, -1);
            // If any of these facts is missing, no key is built and the config goes out without a
            // cache entry.
            if (properties == null
                    || properties.getInterfaceName() == null
                    || capabilities == null
                    || boot < 0) return patched;
            // The key combines the boot count, network handle, interface, MTU, addresses, routes,
            // transports and the tunnel's entry endpoint and peer key. A change in any of them
            // gives a different key.
            ArrayList<String> fingerprint = new ArrayList<>();
            fingerprint.add("boot=" + boot);
            fingerprint.add("network=" + network.getNetworkHandle());
            fingerprint.add("interface=" + properties.getInterfaceName());
            if (properties.getMtu() > 0) {
                fingerprint.add("interface_mtu=" + properties.getMtu());
            }
            for (LinkAddress address : properties.getLinkAddresses()) {
                fingerprint.add("address=" + address);
            }
            for (RouteInfo route : properties.getRoutes()) {
                fingerprint.add("route=" + route);
            }
            // Transport constants 0 through 6 are tested by number.
            for (int transport = 0; transport <= 6; transport++) {
                if (capabilities.hasTransport(transport)) {
                    fingerprint.add("transport=" + transport);
                }
            }
            // A missing endpoint or peer key throws JSONException, which is not a
            // RuntimeException, so unlike a missing link fact it reaches the caller.
            JSONObject tunnel = config.getJSONObject("tunnel");
            fingerprint.add("entry=" + tunnel.getString("endpoint"));
            fingerprint.add("peer=" + tunnel.getString("peer_public_key"));
            // Sorting makes the key independent of the order in which the system lists addresses
            // and routes: two routes listed either way give the same string.
            Collections.sort(fingerprint);
            // The sorted entries are joined with newlines into one key string, stored next to the
            // cache file path.
            return patched.put("startup_mtu_cache", new JSONObject()
                    .put("path", new File(vpnService.getFilesDir(),
                            "startup-mtu-cache.json").getAbsolutePath())
                    .put("key", String.join("\n", fingerprint)));
        } catch (RuntimeException unavailable) {
            // A missing link fact must not prevent an otherwise valid tunnel start.
            return patched;
        }
    }

    private boolean protectSocket(int fd) {
        try {
            if (cancelled.get()) throw new IOException("native tunnel startup was cancelled");
            // protect keeps this socket's traffic out of the VPN itself; a false result counts as
            // failure.
            if (!vpnService.protect(fd)) throw new IOException("VpnService.protect rejected native UDP socket");
            if (network == null) throw new IOException("original physical Network is absent");
            // fromFd duplicates the descriptor. Binding the duplicate binds the shared socket, and
            // closing it leaves the original fd open.
            try (ParcelFileDescriptor duplicate = ParcelFileDescriptor.fromFd(fd)) {
                network.bindSocket(duplicate.getFileDescriptor());
            }
            return true;
        } catch (Exception error) {
            lastError = VpnSessionController.errorMessage(error);
            return false;
        }
    }

    public String cancel() {
        // Only the first call does anything; later calls, and calls after close, return an empty
        // string.
        if (!cancelled.compareAndSet(false, true)) return "";
        long activeHandle = handle;
        // With no handle yet there is nothing native to cancel; start sees the flag and cancels
        // its own handle.
        if (activeHandle == 0) return "";
        try {
            // Returns the native error text, or an empty string when the response has none.
            return new JSONObject(nativeCancel(activeHandle)).optString("error");
        } catch (Exception error) {
            return VpnSessionController.errorMessage(error);
        }
    }

    public void attach(ParcelFileDescriptor android, int originalMtu, JSONObject config)
            throws IOException, JSONException {
        long activeHandle = requireHandle();
        // detachFd hands ownership of the descriptor to the native side, so the
        // ParcelFileDescriptor no longer closes it.
        int fd = android.detachFd();
        JSONObject response = new JSONObject(
                nativeAttach(activeHandle, fd, originalMtu, config.toString()));
        checkResponse(response);
    }

    public JSONObject measure() throws IOException, JSONException {
        JSONObject response = new JSONObject(nativeMeasure(requireHandle()));
        checkResponse(response);
        return response;
    }

    public JSONObject statistics() throws IOException, JSONException {
        JSONObject response = new JSONObject(nativeStatistics(requireHandle()));
        checkResponse(response);
        return response;
    }

    public void update(JSONObject request) throws IOException, JSONException {
        JSONObject response = new JSONObject(nativeUpdate(requireHandle(), request.toString()));
        checkResponse(response);
    }

    /**
     * Reads the volatile field once, so the zero check and the returned value agree.
     */
    public long requireHandle() throws IOException {
        long activeHandle = handle;
        if (activeHandle == 0) throw new IOException("native tunnel owner is absent");
        return activeHandle;
    }

    public void checkResponse(JSONObject response) {
        if (!response.has("error")) return;
        // Throws a checked IOException without declaring it, through sneakyThrow; the message
        // depends on whether protectSocket has failed.
        throw sneakyThrow(new IOException(lastError != null ? "原物理网络绑定未完成" : "原生隧道操作未完成"));
    }

    @Override
    public synchronized void close() {
        // Set first, so a startup still in progress aborts at its next check.
        cancelled.set(true);
        long activeHandle = handle;
        handle = 0;
        if (activeHandle != 0) nativeStop(activeHandle);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast unchecked, so the Throwable passed in is thrown as-is.
        throw (T) thrown;
    }

    private native String nativeStart(String token, String config, int mtu);

    private static native String nativeCancel(long handle);

    private static native String nativeClearMtuCache(String path);

    private static native String nativeAttach(long handle, int fd, int mtu, String config);

    private static native String nativeUpdate(long handle, String config);

    private static native String nativeActivate(long handle);

    private static native String nativeMeasure(long handle);

    private static native String nativeStatistics(long handle);

    private static native void nativeStop(long handle);

    static {
        // Loaded when the class initializes, before any native method can run.
        System.loadLibrary("starcross");
    }
}

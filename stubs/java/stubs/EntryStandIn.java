package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stands in for a session's entry node, the peer at the session's tunnel.endpoint that the native
 * tunnel moves the apps' packets to. On the device the tunnel speaks WireGuard to it, and a
 * cancelled tunnel notifies the entry, which ends the session at the backend. Here the native
 * stand-in sends plain UDP datagrams: the entry sends each one back to its sender, and the stop
 * notice (the datagram "STOP") ends the session as a client stop. BackendStandIn opens one per
 * session on its own loopback address.
 */
final class EntryStandIn implements Runnable {
    private static final byte[] STOP = "STOP".getBytes(StandardCharsets.US_ASCII);

    private final DatagramSocket socket;
    private final Runnable onStop;

    EntryStandIn(InetAddress address, Runnable onStop) throws SocketException {
        socket = new DatagramSocket(new InetSocketAddress(address, 0));
        this.onStop = onStop;
        Thread thread = new Thread(this, "entry-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** "address:port", as the session's tunnel.endpoint gives it. */
    String endpoint() {
        return socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                if (Arrays.equals(STOP, Arrays.copyOf(buffer, packet.getLength()))) {
                    onStop.run();
                } else {
                    socket.send(packet);
                }
            } catch (IOException closed) {
                return;
            }
        }
    }

    void close() {
        socket.close();
    }
}

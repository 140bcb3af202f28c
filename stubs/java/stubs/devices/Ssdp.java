/*
 * The SSDP side of the stand-in devices (see StandInDevices): joins 239.255.255.250:1900 on the
 * loopback interface, answers M-SEARCH from loopback senders with unicast "HTTP/1.1 200 OK"
 * replies, and sends NOTIFY ssdp:alive / ssdp:byebye to the group and to the unicast notify
 * targets. Every datagram leaves from the device address on lo with TTL 1.
 */
package stubs.devices;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Replies to M-SEARCH go out at once, only to loopback senders, and the MX header is never read,
 * whereas a UPnP device waits a random delay of up to MX seconds before answering.
 */
final class Ssdp implements Closeable {
    static final InetSocketAddress GROUP = new InetSocketAddress("239.255.255.250", 1900);

    final StandInDevices devices;
    final MulticastSocket in;
    final MulticastSocket out;

    Ssdp(StandInDevices devices) throws IOException {
        this.devices = devices;
        NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        in = new MulticastSocket(null);
        in.setReuseAddress(true);
        in.bind(new InetSocketAddress(GROUP.getPort()));
        in.joinGroup(GROUP, lo);
        out = new MulticastSocket(new InetSocketAddress(devices.host, 0));
        out.setNetworkInterface(lo);
        out.setTimeToLive(1);
        Thread t = new Thread(this::receive, "stand-in-ssdp");
        t.setDaemon(true);
        t.start();
    }

    void receive() {
        byte[] buffer = new byte[2048];
        while (!in.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                in.receive(packet);
            } catch (IOException e) {
                return;
            }
            String[] lines = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).split("\r?\n");
            Map<String, String> headers = new HashMap<>();
            for (String line : lines) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toUpperCase(), line.substring(colon + 1).trim());
                }
            }
            String st = headers.get("ST");
            if (!lines[0].startsWith("M-SEARCH") || st == null || !packet.getAddress().isLoopbackAddress()
                    || !String.valueOf(headers.get("MAN")).contains("ssdp:discover")) {
                continue;
            }
            for (StandInDevices.Device d : devices.devices) {
                for (String[] target : d.targets()) {
                    if (st.equals("ssdp:all") || st.equals(target[0])) {
                        send("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=" + StandInDevices.TIMEOUT
                                + "\r\nEXT:\r\nLOCATION: " + devices.location(d) + "\r\nSERVER: "
                                + StandInDevices.SERVER + "\r\nST: " + target[0] + "\r\nUSN: " + target[1]
                                + "\r\nCONTENT-LENGTH: 0\r\n\r\n", packet.getSocketAddress());
                    }
                }
            }
        }
    }

    /** NOTIFY ssdp:alive (alive) or ssdp:byebye for every target of both devices. */
    void announce(boolean alive) {
        // Each NOTIFY is sent once per call and nothing here repeats it or renews it before
        // max-age runs out; a UPnP device sends its advertisements more than once and
        // re-advertises periodically.
        for (StandInDevices.Device d : devices.devices) {
            for (String[] target : d.targets()) {
                String message = "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"
                        + (alive ? "CACHE-CONTROL: max-age=" + StandInDevices.TIMEOUT + "\r\nLOCATION: "
                        + devices.location(d) + "\r\nSERVER: " + StandInDevices.SERVER + "\r\n" : "")
                        + "NT: " + target[0] + "\r\nNTS: ssdp:" + (alive ? "alive" : "byebye")
                        + "\r\nUSN: " + target[1] + "\r\nCONTENT-LENGTH: 0\r\n\r\n";
                send(message, GROUP);
                for (InetSocketAddress unicast : devices.notifyTargets) {
                    send(message, unicast);
                }
            }
        }
    }

    void send(String message, SocketAddress to) {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        try {
            out.send(new DatagramPacket(bytes, bytes.length, to));
        } catch (IOException e) {
            System.err.println("StandInDevices: SSDP to " + to + " failed: " + e);
        }
    }

    @Override
    public void close() {
        in.close();
        out.close();
    }
}

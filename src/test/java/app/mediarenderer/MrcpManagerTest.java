package app.mediarenderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import allshare.error.ErrorCode;
import app.model.Metadata;
import app.relay.RelayCache;
import app.relay.RelayHandler;
import app.support.CpArgument;
import stubs.devices.StandInDevices;
import upnp.mediashare.LoopbackStack;

/**
 * The renderer control point as MediaShareCoreApi drives it (each of its calls is one MrcpManager
 * call), with MRCP started on the loopback interface and the stand-in renderer at 127.0.0.2.
 */
@RunWith(RobolectricTestRunner.class)
public class MrcpManagerTest {
    StandInDevices devices;
    MrcpManager mrcp = new MrcpManager();
    HttpServer origin;
    /**
     * Shared by assertReply and assertRcsReply, which each take the next entry, so the tests keep
     * a single request outstanding at a time.
     */
    final BlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();

    @After
    public void tearDown() throws Exception {
        if (origin != null) {
            origin.stop(0);
        }
        if (devices != null) {
            devices.stop();
        }
        // Shut down only when MrcpManager.getMrcp() shows a control point, so a test that never
        // started MRCP skips this step.
        if (MrcpManager.getMrcp() != null) {
            mrcp.shutdown();
        }
        LoopbackStack.stop();
    }

    @Test
    public void rendererPlaysServedFileIsControlledAndEvented() throws Exception {
        String udn = startWithRenderer();
        BlockingQueue<String> lastChanges = new LinkedBlockingQueue<>();
        // Turns each changed argument into a "udn name=value" string for poll() to match.
        mrcp.addDeviceListListener((dmr, args) -> {
            for (CpArgument arg : args) {
                lastChanges.add(dmr + " " + arg.getName() + "=" + arg.getValue());
            }
        });
        // The subscription is what later yields the TransportState=PLAYING event.
        assertEquals(ErrorCode.AS_SUCCESS, mrcp.subscribe(udn));

        // a local file: SetAVTransportURI, then Play by itself; the renderer fetches the file
        File file = File.createTempFile("clip", ".mp4");
        byte[] bytes = new byte[100000];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte is i * 7 truncated, so a wrong range offset shows up; for example, index
            // 1000 holds (byte) 7000 = 88.
            bytes[i] = (byte) (i * 7);
        }
        Files.write(file.toPath(), bytes);
        Bundle played = mrcp.playLocalContent(udn, file.getPath(), new Metadata("Clip", "video/mp4", null, null, null, null), 0);
        String served = played.getString("BUNDLE_STRING_PLAYING_URI");
        assertReply(played.getInt("BUNDLE_INT_REQUEST_ID"), "Play");
        // Waits until the renderer has fetched the served URI, with either a 206 or a 200 status.
        await(() -> devices.renderer().fetchedUris().contains(served + " 206") || devices.renderer().fetchedUris().contains(served + " 200") ? "" : null);
        assertArrayEquals(bytes, get(served, null));
        byte[] range = new byte[100];
        System.arraycopy(bytes, 1000, range, 0, 100);
        // HTTP ranges are inclusive, so 1000-1099 is the 100 bytes starting at index 1000.
        assertArrayEquals(range, get(served, "bytes=1000-1099"));
        // A range whose start equals its end gives exactly one byte.
        assertArrayEquals(new byte[] {bytes[1000]}, get(served, "bytes=1000-1000"));
        // a path the server never handed out
        try (Socket socket = new Socket(new URL(served).getHost(), new URL(served).getPort())) {
            socket.getOutputStream().write("GET /unknown HTTP/1.1\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            // A path that was never handed out is expected to get 400, not a file.
            assertTrue(reply, reply.startsWith("HTTP/1.1 400"));
        }
        // poll() drains the queue until it finds the PLAYING change, then returns "PLAYING".
        assertEquals("PLAYING", await(() -> poll(lastChanges, udn + " TransportState=PLAYING")));

        assertReply(mrcp.pause(udn), "Pause");
        assertReply(mrcp.seek(udn, "REL_TIME", 5), "Seek");
        assertReply(mrcp.stopPlayback(udn), "Stop");

        // volume set, then read back
        assertRcsReply(mrcp.setVolume(udn, 37), "SetVolume");
        // Volume calls go through the rendering-control path, answered via the event callback as
        // an RcsResponse.
        RcsResponse volume = assertRcsReply(mrcp.getVolume(udn), "GetVolume");
        assertEquals(37, volume.getVolume());
    }

    @Test
    public void webUrlIsRelayedFromTheOriginAndCached() throws Exception {
        byte[] body = new byte[50000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 13);
        }
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/movie.mp4", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Takes the range's first number, so "bytes=1000-1099" gives 1000; the reply then runs
            // from there to the end and ignores the end bound.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            exchange.getResponseHeaders().add("Content-Type", "video/mp4");
            if (range != null) {
                // With from = 1000, this header reads "bytes 1000-49999/50000", and the body is
                // 49000 bytes long.
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            exchange.getResponseBody().write(body, from, body.length - from);
            exchange.close();
        });
        origin.start();
        String web = "http://127.0.0.1:" + origin.getAddress().getPort() + "/movie.mp4";
        String udn = startWithRenderer();

        Bundle options = new Bundle();
        // The options bundle comes back holding the relayed URI that the renderer was given.
        int request = mrcp.playRelayContentEx(udn, web, new Metadata("Movie", "video/mp4", "", new java.util.ArrayList(), "", null), 0, null, options);
        String relayed = options.getString("BUNDLE_STRING_PLAYING_URI");
        assertReply(request, "Play");
        // the renderer's own fetch fills the cache; a second relay of the same URL at once would rewrite it
        await(() -> devices.renderer().fetchedUris().contains(relayed + " 206") || devices.renderer().fetchedUris().contains(relayed + " 200") ? "" : null);
        // The relay keeps the cache file under the relay directory's cache folder, named after the
        // web URL's hashCode.
        File cached = new File(RelayHandler.getRelayDir() + "/cache/" + String.valueOf(web.hashCode()));
        // Waits until the renderer's fetch has filled the cache to the full 50000 bytes.
        await(() -> cached.length() == body.length ? "" : null);
        assertArrayEquals(body, get(relayed, null));
        RelayCache cache = new RelayCache(String.valueOf(web.hashCode()));
        // resolvePath() is called before readFromCache().
        cache.resolvePath();
        assertArrayEquals(body, cache.readFromCache(0, body.length));
        // A range through the relay must match the same slice of the origin body.
        assertArrayEquals(Arrays.copyOfRange(body, 1000, 1100), get(relayed, "bytes=1000-1099"));
    }

    @Test
    public void aStartWhoseRegistrationFailedCanBeRetried() throws Exception {
        // before the stack is up the control point cannot register
        assertEquals(ErrorCode.AS_FAILURE, mrcp.start(null));
        LoopbackStack.start();
        // The same manager registers once the stack is up, so the failed start left nothing that
        // blocks a retry.
        assertEquals(ErrorCode.AS_SUCCESS, mrcp.start(null));
    }

    String startWithRenderer() throws Exception {
        LoopbackStack.start();
        assertEquals(ErrorCode.AS_SUCCESS, mrcp.start(null));
        // Port 0 lets the devices pick their own port; they announce to the stack's UDP port on
        // 127.0.0.1.
        devices = StandInDevices.start("127.0.0.2", 0, List.of(new InetSocketAddress("127.0.0.1", LoopbackStack.udpPort())));
        // The control point keys the renderer by its UDN and the interface it was found on.
        return await(() -> {
            // The manager's own threads change mediaRenderers, so the list is read under
            // rendererLock.
            synchronized (MrcpManager.getMrcp().rendererLock) {
                for (MediaRendererImpl renderer : MrcpManager.getMrcp().mediaRenderers) {
                    // Matched by prefix, and the manager's full UDN is returned because the later
                    // calls need that key.
                    if (renderer.getUdn().startsWith(devices.rendererUdn())) {
                        return renderer.getUdn();
                    }
                }
            }
            return null;
        });
    }

    void assertReply(int requestId, String action) throws Exception {
        // The callback is registered after the request was sent; await() then pumps the looper
        // until a reply is queued.
        mrcp.registerResponseCallback(requestId, (id, name, error, response) -> replies.add(new Object[]{name, error, response}));
        Object[] reply = await(replies::poll);
        assertEquals(action, reply[0]);
        assertEquals(ErrorCode.AS_SUCCESS, reply[1]);
    }

    RcsResponse assertRcsReply(int requestId, String action) throws Exception {
        mrcp.registerEventCallback(requestId, (id, name, error, response) -> replies.add(new Object[]{name, error, response}));
        Object[] reply = await(replies::poll);
        assertEquals(action, reply[0]);
        assertEquals(ErrorCode.AS_SUCCESS, reply[1]);
        return (RcsResponse) reply[2];
    }

    static String poll(BlockingQueue<String> queue, String wanted) {
        // Discards every entry that does not match; for "uuid TransportState=PLAYING" it returns
        // the text after '=', "PLAYING", and otherwise null.
        for (String s = queue.poll(); s != null; s = queue.poll()) {
            if (s.equals(wanted)) {
                return wanted.substring(wanted.indexOf('=') + 1);
            }
        }
        return null;
    }

    /** Runs the main looper (where replies are delivered) until the supplier gives a value. */
    public static <T> T await(Supplier<T> until) throws InterruptedException {
        // Gives up after 30 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // the looper's clock keeps pace with real time, as the replies' 20 ms grace expects
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T value = until.get();
            if (value != null) {
                return value;
            }
            // The real sleep lets the network threads progress between looper rounds.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** A plain GET as a renderer sends it; the status must be 200, or 206 for a Range. */
    static byte[] get(String url, String range) throws Exception {
        URL target = new URL(url);
        try (Socket socket = new Socket(target.getHost(), target.getPort())) {
            // Sends "Connection: close" so that readAllBytes() ends when the server closes the
            // socket.
            socket.getOutputStream().write(("GET " + target.getPath() + " HTTP/1.1\r\nHost: " + target.getHost() + ":"
                    + target.getPort() + "\r\n" + (range == null ? "" : "Range: " + range + "\r\n")
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            byte[] reply = socket.getInputStream().readAllBytes();
            // ISO-8859-1 maps each byte to one char, so offsets in the text equal offsets in the
            // byte array.
            String text = new String(reply, StandardCharsets.ISO_8859_1);
            // The body starts just past the blank line, four bytes after the header end index.
            int headerEnd = text.indexOf("\r\n\r\n") + 4;
            assertTrue(text, text.startsWith(range == null ? "HTTP/1.1 200" : "HTTP/1.1 206"));
            return Arrays.copyOfRange(reply, headerEnd, reply.length);
        }
    }
}

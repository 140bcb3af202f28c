/*
 * Checks, each without a running network, the rules the UPnP stack relies on. HTTP messages are
 * read from a stream, with chunked and sized bodies. The discovery manager filters SSDP datagrams
 * before acting on them. Relative URLs are resolved in a fixed order. The thread pool runs tasks
 * concurrently up to its limit. The device side answers a stop before start and bad unsubscribes.
 * The subnet check applies a mask and accepts loopback. Helpers build messages from raw text the
 * way the transport would receive them.
 */
package upnp.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import allshare.error.ErrorCode;
import allshare.error.UpnpExecutors;
import app.device.CpDiscoveryManager;
import app.discovery.CdDiscovery;
import app.subscribe.SubscribeHandler;
import app.device.DeviceListCache;
import app.upnp2.CpDeviceDescriptionInfo;
import http.message.HTTPHeaderKey;
import http.message.HTTPMessage;
import http.message.HTTPParser;
import http.protocol.HttpMethod;
import uri.UriParser;

/**
 * The rules the UPnP stack rests on: reading HTTP messages, filtering SSDP, joining URLs, the
 * subnet check, its thread pool and the device side's replies.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpRulesTest {

    /**
     * HttpMessageReader splits the raw bytes into start line, headers and body; HTTPParser.parse
     * then turns those into the typed HTTPMessage the handlers use.
     */
    static HTTPMessage read(String raw) throws Exception {
        HttpMessage message = new HttpMessageReader().read(new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8)));
        return HTTPParser.parse(message.getStartLine(), message.getHeaders(), message.getBody());
    }

    @Test
    public void httpMessagesAreReadWithHeadersAndChunkedOrSizedBodies() throws Exception {
        // Chunk sizes 5 and 6 cover "hello" and " world"; the zero-size chunk ends the body.
        HTTPMessage chunked = read("HTTP/1.1 200 OK\r\nsid: uuid:42\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n");
        assertEquals(200, chunked.getStatusCode());
        // The header arrives in lower case as "sid" yet is found under the SID key.
        assertEquals("uuid:42", chunked.getKnownHeader(HTTPHeaderKey.SID));
        assertEquals("hello world", chunked.getBody());

        HTTPMessage notify = read("NOTIFY /eventing_3/ HTTP/1.1\r\nNT: upnp:event\r\nContent-Length: 4\r\n\r\nbodyEXTRA");
        assertEquals(HttpMethod.NOTIFY, notify.getHttpMethod());
        assertEquals("upnp:event", notify.getKnownHeader(HTTPHeaderKey.NT));
        // Content-Length 4 bounds the body, so the trailing "EXTRA" is not part of it.
        assertEquals("body", notify.getBody());

        // a sized body longer than one read leaves the next message on the stream
        String body = "x".repeat(10000);
        ByteArrayInputStream in = new ByteArrayInputStream(("NOTIFY /a HTTP/1.1\r\nContent-Length: 10000\r\n\r\n" + body
                + "NOTIFY /b HTTP/1.1\r\nContent-Length: 2\r\n\r\nok").getBytes(StandardCharsets.UTF_8));
        assertEquals(body, new String(new HttpMessageReader().read(in).getBody(), StandardCharsets.UTF_8));
        // A fresh reader on the same stream finds the second start line, so the first reader must
        // stop exactly at the end of its 10000-byte body and keep nothing buffered past it.
        assertEquals("NOTIFY /b HTTP/1.1", new HttpMessageReader().read(in).getStartLine());
    }

    /**
     * After parsing the datagram, setPath records the sender's address and setResourcePath the
     * address it arrived on, as the SSDP handler reads them.
     */
    static HTTPMessage datagram(String text, String from, String to) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        HTTPMessage message = HTTPParser.parsePacket(new DatagramPacket(bytes, bytes.length));
        message.setPath(from);
        message.setResourcePath(to);
        return message;
    }

    /**
     * The %s is the LOCATION scheme.
     */
    static final String SEARCH_REPLY = "HTTP/1.1 200 OK\r\nLOCATION: %s://127.0.0.2:5000/desc.xml\r\nSERVER: x\r\n"
            + "ST: upnp:rootdevice\r\nUSN: uuid:r1::upnp:rootdevice\r\n\r\n";

    @Test
    public void ssdpMessagesAreFiltered() throws Exception {
        DeviceListCache registry = new DeviceListCache();
        CpDiscoveryManager manager = new CpDiscoveryManager(registry, false);
        // A search reply with an http LOCATION is handled; the same reply with https is refused.
        assertTrue(manager.ssdpHandler.canHandle(datagram(String.format(SEARCH_REPLY, "http"), "127.0.0.2", "127.0.0.1")));
        assertFalse(manager.ssdpHandler.canHandle(datagram(String.format(SEARCH_REPLY, "https"), "127.0.0.2", "127.0.0.1")));
        String byebye = "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:%s\r\nNT: upnp:rootdevice\r\nNTS: ssdp:byebye\r\n"
                + "USN: uuid:r1::upnp:rootdevice\r\n\r\n";
        // A byebye whose HOST names port 1901 is refused; the ones below use 1900.
        assertFalse(manager.ssdpHandler.canHandle(datagram(String.format(byebye, "1901"), "127.0.0.2", "127.0.0.1")));

        // The registry keys this device as "uuid:r1+localhost", its UDN joined to its interface
        // name.
        CpDeviceDescriptionInfo device = new CpDeviceDescriptionInfo.CpDeviceDescriptionInfoBuilder().withUdn("uuid:r1")
                .withInterfaceName("localhost").withIp("127.0.0.2").withDeviceType("urn:schemas-upnp-org:device:MediaRenderer:1").build();
        registry.addDevice(device);
        // A datagram from the address it arrived on is this host's own and is dropped.
        manager.ssdpHandler.handleRequest(datagram(String.format(byebye, "1900"), "127.0.0.1", "127.0.0.1"));
        assertNotNull(registry.getDevice("uuid:r1+localhost"));
        // The same byebye from another address removes the device.
        manager.ssdpHandler.handleRequest(datagram(String.format(byebye, "1900"), "127.0.0.2", "127.0.0.1"));
        assertNull(registry.getDevice("uuid:r1+localhost"));
    }

    @Test
    public void relativeUrlsAreJoinedToTheBaseThenTheLocationThenTheAddress() {
        // An already absolute URL is returned unchanged; base, address and location are ignored.
        assertEquals("http://10.0.0.9:80/x.xml", UriParser.toAbsoluteUrl("http://10.0.0.9:80/x.xml", "http://a:1/", "b", 2, "http://c:3/d"));
        // A relative path is joined to URLBase when one is given.
        assertEquals("http://a:1/base/ctl", UriParser.toAbsoluteUrl("ctl", "http://a:1/base/", "b", 2, "http://c:3/d"));
        assertEquals("http://c:3/ctl", UriParser.toAbsoluteUrl("/ctl", null, "b", 2, "http://c:3/d"));
        // An empty URLBase counts as none; "ctl" is appended after the location's path "/d".
        assertEquals("http://c:3/d/ctl", UriParser.toAbsoluteUrl("ctl", "", "b", 2, "http://c:3/d"));
        // With neither base nor location, the URL is built from address and port, and the space is
        // encoded as %20.
        assertEquals("http://b:2/ctl%20x", UriParser.toAbsoluteUrl("ctl x", null, "b", 2, null));
        assertNull(UriParser.toAbsoluteUrl("", null, "b", 2, null));

        // No port in the URL gives the default 80; the query stays part of the path.
        UriParser.ParsedUri parsed = UriParser.parse("http://127.0.0.2/scpd?x=1");
        assertTrue(parsed.valid);
        assertEquals(80, parsed.port);
        assertEquals("/scpd?x=1", parsed.path);
        assertFalse(UriParser.parse("https://127.0.0.2:5/x").valid);
    }

    @Test
    public void boundedPoolRunsTasksSideBySideUpToItsLimit() throws Exception {
        // With a limit of 2, the first task waits on a latch that only the second task releases.
        // If tasks ran one at a time, the await would time out after 5 s and first.get() would be
        // false.
        UpnpExecutors.BoundedPool pool = new UpnpExecutors.BoundedPool(2);
        CountDownLatch second = new CountDownLatch(1);
        Future<Boolean> first = pool.submit(() -> second.await(5, TimeUnit.SECONDS));
        pool.submit(second::countDown);
        assertTrue(first.get());
        pool.shutdown();
    }

    @Test
    public void deviceSideRefusesAStopBeforeStartAndAnswersUnsubscribes() throws Exception {
        // Stopping the device-side discovery that was never started reports AS_FAILURE.
        assertEquals(ErrorCode.AS_FAILURE, new CdDiscovery().stop());

        ExecutorService stopped = Executors.newSingleThreadExecutor();
        stopped.shutdown();
        List<String> replies = new ArrayList<>();
        // sendString is overridden to keep only the status line, the text before the first CRLF,
        // and report success, so no socket is needed.
        IncomingTcpSession session = new IncomingTcpSession(null, stopped, null, null) {
            @Override
            public ErrorCode sendString(String message) {
                replies.add(message.substring(0, message.indexOf("\r\n")));
                return ErrorCode.AS_SUCCESS;
            }
        };
        SubscribeHandler handler = new SubscribeHandler();
        // The blank line ending the headers is added per call below, so one call can append an NT
        // header first.
        String unsubscribe = "UNSUBSCRIBE /evt HTTP/1.1\r\nHOST: 127.0.0.1:80\r\nSID: uuid:s1\r\n";
        // no subscription is held, so a proper request is refused with 412; an NT header is a 400
        handler.handleRequest(read(unsubscribe + "\r\n"), session);
        handler.handleRequest(read(unsubscribe + "NT: upnp:event\r\n\r\n"), session);
        handler.shutdown();
        // Both answers are HTTP/1.0 status lines, in the order the requests were made.
        assertEquals(List.of("HTTP/1.0 412 Precondition Failed", "HTTP/1.0 400 Bad Request"), replies);
    }

    @Test
    public void subnetCheckAppliesTheMaskAndAcceptsLoopback() {
        int[] mask = {255, 255, 254, 0};
        assertTrue(NetworkLayer.isSameSubnet("192.168.2.7", "192.168.3.200", mask));
        assertFalse(NetworkLayer.isSameSubnet("192.168.2.7", "192.168.4.1", mask));
        assertFalse(NetworkLayer.isSameSubnet("192.168.2.7", "10.168.2.7", mask));
        // A loopback address is accepted as same-subnet with any other address under this mask.
        assertTrue(NetworkLayer.isSameSubnet("127.0.0.1", "10.1.1.1", mask));
        // An address with only two parts gives false rather than an exception.
        assertFalse(NetworkLayer.isSameSubnet("192.168.2.7", "192.168", mask));
    }
}

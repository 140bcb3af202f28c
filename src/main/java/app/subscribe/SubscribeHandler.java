/*
 * Handles UPnP SUBSCRIBE and UNSUBSCRIBE requests. The constructor registers the handler with
 * NetworkLayer, and canHandle accepts messages through a keyword filter. handleRequest then routes
 * each message by HTTP method. A SUBSCRIBE without a SID is a new subscription, whose Subscription
 * is built from the CALLBACK and TIMEOUT headers. One with a SID is treated as a renewal. Every
 * reply is a bare status line written by sendResponse. All access to the subscriptions map is
 * synchronized on the map itself.
 */
package app.subscribe;

import android.text.TextUtils;

import server.ServerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.support.HttpStatus;
import app.support.Logger;

import http.message.HTTPHeaderKey;
import http.message.HTTPMessage;

import upnp.transport.IncomingTcpSession;
import upnp.transport.KeywordFilter;
import upnp.transport.NetworkLayer;

import upnp.listener.EventRequestListener;

import uri.UriParser;

public class SubscribeHandler implements EventRequestListener {

	public static final Logger logger = Logger.create2("SubscribeHandler", "UPNP");
	/**
	 * canHandle consults these filters. The constructor adds a single KeywordFilter.
	 */
	public final List filters;
	/**
	 * Keys are Strings that are compared by suffix against the request URI.
	 */
	public final Map subscriptions;
	public static final Pattern callbackPattern = Pattern.compile("^<http://(.+):(\\d+)(.*)>$");

	public SubscribeHandler() {
		this.filters = new ArrayList();
		this.subscriptions = new HashMap();

		List<String[]> keywords = new ArrayList();
		keywords.add(new String[] { "SUBSCRIBE" });
		keywords.add(new String[] { "UNSUBSCRIBE" });
		filters.add(new KeywordFilter(keywords));

		// This listener is registered last, so the keyword filter is already in place when canHandle
		// is first called.
		NetworkLayer.registerTcpRequestListener(this);
	}


	/**
	 * Returns true at the first matching filter. It returns false when no filter matches or the
	 * list is empty.
	 */
	@Override
	public boolean canHandle(HTTPMessage message) {
		Iterator it = this.filters.iterator();
		while (it.hasNext()) {
			KeywordFilter filter = (KeywordFilter) it.next();
			if (filter.matches(message)) {
				return true;
			}
		}
		return false;
	}
	@Override
	public void handleRequest(HTTPMessage message, IncomingTcpSession iTcpSession) {
		switch (message.getHttpMethod()) {
			case UNSUBSCRIBE:
          this.handleUnsubscribeMessage(message, iTcpSession);
          break;
      case SUBSCRIBE:
          this.handleSubscribeMessage(message, iTcpSession);
          break;
			// Any other method gets 412.
			default:
				this.sendResponse(412, iTcpSession);
		}
	}

	/**
	 * Unregisters first, so no new request arrives. Then it snapshots and clears the map under its
	 * lock and works on the snapshot outside the lock.
	 */
	public void shutdown() {
		NetworkLayer.unregisterTcpRequestListener(this);
		Map map;
		synchronized (this.subscriptions) {
			map = new HashMap(this.subscriptions);
			this.subscriptions.clear();
		}
		Iterator it = map.values().iterator();
		if (it.hasNext()) {
			ServerListener.release(it.next());
			throw new NullPointerException();
		}
	}

	/**
	 * Returns null after logging if the CALLBACK header is missing, does not match
	 * callbackPattern, or has a port too large for an int. The regex already guarantees digits, so
	 * overflow is the only parse failure. The path argument becomes eventUrl, a random UUID the
	 * id, and the sequence starts at 1.
	 */
	public Subscription createSubscription(HTTPMessage message, String path) {
		String callback = message.getKnownHeader(HTTPHeaderKey.CALLBACK);
		if (callback == null) {
			logError("CALLBACK header not found!");
			return null;
		} else {
			Matcher callbackMatcher = callbackPattern.matcher(callback);
			if (!callbackMatcher.matches()) {
				logError("Callback parsing error: " + callback);
				return null;
			} else {
				String host = callbackMatcher.group(1);

				int port;
				try {
					port = Integer.parseInt(callbackMatcher.group(2));
				} catch (NumberFormatException e) {
					logError("Port parsing error");
					return null;
				}

				// From here, callback holds only the path after host and port.
				callback = callbackMatcher.group(3);
				logger.logWithDetail("extractSubscribeInfo", UriParser.concat("Got Subscription request from port [", port, "] callback [",
						callback, "]"), UriParser.concat(", ip : ", host));
				return new Subscription(host, port, callback, UUID.randomUUID().toString(), path, 1, this.parseTimeout(message), false);
			}
		}
	}

	public final void logError(String message) {
		logger.errorAndStore("extractSubscribeInfo", message);
	}

	/**
	 * Returns seconds. A missing or empty header gives 1800, and Second-infinite gives 0.
	 * Otherwise the text after the first hyphen is parsed, so Second-300 gives 300. With no
	 * hyphen, indexOf gives -1, so the whole string is parsed. An unparsable number also falls
	 * back to 1800.
	 */
	public int parseTimeout(HTTPMessage message) {
		String timeout = message.getKnownHeader(HTTPHeaderKey.TIMEOUT);
		if (TextUtils.isEmpty(timeout)) {
			logger.errorAndStore("extractTimeoutInfo", "Timeout error");
			return 1800;
		} else if (timeout.equals("Second-infinite")) {
			return 0;
		} else {
			int startPosition = timeout.indexOf("-") + 1;
			try {
				return Integer.parseInt(timeout.substring(startPosition));
			} catch (NumberFormatException e) {
				logger.errorAndStore("extractTimeoutInfo", "Timeout error - number format exception " + e.getMessage());
				return 1800;
			}
		}
	}

	/**
	 * A renewal needs a HOST header (412 if absent) and must carry neither NT nor CALLBACK (400 if
	 * either is present).
	 */
	public void handleRenewMessage(HTTPMessage message, IncomingTcpSession session, String url, String sid) {
		if (TextUtils.isEmpty(message.getKnownHeader(HTTPHeaderKey.HOST))) {
			this.sendResponse(412, session);
		} else if (!TextUtils.isEmpty(message.getKnownHeader(HTTPHeaderKey.NT)) || !TextUtils.isEmpty(message.getKnownHeader(HTTPHeaderKey.CALLBACK))) {
			this.sendResponse(400, session);
		} else {
			synchronized (this.subscriptions) {
				ServerListener.release(this.subscriptions.get(url));
			}
			this.sendResponse(412, session);
		}
	}

	public void handleSubscribeMessage(HTTPMessage message, IncomingTcpSession session) {
		String url = message.getUri();
		String sid = message.getKnownHeader(HTTPHeaderKey.SID);
		// An empty URI gives 400.
		if (TextUtils.isEmpty(url)) {
			this.sendResponse(400, session);
		} else if (TextUtils.isEmpty(sid)) {
			this.handleSubscribeRequest(message, session, url);
		} else {
			this.handleRenewMessage(message, session, url, sid);
		}
	}

	public void handleSubscribeRequest(HTTPMessage message, IncomingTcpSession session, String url) {
		String nt = message.getKnownHeader(HTTPHeaderKey.NT);
		// A new subscription requires NT to be exactly upnp:event; anything else, including a
		// missing NT, gives 412.
		if (nt != null && nt.equals("upnp:event")) {
			Subscription subscription = this.createSubscription(message, url);
			if (subscription == null) {
				this.sendResponse(412, session);
			} else {
				// The scan over all entries runs under the map lock. If ref is null afterwards,
				// the URI is logged as an invalid event URL and answered with 404.
				AtomicReference ref = new AtomicReference<>();
				synchronized (this.subscriptions) {
					this.subscriptions.entrySet().iterator().forEachRemaining((entry) -> {
						this.clearMatchingEntry(url, ref, (Map.Entry) entry);
					});
				}

				if (ref.get() != null) {
					ServerListener.release(ref.get());
					throw new NullPointerException();
				} else {
					logger.errorAndStore("handleSubscribeRequest", "Error!, Subscription failed, invalid event URL: " + url);
					this.sendResponse(404, session);
				}

			}
		} else {
			this.sendResponse(412, session);
		}
	}

	/**
	 * Matches by suffix, so a key /svc/evt matches request URI /evt. It is called only while the
	 * caller holds the subscriptions lock.
	 */
	private void clearMatchingEntry(String url, AtomicReference ref, Map.Entry entry) {
		String key = (String) entry.getKey();
		if (key.endsWith(url)) {
			ServerListener.release(this.subscriptions.get(key));
			ref.set(null);
		}

	}

	public void handleUnsubscribeMessage(HTTPMessage message, IncomingTcpSession session) {
		String url = message.getUri();
		String sid = message.getKnownHeader(HTTPHeaderKey.SID);
		// A missing URI or SID gets 412. When both are present, an NT or CALLBACK header gets 400,
		// as in a renewal.
		if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(sid)) {
			logger.info("handleUnsubscribeMessage", "Received unsubscribe for sid [" + sid + "]");
			if (TextUtils.isEmpty(message.getKnownHeader(HTTPHeaderKey.NT)) && TextUtils.isEmpty(message.getKnownHeader(HTTPHeaderKey.CALLBACK))) {
				synchronized (this.subscriptions) {
					ServerListener.release(this.subscriptions.get(url));
					this.sendResponse(412, session);
				}
			} else {
				this.sendResponse(400, session);
			}
		} else {
			this.sendResponse(412, session);
		}
	}

	/**
	 * Writes a status line, a fixed SERVER header and CONTENT-LENGTH 0 with no body. Each line
	 * ends in CRLF, and an empty CRLF line closes the headers. For example, 404 becomes "HTTP/1.0
	 * 404 " followed by the text from HttpStatus.
	 */
	public void sendResponse(int statusCode, IncomingTcpSession session) {
		String statusMessage = HttpStatus.getStatusMessage(statusCode);
		String returnMsg = UriParser.concat("HTTP/1.0 ", statusCode, " ", statusMessage, "\r\n", "SERVER: UPnP/1.1 Example Media/1.0\r\n", "CONTENT-LENGTH: 0\r\n\r\n");
		session.sendString(returnMsg);
	}


	/**
	 * Only sequence and expired can change. path holds the callback path from the CALLBACK header,
	 * and eventUrl the request URI subscribed to. timeout is in seconds, where 0 means infinite,
	 * as returned by parseTimeout.
	 */
	public static class Subscription {
		public final String host;
		public final int port;
		public final String path;
		public final String uuid;
		public final String eventUrl;
		public int sequence;
		public final int timeout;
		public boolean expired;

		public Subscription(String host, int port, String path, String uuid, String eventUrl, int sequence, int timeout, boolean expired) {
			this.host = host;
			this.port = port;
			this.path = path;
			this.uuid = uuid;
			this.eventUrl = eventUrl;
			this.sequence = sequence;
			this.timeout = timeout;
			this.expired = expired;
		}
	}
}

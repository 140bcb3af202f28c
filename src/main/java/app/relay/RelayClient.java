/*
 * Wraps one synchronous outgoing streaming session that fetches media from an upstream HTTP server
 * for relaying. startClient must run first because it creates the session every other call uses;
 * the expected order is startClient, connectClient, sendRequest, readHeader, then readContent,
 * with closeClient or terminate at the end. The state field records the last step that finished,
 * and closeClient drops the session, so later calls need a new startClient.
 */
package app.relay;

import android.text.TextUtils;
import android.util.Pair;

import com.samsung.android.upnp.common.ErrorException;

import http.message.HTTPHeaderKey;
import http.message.HTTPMessage;
import app.support.Logger;
import streaming.StreamingManagerHolder;
import streaming.StreamingOutgoingSyncSession;
import streaming.TransferResult;
import http.protocol.HttpMethod;
import http.protocol.HttpVersion;

import java.util.Map;
import java.util.Set;

public class RelayClient {
  public static final Logger LOG = Logger.create2("RelayClient", "UPNP");
  /**
   * Null until startClient and again after closeClient; terminate leaves it set.
   */
  public StreamingOutgoingSyncSession client;
  public RelayClientState state = RelayClientState.RELAY_CLIENT_NOT_STARTED;
  public String host;
  public int port;

  public RelayClient(String serverHost, int serverPort) {
    host = serverHost;
    port = serverPort;
    LOG.log("RelayClient", "New RelayClient created");
  }

  public void closeClient() throws ErrorException {
    LOG.log("closeClient", "Stopping Sync clientId "
            + client.getId());
    StreamingManagerHolder.stopClientTransfer(client);
    client = null;
    state = RelayClientState.RELAY_CLIENT_CLOSED;
  }

  public void connectClient() {
    client.connect(host, port);
    LOG.info("connectClient", "RelayClient Connected, cliendId "
            + client.getId());
  }

  public RelayClientState getState() {
    return state;
  }

  /**
   * The Pair comes straight from readData, and state moves to READ_CONTENT only if that call does
   * not throw.
   */
  public Pair readContent() throws ErrorException {
    Pair result = client.readData();
    state = RelayClientState.RELAY_CLIENT_READ_CONTENT;
    return result;
  }

  public TransferResult readHeader() throws ErrorException {
    TransferResult receivedMsg;
    LOG.verbose("readHeader", "Reading http header for client "
            + client.getId());
    receivedMsg = client.getResponse();
    state = RelayClientState.RELAY_CLIENT_READ_HEADER;
    return receivedMsg;
  }

  public void sendRequest(String url, Map headerAttr, String range) throws ErrorException {
    String phyPath = UpnpHttpUtils.getPhysicalPath(url);
    if (!TextUtils.isEmpty(phyPath)) {
      HTTPMessage requestMsg = new HTTPMessage();
      requestMsg.setHttpMethod(HttpMethod.GET);
      // getPhysicalPath drops the leading slash, which a request line needs.
      requestMsg.setUri("/" + phyPath);
      requestMsg.setVersion(HttpVersion.HTTP_1_1);
      requestMsg.setAccept("*/*");
      requestMsg.setConnection("close");
      requestMsg.setContentLength(0L);
      requestMsg.setContentType(null);
      requestMsg.setDate(null);
      requestMsg.setExpect(null);
      requestMsg.setFrom(null);
      requestMsg.setLastModified(null);
      requestMsg.setTransferEncoding(null);
      requestMsg.setUserAgent("DLNA-Host");
      requestMsg.setHeader("getcontentFeatures.dlna.org", "1");
      // A null or empty range sends no Range header at all.
      if (!TextUtils.isEmpty(range)) {
        requestMsg.putHeader(HTTPHeaderKey.RANGE, range);
      }
      // Caller headers are applied after the defaults; headerAttr must be non-null and hold String
      // keys and values or the casts throw.
      for (Map.Entry entry : (Set<Map.Entry>) headerAttr.entrySet()) {
        requestMsg.setHeader((String) entry.getKey(), (String) entry.getValue());
      }
      try {
        client.write(requestMsg);
      } catch (ErrorException e) {
        LOG.debug("sendRequest", "SendHTTPRequest failed!");
        throw e;
      }
      // Reached only when the write did not throw.
      state = RelayClientState.RELAY_CLIENT_REQ_SENT;
    } else {
      LOG.errorAndStore("sendRequest", "Extracting physical path failed!");
    }
  }

  public void startClient() throws ErrorException {
    client = StreamingManagerHolder.startSyncClient();
    state = RelayClientState.RELAY_CLIENT_STARTED;
    LOG.log("startClient", "RelayClient Started, client_id_ "
            + client.getId());
  }

  /**
   * Stops the transfer without throwing and without clearing client or state; a failure is only
   * logged with its error code.
   */
  public void terminate() {
    if (client != null) {
      LOG.log("terminate", "Destroying Relay mClientId "
              + client.getId());
      try {
        StreamingManagerHolder.stopClientTransfer(client);
      } catch (ErrorException e) {
        LOG.debug("terminate", "Error has occurred while stopping client transfer! " + e.getErrorCode());
      }
    }
  }
}

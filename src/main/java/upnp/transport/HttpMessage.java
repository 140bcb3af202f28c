/*
 * Holds a parsed HTTP message; the start line and header map must be non-null, while the body may
 * be null.
 */
package upnp.transport;

import java.util.Map;

public class HttpMessage {

  public final String startLine;
  public final Map headers;
  public final byte[] body;

  /**
   * The given map is stored as is, so later changes to it show through getHeaders.
   */
  public HttpMessage(String startLine, Map header, byte[] body) {
    if (startLine == null) {
      throw new NullPointerException("StartLine is marked non-null but is null");
    }
    if (header == null) {
      throw new NullPointerException("Header is marked non-null but is null");
    }
    this.startLine = startLine;
    this.headers = header;
    this.body = body;
  }
  public byte[] getBody() {
    return body;
  }

  public Map getHeaders() {
    return headers;
  }

  public String getStartLine() {
    return startLine;
  }
}

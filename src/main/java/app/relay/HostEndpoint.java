/*
 * Mutable host and port pair; getDnsFromWebUri fills it, defaulting the port to 80 or 443 by
 * scheme.
 */
package app.relay;

public class HostEndpoint {
  public String host = "";
  public int port = 0;

  public String getHost() {
    return this.host;
  }

  public int getPort() {
    return this.port;
  }

  public void setHost(String hostvalue) {
    this.host = hostvalue;
  }

  public void setPort(int port) {
    this.port = port;
  }
}

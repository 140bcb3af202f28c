package upnp.transport;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

import allshare.error.ErrorCode;
import allshare.error.MutableFlag;
import allshare.error.UpnpExecutors;
import app.support.Logger;
import app.support.PrivacyMasker;
import device.RemoteDevice;
import http.message.HTTPMessage;
import upnp.listener.ResponseListener;

/**
 * Manages outgoing client sessions.
 */
public class ClientManager implements SessionListener {

  /**
   * The Class ValidityResponseListener.
   */
  public static class ValidityResponseListener implements ResponseListener {

    /**
     * The device.
     */
    public final RemoteDevice device;

    /**
     * Instantiates a new validity response listener.
     *
     * @param device the device
     */
    public ValidityResponseListener(RemoteDevice device) {
      this.device = device;
    }

    @Override
    public void onResponse(HTTPMessage packet, OutgoingTcpSession tcpSession) {
      log.info("ValidityResponseListener", "[" + device.getIp()
          + ":" + device.getPort() + "]"
          + (packet != null ? packet.getStatusCode() : "null"));
      device.setValid(packet != null && packet.getStatusCode() != HttpURLConnection.HTTP_UNAVAILABLE);
    }
  }

  /**
   * The logger.
   */
  private static final Logger log = Logger.create("ClientManager", "UPNP");

  public final NetworkInterfaceManager interfaceProvider;

  public final ServerManager transport;

  /** The executor. */
  public ExecutorService executor;

  /** The tcp sessions. */
  public final List sessions = new ArrayList();

  /** The session counter. */
  public int sessionCounter = 2;

  /** The multicast enabled. */
  public boolean multicastEnabled = true;

  public ClientManager(
      ServerManager transportInterface, NetworkInterfaceManager interfaceManager) {
    transport = transportInterface;
    interfaceProvider = interfaceManager;
  }

  public static Logger getLog() {
    return log;
  }

  /**
   * Adds the validity check.
   *
   * @param packet the packet
   * @param tcpSessions the tcp sessions
   * @param device the device
   */
  private void addValidityCheck(
      String packet, List tcpSessions, RemoteDevice device) {
    OutgoingTcpSession tcpSession =
        createTcpSession(
            1, packet, executor, null, new ValidityResponseListener(device), null);
    log.logWithDetail(
        "checkDeviceValidity",
        "Initiating connection to: " + device.getPort(),
        ", ip : " + device.getIp());
    tcpSession.connect(device.getIp(), device.getPort());
    tcpSessions.add(tcpSession);
  }

  @Override
  public void onSessionFinished(Stoppable connection) {
    synchronized (sessions) {
      sessions.remove(connection);
    }
    connection.stop();
  }

  /**
   * Connects to each of the given devices and waits on the condition for at most
   * maxWaitSecs. Returns AS_FAILURE if the wait was interrupted or if the condition was
   * signalled and a stop was requested, AS_SUCCESS otherwise (also on time-out).
   *
   * @param ipPortList List of devices to be checked for aliveness.
   * @param maxWaitSecs The time out
   * @param cond the cond
   * @param stop the stop
   * @param packet the packet
   * @return ErrorCode()
   */
  public ErrorCode checkDevicesValidity(
      List ipPortList,
      int maxWaitSecs,
      Condition cond,
      MutableFlag stop,
      String packet) {
    ErrorCode ret = ErrorCode.AS_SUCCESS;
    List tcpSessions = new ArrayList();
    ipPortList.iterator().forEachRemaining((e) -> addValidityCheck(packet, tcpSessions, (RemoteDevice) e));

    log.info(
        "checkDeviceValidity", "Sleeping for " + maxWaitSecs + " s");
    boolean result = false;
    try {
      result = cond.await(maxWaitSecs, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      log.errorWithThrowable(
          "checkDeviceValidity",
          "Condition wait interrupted. Should not happen!",
          e);
      Thread.currentThread().interrupt();
      ret = ErrorCode.AS_FAILURE;
    }
    if (result) {
      if (stop.getValue()) {
        log.errorAndStore("checkDeviceValidity", "Stop requested for IsReachable check");
        ret = ErrorCode.AS_FAILURE;
      }
    }
    for (Object tcpSession : tcpSessions) {
      ((OutgoingTcpSession) tcpSession).stop();
    }
    return ret;
  }

  /**
   * Sets the multicast enabled.
   *
   * @param enabled the new multicast enabled
   */
  public void setMulticastEnabled(boolean enabled) {
    multicastEnabled = enabled;
  }

  /**
   * Creates the tcp session.
   *
   * @param id the id
   * @param packet the packet
   * @param executor the executor
   * @param closeListener the connection lost listener
   * @param responseListener the response handler
   * @param callbackHandler the callback handler
   * @return the tCP session
   */
  public OutgoingTcpSession createTcpSession(
      int id,
      String packet,
      ExecutorService executor,
      SessionListener closeListener,
      ResponseListener responseListener,
      CallbackHandler callbackHandler) {
    return new OutgoingTcpSession(
        id, packet, executor, closeListener, responseListener, callbackHandler);
  }

  /**
   * <pre>
   * Get the next tcpSession for use and increase the sessionCounter value.
   *
   * @param packet the packet
   * @param listener the response handler
   * @param callbackHandler the callback handler
   * @return the next tcp socket session
   * </pre>
   */
  public OutgoingTcpSession createOutgoingTcpSession(
      String packet, ResponseListener listener, CallbackHandler callbackHandler) {
    int id;
    synchronized (sessions) {
      id = ++sessionCounter;
    }
    OutgoingTcpSession session =
        createTcpSession(id, packet, executor, this, listener, callbackHandler);
    synchronized (sessions) {
      sessions.add(session);
    }
    log.debug(
        "getNextOutgoingTcpSession",
        "Get next TCP session! Session[" + id + "] Packet : "
            + PrivacyMasker.obscureXmlIfNeeded(packet));

    return session;
  }

  /**
   * <pre>
   * Sending multicast packets and display the debug information.
   *
   * @param localAddress the local address to send from
   * @param groupAddress the multicast group address
   * @param port the port
   * @param request the request to send
   * @return ErrorCode()
   * </pre>
   */
  public ErrorCode sendMulticastTo(
      String localAddress, String groupAddress, int port, String request) {
    OutgoingUdpSession session = new OutgoingUdpSession(0, executor, transport);
    ErrorCode ret = session.connect(localAddress, groupAddress, port, request);

    if (ErrorCode.AS_SUCCESS != ret) {
      log.errorAndStore("sendMulticastPacket", "Multicasting failed!");
    }

    return ret;
  }

  /**
   * <pre>
   * Send multicast packets and display the debug information.
   *
   * @param groupAddress the multicast group address
   * @param bindAddress the local address, or a wildcard for every selected interface
   * @param request the request to send
   * @return ErrorCode()
   * </pre>
   */
  public ErrorCode sendMulticastPacket(
      String groupAddress, String bindAddress, String request) {
    ErrorCode ret = ErrorCode.AS_FAILURE;
    if (multicastEnabled) {
      if (bindAddress.equals("0.0.0.0") || bindAddress.equals("::") || bindAddress.equals("0:0:0:0:0:0:0:0")) {
        for (NetworkInfo2 net : (List<NetworkInfo2>) interfaceProvider
            .getSelectedInterfaces()) {
          ret = sendMulticastTo(net.getIpAddress(), groupAddress, 1900, request);
        }
      } else {
        ret = sendMulticastTo(bindAddress, groupAddress, 1900, request);
      }
    } else {
      log.errorAndStore(
          "sendMulticastPacket", "Multicasting is disabled by application");
    }
    return ret;
  }

  /**
   * <pre>
   * Sends the TCP packets out. If connects to address/port failed remove the TCPSession.
   *
   * @param session the session
   * @param address the address
   * @param port the port
   * </pre>
   */
  public void sendTcpPacket(
      OutgoingTcpSession session, String address, int port) {
    if (session.connect(address, port) != ErrorCode.AS_SUCCESS) {
      synchronized (sessions) {
        sessions.remove(session);
      }
      session.stop();
      log.errorAndStore("sendTCPPacket", "TCP Unicasting failed!");
    }
    log.debug(
        "sendTCPPacket", "Connect TCP! Session[" + session.getId() + "]");
  }

  /**
   * <pre>
   * Creates the executor used by the client sessions.
   * </pre>
   */
  public void startThreads() {
    executor = new UpnpExecutors.FixedPool(20);
  }

  /**
   * <pre>
   * Shuts down the executor and stops all open outgoing TCP sessions.
   * </pre>
   */
  public void stopThreads() {
    if (executor != null) {
      executor.shutdownNow();
    }
    synchronized (sessions) {
      for (Object session : sessions) {
        if (session instanceof OutgoingTcpSession) {
          ((OutgoingTcpSession) session).stop();
        }
      }
      sessions.clear();
    }
    log.info("stopClientThreads", "exit");
  }
}

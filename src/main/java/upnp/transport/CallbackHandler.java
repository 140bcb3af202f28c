/*
 * Hands incoming TCP and UDP HTTP messages and outgoing-session responses to three executors,
 * which startExecutors must create before any invoke method can submit work. Each message goes to
 * the first registered listener whose canHandle accepts it. The listener lists are shared with the
 * register and unregister methods and locked on themselves. A TCP request that no listener accepts
 * gets an HTTP 400 reply carrying a SOAP fault. A UDP message that no listener accepts is dropped.
 */
package upnp.transport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

import allshare.error.UpnpExecutors;
import app.support.Logger;
import http.message.HTTPMessage;
import upnp.listener.EventRequestListener;
import upnp.listener.ResponseListener;
import handler.SsdpRequestHandler;

public class CallbackHandler {
  private static final Logger log = Logger.create("CallbackHandler", "UPNP");

  public static void handleResponse(
      ResponseListener responseListener,
      HTTPMessage response,
      OutgoingTcpSession outgoingTcpSession) {
    // When called through invokeResponseHandler, this renames the executor worker that runs the
    // task.
    Thread.currentThread().setName("ResponseHandler");
    log.debug("invokeUpperLayerResponseHandler", "Handling the TCP packet!");

    // With a null listener the response is only logged and then dropped.
    if (responseListener != null) {
      responseListener.onResponse(response, outgoingTcpSession);
    }
  }

  private void runTcpRequest(
      HTTPMessage message, IncomingTcpSession incomingTcpSession) {
    Thread.currentThread().setName("TCPRequestHandler");
    dispatchTcpRequest(message, incomingTcpSession);
  }

  private void runUdpRequest(HTTPMessage message) {
    Thread.currentThread().setName("UDPRequestHandler");
    dispatchUdpRequest(message);
  }

  /**
   * These are raw lists: dispatch casts tcpListeners entries to EventRequestListener and
   * udpListeners entries to SsdpRequestHandler, so adding any other type fails there with a
   * ClassCastException.
   */
  public final List tcpListeners = new ArrayList<>();
  public final List udpListeners = new ArrayList<>();

  /**
   * These stay null until startExecutors runs, and each invoke method checks for that before
   * submitting.
   */
  public ExecutorService tcpExecutor;
  public ExecutorService udpExecutor;
  public ExecutorService responseExecutor;

  public void invokeResponseHandler(
      OutgoingTcpSession connection, ResponseListener listener, HTTPMessage response) {
    if (responseExecutor == null) {
      log.errorAndStore(
          "invokeResponseHandler",
          "Executor service has not been initialized yet! Cannot run response handler!");
      return;
    }
    responseExecutor.submit(() -> handleResponse(listener, response, connection));
  }

  public void invokeTcpRequestHandler(HTTPMessage message, IncomingTcpSession session) {
    if (tcpExecutor == null) {
      log.errorAndStore(
          "invokeTCPRequestHandler",
          "Executor service has not been initialized yet! Cannot run response handler!");
      return;
    }
    tcpExecutor.submit(() -> runTcpRequest(message, session));
  }

  public void invokeUdpRequestHandler(HTTPMessage message) {
    // Unlike the TCP and response paths, a UDP message that arrives before startExecutors is
    // dropped without being logged.
    if (udpExecutor == null) {
      return;
    }
    udpExecutor.submit(() -> runUdpRequest(message));
  }

  public void dispatchTcpRequest(HTTPMessage requestPacket, IncomingTcpSession inSession) {
    EventRequestListener tcpHandler = null;
    // The lock covers only the search, and the chosen handler runs after it is released, so a slow
    // handler does not block registration.
    synchronized (tcpListeners) {
      for (Iterator listenerIt = tcpListeners.iterator(); listenerIt.hasNext(); ) {
        EventRequestListener current = (EventRequestListener) listenerIt.next();
        // The first match in registration order wins, and later listeners are never asked.
        if (current.canHandle(requestPacket)) {
          tcpHandler = current;
          break;
        }
      }
    }
    if (tcpHandler != null) {
      log.info(
          "InvokeUpperLayerTCPRequestListener",
          "Found listener that can handle received TCP request packet: " + requestPacket.getHttpMethod());
      tcpHandler.handleRequest(requestPacket, inSession);
    } else {
      log.errorAndStore("InvokeUpperLayerTCPRequestListener", "ERROR, no valid listeners found!!");
      // Even with no match the client still gets a reply: a 400 status with UPnP error 402,
      // Invalid Args.
      inSession.sendString(
          "HTTP/1.0 400 Bad Request \r\nCONTENT-TYPE: text/xml; charset=\"utf-8\" \r\nSERVER: UPnP/1.1 ExampleHost/1.0 \r\nCONTENT-LENGTH: 417 \r\n\r\n<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>402</errorCode><errorDescription>Invalid Args</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
    }
  }

  public void dispatchUdpRequest(HTTPMessage requestPacket) {
    SsdpRequestHandler udpHandler = null;
    synchronized (udpListeners) {
      for (Iterator listenerIt = udpListeners.iterator(); listenerIt.hasNext(); ) {
        SsdpRequestHandler current = (SsdpRequestHandler) listenerIt.next();
        if (current.canHandle(requestPacket)) {
          udpHandler = current;
          break;
        }
      }
    }

    if (udpHandler != null) {
      udpHandler.handleRequest(requestPacket);
    }
  }

  public void registerTcpPattern(EventRequestListener listener) {
    synchronized (tcpListeners) {
      // contains uses equals, so a listener registered twice appears only once.
      if (!tcpListeners.contains(listener)) {
        tcpListeners.add(listener);
      }
    }
  }

  public void registerUdpPattern(SsdpRequestHandler listener) {
    synchronized (udpListeners) {
      if (!udpListeners.contains(listener)) {
        udpListeners.add(listener);
      }
    }
  }

  /**
   * Each executor is a fixed pool of 10 threads, and this must run before any invoke method.
   */
  public void startExecutors() {
    tcpExecutor = new UpnpExecutors.FixedPool(10);
    udpExecutor = new UpnpExecutors.FixedPool(10);
    responseExecutor = new UpnpExecutors.FixedPool(10);
  }

  /**
   * shutdownNow discards queued handlers and interrupts running ones.
   */
  public void shutdownExecutors() {
    if (tcpExecutor != null) {
      tcpExecutor.shutdownNow();
    }
    if (udpExecutor != null) {
      udpExecutor.shutdownNow();
    }
    if (responseExecutor != null) {
      responseExecutor.shutdownNow();
    }
  }

  /**
   * Removing a listener that was never registered changes nothing.
   */
  public void unregisterTcpPattern(EventRequestListener listener) {
    synchronized (tcpListeners) {
      tcpListeners.remove(listener);
    }
    log.info("unRegisterTCPPattern: ", "Exit");
  }

  public void unregisterUdpPattern(SsdpRequestHandler listener) {
    synchronized (udpListeners) {
      udpListeners.remove(listener);
    }
    log.info("unRegisterUDPPattern", "Exit");
  }
}

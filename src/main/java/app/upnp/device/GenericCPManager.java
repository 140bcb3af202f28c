/*
 * Action requests go out through sendAction, which resolves the service's host and control URI,
 * builds the SOAP body and SOAPACTION header, and records the session on the calling handle. The
 * reply returns in onActionResult with that handle as cookie. There the session is dropped, and
 * either the parsed output arguments or an error code reach the handle's callback. Discovery
 * events arrive in onDeviceChanged and are matched by type and version against each handle's
 * device list. Listeners in both callbacks run after the handles lock is released.
 */
package app.upnp.device;

import android.util.Pair;

import allshare.error.ActionError;
import allshare.error.ErrorCode;
import app.control.ControlApi;
import app.device.ControlPointHandle;
import handler.ActionHandler;
import app.support.Logger;
import app.upnp.CpUtils;
import app.upnp.EventCallback;
import app.upnp2.CpDeviceDescriptionInfo;
import com.samsung.android.upnp.common.ErrorException;
import upnp.mediashare.UPnPManager;
import upnp.transport.OutgoingTcpSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton control point that registers once for every root device and fans search results and
 * action results out to registered GenericCpInfo handles. handles is the lock for the handle
 * list and for each handle's subscriber bookkeeping.
 */
public class GenericCPManager implements ActionHandler, EventCallback {
   /**
    * getInstance reads this once without locking; volatile makes a fully built instance visible to
    * threads that skip the lock.
    */
   public static volatile GenericCPManager sInstance;
   public final List handles = new ArrayList();
   /**
    * Set by a successful initialize. While it is non-null, a second initialize is refused; destroy
    * unregisters it.
    */
   public ControlPointHandle rootHandle;
   /**
    * Passed both to registerCP and to every outgoing action.
    */
   public String localAddress;
   public static final Logger logger = Logger.create2("GenericCPManager", "UPNP");
   public static final Object instanceLock = new Object();

   /**
    * Only the field is cleared and the old instance is not destroyed. The next getInstance builds
    * a new manager with no handles and no root registration.
    */
   public static void clearInstance() {
      if (sInstance != null) {
         synchronized(instanceLock) {
            sInstance = null;
         }
      }

   }

   /**
    * The second read under instanceLock stops two threads that both saw null from building two
    * managers.
    */
   public static GenericCPManager getInstance() {
      GenericCPManager instance = sInstance;
      if (instance == null) {
         synchronized(instanceLock) {
            instance = sInstance;
            if (instance == null) {
               instance = new GenericCPManager();
               sInstance = instance;
            }
         }
      }

      return instance;
   }

   public final void logInitError(String message) {
      logger.errorAndStore("initialize", message);
   }

   @Override
   public void onActionResult(OutgoingTcpSession session, int statusCode, String response, Object cookie) {
      ResultCallback callback = null;
      synchronized(this.handles) {
         GenericCpInfo handle = (GenericCpInfo)cookie;
         handle.removeSubscriber(session);
         callback = handle.getAbility();
         if (callback == null) {
            return;
         }
      }

      String body = CpUtils.extractSoapBody(response);
      if (body == null) {
         callback.onResult(session, ErrorCode.AS_GCP_INVALID_ACTION_RESPONSE, null, null);
      } else {
         // For a non-200 status, a parsed error code of zero is not a failure: processing falls
         // through to output-argument parsing as for a success. A nonzero code is reported with
         // its description, or with "Action Failed" when that is empty.
         if (statusCode != 200) {
            Pair error = CpUtils.parseErrorResponse(body);
            if (error == null) {
               callback.onResult(session, ErrorCode.AS_GCP_INVALID_ACTION_RESPONSE, null, null);
               return;
            }

            int errorCode = (Integer)error.first;
            String errorDescription = (String)error.second;
            if (errorCode != 0) {
               if (errorDescription.isEmpty()) {
                  errorDescription = "Action Failed";
               }

               callback.onResult(session, ErrorCode.AS_GCP_INVALID_ACTION_RESPONSE, null, errorDescription);
               return;
            }
         }

         List outputArgs = CpUtils.parseOutputArgs(body);
         if (outputArgs == null) {
            callback.onResult(session, ErrorCode.AS_GCP_INVALID_ACTION_RESPONSE, null, null);
         } else {
            callback.onResult(session, ErrorCode.AS_SUCCESS, outputArgs, null);
         }

      }
   }

   /**
    * Calls onDeviceChanged on the ability of every handle whose device list matches this device. A handle
    * listing two matching types is notified twice.
    */
   @Override
   public void onDeviceChanged(CpDeviceDescriptionInfo device, ActionError error) {
      // The version is the number after the last colon, so
      // "urn:schemas-upnp-org:device:MediaRenderer:2" gives 2. Non-numeric text gives 0, which the
      // matching below treats as unknown.
      String deviceType = device.getDeviceType();
      int colonIndex = deviceType.lastIndexOf(":");

      int deviceVersion;
      try {
         deviceVersion = Integer.parseInt(deviceType.substring(colonIndex + 1));
      } catch (NumberFormatException e) {
         deviceVersion = 0;
      }

      ArrayList matched = new ArrayList();
      synchronized(this.handles) {
         Iterator handleIterator = this.handles.iterator();

         handles:
         while(true) {
            if (!handleIterator.hasNext()) {
               break;
            }

            GenericCpInfo handle = (GenericCpInfo)handleIterator.next();
            Iterator typeIterator = handle.getDevices().iterator();

            while(true) {
               while(true) {
                  if (!typeIterator.hasNext()) {
                     continue handles;
                  }

                  String searchType = (String)typeIterator.next();
                  int typeColonIndex;
                  // A "upnp:rootdevice" entry matches every device, with no version check.
                  if (searchType.equals("upnp:rootdevice")) {
                     DeviceAbility ability = handle.getAbility();
                     if (ability != null) {
                        matched.add(ability);
                     }
                  } else {
                     typeColonIndex = searchType.lastIndexOf(":");

                     int searchVersion;
                     try {
                        searchVersion = Integer.parseInt(searchType.substring(typeColonIndex + 1));
                     } catch (NumberFormatException e) {
                        searchVersion = 0;
                     }

                     // Same type prefix; the found device's version must be unknown or at least the searched one
                     if (device.getDeviceType().startsWith(searchType.substring(0, typeColonIndex))) {
                        DeviceAbility ability = handle.getAbility();
                        // For example, searching for ...:MediaRenderer:1 accepts a :2 device,
                        // while searching for :2 rejects a :1 device.
                        if (ability != null && (deviceVersion == 0 || deviceVersion >= searchVersion)) {
                           matched.add(ability);
                        }
                     }
                  }
               }
            }
         }
      }

      // Listeners run only after the handles lock is released, so other threads that use the
      // handle list are not blocked while they run.
      ActionHandler listener;
      for(Iterator matchedIterator = matched.iterator(); matchedIterator.hasNext(); listener.onDeviceChanged(device, error)) {
         listener = (ActionHandler)matchedIterator.next();
      }

   }

   /**
    * If registration fails, UPnP is terminated and rootHandle stays null, so initialize can be
    * tried again.
    */
   public ErrorCode initialize() {
      if (this.rootHandle != null) {
         this.logInitError("Generic CP already initialized.");
         return ErrorCode.AS_GCP_ALREADY_INITIALIZED;
      } else {
         try {
            this.rootHandle = UPnPManager.registerCP("upnp:rootdevice", this.localAddress, this);
            return ErrorCode.AS_SUCCESS;
         } catch (ErrorException e) {
            this.logInitError("Generic CP initialization failed(2).");
            UPnPManager.terminateUPnP(1);
            return ErrorCode.AS_GCP_ERROR_INITIALIZE_FAIL;
         }
      }
   }

   /**
    * The returned handle is the key for sendAction, unsubscribe and unregisterHandle.
    */
   public GenericCpInfo registerHandle(List deviceTypes, DeviceAbility ability) {
      GenericCpInfo handle = new GenericCpInfo(deviceTypes, ability);
      synchronized(this.handles) {
         this.handles.add(handle);
         return handle;
      }
   }

   /**
    * A null or empty deviceType removes every type the handle lists. The handle itself stays in
    * handles either way, and the result is always AS_SUCCESS.
    */
   public ErrorCode unsubscribe(GenericCpInfo handle, String deviceType) {
      if (deviceType == null || deviceType.isEmpty()) {
         synchronized(this.handles) {
            Iterator typeIterator = handle.getDevices().iterator();

            while(typeIterator.hasNext()) {
               String registeredType = (String)typeIterator.next();
               UPnPManager.rescanSearchTarget(registeredType);
            }

            return ErrorCode.AS_SUCCESS;
         }
      }

      // A single type is rescanned without taking the lock, because the handle is not read.
      UPnPManager.rescanSearchTarget(deviceType);
      return ErrorCode.AS_SUCCESS;
   }

   /**
    * Throws an ErrorException before anything is sent when the handle has no ability, when the
    * service's host and control URI cannot be found, or when the SOAP body comes out empty.
    */
   public OutgoingTcpSession sendAction(GenericCpInfo handle, CpDeviceDescriptionInfo device, String serviceType, String actionName, List arguments) throws ErrorException {
      if (handle.getAbility() == null) {
         throw new ErrorException(ErrorCode.AS_GCP_ERROR_CALLBACK_NOT_REGISTERED, "sendAction", "Callback not registered for given handle.");
      } else {
         CpUtils.ControlInfo controlInfo = CpUtils.buildHostAndControlInfo(device, serviceType);
         if (controlInfo == null) {
            throw new ErrorException(ErrorCode.AS_GCP_OPERATION_FAILED, "sendAction", "GetHostAndControlUri Operation failed for UDN = [" + device.getUdnWithInterface() + "]. serviceType = " + serviceType);
         } else {
            String requestBody = CpUtils.buildSoapRequest(actionName, controlInfo.serviceType, arguments);
            if (requestBody.isEmpty()) {
               throw new ErrorException(ErrorCode.AS_GCP_OPERATION_FAILED, "sendAction", "GenerateSoapRequestBody Operation failed.");
            } else {
               // Header value is serviceType and actionName joined by '#', e.g. "S" and "Play" give
               // SOAPACTION: "S#Play".
               String soapActionHeader = "SOAPACTION: \"" + controlInfo.serviceType + "#" + actionName + "\"";

               OutgoingTcpSession session;
               // addSubscriber runs under the same lock that onActionResult takes before
               // removeSubscriber. A reply that arrives on another thread during the send
               // therefore waits until the session has been recorded.
               synchronized(this.handles) {
                  try {
                     session = ControlApi.sendAction(controlInfo.host, soapActionHeader, controlInfo.controlUri, requestBody, this.localAddress, this, handle);
                  } catch (ErrorException e) {
                     logger.debug("sendAction", "SendAction Operation failed." + e.getErrorCode());
                     throw e;
                  }

                  handle.addSubscriber(session);
               }
               return session;
            }
         }
      }
   }

   /**
    * Notifies each handle's subscribers before clearing the list; an ErrorException from
    * notifySubscribers propagates out. Afterwards the root registration is released, UPnP is
    * terminated and the singleton is cleared, so getInstance returns a new manager.
    */
   public synchronized void destroy() throws ErrorException {
      synchronized(this.handles) {
         Iterator handleIterator = this.handles.iterator();

         while(handleIterator.hasNext()) {
            GenericCpInfo handle = (GenericCpInfo)handleIterator.next();
            handle.notifySubscribers();
         }

         this.handles.clear();
      }

      if (this.rootHandle != null) {
         UPnPManager.unregisterCP(this.rootHandle);
      }

      UPnPManager.terminateUPnP(1);
      clearInstance();
   }

   /**
    * Returns INVALID_PARAM for null. If notifying the handle's subscribers throws, the handle
    * stays registered and the exception's error code is returned.
    */
   public ErrorCode unregisterHandle(GenericCpInfo handle) {
      if (handle == null) {
         logger.errorAndStore("unregisterCP", "Invalid params.");
         return ErrorCode.AS_GCP_INVALID_PARAM;
      } else {
         synchronized(this.handles) {
            ErrorCode result;
            try {
               handle.notifySubscribers();
               this.handles.remove(handle);
               return ErrorCode.AS_SUCCESS;
            } catch (ErrorException e) {
               result = e.getErrorCode();
            }

            return result;
         }
      }
   }
}

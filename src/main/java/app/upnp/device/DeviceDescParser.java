/*
 * Derives a discovered UPnP device's capabilities from its parsed description and from two
 * follow-up SOAP actions, and writes the results into a CpDeviceDescriptionInfo and a
 * DeviceInfoCache. Ability checks get rule lists from AbilityTable. Each rule is tested against
 * either a device-description field or the action table of a matching service, and service lookups
 * are cached per instance. The send methods record each outgoing session id, with the device UDN
 * and action name, in the static pendingActions map. handleActionResponse later claims that entry
 * and routes the reply to the protocol-info or search-capabilities handler.
 */
package app.upnp.device;

import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.samsung.android.upnp.common.ErrorException;

import allshare.error.ErrorCode;
import app.device.DeviceInfoCache;
import app.support.CpArgument;
import app.support.Logger;
import app.upnp2.CpDeviceDescriptionInfo;
import app.upnp2.ServiceDescription;
import app.upnp.device.AbilityTable.*;
import upnp.transport.NetworkInfo2;
import upnp.transport.NetworkLayer;
import upnp.transport.OutgoingTcpSession;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * One instance wraps one device's description and its instance methods read only that device; the
 * static response handlers work from the UDN stored in pendingActions.
 */
public class DeviceDescParser {
   public static final Logger logger = Logger.create2("UPNPDeviceParser", "UPNP");
   /**
    * Maps session id to PendingAction for requests still awaiting a reply. It is static, so every
    * parser instance shares it, and every read or write synchronizes on the map itself.
    */
   public static final SparseArray pendingActions = new SparseArray();
   public final CpDeviceDescriptionInfo device;
   /**
    * Handle passed to GenericCPManager.sendAction; the send throws unless this handle has an
    * ability registered.
    */
   public final GenericCpInfo handle;
   /**
    * Bit set read only by setPlaybackFlags, which looks at bits 4 and 8.
    */
   public final int abilityFlags;
   /**
    * Keyed by the service name as requested, not by the full service type, so two different
    * substrings that match one service get separate entries.
    */
   public final HashMap serviceCache = new HashMap();
   /**
    * Taken from the device once at construction; every description lookup reads this map by
    * element name.
    */
   public HashMap deviceDescriptions;

   public DeviceDescParser(GenericCpInfo handle, int abilityFlags, CpDeviceDescriptionInfo device) {
      this.handle = handle;
      this.abilityFlags = abilityFlags;
      this.device = device;
      this.deviceDescriptions = device.getDescriptionMap();
   }

   /**
    * Receives the reply to an action sent by sendGetProtocolInfo or sendGetSearchCapabilities. A
    * non-success code is only logged here and is still passed on, so the target handler can record
    * its defaults.
    */
   public static void handleActionResponse(OutgoingTcpSession session, ErrorCode errorCode, List outputArgs, String detail, DeviceInfoCache infoCache) {
      if (errorCode != ErrorCode.AS_SUCCESS) {
         logger.debug("actionResponseHandler", "response error, actionID = " + session.getId() + ", errorCode=" + errorCode);
      }

      String udn;
      String actionName;
      // The entry is removed inside the lock before dispatch, so a second reply for the same
      // session id finds nothing and returns. The handlers then run without holding the lock.
      synchronized(pendingActions) {
         PendingAction pending = (PendingAction)pendingActions.get(session.getId());
         if (pending == null) {
            logger.debug("actionResponseHandler", "Error, Action ID not found in getSearchCapsHandler!!, actionID=" + session.getId());
            return;
         }

         udn = pending.udn;
         actionName = pending.actionName;
         pendingActions.remove(session.getId());
      }

      if ("GetProtocolInfo".equals(actionName)) {
         handleProtocolInfo(udn, errorCode, outputArgs, infoCache);
      } else if ("GetSearchCapabilities".equals(actionName)) {
         handleSearchCaps(udn, errorCode, outputArgs, infoCache);
      } else {
         logger.errorAndStore("actionResponseHandler", "Error, In actionResponseHandler, invalid action name received!");
      }
   }

   /**
    * Splits expected into '|'-separated parts, and every part must occur in description as a
    * case-sensitive substring. For example, description "http-get:*:image/jpeg:*" with expected
    * "http-get|image/jpeg" gives true, while "http-get|audio/mpeg" gives false. Empty or null
    * input on either side is logged and gives false.
    */
   public static boolean checkStateVarValue(String description, String expected) {
      if (!TextUtils.isEmpty(description) && !TextUtils.isEmpty(expected)) {
         String[] values = splitValues(expected);
         if (values != null) {
            int count = values.length;

            for(int i = 0; i < count; ++i) {
               String value = values[i];
               if (!description.contains(value)) {
                  return false;
               }
            }
         }

         return true;
      } else {
         logger.errorAndStore("checkValueFromStateVarDesc", "Invalid state variable description.");
         return false;
      }
   }

   /**
    * Turns the GetProtocolInfo reply into six support flags and ends every path with one
    * updateProtocolInfo call for the UDN. All six flags are false on an error code, a null
    * argument list, a missing Sink argument or a Sink with a null value. Each flag is true as soon
    * as one of its ability's rules fully matches the Sink text.
    */
   public static void handleProtocolInfo(String udn, ErrorCode errorCode, List outputArgs, DeviceInfoCache infoCache) {
      boolean imageSupported = false;
      boolean audioSupported = false;
      boolean videoSupported = false;
      boolean imagePlaylistSupported = false;
      boolean audioPlaylistSupported = false;
      boolean videoPlaylistSupported = false;
      if (errorCode == ErrorCode.AS_SUCCESS) {
         if (outputArgs == null) {
            infoCache.updateProtocolInfo(udn, false, false, false, false, false, false);
            return;
         }

         Iterator argIterator = outputArgs.iterator();

         // Null arguments and unnamed arguments are skipped; running out of arguments before any
         // Sink is found reports every flag false.
         while(true) {
            CpArgument argument;
            do {
               do {
                  if (!argIterator.hasNext()) {
                     infoCache.updateProtocolInfo(udn, imageSupported, audioSupported, videoSupported, imagePlaylistSupported, audioPlaylistSupported, videoPlaylistSupported);
                     return;
                  }

                  argument = (CpArgument)argIterator.next();
               } while(argument == null);
            } while(argument.getName() == null);

            // Only the first "Sink" argument decides the result
            if ("Sink".equals(argument.getName())) {
               if (argument.getValue() != null) {
                  // The six scans below share one shape. A flag ends true if any rule matches;
                  // otherwise it keeps the last rule's false, and an empty rule list leaves it
                  // false.
                  TagRule[] rules = AbilityTable.getTags(AbilityType.DMR_ABILITY_TYPE_SUPPORT_IMAGE);
                  int ruleCount = rules.length;

                  int index;
                  for(index = 0; index < ruleCount; ++index) {
                     TagRule rule = rules[index];
                     imageSupported = checkStateVarValue(argument.getValue(), rule.tagValue);
                     if (imageSupported) {
                        break;
                     }
                  }

                  rules = AbilityTable.getTags(AbilityType.DMR_ABILITY_TYPE_SUPPORT_AUDIO);
                  ruleCount = rules.length;

                  for(index = 0; index < ruleCount; ++index) {
                     TagRule rule = rules[index];
                     audioSupported = checkStateVarValue(argument.getValue(), rule.tagValue);
                     if (audioSupported) {
                        break;
                     }
                  }

                  rules = AbilityTable.getTags(AbilityType.DMR_ABILITY_TYPE_SUPPORT_VIDEO);
                  ruleCount = rules.length;

                  for(index = 0; index < ruleCount; ++index) {
                     TagRule rule = rules[index];
                     videoSupported = checkStateVarValue(argument.getValue(), rule.tagValue);
                     if (videoSupported) {
                        break;
                     }
                  }

                  rules = AbilityTable.getTags(AbilityType.DMR_ABILITY_TYPE_SUPPORT_IMAGE_PLAY_LIST);
                  ruleCount = rules.length;

                  for(index = 0; index < ruleCount; ++index) {
                     TagRule rule = rules[index];
                     imagePlaylistSupported = checkStateVarValue(argument.getValue(), rule.tagValue);
                     if (imagePlaylistSupported) {
                        break;
                     }
                  }

                  rules = AbilityTable.getTags(AbilityType.DMR_ABILITY_TYPE_SUPPORT_AUDIO_PLAY_LIST);
                  ruleCount = rules.length;

                  for(index = 0; index < ruleCount; ++index) {
                     TagRule rule = rules[index];
                     audioPlaylistSupported = checkStateVarValue(argument.getValue(), rule.tagValue);
                     if (audioPlaylistSupported) {
                        break;
                     }
                  }

                  rules = AbilityTable.getTags(AbilityType.DMR_ABILITY_TYPE_SUPPORT_VIDEO_PLAY_LIST);
                  ruleCount = rules.length;

                  for(index = 0; index < ruleCount; ++index) {
                     TagRule rule = rules[index];
                     videoPlaylistSupported = checkStateVarValue(argument.getValue(), rule.tagValue);
                     if (videoPlaylistSupported) {
                        break;
                     }
                  }
               }

               infoCache.updateProtocolInfo(udn, imageSupported, audioSupported, videoSupported, imagePlaylistSupported, audioPlaylistSupported, videoPlaylistSupported);
               return;
            }
         }
      } else {
         logger.logWithDetail("getProtocolRspHandler", "mProtocol response error! errorCode=[" + errorCode + "]", ", udn : " + udn);
         infoCache.updateProtocolInfo(udn, false, false, false, false, false, false);
      }
   }

   /**
    * Passes the value of the first argument named SearchCaps to markReady; an error code or a null
    * argument list marks the device ready with null capabilities.
    */
   public static void handleSearchCaps(String udn, ErrorCode errorCode, List outputArgs, DeviceInfoCache infoCache) {
      if (errorCode == ErrorCode.AS_SUCCESS) {
         if (outputArgs == null) {
            infoCache.markReady(udn, null);
            return;
         }

         Iterator argIterator = outputArgs.iterator();

         CpArgument argument;
         // Null entries and unnamed arguments are skipped on the way to the SearchCaps argument.
         do {
            if (!argIterator.hasNext()) {
               return;
            }

            argument = (CpArgument)argIterator.next();
         } while(argument == null || argument.getName() == null || !"SearchCaps".equals(argument.getName()));

         infoCache.markReady(udn, argument.getValue());
      } else {
         logger.logWithDetail("getSearchCapsHandler", "response error! errorCode=[" + errorCode + "]", ", udn : " + udn);
         infoCache.markReady(udn, null);
      }

   }

   /**
    * The '|' is escaped because split takes a regex. For example, "a|b" gives {"a", "b"}, "a|"
    * gives {"a"} because split drops trailing empty parts, and empty or null input gives null.
    */
   public static String[] splitValues(String value) {
      return TextUtils.isEmpty(value) ? null : value.split("\\|");
   }

   /**
    * True only when the first service whose type contains serviceName has a non-null action-table
    * entry for actionName. Empty names are logged and give false.
    */
   public boolean checkActionSupported(String serviceName, String actionName) {
      if (!TextUtils.isEmpty(serviceName) && !TextUtils.isEmpty(actionName)) {
         boolean supported = false;
         HashMap actions = this.getSupportedActions(serviceName);
         if (actions != null && actions.get(actionName) != null) {
            supported = true;
         }

         return supported;
      } else {
         logger.errorAndStore("checkActionDesc", "Invalid service name or action.");
         return false;
      }
   }

   /**
    * Only the stored description is lowercased, so a match needs value written in lowercase. For
    * example, "Media TV" matches "tv" but not "TV". A missing field gives false, and empty input
    * is logged and gives false.
    */
   public boolean checkDeviceDescValue(String name, String value) {
      if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
         boolean matches = false;
         String description = (String)this.deviceDescriptions.get(name);
         if (description != null && description.toLowerCase().contains(value)) {
            matches = true;
         }

         return matches;
      } else {
         logger.errorAndStore("checkDeviceDesc", "Invalid device description name or value.");
         return false;
      }
   }

   /**
    * Each rule is checked against a description field or a service action, chosen by its tag type;
    * any other tag type counts as false. An empty UDN gives false without reading any rule, and an
    * empty rule list also gives false.
    */
   public boolean hasAbility(AbilityType abilityType) {
      if (this.device.getUdnWithInterface().isEmpty()) {
         logger.warn("getDeviceAbilityInfo", "(m_pDeviceUDN == NULL)");
         return false;
      } else {
         boolean result = false;
         TagRule[] rules = AbilityTable.getTags(abilityType);
         int ruleCount = rules.length;

         // The first rule that matches decides the result
         for(int index = 0; index < ruleCount; ++index) {
            TagRule rule = rules[index];
            switch(rule.tagType) {
            case TAG_TYPE_DEVICE_DESC:
               result = this.checkDeviceDescValue(rule.tagName, rule.tagValue);
               break;
            case TAG_TYPE_ACTION_DESC:
               result = this.checkActionSupported(rule.tagName, rule.tagValue);
               break;
            default:
               result = false;
            }

            if (result) {
               break;
            }
         }

         return result;
      }
   }

   /**
    * Returns the raw description text for an element name, or null when the name is empty or
    * absent.
    */
   public String getDeviceDesc(String name) {
      if (TextUtils.isEmpty(name)) {
         logger.errorAndStore("getDeviceDescInfo", "Invalid device description name or value.");
         return null;
      } else {
         return (String)this.deviceDescriptions.get(name);
      }
   }

   /**
    * Returns the action map of the first service in the device's list whose type contains
    * serviceName, and caches that hit under serviceName. A miss is not cached, so each later call
    * rescans the list and returns null again.
    */
   public HashMap getSupportedActions(String serviceName) {
      if (TextUtils.isEmpty(serviceName)) {
         logger.errorAndStore("getServiceSupportedActions", "Invalid service name.");
         return null;
      } else {
         ServiceCacheEntry cached = (ServiceCacheEntry)this.serviceCache.get(serviceName);
         if (cached != null) {
            return cached.getServiceInfo().getActions();
         } else {
            Iterator serviceIterator = this.device.getServiceList().iterator();

            ServiceDescription service;
            do {
               if (!serviceIterator.hasNext()) {
                  return null;
               }

               service = (ServiceDescription)serviceIterator.next();
            } while(!service.getServiceType().contains(serviceName));

            ServiceCacheEntry entry = new ServiceCacheEntry(service.getServiceType(), service.getServiceTables());
            this.serviceCache.put(serviceName, entry);
            return service.getServiceTables().getActions();
         }
      }
   }

   /**
    * Sets one status flag per ability through hasAbility, so each call rescans the rule tables and
    * may fill the service cache. The TV flag needs both of its two abilities to hold.
    */
   public void setDeviceAbilities(CpDeviceDescriptionInfo target) {
      target.getStatus().setSearchSupported(this.hasAbility(AbilityType.DMS_ABILITY_TYPE_SUPPORT_SEARCH));
      target.getStatus().setZoomSupported(this.hasAbility(AbilityType.DMR_ABILITY_TYPE_SUPPORT_ZOOM));
      target.getStatus().setRotateSupported(this.hasAbility(AbilityType.DMR_ABILITY_TYPE_SUPPORT_ROTAT));
      target.getStatus().setMoveSupported(this.hasAbility(AbilityType.DMR_ABILITY_TYPE_SUPPORT_MOVE));
      target.getStatus().setSeekSupported(this.hasAbility(AbilityType.DMR_ABILITY_TYPE_SUPPORT_SEEK));
      target.getStatus().setPauseSupported(this.hasAbility(AbilityType.DMR_ABILITY_TYPE_SUPPORT_PAUSE));
      target.getStatus().setSlideshowSupported(this.hasAbility(AbilityType.DMR_ABILITY_TYPE_SUPPORT_SLIDESHOW));
      target.getStatus().setSetAspectRatioSupported(this.hasAbility(AbilityType.DMR_ABILITY_TYPE_SUPPORT_SET_ASPECT_RATIO));
      target.getStatus().setGetAspectRatioSupported(this.hasAbility(AbilityType.DMR_ABILITY_TYPE_SUPPORT_GET_ASPECT_RATIO));
      target.getStatus().setMove360Supported(this.hasAbility(AbilityType.DMR_ABILITY_TYPE_SUPPORT_MOVE_360_VIEW));
      target.getStatus().setZoom360Supported(this.hasAbility(AbilityType.DMR_ABILITY_TYPE_SUPPORT_ZOOM_360_VIEW));
      target.getStatus().setOrigin360Supported(this.hasAbility(AbilityType.DMR_ABILITY_TYPE_SUPPORT_ORIGIN_360_VIEW));
      target.getStatus().setControlCaptionSupported(this.hasAbility(AbilityType.DMR_ABILITY_TYPE_SUPPORT_CONTROL_CAPTION));
      target.getStatus().setGetCaptionStateSupported(this.hasAbility(AbilityType.DMR_ABILITY_TYPE_SUPPORT_GET_CAPTION_STATE));
      target.getStatus().setWebPlaySupported(this.hasAbility(AbilityType.DMR_ABILITY_TYPE_SUPPORT_WEB_PLAY));
      target.getStatus().setTvDevice(this.hasAbility(AbilityType.ALLSHARE_ABILITY_TYPE_IS_SAMSUNG_DEV) && this.hasAbility(AbilityType.ALLSHARE_ABILITY_TYPE_IS_TV_DEV));
      target.getStatus().setSpcImageZoomSupported(this.hasAbility(AbilityType.DMR_ABILITY_TYPE_SUPPORT_SPC_IMAGEZOOM));
      target.getStatus().setSpcSlideshowSupported(this.hasAbility(AbilityType.DMR_ABILITY_TYPE_SUPPORT_SPC_SLIDESHOW));
      if (!TextUtils.isEmpty(target.getIp())) {
         target.setLocalDevice("127.0.0.1".equals(target.getIp()) || "localhost".equals(target.getIp()) || target.getIp().startsWith("::1") || target.getIp().startsWith("0:0:0:0:0:0:0:1"));
      }

      // A device whose address belongs to one of our own interfaces is local too
      if (!target.isLocalDevice()) {
         Iterator interfaceIterator = NetworkLayer.getNetworkInterfaces().iterator();

         while(interfaceIterator.hasNext()) {
            NetworkInfo2 networkInfo = (NetworkInfo2)interfaceIterator.next();
            if (target.getIp().equals(networkInfo.getIpAddress())) {
               target.setLocalDevice(true);
               break;
            }
         }
      }

   }

   /**
    * ORs bits into the target's ability type and never clears any: 1 when the receive ability
    * holds, 16 for bit 4 of abilityFlags and 32 for bit 8. For example, abilityFlags 12 without
    * receive support adds 48.
    */
   public void setPlaybackFlags(CpDeviceDescriptionInfo target) {
      int flags = this.abilityFlags;
      boolean receiveSupported = this.hasAbility(AbilityType.DMS_ABILITY_TYPE_SUPPORT_RECEIVE);
      boolean flag4Set = (flags & 4) == 4;
      boolean flag8Set = (flags & 8) == 8;
      if (receiveSupported) {
         target.setDeviceAbilityType(target.getDeviceAbilityType() | 1);
      }

      if (flag4Set) {
         target.setDeviceAbilityType(target.getDeviceAbilityType() | 16);
      }

      if (flag8Set) {
         target.setDeviceAbilityType(target.getDeviceAbilityType() | 32);
      }

   }

   /**
    * Copies six description fields as they are, with null for absent ones. A product capability
    * string, when present, supplies TV width and height through parseResolution, and a failed
    * parse leaves both untouched.
    */
   public void parseDeviceInfo(CpDeviceDescriptionInfo target) {
      target.setDeviceId(this.getDeviceDesc("sec:deviceID"));
      target.setModelName(this.getDeviceDesc("modelName"));
      target.setPortNumber(this.getDeviceDesc("asf:X_portNumber"));
      target.setProductType(this.getDeviceDesc("asf:X_productType"));
      target.setProductCap(this.getDeviceDesc("sec:ProductCap"));
      target.setScreenSharing(this.getDeviceDesc("sec:X_ScreenSharing"));
      if (!TextUtils.isEmpty(target.getProductCap())) {
         Pair resolution = this.parseResolution(target.getProductCap());
         if (resolution != null) {
            target.setTvWidth((Integer)resolution.first);
            target.setTvHeight((Integer)resolution.second);
         }
      }

   }

   // Reads "<width>x<height>," following "resolution" and one separator character
   public Pair parseResolution(String productCap) {
      if (TextUtils.isEmpty(productCap)) {
         return null;
      } else {
         String lower = productCap.toLowerCase();
         int start = lower.indexOf("resolution");
         if (start == -1) {
            return null;
         } else {
            // Skips the 10 letters of "resolution" plus one separator. For "resolution:1920x1080,"
            // the width text is "1920" and the height text is "1080". When no character follows
            // the separator, the result is null.
            start += 11;
            if (start >= lower.length()) {
               return null;
            } else {
               // The first 'x' after start ends the width, and the first ',' after that ends the
               // height. parseInt accepts no spaces, so "1920 x 1080," fails the width parse and
               // yields null.
               int separator = lower.indexOf("x", start);
               if (separator == -1) {
                  return null;
               } else {
                  int end = lower.indexOf(",", separator);
                  if (end == -1) {
                     return null;
                  } else {
                     int width;
                     try {
                        width = Integer.parseInt(lower.substring(start, separator));
                     } catch (NumberFormatException e) {
                        logger.errorWithThrowable("parseSamsungTVWidthHeight", "Failed to parse width from " + lower, e);
                        return null;
                     }

                     int height;
                     try {
                        // The pre-increment steps past the 'x', so the height text starts at its
                        // first digit.
                        height = Integer.parseInt(lower.substring(++separator, end));
                     } catch (NumberFormatException e) {
                        logger.errorWithThrowable("parseSamsungTVWidthHeight", "Failed to parse height from " + lower, e);
                        return null;
                     }

                     return new Pair(width, height);
                  }
               }
            }
         }
      }
   }

   /**
    * Sends GetProtocolInfo to the device's ConnectionManager service and records the session so
    * the reply can be matched. When sending throws, it returns false and records nothing.
    */
   public boolean sendGetProtocolInfo() {
      try {
         // The lock is held over the send, so a reply that comes back before the session is
         // recorded waits for it in handleActionResponse.
         synchronized(pendingActions) {
            OutgoingTcpSession session = GenericCPManager.getInstance().sendAction(this.handle, this.device, "urn:schemas-upnp-org:service:ConnectionManager", "GetProtocolInfo", null);
            logger.logWithDetail("sendGetDMRProtocolReq", "Action Req Sent, actionID=" + session.getId(), ", UDN : " + this.device.getUdnWithInterface());
            String udn = this.device.getUdnWithInterface();
            PendingAction pending = new PendingAction(udn, "GetProtocolInfo");
            pendingActions.put(session.getId(), pending);
            return true;
         }
      } catch (ErrorException e) {
         logger.logWithDetail("sendGetDMRProtocolReq", "send action request fail!", ", UDN : " + this.device.getUdnWithInterface());
         return false;
      }
   }

   /**
    * Same pattern against the ContentDirectory service; the reply is routed to handleSearchCaps.
    */
   public boolean sendGetSearchCapabilities() {
      try {
         synchronized(pendingActions) {
            OutgoingTcpSession session = GenericCPManager.getInstance().sendAction(this.handle, this.device, "urn:schemas-upnp-org:service:ContentDirectory", "GetSearchCapabilities", null);
            String udn = this.device.getUdnWithInterface();
            PendingAction pending = new PendingAction(udn, "GetSearchCapabilities");
            pendingActions.put(session.getId(), pending);
            return true;
         }
      } catch (ErrorException e) {
         logger.logWithDetail("sendGetDMSSearchCapabilities", "Error! send action request fail", ", udn : " + this.device.getUdnWithInterface());
         return false;
      }
   }

   /**
    * Context kept from send to reply: the UDN the reply belongs to, and the action name that
    * selects its handler.
    */
   public static class PendingAction {
      public final String udn;
      public final String actionName;

      public PendingAction(String udn, String actionName) {
         this.udn = udn;
         this.actionName = actionName;
      }
   }
}

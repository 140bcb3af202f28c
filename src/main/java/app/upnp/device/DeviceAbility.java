/*
 * Joins the result-callback and action-handler roles into one type, which GenericCpInfo stores as
 * its ability.
 */
package app.upnp.device;

import handler.ActionHandler;

public interface DeviceAbility extends ResultCallback, ActionHandler {

}

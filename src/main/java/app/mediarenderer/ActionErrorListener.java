/*
 * Callback receiving an action error type with info and detail text.
 */
package app.mediarenderer;

import allshare.error.ActionError;

public interface ActionErrorListener {
    void onError(ActionError errorType, String info, String detail);
}

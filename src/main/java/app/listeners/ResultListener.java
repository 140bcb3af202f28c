/*
 * Single callback reporting completion with an ActionError, message and item.
 */
package app.listeners;

import allshare.error.ActionError;

public interface ResultListener {
    void onCompleted(ActionError error, String message, String item);
}

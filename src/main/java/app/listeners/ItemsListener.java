/*
 * Single callback delivering a raw list of items paired with a command string.
 */
package app.listeners;

import java.util.List;

public interface ItemsListener {
    void onItemsLoaded(String command, List items);
}

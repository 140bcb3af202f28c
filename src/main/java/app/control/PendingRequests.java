/*
 * A list of requests awaiting a result, with every access synchronized on the list itself.
 * Requests are added after sending and removed when a response arrives or an action is cancelled.
 */
package app.control;

import java.util.ArrayList;
import java.util.List;

public class PendingRequests {
    public final List<ActionRequest> requests = new ArrayList<>();

    public void add(ActionRequest r) {
        synchronized (requests) {
            requests.add(r);
        }
    }

    public void remove(ActionRequest request) {
        synchronized (requests) {
            requests.remove(request);
        }
    }

    /**
     * Only the first request with a matching id is removed, and returning right after the removal
     * keeps the loop from going on over the changed list. Returns null when no request matches.
     */
    public ActionRequest removeByActionId(int actionId) {
        synchronized (requests) {
            for (ActionRequest req : requests) {
                if (req.getActionId() == actionId) {
                    requests.remove(req);
                    return req;
                }
            }

            return null;
        }
    }

    public void releaseAndClear() {
        synchronized (requests) {
            for (ActionRequest request : requests) {
                request.release();
            }
            requests.clear();
        }
    }

    /**
     * Releases each request but keeps it in the list.
     */
    public void releaseAll() {
        synchronized (requests) {
            for (ActionRequest request : requests) {
                request.release();
            }
        }
    }
}

/*
 * Pairs a target renderer id with an action name in two public, mutable fields.
 */
package app.mediarenderer;

public class ActionContext {
    public String dmr;
    public String action;
    public ActionContext(String dmr, String action) {
        this.dmr = dmr;
        this.action = action;
    }
    public String getAction() {
        return action;
    }

    public String getDmr() {
        return dmr;
    }
}

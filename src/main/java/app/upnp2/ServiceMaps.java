package app.upnp2;

import java.util.HashMap;

/**
 * This is a wrapper class that contains the action parsed table and parsed state table of a service.
 */
public class ServiceMaps {
  /**
   * Keyed by action name to ServiceGroup. The passed maps are held as given.
   */
  public final HashMap actions;
  /**
   * Keyed by variable name to StateVariable.
   */
  public final HashMap stateVariables;

  public ServiceMaps(HashMap actions, HashMap stateVariables) {
    this.actions = actions;
    this.stateVariables = stateVariables;
  }

  public HashMap getStateVariables() {
    return stateVariables;
  }

  public HashMap getActions() {
    return actions;
  }
}

/*
 * Immutable record of one service from a device description, holding its type, id and the SCPD,
 * control and event-subscription URLs; only serviceTables can change after construction, to attach
 * the parsed action and state tables. The nested Builder is filled field by field by
 * DeviceDescriptionParser.parseService and refuses to build unless all five strings are non-null.
 * Equality and hashing use the five strings and ignore serviceTables.
 */
package app.upnp2;

import com.samsung.android.upnp.common.ErrorException;

import allshare.error.ErrorCode;

import java.util.Objects;

/**
 * Represents a UPnP service description.
 * Contains the following fields:
 * serviceType, serviceId, scpdUrl, controlUrl and eventSubUrl.
 */
public class ServiceDescription {
  public final String serviceType;
  public final String serviceId;
  public final String scpdUrl;
  public final String controlUrl;
  public final String eventSubUrl;
  /**
   * Starts null until setServiceTables is called; it is not part of equals or hashCode, so two
   * descriptions with different tables still compare equal.
   */
  public ServiceMaps serviceTables;

  /**
   * Parameter order puts serviceId before serviceType, the reverse of the field order;
   * Builder.build passes them in this order.
   */
  public ServiceDescription(String serviceId,
                             String serviceType,
                             String scpdUrl,
                             String controlUrl,
                             String eventSubUrl) {
    this.serviceId = serviceId;
    this.serviceType = serviceType;
    this.scpdUrl = scpdUrl;
    this.controlUrl = controlUrl;
    this.eventSubUrl = eventSubUrl;
  }

  public String getControlUrl() {
    return controlUrl;
  }

  public String getEventSubUrl() {
    return eventSubUrl;
  }

  public String getScpdUrl() {
    return scpdUrl;
  }

  public ServiceMaps getServiceTables() {
    return serviceTables;
  }

  public void setServiceTables(ServiceMaps map) {
    serviceTables = map;
  }

  public String getServiceId() {
    return serviceId;
  }

  public String getServiceType() {
    return serviceType;
  }

  /* (non-Javadoc)
* @see java.lang.Object#hashCode()
*/
  @Override
  public int hashCode() {
    // Combines the same five fields that equals compares, with null counting as 0, so equal
    // objects get equal hash codes.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((controlUrl == null) ? 0 : controlUrl.hashCode());
    result = prime * result + ((eventSubUrl == null) ? 0 : eventSubUrl.hashCode());
    result = prime * result + ((scpdUrl == null) ? 0 : scpdUrl.hashCode());
    result = prime * result + ((serviceId == null) ? 0 : serviceId.hashCode());
    result = prime * result + ((serviceType == null) ? 0 : serviceType.hashCode());
    return result;
  }

  /* (non-Javadoc)
 * @see java.lang.Object#equals(java.lang.Object)
 */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }

    if (!(obj instanceof ServiceDescription)) {
      return false;
    }

    ServiceDescription srv = (ServiceDescription) obj;
    // Compares through the other object's getters; a null field matches only a null field.
    return	Objects.equals(serviceType, srv.getServiceType()) &&
            Objects.equals(serviceId, srv.getServiceId()) &&
            Objects.equals(scpdUrl, srv.getScpdUrl()) &&
            Objects.equals(controlUrl, srv.getControlUrl()) &&
            Objects.equals(eventSubUrl, srv.getEventSubUrl());
  }

  /**
   * ServiceDescription Builder Class
   */
  public static class Builder {
    public String serviceType;
    public String serviceId;
    public String scpdUrl;
    public String controlUrl;
    public String eventSubUrl;

    public Builder() {
    }

    public void setControlUrl(String controlUrl) {
      this.controlUrl = controlUrl;
    }

    public void setEventSubUrl(String eventSubUrl) {
      this.eventSubUrl = eventSubUrl;
    }

    public void setScpdUrl(String scpdUrl) {
      this.scpdUrl = scpdUrl;
    }

    public void setServiceId(String serviceId) {
      this.serviceId = serviceId;
    }

    public void setServiceType(String serviceType) {
      this.serviceType = serviceType;
    }

    /**
     * Builds a ServiceDescription using the input parameters.
     *
     * @return ServiceDescription instance
     * @throws ErrorException if any input parameters are missing / null
     */
    public ServiceDescription build() throws ErrorException {
      // An empty string passes this check; only a field that was never set, because its tag was
      // absent, makes build fail.
      if (serviceType == null || serviceId == null ||
              scpdUrl == null || controlUrl == null || eventSubUrl == null) {
        throw new ErrorException(ErrorCode.AS_CPD_INVALID_PARAMETER);
      }

      return new ServiceDescription(serviceId, serviceType, scpdUrl, controlUrl, eventSubUrl);
    }

  }
}

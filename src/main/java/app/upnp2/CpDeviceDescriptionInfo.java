/*
 * Holds what is known about one discovered device: its addresses and the interface it was found
 * on, description URLs and body, type and ability flags, services, icons and several capability
 * strings. Instances come from the nested builder. For required values never set, build()
 * substitutes empty strings, or a new empty list for services; the constructor then rejects null
 * for eight string fields. typeStringToFlag maps the device type string to a bit flag, which
 * getDeviceTypes, formatTypes, toString and toDeviceInfo build on. Equality looks only at the two
 * addresses, and updateServiceAvailability fills in service tables and recomputes
 * serviceDescriptionAvailable under a lock on serviceList.
 */
package app.upnp2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import allshare.error.DeviceProperties;
import allshare.error.UpnpDevice;
import app.support.Logger;

import lombok.Getter;

import org.json.JSONObject;

import upnp.transport.NetworkLayer;

public class CpDeviceDescriptionInfo {
    /**
     * Used by typeStringToFlag to report a null or empty type string.
     */
    public static final Logger LOG = Logger.create2("CpDeviceDescriptionInfo", "UPNP");

    /**
     * Each default* method returns its empty* counterpart; build() calls them only for fields
     * whose with* method was never called.
     */
    public static String defaultUdn() {
        return emptyUdn();
    }
    
    public static String emptyUdn() {
        return "";
    }

    public static String defaultFriendlyName() {
        return emptyFriendlyName();
    }
    
    public static String emptyFriendlyName() {
        return "";
    }
    
    public static String defaultIp() {
        return emptyIp();
    }
    
    public static String emptyIp() {
        return "";
    }
    
    public static String defaultDetectedInterfaceIp() {
        return emptyDetectedInterfaceIp();
    }
    
    public static String emptyDetectedInterfaceIp() {
        return "";
    }
    
    public static String defaultInterfaceName() {
        return emptyInterfaceName();
    }
    
    public static String emptyInterfaceName() {
        return "";
    }
    
    public static String defaultLocationUrl() {
        return emptyLocationUrl();
    }
    
    public static String emptyLocationUrl() {
        return "";
    }
    
    public static String defaultDescriptionUrl() {
        return emptyDescriptionUrl();
    }
    
    public static String emptyDescriptionUrl() {
        return "";
    }
    
    public static String defaultDescriptionBody() {
        return emptyDescriptionBody();
    }
    
    public static String emptyDescriptionBody() {
        return "";
    }
    
    public static String defaultDeviceType() {
        return emptyDeviceType();
    }
    
    public static String emptyDeviceType() {
        return "";
    }
    
    /**
     * Unlike the string defaults, this returns a new ArrayList on each call, so built instances
     * never share a default service list.
     */
    public static List defaultServiceList() {
        return emptyServiceList();
    }
    
    public static List emptyServiceList() {
        return new ArrayList();
    }
    
    /**
     * Joined with interfaceName by getUdnWithInterface, which toDeviceInfo uses as the device id.
     */
    public String udn;
    @Getter
    public String friendlyName;
    @Getter
    public String ip;
    @Getter
    public String detectedInterfaceIp;
    @Getter
    public String interfaceName; 
    
    @Getter
    public String locationUrl;
    public String descriptionUrl;
	public String descriptionBody;

	@Getter
	public String urlBase;

    @Getter
    public int port;
    
    @Getter
    public String deviceType;
    @Getter
    public int deviceAbilityType;
    
    @Getter
    public boolean localDevice;
    
    @Getter
    public List embeddedDevices;
    
    @Getter
    public long discoveryTimestamp; 
    @Getter
    public String productCap;
    public String screenSharing;
    @Getter
    public String vdProductCap;
    public String modelName;
    public String deviceId;

    @Getter
    public HashMap descriptionMap;
    
    @Getter
    public String manufacturer;
    public String modelDescription;
    public int maxAge;

    public JSONObject secFsaCap;
    /**
     * Also the lock object in updateServiceAvailability, which casts its elements to
     * ServiceDescription; it must be non-null there.
     */
    @Getter
    public List<ServiceDescription> serviceList; // List<ServiceDescription>
    public List iconList;
    /**
     * Recomputed from the service tables by updateServiceAvailability.
     */
    @Getter
    public boolean serviceDescriptionAvailable;
    @Getter
    public boolean deviceValid;
    @Getter
    public boolean outdated;
    
    public String portNumber;
    public String productType;

    /**
     * tvHeight and tvWidth are copied by toDeviceInfo into setDeviceFilter and setSearchFlags
     * respectively.
     */
    public int tvHeight;
    public int tvWidth;

    /**
     * Plain assignments for fields the constructor also takes; none of these setters check their
     * input.
     */
    public void setPortNumber(String portNumber){
      this.portNumber = portNumber;
    }

    public void setProductType(String type){
      this.productType = type;
    }

    public void setDeviceId(String deviceId){
      this.deviceId = deviceId;
    }

    public void setDeviceValid(boolean deviceValid){
      this.deviceValid = deviceValid;
    }

    public void setDiscoveryTimestamp(long discoveryTimestamp){
      this.discoveryTimestamp = discoveryTimestamp;
    }

    public void setLocalDevice(boolean localDevice){
      this.localDevice = localDevice;
    }

    public void setOutdated(boolean outdated){
      this.outdated = outdated;
    }

    public void setProductCap(String productCap){
      this.productCap = productCap;
    }

    public void setScreenSharing(String screenSharing){
      this.screenSharing = screenSharing;
    }

    public void setServiceDescriptionAvailable(boolean serviceDescriptionAvailable){
      this.serviceDescriptionAvailable = serviceDescriptionAvailable;
    }

    public void setTvHeight(int tvHeight){
      this.tvHeight = tvHeight;
    }

    public void setTvWidth(int tvWidth){
      this.tvWidth = tvWidth;
    }

    // Builder pattern
    public static class CpDeviceDescriptionInfoBuilder {
        /**
         * These fields mirror the instance fields; embeddedList becomes embeddedDevices in
         * build().
         */
        public String udn;
        public String friendlyName;
        public String ip;
        public String detectedInterfaceIp;
        public String interfaceName;
        public String locationUrl;
        public String descriptionUrl;
        public String descriptionBody;
        public String urlBase;
        public int port;
        public String deviceType;
        public int deviceAbilityType;
        public long discoveryTimestamp; 
        public String productCap;
        public String screenSharing;
		public String vdProductCap;
        public String manufacturer;
                
        public List embeddedList;
        public String modelDescription;
        public String modelName;
        public int maxAge;
        public JSONObject secFsaCap;
        public HashMap descriptionMap;
        public List serviceList; // List<ServiceDescription>
        public List iconList;
        /**
         * No with* method sets these or deviceAbilityType, deviceId, portNumber, productType,
         * tvHeight, tvWidth, localDevice and discoveryTimestamp; unless assigned directly, build()
         * passes false, 0 or null.
         */
        public boolean serviceDescriptionAvailable;
        public boolean deviceValid;
        public boolean outdated;
		public boolean localDevice;
        public String deviceId;
        public String portNumber;
        public String productType;

        public int tvHeight;
        public int tvWidth;

        
        // whether a value was given; unset ones take their defaults in build()
        public boolean udnSet = false;
        public boolean friendlyNameSet = false;
        public boolean ipSet = false;
        public boolean detectedInterfaceIpSet = false;
        public boolean interfaceNameSet = false;
        public boolean locationUrlSet = false;
        public boolean descriptionUrlSet = false;
        public boolean descriptionBodySet = false;
        public boolean deviceTypeSet = false;
        /**
         * With serviceListSet, an explicit null list passes through; an unset list becomes a new
         * empty one.
         */
        public boolean serviceListSet = false;
        
        /**
         * Passing null still marks the value as set, so build() forwards the null and the
         * constructor throws NullPointerException. The same holds for the other seven required
         * strings.
         */
        public CpDeviceDescriptionInfoBuilder withUdn(String udn) {
            this.udn = udn;
            udnSet = true;
            return this;
        }
        
        public CpDeviceDescriptionInfoBuilder withFriendlyName(String friendlyName) {
            this.friendlyName = friendlyName;
            friendlyNameSet = true;
            return this;
        }
        
        public CpDeviceDescriptionInfoBuilder withIp(String ip) {
            this.ip = ip;
            ipSet = true;
            return this;
        }
        
        public CpDeviceDescriptionInfoBuilder withDetectedInterfaceIp(String detectedInterfaceIp) {
            this.detectedInterfaceIp = detectedInterfaceIp;
            detectedInterfaceIpSet = true;
            return this;
        }
                
        public CpDeviceDescriptionInfoBuilder withInterfaceName( String interfaceName)
        {
            this.interfaceName = interfaceName;
            interfaceNameSet = true;
            return this;
        }
        
        public CpDeviceDescriptionInfoBuilder withLocationUrl( String locationUrl)
        {
            this.locationUrl = locationUrl;
            locationUrlSet = true;
            return this;
        }
        
        public CpDeviceDescriptionInfoBuilder withDescriptionUrl( String descriptionUrl)
        {
            this.descriptionUrl = descriptionUrl;
            descriptionUrlSet = true;
            return this;
        }
        
        public CpDeviceDescriptionInfoBuilder withDescriptionBody( String descriptionBody)
        {
            this.descriptionBody = descriptionBody;
            descriptionBodySet = true;
            return this;
        }
        
        /**
         * This and the other setters without a flag leave the field null or 0 when unused, and the
         * constructor accepts that.
         */
        public CpDeviceDescriptionInfoBuilder withUrlBase( String urlBase ) {
            this.urlBase = urlBase;
            return this;
        }
        
        public CpDeviceDescriptionInfoBuilder withPort(int port) {
            this.port = port;
            return this;
        }
        
        /**
         * Has a set flag, but the constructor doesn't check deviceType, so an explicit null gets
         * through and typeStringToFlag later returns 0 for it.
         */
        public CpDeviceDescriptionInfoBuilder withDeviceType( String deviceType) {
            this.deviceType = deviceType;
            this.deviceTypeSet = true;
            return this;
        }
        
        public CpDeviceDescriptionInfoBuilder withProductCap( String productCap) {
            this.productCap = productCap;
            return this;
        }

        public CpDeviceDescriptionInfoBuilder withScreenSharing( String screenSharing) {
            this.screenSharing = screenSharing;
            return this;
        }

        public CpDeviceDescriptionInfoBuilder withVdProductCap(String vdProductCap) {
            this.vdProductCap = vdProductCap;
            return this;
        }

        public CpDeviceDescriptionInfoBuilder withManufacturer( String manufacturer) {
            this.manufacturer = manufacturer;
            return this;
        }

        public CpDeviceDescriptionInfoBuilder withEmbeddedList(List embeddedList) {
            this.embeddedList = embeddedList;
            return this;
        }

        public CpDeviceDescriptionInfoBuilder withModelDescription(String modelDescription) {
            this.modelDescription = modelDescription;
            return this;
        }
        
        public CpDeviceDescriptionInfoBuilder withModelName(String modelName) {
            this.modelName = modelName;
            return this;
        }

        public CpDeviceDescriptionInfoBuilder withMaxAge(int maxAge) {
            this.maxAge = maxAge;
            return this;
        }
        
        public CpDeviceDescriptionInfoBuilder withSecFsaCap( JSONObject secFsaCap ) {
            this.secFsaCap = secFsaCap;
            return this;
        }

        public CpDeviceDescriptionInfoBuilder withDescriptionMap(HashMap descriptionMap) {
            this.descriptionMap = descriptionMap;
            return this;
        }

        public CpDeviceDescriptionInfoBuilder withServiceList(List serviceList) {
            this.serviceList = serviceList;
            this.serviceListSet = true;
            return this;
        }
        
        public CpDeviceDescriptionInfoBuilder withIconList(List iconList) {
            this.iconList = iconList;
            return this;
        }

        public CpDeviceDescriptionInfo build() {
            return new CpDeviceDescriptionInfo(udnSet ? udn : defaultUdn(), friendlyNameSet ? friendlyName : defaultFriendlyName(), ipSet ? ip : defaultIp(), port, detectedInterfaceIpSet ? 
                    detectedInterfaceIp : defaultDetectedInterfaceIp(), interfaceNameSet ? interfaceName : defaultInterfaceName(), locationUrlSet ? 
                    locationUrl : defaultLocationUrl(), descriptionUrlSet ? descriptionUrl : defaultDescriptionUrl(), descriptionBodySet ? 
                    descriptionBody : defaultDescriptionBody(), urlBase, embeddedList , deviceTypeSet ? deviceType : defaultDeviceType(), 
                    manufacturer, modelDescription, modelName, maxAge , productCap, screenSharing, secFsaCap, descriptionMap , serviceListSet ? 
                    serviceList : defaultServiceList(), iconList, serviceDescriptionAvailable, deviceValid, outdated, deviceId, portNumber, productType, tvHeight, tvWidth, 
                    deviceAbilityType, localDevice , vdProductCap, discoveryTimestamp );
        }
        
        /**
         * Shows the raw builder fields, not the defaults build() would apply, so unset strings
         * appear as null.
         */
        @Override
        public String toString() {
            return "CpDeviceDescriptionInfo.CpDeviceDescriptionInfoBuilder(Udn$value=" + this.udn + ", FriendlyName$value=" + this.friendlyName + ", Ip$value=" 
                    + this.ip 
                    + ", Port=" + this.port 
                    + ", DetectedInterfaceIp$value=" + this.detectedInterfaceIp + ", InterfaceName$value=" + this.interfaceName + ", LocationUrl$value=" 
                    + this.locationUrl + ", DescriptionUrl$value=" + this.descriptionUrl + ", DescriptionBody$value=" + this.descriptionBody 
                    + ", UrlBase=" + this.urlBase + ", mEmbeddedCpDeviceDescriptionInfoList=" + this.embeddedList + ", DeviceType$value=" + this.deviceType 
                    + ", Manufacturer=" + this.manufacturer + ", ModelDescription=" + this.modelDescription 
                    + ", ModelName=" + this.modelName 
                    + ", MaxAge=" + this.maxAge + ", ProductCap=" + this.productCap + ", ScreenSharing=" + this.screenSharing + ", SecFsaCap=" + this.secFsaCap 
                    + ", DescriptionMap=" + this.descriptionMap + ", ServiceList$value=" + this.serviceList + ", IconList=" + this.iconList 
                    + ", ServiceDescriptionAvailable=" + this.serviceDescriptionAvailable + ", DeviceValid=" + this.deviceValid 
                    + ", Outdated=" + this.outdated + ", DeviceID=" + this.deviceId + 
                    ", PortNumber=" + this.portNumber + ", ProductType=" + this.productType + 
                    ", TVHeightResolution=" + this.tvHeight + ", TvWidthResolution=" + this.tvWidth + 
                    ", DeviceAbilityType=" + this.deviceAbilityType + ", LocalDevice=" + this.localDevice + 
                    ", vdProductCap=" + this.vdProductCap + 
                    ", DiscoveryTimestamp=" 
                    + this.discoveryTimestamp + ")";
        }

        
    }

    /**
     * Checks the eight required strings in order and throws NullPointerException naming the first
     * null one. All other references, deviceType and serviceList included, may be null.
     */
    @SuppressWarnings ({ "deprecation", "rawtypes", "unchecked" })
    public CpDeviceDescriptionInfo( final String udn, final String friendlyName, final String ip, int port, final String detectedInterfaceIp, final String interfaceName, 
            final String locationUrl, final String descriptionUrl, final String descriptionBody, String urlBase, final List embeddedDevices,
            final String deviceType, final String manufacturer, final String modelDescription, 
            final String modelName, final int maxAge,
            final String productCap, final String screenSharing, final JSONObject secFsaCap, final HashMap descriptionMap, final List serviceList,
            final List iconList, final boolean serviceDescriptionAvailable, boolean deviceValid, boolean outdated, String deviceId, 
            String portNumber, String productType, int tvHeight, int tvWidth, int deviceAbilityType, final boolean localDevice , 
            final String vdProductCap, final long discoveryTimestamp ) {
        
        super();
        if( udn == null) {
            throw new NullPointerException( "Udn is marked non-null but is null" );
        }
        if( friendlyName == null) {
            throw new NullPointerException( "FriendlyName is marked non-null but is null"); 
        }
        if( ip == null) {
            throw new NullPointerException( "Ip is marked non-null but is null" );
        }
        if( detectedInterfaceIp == null) {
            throw new NullPointerException( "DetectedInterfaceIp is marked non-null but is null" );
        }

        if( interfaceName == null)
        {
            throw new NullPointerException("InterfaceName is marked non-null but is null");
        }
        if (locationUrl == null) {
            throw new NullPointerException("LocationUrl is marked non-null but is null");
        }
        if (descriptionUrl == null) {
            throw new NullPointerException("DescriptionUrl is marked non-null but is null");
        }
        if (descriptionBody == null) {
            throw new NullPointerException("DescriptionBody is marked non-null but is null");
        }
 
        this.udn = udn;
        this.friendlyName = friendlyName;
        this.ip = ip;
        this.port = port;
        this.detectedInterfaceIp = detectedInterfaceIp;

        this.interfaceName = interfaceName;
        this.locationUrl = locationUrl;
        this.descriptionUrl = descriptionUrl;
        this.descriptionBody = descriptionBody;
        this.urlBase = urlBase;
        this.deviceType = deviceType;
        this.embeddedDevices = embeddedDevices;
        this.manufacturer = manufacturer;
        this.modelDescription = modelDescription;
        this.modelName = modelName;
        this.maxAge = maxAge;
        this.productCap = productCap;
        this.screenSharing = screenSharing;
        this.secFsaCap = secFsaCap;
        this.descriptionMap = descriptionMap;
        this.serviceList = serviceList;
        this.iconList = iconList;
        this.serviceDescriptionAvailable = serviceDescriptionAvailable;
        this.deviceValid = deviceValid;
        this.outdated = outdated;
        this.deviceId = deviceId;

        this.portNumber = portNumber;
        this.productType = productType; 

        this.tvHeight = tvHeight;
        this.tvWidth = tvWidth;

        this.deviceAbilityType = deviceAbilityType;
        this.localDevice = localDevice;
		this.vdProductCap = vdProductCap;
        this.discoveryTimestamp = discoveryTimestamp;
    }

    /**
     * Writes the matched types, each followed by a space, between brackets using each type's
     * toString: two types print as "[ X Y ]", none as "[ ]".
     */
    @SuppressWarnings("unchecked")
    public static String formatTypes( CpDeviceDescriptionInfo deviceInfo ){
        StringBuilder sb = new StringBuilder();
        sb.append( "[ " );
        for ( UpnpDevice.DeviceType type : (List<UpnpDevice.DeviceType>) deviceInfo.getDeviceTypes() ){
            sb.append( type );
            sb.append( " " );
        }
        sb.append( "]" );
        return sb.toString();
    }

    /**
     * Gets the list of DeviceTypes associated with this device.
     *
     * @return the device type
     */
    public List getDeviceTypes(){
        // Combines the flag parsed from deviceType with deviceAbilityType;
        // UpnpDevice.DeviceType.typesMatching decides which types the pair selects.
        int mainDeviceFlag = 0;
        int abilityFlag = 0;
        
        mainDeviceFlag = typeStringToFlag( deviceType );
        abilityFlag = deviceAbilityType;        
        
        return UpnpDevice.DeviceType.typesMatching( mainDeviceFlag, abilityFlag );
    }

    public void setDeviceAbilityType(int deviceAbilityType){
        this.deviceAbilityType = deviceAbilityType;
    }

    /**
     * Example: udn "uuid:1" found on interface "wlan0" gives "uuid:1+wlan0".
     */
    public String getUdnWithInterface(){
        return this.udn + "+" + this.interfaceName;
    }

    /**
     * The same parse as in getDeviceTypes but without the ability flag; 0 means the type was empty
     * or unmatched.
     */
    public int getDeviceTypeFlag(){
        int mainDeviceFlag = 0;
        
        mainDeviceFlag = typeStringToFlag( deviceType );
        
        return mainDeviceFlag;
    }

    /**
     * Strips a trailing numeric version, then returns the type bit of the first DeviceType, in
     * values() order, that has any URN containing the remaining text; 0 if none does. Example:
     * "urn:schemas-upnp-org:device:MediaServer:1" is searched as
     * "urn:schemas-upnp-org:device:MediaServer".
     */
    @SuppressWarnings({ "unused", "rawtypes", "unchecked" })
    public int typeStringToFlag(final String inTypeStr) {

        // inTypeStr will be a string like urn:schemas-upnp-org:device:MediaServer:1
        if(inTypeStr ==null || inTypeStr.isEmpty()){
            LOG.errorAndStore( "transDeviceTypeToFlag", "Invalid device type string.");
            return 0;
        }

        String mainDeviceType = inTypeStr;
        int version = 0;

        // With no colon endPos is -1, so the whole string is tried as a version number.
        int endPos = inTypeStr.lastIndexOf(":");

        try {
            String strVersion = inTypeStr.substring(endPos + 1);
            version = Integer.parseInt(strVersion);
        }
        catch (NumberFormatException nfe) {
            // A non-numeric tail keeps the string whole. A version of exactly 0 is treated the
            // same way, so ":0" stays in the text searched for.
            version = 0;
        }

        if (version != 0) {
            mainDeviceType = inTypeStr.substring(0, endPos);
        }

        // loop through all the DeviceType enums
        for (UpnpDevice.DeviceType deviceTypeListItem : UpnpDevice.DeviceType.values()) {
            for ( String urn: (List<String>) deviceTypeListItem.getUrns() ) {
                // The test is containment, so a short type text can match many URNs, and the first
                // hit wins; this makes the enum order and the URN order significant.
                if ( urn.contains(mainDeviceType) ) {
                    return deviceTypeListItem.getUpnpTypeBit();
                }
            }
        }

        return 0;
    }

     /**
      * The udn, name and type are ignored, so two infos with different udns but the same addresses
      * compare equal; how addresses compare is left to NetworkLayer.isSameAddress.
      */
     @Override
     public boolean equals(final Object obj) {
         if (obj == null) {
             return false;
         }
 
         if (obj == this) {
             return true;
         }
 
         if (!(obj instanceof CpDeviceDescriptionInfo)) {
             return false;
         }
 
         final CpDeviceDescriptionInfo other = (CpDeviceDescriptionInfo) obj;
 
         boolean result = false;
 
         // only the detected interface IP and the IP address have to match
         result = NetworkLayer.isSameAddress( detectedInterfaceIp, other.detectedInterfaceIp )  &&
                 NetworkLayer.isSameAddress( ip, other.ip );
 
         return result;
     }

	/**
	 * Runs formatTypes and so the full type parse on every call; an empty deviceType also makes it
	 * report through LOG.
	 */
	@Override
     public String toString() {
         return "upnpType[" + deviceType + "] abilityType[" + deviceAbilityType + "] types" + CpDeviceDescriptionInfo.formatTypes(this)
                 + " friendlyName[" + friendlyName + "] IP[" + ip +
                 "]";
     }

     /**
      * Created with the object and never replaced; toDeviceInfo passes this same instance to
      * setCapabilities.
      */
     public final DeviceProperties status = new DeviceProperties();

     public DeviceProperties getStatus() {
         return status;
     }

     /**
      * Builds a new UpnpDevice on each call. Its device id is the udn joined with the interface
      * name, so the same device seen on two interfaces gets two ids.
      */
     public UpnpDevice toDeviceInfo(){

        UpnpDevice deviceInfo = new UpnpDevice();
        deviceInfo.setName( friendlyName );
        deviceInfo.setIpAddress ( ip );
        deviceInfo.setDeviceId( getUdnWithInterface() ); 
        deviceInfo.setBoundInterface( interfaceName );
        deviceInfo.setModelName( modelName );
        deviceInfo.setSecDeviceId( deviceId );
        deviceInfo.setPort( port );
        deviceInfo.setSecProductCap( productCap ); 
        deviceInfo.setScreenSharingCap( screenSharing );
        deviceInfo.setIconList( iconList );
        deviceInfo.setDeviceFilter( tvHeight );
        deviceInfo.setSearchFlags( tvWidth );
        deviceInfo.setUpnpType( getDeviceTypeFlag() );
        deviceInfo.setAbilityType( deviceAbilityType );
        deviceInfo.setCapabilities( status );
        deviceInfo.setMyDevice( isLocalDevice() );

        return deviceInfo;
    }
    
    public void setModelName(String modelName)
    {
        this.modelName = modelName;
    }
    
    /**
     * Parses serviceTables into every entry whose serviceId matches. In the same pass it clears
     * the flag if any entry lacks tables or has no actions. Example: with three services where
     * only the second has tables, updating the third with actions still leaves the first without,
     * so the result is false. An empty list yields true.
     */
    public void updateServiceAvailability(String serviceId, String serviceTables)
    {
        boolean allServicesAvailable = true;
        synchronized( serviceList )
        {
            for (Iterator i = serviceList.iterator(); i.hasNext();)
            {
                ServiceDescription element = (ServiceDescription) i.next();
                if (element.getServiceId().equals( serviceId ))
                {
                    element.setServiceTables( DeviceDescriptionParser.parseServiceTables( serviceTables ));
                }
                // Checked after the update above, so the entry just parsed counts with its new
                // tables.
                if (allServicesAvailable && (element.getServiceTables() == null || element.getServiceTables().getActions().isEmpty()) )
                {
                    allServicesAvailable = false;
                }
            }
            // Assigned inside the lock, so the flag matches the list exactly as it was scanned.
            serviceDescriptionAvailable = allServicesAvailable;
        }

    }
}

/*
 * Maps header names to enum constants, each holding its upper-case wire name, with OTHER as the
 * catch-all for names not listed.
 */
package http.message;

public enum HTTPHeaderKey {
    ACCEPT("ACCEPT"),
    ACCEPT_LANGUAGE("ACCEPT-LANGUAGE"),
    ACCEPT_RANGES("ACCEPT-RANGES"),
    CALLBACK("CALLBACK"),
    CONNECTION("CONNECTION"),
    CONTENT_LANGUAGE("CONTENT-LANGUAGE"),
    CONTENT_LENGTH("CONTENT-LENGTH"),
    CONTENT_TYPE("CONTENT-TYPE"),
    DATE("DATE"),
    EXPECT("EXPECT"),
    FROM("FROM"),
    HOST("HOST"),
    LAST_MODIFIED("LAST-MODIFIED"),
    LOCATION("LOCATION"),
    MAN("MAN"),
    MX("MX"),
    NT("NT"),
    NTS("NTS"),
    RANGE("RANGE"),
    SERVER("SERVER"),
    SEQ("SEQ"),
    SID("SID"),
    SOAPACTION("SOAPACTION"),
    ST("ST"),
    TIMEOUT("TIMEOUT"),
    TRANSFER_ENCODING("TRANSFER-ENCODING"),
    USER_AGENT("USER-AGENT"),
    USN("USN"),
    /**
     * OTHER has no wire name, so equalsIgnoreCase never matches it and fromName reaches it only as
     * the fallback.
     */
    OTHER(null);
    
    /**
     * Name written by HTTPMessage when serializing a known header, for example "CONTENT-TYPE".
     */
    public String headerName;

    private HTTPHeaderKey(String name) {
        this.headerName = name;
    }

    /**
     * Returns a new array of every constant, OTHER included, in declaration order.
     */
    public static HTTPHeaderKey[] knownKeys() {
        return new HTTPHeaderKey[]{ACCEPT, ACCEPT_LANGUAGE, ACCEPT_RANGES, CALLBACK, CONNECTION, CONTENT_LANGUAGE, CONTENT_LENGTH, CONTENT_TYPE, DATE, EXPECT, FROM, HOST, LAST_MODIFIED, LOCATION, MAN, MX, NT, NTS, RANGE, SERVER, SEQ, SID, SOAPACTION, ST, TIMEOUT, TRANSFER_ENCODING, USER_AGENT, USN, OTHER};
    }

    /**
     * Matching ignores case, so "content-length" yields CONTENT_LENGTH; null and unlisted names
     * yield OTHER.
     */
    public static HTTPHeaderKey fromName(String name) {
        if (name == null) {
            return OTHER;
        }
        HTTPHeaderKey[] keys = values();
        int length = keys.length;
        for (int i = 0; i < length; i++) {
            HTTPHeaderKey key = keys[i];
            if (name.equalsIgnoreCase(key.headerName)) {
                return key;
            }
        }
        return OTHER;
    }

    public String getName() {
        return this.headerName;
    }
}

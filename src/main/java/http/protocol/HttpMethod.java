package http.protocol;

/**
 * Request methods of HTTP and of its UPnP extensions.
 */
public enum HttpMethod {
    GET("GET"),
    HEAD("HEAD"),
    POST("POST"),
    SUBSCRIBE("SUBSCRIBE"),
    UNSUBSCRIBE("UNSUBSCRIBE"),
    NOTIFY("NOTIFY"),
    M_SEARCH("M-SEARCH"),
    PING("PING");

    public final String name;

    HttpMethod(String name) {
        this.name = name;
    }

    /**
     * The method of this name in any letter case, or null.
     */
    public static HttpMethod fromName(String name) {
        for (HttpMethod method : values()) {
            if (method.name.equalsIgnoreCase(name)) {
                return method;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    /**
     * The text that starts a request line of this method.
     */
    public String getValue() {
        return name + " ";
    }
}

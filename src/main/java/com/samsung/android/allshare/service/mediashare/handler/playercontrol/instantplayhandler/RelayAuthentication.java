/*
 * Holds one optional relay authentication setting. All three fields stay null until
 * setAuthenticationHeader stores a header field name and value and sets the type to HTTP_HEADER.
 * The getters return these values as stored.
 */
package com.samsung.android.allshare.service.mediashare.handler.playercontrol.instantplayhandler;

public class RelayAuthentication {
    public static String HTTP_HEADER = "HTTP_HEADER";
    private String mHeader = null;
    private String mToken = null;
    private String mType = null;

    public RelayAuthentication() {
        this.mType = null;
        this.mHeader = null;
        this.mToken = null;
    }

    public void setAuthenticationHeader(String field, String value) {
        this.mType = HTTP_HEADER;
        this.mHeader = field;
        this.mToken = value;
    }

    public String getType() {
        return this.mType;
    }

    public String getHeader() {
        return this.mHeader;
    }

    public String getToken() {
        return this.mToken;
    }
}

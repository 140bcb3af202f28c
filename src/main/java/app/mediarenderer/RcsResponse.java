/*
 * Holds one renderer response with volume, mute, URI, metadata and transport status, plus request
 * id, error code and action. Lombok adds getters. Every field except udn has a setter, and udn is
 * set only through the constructor.
 */
package app.mediarenderer;

import allshare.error.ErrorCode;

import lombok.EqualsAndHashCode;
import lombok.Getter;

// Field order drives the generated equals/hashCode.
@Getter
@EqualsAndHashCode
public class RcsResponse {
    public String udn;
    public boolean mute;
    public int volume;
    public String uri;
    public String metaData;
    public String transportStatus;
    public int requestId;
    public ErrorCode errorCode;
    public String action;

    /**
     * The other fields start at their defaults: mute is false, volume and requestId are 0, and
     * references are null.
     */
    public RcsResponse(String udn){
        this.udn = udn;
    }

    public void setAction(String action)
    {
        this.action = action;
    }

    public void setUri(String uri)
    {
        this.uri = uri;
    }

    public void setMetaData(String metaData)
    {
        this.metaData = metaData;
    }

    public void setTransportStatus(String transportStatus)
    {
        this.transportStatus = transportStatus;
    }

    public void setErrorCode(ErrorCode errorCode)
    {
        this.errorCode = errorCode;
    }

    public void setMute(boolean mute)
    {
        this.mute = mute;
    }

    public void setRequestId(int requestId)
    {
        this.requestId = requestId;
    }

    public void setVolume(int volume)
    {
        this.volume = volume;
    }

    /**
     * Leaves out udn, uri, metadata and transport status.
     */
    public String toString()
    {
        return "RCSResponse action[" + this.action + "] requestID[" + this.requestId + "] volume[" + this.volume + "] isMute[" + this.mute + "] errorCode[" + this.errorCode + "]";
    }
}

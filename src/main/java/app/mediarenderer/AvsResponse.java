/*
 * Holds one renderer response: position, player state, transport status and detail, metadata,
 * session and request ids, error code, action and duration. Lombok adds getters for all fields.
 * uri, position and status have no setters and are set through the constructors.
 */
package app.mediarenderer;

import allshare.error.ErrorCode;
import dalvafen.PlayerState;

import lombok.EqualsAndHashCode;
import lombok.Getter;

// Field order drives the generated equals/hashCode.
@Getter
@EqualsAndHashCode
public class AvsResponse {
    public String uri;
    public int position;
    public String udn;
    public String filePath;
    public PlayerState status;
    public String transportStatus;
    public String transportDetail;
    public String sessionId;
    public String metaData;
    public int requestId;
    public ErrorCode errorCode;
    public String action;
    public String duration;

    public AvsResponse(String uri, int position, PlayerState status)
    {
        this.uri = uri;
        this.position = position;
        this.status = status;
    }

    /**
     * An unknown position is marked with -1 and the state with PlayerState.UNKNOWN.
     */
    public AvsResponse(String uri){
        this.uri = uri;
        this.position = -1;
        this.status = PlayerState.UNKNOWN;
    }

    /**
     * Leaves every field at its default: position and requestId are 0, while status and all other
     * references are null.
     */
    public AvsResponse(){
    }


    /**
     * Prints only action, request id, position and error code; uri, udn and state are left out.
     */
    public String toString()
    {
        return "AVSResponse action[" + this.action + "] requestID[" + this.requestId + "] position[" + this.position + "] errorCode[" + this.errorCode +"]";
    }

    public void setAction(String action)
    {
        this.action = action;
    }

    public void setMetaData(String metaData)
    {
        this.metaData = metaData;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public void setUdn(String udn)
    {
        this.udn = udn;
    }

    public void setDuration(String duration)
    {
        this.duration = duration;
    }

    public void setErrorCode(ErrorCode errorCode)
    {
        this.errorCode = errorCode;
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public void setRequestId(int requestId)
    {
        this.requestId = requestId;
    }

    public void setTransportStatus(String transportStatus)
    {
        this.transportStatus = transportStatus;
    }

    public void setTransportDetail(String transportDetail) {
        this.transportDetail = transportDetail;
    }
}

/*
 * Holds the fields of one response as public members, with Lombok generating accessors and
 * equality. toString prints only the action, request id, tbssid and error code.
 */
package app.model;

import allshare.error.ErrorCode;

import lombok.Data;

/**
 * The class that contains a response.
 * 
 */
@Data
public class AvsResponse {
	public String message;
	public String tbssid;
	public String statusText;
	public String extra;
	public String description;
	public int requestId;
	public ErrorCode errorCode;
	public String action;

	@Override
	public String toString() {
		return "AVSResponse action[" + action + "] requestID[" + requestId + "] tBSSID[" + tbssid + "] errorCode["
				+ errorCode + "]";
	}
}

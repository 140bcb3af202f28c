/*
 * Tracks one pending request until its reply arrives: a caller sets the action, object id and
 * request id, then blocks in waitResponse while another thread fills in the response and error
 * code and calls signalResponse. Both sides synchronize on lock, and responded is the wakeup
 * condition, so a signal that lands before the wait begins is not lost. Afterwards
 * hasWrongResponse and isTimedOut judge the outcome.
 */
package actions;

import java.util.Timer;

import app.support.Logger;

import allshare.error.ErrorCode;

public class ActionResponseMonitor {
	public		static	final	Logger		LOG	=	Logger.getLogger("ActionResponseMonitor", "MEDIASHARE");

	public	final	Object		lock			=	new Object();

	public				Object		response		=	null;
	public				String		action			=	null;
	public	 			String		objectId		= 	null;
	public				int			requestId		=	0;
	/**
	 * Starts as an invalid code, so hasWrongResponse reports failure until a success code is
	 * explicitly set.
	 */
	public				ErrorCode	errorCode	=	ErrorCode.AS_INVALID_CODE;
	public				boolean		unknownError	=	false;
	public				boolean		responded		=	false;
	public				boolean		cancelled		=	false;
	public				Timer		timer			=	null;
	
	public ErrorCode getErrorCode() { return errorCode; }
	public int getRequestId() { return requestId; }
	public Object getResponse() { return response; }
	public boolean hasWrongResponse(){
		if (errorCode != ErrorCode.AS_SUCCESS) {
			LOG.warn("hasWrongResponse",toString());  
			return true;
		}
		
		if (response == null) {
			LOG.warn("hasWrongResponse","response is null");
			return true; 
		}

		if (unknownError) {
			LOG.warn("hasWrongResponse","isUnknowError");   
			return true; 
		}

		return false;
	}
	public boolean isUnknownError() 		{ return unknownError; }
	/**
	 * True whenever no signal arrived, whether the wait ran out or was interrupted.
	 */
	public boolean isTimedOut() { return !responded; }
	
	public void signalResponse() {
		synchronized (lock) {
			responded = true;
			lock.notify();
		}
	}
	
	public void setAction(String action) { this.action=action;}
	public void setObjectId(String id) { this.objectId=id;}
	public void setErrorCode(ErrorCode errorCode) { this.errorCode=errorCode;}
	public void setCancelled(boolean flag) { this.cancelled=flag;}
	public void setRequestId(int id) { this.requestId=id;}
	public void setResponse(Object response) { this.response=response;}
	public void setUnknownError(boolean flag) { this.unknownError=flag;}

	public boolean matchesAction(String action) {
		if (this.action == null || action == null) {
			return false;
		}
		// a pending "Play" is also answered by "SetAVTransportURI"
		if (this.action.equals("Play") && action.equals("SetAVTransportURI")){
			return true;
		}
		return (this.action.equals(action)) ? true : false;
	}

	public boolean matchesObjectId(String objectId) {
		if ((this.objectId != null) && (objectId != null)) { 
			return (this.objectId.equals(objectId)) ? true : false;
		} else { 
			return false;
		}
	}	
	
	public boolean waitResponse(long timeout) {
		if (responded) {
			return true;
		}
		synchronized (lock) {
			long deadline = System.currentTimeMillis() + timeout;
			try {
				// Rechecking responded after each wakeup keeps a spurious wakeup from ending the
				// wait early.
				while (!responded) {
					// A timeout of 0 means no deadline, since wait(0) blocks until notified; e.g.
					// timeout 3000 with 1200 ms already elapsed waits 1800 ms more.
					long remaining = (timeout == 0) ? 0 : deadline - System.currentTimeMillis();
					if (timeout != 0 && remaining <= 0) {
						break;
					}
					lock.wait(remaining);
				}
			} catch (InterruptedException e) {
				// An interrupt ends the wait, and the result then reflects whatever responded
				// holds at that point.
				LOG.errorWithThrowable("waitResponse", "InterruptedException : ", e);
			}
		}
		return responded;
	}

	@Override
	public String toString() {
		return "ActionResponseMonitor action[" + action + "] requestID[" + requestId + "] errorCode[" + errorCode + "]";
	}
}

/*
 * Owns one static SubscribeHandler. initialize creates it and throws if one already exists.
 * terminate shuts it down and clears the reference, so initialize can run again afterwards.
 */
package app.subscribe;

import com.samsung.android.upnp.common.ErrorException;

import allshare.error.ErrorCode;

import app.support.Logger;

public abstract class CdEventApi {

	public static final Logger logger = Logger.create2("CdEventApi", "UPNP");
	public static SubscribeHandler subscribeHandler;

	public static void initialize() throws ErrorException {
		if (subscribeHandler != null) {
			logger.errorAndStore("initialize", "CdEventApi already initialized!");
			throw new ErrorException(ErrorCode.AS_CDC_ALREADY_INITIALIZED);
		}
		subscribeHandler = new SubscribeHandler();
	}

	public static void terminate() {
		if (subscribeHandler != null) {
			subscribeHandler.shutdown();
			subscribeHandler = null;
		} else {
			// A second terminate only logs; it does not throw.
			logger.errorAndStore("terminate", "DalteTo not initialized!");
		}
	}
}

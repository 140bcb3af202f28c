/*
 * Holds one process-wide RequestManager. initialize creates it and throws
 * AS_CDC_ALREADY_INITIALIZED if one already exists; terminate resets it and drops it, and only
 * logs if none exists.
 */
package dalteto;

import allshare.error.ErrorCode;

import app.support.Logger;

import com.samsung.android.upnp.common.ErrorException;

public abstract class DalteToApi {
	public static RequestManager instance;
	public static final Logger logger = Logger.create("DalteToApi", "UPNP");

	public static void initialize() throws ErrorException {
		if (instance != null) {
			logger.errorAndStore("initialize", "DalteToApi already initialized!");
			throw new ErrorException(ErrorCode.AS_CDC_ALREADY_INITIALIZED);
		}
		instance = new RequestManager();
	}

	public static void terminate() {
		if (instance == null) {
			logger.errorAndStore("terminate", "DalteTo not initialized!");
			return;
		}
		// reset runs before the field is cleared, so every listener the manager holds is
		// unregistered first.
		instance.reset();
		instance = null;
		logger.info("terminate", "CD Api terminated");
	}
}

package app.model;

/**
 * The Enum of the content source
 */
public enum ContentSource {
	/** Local resource */
	LOCAL, //< LOCAL
	/** Relay resource */
	RELAY, //< RELAY
	/** Web resource */
	WEB, //< WEB
	/** DMS content resource */
	DMS_CONTENT, //< DMS_CONTENT
	/** None resource */
	NONE //< NONE
}

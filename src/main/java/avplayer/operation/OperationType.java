/*
 * Lists the operation kinds and maps incoming action strings onto them. allTypes returns a new
 * array of all fifteen constants in declaration order. fromAction groups action names by the
 * operation that serves them and returns Other for anything unmatched.
 */
package avplayer.operation;

public enum OperationType {

	AvControl,
	ControlCaption,
	GetAspectRatio,
	GetCaptionState,
	Other,
	Move360View,
	NextPlay,
	Origin360View,
	PlayLocalContent,
	RcsControl,
	RequestState,
	SetAspectRatio,
	SetNextTransportUri,
	SkipDynamicBuffering,
	Zoom360View;

	public static OperationType[] allTypes() {
		return new OperationType[] {AvControl,
				ControlCaption,
				GetAspectRatio,
				GetCaptionState,
				Other,
				Move360View,
				NextPlay,
				Origin360View,
				PlayLocalContent,
				RcsControl,
				RequestState,
				SetAspectRatio,
				SetNextTransportUri,
				SkipDynamicBuffering,
				Zoom360View};
	}

	/**
	 * A null name throws NullPointerException from the string switch; e.g. the get-mute action
	 * maps to RcsControl, while an unlisted name falls through to Other.
	 */
	public static OperationType fromAction(String actionName) {
		switch(actionName) {
		case "com.sec.android.allshare.action.ACTION_AV_PLAYER_RESUME":
		case "com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_GET_MEDIA_INFO":
		case "com.sec.android.allshare.action.ACTION_AV_PLAYER_SEEK":
		case "com.sec.android.allshare.action.ACTION_AV_PLAYER_STOP":
		case "com.sec.android.allshare.action.ACTION_AV_PLAYER_PAUSE":
		case "com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_PLAY_POSITION": {
			return AvControl;
		}
		case "com.sec.android.allshare.action.ACTION_AV_PLAYER_PLAY_LOCAL_CONTENS_URI":
		case "com.sec.android.allshare.action.ACTION_AV_PLAYER_PLAY_LOCAL_CONTENS_FILEPATH_WITH_METADATA": {
			return PlayLocalContent;
		}
		case "com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_SET_MUTE":
		case "com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_GET_VOLUME":
		case "com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_GET_MUTE":
		case "com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_SET_VOLUME": {
			return RcsControl;
		}
		case "com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_GET_PLAYER_STATE": {
			return RequestState;
		}
		// Unlike the other cases, this one has no package prefix, so only that bare string
		// matches.
		case "ACTION_AV_PLAYER_PREPARE": {
			return SetNextTransportUri;
		}
		}

		return Other;
	}
}

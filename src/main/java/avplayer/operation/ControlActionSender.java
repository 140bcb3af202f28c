/*
 * Turns each player control request into one operation built by the registry. Every send method
 * asks the registry for a fresh operation of a fixed type, packs the renderer id and the call's
 * own values into that command's argument object, and runs it with the request. No state is kept
 * between calls besides the shared registry. An ErrorException, such as the one the registry
 * throws when no factory is registered for a type, is printed and swallowed, so callers get no
 * return value or exception to check.
 */
package avplayer.operation;

import android.os.Bundle;

import com.samsung.android.upnp.common.ErrorException;

import app.allshare.handler.AVPlayerActionRequest;
import app.mediashare.command.ControlCaptionCommand;
import app.mediashare.command.GetAspectRatioCommand;
import app.mediashare.command.GetCaptionStateCommand;
import app.mediashare.command.Move360ViewCommand;
import app.mediashare.command.NextPlayCommand;
import app.mediashare.command.Origin360ViewCommand;
import app.mediashare.command.SetAspectRatioCommand;
import app.mediashare.command.SkipDynamicBufferCommand;
import app.mediashare.command.Zoom360ViewCommand;

public class ControlActionSender {

	/**
	 * Shared source of operations; each send call gets a newly built instance from it rather than
	 * reusing one.
	 */
	public final OperationRegistry registry;

	public ControlActionSender(OperationRegistry registry) {
		this.registry = registry;
	}

	/**
	 * Caption control carries the full media description along with the caption fields; all eight
	 * strings go to the argument object in the order received.
	 */
	public void sendCaptionControl(AVPlayerActionRequest actionRequest, String dmrUDN, String uri, String metadata, String title, String description, String thumbUri, String captionExtra, String captionUri) {
		try {
			Operation operation = this.registry.createOperation(OperationType.ControlCaption);
			ControlCaptionCommand.ControlCaptionArgs args = new ControlCaptionCommand.ControlCaptionArgs(dmrUDN, uri, metadata, title, description, thumbUri, captionExtra, captionUri);
			// The argument object is passed in the callback position of execute, so the command
			// gets its inputs from there.
			operation.execute(actionRequest, args);
		}
		catch(ErrorException e) {
			// On failure the trace is printed and the method returns normally; nothing reaches the
			// caller.
			e.printStackTrace();
		}
	}

	public void sendGetAspectRatio(AVPlayerActionRequest actionRequest, String dmrUDN) {
		try {
			Operation operation = this.registry.createOperation(OperationType.GetAspectRatio);
			GetAspectRatioCommand.GetAspectRatioArgs args = new GetAspectRatioCommand.GetAspectRatioArgs(dmrUDN);
			operation.execute(actionRequest, args);
		}
		catch(ErrorException e1) {
			e1.printStackTrace();
		}
	}

	public void sendGetCaptionState(AVPlayerActionRequest actionRequest, String dmrUDN) {
		try {
			Operation operation = this.registry.createOperation(OperationType.GetCaptionState);
			GetCaptionStateCommand.GetCaptionStateArgs args = new GetCaptionStateCommand.GetCaptionStateArgs(dmrUDN);
			operation.execute(actionRequest, args);
		}
		catch(ErrorException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Latitude and longitude are passed through unchanged as floats, with no range check at this
	 * layer.
	 */
	public void sendMove360View(AVPlayerActionRequest actionRequest, String dmrUDN, float latitude, float longtitude) {
		try {
			Operation operation = this.registry.createOperation(OperationType.Move360View);
			Move360ViewCommand.Move360ViewArgs args = new Move360ViewCommand.Move360ViewArgs(dmrUDN, latitude, longtitude);
			operation.execute(actionRequest, args);
		}
		catch(ErrorException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The play bundle comes before the renderer id in this method's parameters but after it in the
	 * argument constructor, so take care when editing either order.
	 */
	public void sendNextPlay(AVPlayerActionRequest actionReqeust, Bundle playRequest, String dmrUDN) {
		try {
			Operation operation = this.registry.createOperation(OperationType.NextPlay);
			NextPlayCommand.NextPlayArgs args = new NextPlayCommand.NextPlayArgs(dmrUDN, playRequest);
			operation.execute(actionReqeust, args);
		}
		catch(ErrorException e) {
			e.printStackTrace();
		}
	}

	public void sendOrigin360View(AVPlayerActionRequest actionRequest, String dmrUDN) {
		try {
			Operation operation = this.registry.createOperation(OperationType.Origin360View);
			Origin360ViewCommand.Origin360ViewArgs args = new Origin360ViewCommand.Origin360ViewArgs(dmrUDN);
			operation.execute(actionRequest, args);
		}
		catch(ErrorException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The aspect ratio string is forwarded as given, with no validation here.
	 */
	public void sendSetAspectRatio(AVPlayerActionRequest reqeust, String dmrUDN, String aspectRatio) {
		try {
			Operation operation = this.registry.createOperation(OperationType.SetAspectRatio);
			SetAspectRatioCommand.SetAspectRatioArgs args = new SetAspectRatioCommand.SetAspectRatioArgs(dmrUDN, aspectRatio);
			operation.execute(reqeust, args);
		}
		catch(ErrorException e1) {
			e1.printStackTrace();
		}
	}

	public void sendSkipDynamicBuffering(AVPlayerActionRequest actionRequest, String dmrUDN) {
		try {
			Operation operation = this.registry.createOperation(OperationType.SkipDynamicBuffering);
			SkipDynamicBufferCommand.SkipDynamicBufferArgs args = new SkipDynamicBufferCommand.SkipDynamicBufferArgs(dmrUDN);
			operation.execute(actionRequest, args);
		}
		catch(ErrorException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Zoom level is forwarded as received, with no range check here.
	 */
	public void sendZoom360View(AVPlayerActionRequest actionRequest, String dmrUDN, float zoomLevel) {
		try {
			Operation operation = this.registry.createOperation(OperationType.Zoom360View);
			Zoom360ViewCommand.Zoom360ViewArgs args = new Zoom360ViewCommand.Zoom360ViewArgs(dmrUDN, zoomLevel);
			operation.execute(actionRequest, args);
		}
		catch(ErrorException e) {
			e.printStackTrace();
		}
	}
}

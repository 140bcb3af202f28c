/*
 * Maps each operation type to a factory that builds a fresh action object bound to the handler
 * given at construction. The map is filled once by the constructor and is not changed afterwards
 * by this code. createOperation looks a type up, throws an invalid-parameter ErrorException when
 * no factory is found, and casts the built object to Operation. Fourteen of the fifteen types are
 * registered; Other has no entry.
 */
package avplayer.operation;

import com.samsung.android.upnp.common.ErrorException;

import java.util.HashMap;
import java.util.Map;

import allshare.error.ErrorCode;
import app.allshare.handler.AVPlayerAsyncActionHandler;

import app.mediashare.command.ControlCaptionCommand;
import app.mediashare.command.GetAspectRatioCommand;
import app.mediashare.command.GetCaptionStateCommand;
import app.mediashare.command.Move360ViewCommand;
import app.mediashare.command.NextPlayCommand;
import app.mediashare.command.Origin360ViewCommand;
import app.mediashare.command.SetAspectRatioCommand;
import app.mediashare.command.SkipDynamicBufferCommand;
import app.mediashare.command.Zoom360ViewCommand;

import renderer.action.TransportControlAction;
import renderer.action.PlayLocalContentAction;
import renderer.action.RcsControlAction;
import renderer.action.PlayerStateAction;
import renderer.action.SetNextTransportUriAction;

public class OperationRegistry {

	/**
	 * Keyed by OperationType and valued by OperationFactory; it uses raw types, so the casts in
	 * createOperation are what enforce this.
	 */
	public final Map factories;
	public final AVPlayerAsyncActionHandler context;

	{
		// The instance initializer runs before the constructor body, so the map exists when
		// registerFactories fills it.
		factories = new HashMap();
	}

	public OperationRegistry(AVPlayerAsyncActionHandler context) {
		this.context = context;
		registerFactories();
	}

	/**
	 * Each call builds a new object; e.g. two calls for Zoom360View give two distinct
	 * Zoom360ViewCommand instances.
	 */
	public Operation createOperation(OperationType operationType) throws ErrorException {
		OperationFactory factory = (OperationFactory)factories.get(operationType);
		// OperationType.Other has no factory, so it always ends here, as does a null type.
		if(factory == null) {
			throw new ErrorException(ErrorCode.AS_MRCP_INVALID_PARAM);
		}

		// The cast throws ClassCastException if a factory returns something that is not an
		// Operation.
		return (Operation)factory.create(context);
	}

	/**
	 * Registers fourteen types, one factory each; put replaces any earlier entry, so a second call
	 * leaves the same mapping with new factory objects.
	 */
	public final void registerFactories() {
		// Six player actions, among them resume, seek and stop, share this one transport factory
		// via OperationType.fromAction.
		factories.put(OperationType.AvControl, new OperationFactory() {
			public Object create(AVPlayerAsyncActionHandler context) {
				return new TransportControlAction(context);
			}
		});
		factories.put(OperationType.ControlCaption, new OperationFactory() {
			public Object create(AVPlayerAsyncActionHandler context) {
				return new ControlCaptionCommand(context);
			}
		});
		factories.put(OperationType.GetAspectRatio, new OperationFactory() {
			public Object create(AVPlayerAsyncActionHandler context) {
				return new GetAspectRatioCommand(context);
			}
		});
		factories.put(OperationType.GetCaptionState, new OperationFactory() {
			public Object create(AVPlayerAsyncActionHandler context) {
				return new GetCaptionStateCommand(context);
			}
		});
		factories.put(OperationType.Move360View, new OperationFactory() {
			public Object create(AVPlayerAsyncActionHandler context) {
				return new Move360ViewCommand(context);
			}
		});
		factories.put(OperationType.NextPlay, new OperationFactory() {
			public Object create(AVPlayerAsyncActionHandler context) {
				return new NextPlayCommand(context);
			}
		});
		factories.put(OperationType.Origin360View, new OperationFactory() {
			public Object create(AVPlayerAsyncActionHandler context) {
				return new Origin360ViewCommand(context);
			}
		});
		factories.put(OperationType.PlayLocalContent, new OperationFactory() {
			public Object create(AVPlayerAsyncActionHandler context) {
				return new PlayLocalContentAction(context);
			}
		});
		factories.put(OperationType.RcsControl, new OperationFactory() {
			public Object create(AVPlayerAsyncActionHandler context) {
				return new RcsControlAction(context);
			}
		});
		factories.put(OperationType.RequestState, new OperationFactory() {
			public Object create(AVPlayerAsyncActionHandler context) {
				return new PlayerStateAction(context);
			}
		});
		factories.put(OperationType.SetAspectRatio, new OperationFactory() {
			public Object create(AVPlayerAsyncActionHandler context) {
				return new SetAspectRatioCommand(context);
			}
		});
		factories.put(OperationType.SetNextTransportUri, new OperationFactory() {
			public Object create(AVPlayerAsyncActionHandler context) {
				return new SetNextTransportUriAction(context);
			}
		});
		factories.put(OperationType.SkipDynamicBuffering, new OperationFactory() {
			public Object create(AVPlayerAsyncActionHandler context) {
				return new SkipDynamicBufferCommand(context);
			}
		});
		factories.put(OperationType.Zoom360View, new OperationFactory() {
			public Object create(AVPlayerAsyncActionHandler context) {
				return new Zoom360ViewCommand(context);
			}
		});
	}

	/**
	 * Returns Object rather than Operation, so the type check is deferred to createOperation.
	 */
	public static interface OperationFactory {
		public abstract Object create(AVPlayerAsyncActionHandler context);
	}
}

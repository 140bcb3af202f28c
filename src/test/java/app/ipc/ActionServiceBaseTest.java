/*
 * Robolectric tests that bind a minimal ActionServiceBase and reach it only through ISubscriber's
 * generated Stub.Proxy, so every call and message is parcelled as it would be for a client in
 * another process. bind() creates the service, binds it with the subscribe action and wraps the
 * returned binder in the proxy; unbind() destroys the service after each test. The tests cover an
 * async request answered through the client's Messenger, sync requests including an unknown action
 * ID, and published events reaching global and per-device subscribers while a subscriber whose
 * Messenger is dead gets dropped. The static handled field lets EchoAsync pass the request it saw
 * back to the test, and the message() and await() helpers build client messages and pump the main
 * looper.
 */
package app.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.Parcel;

import com.sec.android.allshare.iface.CVMessage;
import com.sec.android.allshare.iface.ISubscriber;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import app.events.DeviceNameReceiver;
import app.events.SystemEventMonitor;
import service.action.AsyncActionHandler;
import service.action.SyncActionHandler;
import service.base.ActionContext;
import service.base.BaseAction;

/** A client's requests and subscriptions, sent through the generated ISubscriber proxy. */
@RunWith(RobolectricTestRunner.class)
public class ActionServiceBaseTest {
    /**
     * Intent action passed to onBind.
     */
    static final String BIND = "com.samsung.android.allshare.framework.SUBSCRIBE_SERVICE";
    /**
     * Event ID treated as a per-device subscription, matched on the subscriber's BUNDLE_STRING_ID.
     */
    static final String DEVICE = "com.sec.android.allshare.event.EVENT_DEVICE_SUBSCRIBE";
    /**
     * Written by EchoAsync's request and read by the test once the reply has arrived; it is reset
     * before each test.
     */
    static CVMessage handled;

    /** The service with one async and one sync handler, each echoing the request's bundle. */
    public static class TestService extends ActionServiceBase {
        /**
         * proxy.getServiceVersion() is expected to return this name.
         */
        @Override public String getServiceName() { return "test-version"; }
        @Override public String getCaptionFilePath(String uri) { return null; }
        @Override public void initActionHandlers() { }
        @Override public EnumSet getActionTypes() { return EnumSet.of(SystemEventMonitor.EventSource.SCREEN); }
        @Override public List getDiscoveryFilters() { return Collections.emptyList(); }
        @Override public void onServiceStarted() { }
        @Override public void onServiceFinalized() { }
        @Override public void onServiceReady() { }
        @Override public void onServiceStopping() { }
        @Override public void onServiceStateChanged(boolean running) { }

        @Override public DeviceNameReceiver createStateReceiver() {
            return new DeviceNameReceiver(false) {
                @Override public void onDeviceNameChanged(String name) { }
            };
        }

        @Override public BaseAction[] getActionHandlers() {
            // Only these two handlers register action names, TEST_ASYNC and TEST_SYNC, so any
            // other action ID counts as unknown.
            return new BaseAction[]{new EchoAsync(this), new EchoSync(this)};
        }
    }

    /**
     * Its request records the incoming message in handled, then sends that message's bundle back
     * as the response.
     */
    static class EchoAsync extends AsyncActionHandler {
        EchoAsync(ActionContext context) { super(context); }
        @Override public void addActions() { addActionName("TEST_ASYNC"); }

        @Override public ActionRequest createRequest() {
            return new ActionRequest(this) {
                @Override public void process(CVMessage request) {
                    handled = request;
                    sendResponse(request.getBundle());
                }
            };
        }
    }

    static class EchoSync extends SyncActionHandler {
        EchoSync(ActionContext context) { super(context); }
        @Override public void addActions() { addActionName("TEST_SYNC"); }
        @Override public CVMessage processRequest(CVMessage request) {
            // Replies with the same action ID and bundle; the test expects the service to return
            // this as message type 3.
            return createMessage(request.getActionID(), request.getBundle());
        }
    }

    ServiceController<TestService> controller;
    ISubscriber proxy;

    @Before
    public void bind() throws Exception {
        // Cleared so that a request handled in an earlier test cannot satisfy this test's
        // assertions.
        handled = null;
        controller = Robolectric.buildService(TestService.class).create();
        IBinder binder = controller.get().onBind(new Intent(BIND));
        // The proxy parcels every call, as it does for a client in another process.
        Constructor<?> proxyClass = Class.forName(ISubscriber.class.getName() + "$Stub$Proxy")
                .getDeclaredConstructor(IBinder.class);
        // The generated Proxy is a private nested class, so its constructor has to be made
        // accessible before newInstance.
        proxyClass.setAccessible(true);
        proxy = (ISubscriber) proxyClass.newInstance(binder);
    }

    @After
    public void unbind() {
        controller.destroy();
    }

    @Test
    public void asyncRequestReachesItsHandlerAndTheReplyTheClientMessenger() throws Exception {
        assertEquals("test-version", proxy.getServiceVersion());
        LinkedBlockingQueue<Bundle> client = new LinkedBlockingQueue<>();
        // A type 2 request; its reply is expected as type 3 with the same message ID and action
        // ID.
        CVMessage request = message(2, "TEST_ASYNC", "value", client);
        request.setMsgID(42L);

        assertTrue(proxy.requestCVAsync("1", request));
        // The service delivers the reply CVMessage under "RES_MSG_KEY" in the Messenger message's
        // data.
        CVMessage reply = await(client).getParcelable("RES_MSG_KEY");

        assertEquals(2, handled.getMsgType());
        assertEquals("TEST_ASYNC", handled.getActionID());
        assertEquals(42L, handled.getMsgID());
        assertEquals("value", handled.getBundle().getString("BUNDLE_STRING_ID"));
        // The client's Messenger survives parcelling, so the handler can answer the original
        // client.
        assertEquals(request.getMessenger(), handled.getMessenger());
        assertEquals(3, reply.getMsgType());
        assertEquals(42L, reply.getMsgID());
        assertEquals("TEST_ASYNC", reply.getActionID());
        assertEquals("value", reply.getBundle().getString("BUNDLE_STRING_ID"));
    }

    @Test
    public void syncRequestIsAnsweredAndAnUnknownOneGetsTypeOne() throws Exception {
        // A sync request needs no Messenger, because the reply is returned from the call itself.
        CVMessage reply = proxy.requestCVSync("1", message(2, "TEST_SYNC", "value", null));
        assertEquals(3, reply.getMsgType());
        assertEquals("value", reply.getBundle().getString("BUNDLE_STRING_ID"));

        CVMessage unknown = proxy.requestCVSync("1", message(2, "NO_SUCH_ACTION", "value", null));
        // An unknown action gets a type 1 reply with an empty bundle when sync, and false when
        // async.
        assertEquals(1, unknown.getMsgType());
        assertTrue(unknown.getBundle().isEmpty());
        assertTrue(!proxy.requestCVAsync("1", message(2, "NO_SUCH_ACTION", "value", null)));
    }

    @Test
    public void eventsReachTheirSubscribersAndDeadMessengersAreDropped() throws Exception {
        LinkedBlockingQueue<Bundle> global = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<Bundle> device = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<Bundle> otherDevice = new LinkedBlockingQueue<>();
        proxy.subscribeEvent("1", message(0, "EVT_GLOBAL", null, global));
        proxy.subscribeEvent("1", message(0, DEVICE, "dev1", device));
        proxy.subscribeEvent("1", message(0, DEVICE, "dev2", otherDevice));
        // Its Messenger wraps a Binder that throws DeadObjectException on every transaction, so
        // any delivery to it fails.
        CVMessage dead = message(0, "EVT_GLOBAL", null, null);
        dead.setMessenger(new Messenger(new Binder() {
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws DeadObjectException {
                throw new DeadObjectException();
            }
        }));
        proxy.subscribeEvent("1", dead);
        // Both global subscriptions count, the live one and the dead one; the two device
        // subscriptions are kept apart.
        assertEquals(2, controller.get().subscriberManager.getGlobalSubscribers("EVT_GLOBAL").size());

        Bundle globalEvent = new Bundle();
        globalEvent.putString("BUNDLE_STRING_CATEGORY", "com.sec.android.allshare.event.GLOBAL");
        controller.get().publishEvent("EVT_GLOBAL", globalEvent);
        Bundle deviceEvent = new Bundle();
        deviceEvent.putString("BUNDLE_STRING_CATEGORY", "com.sec.android.allshare.event.DEVICE");
        deviceEvent.putString("BUNDLE_STRING_ID", "dev1");
        // The device category plus ID dev1 should reach only the dev1 subscriber.
        controller.get().publishEvent("EVT_DEVICE", deviceEvent);

        CVMessage event = await(global).getParcelable("EVT_MSG_KEY");
        // Published events arrive as type 4 under "EVT_MSG_KEY".
        assertEquals(4, event.getMsgType());
        assertEquals("EVT_GLOBAL", event.getEventID());
        assertEquals("EVT_DEVICE", ((CVMessage) await(device).getParcelable("EVT_MSG_KEY")).getEventID());
        // One more idle flushes any delivery still pending, so an empty dev2 queue really means
        // nothing was sent to it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(otherDevice.isEmpty());
        // The failed delivery to the dead Messenger removed that subscriber, leaving one.
        assertEquals(1, controller.get().subscriberManager.getGlobalSubscribers("EVT_GLOBAL").size());
    }

    /** A request or subscription as a client builds it; its Messenger puts what it gets in the queue. */
    static CVMessage message(int type, String id, String deviceId, LinkedBlockingQueue<Bundle> client) {
        Bundle bundle = new Bundle();
        // A null deviceId still stores the key, with a null value.
        bundle.putString("BUNDLE_STRING_ID", deviceId);
        CVMessage message = new CVMessage(type, id, bundle);
        if (client != null) {
            // The handler runs on the main looper, so the queue only fills while that looper is
            // idled.
            message.setMessenger(new Messenger(new Handler(Looper.getMainLooper(), msg -> client.add(msg.getData()))));
        }
        return message;
    }

    /** The main looper runs the handlers' hops and the client's Messenger; the tasks are threads. */
    static Bundle await(LinkedBlockingQueue<Bundle> client) throws InterruptedException {
        // Up to 500 rounds of 10 ms each, about five seconds, idling the looper so Messenger
        // deliveries run while handler threads finish.
        for (int i = 0; i < 500 && client.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Bundle data = client.poll();
        assertNotNull("nothing arrived", data);
        // Without this class loader, getParcelable could not unparcel the CVMessage carried in the
        // bundle.
        data.setClassLoader(CVMessage.class.getClassLoader());
        return data;
    }
}

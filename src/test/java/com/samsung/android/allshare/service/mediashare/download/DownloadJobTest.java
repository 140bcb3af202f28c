/*
 * Drives downloads end to end: each test sends a download request through the ISubscriber binder
 * of ServiceManager, and its download manager fetches the items from an HttpServer on loopback
 * into a temporary storage folder. setUp runs in a fixed order. The contexts are registered and
 * the server started before base is built. The storage path and its StatFs figures are set before
 * anything is bound. DownloadService is registered for binding before ServiceManager is created.
 * Tests then poll the shared DownloadItemList, the written files, the posted notifications and, in
 * two cases, DownloadActivity's list, dialog and menu.
 */
package com.samsung.android.allshare.service.mediashare.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;


import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.allshare.service.mediashare.R;
import com.samsung.android.allshare.service.mediashare.ServiceManager;
import com.samsung.android.allshare.service.mediashare.download.ui.DownloadActivity;
import com.sec.android.allshare.iface.CVMessage;
import com.sec.android.allshare.iface.ISubscriber;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Download requests through the service's handler, fetched from a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {
    /**
     * Bodies served at /photo (11 bytes), /movie (28 bytes) and /movie.smi; tests compare the
     * written files against them byte for byte.
     */
    static final byte[] PHOTO = "photo bytes".getBytes();
    static final byte[] MOVIE = "movie bytes, a little longer".getBytes();
    static final byte[] CAPTION = "<SAMI></SAMI>".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    HttpServer server;
    String base;
    File storage;
    DownloadManager manager;
    ServiceController<DownloadService> service;
    ServiceController<ServiceManager> serviceManager;
    ISubscriber subscriber;
    /**
     * Holds back the GET body of /slow until counted down; tearDown counts it down so a server
     * thread still blocked in await is released.
     */
    final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which base reads from the bound address once
        // the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/photo", PHOTO, null);
        // /movie carries a CaptionInfo.sec header naming /movie.smi, so the video request also
        // leads to a caption download.
        serve("/movie", MOVIE, "/movie.smi");
        serve("/movie.smi", CAPTION, null);
        server.createContext("/slow", exchange -> {
            // A HEAD request is answered at once with the length and no body, so only the GET
            // blocks.
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(PHOTO.length));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                return;
            }
            // Headers and a flush go out before the wait, so the transfer has begun and the item
            // stays IN_PROGRESS until release is counted down.
            exchange.sendResponseHeaders(200, PHOTO.length);
            exchange.getResponseBody().flush();
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(PHOTO);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        Application app = RuntimeEnvironment.getApplication();
        storage = new File(folder.getRoot(), "Nearby");
        // Points the download destination at the temporary folder; the assertions look for files
        // directly inside storage.
        Settings.System.putString(app.getContentResolver(), "NearbyDownloadTo", storage.getPath());
        // Makes StatFs queries on the storage path report 1000 free and available blocks rather
        // than none.
        ShadowStatFs.registerStats(storage, 1000, 1000, 1000);
        // The system would create DownloadService for DownloadManager's bind.
        service = Robolectric.buildService(DownloadService.class).create();
        // Any bindService for that component now receives this binder, so DownloadManager connects
        // to the service built here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.get().onBind(new Intent()));
        serviceManager = Robolectric.buildService(ServiceManager.class).create();
        // The SUBSCRIBE_SERVICE intent yields the binder on which request() calls requestCVSync.
        IBinder binder = serviceManager.get().onBind(
                new Intent("com.samsung.android.allshare.service.mediashare.SUBSCRIBE_SERVICE"));
        subscriber = ISubscriber.Stub.asInterface(binder);
        manager = ServiceManager.getDownlaodManager();
    }

    @After
    public void tearDown() {
        // Released first so a pending /slow response can finish before the looper is drained and
        // the service destroyed.
        release.countDown();
        shadowOf(Looper.getMainLooper()).idle();
        serviceManager.destroy();
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    void serve(String path, byte[] body, String caption) {
        server.createContext(path, exchange -> {
            if (caption != null) {
                // base is read when a request arrives, not when the context is created, so it is
                // already set when the caption header is added.
                exchange.getResponseHeaders().add("CaptionInfo.sec", base + caption);
            }
            boolean head = exchange.getRequestMethod().equals("HEAD");
            if (head) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            }
            // A length of -1 sends no body for HEAD; for GET the exact body length is declared.
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) {
                    out.write(body);
                }
            }
        });
    }

    static Bundle item(String type, String title, String mime, String uri) {
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_STRING_ITEM_TYPE", type);
        bundle.putString("BUNDLE_STRING_ITEM_TITLE", title);
        bundle.putString("BUNDLE_STRING_ITEM_MIMETYPE", mime);
        bundle.putParcelable("BUNDLE_PARCELABLE_ITEM_URI", Uri.parse(uri));
        return bundle;
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms each round (about five
     * seconds), then idles once more and fails the test if the condition still does not hold.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Sends ACTION_DOWNLOAD_REQUEST for the items and returns the reply's result. */
    boolean request(Bundle... items) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_STRING_DEVICE_NAME", "server");
        bundle.putParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_CONTENT_URI", new ArrayList<>(Arrays.asList(items)));
        CVMessage reply = subscriber.requestCVSync("1",
                new CVMessage(2, "com.sec.android.allshare.action.ACTION_DOWNLOAD_REQUEST", bundle));
        // The call returns with the reply's result; tests then wait for the downloads themselves
        // through the item list with await.
        return reply.getBundle().getBoolean("BUNDLE_BOOLEAN_RESULT");
    }

    Notification completeNotification() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Reads the notification posted with tag ASFDownload and id 2, whose title the tests check
        // once downloads end.
        return shadowOf(nm).getNotification("ASFDownload", 2);
    }

    @Test
    public void downloadsEachItemWithItsCaptionInTheForeground() throws Exception {
        assertTrue(request(item("ITEM_IMAGE", "photo", "image/jpeg", base + "/photo"),
                item("ITEM_VIDEO", "movie", "video/mp4", base + "/movie")));

        DownloadItemList list = manager.getDownloadItemList();
        File caption = new File(storage, "movie.smi");
        // Waits for both items to be complete and for movie.smi to exist with content before any
        // file is read.
        await(() -> list.size() == 2 && list.isComplete() && caption.exists() && caption.length() > 0);
        assertEquals(2, list.getTotalSuccessCount());
        assertArrayEquals(PHOTO, Files.readAllBytes(list.get(0).getCreatedFile().toPath()));
        // The video is expected in storage as movie.mp4, next to its caption movie.smi.
        assertArrayEquals(MOVIE, Files.readAllBytes(new File(storage, "movie.mp4").toPath()));
        assertArrayEquals(CAPTION, Files.readAllBytes(caption.toPath()));
        assertEquals("File downloaded", completeNotification().extras.getString(Notification.EXTRA_TITLE));
        // The service must have been put in the foreground with a notification during the run.
        assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);
    }

    @Test
    public void aDownloadWhoseFileWentMissingIsDeletedFromTheTotals() throws Exception {
        assertTrue(request(item("ITEM_IMAGE", "photo", "image/jpeg", base + "/photo"),
                item("ITEM_VIDEO", "movie", "video/mp4", base + "/movie")));
        DownloadItemList list = manager.getDownloadItemList();
        await(() -> list.size() == 2 && list.isComplete());
        // Removing the photo's file outside the list sets up a row whose file no longer exists.
        assertTrue(list.get(0).getCreatedFile().delete());

        ActivityController<DownloadActivity> screen = Robolectric.buildActivity(DownloadActivity.class).setup();
        ListView rows = screen.get().findViewById(R.id.download_item_list);
        shadowOf(rows).populateItems();
        // Clicking that first row opens a dialog; its positive button is what removes the entry.
        shadowOf(rows).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.size());
        assertEquals(0, list.getCurrentIndex());
        // With the photo removed the totals hold only the movie: one item at index 0 and 28
        // downloaded bytes.
        assertEquals(MOVIE.length, list.getDownloadedSize());
        assertEquals("1 downloaded", ((TextView) screen.get().findViewById(R.id.transferInfo_textView)).getText().toString());
        screen.pause().stop().destroy();
    }

    @Test
    public void aFailingUrlEndsFailedWithItsNotification() throws Exception {
        // No context is registered for /gone, so the server answers 404 and the item has to end
        // FAILED.
        assertTrue(request(item("ITEM_IMAGE", "gone", "image/jpeg", base + "/gone")));

        DownloadItemList list = manager.getDownloadItemList();
        await(() -> list.size() == 1 && list.isComplete() && completeNotification() != null);
        assertEquals(DownloadItem.DownloadStatus.FAILED, list.get(0).getStatus());
        assertEquals(1, list.getTotalFailedCount());
        assertEquals("Download failed", completeNotification().extras.getString(Notification.EXTRA_TITLE));
        // Nothing may remain in storage after the failure, not even a partial file.
        assertEquals(0, storage.list().length);
    }

    @Test
    public void theScreenListsItemsAndDeletesTheSelectedOne() throws Exception {
        // The reply is not asserted here; the test only needs both items listed.
        request(item("ITEM_IMAGE", "slow", "image/jpeg", base + "/slow"),
                item("ITEM_IMAGE", "photo", "image/jpeg", base + "/photo"));
        DownloadItemList list = manager.getDownloadItemList();
        // /slow keeps the first item IN_PROGRESS, so the screen opens on a list that is still
        // running.
        await(() -> list.size() == 2 && list.get(0).getStatus() == DownloadItem.DownloadStatus.IN_PROGRESS);

        ActivityController<DownloadActivity> screen = Robolectric.buildActivity(DownloadActivity.class).setup();
        DownloadActivity activity = screen.get();
        ListView rows = activity.findViewById(R.id.download_item_list);
        shadowOf(rows).populateItems();
        assertEquals(2, rows.getCount());
        assertEquals("photo", ((TextView) rows.getChildAt(1).findViewById(R.id.download_title)).getText().toString());
        // The finished photo row shows its size, 11 B for the 11-byte body.
        assertEquals("11 B", ((TextView) rows.getChildAt(1).findViewById(R.id.download_status)).getText().toString());

        // Clicking row 1 selects the photo, and the delete menu item then removes only that
        // selected row.
        shadowOf(rows).performItemClick(1);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.delete_download));
        shadowOf(rows).populateItems();
        assertEquals(1, rows.getCount());
        assertEquals(1, list.size());
        assertEquals("slow", list.get(0).getTitle());
        // Lets /slow finish so the remaining item completes before the activity is torn down.
        release.countDown();
        await(list::isComplete);
        screen.pause().stop().destroy();
    }
}

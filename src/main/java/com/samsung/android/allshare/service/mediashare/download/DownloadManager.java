/*
 * Downloads batches of files one item at a time and mirrors their state in a progress
 * notification, toasts and a bound DownloadService. addDownloadList builds DownloadItem entries on
 * a background thread and either starts a new session or appends to the running one. itemDownload
 * hands the current item to FileDownloader, and its listener moves on to the next item until the
 * list runs out, then completeNotification replaces the progress notification with a completion
 * one. Finished files go to the media scanner, and saveThumbnail attaches a thumbnail once the
 * scan reports a content URI. mLastNotiType, mIsUpdate and mNotiBuilder are shared by these paths
 * and by the broadcast receiver, which handles cancel, dismissal and locale changes.
 */
package com.samsung.android.allshare.service.mediashare.download;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.samsung.android.allshare.Item;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.service.mediashare.R;
import com.samsung.android.allshare.service.mediashare.ServiceManager;
import com.samsung.android.allshare.service.mediashare.download.ui.DownloadActivity;
import com.sec.android.allshare.iface.IBundleHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class DownloadManager {
    /**
     * Which notification was posted last: PROGRESS while items download, COMPLETE after the batch
     * ends, NONE once it has been cleared or suppressed.
     */
    public enum NotiType {
        NONE, PROGRESS, COMPLETE
    };

    /**
     * Themed wrapper around the application context, built in the constructor, used for every
     * system service, receiver, notification and toast.
     */
    private final String mTag = this.getClass().getSimpleName();
    private ServiceManager mServiceManager = null;
    private DownloadItemList mDownloadItemList = null;
    private FileDownloader mFileDownloader = null;
    private Context mContext = null;
    private NotificationManager mNotiManager = null;
    private RemoteViews mProgressView = null;
    private Notification mNotification = null;
    private Notification.Builder mNotiBuilder = null;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * posted toasts and the delayed cancel run there rather than on download or scanner threads.
     */
    private Handler mhandler = new Handler();
    /**
     * False only while the first notification of a session is built, so showNotification creates a
     * fresh builder; true afterwards, so updates reuse the builder and drop the sound.
     */
    private boolean mIsUpdate;
    /**
     * Read by the receiver on a locale change to decide which notification to redraw.
     */
    private NotiType mLastNotiType;
    /**
     * Default cap, replaced in init by 8 per megabyte of maximum heap; items whose list index
     * reaches it get no thumbnail.
     */
    private int thumbnailMax = 500;
    /**
     * Maps a scanned file path to its item so the asynchronous scan callback can find the item
     * again; synchronized because scan callbacks and download callbacks can run on different
     * threads.
     */
    private Map<String, DownloadItem> scanItems = Collections.synchronizedMap(new HashMap<String, DownloadItem>());
    private String mDeviceType;
    /**
     * Keeps the insufficient-memory toast to once per session; reset when addDownloadList starts a
     * new session.
     */
    private boolean mIsMemoryFull = false;
    private DownloadService mDownloadService = null;
    /**
     * Time of the last posted progress notification, used to rebuild it at most every 500 ms.
     */
    private long mLastUpdatedTime = 0;

    public DownloadManager(ServiceManager serviceManager) {
        mServiceManager = serviceManager;
        // Resources and notification views resolved through mContext pick up R.style.mainTheme.
        mContext = new ContextThemeWrapper(mServiceManager.getApplicationContext(), R.style.mainTheme);
        init();
    }

    /**
     * Reads the device characteristics property once and caches it in mDeviceType; any later call
     * with a non-empty cached value only checks it for "tablet". An empty property value is not
     * cached, so the property is read again on the next call.
     */
    public boolean isTablet() {
        boolean result = false;

        if (mDeviceType != null && mDeviceType.length() > 0) {
            if (mDeviceType.contains("tablet")) {
                result = true;
            }
            return result;
        }

        mDeviceType = SystemProperties.get("ro.build.characteristics");

        if (mDeviceType != null && mDeviceType.contains("tablet")) {
            result = true;
        }
        return result;
    }

    private void init() {
        mDownloadItemList = new DownloadItemList();
        mFileDownloader = new FileDownloader();

        // The same receiver object is registered for three actions, so the single
        // unregisterReceiver call in fini removes all three registrations.
        mContext.registerReceiver(mBroadcastReceiver, new IntentFilter("STOP_SERVICE"), Context.RECEIVER_NOT_EXPORTED);
        mContext.registerReceiver(mBroadcastReceiver, new IntentFilter("CANCEL_DOWNLOAD"), Context.RECEIVER_NOT_EXPORTED);
        mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED), Context.RECEIVER_NOT_EXPORTED);

        mLastNotiType = NotiType.NONE;

        // Converts the heap limit from bytes to megabytes by integer division.
        long appMaxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        // For example a 256 MB heap gives 8 * 256 = 2048 thumbnails before saveThumbnail stops
        // creating them.
        this.thumbnailMax = (int) (8 * appMaxMemory);
        DLog.d(mTag, "init", "app max memory: " + appMaxMemory + "MB");
        DLog.d(mTag, "init", "max thumbnail number: " + this.thumbnailMax);
    }

    /**
     * Tears down in order: stops the downloader, drops the item list, clears notifications,
     * releases the service lock before unbinding, and finally unregisters the receiver. Callbacks
     * that arrive later find a null mDownloadItemList.
     */
    public void fini() {
        mServiceManager = null;

        if (mFileDownloader != null) {
            mFileDownloader.terminate();
        }
        mDownloadItemList = null;

        if (mNotiManager != null) {
            mNotiManager.cancelAll();
        }

        if (mDownloadService != null) {
            mDownloadService.releaseLock();
            mContext.unbindService(mServiceConn);
            mDownloadService = null;
        }

        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Asks the server for the length with a HEAD request that bypasses any proxy, so no body is
     * fetched. getContentLength returns -1 when the length header is absent, and any exception
     * also yields -1; callers treat a negative result as unknown.
     */
    private long getFileSize(String fileUrl) {
        try {
            URL url = new URL(fileUrl);
            Proxy proxy = Proxy.NO_PROXY;
            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection(proxy);
            httpCon.setRequestMethod("HEAD");

            int result = httpCon.getContentLength();
            httpCon.disconnect();
            DLog.i(mTag, "getFileSize", "result = " + result);

            return result;
        } catch (final SocketTimeoutException e) {
            DLog.w(mTag, "getFileSize", "Exception - " + e);
        } catch (final IOException e) {
            DLog.w(mTag, "getFileSize", "Exception - " + e);
        } catch (final Exception e) {
            DLog.w(mTag, "getFileSize", "Exception - " + e);
        }
        return -1;
    }

    /**
     * Returns true as soon as the background thread is started, for any non-empty list; it does
     * not report the outcome of the size lookups or of attaching the items. Null or empty lists
     * return false and start nothing.
     */
    public boolean addDownloadList(final String did, final ArrayList<Item> items) {
        boolean result = true;

        if (items == null || items.size() == 0)
            return false;

        // Runs off the caller's thread because getFileSize can make a blocking network request for
        // every item without a known size.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadItemList tempDownloadItemList = new DownloadItemList();
                long tempTotalSize = 0;

                // add new list to the tempDownloadItemList
                StorageManager mStorageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
                String[] volPaths = mStorageManager.getVolumePaths();
                int fileStorageType = DownloadItem.DownloadLocation.DEVICE;
                long itemSize = 0;

                // The target folder comes from the system setting, falling back to a Nearby folder
                // on primary external storage when the setting is unset.
                String DownloadTo = Settings.System.getString(mServiceManager.getContentResolver(),
                        "NearbyDownloadTo");

                if (null == DownloadTo) {
                    DownloadTo = Environment.getExternalStorageDirectory().getPath() + "/Nearby";
                }

                // The location becomes SDCARD when the target folder path contains a volume path
                // that has "sd" or "Sd" in it; for example a volume "/storage/sd1" with target
                // "/storage/sd1/Nearby" gives SDCARD, and otherwise DEVICE is kept.
                if (null != volPaths) {
                    for (String volPath : volPaths) {
                        if (null != volPath && (volPath.contains("sd") || volPath.contains("Sd"))) {
                            if (DownloadTo.contains(volPath)) {
                                fileStorageType = DownloadItem.DownloadLocation.SDCARD;
                            }
                        }
                    }
                }

                ListIterator<Item> it = items.listIterator();
                while (it.hasNext()) {
                    Item item = it.next();
                    if (item != null) {
                        itemSize = item.getFileSize();
                        DownloadItem newItem = null;

                        // Items that report no size are probed over HTTP; the probe result,
                        // clamped to 0 when unknown, is written into the item's bundle so later
                        // code reading the file size sees it.
                        if (itemSize <= 0) {
                            if (item.getURI() != null) {
                                itemSize = getFileSize(item.getURI().toString());
                            }
                            newItem = new DownloadItem(did, DownloadTo, item, fileStorageType);
                            if (itemSize < 0) {
                                itemSize = 0;
                            }
                            Bundle bundle = ((IBundleHolder) newItem.getContentItem()).getBundle();
                            bundle.putLong("BUNDLE_LONG_ITEM_FILE_SIZE", itemSize);
                        } else {
                            newItem = new DownloadItem(did, DownloadTo, item, fileStorageType);
                        }
                        tempDownloadItemList.add(newItem);
                        // Sizes are summed here and added to the list total only after the items
                        // are attached, so the total changes in one step.
                        tempTotalSize += itemSize;
                    }
                }

                try {
                    // attach tempDownloadItemList to mDownloadItemList
                    if (mDownloadItemList.isComplete()) {
                        // start a new download session
                        mDownloadItemList.clear();
                        mIsMemoryFull = false;
                        mDownloadItemList.addAll(tempDownloadItemList);
                        mDownloadItemList.updateList();

                        // mIsUpdate must be false for this first call so showNotification creates
                        // mNotiBuilder; setting it back to true afterwards makes the listener's
                        // later calls reuse that builder without sound.
                        mIsUpdate = false;
                        showNotification();
                        mIsUpdate = true;

                        // Starts the first item of the new session; each later item is started
                        // from the listener callbacks.
                        itemDownload();

                        // If the service is already bound it only needs the lock again; otherwise
                        // binding creates it, and onServiceConnected takes the lock.
                        if (mDownloadService != null) {
                            mDownloadService.acquireLock();
                        } else {
                            mContext.bindService(new Intent(mContext, DownloadService.class), mServiceConn, Context.BIND_AUTO_CREATE);
                        }
                    } else {

                        mDownloadItemList.addAll(tempDownloadItemList);
                        mDownloadItemList.updateList();
                    }

                    mDownloadItemList.setTotalSize(mDownloadItemList.getTotalSize() + tempTotalSize);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        return result;
    }

    /**
     * Downloads the item at the list's current index. Each item gets a listener that updates the
     * list and notification and, when the item finishes or fails, moves to the next item and calls
     * this method again; the chain ends when moveToNextItem returns false.
     */
    public void itemDownload() {
        DownloadItem item = mDownloadItemList.get(mDownloadItemList.getCurrentIndex());
        item.setTransportListener(new DownloadItem.IDownloadListener() {
            @Override
            public void onStart(DownloadItem downloadItem) {
                DLog.i(mTag, "itemDownload", "onStart");
                mDownloadItemList.updateList();
                mDownloadItemList.updateProgress();
                showNotification();
            }

            @Override
            public void onProgress(DownloadItem downloadItem) {
                mDownloadItemList.updateProgress();
                showNotification();
            }

            @Override
            public void onFinish(DownloadItem downloadItem, long size) {
                // This variant first adds the reported size to the list total, for items whose
                // size was only learned during transfer, then runs the common finish path.
                mDownloadItemList.setTotalSize(mDownloadItemList.getTotalSize() + size);
                onFinish(downloadItem);
            }

            @Override
            public void onFinish(final DownloadItem downloadItem) {
                final File receivedFile = downloadItem.getCreatedFile();
                mDownloadItemList.setTotalSuccessCount(mDownloadItemList.getTotalSuccessCount() + 1);

                // Adds the item's full size to the downloaded total, so overall progress counts
                // each finished item once.
                mDownloadItemList.setDownloadedSize(mDownloadItemList.getDownloadedSize() + downloadItem.getSize());
                mDownloadItemList.updateList();
                mDownloadItemList.updateProgress();
                mDownloadItemList.updateSelectAll(downloadItem.getId());
                showNotification();

                if (receivedFile != null) {
                    DLog.i(mTag, "itemDownload", "!@#onFinish : " + receivedFile.getName());
                    // Recorded before scanFile so the entry is already present when
                    // onScanCompleted looks it up.
                    scanItems.put(receivedFile.getPath(), downloadItem);

                    MediaScannerConnection.scanFile(mContext, new String[] {
                        receivedFile.getPath()
                    }, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri contentUri) {
                                    DLog.i(mTag, "MediaScannerConnection", "OnScanCompleted: " + path);
                                    saveThumbnail(path, contentUri);
                                }
                            });
                } else {
                    DLog.i(mTag, "itemDownload", "onFinish : invalid file ");
                }
                // When no next item exists the session is complete; the toast is posted to
                // mhandler and completeNotification runs directly on the callback thread.
                if (mDownloadItemList.moveToNextItem()) {
                    itemDownload();
                } else { // complete downloading
                    mhandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A session with any failed item reports failure, even if other items
                            // succeeded.
                            if (mDownloadItemList.getTotalFailedCount() > 0) {
                                Toast.makeText(mContext, R.string.download_failed,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mContext, R.string.downloaded,
                                        Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                    completeNotification();
                }
            }

            @Override
            public void onError(DownloadItem downloadItem, Exception e) {
                DLog.w(mTag, "itemDownload", "onError");
                if (mDownloadItemList != null) {
                    // The insufficient-memory toast is shown only for the first such error in a
                    // session; every error, including later ones, is still counted as a failure
                    // below.
                    if ("not_enough_memory".equals(e.getMessage()) && !mIsMemoryFull) {
                        mIsMemoryFull = true;
                        mhandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, R.string.download_err_insufficient_memory,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    mDownloadItemList.setTotalFailedCount(mDownloadItemList.getTotalFailedCount() + 1);

                    // A failed item still adds its size to the downloaded total so overall
                    // progress reaches the end of the batch.
                    mDownloadItemList.setDownloadedSize(mDownloadItemList.getDownloadedSize()
                            + downloadItem.getSize());
                    mDownloadItemList.updateList();
                    mDownloadItemList.updateProgress();
                    mDownloadItemList.updateSelectAll(downloadItem.getId());

                    showNotification();
                    if (mDownloadItemList.moveToNextItem()) {
                        itemDownload();

                    } else { // complete downloading
                        mhandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mDownloadItemList.getTotalFailedCount() > 0) {
                                    Toast.makeText(mContext, R.string.download_failed,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mContext, R.string.downloaded,
                                            Toast.LENGTH_SHORT).show();
                                }

                            }
                        });
                        completeNotification();
                    }
                }
            }
        });

        mFileDownloader.doDownload(item);
    }

    /**
     * Called from the media scanner callback with the scanned path and its content URI. The path's
     * entry is removed from scanItems either way; thumbnails stop for the rest of the list once
     * the list is flagged as at its thumbnail limit, which happens when an item's index reaches
     * thumbnailMax or an OutOfMemoryError occurs.
     */
    private void saveThumbnail(String filePath, Uri uri) {
        if (scanItems != null) {
            DownloadItem item = scanItems.get(filePath);
            scanItems.remove(filePath);
            if (item != null) {
                try {
                    if (!mDownloadItemList.isThumbnailMax()) {
                        // indexOf gives the item's position in the session, so with a cap of 2048
                        // the item at index 2048 and every one scanned after it get no thumbnail.
                        if (mDownloadItemList.indexOf(item) >= thumbnailMax) {
                            DLog.i(mTag, "saveThumbnail", "Download list exceed max.(" + this.thumbnailMax
                                    + ") do not save thumbnail");
                            mDownloadItemList.setThumbnailMax();
                        } else {
                            ContentResolver cr = mContext.getContentResolver();
                            Bitmap thumb = null;

                            switch (item.getType()) {
                                case ITEM_AUDIO: {
                                    // audio
                                    long audioId = -1; // album id

                                    // The album id is read from the scanned audio row; if the row
                                    // is missing it stays -1 and the album art lookup is made with
                                    // that id.
                                    Cursor c = cr.query(uri, null, null, null, null);
                                    if (c != null && c.moveToFirst()) {
                                        audioId = c.getLong(c.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));
                                    }
                                    if (c != null)
                                        c.close();
                                    Bitmap bm = null;
                                    try {
                                        // Loads the full album art and scales a 165 by 165 copy;
                                        // the full-size bitmap is recycled in finally whether or
                                        // not scaling succeeded.
                                        bm = MediaStore.Images.Media.getBitmap(cr,
                                                ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), audioId));
                                        if (bm != null) {
                                            thumb = Bitmap.createScaledBitmap(bm, 165, 165, true);

                                        }
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (bm != null) {
                                            bm.recycle();
                                        }
                                    }
                                    break;
                                }
                                case ITEM_IMAGE: {
                                    // image
                                    long imageId = -1;
                                    int orientation = 0;

                                    Cursor c = cr.query(uri, null, null, null, null);
                                    if (c != null && c.moveToFirst()) {
                                        imageId = c.getLong(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                                        int ori = c
                                                .getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                                        orientation = c.getInt(ori);
                                        // A zero orientation from the media store falls back to
                                        // the file's EXIF tag, which getExifOrientation maps to
                                        // 90, 180, 270 or 0.
                                        if (orientation == 0) {
                                            orientation = getExifOrientation(filePath);
                                        }
                                    }

                                    // A missing row leaves imageId at -1 for this lookup; the
                                    // micro thumbnail is rotated only when both a bitmap and a
                                    // non-zero angle exist.
                                    thumb = MediaStore.Images.Thumbnails.getThumbnail(cr, imageId,
                                            MediaStore.Images.Thumbnails.MICRO_KIND, null);
                                    if (!(thumb == null || orientation == 0)) {
                                        thumb = rotate(thumb, orientation);
                                    }

                                    if (c != null)
                                        c.close();
                                    break;
                                }
                                case ITEM_VIDEO: {
                                    // video
                                    thumb = ThumbnailUtils.createVideoThumbnail(filePath,
                                            MediaStore.Images.Thumbnails.MICRO_KIND);
                                    break;
                                }
                                default:
                                    break;
                            }

                            // For other item types thumb is still null here, so the item's
                            // thumbnail is set to null.
                            item.setThumbnail(thumb);
                            mDownloadItemList.updateList();
                        }
                    }
                } catch (OutOfMemoryError e) {
                    DLog.e(mTag, "saveThumbnail", "OutOfMemoryError occured. do not save thumbnail");
                    mDownloadItemList.setThumbnailMax();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rotates about the bitmap's centre. createBitmap can hand back the same object, so the source
     * is recycled only when a new bitmap was made; a zero angle or null input returns the argument
     * unchanged.
     */
    private static Bitmap rotate(Bitmap b, int degrees) {
        if ((degrees != 0) && (b != null)) {
            Matrix m = new Matrix();
            m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
            try {
                Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                if (!b.equals(b2)) {
                    b.recycle();
                    b = b2;
                }
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
                // We have no memory to rotate. Return the original bitmap.
            }
        }
        return b;
    }

    /**
     * Returns 0 when the file cannot be read or has no orientation tag. Only the three pure
     * rotation values are mapped; mirrored or transposed orientations also give 0.
     */
    private static int getExifOrientation(String filepath) {
        int degree = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filepath);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                // We only recognize a subset of orientation tag values.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                    default:
                        break;
                }
            }
        }
        return degree;
    }

    public DownloadItemList getDownloadItemList() {
        return mDownloadItemList;
    }

    /**
     * Posts or refreshes the ongoing progress notification for the current item. The builder is
     * created only at session start (mIsUpdate false); later calls keep it, so the cancel action
     * is added once per session.
     */
    private void showNotification() {
        if (mDownloadItemList.isComplete()) {
            DLog.w(mTag, "showNotification()", "Invalid request: download is completed");
            return;
        }

        if (mNotiManager == null) {
            mNotiManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // cancel COMPLETE notification
        if (mLastNotiType == NotiType.COMPLETE) {
            // Removes a completion notification left from the previous session before progress is
            // shown.
            mNotiManager.cancelAll();
        }

        mLastNotiType = NotiType.PROGRESS;

        if (!mIsUpdate) { // start of downloading
            mNotiBuilder = new Notification.Builder(mContext, DownloadService.createChannel(mContext));

            mNotiBuilder.setOngoing(true); // can not be cleared
            mNotiBuilder.setOnlyAlertOnce(true); // sound is ignored after first time
            // The first notification of a session plays the default sound; the update branch
            // removes that flag from the last built notification's defaults.
            mNotiBuilder.setDefaults(Notification.DEFAULT_SOUND); // now sound is played
            mNotiBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            mNotiBuilder.setShowWhen(true);
            mNotiBuilder.setWhen(System.currentTimeMillis());

            Intent it = new Intent(mContext, DownloadActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, it,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The cancel action broadcasts the same action that init registered with
            // mBroadcastReceiver, which calls cancelDownload.
            PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, new Intent("CANCEL_DOWNLOAD"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            mNotiBuilder.setContentIntent(contentIntent);
            mNotiBuilder.addAction(R.drawable.ic_menu_cancel_holo_dark,
                    mContext.getString(android.R.string.cancel), pi);

        } else { // downloading
            // Relies on mNotification having been built by an earlier call, which the first call
            // of a session normally does because its throttle check passes.
            mNotiBuilder.setDefaults(mNotification.defaults & ~Notification.DEFAULT_SOUND);
        }
        long currentTime = System.currentTimeMillis();
        // Updates closer than 500 ms apart change only the builder's defaults and are not posted;
        // for example calls at 0, 300 and 600 ms post at 0 and 600.
        if (currentTime - mLastUpdatedTime >= 500) {
            mLastUpdatedTime = currentTime;
            int index = mDownloadItemList.getCurrentIndex();
            DownloadItem item = mDownloadItemList.get(index);

            long fileSize = item.getSize();
            // Percentage of the current item; 3000 of 12000 bytes gives 25. A zero file size gives
            // 0, avoiding division by zero.
            int currentProgress = fileSize == 0 ? 0 : (int) (item.getDownloadSize() * 100 / fileSize);
            int maxProgress = 100;

            mNotiBuilder.setContentText(item.getCreatedFileName());

            if (mDownloadItemList.size() > 1) {
                // Shows a one-based position, so index 1 in a list of 5 reads "(2/5)"; single-item
                // lists show no counter.
                mNotiBuilder.setContentInfo("(" + (index + 1) + "/" + mDownloadItemList.size() + ")");
            }

            mNotiBuilder.setContentTitle(mContext.getString(R.string.downloading_filename));

            // Zero progress shows an indeterminate bar; values above 100 are clamped before the
            // bar is set.
            if (currentProgress == 0) {
                mNotiBuilder.setProgress(0, 0, true);
            } else {
                if (currentProgress > 100) {
                    currentProgress = 100;
                }
                mNotiBuilder.setProgress(maxProgress, currentProgress, false);
            }

            mNotification = mNotiBuilder.build();
            // Progress uses tag "ASFDownload" with id 1; the completion notification uses id 2
            // under the same tag.
            mNotiManager.notify("ASFDownload", 1, mNotification);
        }
    }

    /**
     * Ends a session's notification state: clears notifications, releases the service lock, and
     * moves PROGRESS to COMPLETE. A completion notification is posted only when the top activity's
     * class name does not contain the download UI package; otherwise the state becomes NONE. When
     * called with state NONE, nothing is posted.
     */
    public void completeNotification() {
        if (mNotiManager == null) {
            mNotiManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        mNotiManager.cancelAll();

        if (mDownloadService != null) {
            mDownloadService.releaseLock();
        }
        if (mLastNotiType == NotiType.PROGRESS) {
            mNotiManager.cancelAll(); // the last PROGRESS notification is removed by id when complete task after delay
            mLastNotiType = NotiType.COMPLETE;
        }
        if (mLastNotiType == NotiType.COMPLETE) {
            if (!getRunningTasks().contains("com.samsung.android.allshare.service.mediashare.download.ui")) { // donot show COMPLETE notification while the download activity is visible.
                Notification.Builder builder = new Notification.Builder(mContext, DownloadService.createChannel(mContext));

                builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                builder.setWhen(System.currentTimeMillis());
                // The title defaults to downloaded; any cancelled item takes priority over failed
                // ones, so a session with both shows the cancelled title.
                builder.setContentTitle(mContext.getString(R.string.file_downloaded));
                if (mDownloadItemList.getTotalCancelledCount() > 0) {
                    builder.setContentTitle(mContext.getString(R.string.download_cancelled));
                } else if (mDownloadItemList.getTotalFailedCount() > 0) {
                    builder.setContentTitle(mContext.getString(R.string.download_failed));
                }

                Intent it = new Intent(mContext, DownloadActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, it,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(contentIntent);
                builder.setAutoCancel(true);
                builder.setDefaults(Notification.DEFAULT_SOUND);
                Notification notification = builder.getNotification();
                notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                notification.defaults |= Notification.DEFAULT_SOUND;
                // Dismissing the completion notification sends STOP_SERVICE, which makes the
                // receiver clear notifications and unbind the service.
                notification.deleteIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(
                        "STOP_SERVICE"), PendingIntent.FLAG_IMMUTABLE);
                mNotiManager.notify("ASFDownload", 2,
                        notification);

                // A second, delayed removal of id 1 under the same tag, run 500 ms later on
                // mhandler's thread, after the immediate cancelAll calls above.
                mhandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mNotiManager == null) {
                            mNotiManager = (NotificationManager) mContext
                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                        }
                        mNotiManager.cancel("ASFDownload", 1);
                    }
                }, 500);
                DLog.i(mTag, "completeNotification", "notify completeNotification");
            } else {
                mLastNotiType = NotiType.NONE;
            }
        }
    }

    /**
     * Marks every queued or in-progress item cancelled and adds its size to the downloaded total
     * so progress completes, then shows a toast and the completion notification. Finished items
     * are left as they are.
     */
    public void cancelDownload() {
        if (mNotiManager == null) {
            mNotiManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        mNotiManager.cancelAll(); // clear last PROGRESS notification

        try {
            if (mDownloadItemList != null) {
                ListIterator<DownloadItem> it = mDownloadItemList.listIterator();

                while (it.hasNext()) {
                    DownloadItem item = it.next();
                    if (item.getStatus() == DownloadItem.DownloadStatus.IN_PROGRESS || item.getStatus() == DownloadItem.DownloadStatus.QUEUED) {
                        item.notifyCancelled();
                        if (mDownloadItemList != null) {
                            mDownloadItemList.setTotalCancelledCount(mDownloadItemList.getTotalCancelledCount() + 1);
                            mDownloadItemList.setDownloadedSize(mDownloadItemList.getDownloadedSize()
                                    + item.getSize());
                        }
                    }
                    // killing itemDownload()
                    mDownloadItemList.setCurrentIndex(mDownloadItemList.size() - 1);
                }

                mDownloadItemList.updateList();
                mDownloadItemList.updateProgress();
                mDownloadItemList.updateSelectAll();
            }
        } catch (ConcurrentModificationException ex) {
            ex.printStackTrace();
        }

        mhandler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(mContext, R.string.download_cancelled, Toast.LENGTH_SHORT).show();
            }
        });

        completeNotification();
    }

    /**
     * Handles the three actions registered in init; a null action is only logged.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                DLog.w(mTag, "onReceive", "intent.getAction() == null!");
            } else if (action.equals("STOP_SERVICE")) {
                DLog.i(mTag, "onReceive", "STOP_SERVICE");
                // Dismissal of the completion notification resets the state so a later locale
                // change redraws nothing, and unbinds the service if it is still bound.
                mLastNotiType = NotiType.NONE;

                if (mNotiManager == null) {
                    mNotiManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                }
                mNotiManager.cancelAll(); // clear COMPLETE notification on user request

                if (mDownloadService != null) {
                    mContext.unbindService(mServiceConn);
                    mDownloadService = null;
                }
            } else if (action.equals("CANCEL_DOWNLOAD")) {
                DLog.i(mTag, "onReceive", "CANCEL_DOWNLOAD");
                cancelDownload();
            } else if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                DLog.i(mTag, "onReceive", Intent.ACTION_LOCALE_CHANGED);
                // Redraws the current notification so its strings use the new locale; a progress
                // redraw can still be skipped by the 500 ms throttle.
                if (mLastNotiType == NotiType.PROGRESS) {
                    showNotification();
                } else if (mLastNotiType == NotiType.COMPLETE) {
                    completeNotification();
                }
            }
        }
    };

    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            DLog.v(mTag, "onServiceDisconnected", "");
            mDownloadService = null;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is expected to be DownloadService's own binder type; the lock taken here
            // is the one fini and completeNotification release.
            mDownloadService = ((DownloadService.DownloadServiceBinder) iBinder).getService();
            DLog.v(mTag, "onServiceConnected", "");
            if (mDownloadService == null) {
                DLog.v(mTag, "onServiceDisconnected", "mDownloadService == null");
            } else {
                mDownloadService.acquireLock();
            }
        }
    };

    public NotiType getNotiType() {
        return mLastNotiType;
    }

    /**
     * Setting NONE also removes every notification this manager posted; other values only change
     * the stored state.
     */
    public void setNotiType(NotiType type) {
        mLastNotiType = type;
        if (mLastNotiType == NotiType.NONE) {
            if (mNotiManager == null) {
                mNotiManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            mNotiManager.cancelAll();
        }
    }

    /**
     * Returns the class name of the top activity of the most recent running task, or an empty
     * string when none is reported.
     */
    private String getRunningTasks() {
        final ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(1);

        if (recentTasks.size() == 0)
            return "";

        final ActivityManager.RunningTaskInfo task = recentTasks.get(0);

        return task.topActivity.getClassName();
    }
}

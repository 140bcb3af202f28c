/*
 * Holds the state of one media download: the source item, server name, save path, target location,
 * status, fail reason, byte count so far and an optional thumbnail. Code in this package attaches
 * a listener with setTransportListener, then drives the item through notifyStart, repeated
 * notifyProgress calls, and then notifyFinish, notifyError or notifyCancelled. Those methods
 * update the status and byte count and forward the event to the listener. Cancelling only sets a
 * flag: after it, start and progress events no longer reach the listener, but error and finish
 * events still do.
 */
package com.samsung.android.allshare.service.mediashare.download;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.samsung.android.allshare.Item;
import com.sec.android.allshare.iface.IBundleHolder;

import java.io.File;
import java.util.Date;

public class DownloadItem {

    private Item mContentItem;
    private File mCreatedFile = null;
    /**
     * -1 until notifyStart sets it to 0; after that it is the running sum of progress increments,
     * and notifyFinish and notifyCancelled set it back to 0.
     */
    private long mDownloadSize = -1;
    private IDownloadListener mListener = null;
    private String mServerName;
    private String mSavePath;
    private boolean mIsCanceled = false;
    private Date mDate = null;
    /**
     * Starts at 0, which is DownloadStatus.QUEUED.
     */
    private int mDownloadStatus = 0;
    /**
     * Starts at FailReason.ERROR_NONE; only setReason changes it.
     */
    private int mFailReason = -1;
    private int mDownloadTo;
    private Bitmap thumbnail = null;

    public static class DownloadLocation {
        public final static int DEVICE = 0;
        public final static int SDCARD = 1;
    }

    public static class DownloadStatus {
        public final static int QUEUED = 0;
        public final static int IN_PROGRESS = 1;
        public final static int COMPLETE = 2;
        public final static int FAILED = 3;
        public final static int CANCELLED = 4;

    }

    public static class FailReason {
        public static final int ERROR_NONE = -1;
        public final static int INSUFFICIENT_SPACE = 0;
        public final static int DEVICE_NOT_FOUND = 1;
        public final static int WIFI_DISCONNECT = 2;
    }

    /**
     * notifyFinish calls the two-argument onFinish only when the item's size was 0 and has just
     * been filled in from the byte count; otherwise it calls the one-argument form.
     */
    interface IDownloadListener {

        void onStart(DownloadItem item);

        void onProgress(DownloadItem item);

        void onError(DownloadItem item, Exception ex);

        void onFinish(DownloadItem item);

        void onFinish(DownloadItem item, long finishedSize);
    }

    public DownloadItem(String serverName, String savePath, Item contentItem, int downloadTo) {
        this.mServerName = serverName;
        this.mSavePath = savePath;
        this.mContentItem = contentItem;
        this.mDownloadTo = downloadTo;
        this.mDate = new Date(System.currentTimeMillis());
    }

    public Item getContentItem() {
        return mContentItem;
    }

    public String getServerName() {
        return mServerName;
    }

    public String getSevePath() {
        return mSavePath;
    }

    public long getDownloadSize() {
        return mDownloadSize;
    }

    public File getCreatedFile() {
        return mCreatedFile;
    }

    public Item.MediaType getType() {
        // A null content item gives ITEM_UNKNOWN, which getMediaType turns into an empty string.
        return mContentItem == null ? Item.MediaType.ITEM_UNKNOWN : mContentItem.getType();
    }

    public String getTitle() {
        return mContentItem == null ? "No Content" : mContentItem.getTitle();
    }

    public String getURI() {
        return mContentItem == null ? null : mContentItem.getURI().toString();
    }

    public long getSize() {
        // A result of 0 also marks the size as unknown to notifyFinish.
        return mContentItem == null ? 0 : mContentItem.getFileSize();
    }

    void setTransportListener(IDownloadListener listener) {
        mListener = listener;
    }

    public void cancel() {
        mIsCanceled = true;
    }

    boolean isCanceled() {
        return mIsCanceled;
    }

    void notifyStart(File createdFile) {
        mDownloadStatus = DownloadStatus.IN_PROGRESS;
        // Resetting from -1, or from a previous run, makes the progress deltas add up from zero.
        mDownloadSize = 0;
        if (mListener != null && !isCanceled())
            mListener.onStart(this);
    }

    /**
     * The argument is a delta, not a total: calls with 100 and 250 leave the count at 350. The
     * count keeps growing after cancel; only the callback is held back.
     */
    void notifyProgress(long progressedSize) {
        mDownloadSize += progressedSize;
        if (mListener != null && !isCanceled())
            mListener.onProgress(this);
    }

    void notifyError(Exception ex) {
        mDownloadStatus = DownloadStatus.FAILED;
        if (mListener != null)
            mListener.onError(this, ex);
    }

    void notifyFinish(File createdFile) {
        mDownloadStatus = DownloadStatus.COMPLETE;
        this.mCreatedFile = createdFile;
        // When the item reports size 0, the downloaded count is written into its bundle first, and
        // the onFinish below gets getSize() read after that write; for example, 4096 downloaded
        // bytes are stored and then passed on.
        if (getSize() == 0) {
            // unknown size: store the downloaded byte count as the item's file size
            Bundle bundle = ((IBundleHolder)getContentItem()).getBundle();
            bundle.putLong("BUNDLE_LONG_ITEM_FILE_SIZE", mDownloadSize);

            if (mListener != null)
                mListener.onFinish(this, getSize());
        } else {
            if (mListener != null)
                mListener.onFinish(this);
        }

        // The reset comes after the listener call so that the listener still sees the final count.
        mDownloadSize = 0;
    }

    void notifyCancelled() {
        // Setting the cancel flag here as well keeps any later start or progress calls silent; no
        // listener callback is made for a cancel.
        cancel();
        mDownloadSize = 0;
        mDownloadStatus = DownloadStatus.CANCELLED;
    }

    public String getId() {
        // Keeps the text after '@' in Object.toString, which is the hex identity hash when
        // toString is not overridden; for example, "DownloadItem@1a2b3c" gives "1a2b3c".
        String id = toString();
        return id.substring(id.indexOf("@") + 1);
    }

    /**
     * Any type other than image, audio or video, including ITEM_UNKNOWN for a null item, gives an
     * empty string.
     */
    public String getMediaType() {
        String type = "";
        switch (getType()) {
            case ITEM_IMAGE:
                type = "image/*";
                break;
            case ITEM_AUDIO:
                type = "audio/*";
                break;
            case ITEM_VIDEO:
                type = "video/*";
                break;
        }
        return type;
    }

    public Date getDate() {
        return mDate;
    }

    public void setStatus(int status) {
        this.mDownloadStatus = status;
    }

    public int getStatus() {
        return this.mDownloadStatus;
    }

    public void setReason(int reason) {
        this.mFailReason = reason;
    }

    public int getReason() {
        return this.mFailReason;
    }

    public String getDeviceName() {
        return this.mServerName;
    }

    public int getDownloadTo() {
        return this.mDownloadTo;
    }

    public void setThumbnail(Bitmap bitmap) {
        this.thumbnail = bitmap;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public String getCreatedFileName() {
        // Uses the created file's name once notifyFinish has set it, and the item title before
        // that.
        return mCreatedFile != null ? mCreatedFile.getName() : mContentItem.getTitle();
    }
}

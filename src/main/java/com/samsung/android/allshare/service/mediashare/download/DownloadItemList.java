/*
 * A list of DownloadItem entries that also keeps batch totals: counts of succeeded, failed and
 * cancelled items, total and downloaded byte sizes, and the index of the item now being moved.
 * Callers keep the counters current through the setters, advance the index with moveToNextItem,
 * and use isComplete to see whether every entry has been counted. The update methods pass UI
 * refresh events to one optional listener. clear resets every counter and recycles thumbnails
 * before it empties the list.
 */
package com.samsung.android.allshare.service.mediashare.download;

import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

public class DownloadItemList extends ArrayList<DownloadItem> {
    private static final long serialVersionUID = 1L;
    private String mTag = this.getClass().getSimpleName();
    private IDownloadListListenr mListener;
    private int mTotalSuccessCount;
    private int mTotalFailedCount;
    private int mTotalCancelledCount;
    private long mTotalSize;
    /**
     * getCurrentSize adds this to the live byte count of the item at mCurrentIndex.
     */
    private long mDownloadedSize;
    /**
     * getCurrentSize overwrites this on each call, so a value from setCurrentSize lasts only until
     * the next read.
     */
    private long mCurrentSize;
    private int mCurrentIndex;
    /**
     * Once setThumbnailMax runs, it stays true until clear.
     */
    private boolean mIsThumbnailMax = false;

    public static interface IDownloadListListenr {
        public void updateProgress();

        public void updateList();

        public void updateSelectAll();

        public void updateSelectAll(String id);
    }

    public void setDownloadListListener(IDownloadListListenr listener) {
        mListener = listener;
    }

    public void updateProgress() {
        if (mListener != null) {
            mListener.updateProgress();
        }
    }

    public void updateList() {
        if (mListener != null) {
            mListener.updateList();
        }
    }

    public void updateSelectAll() {
        if (mListener != null) {
            mListener.updateSelectAll();
        }
    }

    public void updateSelectAll(String id) {
        if (mListener != null) {
            mListener.updateSelectAll(id);
        }
    }

    public int getTotalSuccessCount() {
        return mTotalSuccessCount;
    }

    public void setTotalSuccessCount(int TotalSuccessCount) {
        mTotalSuccessCount = TotalSuccessCount;
    }

    public int getTotalFailedCount() {
        return mTotalFailedCount;
    }

    public void setTotalFailedCount(int TotalFailedCount) {
        mTotalFailedCount = TotalFailedCount;
    }

    public int getTotalCancelledCount() {
        return mTotalCancelledCount;
    }

    public void setTotalCancelledCount(int TotalCancelledCount) {
        mTotalCancelledCount = TotalCancelledCount;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public void setTotalSize(long totalSize) {
        mTotalSize = totalSize;
    }

    public long getDownloadedSize() {
        return mDownloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        mDownloadedSize = downloadedSize;
    }

    public long getCurrentSize() {
        // Sums the settled bytes and the current item's live count; for example, 3000 already
        // downloaded plus 500 of the current item gives 3500. The index must point into the list,
        // so an empty list throws IndexOutOfBoundsException.
        mCurrentSize = this.get(mCurrentIndex).getDownloadSize() + getDownloadedSize();
        return mCurrentSize;
    }

    public void setCurrentSize(long currentSize) {
        mCurrentSize = currentSize;
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        mCurrentIndex = currentIndex;
    }

    public boolean isComplete() {
        // Uses >= rather than ==, and an empty list counts as complete because 0 >= 0.
        return (mTotalSuccessCount + mTotalFailedCount + mTotalCancelledCount) >= this.size() ? true
                : false;
    }

    public boolean isThumbnailMax() {
        return mIsThumbnailMax;
    }

    public void setThumbnailMax() {
        mIsThumbnailMax = true;
    }

    @Override
    public void clear() {
        DLog.i(mTag, "clear", "init DownloadItemList");
        mTotalSuccessCount = 0;
        mTotalFailedCount = 0;
        mTotalCancelledCount = 0;
        mTotalSize = 0;
        mDownloadedSize = 0;
        mCurrentSize = 0;
        mCurrentIndex = 0;
        mIsThumbnailMax = false;
        // Bitmaps are recycled to free their pixel memory before the items are dropped. A
        // ConcurrentModificationException from the loop is only logged, and the list is still
        // cleared.
        try {
            for (DownloadItem item : this) {
                if (item.getThumbnail() != null)
                    item.getThumbnail().recycle();
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }

        super.clear();
    }

    /**
     * Skips null entries and any whose status is not QUEUED. For example, from index 1 with
     * statuses [COMPLETE, COMPLETE, FAILED, QUEUED] it lands on 3 and returns true. Called again
     * on that size-4 list, it steps to 4, moves back to 3 and returns false, so the index stays
     * inside the list.
     */
    public boolean moveToNextItem() {
        // advance to the next queued item, staying on the last one when none is left
        do {
            ++mCurrentIndex;
            if (mCurrentIndex < 0 || mCurrentIndex >= size()) {
                --mCurrentIndex;

                DLog.i(mTag, "moveToNextItem", "return false, download complete!!!");
                return false;
            }
        } while (get(mCurrentIndex) == null
                || get(mCurrentIndex).getStatus() != DownloadItem.DownloadStatus.QUEUED);

        return true;
    }
}

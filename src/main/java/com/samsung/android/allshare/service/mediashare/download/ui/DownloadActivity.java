/*
 * Shows the download manager's shared item list under a header that switches between a progress
 * summary for the current item and a completion summary. It also lets the user select queued or
 * in-progress items so they can be cancelled and removed. onCreate fetches the DownloadItemList
 * from the DownloadManager, binds it to a multi-choice ListView through DownloadListAdaptor and
 * registers itself as the list's listener. The download side then calls updateProgress, updateList
 * and updateSelectAll, each of which posts its work to the UI thread. The selection lives in
 * mSelectedIds, keyed by download id and filled by onDownloadSelectionChanged from rows and the
 * select-all popup; the options menu shows Delete only while something is selected and the list is
 * not complete. Deletions edit the shared list's totals, counters and current index directly, and
 * a stop broadcast from the service manager, or an empty list on pause, closes the screen.
 */
package com.samsung.android.allshare.service.mediashare.download.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.samsung.android.allshare.service.mediashare.R;
import com.samsung.android.allshare.service.mediashare.ServiceManager;
import com.samsung.android.allshare.service.mediashare.download.DownloadItem;
import com.samsung.android.allshare.service.mediashare.download.DownloadItemList;
import com.samsung.android.allshare.service.mediashare.download.DownloadManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity that shows the list of downloads.
 */
public class DownloadActivity extends Activity implements DownloadItemList.IDownloadListListenr {

    /**
     * Log tag taken from the runtime class, so a subclass would log under its own simple name.
     */
    private final String mTag = this.getClass().getSimpleName();

    /**
     * Shared list owned by the DownloadManager; this activity both reads it and mutates it
     * (totals, counters, current index, removals) when deleting, so those figures must stay
     * consistent with the entries left.
     */
    private DownloadItemList mList = null;
    private ListView mListView;
    private View mEmptyView;

    /**
     * Assigned only by activeListView, which chooseListToShow calls; until then it is null, and
     * the click and select-all handlers all go through it.
     */
    private ListView mCurrentView;
    /**
     * The progress-layout views below are filled by showStatus while a download runs, and the
     * complete-layout views once the list reports completion.
     */
    private RelativeLayout mProgressLayout;
    private LinearLayout mCompleteLayout;
    private TextView mDownloadCount;
    private TextView mFileNameText;
    private TextView mTransferRate;
    private TextView mProgressTotalSize;
    private TextView mCompleteStatus;
    private TextView mTransferInfo;
    private TextView mCompleteTotalSize;
    private TextView mDownloadFiles;
    private ProgressBar mDownloadProgress;

    /**
     * Selected download ids mapped to the file name and MIME type given at selection time; only
     * the keys drive deletion and counts, while the attributes are carried through saved instance
     * state.
     */
    private final Map<String, SelectionObjAttrs> mSelectedIds = new HashMap<String, SelectionObjAttrs>();

    private DownloadManager mDownloadManager;
    private DownloadListAdaptor mListAdapter;

    private Context mContext;

    private SelectionMenu mSelectionMenu;

    /**
     * Keys for three parallel arrays in the saved state; index i in each array refers to the same
     * selected download.
     */
    private static final String BUNDLE_SAVED_DOWNLOAD_IDS = "download_ids";
    private static final String BUNDLE_SAVED_FILENAMES = "filenames";
    private static final String BUNDLE_SAVED_MIMETYPES = "mimetypes";

    private LinearLayout mRootView = null;
    /**
     * Horizontal margin applied in landscape; stays 0 unless the tablet property check in
     * setupViews passed, and onConfigurationChanged treats 0 as "leave the layout alone".
     */
    private int mTabletSideMargin = 0;

    String mSelectedCountFormat;
    /**
     * First item of the inflated options menu; its visibility is recomputed on every
     * onCreateOptionsMenu and also hidden directly after a deletion empties the list.
     */
    private MenuItem deleteMenu;

    PowerManager powermanager = null;

    /**
     * Set by deleteSelectedDownload when the entry at the list's current index is among those
     * deleted, so the next download can be started once the removals are done.
     */
    private boolean mInProgressDeleted = false;

    @Override
    public void onCreate(Bundle icicle) {
        DLog.v(mTag, "onCreate", "");
        super.onCreate(icicle);
        // Registered before any early finish, so the unconditional unregisterReceiver in onDestroy
        // always finds it registered.
        IntentFilter filter = new IntentFilter("com.samsung.android.allshare.service.mediashare.ServiceManager.STOP_COMPLETED");
        // Registered as not exported, so other apps cannot deliver the stop action to it.
        registerReceiver(mServiceManagerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        mContext = getApplicationContext();
        // Without a manager, or without its list, there is nothing to show and the activity
        // finishes before any view is set up.
        mDownloadManager = ServiceManager.getDownlaodManager();
        if (mDownloadManager == null) {
            DLog.w(mTag, "onCreate", "mDownloadManager is null!");
            finish();
        } else {
            mList = mDownloadManager.getDownloadItemList();
            if (mList == null) {
                DLog.w(mTag, "onCreate", "mList is null!");
                finish();
                return;
            }
            // The theme must be set before setupViews, which inflates the layout with
            // setContentView.
            setTheme(R.style.mainTheme);
            // Lets a touch outside the window's bounds finish the activity.
            setFinishOnTouchOutside(true);
            setupViews();

            powermanager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (mList != null) {
                // The adapter wraps the shared list directly, and registering this activity as the
                // list's listener routes download progress into updateProgress, updateList and
                // updateSelectAll.
                mListAdapter = new DownloadListAdaptor(mContext, this, R.layout.download_list_item, mList);
                mListView.setAdapter(mListAdapter);
                mList.setDownloadListListener(this);
            }
            // Also sets mCurrentView, which later click and selection handling depends on.
            chooseListToShow();

            mSelectedCountFormat = getString(R.string.selected_count);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.download_menu, menu);
        deleteMenu = menu.getItem(0);
        deleteMenu.setTitle(R.string.delete_download);

        // Delete is hidden when there is nothing to delete, when every download has finished, or
        // when nothing is selected; only queued and in-progress entries can be selected.
        if ((mList == null)
                || (mList.size() == 0)
                || mList.isComplete()
                || (mSelectedIds.size() == 0)) {
            deleteMenu.setVisible(false);
        } else {
            deleteMenu.setVisible(true);
        }
        // Every menu rebuild, including the one requested after a deletion, clears the flag used
        // by deleteSelectedDownload.
        mInProgressDeleted = false;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int checkedPositionListSize;

        // Handle item selection
        if (mSelectedIds.size() != 0) {
            switch (item.getItemId()) {
            case R.id.delete_download:
                // Entries are deleted first, then every checked position in the ListView is
                // cleared, so stale check marks do not land on rows that now show different items.
                deleteSelectedDownload();
                ListView lv = getCurrentView();
                SparseBooleanArray checkedPositionList = lv.getCheckedItemPositions();
                checkedPositionListSize = checkedPositionList.size();
                for (int i = 0; i < checkedPositionListSize; i++) {
                    int position;
                    position = checkedPositionList.keyAt(i);
                    // A SparseBooleanArray can hold positions mapped to false, so only positions
                    // still marked true are unchecked.
                    if (checkedPositionList.get(position, false)) {
                        lv.setItemChecked(position, false);
                    }
                }
                // If the deletion emptied the list, the notification is completed and the empty
                // view shown; otherwise the header is redrawn for whatever entry now sits at the
                // current index.
                if (mList == null || mList.size() == 0) {
                    mDownloadManager.completeNotification();
                    chooseListToShow();
                    if (deleteMenu != null) {
                        deleteMenu.setVisible(false);
                    }
                } else {
                    updateProgress();
                }
                invalidateOptionsMenu();
                break;
            }
        }

        return true;
    }

    /**
     * Inflates the layout, caches the header views, configures the multi-choice list and the
     * select-all popup, then draws the initial header and applies tablet margins.
     */
    private void setupViews() {
        ActionBar titleBar = getActionBar();
        if (titleBar != null) {
            titleBar.setDisplayShowHomeEnabled(false);
            titleBar.setTitle(R.string.downloads);
        }
        setContentView(R.layout.download_list);

        mRootView = (LinearLayout) findViewById(R.id.rootView);

        mProgressLayout = (RelativeLayout) findViewById(R.id.item_progress);
        mCompleteLayout = (LinearLayout) findViewById(R.id.item_complete);

        mDownloadCount = (TextView) mProgressLayout.findViewById(R.id.count_textView);
        mFileNameText = (TextView) mProgressLayout.findViewById(R.id.fileName_textView);
        mDownloadProgress = (ProgressBar) mProgressLayout.findViewById(R.id.download_progressBar);
        mTransferRate = (TextView) mProgressLayout.findViewById(R.id.progressRate_textView);
        mProgressTotalSize = (TextView) mProgressLayout.findViewById(R.id.progressTotalsize_textView);

        mCompleteStatus = (TextView) mCompleteLayout.findViewById(R.id.complete_textView);
        mTransferInfo = (TextView) mCompleteLayout.findViewById(R.id.transferInfo_textView);
        mCompleteTotalSize = (TextView) mCompleteLayout.findViewById(R.id.CompleteTotalsize_textView);

        mDownloadFiles = (TextView) findViewById(R.id.downloadFiles_TextView);

        mListView = (ListView) findViewById(R.id.download_item_list);
        // Modal multi-choice mode is paired with a listener whose onCreateActionMode returns
        // false, which aborts the action mode; check states are driven instead through
        // setItemChecked and the row views.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode,
                    int position, long id, boolean checked) {
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight to the shared list index because the adapter is built
                // on that same list.
                handleItemClick(mList.get(position));
            }
        });

        // Assigned here although the field is declared further down; showStatus and
        // chooseListToShow toggle it.
        mSelectAllLayout = (LinearLayout) findViewById(R.id.select_all_layout);

        // The popup starts with the full list size; updateSelectAllMenu later narrows it to the
        // checkable count.
        mSelectionMenu = new SelectionMenu(this, (Button) findViewById(R.id.select_all_menu), mSelectAllLayout,
                                           mList.size(), new PopupList.OnPopupItemClickListener()
                {
                    @Override
                    public boolean onPopupItemClick(int itemId) {
                        switch (itemId) {
                        case R.id.action_select_all:
                            // Each row is found by list index minus the first visible position,
                            // e.g. item 7 with first visible 5 is child 2, while item 2 gives
                            // child -3 and getChildAt returns null. Off-screen checkable items are
                            // then selected through the callback and the ListView's check state,
                            // and finished items are dropped from the selection.
                            for (int i = 0; i < mList.size(); i++) {
                                DownloadItem downloadItem = mList.get(i);
                                DownloadUIItem uiItem = (DownloadUIItem) mCurrentView.getChildAt(i
                                        - mCurrentView.getFirstVisiblePosition());
                                if ((downloadItem.getStatus() == DownloadItem.DownloadStatus.IN_PROGRESS
                                                || downloadItem.getStatus() == DownloadItem.DownloadStatus.QUEUED)) {
                                    // A visible row is checked through its own view; off-screen
                                    // rows have no view, hence the fallback below.
                                    if (uiItem != null) {
                                        uiItem.setChecked(true);
                                    } else {
                                        onDownloadSelectionChanged(downloadItem.getId(), true,
                                                downloadItem.getTitle(), downloadItem.getMediaType());
                                        getCurrentView().setItemChecked(i, true);
                                    }
                                } else {
                                    // Finished entries can never stay selected, so they are
                                    // removed and unchecked whatever the action.
                                    mSelectedIds.remove(downloadItem.getId());
                                    getCurrentView().setItemChecked(i, false);
                                }
                            }
                            updateSelectAllMenu();
                            break;

                        case R.id.action_deselect_all:
                            // Mirror of select-all: checkable entries are unchecked through the
                            // row view or, off screen, through the callback and ListView state.
                            for (int i = 0; i < mList.size(); i++) {
                                DownloadItem downloadItem = mList.get(i);
                                DownloadUIItem uiItem = (DownloadUIItem) mCurrentView.getChildAt(i
                                        - mCurrentView.getFirstVisiblePosition());
                                if ((downloadItem.getStatus() == DownloadItem.DownloadStatus.IN_PROGRESS
                                        || downloadItem.getStatus() == DownloadItem.DownloadStatus.QUEUED)) {
                                    if (uiItem != null) {
                                        uiItem.setChecked(false);
                                    } else {
                                        onDownloadSelectionChanged(downloadItem.getId(), false,
                                                downloadItem.getTitle(), downloadItem.getMediaType());
                                        getCurrentView().setItemChecked(i, false);
                                    }
                                } else {
                                    mSelectedIds.remove(downloadItem.getId());
                                    getCurrentView().setItemChecked(i, false);
                                }
                            }
                            break;
                        }
                        return true;
                    }
                });

        mEmptyView = findViewById(R.id.empty_view);
        // Hidden here; showStatus and chooseListToShow decide whether the empty view appears.
        mEmptyView.setVisibility(View.GONE);

        showStatus();

        // The computed diagonal is only logged.
        double inch = getDeviceInch(mContext);
        DLog.v(mTag, "setupViews", "device inch: " + inch);

        // Side margins for tablets with the grande layout
        if (mDownloadManager.isTablet()) {
            // Margins apply only on tablets where the system property equals the compared string;
            // the margin is 10% of the current display width, e.g. 1600 px wide gives 160 px on
            // each side while in landscape.
            if ("grande".equals(SystemProperties.get("ro.build.scafe.size"))) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                mTabletSideMargin = (int) (displayMetrics.widthPixels * 0.1);

                // The cast requires the root view's parent to be a FrameLayout, so the layout must
                // keep that structure.
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mRootView.getLayoutParams();
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    lp.leftMargin = mTabletSideMargin;
                    lp.rightMargin = mTabletSideMargin;
                } else {
                    lp.leftMargin = 0;
                    lp.rightMargin = 0;
                }
                mRootView.setLayoutParams(lp);
            }
        }
    }

    /**
     * Redraws the header: the empty view when there are no entries, the completion summary when
     * the list is complete, otherwise the progress of the entry at the current index; if that
     * index is out of range, the header is left unchanged.
     */
    private void showStatus() {
        if (mList == null || mList.size() == 0) {
            mSelectAllLayout.setVisibility(View.GONE);
            mProgressLayout.setVisibility(View.GONE);
            mCompleteLayout.setVisibility(View.GONE);
            mDownloadFiles.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mDownloadFiles.setVisibility(View.VISIBLE);
            if (mList.isComplete()) {

                // Rebuilding the menu lets onCreateOptionsMenu hide Delete now that isComplete is
                // true.
                invalidateOptionsMenu();

                mDownloadManager.completeNotification();

                mProgressLayout.setVisibility(View.GONE);
                mSelectAllLayout.setVisibility(View.GONE);
                mCompleteLayout.setVisibility(View.VISIBLE);
                // "Failed" is shown only when every entry failed; otherwise any cancellation wins
                // over success, e.g. 3 entries with 2 failed and 1 cancelled show the cancelled
                // text.
                if (mList.getTotalFailedCount() == mList.size()) {
                    mCompleteStatus.setText(getString(R.string.download_failed));
                } else if (mList.getTotalCancelledCount() > 0) {
                    mCompleteStatus.setText(getString(R.string.download_cancelled));
                } else {
                    mCompleteStatus.setText(getString(R.string.file_downloaded));
                }

                // Failed and cancelled are counted together, e.g. 5 entries with 3 succeeded, 1
                // failed and 1 cancelled give the downloaded text for 3 joined to the failed text
                // for 2.
                if (mList.getTotalSuccessCount() == 0) {
                    mTransferInfo.setText(getString(R.string.pd_failed,
                                                    mList.getTotalFailedCount() + mList.getTotalCancelledCount()));
                } else if (mList.getTotalSuccessCount() != mList.size()) {
                    mTransferInfo.setText(getString(R.string.pd_downloaded, mList.getTotalSuccessCount())
                            + " / "
                            + getString(R.string.pd_failed, mList.getTotalFailedCount() + mList.getTotalCancelledCount()));
                } else {
                    mTransferInfo.setText(getString(R.string.pd_downloaded, mList.getTotalSuccessCount()));
                }
                mCompleteTotalSize.setText("(" + getString(R.string.total) + " : "
                                            + getConvertSize(mList.getTotalSize())
                                            + ")");
                mSelectionMenu.dismiss();
            } else if (mList.getCurrentIndex() < mList.size() && mList.get(mList.getCurrentIndex()) != null) {
                int iDataRate = 0;

                // The select-all bar is re-shown, and its counts refreshed, only on the first
                // progress update after it was hidden.
                if (mSelectAllLayout.getVisibility() != View.VISIBLE) {
                    mSelectAllLayout.setVisibility(View.VISIBLE);
                    updateSelectAllMenu();
                }
                mProgressLayout.setVisibility(View.VISIBLE);
                mCompleteLayout.setVisibility(View.GONE);

                // The percentage uses long arithmetic before the int cast, e.g. 750 of 2000 bytes
                // gives 37 by integer division; a zero size or 0% shows an indeterminate bar with
                // no text, and values over 100 are clamped.
                long totalSize = mList.get(mList.getCurrentIndex()).getSize();
                if (totalSize != 0) {
                    iDataRate = (int) (mList.get(mList.getCurrentIndex()).getDownloadSize() * 100
                            / totalSize);
                }

                if (iDataRate == 0) {
                    mDownloadProgress.setIndeterminate(true);
                    mTransferRate.setText(null);
                } else {
                    if (iDataRate > 100) {
                        iDataRate = 100;
                    }
                    mDownloadProgress.setIndeterminate(false);
                    mDownloadProgress.setProgress(iDataRate);
                    mTransferRate.setText(iDataRate + "%");
                }
                // Shows a 1-based position, e.g. index 2 of 5 entries displays 3/5.
                mDownloadCount.setText((mList.getCurrentIndex() + 1) + "/" + mList.size());
                mProgressTotalSize.setText("("
                        + getString(R.string.total) + " : "
                        + getConvertSize(mList.getTotalSize())
                        + ")");
                mFileNameText.setText(mList.get(mList.getCurrentIndex()).getTitle());
            }
        }
    }

    /**
     * Negative sizes give a fixed text and zero gives "0"; any positive size is formatted with
     * units by Formatter.formatFileSize.
     */
    private String getConvertSize(long size) {
        String retSize = "";
        if (size < 0) {
            retSize = "Wrong size";
        } else if (size == 0) {
            retSize = "0";
        } else {
            retSize = String.format(Formatter.formatFileSize(mContext, size));
        }
        DLog.d(mTag, "getConvertSize", retSize);
        return retSize;
    }

    @Override
    protected void onResume() {
        DLog.v(mTag, "onResume", "");
        // Opening the screen after a completion notification resets the manager's notification
        // type to NONE.
        if (mDownloadManager.getNotiType() == DownloadManager.NotiType.COMPLETE) {
            mDownloadManager.setNotiType(DownloadManager.NotiType.NONE);
        }

        // Re-evaluates empty versus list and refreshes the selection counts, since the list may
        // have changed while paused.
        chooseListToShow();
        updateSelectAllMenu();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        DLog.v(mTag, "onDestroy", "");
        // Stop the service unless downloads are still in progress
        if (mList == null || mList.size() == 0 || mDownloadManager.getNotiType() != DownloadManager.NotiType.PROGRESS) {
            sendBroadcast(new Intent("STOP_SERVICE"));
        }
        unregisterReceiver(mServiceManagerReceiver);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only a tablet with a non-zero margin reacts; other orientation values leave the current
        // margins untouched.
        if (mTabletSideMargin > 0) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mRootView.getLayoutParams();
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                lp.leftMargin = mTabletSideMargin;
                lp.rightMargin = mTabletSideMargin;
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                lp.leftMargin = 0;
                lp.rightMargin = 0;
            }
            mRootView.setLayoutParams(lp);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        // An emptied list closes the activity as soon as it leaves the foreground.
        if (mList == null || mList.size() == 0) {
            finish();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        final int len = mSelectedIds.size();
        int i;
        super.onSaveInstanceState(outState);
        // With an empty selection nothing is saved, so restoring reads null arrays and ends with
        // no selection.
        if (len != 0) {
            String[] selectedIds = new String[len];
            String[] fileNames = new String[len];
            String[] mimeTypes = new String[len];
            i = 0;
            // HashMap iteration order is arbitrary, but all three arrays are filled in one pass,
            // keeping index i aligned across them.
            for (String id : mSelectedIds.keySet()) {
                selectedIds[i] = id;
                SelectionObjAttrs obj = mSelectedIds.get(id);
                fileNames[i] = obj.getFileName();
                mimeTypes[i] = obj.getMimeType();
                i++;
            }
            outState.putStringArray(BUNDLE_SAVED_DOWNLOAD_IDS, selectedIds);
            outState.putStringArray(BUNDLE_SAVED_FILENAMES, fileNames);
            outState.putStringArray(BUNDLE_SAVED_MIMETYPES, mimeTypes);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved selection replaces the current one rather than merging with it.
        mSelectedIds.clear();
        String[] selectedIds = savedInstanceState.getStringArray(BUNDLE_SAVED_DOWNLOAD_IDS);
        String[] fileNames = savedInstanceState.getStringArray(BUNDLE_SAVED_FILENAMES);
        String[] mimeTypes = savedInstanceState.getStringArray(BUNDLE_SAVED_MIMETYPES);
        if (selectedIds != null && selectedIds.length > 0) {
            for (int i = 0; i < selectedIds.length; i++) {
                // The name and type arrays are read at the same index as the ids, matching the way
                // onSaveInstanceState wrote them.
                mSelectedIds.put(selectedIds[i], new SelectionObjAttrs(fileNames[i], mimeTypes[i]));
            }
        }
        // updateSelectAllMenu also prunes restored ids whose entries are no longer queued or in
        // progress.
        updateSelectAllMenu();
        chooseListToShow();
    }

    /**
     * Update the front view to show empty/list as appropriate
     */
    private void chooseListToShow() {
        // The list is hidden first and shown again only when there are entries to display.
        mListView.setVisibility(View.GONE);

        if (mList == null || mList.size() == 0) {
            mSelectAllLayout.setVisibility(View.GONE);
            mProgressLayout.setVisibility(View.GONE);
            mCompleteLayout.setVisibility(View.GONE);
            mDownloadFiles.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mDownloadFiles.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            // Also assigns mCurrentView, which the click and select-all handlers use.
            ListView lv = activeListView();
            lv.setVisibility(View.VISIBLE);
            // Forces every visible row to redraw with the current data and check state.
            lv.invalidateViews();
        }
    }

    /**
     * @return Current view.
     */
    ListView getCurrentView() {
        return mCurrentView;
    }

    /**
     * Activates the current view.
     *
     * @return The view list shown
     */
    private ListView activeListView() {
        // There is only one list view, so this always resolves to mListView.
        mCurrentView = mListView;
        return mCurrentView;
    }

    private DialogInterface.OnClickListener getDeleteClickHandler(
            final String downloadId) {
        // Positive-button handler shared by the failed and cancelled dialogs: removes the entry by
        // id, then redraws the header from the adjusted totals.
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteDownload(downloadId);
                updateProgress();
            }
        };
    }

    private void openCurrentDownload(DownloadItem item) {
        Uri localUri = Uri.fromFile(item.getCreatedFile());

        // Check to see if we are allowed to open the file
        try {
            // Opening and closing a read descriptor probes the file; a missing file leads to the
            // failure dialog offering deletion, while other I/O errors are ignored and the viewer
            // is still launched.
            getContentResolver().openFileDescriptor(localUri, "r").close();
        } catch (FileNotFoundException exc) {
            DLog.w(mTag, "openCurrentDownload", "Failed to open download " + item.getId(), exc);
            // File not found.
            showFailedDialog(item.getId(), getString(R.string.dialog_file_missing_body));
            return;
        } catch (IOException e) {
            // do nothing, ignore it
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(localUri, item.getMediaType());
        // NEW_TASK allows starting from a non-task context, and the grant gives the receiving app
        // read access to the URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.download_no_application_title,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void handleItemClick(DownloadItem item) {
        String id = item.getId();
        // Queued and in-progress items toggle selection, a complete one opens the file, a failed
        // one shows the failure dialog and a cancelled one the cancelled dialog. Any other state
        // is ignored.
        switch (item.getStatus()) {
        case DownloadItem.DownloadStatus.QUEUED:
        case DownloadItem.DownloadStatus.IN_PROGRESS:
            // The row view is found as list index minus first visible position, the same mapping
            // used by select-all.
            DownloadUIItem uiItem = (DownloadUIItem) mCurrentView.getChildAt(mList.indexOf(item)
                                                                        - mCurrentView.getFirstVisiblePosition());
            uiItem.toggle();
            break;
        case DownloadItem.DownloadStatus.COMPLETE:
            openCurrentDownload(item);
            break;
        case DownloadItem.DownloadStatus.FAILED:
            showFailedDialog(id, getErrorMessage(item));
            break;
        case DownloadItem.DownloadStatus.CANCELLED:
            showCancelledDialog(id);
            break;
        default: // do nothing
            break;
        }
    }

    private String getErrorMessage(DownloadItem item) {
        String string;
        // Insufficient space maps to the insufficient-memory text and a device not found to media
        // not found. Every other reason gets the generic failure text.
        switch (item.getReason()) {
        case DownloadItem.FailReason.INSUFFICIENT_SPACE:
            string = getString(R.string.download_err_insufficient_memory);
            break;
        case DownloadItem.FailReason.DEVICE_NOT_FOUND:
            string = getString(R.string.dialog_media_not_found);
            break;
        case DownloadItem.FailReason.WIFI_DISCONNECT:
            string = getUnknownErrorMessage();
            break;
        default:
            string = getUnknownErrorMessage();
            break;
        }

        return string;
    }

    private String getUnknownErrorMessage() {
        return getString(R.string.dialog_failed_body);
    }

    private void showFailedDialog(String downloadId, String dialogBody) {
        // Cancel has a null listener and just closes the dialog; Delete removes the entry by id.
        new AlertDialog.Builder(this)
                .setTitle(R.string.download_failed)
                .setMessage(dialogBody)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete_download,
                        getDeleteClickHandler(downloadId))
                .show();
    }

    private void showCancelledDialog(String downloadId) {
        // Uses the generic failure body text, with the same delete option as the failure dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.download_cancelled)
                .setMessage(getString(R.string.dialog_failed_body))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete_download,
                        getDeleteClickHandler(downloadId))
                .show();
    }


    /**
     * Records a change in the list selection of a particular download.
     * Usually this is because the user checked or unchecked the checkbox next to a download item
     * in the list.
     *
     * @param downloadId the ID of the download being changed
     * @param isSelected whether the download is being checked or unchecked
     */
    public void onDownloadSelectionChanged(String downloadId, boolean isSelected, String fileName, String mimeType) {
        // Selecting an id already present replaces its stored name and type; deselecting an absent
        // id changes nothing.
        if (isSelected) {
            mSelectedIds.put(downloadId, new SelectionObjAttrs(fileName, mimeType));
        } else {
            mSelectedIds.remove(downloadId);
        }

        // Rebuilding the menu re-evaluates Delete's visibility against the new selection size.
        invalidateOptionsMenu();
        updateSelectAllMenu();
    }

    public int getSelectedIdsCount() {
        return mSelectedIds.size();
    }
    private LinearLayout mSelectAllLayout;

    public String getCheckedDownloadID(int position) {
        String id = mList.get(position).getId();
        if (!isDownloadSelected(id)) {
            // An unselected position yields a fixed marker string instead of the id.
            id = "NotFound";
        }
        return id;
    }

    /**
     * Counts queued and in-progress entries, the only checkable ones. It also drops any other
     * entry from the selection as a side effect.
     */
    public int getContentSize() {
        int count = 0;

        try {
            for (DownloadItem entry : mList) {
                if (entry.getStatus() == DownloadItem.DownloadStatus.IN_PROGRESS
                        || entry.getStatus() == DownloadItem.DownloadStatus.QUEUED) {
                    count++;
                } else {
                    mSelectedIds.remove(entry.getId());
                }
            }
        } catch (ConcurrentModificationException ex) {
            ex.printStackTrace();
        }
        return count;
    }

    /**
     * Refreshes the select-all menu title and item counts.
     */
    public void updateSelectAllMenu() {
        // getContentSize runs before updateItem, so the size passed to updateItem excludes ids of
        // entries that have left the queued and in-progress states.
        mSelectionMenu.setTitle(getString(R.string.item_selected, mSelectedIds.size()));
        mSelectionMenu.setContextSize(getContentSize());
        mSelectionMenu.updateItem(mSelectedIds.size());
    }

    /**
     * @param downloadId the ID of the download you want to delete
     */
    private void deleteDownload(String downloadId) {
        // Matches by id; the for-each is left with break right after the removal, so iteration
        // never continues over the changed list.
        for (DownloadItem entry : mList) {
            if (entry.getId().equals(downloadId)) {
                DLog.i("DownloadActivity", "deleteDownload", "Delete: " + entry.getTitle());
                // The total size always drops by the entry's size, whatever its status.
                mList.setTotalSize(mList.getTotalSize() - entry.getSize());
                switch (entry.getStatus()) {
                // A complete, failed or cancelled entry sits before the current index. Removing it
                // moves the current entry down one place, so the index and that status's counter
                // each drop by one, along with the downloaded size.
                case DownloadItem.DownloadStatus.COMPLETE:
                    // Worked case: current index 4 with 3 successes; deleting a complete entry
                    // leaves index 3 and 2 successes.
                    mList.setCurrentIndex(mList.getCurrentIndex() - 1);
                    mList.setTotalSuccessCount(mList.getTotalSuccessCount() - 1);
                    mList.setDownloadedSize(mList.getDownloadedSize() - entry.getSize());
                    break;
                case DownloadItem.DownloadStatus.FAILED:
                    mList.setCurrentIndex(mList.getCurrentIndex() - 1);
                    mList.setTotalFailedCount(mList.getTotalFailedCount() - 1);
                    mList.setDownloadedSize(mList.getDownloadedSize() - entry.getSize());
                    break;
                case DownloadItem.DownloadStatus.CANCELLED:
                    mList.setCurrentIndex(mList.getCurrentIndex() - 1);
                    mList.setTotalCancelledCount(mList.getTotalCancelledCount() - 1);
                    mList.setDownloadedSize(mList.getDownloadedSize() - entry.getSize());
                    break;
                default:
                    break;
                }
                mList.remove(entry);
                // The adapter wraps the same list, so it only needs notifying after the removal.
                mListAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    private void deleteSelectedDownload() {
        if (mList == null) {
            return;
        }
        // i advances only when nothing was removed, because a removal shifts the next entry into
        // slot i, e.g. with A, B, C and A and B selected, slot 0 is checked three times before i
        // becomes 1.
        int i = 0;
        while (i < mList.size()) {
            DownloadItem entry = mList.get(i);
            if (mSelectedIds.containsKey(entry.getId())) {
                mSelectedIds.remove(entry.getId());
                DLog.i("DownloadActivity", "deleteSelectedDownload()", "Delete: " + entry.getTitle());
                // Records whether the entry at the current index, the one running, is being
                // deleted.
                if (!mInProgressDeleted && (i == mList.getCurrentIndex())) {
                    mInProgressDeleted = true;
                }
                mList.setTotalSize(mList.getTotalSize() - entry.getSize());
                // The entry is cancelled before it is removed from the shared list.
                entry.cancel();

                mList.remove(entry);
                mListAdapter.notifyDataSetChanged();
            } else {
                i++;
            }
            // Stops scanning once every selected id has been consumed.
            if (mSelectedIds.isEmpty()) {
                break;
            }
        }
        // Clears any ids that matched no entry in the list.
        mSelectedIds.clear();
        updateSelectAllMenu();
        // If the running entry was deleted and the same index now holds another entry, the manager
        // is told to start that download.
        if (mInProgressDeleted && (mList.getCurrentIndex() < mList.size())) {
            mDownloadManager.itemDownload();
        }
        mInProgressDeleted = false;
    }

    /**
    * Check if a download is in selected list or not.
    *
    * @param id The download id in interest.
    * @return Returns true if the download is in
    * selected list, false otherwise.
    */
    public boolean isDownloadSelected(String id) {
        return mSelectedIds.containsKey(id);
    }

    /**
     * Holder for the file name and MIME type of a selected download; read back only when saving
     * instance state.
     */
    private static class SelectionObjAttrs {
        private String mFileName;
        private String mMimeType;

        SelectionObjAttrs(String fileName, String mimeType) {
          this.mFileName = fileName;
          this.mMimeType = mimeType;
        }

        String getFileName() {
          return mFileName;
        }

        String getMimeType() {
          return mMimeType;
        }
    }

    @Override
    public void updateProgress() {
        // Listener callbacks post through runOnUiThread so views are touched only on the UI
        // thread, whichever thread calls them.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showStatus();
            }
        });
    }

    @Override
    public void updateList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void updateSelectAll(final String itemId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Drops one id, such as an entry that stopped being checkable, then refreshes the
                // counts.
                mSelectedIds.remove(itemId);
                updateSelectAllMenu();
            }
        });
    }

    @Override
    public void updateSelectAll() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Takes the entry just behind the current index, e.g. index 3 drops entry 2 from
                // the selection; index 0 gives -1 and only the menu refreshes.
                int index = mList.getCurrentIndex() - 1;

                if (index >= 0 && index < mList.size()) {
                    DownloadItem entry = mList.get(index);
                    if (entry != null) {
                        mSelectedIds.remove(entry.getId());
                    }
                }
                updateSelectAllMenu();
            }
        });
    }

    /**
     * Only queued and in-progress entries are checkable, the same rule used by select-all and
     * getContentSize.
     */
    public boolean isCheckable(int position) {
        return (mList.get(position).getStatus() == DownloadItem.DownloadStatus.QUEUED
                || mList.get(position).getStatus() == DownloadItem.DownloadStatus.IN_PROGRESS);
    }

    public static double getDeviceInch(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        // Pixels divided by dots per inch give inches per side, and the diagonal follows by
        // Pythagoras, e.g. 1080/400 = 2.7 and 1920/400 = 4.8 give about 5.51.
        float fxdpi = metrics.widthPixels / metrics.xdpi;
        float fydpi = metrics.heightPixels / metrics.ydpi;
        return Math.sqrt(fxdpi * fxdpi + fydpi * fydpi);
    }

    /**
     * Finishes the activity when the service manager reports that stopping has completed.
     */
    private BroadcastReceiver mServiceManagerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DLog.i(mTag, "mServiceManagerReceiver.onReceive() : ", action);

            // The filter registered in onCreate admits only this action, so any broadcast that
            // arrives finishes the activity.
            if (action.equals("com.samsung.android.allshare.service.mediashare.ServiceManager.STOP_COMPLETED")) {
                finish();
            }
        }

    };
}

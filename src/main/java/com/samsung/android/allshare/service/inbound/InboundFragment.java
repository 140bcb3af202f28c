/*
 * Shows an incoming download's progress or outcome. refreshView reads state, counts and sizes from
 * downloadInfo. It switches between a content layout with a progress bar and an empty layout with
 * a summary, showing or hiding the menu item to match; refreshRunnable wraps it as a Runnable.
 * Item clicks pick a file from downloadInfo by list position and show a toast when the file is
 * gone, and orientation changes may clear the menu icon.
 */
package com.samsung.android.allshare.service.inbound;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import android.app.Fragment;

import app.ipc.FileSizeHelper;

import app.support.DeviceTag;
import app.support.DeviceUtils;
import app.support.Logger;

import server.ServerListener;

import java.io.File;

import db.DbContextHolder;
import download.DownloadCallback;
import download.DownloadInfo;

import resources.Strings;
import resources.Styles;

public class InboundFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    public static final Logger LOG = Logger.create2("InboundFragment", "ServiceCommon");
    public Context appContext;
    public ViewGroup contentLayout;
    public TextView countView;
    public ViewGroup emptyLayout;
    public TextView progressCountView;
    public ProgressBar progressBar;
    public TextView sizeView;
    public TextView speedView;
    public TextView titleView;
    public TextView nameView;
    public TextView percentView;
    public TextView descriptionView;
    public DbContextHolder dbContextHolder;
    public DownloadInfo downloadInfo;
    /**
     * Set by refreshView: true while the summary layout shows a finished state, false during
     * progress; left unchanged when downloadInfo is null or the state is unknown.
     */
    public boolean showingEmpty = false;
    public int count = 0;
    /**
     * Created on the thread that constructs the fragment, so it is bound to that thread's Looper.
     */
    public final Handler handler = new Handler();
    /**
     * Bound to this fragment, so running it refreshes this instance's views.
     */
    public final Runnable refreshRunnable = this::refreshView;
    /**
     * May stay null; every use checks it first.
     */
    public MenuItem menuItem = null;
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            LOG.info("onServiceConnected()", "");
            ServerListener.check(binder);
            // Any previous downloadInfo loses its listener first.
            if (downloadInfo != null) {
                downloadInfo.setListener(null);
            }
            throw null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LOG.info("onServiceDisconnected()", "");
        }
    };
    /**
     * Overrides no members of DownloadCallback.
     */
    public DownloadCallback downloadCallback = new DownloadCallback() {};

    @Override // android.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity();
        throw null;
    }

    @Override // android.app.Fragment
    public void onResume() {
        super.onResume();
        setHasOptionsMenu(true);
        getActivity();
        throw null;
    }

    /**
     * States 1000, 1002 and 1005 show progress, states 1001, 1003, 1004 and 1006 show a summary,
     * and any other state changes nothing; without downloadInfo only the empty layout shows. The
     * view fields and appContext must be set before this runs.
     */
    public void refreshView() {
        if (downloadInfo != null) {
            int state = downloadInfo.getState();
            switch (state) {
                case 1000:
                case 1002:
                case 1005:
                    showingEmpty = false;
                    this.contentLayout.setVisibility(View.VISIBLE);
                    this.emptyLayout.setVisibility(View.GONE);
                    // Multiplying by the long 100L keeps received size times 100 from overflowing
                    // int before the division; for example, 512 of 2048 received gives 51200 /
                    // 2048 = 25, shown as "25%".
                    int percent = (int) ((this.downloadInfo.getReceivedSize() * 100L) / this.downloadInfo.getTotalSize());
                    this.progressBar.setProgress(percent);
                    this.percentView.setText(String.valueOf(percent) + "%");
                    this.nameView.setText(this.downloadInfo.getDeviceName());
                    // Read as current of total, for example "3/10".
                    this.progressCountView.setText(String.valueOf(this.downloadInfo.getCurrentCount()) + "/" + String.valueOf(this.downloadInfo.getTotalCount()));
                    this.sizeView.setText("(" + this.appContext.getString(Strings.inbound_size) + " : " + FileSizeHelper.toDisplaySize(this.appContext, this.downloadInfo.getTotalSize()) + ")");
                    this.descriptionView.setText(this.appContext.getString(Strings.inbound_description, this.downloadInfo.getDetail()));
                    if (this.menuItem != null) {
                        this.menuItem.setVisible(true);
                        this.menuItem.setEnabled(true);
                        return;
                    }
                    return;
                case 1001:
                case 1003:
                case 1004:
                case 1006:
                    this.showingEmpty = true;
                    this.contentLayout.setVisibility(View.GONE);
                    this.emptyLayout.setVisibility(View.VISIBLE);
                    // States 1001 and 1006 share the cancel title with downloaded and error
                    // counts, 1003 gets the multiple-file title with downloaded count and error
                    // total, and 1004 falls to the else branch.
                    if (state == 1001 || state == 1006) {
                        this.titleView.setText(getString(Strings.inbound_download_cancel));
                        this.countView.setText(getString(Strings.inbound_download_count, Integer.valueOf(this.downloadInfo.getDownloadedCount())) + " / " + getString(Strings.inbound_download_error_count, Integer.valueOf(this.downloadInfo.getFailedCount())));
                    } else if (state == 1003) {
                        this.titleView.setText(getString(Strings.inbound_multiple_file));
                        this.countView.setText(getString(Strings.inbound_download_count, Integer.valueOf(this.downloadInfo.getDownloadedCount())) + " / " + getString(Strings.inbound_download_error_total, Integer.valueOf(this.downloadInfo.getFailedCount())));
                    } else {
                        // A total above 1 picks the multi-item string, so a total of 1 gives the
                        // single-item one; the device name has its tag stripped first.
                        this.titleView.setText(getString(this.downloadInfo.getTotalCount() > 1 ? Strings.inbound_download_multi_item : Strings.inbound_download_single_item, DeviceTag.stripDeviceTag(this.downloadInfo.getDeviceName())));
                        this.countView.setText(getString(Strings.inbound_download_count, Integer.valueOf(this.downloadInfo.getDownloadedCount())));
                    }
                    this.titleView.setSelected(true);
                    String sizeLabel = getString(Strings.inbound_size);
                    getActivity();
                    // Here the size line goes into speedView and is formatted with a null context,
                    // while the progress branch uses sizeView and appContext.
                    this.speedView.setText("(" + sizeLabel + " : " + FileSizeHelper.toDisplaySize(null, this.downloadInfo.getTotalSize()) + ")");
                    // Summary states hide the menu item and leave its enabled flag as it was set
                    // before.
                    if (this.menuItem != null) {
                        this.menuItem.setVisible(false);
                        return;
                    }
                    return;
                default:
                    return;
            }
        } else {
            // With no download only the layouts change; showingEmpty and the menu item keep their
            // values.
            this.contentLayout.setVisibility(View.GONE);
            this.emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override // android.app.Fragment, android.content.ComponentCallbacks
    public void onConfigurationChanged(Configuration newConfig) {
        // The icon is cleared in portrait and always on tablets; landscape phones keep their
        // current icon.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || DeviceUtils.isTablet()) {
            if (this.menuItem != null) {
                this.menuItem.setIcon(null);
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override // android.app.Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object holder = DbContextHolder.INSTANCE;
        getActivity();
        this.dbContextHolder = new DbContextHolder(null);
        getActivity();
        throw null;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // position indexes downloadInfo's file list directly, so downloadInfo must be set and the
        // list must cover every row.
        File file = this.downloadInfo.getFiles().get(position);
        if (!file.exists()) {
            // The nested wrappers apply the inbound style over the light device-default theme.
            Toast.makeText(new ContextThemeWrapper(new ContextThemeWrapper(getContext(), Styles.inbound_theme), android.R.style.Theme_DeviceDefault_Light), Strings.inbound_file_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        // An existing path that is not a regular file, such as a directory, gets no response.
        if (file.isFile()) {
            getActivity();
            throw null;
        }
    }

    /**
     * Scroll events are ignored.
     */
    @Override // android.widget.AbsListView.OnScrollListener
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override // android.widget.AbsListView.OnScrollListener
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}

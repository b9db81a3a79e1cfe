/*
 * Shows a browsable list of combined-aggregate nodes through a CombinedAggrListAdapter. Tapping a
 * node opens it, and the Back key moves to the parent node. Between onResume and onPause it
 * registers a receiver for the sync-files broadcast and keeps the adapter listening to server
 * status; the receiver reloads the current node when the broadcast names no file or names that
 * node. refresh runs on every resume, and after the first call it reloads the current node from
 * the service before handing it back to the adapter. Dialogs, menus and activity results are
 * passed to the manager classes.
 */
package com.elrador.droid.activities.combinedaggr;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoCombinedAggregate;
import com.elrador.droid.activities.ZumoListActivity;
import com.elrador.droid.activities.ZumoTabActivity;
import com.elrador.droid.adapters.combinedaggr.CombinedAggrListAdapter;
import com.elrador.droid.interfaces.ActivityInfo;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.managers.ActivityResultManager;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.MenuManager;

import org.apache.commons.lang.StringUtils;

public class CombinedAggrListActivity extends ZumoListActivity implements
        Refreshable, ActivityInfo {
    private static final String TAG = CombinedAggrListActivity.class
            .getSimpleName();

    private ViewGroup mContentView;
    private CombinedAggrListAdapter mCombinedAggrListAdapter;

    private TextView mTitleText;
    private boolean mFirstRefresh;

    /**
     * Registered in onResume and unregistered in onPause, so it only fires while the list is in
     * the foreground.
     */
    private BroadcastReceiver mOnFileSystemChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "BroadcastReceiver received intent: " + intent);

            Bundle intentData = intent.getExtras();

            if (intentData != null) {
                // A missing file id reads as -1, which refreshRequired treats as a change to
                // everything.
                long updateFileId = intentData.getLong("com.elrador.file.RemoteFile.fileId", -1);
                String updateServerId = intentData.getString("com.elrador.file.RemoteFile.serverId");
                boolean isServerPushed = intentData.getBoolean(
                        "com.elrador.droid.sync.PushHandler.serverPush", false);

                // The adapter is only created in onZumoCreate, so a broadcast can arrive before it
                // exists.
                if (mCombinedAggrListAdapter != null) {
                    ZumoCombinedAggregate currentDir = mCombinedAggrListAdapter
                            .getCurrentDirectory();

                    if (refreshRequired(currentDir, updateFileId, updateServerId)) {
                        // The server-push flag is negated into the third argument, so pushed
                        // updates and other updates reach the adapter differently.
                        mCombinedAggrListAdapter.setCurrentDirectory(currentDir, true,
                                !isServerPushed);
                    }
                }
            }
        }

        // True when a current node exists and either no file id was sent (-1) or the id and server
        // id both match it. For example, current node file 42 on server "s1": (42, "s1")
        // refreshes, (43, "s1") does not, (-1, null) does. StringUtils.equals treats two nulls as
        // equal.
        private boolean refreshRequired(ZumoCombinedAggregate wdDir, long updateFileId,
                String updateServerId) {
            return wdDir != null && (updateFileId == -1
                    || (wdDir.getFileId() == updateFileId && StringUtils.equals(
                            wdDir.getServerId(), updateServerId)));
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        mContentView = (ViewGroup) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.list_download_list, null);
        mContentView.findViewById(R.id.list_title_bar).setVisibility(View.VISIBLE);
        mTitleText = (TextView) mContentView.findViewById(R.id.list_title_text);
        setContentView(mContentView);

        // Makes the first refresh use the adapter's node as it is, skipping the reload from the
        // service.
        mFirstRefresh = true;
        registerForContextMenu(getListView());
    }

    @Override
    protected void onZumoCreate() {
        mCombinedAggrListAdapter = new CombinedAggrListAdapter(this);
        setListAdapter(mCombinedAggrListAdapter);

        // Paired with stopListeningToServerStatus in onPause. onResume starts listening again only
        // when the adapter already exists.
        mCombinedAggrListAdapter.startListeningToServerStatus();

        getListView().setFocusable(true);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClickImpl(parent, view, position, id);
            }
        });
    }

    @Override
    protected void onZumoStart() {
    }

    @Override
    protected void onPause() {
        // Must balance the registerReceiver call in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(mOnFileSystemChanged);
        if (mCombinedAggrListAdapter != null) {
            mCombinedAggrListAdapter.stopListeningToServerStatus();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter(
                "com.elrador.droid.action.ACTION_SYNC_FILES");
        registerReceiver(mOnFileSystemChanged, intentFilter);

        if (mCombinedAggrListAdapter != null) {
            mCombinedAggrListAdapter.startListeningToServerStatus();
        }

        refresh();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back moves up one level while a parent exists. Only at the top, or before the
                // adapter exists, does it fall through to the default handling.
                ZumoCombinedAggregate parentDir = mCombinedAggrListAdapter == null ? null
                        : mCombinedAggrListAdapter.getParentDirectory();
                if (parentDir == null) {
                    consumed = super.onKeyDown(keyCode, event);
                } else {
                    mCombinedAggrListAdapter.setCurrentDirectory(parentDir, true, false);
                    consumed = true;
                }
                break;

            default:
                consumed = super.onKeyDown(keyCode, event);
        }

        return consumed;
    }

    protected void onItemClickImpl(AdapterView<?> parent, View view,
            int position, long id) {
        ZumoCombinedAggregate node = mCombinedAggrListAdapter.getItem(position);

        // The node is opened only when the inherited availability check passes.
        if (checkFileAvailability(node, node.getFileName())) {
            openItem(node);
        }
    }

    @Override
    public void setTitle(int titleid) {
        // Resolves the resource and goes through the CharSequence overload so the custom title bar
        // is updated too.
        setTitle(getResources().getString(titleid));
    }

    @Override
    public void setTitle(CharSequence title) {
        // Null until onCreate has inflated the layout, so a title set earlier only reaches the
        // window title.
        if (mTitleText != null) {
            mTitleText.setText(title);
        }

        super.setTitle(title);
    }

    // Create dialog box for various events
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        DialogManager.prepareDialog(this, id, dialog);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return DialogManager.createDialog(this, id);
    }

    //
    // Menus
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuManager.createOptionsMenu(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuManager.optionsItemSelected(this, item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuManager.prepareOptionsMenu(this, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultManager.activityResult(this, requestCode, resultCode, data);
    }

    //
    // Refreshable
    //

    @Override
    public void refresh() {
        // Does nothing until onZumoCreate has created the adapter.
        if (mCombinedAggrListAdapter != null) {
            Log.i(TAG, "Refreshing file list...");

            ZumoCombinedAggregate currentDir = mCombinedAggrListAdapter
                    .getCurrentDirectory();

            // Looks the current node up again by server id and file id so its stored state is
            // current. If the remote call fails, the old node is kept and the list is still
            // refreshed.
            if (currentDir != null && !mFirstRefresh) {
                try {
                    currentDir = getZumoService().getCombinedAggregateNodeById(
                            currentDir.getServerId(), currentDir.getFileId());
                } catch (RemoteException re) {
                    Log.e(TAG, "Error reloading currentDir " + currentDir + " from db", re);
                }
            }

            mCombinedAggrListAdapter.setCurrentDirectory(currentDir, true, false);
            mCombinedAggrListAdapter.refreshServers();
            mFirstRefresh = false;
        }
    }

    public RefreshType refreshType() {
        return RefreshType.Videos;
    }

    //
    // ActivityInfo
    //

    public ZumoTabActivity.ActivityType getActivityType() {
        return ZumoTabActivity.ActivityType.COMBINED_AGGR_ACTIVITY;
    }

    /**
     * Requires onZumoCreate to have run, because the adapter is not null-checked here.
     */
    public ZumoCombinedAggregate getCurrentDirectory() {
        return mCombinedAggrListAdapter.getCurrentDirectory();
    }

    private void openItem(ZumoCombinedAggregate node) {
        // Only nodes can be entered. Any other item shows a long toast with the
        // dialog_error_drm_title string.
        if (node.isNode()) {
            mCombinedAggrListAdapter.setCurrentDirectory(node, true, false);
        } else {
            DialogManager.displayToast(this, Toast.LENGTH_LONG, R.string.dialog_error_drm_title);
        }
    }
}

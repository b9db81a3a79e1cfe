/*
 * Shows the top-level music list, where each row leads to another music activity picked by the
 * adapter, together with the download filter header and the now-playing bar. onCreate builds the
 * layout and finds the title view, onZumoCreate creates the adapter, and refresh recomputes the
 * adapter's data and redraws the rows. Refresh does nothing until the adapter exists. While the
 * activity is resumed, both music-sync broadcasts trigger a refresh.
 */
package com.elrador.droid.activities.music;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrador.api.R;
import com.elrador.droid.activities.ZumoTabActivity;
import com.elrador.droid.adapters.music.MusicListAdapter;
import com.elrador.droid.interfaces.ActivityInfo;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.managers.ActivityResultManager;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.MenuManager;

public class MusicListActivity extends NowPlayingMusicListActivity implements ActivityInfo {

    private final static String TAG = MusicListActivity.class.getSimpleName();

    private MusicListAdapter mMusicListAdapter;

    /**
     * Title text inside the layout; it stays null until onCreate inflates the layout, which is why
     * setTitle checks it.
     */
    private TextView mTitleText;

    @Override
    protected void onZumoCreate() {
        mMusicListAdapter = new MusicListAdapter(this);
        setListAdapter(mMusicListAdapter);

        getListView().setFocusable(true);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClickImpl(parent, view, position, id);
            }
        });

        refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout contentView =
            (LinearLayout) inflater.inflate(R.layout.list_download_list, null);

        mTitleText = (TextView) contentView.findViewById(R.id.list_title_text);

        View nowPlaying = getNowPlayingView();
        contentView.addView(nowPlaying);

        setContentView(contentView);
        getListView().addHeaderView(getDownloadFilterView());
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mOnMusicInfoChanged);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The title is set again on every resume and goes through the setTitle override into the
        // in-layout text.
        setTitle(getResources().getString(R.string.music));

        IntentFilter intentFilter = new IntentFilter("com.elrador.droid.action.ACTION_SYNC_MUSIC");
        registerReceiver(mOnMusicInfoChanged, intentFilter);

        IntentFilter endingFilter = new IntentFilter("com.elrador.droid.action.ACTION_SYNC_MUSIC_ENDING");
        // The same receiver is registered twice, once per action; the single unregisterReceiver
        // call in onPause removes both registrations.
        registerReceiver(mOnMusicInfoChanged, endingFilter);

        // Refreshing on resume picks up changes made while paused, when the receiver was off.
        refresh();
    }

    protected void onItemClickImpl(AdapterView<?> parent, View view, int position, long id) {
        // The adapter maps the row id to the activity to open; null means the row has no target,
        // so the click is ignored. The id is used rather than position, which also counts the
        // filter header. Starting for a result lets the filter chosen in the child come back.
        Class< ? > klass = mMusicListAdapter.getIntentClass((int) id);

        if (klass != null) {
            Intent intent = new Intent(view.getContext(), klass);
            intent.putExtra("com.elrador.droid.activities.music.DownloadFilter", getDownloadedFilter());
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void setTitle(int titleid) {
        // Resource titles are routed through the CharSequence overload so they also reach
        // mTitleText.
        setTitle(getResources().getString(titleid));
    }

    @Override
    public void setTitle(CharSequence title) {
        if (mTitleText != null) {
            mTitleText.setText(title);
        }
        super.setTitle(title);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        DialogManager.prepareDialog(this, id, dialog);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return DialogManager.createDialog(this, id);
    }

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
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        ActivityResultManager.activityResult(this, requestCode, resultCode, intent);
    }

    @Override
    public void refresh() {
        if (mMusicListAdapter != null) {
            // refreshSongMetrics recomputes the adapter's values, and notifyDataSetChanged makes
            // the list redraw its rows with them.
            mMusicListAdapter.refreshSongMetrics();
            mMusicListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public Refreshable.RefreshType refreshType() {
        return Refreshable.RefreshType.Music;
    }

    @Override
    public ZumoTabActivity.ActivityType getActivityType() {
        return ZumoTabActivity.ActivityType.MUSIC_ACTIVITY;
    }

    private BroadcastReceiver mOnMusicInfoChanged = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "BroadcastReceiver received intent: " + intent);
            refresh();
        }
    };
}

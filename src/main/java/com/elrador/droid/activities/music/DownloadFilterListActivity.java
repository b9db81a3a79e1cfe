/*
 * Base for music lists that keeps an all-songs or downloaded-songs choice in mDownloadedFilter,
 * shown as two radio buttons in a header view that subclasses get from getDownloadFilterView and
 * add to their list. The starting choice comes from the launching intent, and each change calls
 * the subclass's refresh. The current choice is placed in the activity result in onCreate and
 * again on every change, so the caller can mirror it.
 */
package com.elrador.droid.activities.music;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.elrador.api.R;
import com.elrador.droid.activities.ZumoListActivity;
import com.elrador.droid.interfaces.Refreshable;

public abstract class DownloadFilterListActivity extends ZumoListActivity implements Refreshable {

    private RadioButton mAllSongsButton;
    private RadioButton mDownloadedSongsButton;
    private boolean mDownloadedFilter = false;

    private View downloadFilterView;

    private CompoundButton.OnCheckedChangeListener mChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only the newly checked button acts; unchecked events are ignored, and refresh runs
            // only when the value really changes.
            if (isChecked) {
                boolean oldFilter = mDownloadedFilter;

                mDownloadedFilter = (buttonView == mDownloadedSongsButton);

                if (oldFilter != mDownloadedFilter) {
                    Intent intent = new Intent();
                    intent.putExtra("com.elrador.droid.activities.music.DownloadFilter", mDownloadedFilter);

                    setResult(RESULT_OK, intent);
                    refresh();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        downloadFilterView = inflater.inflate(R.layout.music_download_filter, null);

        mAllSongsButton = (RadioButton) downloadFilterView
                .findViewById(R.id.music_download_filter_all_songs_button);
        mDownloadedSongsButton = (RadioButton) downloadFilterView
                .findViewById(R.id.music_download_filter_downloaded_songs_button);

        mAllSongsButton.setOnCheckedChangeListener(mChangeListener);
        mDownloadedSongsButton.setOnCheckedChangeListener(mChangeListener);

        // The filter is read before the button is checked below, so the listener sees no change
        // and no refresh runs during onCreate.
        mDownloadedFilter = getIntent().getBooleanExtra("com.elrador.droid.activities.music.DownloadFilter", false);

        RadioButton selectedButton = mDownloadedFilter ? mDownloadedSongsButton : mAllSongsButton;
        // RadioButton.toggle checks an unchecked button and never unchecks a checked one.
        selectedButton.toggle();

        Intent intent = new Intent();
        intent.putExtra("com.elrador.droid.activities.music.DownloadFilter", mDownloadedFilter);

        // A result is set at once so the caller gets the current filter even if the user never
        // changes it.
        setResult(RESULT_OK, intent);
    }

    protected View getDownloadFilterView() {
        return downloadFilterView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Mirrors the filter chosen in a child list; checking the button goes through
        // mChangeListener, which refreshes and updates this activity's own result when the value
        // differs.
        boolean isChecked = data.getBooleanExtra("com.elrador.droid.activities.music.DownloadFilter", false);
        RadioButton selectedButton = isChecked ? mDownloadedSongsButton : mAllSongsButton;
        selectedButton.toggle();
    }

    public boolean getDownloadedFilter() {
        return mDownloadedFilter;
    }

    @Override
    protected void onDestroy() {
        mAllSongsButton = null;
        mDownloadedSongsButton = null;
        downloadFilterView = null;
        super.onDestroy();
    }
}

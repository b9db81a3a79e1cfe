/*
 * Opens the video player for a file or video object. If the item is not cached locally and the
 * device rules forbid streaming over mobile data, it shows a dialog instead. Both launch paths
 * store the item under a differently named extra and share the same launch flags. The error dialog
 * takes either a caller's OK listener or a default one that only dismisses it.
 */
package com.elrador.droid.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.droid.activities.videos.VideoPlayerActivity;
import com.elrador.droid.services.R;

public class ActivityHelper {

    /**
     * Because of the short-circuit, a cached file plays even on mobile data, and the network check
     * only runs for uncached files.
     */
    public static void launchVideo(Activity activity, ZumoFile zumoFile) {
        if (!zumoFile.isFileCached() && DeviceUtils.shouldDisallowVideoOverMobileNetwork(activity)) {
            displayRequireWifiError(activity);
        } else {
            Intent intent = new Intent(activity, VideoPlayerActivity.class);
            intent.putExtra("com.elrador.droid.activities.video.zumo_file", zumoFile);
            startVideoIntent(activity, intent);
        }
    }

    public static void launchVideo(Activity activity, ZumoVideo zumoVideo) {
        if (!zumoVideo.isFileCached() && DeviceUtils.shouldDisallowVideoOverMobileNetwork(activity)) {
            displayRequireWifiError(activity);
        } else {
            Intent intent = new Intent(activity, VideoPlayerActivity.class);
            intent.putExtra("com.elrador.droid.activities.video.zumo_video", zumoVideo);
            startVideoIntent(activity, intent);
        }
    }

    private static void startVideoIntent(Activity activity, Intent intent) {
        // SINGLE_TOP reuses a player already at the top, and REORDER_TO_FRONT brings an existing
        // player in the task forward instead of creating another.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    private static void displayRequireWifiError(Activity activity) {
        displayRequireWifiError(activity, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Public so callers can supply their own OK action, such as closing their screen, instead of a
     * plain dismiss.
     */
    public static void displayRequireWifiError(Activity activity, DialogInterface.OnClickListener okButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.video_play_wifi_required_title);
        builder.setMessage(R.string.video_play_wifi_required_message);

        builder.setNeutralButton(R.string.dialog_ok, okButton);

        AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(activity);
        dialog.show();
    }
}

package com.elrador.droid;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;
import android.widget.ZoomControls;

import com.elrador.droid.views.thumbnails.FlexImageView;
import com.elrador.droid.widgets.ZDGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Every layout that a screen, list row or notification binds holds each view the code looks up
 * in it, of the class the code casts it to. A plain Application: inflating needs none of the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class LayoutsTest {

    /** Stands for the layout's root view. */
    private static final int ROOT = 0;

    /** Per layout: the layout, then pairs of view id and the class the code casts the view to. */
    private static final Object[][] LAYOUTS = {
        { R.layout.intro_screen_1_view, R.id.intro_screen_next_button, Button.class },
        { R.layout.intro_screen_2_view, R.id.intro_signin_button, Button.class,
            R.id.intro_signup_button, Button.class },
        { R.layout.intro_signin_view, R.id.signin_email_edit, EditText.class,
            R.id.signin_password_edit, EditText.class, R.id.signin_confirm_button, Button.class,
            R.id.signin_forgot_button, Button.class },
        { R.layout.intro_signup_view, R.id.signup_name_edit, EditText.class,
            R.id.signup_email_edit, EditText.class, R.id.signup_password_edit, EditText.class,
            R.id.signup_reenter_password_edit, EditText.class, R.id.signup_confirm_button, Button.class,
            R.id.signup_header_text, TextView.class },
        { R.layout.intro_welcome_view, R.id.intro_screen_next_button, Button.class,
            R.id.intro_last_step_body_text, TextView.class },
        { R.layout.splash_view, ROOT, View.class },
        { R.layout.zumo_title_bar, ROOT, View.class },
        // TabActivity and ListActivity find their views by these framework ids.
        { R.layout.zumo_tabs, android.R.id.tabhost, TabHost.class, android.R.id.tabs, TabWidget.class,
            android.R.id.tabcontent, FrameLayout.class },
        { R.layout.list_download_list, ROOT, LinearLayout.class, android.R.id.list, ListView.class,
            R.id.list_title_bar, View.class, R.id.list_title_text, TextView.class,
            R.id.list_download_list_footer, ViewGroup.class,
            R.id.list_download_list_download, Button.class, R.id.list_download_list_cancel, Button.class },
        { R.layout.list_item_default, R.id.list_item_header, TextView.class,
            R.id.list_item_checkmark, ImageView.class, R.id.list_item_image, FlexImageView.class,
            R.id.list_item_frame, ImageView.class, R.id.list_item_text, TextView.class,
            R.id.list_item_right_frame, FrameLayout.class, R.id.list_item_arrow, TextView.class,
            R.id.list_item_checkbox, CheckBox.class },
        { R.layout.list_item_subtitle, R.id.list_item_header, TextView.class,
            R.id.list_item_checkmark, ImageView.class, R.id.list_item_image, FlexImageView.class,
            R.id.list_item_frame, ImageView.class, R.id.list_item_text, TextView.class,
            R.id.list_item_right_frame, FrameLayout.class, R.id.list_item_arrow, TextView.class,
            R.id.list_item_checkbox, CheckBox.class, R.id.list_item_subtitle_text, TextView.class,
            R.id.list_item_subtitle_right_text, TextView.class },
        { R.layout.list_progress_item, R.id.list_item_text, TextView.class },
        { R.layout.music_list_song_metrics_item, R.id.music_list_song_metrics_text, TextView.class },
        { R.layout.music_download_filter, R.id.music_download_filter_all_songs_button, RadioButton.class,
            R.id.music_download_filter_downloaded_songs_button, RadioButton.class },
        { R.layout.music_now_playing, R.id.music_now_playing_title, TextView.class,
            R.id.music_now_playing_artist, TextView.class, R.id.music_now_playing_image, FlexImageView.class },
        { R.layout.song_player, R.id.song_player_track_text, TextView.class,
            R.id.song_player_album_text, TextView.class, R.id.song_player_artist_text, TextView.class,
            R.id.song_player_album_art, FlexImageView.class,
            R.id.song_player_indeterminate_progress, ProgressBar.class,
            R.id.song_player_progress_bar, SeekBar.class, R.id.song_player_play_button, Button.class,
            R.id.song_player_next_button, Button.class, R.id.song_player_previous_button, Button.class,
            R.id.song_player_shuffle_button, ToggleButton.class,
            R.id.song_player_repeat_button, ToggleButton.class,
            R.id.song_player_current_position, TextView.class, R.id.song_player_duration, TextView.class },
        { R.layout.photo_album_list_item, R.id.photo_album_image, ImageView.class,
            R.id.photo_album_name_text, TextView.class, R.id.photo_album_progress, ProgressBar.class },
        { R.layout.photo_grid_view, R.id.photo_grid_view, GridView.class },
        { R.layout.photo_grid_item, R.id.photo_grid_image, ImageView.class,
            R.id.photo_grid_progress, ProgressBar.class },
        { R.layout.photo_gallery, R.id.photo_gallery, ZDGallery.class },
        { R.layout.photo_gallery_controls, ROOT, RelativeLayout.class,
            R.id.photo_gallery_count_text, TextView.class, R.id.photo_gallery_album_text, TextView.class,
            R.id.photo_gallery_zoom_controls, ZoomControls.class },
        { R.layout.photo_gallery_item, R.id.photo_gallery_image, FlexImageView.class,
            R.id.photo_gallery_progress, ProgressBar.class },
        // The skinned controller (VideoViewController) looks up the same views in all three.
        { R.layout.video_player_native, R.id.native_video_view, VideoView.class,
            R.id.controller_bar, View.class, R.id.video_controller, View.class,
            R.id.hdmi_button, ImageView.class, R.id.pause, ImageView.class,
            R.id.progressbar1, ProgressBar.class, R.id.time_position, TextView.class,
            R.id.time_duration, TextView.class },
        { R.layout.video_player_tab, R.id.native_video_view, VideoView.class,
            R.id.controller_bar, View.class, R.id.video_controller, View.class,
            R.id.hdmi_button, ImageView.class, R.id.pause, ImageView.class,
            R.id.progressbar1, ProgressBar.class, R.id.time_position, TextView.class,
            R.id.time_duration, TextView.class },
        { R.layout.video_player_web, R.id.web_video_view, WebView.class,
            R.id.controller_bar, View.class, R.id.video_controller, View.class,
            R.id.hdmi_button, ImageView.class, R.id.pause, ImageView.class,
            R.id.progressbar1, ProgressBar.class, R.id.time_position, TextView.class,
            R.id.time_duration, TextView.class },
    };

    @Test
    public void everyLookedUpViewIsInItsLayout() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.ZumoTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        Resources res = context.getResources();
        for (Object[] layout : LAYOUTS) {
            View root = inflater.inflate((Integer) layout[0], null);
            for (int i = 1; i < layout.length; i += 2) {
                int id = (Integer) layout[i];
                View view = (id == ROOT) ? root : root.findViewById(id);
                String name = res.getResourceEntryName((Integer) layout[0]) + "/"
                        + (id == ROOT ? "root" : res.getResourceEntryName(id));
                assertNotNull(name + " is missing", view);
                assertTrue(name + " is a " + view.getClass().getName(),
                        ((Class<?>) layout[i + 1]).isInstance(view));
            }
        }

        // The transfer notification's layout goes through RemoteViews, which takes only its own views.
        View notification = new RemoteViews(context.getPackageName(), R.layout.notification_progress_bar_item)
                .apply(context, null);
        for (int id : new int[] { R.id.notification_icon, R.id.notification_text,
                R.id.notification_progress_bar, R.id.notification_progress_text }) {
            assertNotNull(res.getResourceEntryName(id), notification.findViewById(id));
        }
    }
}

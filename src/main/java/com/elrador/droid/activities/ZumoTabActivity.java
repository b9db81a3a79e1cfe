/*
 * Builds the main tab screen: each enabled ActivityType becomes a tab, in enum order, whose
 * content is an intent for that type's activity. Each tab indicator then gets a background, with a
 * left-edge variant for the first. The starting tab is picked by tag from an intent extra, or
 * defaults to the files tab. A title set by the child activity in a tab is copied to this window.
 */
package com.elrador.droid.activities;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.elrador.api.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.activities.combinedaggr.CombinedAggrListActivity;
import com.elrador.droid.activities.music.MusicListActivity;
import com.elrador.droid.activities.photos.PhotoAlbumListActivity;
import com.elrador.droid.activities.videos.VideoListActivity;

public class ZumoTabActivity extends TabActivity {

  private static String TAG = ZumoTabActivity.class.getSimpleName();

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Window features must be requested before setContentView adds content.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    requestWindowFeature(Window.FEATURE_LEFT_ICON);
    
    setContentView(R.layout.zumo_tabs);

    final TabHost tabHost = getTabHost();
    
    // Create all the enabled tabs specified in ActivityType
    for (ActivityType activityType : ActivityType.values()) {
      if (activityType.enabled) {
        // With the values below, files, music and videos always appear, photos never does, and the
        // combined tab appears only when ZumoDroid enables it, giving three or four tabs.
        tabHost.addTab(createTabReference(tabHost, this, activityType));
      }
    }
    
    TabWidget tw = tabHost.getTabWidget();   
    for (int i = 0; i < tw.getChildCount(); i++) {
      View v = tw.getChildAt(i);
      // Setting a background can replace the view's padding with the drawable's, so the padding
      // read here is restored afterwards.
      int pTop = v.getPaddingTop();
      int pBottom = v.getPaddingBottom();
      int pLeft = v.getPaddingLeft();
      int pRight = v.getPaddingRight();
      
      // Index 0 is the leftmost tab, which takes the left-edge background.
      if (i == 0) {
        v.setBackgroundResource(R.drawable.tab_background_left);
      } else {
        v.setBackgroundResource(R.drawable.tab_background);
      }
      
      v.setPadding(pLeft, pTop, pRight, pBottom);
    }
    
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      // The extra must hold a tab id such as musicTab to select that tab.
      String activityTypeId = bundle.getString("com.elrador.droid.activities.ZumoTabActivity.GoHome");
      tabHost.setCurrentTabByTag(activityTypeId);
    } else {
      // Open Files tab by default
      tabHost.setCurrentTabByTag(ActivityType.FILE_ACTIVITY.getTabId());
    }
  }

  @Override
  protected void onChildTitleChanged(Activity childActivity, CharSequence title) {
    // Copies a child activity's new title to this window's title.
    setTitle(title);
  }

  private static TabHost.TabSpec createTabReference(TabHost tabHost, Context context,
      ActivityType activityType) {
    Resources res = context.getResources();
    
    // The tab id becomes the tag matched by setCurrentTabByTag; the label and icon are resource
    // ids resolved here.
    TabHost.TabSpec tabSpec = tabHost.newTabSpec(activityType.getTabId()).setIndicator(res.getText(activityType.label),
        res.getDrawable(activityType.icon));
    tabSpec.setContent(new Intent(context, activityType.activity));
    return tabSpec;
  }
  
  /**
   * The activity types that can be shown as tabs.
   *
   */
  public static enum ActivityType {
    FILE_ACTIVITY(    "filesTab",     
                      FileListActivity.class,
                      R.string.tab_files_label,      
                      R.drawable.tab_files_icon),
    
    MUSIC_ACTIVITY(   "musicTab",     
                      MusicListActivity.class,  
                      R.string.tab_music_label,      
                      R.drawable.tab_music_icon),
    
    /**
     * Passing false disables this entry, so no photos tab is created.
     */
    PHOTO_ACTIVITY(   "photosTab",    
                      PhotoAlbumListActivity.class,  
                      R.string.tab_photos_label,     
                      R.drawable.tab_photos_icon,
                      false),
    
    VIDEO_ACTIVITY(   "videosTab",    
                      VideoListActivity.class,  
                      R.string.tab_videos_label,     
                      R.drawable.tab_videos_icon),
    
    /**
     * The enabled flag is read from ZumoDroid when the enum is first initialised, so it stays
     * fixed after that.
     */
    COMBINED_AGGR_ACTIVITY(   "combinedAggrTab",    
                      CombinedAggrListActivity.class,  
                      R.string.videos_and_photos,    
                      R.drawable.tab_photos_icon,
                      ZumoDroid.getInstance().syncCombinedAggregateNodes());

    private String tabId;
    private Class<?> activity;
    private int label;
    private int icon;
    
    private boolean enabled;
    
    /**
     * The four-argument form enables the tab.
     */
    private ActivityType(String tabId, Class<?> activity, 
        int label, int icon) {
      this(tabId, activity, label, icon, true);
    }
    
    private ActivityType(String tabId, Class<?> activity, 
        int label, int icon, boolean enabled) {
      this.tabId = tabId;
      this.activity = activity;
      this.label = label;
      this.icon = icon;
      this.enabled = enabled;
    }
    
    public String getTabId() {
      return tabId;
    }
  }
}

/*
 * Preference screen with no behaviour beyond PreferenceActivity's own.
 */
package com.elrador.droid.activities;

import android.preference.PreferenceActivity;

public class ZumoPreferenceActivity extends PreferenceActivity {

}

/*
 * Shows the settings screen built from the preferences XML resource, whose values MazeActivity
 * reads from the default shared preferences. It fills the version entry's summary from the package
 * info, and closes when the back entry is clicked.
 */
package com.norvivan.android.mazefree;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Preferences Activity that sets Shared Preferences
 * values.
 */
public class MazePreferences
  extends PreferenceActivity
  implements Preference.OnPreferenceClickListener {

  public static final String TAG = "PreferenceActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
    PackageInfo pi;
    // Any failure reading the package info or finding the entry is swallowed, leaving the summary
    // unset.
    try {
      pi = getPackageManager().getPackageInfo(getPackageName(), 0);
      Preference versionName = findPreference("versionName");
      versionName.setSummary(pi.versionName);
    } catch (Exception e) {
    }
    Preference back = findPreference("back");
    back.setOnPreferenceClickListener(this);
  }

  public boolean onPreferenceClick(Preference preference) {
    // Finishing returns to MazeActivity, whose onActivityResult rereads the preferences.
    finish();
    return true;
  }
}

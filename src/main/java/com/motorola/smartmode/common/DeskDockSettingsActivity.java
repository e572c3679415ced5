package com.motorola.smartmode.common;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.MenuItem;

import com.motorola.smartmode.bedsidedock.BedsideDockSettings;
import com.motorola.smartmode.speakerphonedock.SpeakerphoneDockSettings;

/**
 * Settings activity that opens straight into DeskDockSettings, or into the settings page the
 * launching intent names.
 */
public class DeskDockSettingsActivity extends PreferenceActivity {

    /**
     * return desk dock settings page intent.
     */
    @Override
    public Intent getIntent() {
        Log.d("DeskDockSettingsActivity", "getIntent().");
        // Works on a copy, so the launching intent is not modified. Each call returns a new
        // Intent. The two extras make PreferenceActivity show only one settings page, with no
        // header list: DeskDockSettings unless the launching intent names another.
        final Intent modIntent = new Intent(super.getIntent());
        if (!modIntent.hasExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT)) {
            modIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                    DeskDockSettings.class.getName());
        }
        modIntent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        return modIntent;
    }

    /**
     * The pages the docks open here: their own settings pages only.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return DeskDockSettings.class.getName().equals(fragmentName)
                || BedsideDockSettings.class.getName().equals(fragmentName)
                || SpeakerphoneDockSettings.class.getName().equals(fragmentName);
    }

    /**
     * Finishes the activity when the Home button in the ActionBar is pressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Log.d("DeskDockSettingsActivity", "onOptionsItemSelected(). ");

        // Home-as-up is enabled in DeskDockSettings.onCreate. Every other item is reported as
        // unhandled.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
        }

        return handled;
    }
}

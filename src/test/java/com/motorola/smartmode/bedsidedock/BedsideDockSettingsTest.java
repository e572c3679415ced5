/*
 * Robolectric tests of the bedside settings page shown inside the dock settings activity. They
 * check that list settings never stored show their default values, that the silent-mode list
 * follows a ringer change announced while the page is open, and that the night brightness dialog
 * writes to the settings store only when OK is pressed. Each test gets its page from open;
 * openDialog taps the brightness row so that its dialog appears.
 */
package com.motorola.smartmode.bedsidedock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.widget.SeekBar;

import com.motorola.smartmode.R;
import com.motorola.smartmode.common.DeskDockSettingsActivity;
import com.motorola.smartmode.host.Host;
import com.motorola.smartmode.providers.SmartDockSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

/** The bedside settings page over the settings store: what it shows for keys never stored. */
@RunWith(RobolectricTestRunner.class)
public class BedsideDockSettingsTest {

    /**
     * Starts DeskDockSettingsActivity with EXTRA_SHOW_FRAGMENT naming the bedside page and idles
     * the main looper so the fragment is attached, then picks it out of the activity's fragments;
     * fails with AssertionError if none is a BedsideDockSettings.
     */
    private static BedsideDockSettings open() {
        Host.install();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                DeskDockSettingsActivity.class);
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, BedsideDockSettings.class.getName());
        Activity settings = Robolectric.buildActivity(DeskDockSettingsActivity.class, intent)
                .setup().get();
        ShadowLooper.idleMainLooper();
        for (Fragment f : settings.getFragmentManager().getFragments()) {
            if (f instanceof BedsideDockSettings) {
                return (BedsideDockSettings) f;
            }
        }
        throw new AssertionError("no bedside settings page");
    }

    @Test
    public void keysNeverStoredShowTheirDefaultsAndSilentModeFollowsTheRinger() {
        BedsideDockSettings page = open();
        assertEquals("0", ((ListPreference) page.findPreference("sleep_timer")).getValue());
        assertEquals("0", ((ListPreference) page.findPreference("wallpaper_select")).getValue());
        ListPreference silent = (ListPreference) page.findPreference("silent_mode");
        assertEquals("off", silent.getValue());

        // the ringer changed elsewhere while the page is open
        AudioManager audio = (AudioManager) page.getActivity().getSystemService(Activity.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // The ringer change is announced with the platform's ringer-changed broadcast, and the
        // looper is idled so it is delivered before the list value and summary are read.
        page.getActivity().sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals("mute", silent.getValue());
        assertEquals("Mute", silent.getSummary());
    }

    @Test
    public void nightBrightnessStartsAtOneFifthAndIsStoredOnlyOnOk() {
        BedsideDockSettings page = open();
        ContentResolver resolver = page.getActivity().getContentResolver();
        BrightnessPreference brightness =
                (BrightnessPreference) page.findPreference("night_mode_brightness");

        AlertDialog dialog = openDialog(page, brightness);
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.seekbar);
        // The bar's progress sits 2 below the brightness value: the default 41 shows as 39, and
        // progress 100 is stored as 102 further down.
        assertEquals(41 - 2, bar.getProgress());
        bar.setProgress(100);
        // Cancel discards the slider move, so the key still reads the -1 fallback, meaning nothing
        // was stored.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(-1, SmartDockSettings.getInt(resolver, "bedsidedock_night_mode_brightness", -1));

        dialog = openDialog(page, brightness);
        bar = (SeekBar) dialog.findViewById(R.id.seekbar);
        bar.setProgress(100);
        // OK stores progress 100 as 102, the same offset of 2.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(102, SmartDockSettings.getInt(resolver, "bedsidedock_night_mode_brightness", -1));
    }

    /** Taps the preference's row in the page's list. */
    private static AlertDialog openDialog(BedsideDockSettings page, BrightnessPreference pref) {
        // Finds the row whose adapter item is this very preference object; if none matches,
        // position stays 0 and the first row is clicked.
        ListView list = (ListView) page.getView().findViewById(android.R.id.list);
        int position = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) {
                position = i;
            }
        }
        // A fresh row view is built for the click, since performItemClick only needs a view,
        // position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
        // The cast holds only if the preference's dialog is an AlertDialog.
        return (AlertDialog) pref.getDialog();
    }
}

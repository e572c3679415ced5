/*
 * Exercises SpeakerphoneDock's conference-call button, a hotseat slot and the settings screen
 * through Robolectric. setUp installs the host, builds the activity and idles the main looper, and
 * the tests read and write the activity's preferences directly. When no conference number is
 * stored, tapCallButton opens the setup dialog; otherwise it starts an ACTION_CALL, which dialled
 * reads back. enterInfo fills the number and ID fields of the info dialog and presses OK. The
 * tests chain these helpers, so the value entered in one dialog is checked against the number that
 * the next tap dials.
 */
package com.motorola.smartmode.speakerphonedock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.smartmode.R;
import com.motorola.smartmode.common.DeskDockSettingsActivity;
import com.motorola.smartmode.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-land")
public class SpeakerphoneDockTest {
    private SpeakerphoneDock mDock;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        Host.install();
        mDock = Robolectric.buildActivity(SpeakerphoneDock.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Mode 0 is Context.MODE_PRIVATE; this is the same preference file the activity uses, so
        // writes made here are seen by the activity.
        mPrefs = mDock.getSharedPreferences(SpeakerphoneDock.SHARED_PREFERENCES, 0);
    }

    /** A contact's number becomes the conference number and one tap dials it. */
    @Test
    public void conferenceSetUpFromContactIsDialled() {
        // Only an ID is stored and no number, so the first tap opens the setup dialog instead of
        // dialling.
        mPrefs.edit().putString(SpeakerphoneDock.SPEAKERPHONE_DOCK_CONF_CALL_ID_KEY, "4321").commit();
        tapCallButton();
        AlertDialog setup = (AlertDialog) ShadowDialog.getLatestDialog();
        setup.findViewById(R.id.contacts_picker).performClick();
        ShadowLooper.idleMainLooper();
        // The contacts button starts a pick for result on the contacts content type, and the pick
        // is answered below with contact 1.
        ShadowActivity.IntentForResult pick = shadowOf(mDock).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(Contacts.CONTENT_TYPE, pick.intent.getType());

        // The contacts stand-in's first contact, with a work and a mobile number.
        shadowOf(mDock).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, 1)));
        ShadowLooper.idleMainLooper();
        AlertDialog numbers = (AlertDialog) ShadowDialog.getLatestDialog();
        // The number dialog takes the contact's name as its title, while the activity's own title
        // is left unchanged.
        assertEquals("Team Bridge", shadowOf(numbers).getTitle().toString());
        assertFalse("Team Bridge".equals(mDock.getTitle().toString()));
        ListView list = (ListView) numbers.findViewById(R.id.phonenumber_list);
        assertEquals(3, list.getAdapter().getCount());
        // Position 1 is chosen; the stored number below shows which entry that is.
        shadowOf(list).performItemClick(1);
        ShadowLooper.idleMainLooper();
        assertFalse(numbers.isShowing());
        // Choosing a row closes the dialog and stores that number under the number key.
        assertEquals("+1 555 0101", mPrefs.getString(SpeakerphoneDock.SPEAKERPHONE_DOCK_CONF_CALL_NUMBER_KEY, null));

        tapCallButton();
        // The dialled string has no ';4321', so the ID stored at the start is not appended after
        // the contact pick.
        assertEquals("+1 555 0101", dialled());
    }

    /** An empty slot shows the add-app guide, a long press picks its app, a tap opens it. */
    @Test
    public void hotseatSlotPickedAndLaunched() {
        // Slot 1 starts empty, so a tap shows the add-app guide instead of launching anything.
        View slot = mDock.findViewById(R.id.hotseat_imagebutton1);
        slot.performClick();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        assertEquals(mDock.getString(R.string.add_app_guide),
                ((TextView) guide.findViewById(R.id.TxtAddApp)).getText().toString());
        guide.dismiss();

        // A long press starts the activity picker for result with the request code that the
        // activity uses for this slot.
        slot.performLongClick();
        ShadowActivity.IntentForResult pick = shadowOf(mDock).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.intent.getAction());
        assertEquals(10000, pick.requestCode);

        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.NotesActivity");
        // Notes is installed before the result arrives so the activity can look up its label for
        // the slot text.
        install(notes, "Notes");
        shadowOf(mDock).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setComponent(notes));
        assertEquals("Notes", ((TextView) mDock.findViewById(R.id.hotseatTextView1)).getText().toString());

        // Once filled, the same slot launches the chosen component with ACTION_MAIN.
        slot.performClick();
        Intent launched = shadowOf(mDock).getNextStartedActivity();
        assertEquals(notes, launched.getComponent());
        assertEquals(Intent.ACTION_MAIN, launched.getAction());
    }

    /** The settings page from the screen's menu sets the conference info and resets it. */
    @Test
    public void settingsSetConferenceInfoAndReset() {
        shadowOf(mDock).clickMenuItem(R.id.menu_settings);
        Intent settingsIntent = shadowOf(mDock).getNextStartedActivity();
        DeskDockSettingsActivity settings =
                Robolectric.buildActivity(DeskDockSettingsActivity.class, settingsIntent).setup().get();
        ShadowLooper.idleMainLooper();
        // The settings screen's first fragment holds the preference list under android.R.id.list.
        ListView prefs = (ListView) settings.getFragmentManager().getFragments().get(0).getView()
                .findViewById(android.R.id.list);

        // Row 0 opens the conference info dialog.
        shadowOf(prefs).performItemClick(0);
        ShadowLooper.idleMainLooper();
        enterInfo((AlertDialog) ShadowDialog.getLatestDialog(), "5550100", "77");
        tapCallButton();
        // The number and the ID are dialled joined by ';', which gives 5550100;77.
        assertEquals("5550100;77", dialled());

        // Row 1 is the reset; confirming with the positive button removes both keys, so getString
        // returns its null default.
        shadowOf(prefs).performItemClick(1);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(mPrefs.getString(SpeakerphoneDock.SPEAKERPHONE_DOCK_CONF_CALL_NUMBER_KEY, null));
        assertNull(mPrefs.getString(SpeakerphoneDock.SPEAKERPHONE_DOCK_CONF_CALL_ID_KEY, null));
        assertSetupOpensInsteadOfCall();
    }

    /** A number typed without an ID is dialled alone, with no wait separator. */
    @Test
    public void numberWithoutIdIsDialledAlone() {
        // With nothing stored the tap opens setup, and its ent_conf_call_info entry opens the info
        // dialog.
        tapCallButton();
        ShadowDialog.getLatestDialog().findViewById(R.id.ent_conf_call_info).performClick();
        enterInfo((AlertDialog) ShadowDialog.getLatestDialog(), "5551234", "");
        tapCallButton();
        // An empty ID adds no ';', so only the number is dialled.
        assertEquals("5551234", dialled());
    }

    /** OK is enabled by an ID alone, but with no number it only warns and keeps what was stored. */
    @Test
    public void okWithoutNumberWarnsAndStoresNothing() {
        tapCallButton();
        ShadowDialog.getLatestDialog().findViewById(R.id.ent_conf_call_info).performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        // OK starts disabled with both fields empty; enterInfo then asserts that it is enabled,
        // which the ID alone achieves.
        assertFalse(info.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        enterInfo(info, "", "987");
        assertEquals(mDock.getString(R.string.error_invalid_conf_call_no), ShadowToast.getTextOfLatestToast());
        // The ID key is absent, so nothing from this OK was written.
        assertFalse(mPrefs.contains(SpeakerphoneDock.SPEAKERPHONE_DOCK_CONF_CALL_ID_KEY));
        assertSetupOpensInsteadOfCall();
    }

    private void tapCallButton() {
        mDock.findViewById(R.id.confcalls_imagebutton).performClick();
        // Idling runs whatever the click posted, so the dialog or the call it causes can be read
        // at once.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The setup dialog, with its contacts picker shown, opening on a tap is how the tests confirm
     * that no number is stored.
     */
    private void assertSetupOpensInsteadOfCall() {
        tapCallButton();
        Dialog setup = ShadowDialog.getLatestDialog();
        assertTrue(setup.isShowing());
        assertTrue(setup.findViewById(R.id.contacts_picker).isShown());
    }

    private void enterInfo(AlertDialog info, String number, String id) {
        ((EditText) info.findViewById(R.id.conf_no_edit)).setText(number);
        ((EditText) info.findViewById(R.id.conf_id_edit)).setText(id);
        // OK's enabled state follows the field text, so it is checked only after both fields are
        // set.
        assertTrue(info.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The number the last started ACTION_CALL dials. */
    private String dialled() {
        // The call is started for result, so it is read from the for-result queue; the part of the
        // data URI after its scheme is the dialled string.
        Intent call = shadowOf(mDock).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call.getData().getSchemeSpecificPart();
    }

    /**
     * Minimal package with one activity labelled label; unlike OfficeAppsTest.install, the
     * activity is not marked exported.
     */
    private void install(ComponentName component, String label) {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = component.getPackageName();
        activity.name = component.getClassName();
        activity.nonLocalizedLabel = label;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = component.getPackageName();
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        activity.applicationInfo = pkg.applicationInfo;
        pkg.activities = new ActivityInfo[] { activity };
        shadowOf(mDock.getPackageManager()).installPackage(pkg);
    }
}

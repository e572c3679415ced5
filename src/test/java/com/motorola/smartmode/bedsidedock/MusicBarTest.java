/*
 * Drives the bedside dock's music bar with taps and held touches, then checks the play/pause icon
 * and the player's state. Each test opens the dock with BedsideDockTest.open and taps btn_music to
 * show the bar before pressing music_pause, music_prev or music_next. Most assertions read state
 * through a MusicControl made on the dock, so they expect it to report what the bar's buttons did.
 * The held-button tests send raw DOWN and UP touch events and run the main looper's clock between
 * them, so the button's timed repeats fire.
 */
package com.motorola.smartmode.bedsidedock;

import android.os.Handler;
import android.view.MotionEvent;

import com.motorola.smartmode.R;
import com.motorola.smartmode.common.MusicControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static com.motorola.smartmode.bedsidedock.BedsideDockTest.open;
import static com.motorola.smartmode.bedsidedock.BedsideDockTest.tap;
import static com.motorola.smartmode.bedsidedock.BedsideDockTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The music bar's transport controls against the player's play state. */
@RunWith(RobolectricTestRunner.class)
public class MusicBarTest {

    /**
     * Returns the resource id that the music_pause button's drawable was inflated from, read
     * through Robolectric's drawable shadow, so assertions can compare it with R.drawable ids.
     */
    private static int icon(BedsideDock dock) {
        return shadowOf(((android.widget.ImageButton) dock.findViewById(R.id.music_pause))
                .getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playPauseFollowsThePlayerAndPreviousWrapsTheQueue() {
        ActivityController<BedsideDock> controller = open();
        BedsideDock dock = controller.get();
        // A Handler made here binds to the test thread's main looper, which the test idles itself.
        MusicControl player = new MusicControl(dock, new Handler());
        tap(dock, R.id.btn_music);
        // With nothing played yet, the bar shows the play icon.
        assertEquals(R.drawable.ic_musicbar_play, icon(dock));

        // The same button toggles: the first tap starts playback and shows the pause icon, the
        // second pauses and shows the play icon again.
        tap(dock, R.id.music_pause);
        assertTrue(player.isMusicPlaying());
        assertEquals(R.drawable.ic_pause, icon(dock));
        tap(dock, R.id.music_pause);
        assertFalse(player.isMusicPlaying());
        assertEquals(R.drawable.ic_musicbar_play, icon(dock));

        // before the first song comes the last one
        tap(dock, R.id.music_prev);
        assertEquals("Slow River", player.getMusicTitle());
        // Playback is stopped before the activity goes through pause, stop and destroy in
        // lifecycle order.
        player.stopMusic();
        controller.pause().stop().destroy();
    }

    @Test
    public void radioPlaybackIsTurnedToTheSongsBeforeACommand() {
        ActivityController<BedsideDock> controller = open();
        BedsideDock dock = controller.get();
        MusicControl player = new MusicControl(dock, new Handler());
        // setPlayBackType takes an int, so the enum's ordinal is passed; radio is set before the
        // bar is opened.
        player.setPlayBackType(MusicControl.MediaPlaybackType.INTERNET_RADIO.ordinal());
        tap(dock, R.id.btn_music);

        tap(dock, R.id.music_pause);
        // Pressing play turned the type back to LOCAL_CONTENT before starting playback.
        assertEquals(MusicControl.MediaPlaybackType.LOCAL_CONTENT.ordinal(),
                player.getPlayBackType());
        assertTrue(player.isMusicPlaying());
        player.stopMusic();
        controller.pause().stop().destroy();
    }

    @Test
    public void holdingNextScansForwardIntoTheNextSong() {
        ActivityController<BedsideDock> controller = open();
        BedsideDock dock = controller.get();
        tap(dock, R.id.btn_music);
        tap(dock, R.id.music_pause);
        // After play, the bar shows the first song.
        assertEquals("Morning Light", text(dock, R.id.playing_music_title));

        // held 10 s: 10x speed for 5 s, then 40x, runs past the end of the 214 s song
        RepeatingImageButton next = (RepeatingImageButton) dock.findViewById(R.id.music_next);
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; the touch
        // lands at (1, 1), inside the button.
        next.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Worked numbers: 5 s at 10x covers 50 s and 5 s at 40x covers 200 s, so 250 s in all,
        // which is more than 214 s.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        next.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // One more second after release lets the pending song change show up in the title view.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Harbour Lines", text(dock, R.id.playing_music_title));
        controller.pause().stop().destroy();
    }

    @Test
    public void holdingPreviousScansBackIntoTheEndOfThePreviousSong() {
        ActivityController<BedsideDock> controller = open();
        BedsideDock dock = controller.get();
        MusicControl player = new MusicControl(dock, new Handler());
        tap(dock, R.id.btn_music);
        tap(dock, R.id.music_pause);

        // held 1 s near the start of the first song: back into the 242 s song before it
        RepeatingImageButton prev = (RepeatingImageButton) dock.findViewById(R.id.music_prev);
        prev.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        prev.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        assertEquals("Slow River", player.getMusicTitle());
        // getCurrentTime is reached by reflection. The 230000 ms bound means the position is
        // within the last 12 s of the 242 s song (242000 - 230000 = 12000), and the message prints
        // the position on failure.
        int position = ReflectionHelpers.callInstanceMethod(player, "getCurrentTime");
        assertTrue(position + " ms", position > 230000);
        player.stopMusic();
        controller.pause().stop().destroy();
    }
}

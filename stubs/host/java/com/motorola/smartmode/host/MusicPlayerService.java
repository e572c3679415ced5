/*
 * Host stand-in for the phone's music player app (package com.motorola.motmusic, its
 * MediaPlaybackService), which the dock's music bar (common/MusicControl) binds to and drives.
 * It plays a queue of songs read from music_library.txt: the "command" extras the app starts it
 * with (togglepause, next, previous) change the play state and are announced with the player's
 * broadcasts, and its binder answers the raw calls MusicControl makes (playing, title, artist,
 * position, length, seek, shuffle, playback type) from that state. install() puts it in place.
 */
package com.motorola.smartmode.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class MusicPlayerService extends Service {
    public static final ComponentName COMPONENT = new ComponentName("com.motorola.motmusic",
            "com.motorola.motmusic.MediaPlaybackService");
    private static final String DESCRIPTOR = "com.motorola.contracts.music.IMediaPlaybackService";

    // transaction codes of the player's interface
    private static final int IS_PLAYING = 5;
    private static final int DURATION = 11;
    private static final int POSITION = 12;
    private static final int SEEK = 13;
    private static final int GET_TRACK_NAME = 14;
    private static final int GET_TRACK_ARTIST = 17;
    private static final int SET_SHUFFLE_MODE = 27;
    private static final int GET_SHUFFLE_MODE = 28;
    private static final int GET_PLAYBACK_TYPE = 34;
    private static final int SET_PLAYBACK_TYPE = 35;

    private final List<String[]> mQueue = readLibrary();
    private int mQueuePosition;
    private boolean mPlaying;
    /** position in the song (ms) when play last started or the position last changed */
    private long mPositionBase;
    private long mPlayStartedAt;
    private int mShuffleMode;
    private int mPlaybackType = 1; // local content

    /** Installs the player app on the host, answering bindService and startService for it. */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = COMPONENT.getPackageName();
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        ServiceInfo service = new ServiceInfo();
        service.packageName = pkg.packageName;
        service.name = COMPONENT.getClassName();
        service.applicationInfo = pkg.applicationInfo;
        pkg.services = new ServiceInfo[] { service };
        shadowOf(app.getPackageManager()).installPackage(pkg);

        final MusicPlayerService player = Robolectric.buildService(MusicPlayerService.class)
                .create().get();
        sPlayer = player;
        shadowOf(app).setComponentNameAndServiceForBindService(COMPONENT,
                player.onBind(new Intent().setComponent(COMPONENT)));
        // The host records started services without running them; intents for the player are
        // handed to it on the main looper, as the system would.
        deliverStartedServices(COMPONENT, player);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String command = intent == null ? null : intent.getStringExtra("command");
        if ("togglepause".equals(command)) {
            setPlaying(!mPlaying);
            sendBroadcast(new Intent("com.android.music.playstatechanged"));
        } else if ("next".equals(command) || "previous".equals(command)) {
            int step = "next".equals(command) ? 1 : mQueue.size() - 1;
            mQueuePosition = (mQueuePosition + step) % mQueue.size();
            setPosition(0);
            sendBroadcast(new Intent("com.android.music.metachanged"));
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return BINDER;
    }

    /**
     * The player's binder. It answers for the player installed last, so a client that kept it from
     * an earlier install reaches the player of the current one.
     */
    private static final Binder BINDER = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            return sPlayer.answer(code, data, reply) || super.onTransact(code, data, reply, flags);
        }
    };
    private static MusicPlayerService sPlayer;

    private boolean answer(int code, Parcel data, Parcel reply) {
        data.enforceInterface(DESCRIPTOR);
        String[] song = mQueue.get(mQueuePosition);
        reply.writeNoException();
        switch (code) {
            case IS_PLAYING:
                reply.writeInt(mPlaying ? 1 : 0);
                return true;
            case DURATION:
                reply.writeInt(Integer.parseInt(song[2]) * 1000);
                return true;
            case POSITION:
                reply.writeInt((int) position());
                return true;
            case SEEK:
                setPosition(Math.max(0, Math.min(data.readLong(),
                        Integer.parseInt(song[2]) * 1000L)));
                reply.writeLong(position());
                return true;
            case GET_TRACK_NAME:
                reply.writeString(song[0]);
                return true;
            case GET_TRACK_ARTIST:
                reply.writeString(song[1]);
                return true;
            case SET_SHUFFLE_MODE:
                mShuffleMode = data.readInt();
                return true;
            case GET_SHUFFLE_MODE:
                reply.writeInt(mShuffleMode);
                return true;
            case GET_PLAYBACK_TYPE:
                reply.writeInt(mPlaybackType);
                return true;
            case SET_PLAYBACK_TYPE:
                mPlaybackType = data.readInt();
                return true;
            default:
                return false;
        }
    }

    private long position() {
        long length = Integer.parseInt(mQueue.get(mQueuePosition)[2]) * 1000L;
        long played = mPlaying ? SystemClock.uptimeMillis() - mPlayStartedAt : 0;
        return Math.min(mPositionBase + played, length);
    }

    private void setPlaying(boolean playing) {
        mPositionBase = position();
        mPlayStartedAt = SystemClock.uptimeMillis();
        mPlaying = playing;
    }

    private void setPosition(long position) {
        mPositionBase = position;
        mPlayStartedAt = SystemClock.uptimeMillis();
    }

    /** The songs of music_library.txt: title, artist, length in seconds. */
    static List<String[]> readLibrary() {
        List<String[]> songs = new ArrayList<String[]>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                MusicPlayerService.class.getResourceAsStream("music_library.txt"),
                StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null;) {
                if (!line.startsWith("#") && line.trim().length() > 0) {
                    songs.add(line.split("\\|"));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("music_library.txt", e);
        }
        return songs;
    }

    /**
     * Wraps the host's list of started services so each intent started for the component also
     * reaches service.onStartCommand, posted on the main looper; the intent stays recorded.
     */
    @SuppressWarnings("unchecked")
    static void deliverStartedServices(final ComponentName component, final Service service) {
        try {
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Field field = ShadowInstrumentation.class.getDeclaredField("startedServices");
            field.setAccessible(true);
            final List<Intent.FilterComparison> started =
                    (List<Intent.FilterComparison>) field.get(instrumentation);
            final Handler main = new Handler(Looper.getMainLooper());
            field.set(instrumentation, new AbstractList<Intent.FilterComparison>() {
                private int mStartId;

                @Override
                public Intent.FilterComparison get(int i) {
                    return started.get(i);
                }

                @Override
                public int size() {
                    return started.size();
                }

                @Override
                public Intent.FilterComparison set(int i, Intent.FilterComparison e) {
                    return started.set(i, e);
                }

                @Override
                public Intent.FilterComparison remove(int i) {
                    return started.remove(i);
                }

                @Override
                public void add(int i, Intent.FilterComparison e) {
                    started.add(i, e);
                    final Intent intent = e.getIntent();
                    if (component.equals(intent.getComponent())) {
                        final int startId = ++mStartId;
                        main.post(new Runnable() {
                            public void run() {
                                service.onStartCommand(intent, 0, startId);
                            }
                        });
                    }
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

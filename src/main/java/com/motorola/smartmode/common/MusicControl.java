/*
 * Wraps a music playback service for a caller that owns a Handler. The constructor picks which
 * player package to target, registers for its broadcast intents and binds to its service. The
 * other methods then talk to the bound IBinder with raw Parcel transactions named by the
 * TRANSACTION_ codes. Play/pause toggling and track skips go out instead as started-service
 * intents carrying a "command" extra. Player broadcasts and the connection callback become delayed
 * PLAYING messages on the Handler. The service binder, descriptor and several codes are static, so
 * all instances share them; stopMusic undoes the registration and the binding.
 */
package com.motorola.smartmode.common;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.provider.MediaStore;
import android.util.Log;

public class MusicControl {
    private static final String TAG = "musicplayer";

    public static final String MUSIC_PLAYSTATE_CHANGED = "com.android.music.playstatechanged";

    public static final String MUSIC_PLAYSTATE_PAUSED = "com.android.music.playerpaused";

    public static final String MUSIC_PLAYSTATE_STOPPED = "com.android.music.playerstopped";

    private static final String MUSIC_META_CHANGED = "com.android.music.metachanged";

    private static final String MUSIC_PLAYBACK_COMPLETE = "com.android.music.playbackcomplete";

    /**
     * Message codes delivered to the caller's Handler as Message.what by sendMusicStatusMessage.
     */
    private static final int PAUSED = 1;

    private static final int PLAYING = 2;

    private static final int STOPPED = 3;

    /**
     * Codes passed to IBinder.transact. The final ones are the same for both sources, while the
     * non-final shuffle and repeat codes below are replaced in determineMusicSource when
     * MUSIC_CMP2 is found.
     */
    private static final int TRANSACTION_duration = 11;

    private static final int TRANSACTION_position = 12;

    private static final int TRANSACTION_seek = 13;

    private static final int TRANSACTION_isPlaying = 5;

    private static final int TRANSACTION_getTrackName = 14;

    private static final int TRANSACTION_getTrackArtist = 17;

    private static final int TRANSACTION_getPath = 23;

    private static int TRANSACTION_setShuffleMode = 25;

    private static int TRANSACTION_getShuffleMode = 26;

    private static int TRANSACTION_setRepeatMode = 29;

    private static int TRANSACTION_getRepeatMode = 30;

    private static int TRANSACTION_getQueue = 20;

    /**
     * Values exchanged with the service by the shuffle and repeat getters and setters; cycleRepeat
     * and toggleShuffle step between them.
     */
    public static final int REPEAT_NONE = 0;

    public static final int REPEAT_CURRENT = 1;

    public static final int REPEAT_ALL = 2;

    public static final int SHUFFLE_NONE = 0;

    public static final int SHUFFLE_NORMAL = 1;

    private Context mContext;

    private ServiceBinder mServiceBinder = null;

    private AudioManager mAudioManager;

    /**
     * Used for service intents when the source is not MUSIC_CMP2. It is static and rewritten by
     * determineMusicSource, so a change made by one instance is seen by every instance.
     */
    private static String MUSIC_SERVICE_INTENT_ACTION = "com.android.music.startservice";

    private static String MUSIC_SERVICE_INTENT_CATEGORY = "android.intent.category.DEFAULT";

    /**
     * Interface token written first in every transaction parcel, which lets the receiving Binder
     * check the caller targets its interface. determineMusicSource switches it when the other
     * service is used.
     */
    private static String MUSIC_SERVICE_DESCRIPTOR = "com.android.music.IMediaPlaybackService";

    /**
     * Remote service handle; null means unbound. It is set in onServiceConnected and cleared on
     * disconnect, on unbind and whenever an int or string query throws. After that, every query
     * behaves as unbound until a new connection arrives.
     */
    private static IBinder mMusicServiceBinder = null;

    volatile boolean mIsMusicPlaying = false;

    /**
     * Caller's Handler that receives the status messages.
     */
    private Handler mHandler;

    /**
     * Ordinal of the MusicSource chosen in determineMusicSource; it is compared against ordinals,
     * not enum values, throughout.
     */
    private int mMusicSource;

    /**
     * Amount scanned at the last seek, not a clock time. Scans use it to space seeks at least 250
     * ms of track apart.
     */
    private long mLastSeekEventTime;

    /**
     * Track position when the current scan started. Each step adds or subtracts the scanned amount
     * from it, and it is shifted by a track duration when the scan crosses a track boundary.
     */
    private long mStartSeekPos = 0;

    /**
     * Set while a backward scan waits for the player to move to the previous track it asked for.
     */
    private boolean mPrevSongRequested = false;

    /**
     * Last known title, refreshed by the broadcast receiver, startMusicService and getMusicTitle.
     */
    private String mMusicTitle;

    private String mMusicArtist;

    /**
     * Queue length query; the playback-complete handler also uses it to find the last queue index.
     */
    private static int TRANSACTION_getPlaylistCurrentLength = 44;

    private static int TRANSACTION_setQueuePosition = 22;

    private static int TRANSACTION_Play = 8;

    private static final int TRANSACTION_getPlaybackType = 34;

    private static final int TRANSACTION_setPlaybackType = 35;


    /**
     * Handles the player broadcasts registered in the constructor. A metadata change refreshes the
     * cached title and artist before posting the message, so the cached fields already describe
     * the new track when the message is sent.
     */
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v(TAG, action);
            if (action != null) {
                if (MUSIC_PLAYSTATE_CHANGED.equals(action)) {
                    sendMusicStatusMessage(PLAYING);
                } else if (MUSIC_META_CHANGED.equals(action)) {
                    setMusicTitle(getTrackName());
                    setMusicArtist(getTrackArtist());
                    sendMusicStatusMessage(PLAYING);
                } else if (MUSIC_PLAYBACK_COMPLETE.equals(action)) {
                    // On playback completion the queue is moved to its last index and played; with
                    // 5 queued tracks the position becomes 4.
                    setQueuePosition(getPlaylistCurrentLength() - 1);
                    Play();
                }
            }
        }
    };

    /**
     * Connection callback. Connecting publishes the binder in the shared static field and posts a
     * PLAYING message so the caller can refresh its state.
     */
    private class ServiceBinder implements ServiceConnection {
        ServiceBinder(ServiceConnection callback) {
        }

        public void onServiceConnected(ComponentName className, android.os.IBinder service) {
            Log.i(TAG, "music service connected");
            mMusicServiceBinder = service;
            sendMusicStatusMessage(PLAYING);
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "music service disconnected");
            mMusicServiceBinder = null;
        }
    }

    /**
     * determineMusicSource must run before bindToMusicService, because the binding intent,
     * descriptor and transaction codes all depend on the chosen source.
     */
    public MusicControl(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        IntentFilter status = new IntentFilter();
        status.addAction(MUSIC_META_CHANGED);
        status.addAction(MUSIC_PLAYSTATE_CHANGED);
        status.addAction(MUSIC_PLAYBACK_COMPLETE);
        // The receiver stays registered until stopMusic is called.
        mContext.registerReceiver(mStatusListener, new IntentFilter(status));
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        determineMusicSource();
        bindToMusicService(mContext,null);
        mMusicTitle = "";
        mMusicArtist = "";

        // Binding completes asynchronously, so this reads the track only if the shared static
        // binder was already set, for example by an earlier instance.
        if (mServiceBinder != null && isMusicPlaying() == true) {
            mMusicTitle = getTrackName();
            mMusicArtist = getTrackArtist();
        }
    }

    /**
     * Toggles play/pause through a started-service intent rather than a transaction, so the
     * command does not depend on the binder. The title and artist read right afterwards come
     * through the binder and may describe the state from before the command is handled.
     */
    public void startMusicService() {
        Intent startServiceIntent = new Intent();
        Log.d(TAG, "startMusicService");
        if (mMusicSource == MusicSource.MUSIC_CMP2.ordinal()) {
            startServiceIntent
                    .setComponent(new ComponentName("com.motorola.motmusic",
                            "com.motorola.motmusic.MediaPlaybackService"));
        } else {
            startServiceIntent.setAction(MUSIC_SERVICE_INTENT_ACTION);
            startServiceIntent.addCategory(MUSIC_SERVICE_INTENT_CATEGORY);
        }
        startServiceIntent.putExtra("command", "togglepause");
        mContext.startService(startServiceIntent);
        setMusicTitle(getTrackName());
        setMusicArtist(getTrackArtist());
    }

    /**
     * Chooses MUSIC_CMP2 when the package queried below is installed and MUSIC_ANDROID2 otherwise,
     * so NONE never survives this method. The MUSIC_CMP2 branch also rewrites the static
     * descriptor, action, category and shuffle/repeat codes for all instances.
     */
    private void determineMusicSource() {
        PackageManager pm = mContext.getPackageManager();
        mMusicSource = MusicSource.NONE.ordinal();
        // Determine what music source we should be using for the dock music
        // experience.
        try {
            pm.getPackageInfo("com.motorola.motmusic", PackageManager.GET_ACTIVITIES);
            mMusicSource = MusicSource.MUSIC_CMP2.ordinal();
            MUSIC_SERVICE_DESCRIPTOR = "com.motorola.contracts.music.IMediaPlaybackService";
            MUSIC_SERVICE_INTENT_ACTION = "com.motorola.motmusic.MEDIA_PLAYBACK_ACTION";
            MUSIC_SERVICE_INTENT_CATEGORY = null;
            Log.d(TAG, "Cmp2 available");
            TRANSACTION_setShuffleMode = 27;
            TRANSACTION_getShuffleMode = 28;
            TRANSACTION_setRepeatMode = 31;
            TRANSACTION_getRepeatMode = 32;
        } catch (PackageManager.NameNotFoundException e1) {
            mMusicSource = MusicSource.MUSIC_ANDROID2.ordinal();
            Log.d(TAG, "Android Music available");
        }
        Log.d(TAG, "Music Source is :" + mMusicSource);
    }

    public int getMusicSource() {
        return mMusicSource;
    }

    /**
     * Only the MUSIC_CMP2 service is asked; any other source is reported as LOCAL_CONTENT. A
     * failed query yields -1, which matches no MediaPlaybackType ordinal.
     */
    public int getPlayBackType() {
        int playback = MediaPlaybackType.LOCAL_CONTENT.ordinal();
        if (mMusicSource == MusicSource.MUSIC_CMP2.ordinal()) {
            playback = getIntFromMusicService(TRANSACTION_getPlaybackType);
        }
        Log.d(TAG, "Music playback is :" + playback);

        return playback;
    }

    /**
     * The mode is written as an int. Exceptions are caught and ignored, so the caller gets no
     * signal of failure.
     */
    public void setPlayBackType(int mode) {
        Log.d(TAG, "setPlayback, mode is" + mode);
        Parcel p = Parcel.obtain();
        Parcel r = Parcel.obtain();
        try {
            p.writeInterfaceToken(MUSIC_SERVICE_DESCRIPTOR);
            p.writeInt(mode);
            if (mMusicServiceBinder != null)
                mMusicServiceBinder.transact(TRANSACTION_setPlaybackType, p, r, 0);
            r.readException();
        } catch (Exception e) {
        } finally {
            r.recycle();
            p.recycle();
        }
    }


    /**
     * get music playing status
     */
    public boolean isMusicPlaying() {
        // True only when three things hold: the service is bound, it reports 1 for isPlaying, and
        // the playback type is LOCAL_CONTENT. Playback of any other type counts as not playing.
        boolean isMusicPlaying = false;
        if (mMusicServiceBinder == null)
            isMusicPlaying = false;
        else {
            int ret = getIntFromMusicService(TRANSACTION_isPlaying);
            if (1 == ret) {
                int playBack = getPlayBackType();
                if (playBack == MediaPlaybackType.LOCAL_CONTENT.ordinal())
                    isMusicPlaying = true;
            }
        }

        Log.d(TAG, "isPlaying() :" + isMusicPlaying);
        return isMusicPlaying;
    }

    /**
     * get media availability
     */
    public boolean isMediaAvailable() {
        // A bound service is required even though the count comes from MediaStore, so this returns
        // false until a connection exists.
        boolean isMedia = false;
        if (mMusicServiceBinder == null)
            isMedia = false;
        else {
            long ret = getAllSongsCount(mContext);
            if (ret == 0)
                isMedia = false;
            else
                isMedia = true;
            Log.d(TAG, "songs count is: " + ret);
        }
        return isMedia;
    }

    public long getAllSongsCount(Context context) {
        // Projecting count(_id) makes the cursor hold a single row with the total of external
        // audio rows flagged IS_MUSIC. A null cursor gives 0.
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {
                    "count(" + MediaStore.Audio.Media._ID + ")"
                },
                MediaStore.Audio.Media.IS_MUSIC + "=1", null, null);
        long mNumberOfSongs = 0;
        try {
            if (null != c)
                c.moveToFirst();
            mNumberOfSongs = (null == c ? 0 : c.getInt(0));
        } finally {
            if (null != c)
                c.close();
        }
        return mNumberOfSongs;
    }

    /**
     * Unregister the status receiver and unbind from the music service
     */
    public void stopMusic() {
        // Call this at most once per instance, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is no longer registered.
        mContext.unregisterReceiver(mStatusListener);
        unbindFromService(mContext);
    }

    /**
     * Bind to an existing music service
     */
    private boolean bindToMusicService(Context context, ServiceConnection callback) {
        // Returns true at once when the shared binder already exists, including one set by an
        // earlier instance. For MUSIC_ANDROID2 it neither binds nor keeps a connection, so
        // onServiceConnected does not run and transaction-based queries see an unbound service.
        Log.i(TAG, "bindToMusicService()");
        if (mMusicServiceBinder != null) {
            Log.i(TAG, "There has been a music service binder || m Service binder.");
            return true;
        }
        if (mMusicSource == MusicSource.MUSIC_ANDROID2.ordinal()) {
            mServiceBinder = null;
            return false;
        }
        mServiceBinder = new ServiceBinder(callback);
        Intent servicelComponent = new Intent();
        if (mMusicSource == MusicSource.MUSIC_CMP2.ordinal()) {
            servicelComponent
                    .setComponent(new ComponentName("com.motorola.motmusic",
                            "com.motorola.motmusic.MediaPlaybackService"));
        } else {
            servicelComponent.setAction(MUSIC_SERVICE_INTENT_ACTION);
            servicelComponent.addCategory(MUSIC_SERVICE_INTENT_CATEGORY);
        }
        // BIND_AUTO_CREATE creates the service if needed. A false result means no connection will
        // arrive, so the connection is released and mServiceBinder is cleared.
        boolean ret = context.bindService(servicelComponent, mServiceBinder, Context.BIND_AUTO_CREATE);
        if (false == ret) {
            context.unbindService(mServiceBinder);
            mServiceBinder = null;
        }
        if (mServiceBinder != null)
            Log.d(TAG, "mServiceBinder is not null");
        return ret;
    }

    /**
     * Unbind Music service
     */
    private void unbindFromService(Context context) {
        // Runs only when a connection object exists. An IllegalArgumentException from unbinding is
        // ignored, and the finally block clears both binders regardless, so later calls act as
        // unbound.
        Log.d(TAG, "unbindFromService()");
        if (mServiceBinder != null) {
            try {
                context.unbindService(mServiceBinder);
            } catch (IllegalArgumentException e) {
            } finally {
                mServiceBinder = null;
                mMusicServiceBinder = null;
            }
        }
    }

    /**
     * Scan Backward
     */

    public void scanBackward(int repcnt, long delta) {

        // Called repeatedly while scanning. A repcnt of 0 starts a scan and records the position;
        // later calls pass elapsed time delta in ms, and a negative repcnt forces a seek. Example:
        // delta 3000 scans 30000 ms, and delta 7000 scans 50000 + 2000*40 = 130000 ms.
        if (mMusicServiceBinder != null) {
            if (repcnt == 0) {
                mStartSeekPos = getCurrentTime();
                mLastSeekEventTime = 0;
                // Cleared so that a new scan does not skip its own prevSong request.
                mPrevSongRequested = false;
            } else {
                // seek at 10x speed for the first 5 seconds, then 40x from
                // there
                long scanned;
                if (delta < 5000) {
                    scanned = delta * 10;
                } else {
                    scanned = 50000 + (delta - 5000) * 40;
                }

                long newpos = mStartSeekPos - scanned;

                // Scanning past the start moves to the previous track and rebases both positions
                // on its duration. The player changes tracks only after prevSong returns, so the
                // duration is read at the next step. Example: start 10000, scanned 30000 gives
                // -20000; with a 180000 ms previous track the seek goes to 160000.
                if (newpos < 0) {
                    if (!mPrevSongRequested) {
                        prevSong();
                        mPrevSongRequested = true;
                        return;
                    }
                    // Read on the call after prevSong. A -1 from a failed query stops here with
                    // the flag still set, so the next call retries the read instead of requesting
                    // another track.
                    long duration = getTotalTime();
                    if (duration < 0) {
                        Log.d(TAG, "duration <0 !!!!!");
                        return;
                    }
                    mPrevSongRequested = false;
                    mStartSeekPos += duration;
                    newpos += duration;
                }

                // Seeks only once more than 250 ms of track has been scanned since the last seek,
                // which limits transactions while the scan is held. Example: a last seek at 30000
                // skips a step at 30200 but seeks at 30300.
                if (((scanned - mLastSeekEventTime) > 250) || repcnt < 0) {
                    seek(newpos);
                    mLastSeekEventTime = scanned;
                }
            }
        }
    }

    /**
     * Scan Forward
     */

    public void scanForward(int repcnt, long delta) {

        // Unlike scanBackward, this switches tracks in the same step: the duration is read on
        // every step, and when the target reaches it, nextSong is sent and both positions are
        // shifted back. Example: start 170000, scanned 30000 and duration 180000 give 200000, so
        // the start becomes -10000 and the seek goes to 20000.
        if (mMusicServiceBinder != null) {
            if (repcnt == 0) {
                mStartSeekPos = getCurrentTime();
                mLastSeekEventTime = 0;
            } else {
                // seek at 10x speed for the first 5 seconds, then 40x from
                // there
                long scanned;
                if (delta < 5000) {
                    scanned = delta * 10;
                } else {
                    scanned = 50000 + (delta - 5000) * 40;
                }

                long newpos = mStartSeekPos + scanned;
                long duration = getTotalTime();
                if (duration < 0) {
                    Log.d(TAG, "duration <0 !!!!!");
                    return;
                }
                if (newpos >= duration) {
                    // move to next track
                    nextSong();
                    mStartSeekPos -= duration; // is OK to go negative
                    newpos -= duration;
                }

                if (((scanned - mLastSeekEventTime) > 250) || repcnt < 0) {
                    seek(newpos);
                    mLastSeekEventTime = scanned;
                }
            }
        }
    }

    /**
     * Returns 0 when unbound and -1 when the query fails.
     */
    private int getCurrentTime() {
        Log.d(TAG, "getCurrentTime()");
        int ret = 0;
        if (mMusicServiceBinder == null) {
            Log.d(TAG, "mMusicServiceBinder is null");
        } else {
            ret = getIntFromMusicService(TRANSACTION_position);
        }
        Log.d(TAG, "current time is" + ret);
        return ret;
    }

    /**
     * Serves as the scan wrap point. A failed query returns -1, which makes either scan method
     * abandon the step.
     */
    private int getTotalTime() {
        Log.d(TAG, "getTotalTime()");
        int ret = 0;
        if (mMusicServiceBinder == null) {
            Log.d(TAG, "mMusicServiceBinder is null");
        } else {
            ret = getIntFromMusicService(TRANSACTION_duration);
        }
        Log.d(TAG, "total time is" + ret);
        return ret;
    }

    /**
     * Goto Current time, Calculated based on scan step
     */

    private long seek(long pos) {
        // Sends the position as a long and returns the service's long reply. It returns 0 when
        // unbound or when the call throws.
        Log.d(TAG, "seek, pos is" + pos);
        Parcel p = Parcel.obtain();
        Parcel r = Parcel.obtain();
        long ret = 0;
        if (mMusicServiceBinder != null) {
            try {
                p.writeInterfaceToken(MUSIC_SERVICE_DESCRIPTOR);
                p.writeLong(pos);
                mMusicServiceBinder.transact(TRANSACTION_seek, p, r, 0);
                r.readException();
                ret = r.readLong();
            } catch (Exception e) {
            } finally {
                r.recycle();
                p.recycle();
            }
        }
        return ret;
    }

    /**
     * Returns null when unbound or when the query fails.
     */
    private String getTrackName() {
        Log.d(TAG, "getTrackName()");
        String ret = null;
        if (mMusicServiceBinder == null) {
            Log.d(TAG, "mMusicServiceBinder is null");
            return ret;
        }
        ret = getStringFromMusicService(TRANSACTION_getTrackName);
        return ret;
    }

    public String getMusicTitle() {
        // Always asks the service and overwrites the cache, so this returns null when unbound.
        mMusicTitle = getTrackName();
        return mMusicTitle;
    }

    public void setMusicTitle(String musicTitle) {
        mMusicTitle = musicTitle;
    }

    private String getTrackArtist() {
        Log.d(TAG, "getTrackArtist()");
        String ret = null;
        if (mMusicServiceBinder == null) {
            Log.d(TAG, "mMusicServiceBinder is null");
        } else {
            ret = getStringFromMusicService(TRANSACTION_getTrackArtist);
        }
        Log.d(TAG, "getTrackArtist()" + ret);
        return ret;
    }

    public String getMusicArtist() {
        mMusicArtist = getTrackArtist();
        return mMusicArtist;
    }

    public void setMusicArtist(String musicArtist) {
        mMusicArtist = musicArtist;
    }

    /**
     * Path of the current track, or null when not bound
     */

    public String getMusicPath() {
        Log.d(TAG, "getPath()");
        String ret = null;
        if (mMusicServiceBinder != null) {
            ret = getStringFromMusicService(TRANSACTION_getPath);
        }
        Log.d(TAG, "getPath(): " + ret);
        return ret;
    }

    /**
     * Shared string query: it writes only the interface token, sends the code, then reads the
     * exception header and a string. Any exception drops the shared binder, so one failed call
     * makes every later call behave as unbound until onServiceConnected runs again; null is
     * returned in that case.
     */
    private String getStringFromMusicService(int transaction) {
        String ret = null;
        Log.d(TAG, "getStringFromMusicService()");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MUSIC_SERVICE_DESCRIPTOR);
            if (mMusicServiceBinder != null) {
                Log.d(TAG, "getStringFromMusicService(),mMusicServiceBinder!=null");
                mMusicServiceBinder.transact(transaction, data, reply, 0);
                reply.readException();
                ret = reply.readString();
            }
            else {
                Log.d(TAG, "getStringFromMusicService(),mMusicServiceBinder==null");
                ret = null;
            }
        } catch (Exception e) {
            Log.d(TAG, "getIntFromMusicService(),exception!!!!");
            mMusicServiceBinder = null;
            return ret;
        } finally {
            reply.recycle();
            data.recycle();
        }
        if(ret==null)
            Log.d(TAG, "getStringFromMusicService result is null");
            return ret;
    }

    /**
     * Int counterpart of getStringFromMusicService. It returns -1 both when unbound and on
     * failure, so callers cannot tell these apart from a genuine -1 reply.
     */
    private int getIntFromMusicService(int transaction) {
        int ret = -1;
        Log.d(TAG, "getIntFromMusicService()");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MUSIC_SERVICE_DESCRIPTOR);
            if (mMusicServiceBinder != null) {
                mMusicServiceBinder.transact(transaction, data, reply, 0);
                reply.readException();
                ret = reply.readInt();
            }
        } catch (Exception e) {
            Log.d(TAG, "getIntFromMusicService(),exception!!!!");
            mMusicServiceBinder = null;
            ret = -1;
        } finally {
            reply.recycle();
            data.recycle();
        }
        return ret;
    }

    /**
     * Ask the music service to skip to the next song
     */

    public void nextSong() {
        // Open Music player in background and play next song
        Intent startServiceIntent = new Intent();
        // Uses the same started-service route as startMusicService, so it works without the
        // binder.
        if (mMusicSource == MusicSource.MUSIC_CMP2.ordinal()) {
            startServiceIntent.setComponent(new ComponentName("com.motorola.motmusic",
                    "com.motorola.motmusic.MediaPlaybackService"));
        } else {
            startServiceIntent.setAction(MUSIC_SERVICE_INTENT_ACTION);
            startServiceIntent.addCategory(MUSIC_SERVICE_INTENT_CATEGORY);
        }
        startServiceIntent.putExtra("command", "next");
        mContext.startService(startServiceIntent);
    }

    public void prevSong() {
        // Open Music player in background and play prev song
        Intent startServiceIntent = new Intent();
        if (mMusicSource == MusicSource.MUSIC_CMP2.ordinal()) {
            startServiceIntent.setComponent(new ComponentName("com.motorola.motmusic",
                    "com.motorola.motmusic.MediaPlaybackService"));
        } else {
            startServiceIntent.setAction(MUSIC_SERVICE_INTENT_ACTION);
            startServiceIntent.addCategory(MUSIC_SERVICE_INTENT_CATEGORY);
        }
        startServiceIntent.putExtra("command", "previous");
        mContext.startService(startServiceIntent);
    }

    public boolean isPlayQueueAvailable() {
        Log.d(TAG, "isPlayQueueAvailable()");
        // A failed query gives -1, which is reported as no queue.
        int ret = getIntFromMusicService(TRANSACTION_getPlaylistCurrentLength);
        if (ret > 0) {
            return true;
        } else {
            return false;
        }
    }

    // get current playlist length
    public int getPlaylistCurrentLength() {
        Log.d(TAG, "getPlaylistCurrentLength()");
        int nLength = getIntFromMusicService(TRANSACTION_getPlaylistCurrentLength);
        Log.d(TAG, "PlaylistCurrentLength is " + nLength);
        return nLength;
    }

    /**
     * The int position is widened and written as a long. No transaction is sent when unbound, and
     * any exception is ignored, leaving the return value 0.
     */
    public long setQueuePosition(int pos) {
        Log.d(TAG, "seek, pos is" + pos);
        Parcel p = Parcel.obtain();
        Parcel r = Parcel.obtain();
        long ret = 0;
        try {
            p.writeInterfaceToken(MUSIC_SERVICE_DESCRIPTOR);
            p.writeLong(pos);
            if (mMusicServiceBinder != null) {
                mMusicServiceBinder.transact(TRANSACTION_setQueuePosition, p, r, 0);
            }
            r.readException();
            ret = r.readLong();
        } catch (Exception e) {
        } finally {
            r.recycle();
            p.recycle();
        }
        return ret;
    }

    private void sendMusicStatusMessage(int status) {
        // Removing pending messages with the same code before the delayed send coalesces bursts.
        // Several broadcasts within 300 ms produce one message, delivered 300 ms after the last of
        // them.
        Message msg = mHandler.obtainMessage(status);
        mHandler.removeMessages(status);
        msg.what = status;
        mHandler.sendMessageDelayed(msg, 300);
    }

    public boolean isReady() {
        // True once a connection has been published and no failure or unbind has cleared it.
        return mMusicServiceBinder != null;
    }

    /**
     * Turning shuffle on while repeating the current track switches repeat to all. cycleRepeat
     * turns shuffle off when it enters REPEAT_CURRENT, so neither method leaves both set.
     */
    public void toggleShuffle() {
        if (mMusicServiceBinder == null) {
            return;
        }
        int shuffle = getShuffleMode();
        if (shuffle == SHUFFLE_NONE) {
            Log.e("CarDockMusicActivity", "shuffle is SHUFFLE NONE ");
            setShuffleMode(SHUFFLE_NORMAL);
            if (getRepeatMode() == REPEAT_CURRENT) {
                setRepeatMode(REPEAT_ALL);
            }
        } else if (shuffle == SHUFFLE_NORMAL) {
            Log.e(TAG, "shuffle is SHUFFLE NORMAL ");
            setShuffleMode(SHUFFLE_NONE);
        } else {
            Log.e(TAG, "Invalid shuffle mode: " + shuffle);
        }
    }

    public int getShuffleMode() {
        Log.d(TAG, "getShuffleMode()");
        // A reply of 2 is reported as SHUFFLE_NORMAL, so toggleShuffle treats it as on. A -1 from
        // a failed query passes through, and toggleShuffle logs it as invalid.
        int ret = SHUFFLE_NONE;
        if (mMusicServiceBinder == null) {
            Log.d(TAG, "mMusicServiceBinder is null");
            return ret;
        }
        ret = getIntFromMusicService(TRANSACTION_getShuffleMode);
        if(ret == 2){
            ret = SHUFFLE_NORMAL;
        }
        Log.d(TAG, "Shuffle mode ret is" + ret);
        return ret;
    }

    public void cycleRepeat() {
        // Cycles REPEAT_NONE to REPEAT_ALL to REPEAT_CURRENT and back. Any other value, including
        // -1 from a failed query, moves to REPEAT_NONE.
        Log.d(TAG, "cycleRepeat()");
        if (mMusicServiceBinder == null) {
            return;
        }
        int mode = getRepeatMode();
        if (mode == REPEAT_NONE) {
            setRepeatMode(REPEAT_ALL);
        } else if (mode == REPEAT_ALL) {
            setRepeatMode(REPEAT_CURRENT);
            if (getShuffleMode() != SHUFFLE_NONE) {
                setShuffleMode(SHUFFLE_NONE);
            }
        } else {
            setRepeatMode(REPEAT_NONE);
        }
    }

    /**
     * Uses TRANSACTION_setShuffleMode, whose value depends on the source chosen in
     * determineMusicSource; failures are ignored.
     */
    public void setShuffleMode(int mode) {
        Log.d(TAG, "setShuffleMode, mode is" + mode);
        if (mMusicServiceBinder == null) {
            return;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MUSIC_SERVICE_DESCRIPTOR);
            data.writeInt(mode);
            mMusicServiceBinder.transact(TRANSACTION_setShuffleMode, data, reply, 0);
            reply.readException();
        } catch (Exception e) {
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private int getRepeatMode() {
        Log.d(TAG, "getRepeatMode()");
        int ret = REPEAT_NONE;
        if (mMusicServiceBinder == null) {
            Log.d(TAG, "mMusicServiceBinder is null");
            return ret;
        }
        ret = getIntFromMusicService(TRANSACTION_getRepeatMode);
        Log.d(TAG, "Repeat mode ret is" + ret);
        return ret;
    }

    private void setRepeatMode(int mode) {
        Log.d(TAG, "setRepeatMode, mode is" + mode);
        if (mMusicServiceBinder == null) {
            return;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MUSIC_SERVICE_DESCRIPTOR);
            data.writeInt(mode);
            mMusicServiceBinder.transact(TRANSACTION_setRepeatMode, data, reply, 0);
            reply.readException();
        } catch (Exception e) {
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends the play transaction with no arguments; the receiver calls it after playback
     * completes. When unbound, the call ends in the catch block and nothing is sent.
     */
    public void Play() {
        Log.d(TAG, "play called");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MUSIC_SERVICE_DESCRIPTOR);
            mMusicServiceBinder.transact(TRANSACTION_Play, data, reply, 0);
            reply.readException();
        } catch (Exception e) {
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * These values are compared by ordinal and returned by getMusicSource as an int, so reordering
     * or inserting constants changes the values callers see.
     */
    public static enum MusicSource {
        NONE, MUSIC_ANDROID, MUSIC_TW, MUSIC_CMP2, MUSIC_ANDROID2
    }

    /**
     * The ordinal of LOCAL_CONTENT is compared with the service's playback type reply, so the
     * order here decides which reply counts as local playback.
     */
    public static enum MediaPlaybackType {
        NONE,
        LOCAL_CONTENT,
        REMOTE_CONTENT,
        FM_RADIO,
        INTERNET_RADIO,
        PODCAST_AUDIO_LOCAL,
        PODCAST_AUDIO_REMOTE,
        PODCAST_VIDEO_LOCAL,
        PODCAST_VIDEO_REMOTE,
        DLNA_LOCAL,
        DLNA_REMOTE,
        TYPE_END
    }

}

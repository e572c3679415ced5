/*
 * Hosts a translucent OpenGL surface, drawn by a SceneRenderer and steered by a SceneDirector,
 * with a pager of weather cards laid over it. A cursor loader supplies the city rows. When it
 * finishes, the pager gets an adapter built over that cursor; if there are no rows, the activity
 * asks the weather service for data and then either opens settings on a fresh launch or finishes.
 * Lifecycle callbacks drive the rest: onStart requests location and a stale-forecast refresh,
 * onResume registers the receiver and resumes rendering, onPause undoes both, and onStop
 * broadcasts the top city. Saved state carries the visible city position and its week-view flag
 * across recreation.
 */
package com.motorola.smartmode.weather.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.smartmode.weather.R;
import com.motorola.smartmode.weather.provider.Weather;
import com.motorola.smartmode.weather.scene.SceneDirector;
import com.motorola.smartmode.weather.scene.SceneRenderer;
import com.motorola.smartmode.weather.service.WeatherServiceReceiver;
import com.motorola.smartmode.weather.utils.Logger;
import com.motorola.smartmode.weather.utils.Preferences;
import com.motorola.smartmode.weather.utils.QueryUtils;
import com.motorola.smartmode.weather.utils.RunTimeLogger;
import com.motorola.smartmode.weather.utils.WeatherUtil;

/**
 * This is the main activity of the Weather app. It contains the 3D rendering
 * elements and the pager of weather cards.
 */
public final class WeatherActivity extends Activity {
    /**
     * Also gates verbose logging through RunTimeLogger.isEnabled, and the nested loader and
     * receiver use it for their own log lines.
     */
    static final String TAG = "WeatherActivity2";

    private GLSurfaceView mGLSurfaceView;
    private SceneRenderer mSceneRenderer;
    private SceneDirector mDirector = null;
    /**
     * One shared instance: onStart and the receiver write the location status into it, restored
     * state writes the city position and week flag, and createViewPagerAdapter hands this same
     * object to whichever card binder it builds.
     */
    private final WeatherUtil.WeatherWidgetInfo mWidgetInfo = new WeatherUtil.WeatherWidgetInfo();
    private final WeatherCardReceiver mWeatherCardReceiver = new WeatherCardReceiver();
    /**
     * Set only after the registrations in onResume, so onPause unregisters only when a matching
     * registration exists; unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean mReceiverRegistered;
    private WeatherViewPager mViewPager = null;
    /**
     * Stays true until any child activity returns a result. The loader reads it when no cities
     * exist: if true it opens settings, otherwise it finishes the activity.
     */
    private boolean mNewLaunch = true;
    /**
     * Holds this activity for the static loader callbacks and exists before onCreate, which passes
     * it to initLoader.
     */
    private final WeatherLoader mWeatherLoader = new WeatherLoader(this);

    // Name of the saved state entry containing the position of the city in the UI
    private static final String EXTRA_USE_CITY_POSITION = "use_city_pos";
    /**
     * Saved-state key for whether the top city's card was showing the week view.
     */
    private static final String EXTRA_CURRENT_CITY_SHOW_WEEK = "current_city_show_week";

    /**
     * Request codes that let onActivityResult tell which child activity returned.
     */
    private static final int REQUEST_SETTINGS = 1000;
    private static final int REQUEST_EDIT = 1001;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears the logger's accumulated entries; the splits recorded from here until the first
        // load completes are dumped and cleared again in onLoadFinished.
        Logger.reset();
        if (RunTimeLogger.isEnabled(TAG)) {
            Logger.d(TAG, "onCreate intent:", getIntent());
            if (savedInstanceState != null) {
                Logger.d(TAG, "use city pos: ",
                        savedInstanceState.getInt(EXTRA_USE_CITY_POSITION));
            } else {
                Logger.d(TAG, "use city pos: (null)");
            }
        }
        // Marks a fresh launch each time the activity is created; onActivityResult clears it.
        mNewLaunch = true;

        final LayoutInflater inflater =
                (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        final ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.weather_activity,
                null);
        setContentView(layout);

        // Create our Preview view and set it as the content of our
        // Activity

        mSceneRenderer = new SceneRenderer();
        mDirector = new SceneDirector(this, mSceneRenderer);

        this.mGLSurfaceView = new GLSurfaceView(this);
        // Asks for 8-bit red, green, blue and alpha with no depth or stencil buffer; the alpha
        // channel, together with the TRANSLUCENT holder format, lets the rendered scene keep
        // transparency.
        this.mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        this.mGLSurfaceView.setRenderer(mSceneRenderer);
        this.mGLSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

        // Added before the second layout is inflated into the same parent, so the pager and nav
        // facet come later in the child order and draw above the GL surface.
        layout.addView(mGLSurfaceView);

        // Inflating with a root attaches the views to it and returns that root, so layout2 is the
        // same group as layout and the lookups below search the whole tree.
        ViewGroup layout2 = (ViewGroup)inflater.inflate(R.layout.weather_activity2, layout);
        mViewPager = layout2.findViewById(R.id.pager);

        // A fresh start takes the top city from the intent, which is -1 when the intent has no
        // city_id. A restore uses the saved position instead.
        if (savedInstanceState == null) {
            mViewPager.setTopCity(getTopCity(getIntent()));
            mWidgetInfo.resetValues();
        } else {
            // Example: with no saved position, cityPos is -1, so the pager shows position 0 while
            // mWidgetInfo keeps -1; the week flag defaults to true when absent.
            int cityPos = savedInstanceState.getInt(EXTRA_USE_CITY_POSITION, -1);
            mViewPager.setCityPos(cityPos == -1 ? 0 : cityPos);
            mWidgetInfo.mCurCityPos = cityPos;
            mWidgetInfo.mCurCityIsShowWeek = savedInstanceState.getBoolean(EXTRA_CURRENT_CITY_SHOW_WEEK, true);
        }

        NavFacet facet = layout2.findViewById(R.id.nav_facet);
        mViewPager.setNavFacet(facet);
        mViewPager.setSceneDirector(mDirector);

        // Loader id 0. When the activity is recreated, initLoader reuses the existing loader and
        // redelivers its last cursor instead of querying again.
        getLoaderManager().initLoader(0, null, mWeatherLoader);
        Logger.split(TAG, "done");
    }

    @Override
    protected void onStart() {
        super.onStart();

        Logger.split(TAG, "onStart");

        if (RunTimeLogger.isEnabled(TAG)) {
            Logger.d(TAG, "onStart");
        }

        // Location is requested only when the preference is on and some provider is enabled.
        // Otherwise mLocationStatus keeps whatever value it already held, and that value is sent
        // in the broadcast below.
        if (Preferences.getUseCurrentLocation(this)) {
            if (WeatherUtil.anyLocationProviderEnabled(this)) {
                // ask for the current location
                mWidgetInfo.mLocationStatus = WeatherUtil.acquireLocation(this, false, true);
                Logger.d(TAG, "Location status = ", mWidgetInfo.mLocationStatus);
            }
        }

        if (RunTimeLogger.isEnabled(TAG)) {
            Logger.d(TAG, "send ACTION_UPDATE_STALE_FORECASTS");
        }

        // if there is one or more stale city, this will trigger a refresh
        Intent serviceIntent = new Intent("com.motorola.smartmode.weather.UPDATE_STALE_FORECASTS");
        serviceIntent.putExtra("LOCATION_STATUS",
                mWidgetInfo.mLocationStatus);
        sendBroadcast(serviceIntent);
        Logger.split(TAG, "done");
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.split(TAG, "onResume");
        if (RunTimeLogger.isEnabled(TAG)) {
            Logger.d(TAG, "onResume");
        }

        // One receiver is registered with three separate filters; the single unregisterReceiver
        // call in onPause removes all of these registrations.
        registerReceiver(mWeatherCardReceiver, new IntentFilter(
                "com.motorola.smartmode.weather.UPDATE_WEATHER_CARDS"));

        registerReceiver(mWeatherCardReceiver, new IntentFilter(
                "com.motorola.smartmode.weather.CURRENT_LOCATION_UPDATED"));

        registerReceiver(mWeatherCardReceiver, new IntentFilter(
                "com.motorola.smartmode.weather.CURRENT_LOCATION_UPDATE_CANCELLED"));

        mReceiverRegistered = true;

        this.mGLSurfaceView.onResume();

        // The adapter is null until the first load completes, so no scene is shown on a resume
        // that comes before the data arrives.
        WeatherViewPagerAdapter adapt = (WeatherViewPagerAdapter) mViewPager
                .getAdapter();
        if (adapt != null) {
            // Show the correct scene
            int curCity = mViewPager.getCityPos();
            mDirector.showScene(adapt.getCondition(curCity));
        }
        Logger.split(TAG, "done");
    }

    @Override
    public void onPause() {
        super.onPause();

        if (RunTimeLogger.isEnabled(TAG)) {
            Logger.d(TAG, "onPause");
        }
        if (mReceiverRegistered) {
            unregisterReceiver(mWeatherCardReceiver);
            mReceiverRegistered = false;
        }

        // Rendering pauses before the director clears its stage, and onResume resumes rendering
        // before a scene is shown again.
        this.mGLSurfaceView.onPause();

        mDirector.clearStage();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (RunTimeLogger.isEnabled(TAG)) {
            Logger.d(TAG, "onStop");
        }
        // Runs before clearView because it reads the current top city id from the pager.
        sendTopCityForWidget(this);

        // Clear the pager's views
        mViewPager.clearView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (RunTimeLogger.isEnabled(TAG)) {
            Logger.d(TAG, "onNewIntent: ", intent);
        }
        // When the new intent has no city_id, setTopCity receives -1.
        mViewPager.setTopCity(getTopCity(intent));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (RunTimeLogger.isEnabled(TAG)) {
            Logger.d(TAG, "onActivityResult");
        }

        // Once any child has returned, a later empty load finishes the activity instead of
        // reopening settings.
        mNewLaunch = false;

        if (requestCode == REQUEST_SETTINGS) {
            // Settings is started with this code only when no cities exist on a fresh launch, so
            // its return finishes this activity whatever the result code.
            finish();
        } else if (requestCode == REQUEST_EDIT) {
            // After editing, the pager moves to the top city that WeatherUtil reports; a value of
            // 0 leaves the pager as it is.
            int topCity = WeatherUtil.getTopCity(this);
            if (topCity != 0) {
                mViewPager.setTopCity(topCity);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (RunTimeLogger.isEnabled(TAG)) {
            Logger.d(TAG, "onCreateOptionsMenu ", menu);
        }
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == R.id.action_settings_button) {
            return startSettingsActivity();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Every {@link Activity} gets a call to this method, but in reality, it is
     * probably only ever going to get called when the {@link Activity} is about
     * to be destroyed by the system in order to reclaim resources. This is the
     * Android platform's way of maintaining UI continuity when the user flips
     * from anywhere in Android to there and back again.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (RunTimeLogger.isEnabled(TAG)) {
            Logger.d(TAG, "onSaveInstanceState ", outState);
        }

        // The position is saved before the adapter check, so it is kept even if no data has loaded
        // yet.
        int topCityPos = mViewPager.getCityPos();
        outState.putInt(EXTRA_USE_CITY_POSITION, topCityPos);

        WeatherViewPagerAdapter adapt = (WeatherViewPagerAdapter) mViewPager.getAdapter();
        if (adapt == null) {
            return;
        }

        // Maps the saved position to a row id, then searches only the pager's existing child views
        // for the card with that id. If no child matches, no week flag is saved and a restore
        // falls back to true.
        int topCityId = adapt.findCityIdByPosition(topCityPos);

        for (int i = 0; i < mViewPager.getChildCount(); ++i) {
            View v = mViewPager.getChildAt(i);
            WeatherCardBinder.WeatherCardHolder holder =
                    (WeatherCardBinder.WeatherCardHolder) v.getTag(R.id.weatherCard);
            if (holder.rowId == topCityId) {
                outState.putBoolean(EXTRA_CURRENT_CITY_SHOW_WEEK, holder.isShowWeek);
                break;
            }
        }
    }

    /**
     * The test binder is used only when the intent asks for test forecasts and test data exists;
     * otherwise the binder wraps the loader's cursor.
     */
    private WeatherViewPagerAdapter createViewPagerAdapter(Cursor cursor) {
        WeatherViewPagerAdapter adapt;
        final Intent intent = getIntent();
        if (intent.getBooleanExtra("com.motorola.smartmode.weather.extra.TEST_FORECASTS", false)
                && WeatherCardBinderTest.hasTestData(this)) {
            Logger.d(TAG, "Creating test card binder");
            adapt = new WeatherViewPagerAdapter(new WeatherCardBinderTest(this, mWidgetInfo));
        } else {
            adapt = new WeatherViewPagerAdapter(new WeatherCardBinder(this, mWidgetInfo, cursor));
        }
        return adapt;
    }

    /**
     * Static, with an explicit activity reference, so it reaches the activity's private fields
     * through mAct.
     */
    private static final class WeatherLoader implements LoaderManager.LoaderCallbacks<Cursor> {
        private final WeatherActivity mAct;

        WeatherLoader(WeatherActivity act) {
            mAct = act;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if (RunTimeLogger.isEnabled(TAG)) {
                Logger.d(TAG, "onCreateLoader ", id);
            }
            Logger.split(TAG, "onCreateLoader");
            // QueryUtils defines the URI, projection and ordering of the rows.
            return QueryUtils.getCursorLoader(mAct);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader,
                Cursor cursor) {
            if (RunTimeLogger.isEnabled(TAG)) {
                Logger.d(TAG, "onLoadFinished ", loader);
            }
            // With no rows, a refresh is requested first; the broadcast names the receiver class
            // explicitly, so only that receiver gets it.
            if (cursor.getCount() <= 0) {
                // There is no city to show
                mAct.sendBroadcast(new Intent("com.motorola.smartmode.weather.action.NEED_WEATHER_INFO").
                        setClass(mAct, WeatherServiceReceiver.class));
                if (mAct.mNewLaunch) {
                    Intent intent = new Intent(mAct, WeatherSettingsActivity.class);
                    mAct.startActivityForResult(intent, REQUEST_SETTINGS);
                } else {
                    // exit the activity
                    mAct.finish();
                }
            } else {
                // Update the view pager with the cursor
                mAct.mViewPager.setAdapter(mAct.createViewPagerAdapter(cursor));
                // Closes the timing run that started at Logger.reset in onCreate by dumping it and
                // clearing it.
                Logger.split(TAG, "onLoadFinished");
                Logger.dump();
                Logger.reset();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (RunTimeLogger.isEnabled(TAG)) {
                Logger.d(TAG, "onLoaderReset ", loader);
            }
        }
    }

    /**
     * Inner, not static, so it writes the activity's mWidgetInfo directly.
     */
    protected final class WeatherCardReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger.d(TAG, "Received broadcast: ", intent);

            final String action = intent.getAction();
            // Each location broadcast sets its own status value, which onStart sends with its next
            // stale-forecast broadcast. Any other action, including the card-update one, leaves
            // the status unchanged.
            if ("com.motorola.smartmode.weather.CURRENT_LOCATION_UPDATED".equals(action)) {
                Logger.d(TAG, "Handling ACTION_CURRENT_LOCATION_UPDATED");
                mWidgetInfo.mLocationStatus = 3;
            } else if ("com.motorola.smartmode.weather.CURRENT_LOCATION_UPDATE_CANCELLED".equals(action)) {
                Logger.d(TAG, "Handling ACTION_CURRENT_LOCATION_UPDATE_CANCELLED");
                mWidgetInfo.mLocationStatus = 1;
            }
        }
    }

    /**
     * Opens the forecast list editor with ACTION_EDIT on the forecast URI and passes the current
     * top city id. It returns true so the menu item counts as handled.
     */
    private boolean startSettingsActivity() {
        // Start the Forecast list editor activity
        Intent intent = new Intent(Intent.ACTION_EDIT,
                Weather.Forecast.CONTENT_URI);
        intent.putExtra("city_id", mViewPager.getCurrentTopCityId());
        startActivityForResult(intent, REQUEST_EDIT);

        return true;
    }

    /**
     * Returns what city should be made the top city by the intent that started
     * this activity.
     *
     * @param intent
     *            The intent sent to start the activity
     * @return the city id, -1 if the intent carries none, or 0 if there is no
     *         intent.
     */
    private static int getTopCity(Intent intent) {
        // Three outcomes: 0 with no intent, -1 when the intent has no city_id, and otherwise the
        // id it carries.
        int cityId = 0;
        if (intent != null) {
            cityId = intent.getIntExtra("city_id", -1);
            if (RunTimeLogger.isEnabled(TAG)) {
                Logger.d(TAG, "getTopCity: ", cityId);
            }
        }
        return cityId;
    }

    /**
     * Sends message to the weather widget with the id of the city that is
     * currently the top city.
     * 
     * @param activity
     *            the WeatherActivity whose top city is sent
     */
    private static void sendTopCityForWidget(WeatherActivity activity) {
        int topCityId = activity.mViewPager.getCurrentTopCityId();
        // if it's not an explicit city send nothing
        if (topCityId != 0) {
            Intent topCityChangedIntent = new Intent("com.motorola.smartmode.weather.action.TOP_CITY_CHANGED");
            topCityChangedIntent.putExtra("city_id", topCityId);
            activity.sendBroadcast(topCityChangedIntent);
        }
    }
}

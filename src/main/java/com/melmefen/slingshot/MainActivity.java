/*
 * Hosts the app's main screen: four lazily created tab fragments sharing one content area, plus a
 * side drawer listing Bluetooth controllers. Other components talk to it through broadcast actions
 * that this activity's receiver turns into drawer list rebuilds, RSSI updates and marker or
 * animation refreshes in the visible tab. Two java.util.Timer tasks run off the UI thread: one
 * polls RSSI for every known controller while the drawer is open, the other re-checks Bluetooth
 * and location prerequisites each second between onResume and onPause. Writes to the LED
 * controllers go through thin wrappers that do nothing while the shared BLE service is absent.
 */
package com.melmefen.slingshot;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melmefen.slingshot.adapters.ExpandableDeviceListAdapter;
import com.melmefen.slingshot.ble.BleActivity;
import com.melmefen.slingshot.ble.BluetoothLeService;
import com.melmefen.slingshot.helper.MelmeFenController;
import com.melmefen.slingshot.tabs.Motion;
import com.melmefen.slingshot.tabs.Music;
import com.melmefen.slingshot.tabs.Palette;
import com.melmefen.slingshot.tabs.Pattern;
import com.melmefen.slingshot.util.BluetoothChecker;
import com.melmefen.slingshot.util.LocationServiceChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BleActivity implements SwipeRefreshLayout.OnRefreshListener {

    private final String TAG = MainActivity.class.getSimpleName();
    /********************************************* VARIABLES **********************************/
    DrawerLayout drawerLayout;
    LinearLayout drawerContent;
    /**
     * The fragment of the selected tab, replaced by the tab listener; back handling, permission
     * results and ZONE_SWITCH all act on it and cast it by mCurrentTab.
     */
    Fragment fragment = null;
    ImageView drawerIcon;
    View warningIcon;
    /**
     * Broadcast actions accepted by controllerBroadCastReciever; RSSI_UPDATED carries the device
     * address and RSSI extras.
     */
    public static final String RSSI_UPDATED = "RssiUpdated";
    public static final String DEVICE_LIST_REFRESHED = "DeviceListRefreshed";
    /**
     * The RSSI timer runs only while the drawer is open and is stopped on closeDrawer and onPause.
     */
    Timer readRssiTimer = null;
    ReadRssiTimerTask readRssiTimerTask = null;
    Timer checkLocationServiceTimer = null;
    LocationServiceCheckTimerTask checkLocationServiceTimerTask = null;

    /****************************** UI VARIABLES ********************************/
    SwipeRefreshLayout swipeRefreshLayout;
    ExpandableListView deviceListView;
    ExpandableDeviceListAdapter adapter;
    /**
     * Further broadcast actions: the two NOTIFY_ADAPTER variants rebuild the drawer list, while
     * the marker and zone actions refresh the Palette or Pattern tab.
     */
    public static final String NOTIFY_ADAPTER_AND_MARKERS = "NotifyAdapterMarkers";
    public static final String NOTIFY_ADAPTER = "NotifyAdapter";
    public static final String ZONE_SWITCH = "ZoneSwitch";
    public static final String NOTIFY_MARKERS = "NotifyMarkers";

    /**************************** TABHOST VARIABLES **************************/
    public static final String PALETTE_TAB = "PALETTE_TAB";
    public static final String PATTERN_TAB = "PATTERN_TAB";
    public static final String MUSIC_TAB = "MUSIC_TAB";
    public static final String MOTION_TAB = "MOTION_TAB";
    private TabHost mTabHost;
    private FragmentManager mFragmentManager;
    /**
     * Caches each tab's fragment after its first selection, so switching back shows the same
     * instance instead of creating a new one.
     */
    private HashMap<String, Fragment> mTabFragments;
    /**
     * Empty until the first tab is selected, which makes getCurrentTabPosition return 4 at that
     * point.
     */
    private String mCurrentTab = "";

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main );

        mTabHost = (TabHost) findViewById(R.id.tabhost);
        mTabHost.setup();

        drawerIcon = (ImageView) findViewById( R.id.drawerIcon );
        // The listener reads drawerLayout and drawerContent only when tapped, so assigning them a
        // few lines below is enough.
        drawerIcon.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                if ( drawerLayout.isDrawerOpen( drawerContent ) ) {
                    closeDrawer();
                } else {
                    // The list is rebuilt before opening so the drawer shows the current
                    // controller lists.
                    notifyAdapter();
                    drawerLayout.openDrawer( drawerContent );
                    // RSSI polling starts only when the device has BLE and Bluetooth is on;
                    // otherwise the drawer opens without it.
                    if ( getPackageManager().hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE ) ) {
                        if(BluetoothChecker.isBluetoothEnabled()){
                            startRssiTimer();
                        }
                    }
                }
            }
        } );

        warningIcon=findViewById(R.id.warningIcon);
        drawerLayout = findViewById( R.id.drawer_layout );
        drawerContent = findViewById( R.id.drawer_content );
        swipeRefreshLayout = findViewById( R.id.swipe_refresh_layout );
        deviceListView = findViewById( R.id.deviceList );
        swipeRefreshLayout.setOnRefreshListener( this );
        // Locked closed, so the drawer opens only through the icon and never by a swipe.
        drawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED );

        TextView location_service = (TextView) findViewById(R.id.location_service);
        location_service.setTextColor(getResources().getColor(R.color.keep_on_color));
        location_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppGlobal.showDialogLocation(MainActivity.this);
            }
        });

        mFragmentManager = getSupportFragmentManager();
        mTabFragments = new HashMap<String, Fragment>();

        initTabs();

        // Registered once, as onDestroy unregisters it once; it also runs while paused.
        registerReceiver( controllerBroadCastReciever, makeControllerIntentFilter() );
    }

    @Override
    public void onRefresh() {
        if ( BluetoothChecker.isBluetoothSupported() && BluetoothChecker.isBluetoothEnabled() ) {
            startScanTimer();
        } else {
            stopRefresh();
        }
    }

    /**
     * Clears the swipe spinner 1000 ms later, on the looper of the calling thread; both callers
     * here run on the main thread.
     */
    private void stopRefresh() {
        new Handler().postDelayed( new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing( false );
            }
        }, 1000 );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause: the location check timer starts on every resume and stops on every
        // pause, so only one runs at a time.
        registerAllReceivers();

        startLocationServiceCheckTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // RSSI polling is not restarted on resume; it resumes only when the drawer is opened
        // again.
        stopRssiTimer();

        stopLocationServiceCheckTimer();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver( controllerBroadCastReciever );
        super.onDestroy();
    }

    public boolean isTablet(){
        // Masks screenLayout down to its size bits and accepts LARGE or XLARGE; a normal phone
        // yields SIZE_NORMAL (2), below LARGE (3), so false.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Closing also stops RSSI polling and any pending spinner, whether it comes from the icon or
     * from Back.
     */
    public void closeDrawer() {
        drawerLayout.closeDrawer( drawerContent );
        stopRssiTimer();
        swipeRefreshLayout.setRefreshing( false );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        if ( fragment != null ) {
            // Forwards results to the visible tab fragment, since it is added here by the
            // activity's fragment manager.
            fragment.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; with the drawer closed only the Pattern tab reacts,
        // and super is not called, so Back does not finish the activity.
        if ( drawerLayout.isDrawerOpen( drawerContent ) ) {
            closeDrawer();
        } else {
            if ( fragment != null ) {
                if( mCurrentTab.equals(PATTERN_TAB) ) {
                    ((Pattern) fragment).onBackPressed();
                }
            }
        }
    }

    /**
     * Lists the six actions the controller receiver handles; an action missing here never reaches
     * the switch below.
     */
    public IntentFilter makeControllerIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( NOTIFY_ADAPTER );
        intentFilter.addAction( NOTIFY_MARKERS );
        intentFilter.addAction( NOTIFY_ADAPTER_AND_MARKERS );
        intentFilter.addAction( RSSI_UPDATED );
        intentFilter.addAction( DEVICE_LIST_REFRESHED );
        intentFilter.addAction( ZONE_SWITCH );

        return intentFilter;
    }

    BroadcastReceiver controllerBroadCastReciever = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            final String action = intent.getAction();

            // NOTIFY_MARKERS reaches the cached Palette even when it is hidden, whereas
            // ZONE_SWITCH updates only the visible tab's fragment.
            switch ( action ) {
                case NOTIFY_ADAPTER:
                    stopRefresh();
                    notifyAdapter();
                    Log.i( TAG, "Adapter notified" );
                    break;
                case NOTIFY_MARKERS:
                    if(mTabFragments.containsKey(PALETTE_TAB)) {
                        Palette palette = (Palette) mTabFragments.get(PALETTE_TAB);
                        if(palette != null) {
                            palette.updateWheelMarkers();
                        }
                    }
                    Log.i( TAG, "Markers notified" );
                    break;
                case NOTIFY_ADAPTER_AND_MARKERS:
                    stopRefresh();
                    notifyAdapter();

                    if(mTabFragments.containsKey(PALETTE_TAB)) {
                        Palette palette = (Palette) mTabFragments.get(PALETTE_TAB);
                        if(palette != null) {
                            palette.updateWheelMarkers();
                        }
                    }

                    Log.i( TAG, "Adapter and markers notified" );
                    break;
                case RSSI_UPDATED:
                    // A missing RSSI extra reads as 0; the matching controller takes the new value
                    // and the existing adapter is redrawn without being rebuilt.
                    String address = intent.getStringExtra( BluetoothLeService.DEVICE_ADDRESS );
                    int rssi = intent.getIntExtra( BluetoothLeService.RSSI, 0 );
                    for(MelmeFenController controller : AppGlobal.melmefenControllers) {
                        if(controller.getBluetoothDevice().getAddress().equals(address)) {
                            controller.setRssi( rssi );
                            if ( adapter != null ) adapter.notifyDataSetChanged();
                            // Returns after the first match, so the log below runs only when no
                            // controller has that address.
                            return;
                        }
                    }
                    Log.i(TAG, "RSSI updated");
                    break;
                case ZONE_SWITCH:
                    // The cast follows mCurrentTab, which the tab listener sets together with
                    // fragment, so the visible fragment has the matching type.
                    if(mCurrentTab.equals(PALETTE_TAB)) {
                        if(fragment != null) {
                            ((Palette) fragment).updateWheelMarkers();
                        }
                    }
                    else if(mCurrentTab.equals(PATTERN_TAB)) {
                        if(fragment != null) {
                            ((Pattern)fragment).updateAnimation();
                        }
                    }
                    Log.i( TAG, "Zone switched" );
                    break;
            }
        }
    };

    /**
     * Builds a fresh adapter from the global paired and unpaired lists on the UI thread, so it can
     * be called from any thread.
     */
    public void notifyAdapter() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter = new ExpandableDeviceListAdapter( MainActivity.this, AppGlobal.melmefenControllers, AppGlobal.unpairedControllers );
                deviceListView.setAdapter( adapter );
            }
        });
    }

    private void startRssiTimer() {
        // A timer still running (the icon tapped again while the drawer opens) is stopped first.
        stopRssiTimer();
        readRssiTimer = new Timer();
        readRssiTimerTask = new ReadRssiTimerTask();
        // Delay 0 and period 10000 ms: RSSI is read at once, then every 10 seconds on the timer's
        // own thread.
        readRssiTimer.schedule( readRssiTimerTask, 0, 10000 );
    }

    private void stopRssiTimer() {
        // Fields are not cleared, so a later stop cancels the same objects again, which has no
        // further effect.
        if ( readRssiTimer != null ) {
            readRssiTimer.cancel();
            readRssiTimerTask.cancel();
        }
    }

    /**
     * Asks the BLE service to read RSSI for each controller's GATT; results come back as
     * RSSI_UPDATED broadcasts to this activity's receiver.
     */
    private class ReadRssiTimerTask extends TimerTask {
        @Override
        public void run() {
            // The catch keeps an exception from ending the timer thread, but it also skips the
            // rest of the controllers in that tick.
            try {
                if ( AppGlobal.mBluetoothLeService != null ) {
                    for ( MelmeFenController controller : AppGlobal.melmefenControllers ){
                        AppGlobal.mBluetoothLeService.readRssiSignal( controller.getGatt() );
                    }
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The controller is dropped from the list only while the BLE service exists, yet the three
     * refresh broadcasts go out either way, updating the drawer, Palette, Pattern and Music views.
     */
    public void unpairDevice( MelmeFenController controller ) {
        if ( AppGlobal.mBluetoothLeService != null ) {
            AppGlobal.melmefenControllers.remove( controller );
            Log.i( TAG,"unpairDevice : Controller removed from list" );

        }
        sendBroadcast( new Intent( NOTIFY_ADAPTER_AND_MARKERS ) );
        sendBroadcast( new Intent( Pattern.UPDATE_MARKERS ) );
        sendBroadcast( new Intent( Music.MusicBroadCastReceiver ).putExtra( Music.BROADCAST_ACTION, Music.UPDATE_MARKERS ) );

    }

    /**
     * These wrappers pass writes to the BLE service for the given GATT and silently do nothing
     * while the service is null.
     */
    public void writeColors( int rgb, byte zone, BluetoothGatt mGatt){
        if (AppGlobal.mBluetoothLeService != null) {
            AppGlobal.mBluetoothLeService.writeColors(rgb,zone,mGatt);
        }
    }

    public void writeBaseAnimation(byte mode, List<Short> list,BluetoothGatt mGatt){
        if (AppGlobal.mBluetoothLeService != null) {
            AppGlobal.mBluetoothLeService.writeBaseAnimation(mode,list,mGatt);
        }
    }

    public void setBrightnessDefault(BluetoothGatt mGatt){
        if (AppGlobal.mBluetoothLeService !=null){
            AppGlobal.mBluetoothLeService.setBrightnessDefault(mGatt);
        }
    }

    public void setRGBAnimation(byte stripSurfaceMode, ArrayList<Short> animation,BluetoothGatt mGatt){
        if (AppGlobal.mBluetoothLeService !=null){
            AppGlobal.mBluetoothLeService.setRGBAnimation(stripSurfaceMode,animation,mGatt);
        }
    }

    private void initTabs() {
        // The change listener is set before any tab is added, because adding the first tab selects
        // it, and that first selection creates the Palette fragment.
        mTabHost.clearAllTabs();


        TabHost.OnTabChangeListener tabchangeListener = new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged( String tabId ) {
                // Hides the previous tab's fragment instead of removing it, so its state and cache
                // entry survive the switch.
                if( fragment != null ) {
                    mFragmentManager.beginTransaction().hide(fragment).commitAllowingStateLoss();
                    Log.d("fragmentTab", "hide " + fragment.getClass().getSimpleName() );
                }
                mCurrentTab = tabId;

                // A fragment is made on the first visit to a tab, cached and added to the shared
                // container; later visits only show the cached one.
                if(!mTabFragments.containsKey(tabId)) {
                    switch (tabId) {
                        case PALETTE_TAB:
                            fragment = new Palette();
                            break;
                        case PATTERN_TAB:
                            fragment = new Pattern();
                            break;
                        case MUSIC_TAB:
                            fragment = new Music();
                            break;
                        case MOTION_TAB:
                            fragment = new Motion();
                            break;
                    }
                    mTabFragments.put( tabId, fragment );
                    mFragmentManager.beginTransaction().add( R.id.tab_content, fragment ).addToBackStack( null ).commit();
                    Log.d("fragmentTab", "add " + fragment.getClass().getSimpleName() );
                } else {
                    fragment = mTabFragments.get( tabId );
                    if( fragment != null ) {
                        mFragmentManager.beginTransaction().show(fragment).commitAllowingStateLoss();
                        Log.d("fragmentTab", "show " + fragment.getClass().getSimpleName() );
                    }
                }
            }
        };

        mTabHost.setOnTabChangedListener( tabchangeListener );

        TabHost.TabSpec tabSpec;


        tabSpec = mTabHost.newTabSpec(PALETTE_TAB);
        // Every tab returns the same tab_content view, which acts only as the container the
        // fragments are placed in and shown or hidden within.
        tabSpec.setContent( new TabHost.TabContentFactory(){
            public View createTabContent( String tag )
            {
                return findViewById( R.id.tab_content );
            }
        } );

        tabSpec.setIndicator(createTabView(R.drawable.ic_tab_palette_selector, getResources().getString(R.string.palette)));
        mTabHost.addTab(tabSpec);

        tabSpec = mTabHost.newTabSpec(PATTERN_TAB);
        tabSpec.setContent( new TabHost.TabContentFactory(){
            public View createTabContent( String tag )
            {
                return findViewById( R.id.tab_content );
            }
        } );


        tabSpec.setIndicator(createTabView(R.drawable.ic_tab_pattern_selector, getResources().getString(R.string.theme)));
        mTabHost.addTab(tabSpec);

        tabSpec = mTabHost.newTabSpec(MUSIC_TAB);
        tabSpec.setContent( new TabHost.TabContentFactory(){
            public View createTabContent( String tag )
            {
                return findViewById( R.id.tab_content );
            }
        } );

        tabSpec.setIndicator(createTabView(R.drawable.ic_tab_music_selector, getResources().getString(R.string.music)));
        mTabHost.addTab(tabSpec);

        tabSpec = mTabHost.newTabSpec(MOTION_TAB);
        tabSpec.setContent( new TabHost.TabContentFactory(){
            public View createTabContent( String tag )
            {
                return findViewById( R.id.tab_content );
            }
        } );


        tabSpec.setIndicator(createTabView(R.drawable.ic_tab_motion_selector, getResources().getString(R.string.motion)));
        mTabHost.addTab(tabSpec);
    }

    /**
     * Inflates the tabs_icon layout and fills in the tab's icon and label for use as its
     * indicator.
     */
    private View createTabView(final int drawable_id, final String text) {
        View view = View.inflate( this,R.layout.tabs_icon,null);
        ((ImageView) view.findViewById(R.id.tab_icon)).setImageDrawable(ContextCompat.getDrawable(this, drawable_id));
        ((TextView) view.findViewById(R.id.tab_text)).setText(text);

        return view;
    }

    /**
     * Positions follow the order in which initTabs adds the tabs; 4 means no tab has been selected
     * yet.
     */
    public int getCurrentTabPosition() {
        switch (mCurrentTab) {
            case PALETTE_TAB:
                return 0;
            case PATTERN_TAB:
                return 1;
            case MUSIC_TAB:
                return 2;
            case MOTION_TAB:
                return 3;
            default:
                return 4;
        }
    }

    private void startLocationServiceCheckTimer() {
        // Runs the check at once and then every 1000 ms; the warning icon it toggles is looked up
        // in onCreate, before onResume starts this timer.
        checkLocationServiceTimer = new Timer();
        checkLocationServiceTimerTask = new LocationServiceCheckTimerTask();
        checkLocationServiceTimer.schedule(checkLocationServiceTimerTask,0, 1000);
    }
    public class LocationServiceCheckTimerTask extends TimerTask {
        @Override
        public void run() {
            // The check applies only on Android 6.0 (API 23) and later; below that the warning
            // icon keeps its layout visibility.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The warning shows if Bluetooth is missing or off, location services are off, or
                // fine location permission is not granted; it hides only when all four are met.
                if(!BluetoothChecker.isBluetoothSupported() || !BluetoothChecker.isBluetoothEnabled() || !LocationServiceChecker.isLocationServiceEnabled(MainActivity.this) || ContextCompat.checkSelfPermission( MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ){
                    // The timer thread cannot touch views, so the visibility change is posted to
                    // the UI thread.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            warningIcon.setVisibility(View.VISIBLE);
                        }
                    });
                }else{
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            warningIcon.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
    }

    private void stopLocationServiceCheckTimer() {
        // Nulls both fields after cancelling, so calling this again, such as on a second pause,
        // does nothing.
        if(checkLocationServiceTimer!=null){
            checkLocationServiceTimer.cancel();
            checkLocationServiceTimer=null;
        }
        if(checkLocationServiceTimerTask!=null){
            checkLocationServiceTimerTask.cancel();
            checkLocationServiceTimerTask=null;
        }
    }
}

/*
 * Provides a screen that edits one Bluetooth LE controller's names, auto shutdown, brake, ramp
 * mode and smart-sensor zone patterns. onCreate takes the address from the launching intent, finds
 * the matching entry in AppGlobal.melmefenControllers and fills the form, showing or hiding
 * sections by firmware revision. Save starts a chain of GATT writes, where each completion
 * broadcast triggers the next write. A chain of reads follows, which copies the device's values
 * back into the shared controller object. The chain then notifies MainActivity and stores and
 * sends the zone patterns, or closes. The service binding and both receivers exist only between
 * onResume and onPause, and AppGlobal.smartSensorPatternHolder carries a pattern to and from the
 * pattern editor.
 */
package com.melmefen.slingshot;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melmefen.slingshot.ble.BluetoothLeService;
import com.melmefen.slingshot.ble.MelmeFenGattAttributes;
import com.melmefen.slingshot.controller.command.manager.SetSmartSensorPattern;
import com.melmefen.slingshot.db.MelmeFenDBAdapter;
import com.melmefen.slingshot.graphics.MyPatternView;
import com.melmefen.slingshot.helper.WavePatternHolder;
import com.melmefen.slingshot.helper.MelmeFenController;
import com.melmefen.slingshot.service.RampModeService;

import java.util.List;

/**
 * Form state lives in the boolean flags and pattern fields; the toggles change only these local
 * values, except ramp mode, which is also pushed into the controller object at once, and nothing
 * reaches the device until Save.
 */
public class EditDeviceInfo extends AppCompatActivity implements View.OnClickListener {
    public static final String TAG = EditDeviceInfo.class.getSimpleName();
    /**
     * Intent extra the launcher must supply; if it is missing, no controller matches, controller
     * stays null and Save does nothing.
     */
    public static final String DEVICE_ADDRESS = "DeviceAddress";
    /**
     * Action of the broadcast that makes this screen re-read ramp mode from the controller object
     * and redraw its toggle.
     */
    public static final String RAMP_MODE_CHANGED="RampModeChanged";
    ImageView toggleAutoShutDown,toggleBreak,toggleZone1Sensor,toggleZone2Sensor,toggleRampMode;
    /**
     * Defaults are set in onCreate before setDeviceInfo overwrites them; both smart-sensor zones
     * start true, so they stay on whenever too few patterns are stored to load their real status.
     */
    boolean isAutoShutDown,isBreak,isFindVehicle,isSmartSensorZone1On,isSmartSensorZone2On,isRampModeOn;
    EditText controllerName,zone1Name,zone2Name;
    MyPatternView zone1Pattern,zone2Pattern;
    /**
     * Zone patterns loaded from the database; null until loaded, and replaced by new holders when
     * the pattern editor returns.
     */
    WavePatternHolder pattern1,pattern2;
    RelativeLayout zone1SensorLayout,zone2SensorLayout;
    FrameLayout zone1PatternLayout,zone2PatternLayout;
    TextView lblZone2Name;
    View zone2Line;
    LinearLayout  fullSmartSensorLayout,fullEnableBreakSensorLayout,rampModeLayout,autoShutDownLayout ;
    TextView cancel, save;
    List<WavePatternHolder> patterns;
    /**
     * Sends the zone patterns to the device as the last step of the save chain for smart-sensor
     * revisions.
     */
    SetSmartSensorPattern setSmartSensorPattern;
    /**
     * Set only when setDeviceInfo finds a controller whose address matches; the save path,
     * switchRampMode and the ramp receiver check it for null.
     */
    MelmeFenController controller=null;
    String deviceAddress=null;
    /**
     * Assigned in onServiceConnected and cleared in onServiceDisconnected; every GATT write and
     * read in the save chain goes through it.
     */
    private BluetoothLeService mBluetoothLeService;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // A failed initialize is only logged; the service reference is still kept and used.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    /**
     * Drives the save chain: write completions go to manageEditInfo and read results to
     * manageReadInfo, which each issue the next GATT operation. The loop variable shadows the
     * field, but both handlers use the controller field; the handler runs once for each list entry
     * whose address matches.
     */
    BroadcastReceiver editInfoBroadCastReciever= new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String characteristicUuid = intent.getStringExtra(BluetoothLeService.CHARACTERISTIC_UUID);
            String address = intent.getStringExtra(BluetoothLeService.DEVICE_ADDRESS);
            String data=null;
            byte[] byteData=null;
            if(address==null || !address.equals(deviceAddress))
                return;
            // Broadcasts with a null address, or from a controller other than this screen's, are
            // ignored. "SettingChanged" is in the filter but matches no case here.
            for(MelmeFenController controller:AppGlobal.melmefenControllers) {
                if (!controller.getBluetoothDevice().getAddress().equals(address))
                    continue;
                switch (action) {
                    case BluetoothLeService.ACTION_DATA_AVAILABLE:
                        data = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
                        byteData = intent.getByteArrayExtra(BluetoothLeService.BYTE_DATA);
                        manageReadInfo(characteristicUuid, data, byteData);
                        break;
                    case BluetoothLeService.CONTROLLER_INFO_CHANGED:
                        manageEditInfo(characteristicUuid);
                        break;
                }
            }

        }
    };


    /**
     * Runs on RAMP_MODE_CHANGED and mirrors the controller object's ramp flag into the local flag
     * and the toggle image, so a ramp change made elsewhere shows here.
     */
    BroadcastReceiver rampModeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(controller==null)
                return;
            isRampModeOn=controller.isRampModeOn();
            toggleRampMode.setImageResource(isRampModeOn?R.drawable.switch_on:R.drawable.switch_off);
            Log.i(TAG,"Ramp mode boadcast received");
        }
    };

    /**
     * The order of steps matters here: views and listeners are set up first, then the database
     * adapter, and only then setDeviceInfo, which may read patterns from that adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_device_info);
        toggleAutoShutDown = (ImageView) findViewById(R.id.toggleAutoShutDown);
        toggleBreak = (ImageView) findViewById(R.id.toggleEnableBreak);
        toggleZone1Sensor = (ImageView)findViewById(R.id.toggleZone1Sensor);
        toggleZone2Sensor = (ImageView)findViewById(R.id.toggleZone2Sensor);
        toggleRampMode = (ImageView)findViewById(R.id.toggleRampMode);
        controllerName = (EditText)findViewById(R.id.controllerName);
        zone1Name = (EditText)findViewById(R.id.zone1Name);
        zone2Name = (EditText)findViewById(R.id.zone2Name);
        lblZone2Name=(TextView)findViewById(R.id.lblZone2Name);
        zone2Line = findViewById(R.id.zone2Line);

        zone1Pattern =(MyPatternView) findViewById(R.id.zone1pattern);
        zone2Pattern = (MyPatternView) findViewById(R.id.zone2pattern);
        zone1SensorLayout = (RelativeLayout)findViewById(R.id.zone1SensorLayout);
        zone2SensorLayout = (RelativeLayout)findViewById(R.id.zone2SensorLayout);
        zone1PatternLayout = (FrameLayout)findViewById(R.id.zone1PatternLayout);
        zone2PatternLayout = (FrameLayout)findViewById(R.id.zone2PatternLayout);
        fullSmartSensorLayout = (LinearLayout)findViewById(R.id.fullSmartSensorLayout);
        fullEnableBreakSensorLayout = (LinearLayout)findViewById(R.id.fullEnableBreakSensorLayout);
        rampModeLayout=(LinearLayout)findViewById(R.id.rampModeLayout);
        autoShutDownLayout=(LinearLayout)findViewById(R.id.autoShutDownLayout);
        cancel=(TextView)findViewById(R.id.cancel);
        save=(TextView)findViewById(R.id.save);

        isAutoShutDown=false;
        isBreak=false;
        isFindVehicle=false;
        isSmartSensorZone1On=true;
        isSmartSensorZone2On=true;
        isRampModeOn=false;

        toggleAutoShutDown.setOnClickListener(this);
        toggleBreak.setOnClickListener(this);
        toggleZone1Sensor.setOnClickListener(this);
        toggleZone2Sensor.setOnClickListener(this);
        toggleRampMode.setOnClickListener(this);
        cancel.setOnClickListener(this);
        save.setOnClickListener(this);
        zone1PatternLayout.setOnClickListener(this);
        zone2PatternLayout.setOnClickListener(this);

        // db must exist before setDeviceInfo, because the smart-sensor layout loaders query stored
        // patterns through it.
        db = new MelmeFenDBAdapter(this);
        setSmartSensorPattern=new SetSmartSensorPattern(this);
        Intent intent=getIntent();
        if(intent!=null)
        {
            deviceAddress=intent.getStringExtra(DEVICE_ADDRESS);
            setDeviceInfo(deviceAddress);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bound through the application context and unbound in onPause. mBluetoothLeService stays
        // null until onServiceConnected runs.
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // Bound through the application context and unbound in onPause. mBluetoothLeService stays
        // null until onServiceConnected runs.
        getApplicationContext().bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        // Receivers are registered only while this screen is resumed; broadcasts that arrive while
        // another activity covers it are not handled, and each step of the save chain waits on one
        // of them.
        registerReceiver(editInfoBroadCastReciever, makeIntentFilter());
        registerReceiver(rampModeBroadcastReceiver, new IntentFilter(RAMP_MODE_CHANGED));
    }

    @Override
    protected void onPause() {
        super.onPause();
        getApplicationContext().unbindService(mServiceConnection);
        unregisterReceiver(editInfoBroadCastReciever);
        unregisterReceiver(rampModeBroadcastReceiver);
    }

    /**
     * Builds the filter for editInfoBroadCastReciever from the service's write-completion and
     * data-available actions.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.CONTROLLER_INFO_CHANGED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.SETTING_CHANGED);
        return intentFilter;
    }

    /**
     * Fills the form from the first controller whose address matches and picks the visible
     * sections by firmware revision. For example, 0x0A falls in the first branch, 0x19 has low
     * nibble 9 and shows only ramp mode, 0x17 shows smart sensors, and 0x18 has low nibble 8 and
     * is not 0x18-excluded, so both sensor sections are hidden.
     */
    private void setDeviceInfo(String deviceAddress){
        for(MelmeFenController controller:AppGlobal.melmefenControllers) {
            if (!controller.getBluetoothDevice().getAddress().equals(deviceAddress))
                continue;
            controllerName.setText(controller.getControllerName());
            zone1Name.setText(controller.getZone1Name());
            zone2Name.setText(controller.getZone2Name());
            isRampModeOn= controller.isRampModeOn();
            isBreak = controller.isBreakEnabled();
            isAutoShutDown = controller.isAutoOff();
            isFindVehicle= controller.isFindMyVehicle();
            toggleRampMode.setImageResource(isRampModeOn?R.drawable.switch_on:R.drawable.switch_off);
            toggleBreak.setImageResource(isBreak?R.drawable.switch_on:R.drawable.switch_off);
            toggleAutoShutDown.setImageResource(isAutoShutDown?R.drawable.switch_on:R.drawable.switch_off);
            // Ramp mode is hidden by default and shown only by the low-nibble-9 branch below.
            rampModeLayout.setVisibility(View.GONE);
            if (controller.getFirmwareRevision()<0x10)
            {
                //firmware revision is less than 0x10, the break layout depends on the controller type
                if(controller.getControllerTypeCode()==2)
                    fullEnableBreakSensorLayout.setVisibility(View.GONE);
                else
                    fullEnableBreakSensorLayout.setVisibility(View.VISIBLE);
                fullSmartSensorLayout.setVisibility(View.GONE);
            }else if((byte)(controller.getFirmwareRevision()& 0x0F)==9){
                //lower nibble 9: ramp mode controller
                rampModeLayout.setVisibility(View.VISIBLE);
                autoShutDownLayout.setVisibility(View.GONE);
                fullEnableBreakSensorLayout.setVisibility(View.GONE);
                fullSmartSensorLayout.setVisibility(View.GONE);
            }else if(controller.getFirmwareRevision()!=0x18){
                //smart sensor controller
                fullSmartSensorLayout.setVisibility(View.VISIBLE);
                fullEnableBreakSensorLayout.setVisibility(View.GONE);
                setSmartSensorLayout();
            }else {
                fullSmartSensorLayout.setVisibility(View.GONE);
                fullEnableBreakSensorLayout.setVisibility(View.GONE);
            }

            // A one-zone controller hides the zone 2 name. The single-zone pattern loader then
            // runs for every revision but 0x18, including below 0x10 and low nibble 9, so pattern1
            // can be loaded even when its section is hidden.
            if(controller.getTotalZone()==1) {
                lblZone2Name.setVisibility(View.GONE);
                zone2Name.setVisibility(View.GONE);
                zone2Line.setVisibility(View.GONE);
                if(controller.getFirmwareRevision()!=0x18) {
                    setSmartSensorLayoutForSingleZoneController();
                }
            }
            // The field is assigned only after the layout is set up, and break stops at the first
            // match.
            this.controller=controller;
            break;
        }

    }
    /**
     * Sizes both sensor boxes to the grid drawable's intrinsic width, then loads the stored
     * patterns. It needs at least two and takes the first two in list order for zones 1 and 2.
     * With fewer, the toggles keep their defaults and the pattern views are untouched. A zone
     * whose sensor is off is drawn with an empty color array.
     */
    private void setSmartSensorLayout(){
        int gridWidth = (getResources().getDrawable(R.drawable.grid).getIntrinsicWidth());
        zone1SensorLayout.getLayoutParams().width = gridWidth;
        zone2SensorLayout.getLayoutParams().width = gridWidth;
        patterns=db.getSmartSensorWavePatterns(deviceAddress);
        if(patterns==null || patterns.size()<2)
            return;
        pattern1=patterns.get(0);
        pattern2=patterns.get(1);
        isSmartSensorZone1On=pattern1.isSmartSensorStatus();
        isSmartSensorZone2On=pattern2.isSmartSensorStatus();
        toggleZone1Sensor.setImageResource(isSmartSensorZone1On?R.drawable.switch_on:R.drawable.switch_off);
        toggleZone2Sensor.setImageResource(isSmartSensorZone2On?R.drawable.switch_on:R.drawable.switch_off);
        zone1Pattern.setBasePattern(pattern1);

        if(!isSmartSensorZone1On)
        {
            zone1Pattern.setColors(new int[]{});
        }
        zone2Pattern.setBasePattern(pattern2);

        if(!isSmartSensorZone2On)
            zone2Pattern.setColors(new int[]{});
    }

    /**
     * This is the one-zone variant: it hides the zone 2 boxes and needs only one stored pattern.
     * It leaves isSmartSensorZone2On and pattern2 as earlier code left them, and these later still
     * feed writeSettings.
     */
    private void setSmartSensorLayoutForSingleZoneController(){
        int gridWidth = (getResources().getDrawable(R.drawable.grid).getIntrinsicWidth());
        zone1SensorLayout.getLayoutParams().width = gridWidth;
        zone2SensorLayout.setVisibility(View.GONE);
        zone2PatternLayout.setVisibility(View.GONE);
        patterns=db.getSmartSensorWavePatterns(deviceAddress);
        if(patterns==null || patterns.isEmpty())
            return;
        pattern1=patterns.get(0);

        isSmartSensorZone1On=pattern1.isSmartSensorStatus();

        toggleZone1Sensor.setImageResource(isSmartSensorZone1On?R.drawable.switch_on:R.drawable.switch_off);
        zone1Pattern.setBasePattern(pattern1);

        if(!isSmartSensorZone1On)
        {
            zone1Pattern.setColors(new int[]{});
        }


    }
    /**
     * Only flips the local flag; writeSettings reads it during the save chain.
     */
    private void switchAutoShutDown(){
        isAutoShutDown=!isAutoShutDown;
        toggleAutoShutDown.setImageResource(isAutoShutDown?R.drawable.switch_on:R.drawable.switch_off);
    }

    private void switchEnableBreak(){
        isBreak =!isBreak;
        toggleBreak.setImageResource(isBreak ?R.drawable.switch_on:R.drawable.switch_off);
    }

    /**
     * Shown only when turning ramp mode on; Accept flips it through switchRampMode, and Cancel
     * leaves it off.
     */
    private void showRampModeAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_DARK);
        builder.setTitle("ALERT");
        builder.setMessage(R.string.ramp_mode_alert);
        builder.setPositiveButton("ACCEPT",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switchRampMode();
            }
        }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Unlike the other toggles, this writes straight into the shared controller object. The start
     * time is the current time in milliseconds when turned on, and 0 when turned off. Cancel does
     * not undo it.
     */
    private void switchRampMode(){
        isRampModeOn =!isRampModeOn;
        toggleRampMode.setImageResource(isRampModeOn ?R.drawable.switch_on:R.drawable.switch_off);
        if(controller!=null) {
            controller.setRampModeOn(isRampModeOn);
            controller.setRampModeOnStartTime(isRampModeOn?System.currentTimeMillis():0);
        }
    }

    /**
     * Turning the zone on draws pattern1 again as the base pattern, and turning it off clears its
     * colors. Either way the stored pattern is untouched until saveSmartSensorPattern copies the
     * flag into it.
     */
    private void switchSmartSensorZone1(){
        isSmartSensorZone1On=!isSmartSensorZone1On;
        toggleZone1Sensor.setImageResource(isSmartSensorZone1On?R.drawable.switch_on:R.drawable.switch_off);

        if(isSmartSensorZone1On)
        {
            zone1Pattern.setBasePattern(pattern1);
        }
        else
        {
            zone1Pattern.setColors(new int[]{});
        }
    }

    private void switchSmartSensorZone2(){
        isSmartSensorZone2On=!isSmartSensorZone2On;
        toggleZone2Sensor.setImageResource(isSmartSensorZone2On?R.drawable.switch_on:R.drawable.switch_off);
        if(isSmartSensorZone2On)
        {
            zone2Pattern.setBasePattern(pattern2);
        }
        else
        {
            zone2Pattern.setColors(new int[]{});
        }
    }

    /**
     * Builds the seven-byte SETTING payload. Below 0x10, byte 0 is the brake flag. From 0x10 on,
     * low nibble 8 forces 1; otherwise zone 1 gives bit value 1 and zone 2 gives 2. For example,
     * 0x17 with only zone 2 on gives 2, with both on gives 3, and with both off gives 0.
     */
    private void writeSettings() {
        byte sensorSetting=0;
        byte[] settings;
        if(controller.getFirmwareRevision()<0x10){
            sensorSetting= (byte)(isBreak?1:0);
        }else
        {
            //from 0x10 on, the first byte carries the smart sensor state of both zones
            if ((controller.getFirmwareRevision()&0x0F) == 8) {
                sensorSetting = 1;
            }
            else if(isSmartSensorZone1On && isSmartSensorZone2On){
                sensorSetting= 3;
            }
            else if(isSmartSensorZone1On){
                sensorSetting= 1;
            }else if (isSmartSensorZone2On){
                sensorSetting= 2;
            }
        }
        // Auto shutdown sets bytes 1 and 2 to 44 and 1; off leaves them zero. The remaining bytes
        // are always zero.
        if (isAutoShutDown) {
            settings = new byte[]{sensorSetting, (byte) (11 * 4), 0x01, 0x00, 0x00, 0x00, 0x00};
        } else {
            settings = new byte[]{sensorSetting, 0, 0, 0x00, 0x00, 0x00, 0x00};
        }
        // Completion arrives as CONTROLLER_INFO_CHANGED for SETTING, and manageEditInfo continues
        // the chain from there.
        mBluetoothLeService.manageWriteChar(MelmeFenGattAttributes.SETTING, settings, controller.getGatt());
    }

    /**
     * Checks the trimmed names in the same order as the write chain. Low nibble 8 skips zone 2
     * because that chain never writes a zone 2 name. onClick tests controller for null first,
     * which this method relies on.
     */
    private boolean validateFields(){
        if(controllerName.getText().toString().trim().equals("")){
           showToast("Please enter controller name");
            return false;
        }
        if(zone1Name.getText().toString().trim().equals("")){
            showToast("Please enter Zone 1 name");
            return false;
        }

        byte appVersion = (byte) (controller.getFirmwareRevision() & 0x0F);
        if(appVersion==8){
            return true;//only zone 1 name validation required
        }
        if(zone2Name.getText().toString().trim().equals("")){
            showToast("Please enter Zone 2 name");
            return false;
        }

        return true;
    }

    private void showToast(String message){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each case handles one write completion and starts the next write. For 0x19: controller name,
     * then zone 1, zone 2, settings, the time characteristic, then a read of the name. For 0x18:
     * controller name, then zone 1, settings, then a read of the name.
     */
    private void manageEditInfo(String characteristicUuid) {
        switch (characteristicUuid) {
            case MelmeFenGattAttributes.CONTROLLER_NAME:
                Log.i(TAG, "Controller name write success");
                mBluetoothLeService.manageWriteChar(MelmeFenGattAttributes.ZONE_1_NAME, zone1Name.getText().toString().trim(), controller.getGatt());
                break;
            case MelmeFenGattAttributes.ZONE_1_NAME:
                Log.i(TAG, "Zone 1 name write success");
                byte validAppPratcolVersion = (byte) (controller.getFirmwareRevision() & 0x0F);
                if (validAppPratcolVersion ==8) {
                    writeSettings();
                }else {
                    mBluetoothLeService.manageWriteChar(MelmeFenGattAttributes.ZONE_2_NAME, zone2Name.getText().toString().trim(), controller.getGatt());
                }
                break;
            case MelmeFenGattAttributes.ZONE_2_NAME:
                Log.i(TAG, "Zone 2 name write success");
                writeSettings();
                break;
            case MelmeFenGattAttributes.SETTING:
                Log.i(TAG, "Setting write success");
                byte hubLedProtocolVersion = (byte) (controller.getFirmwareRevision() & 0x0F);
                if (hubLedProtocolVersion == 9) {
                    // The non-zero payload is sent only when the ramp flag is set; otherwise four
                    // zero bytes are written.
                    mBluetoothLeService.manageWriteChar(MelmeFenGattAttributes.TIME_CHARACTERISTIC, isRampModeOn ? new byte[]{0x54, 0x03, 0x00, 0x00} : new byte[]{0x00, 0x00, 0x00, 0x00}, controller.getGatt());
                } else {
                    mBluetoothLeService.manageReadChracteristic(MelmeFenGattAttributes.CONTROLLER_NAME, controller.getGatt());
                }
                break;
            case MelmeFenGattAttributes.TIME_CHARACTERISTIC:
                Log.i(TAG, "Ramp mode write success");
                mBluetoothLeService.manageReadChracteristic(MelmeFenGattAttributes.CONTROLLER_NAME, controller.getGatt());
                break;
        }
    }

    /**
     * Read-back chain that copies the device's values into the shared controller object:
     * controller name, then settings, then zone 1. Zone 2 is read unless the low nibble is 8. A
     * null string reads as an empty name.
     */
    private void manageReadInfo(String characteristicUuid, String data, byte[] byteData) {
        switch (characteristicUuid) {
            case MelmeFenGattAttributes.CONTROLLER_NAME:
                Log.i(TAG, "ControllerName : " + (data != null ? data : "Empty"));
                controller.setControllerName(data != null ? data.toString() : "");
                mBluetoothLeService.manageReadChracteristic(MelmeFenGattAttributes.SETTING, controller.getGatt());
                break;
            case MelmeFenGattAttributes.SETTING:
                Log.i(TAG, " Setting : " + (byteData != null ? byteData.toString() : "Empty"));
                // Byte 0 is the byte writeSettings filled with sensorSetting, so any non-zero
                // value, including a smart-sensor mask, is stored as brake enabled; byte 1 maps to
                // auto off.
                if (byteData != null) {
                    controller.setBreakEnabled(byteData[0] != 0?true:false);
                    controller.setAutoOff(byteData[1] != 0 ? true : false);
                }

                mBluetoothLeService.manageReadChracteristic(MelmeFenGattAttributes.ZONE_1_NAME, controller.getGatt());
                break;
            case MelmeFenGattAttributes.ZONE_1_NAME:
                Log.i(TAG, "Zone 1 name : " + (data != null ? data : "Empty"));
                controller.setZone1Name(data != null ? data.toString() : "");
                byte validAppPratcolVersion1 = (byte) (controller.getFirmwareRevision() & 0x0F);
                if (validAppPratcolVersion1 ==8) {
                    // For low nibble 8 the chain ends here: the list screen is notified and the
                    // activity closes without reaching saveSmartSensorPattern.
                    sendBroadcast(new Intent(MainActivity.NOTIFY_ADAPTER));
                    Log.i(TAG,"Adapter notified");
                    close();

                }else {
                    mBluetoothLeService.manageReadChracteristic(MelmeFenGattAttributes.ZONE_2_NAME, controller.getGatt());
                }

                break;
            case MelmeFenGattAttributes.ZONE_2_NAME:
                Log.i(TAG, "Zone 2 name : " + (data != null ? data : "Empty"));
                controller.setZone2Name(data != null ? data.toString() : "");
                sendBroadcast(new Intent(MainActivity.NOTIFY_ADAPTER));
                Log.i(TAG,"Adapter notified");
                // Zone 2 is the last read, so the adapter is notified before patterns are stored
                // and sent.
                saveSmartSensorPattern();
                break;
        }

    }

    /**
     * First link of the save chain; with no controller matched, nothing is written and the chain
     * never starts.
     */
    private void startEditInfo(){
        if (controller != null) {
            mBluetoothLeService.manageWriteChar(MelmeFenGattAttributes.CONTROLLER_NAME, controllerName.getText().toString().trim(), controller.getGatt());

        }
    }
    /**
     * Only the pattern id travels in the intent; the pattern itself goes through
     * AppGlobal.smartSensorPatternHolder, which the caller sets. Request codes 101 and 102 tell
     * the zones apart on return.
     */
    private void openSmartSensorPatternEditor(int requestCode,int waveId) {
        Intent intent = new Intent(this, SmartSensorPattern.class);
        intent.putExtra("WavePatternId", waveId);
        startActivityForResult(intent,requestCode);
    }
    /**
     * resultCode is not checked, so any return from the editor rebuilds the zone's pattern from
     * the shared holder. The new pattern is only drawn here and reaches the database only at the
     * end of the save chain.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==101)
        {
            pattern1=new WavePatternHolder(AppGlobal.smartSensorPatternHolder);
            zone1Pattern.setBasePattern(pattern1);
        }
        else if(requestCode==102)
        {
            pattern2=new WavePatternHolder(AppGlobal.smartSensorPatternHolder);
            zone2Pattern.setBasePattern(pattern2);
        }
    }
    /**
     * Branch order matters. Revision 0x11 with one zone is tested first. It sends only zone 1's
     * pattern, with null for zone 2. The final branch is for the other smart-sensor revisions; a
     * one-zone controller there has no pattern2, so only zone 1 is stored and sent. A pattern that
     * was not loaded (too few stored) is neither stored nor sent.
     */
    private void saveSmartSensorPattern(){

        if(controller.getFirmwareRevision() == 0x11 && controller.getTotalZone()==1){
            if(pattern1!=null) {
                pattern1.setSmartSensorStatus(isSmartSensorZone1On);
                db.updateSmartSensorWavePattern(pattern1);
            }
            setSmartSensorPattern.setSmartSensorPattern(pattern1,null,controller.getGatt());
        }
        else if(controller.getFirmwareRevision()<0x10){
            close();
        }
        else if((byte)(controller.getFirmwareRevision() & 0x0F)== 9 ){
            // RampModeService is started only when ramp mode is on; either way the screen then
            // closes.
            if (isRampModeOn) {
                startService(new Intent(this, RampModeService.class));
            }

            close();
        }
        else if((controller.getFirmwareRevision()& 0x0F) == 8){
            //directly close as nothing is pending
            close();
        }
        else{
        // Zone statuses are copied into the patterns before the database update, so the stored
        // status matches the toggles. This branch, like the 0x11 one, does not call close().
        if(pattern1!=null) pattern1.setSmartSensorStatus(isSmartSensorZone1On);
        if(pattern2!=null) pattern2.setSmartSensorStatus(isSmartSensorZone2On);
        if(pattern1!=null) db.updateSmartSensorWavePattern(pattern1);
        if(pattern2!=null) db.updateSmartSensorWavePattern(pattern2);
        setSmartSensorPattern.setSmartSensorPattern(pattern1,pattern2,controller.getGatt());
        }

    }
    /**
     * Ends the screen; called by the end branches of the save chain.
     */
    public void close() {
        finish();
    }
    /**
     * Created in onCreate and used by both layout loaders and by saveSmartSensorPattern.
     */
    MelmeFenDBAdapter db;
    /**
     * Dispatches every listener set in onCreate. The toggles change only local state, Cancel
     * finishes without writing to the device, and Save validates the fields and starts the GATT
     * write chain.
     */
    @Override
    public void onClick(View v) {

        switch ((v.getId())){
            case R.id.toggleAutoShutDown :
                switchAutoShutDown();
                break;
            case R.id.toggleEnableBreak :
                switchEnableBreak();
                break;
            case R.id.toggleZone1Sensor :
                switchSmartSensorZone1();
                break;
            case R.id.toggleZone2Sensor:
                switchSmartSensorZone2();
                break;
            case R.id.toggleRampMode:
                if(!isRampModeOn) {
                    showRampModeAlert();
                }else{
                    switchRampMode();
                }
                break;
            // Clearing the shared holder stops a pattern handed to the editor from being read
            // later; ramp mode changes already applied to the controller object stay.
            case R.id.cancel:
                AppGlobal.smartSensorPatternHolder=null;
                finish();
                break;
            case R.id.save:
                if(controller==null || !validateFields())
                    break;
                AppGlobal.smartSensorPatternHolder=null;
                // No control changes isFindVehicle, so this writes back the value setDeviceInfo
                // read from the controller.
                controller.setFindMyVehicle(isFindVehicle);
                startEditInfo();
                break;
            case R.id.zone1PatternLayout :
                // The editor opens only for a zone whose smart sensor is on and whose pattern is
                // stored.
                if(!isSmartSensorZone1On || pattern1==null)
                    return;
                AppGlobal.smartSensorPatternHolder=pattern1;
                openSmartSensorPatternEditor(101,pattern1.getId());
                break;
            case R.id.zone2PatternLayout:
                if(!isSmartSensorZone2On || pattern2==null)
                    return;
                AppGlobal.smartSensorPatternHolder=pattern2;
                openSmartSensorPatternEditor(102,pattern2.getId());
                break;
        }
    }
}

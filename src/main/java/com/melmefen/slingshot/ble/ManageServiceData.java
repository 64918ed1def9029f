/*
 * Turns characteristic reads from connected controllers into app state, one read at a time.
 * startCharRead asks for the controller name. Each result that manageData gets for a controller in
 * AppGlobal.pairedControllerQueue stores its value and requests the next read: name, zone 1 name,
 * zone 2 name, settings, then config. The config bytes create wheel markers and smart sensor
 * patterns for each zone, store the controller in the database and move it to
 * AppGlobal.melmefenControllers. The handled controller then leaves the paired queue and the next
 * offline one in the queue is connected, so controllers are set up one after another.
 */
package com.melmefen.slingshot.ble;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.Log;

import com.melmefen.slingshot.AppGlobal;
import com.melmefen.slingshot.MainActivity;
import com.melmefen.slingshot.R;
import com.melmefen.slingshot.db.MelmeFenDBAdapter;
import com.melmefen.slingshot.db.TablePatternColorPalette;
import com.melmefen.slingshot.graphics.ColorWheel;
import com.melmefen.slingshot.helper.PatternColorPalettes;
import com.melmefen.slingshot.helper.WavePatternHolder;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.helper.MelmeFenController;
import com.melmefen.slingshot.tabs.Motion;
import com.melmefen.slingshot.tabs.Music;
import com.melmefen.slingshot.tabs.Pattern;
import com.melmefen.slingshot.util.XKGColors;
import com.melmefen.slingshot.util.XKGPreference;

import java.util.ArrayList;
import java.util.List;

public class ManageServiceData {
    private final String TAG = ManageServiceData.class.getSimpleName();
    Context context;
    MelmeFenDBAdapter db;
    /**
     * Set by addDevice to a copy of the controller just made ready and read by
     * removeFromPairedQueueAndConnectIfExist, so addDevice must run before it for each config.
     */
    MelmeFenController tempControllerToRemove = null;
    public ManageServiceData(Context context) {
        this.context = context;
        db=new MelmeFenDBAdapter(context);
    }
    /**
     * Starts the read chain for one controller; every later read is requested from manageData when
     * the previous value arrives, so the reads happen in sequence.
     */
    public void startCharRead(BluetoothGatt mGatt){
        if(AppGlobal.mBluetoothLeService!=null)
            AppGlobal.mBluetoothLeService.manageReadChracteristic(MelmeFenGattAttributes.CONTROLLER_NAME, mGatt); // controller name;
    }
    /**
     * Handles one read result from the intent extras: the string value, the raw bytes and the UUID
     * of the characteristic read. A null address returns at once, and results from a device that
     * is not in the paired queue change nothing.
     */
    public void manageData(String DeviceAddress,Intent intent){
        byte[] DataSet= intent.getByteArrayExtra(BluetoothLeService.BYTE_DATA);
        String DataString = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
        String c_uuid=intent.getStringExtra(BluetoothLeService.CHARACTERISTIC_UUID);
        if (DataString != null)
            Log.i(TAG, "Extra data : " + (DataString != null ? DataString : "Empty"));
        if(DeviceAddress==null)
            return;
        boolean needRefresh=false;
        for(MelmeFenController controller: AppGlobal.pairedControllerQueue){
            if(controller.getBluetoothDevice().getAddress().equals(DeviceAddress)) {
                switch(c_uuid){
                    case MelmeFenGattAttributes.CONTROLLER_NAME: // controller name
                        controller.setControllerName(DataString);
                        Log.i(TAG, "Controller name added : " + DataString);
                        AppGlobal.mBluetoothLeService.manageReadChracteristic(MelmeFenGattAttributes.ZONE_1_NAME, controller.getGatt()); // zone name 1
                        break;
                    case MelmeFenGattAttributes.SETTING:  // Setting
                        byte[] DataSetSetting=intent.getByteArrayExtra(BluetoothLeService.BYTE_DATA);
                        if(DataSetSetting!=null){
                            // Byte 0 nonzero enables break and byte 1 nonzero enables auto off; a
                            // 0 in either turns it off.
                            controller.setBreakEnabled(DataSetSetting[0]!=0);
                            controller.setAutoOff(DataSetSetting[1]!=0);
                        }
                        Log.i(TAG+" Setting",DataString!=null?DataString:"Empty");
                        AppGlobal.mBluetoothLeService.manageReadChracteristic(MelmeFenGattAttributes.CONTROLLER_CONFIG, controller.getGatt());
                        break;
                    case MelmeFenGattAttributes.ZONE_1_NAME:  // Zone 1 name
                        controller.setZone1Name(DataString);
                        Log.i(TAG, "Zone1Name added : " + DataString);
                        AppGlobal.mBluetoothLeService.manageReadChracteristic(MelmeFenGattAttributes.ZONE_2_NAME, controller.getGatt()); // zone name 2
                        break;
                    case MelmeFenGattAttributes.ZONE_2_NAME:  // Zone 2 name;
                        controller.setZone2Name(DataString);
                        Log.i(TAG, "Zone2Name added : " + DataString);
                        AppGlobal.mBluetoothLeService.manageReadChracteristic(MelmeFenGattAttributes.SETTING, controller.getGatt());
                        break;

                    case MelmeFenGattAttributes.CONTROLLER_CONFIG:
                        Log.i(TAG, "Controller configuration : " + (DataSet == null ?"Empty":DataSet.toString()));
                        // Config byte 0 is the controller type code, byte 1 the zone count, and
                        // byte 2 is stored as firmware revision; addMarkers runs before addDevice
                        // so the marker rows for this device are written before addDevice looks up
                        // their brightness.
                        if(DataSet!=null) {
                            addMarkers(DeviceAddress, DataSet);
                            addDevice(DeviceAddress, DataSet);
                            controller.setFirmwareRevision(DataSet[2]);
                            needRefresh = true;
                            context.sendBroadcast(new Intent(MainActivity.NOTIFY_ADAPTER_AND_MARKERS));
                            context.sendBroadcast(new Intent(Pattern.UPDATE_MARKERS));
                            Log.i(TAG, "Adapter and markers notified");
                        }
                        break;

                }
            }
        }
        // Only a handled config sets this, so the queue moves on once a controller's whole read
        // chain has finished.
        if(needRefresh)
            removeFromPairedQueueAndConnectIfExist();
    }

    private void removeFromPairedQueueAndConnectIfExist() {
        // The stored value is a copy, so removal depends on MelmeFenController.equals matching the
        // queued instance.
        if(tempControllerToRemove!=null)
            Log.i(TAG,"Remove from paired controller queue : "+(AppGlobal.pairedControllerQueue.remove(tempControllerToRemove)?"Success":"Failed"));
        // With nothing left in the queue, the loading flag is cleared and no connection is made.
        if(AppGlobal.pairedControllerQueue.size()==0) {
            BleActivity.isLoading=false;
            return;
        }else
            for (MelmeFenController controller:AppGlobal.pairedControllerQueue){
                // Only the first offline controller is connected per call; setting it to
                // Connecting keeps a later call from picking it again, and its own config later
                // triggers the next one.
                if(controller.getConnectionStatus()== MelmeFenController.ConnectionStatus.Offline) {
                    if(AppGlobal.mBluetoothLeService!=null)
                        AppGlobal.mBluetoothLeService.connect(controller.getBluetoothDevice().getAddress());///dispatch next event
                    controller.setConnectionStatus(MelmeFenController.ConnectionStatus.Connecting);
                    Log.i(TAG,"Next connection attempt");
                    return;
                }
            }
    }

    private void addDevice(String DeviceAddress, byte[] DataSet) {
        byte controllerType=DataSet[0];
        // Cleared first so that a config for an address missing from the queue leaves nothing to
        // remove.
        tempControllerToRemove=null;
        for (MelmeFenController controller: AppGlobal.pairedControllerQueue) {
            if (controller.getBluetoothDevice().getAddress().equals(DeviceAddress)) {
                controller.setControllerTypeCode(controllerType);
                controller.setTotalZone(DataSet[1]);
                tempControllerToRemove=new MelmeFenController(controller);
                controller.setConnectionStatus(MelmeFenController.ConnectionStatus.Ready);
                // Zone 1 counts as enabled when its stored marker has nonzero brightness.
                controller.setEnableZone1(db.getWheelMarkerByDeviceAddressAndZoneType(controller.getBluetoothDevice().getAddress(),1).getBrightness()!=0);
                // A one-zone controller never enables zone 2; otherwise zone 2 needs a stored
                // zone-2 marker with nonzero brightness.
                if(controller.getTotalZone()==1)
                    controller.setEnableZone2(false);
                else {
                    WheelMarker wheelMarker = db.getWheelMarkerByDeviceAddressAndZoneType(controller.getBluetoothDevice().getAddress(),2);
                    controller.setEnableZone2(wheelMarker != null && wheelMarker.getBrightness() != 0);
                }
                db.addController(controller);
                // The controller is added to melmefenControllers only once. It leaves
                // unpairedControllers at the same moment.
                if (!AppGlobal.melmefenControllers.contains(controller)) {
                    AppGlobal.melmefenControllers.add(controller);
                    AppGlobal.unpairedControllers.remove(controller);
                }
                Log.i(TAG, "Controller ready");
                break;
            }
        }
    }

    private void addMarkers(String DeviceAddress, byte[] DataSet) {
        float startZoneMarkerRadius;
        // Byte 0 equal to 1 selects the color wheel and any other value the mono wheel; byte 2
        // equal to 0x11 marks a smart sensor.
        boolean enableColorWheel=DataSet[0]==1,isSmartSensor=DataSet[2]==0x11;
        SharedPreferences prefs = context.getSharedPreferences(XKGPreference.MelmeFenPreference, Context.MODE_PRIVATE);
        int id=1;
        List<Integer> dbzones=db.getZoneNums();
        // first zone id not yet taken in the database
        for(int x=1;x<=dbzones.size();x++)
            if(dbzones.contains(id))
                id++;
            else
                break;
        // Zone ids are the free ids from the first free one on. For example, with stored zones
        // {1, 2, 5} a two-zone controller gets ids 3 and 4, and with {1, 2, 4} it gets 3 and 5.
        for(int x=1;x<=DataSet[1];x++) {
            startZoneMarkerRadius = context.getResources().getDimension(R.dimen.marker_text_size);
            WheelMarker wheelMarker = new WheelMarker();

            // With no stored zones the search above ends at 1, so a two-zone controller gets ids 1
            // and 2; the post-increment keeps the id just used from being reused for the next
            // zone.
            while(dbzones.contains(id))
                id++;
            wheelMarker.setZoneId(id++);
            // Zone type is the 1-based position of the zone on the controller, which addDevice
            // uses to look the marker up again.
            wheelMarker.setZoneType(x);
            wheelMarker.setDeviceAddress(DeviceAddress);

            wheelMarker.setTextSize(startZoneMarkerRadius);
            wheelMarker.setCenter(null);
            wheelMarker.setRadius(context.getResources().getDimension(R.dimen.marker_radius));
            wheelMarker.setGroupMarkers(new ArrayList<>());
            wheelMarker.setAnimationType(ColorWheel.AnimationType.Solid);

            if(enableColorWheel)
                wheelMarker.setWheelType(XKGColors.WheelType.Color);
            else {
                // The mono color comes from the MonoLedColor preference as an enum constant name,
                // with White when it is unset.
                String MonoColor=prefs.getString("MonoLedColor",null);
                wheelMarker.setMarkerBaseColor(MonoColor==null?XKGColors.MonoWheelColor.White:XKGColors.MonoWheelColor.valueOf(MonoColor));
                wheelMarker.setWheelType(XKGColors.WheelType.Mono);
            }
            // A smart sensor gets a pattern only on zone 1 of a one-zone controller; in the other
            // branch, any byte-2 value of 16 or more, except 24, gets one for each zone.
            if(isSmartSensor && x==1 && DataSet[1]==1){
                addSmartSensorPatternIfNotExist(DeviceAddress,x);
            }else if(DataSet[2]>=16 && DataSet[2]!=24 && DataSet[2]!=24)
                addSmartSensorPatternIfNotExist(DeviceAddress,x);
            db.addMarkerIfNotExist(wheelMarker);
        }
        // Sent once after all zones, so the Motion and Music tabs reload markers.
        context.sendBroadcast(new Intent(Motion.UPDATE_MARKERS));
        context.sendBroadcast(new Intent(Music.MusicBroadCastReceiver).putExtra(Music.BROADCAST_ACTION,Music.UPDATE_MARKERS));
    }

    /**
     * Creates a default wave pattern titled Zone N for the device and zone only when the database
     * reports none, with speed 0.5, brightness 1 and a single red palette entry.
     */
    private void addSmartSensorPatternIfNotExist(String DeviceAddress,int zoneNo) {
        if(!db.isSmartSensorPatternExistForDevice(DeviceAddress,zoneNo)) {
            WavePatternHolder wavePatternHolder = new WavePatternHolder();
            String patternName="Zone "+zoneNo;
            wavePatternHolder.setTitle(patternName);
            wavePatternHolder.setBaseName("line1");
            wavePatternHolder.setSpeed(0.5f);
            wavePatternHolder.setBrightness(1);
            wavePatternHolder.setDeviceAddress(DeviceAddress);
            wavePatternHolder.setZoneName(patternName);
            wavePatternHolder.setZoneNo(zoneNo);

            List<PatternColorPalettes> patternColorPalettes=new ArrayList<>();
            PatternColorPalettes p=new PatternColorPalettes();
            p.setColor(Color.argb(255,255,0,0));
            p.setLocation(new PointF(999,999));
            p.setPaletteType(TablePatternColorPalette.TYPE_WAVE);
            patternColorPalettes.add(p);

            wavePatternHolder.setColorPalettes(patternColorPalettes);
            db.addSmartSensorWavePattern(wavePatternHolder);
        }
    }
}

/*
 * Sends base-animation settings for wheel markers over BLE. setMarkers flattens grouped markers
 * into a list and posts one reusable Runnable to a Handler. The Runnable groups the markers with
 * XKGUtil.getGroupedMarkers and resolves a GATT for each group. A marker that is off (zero
 * brightness, Mono at the sector-count brightness, or Mono Solid) gets a stop command. When two
 * markers in a group match, they share one write to zone 3; otherwise each marker is written
 * alone. Each write or stop is followed by a pause of interval milliseconds to space the commands.
 */
package com.melmefen.slingshot.controller.command.manager;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.util.Log;

import com.melmefen.slingshot.AppGlobal;
import com.melmefen.slingshot.PatternModel;
import com.melmefen.slingshot.graphics.ColorWheel;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.util.XKGColors;
import com.melmefen.slingshot.util.XKGUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SendBaseAnimation {
    private final String TAG = SendBaseAnimation.class.getSimpleName();
    /* In millisecond */
    int interval = 15;
    List<WheelMarker> markers;
    /**
     * One Thread object is created per instance and reused as the posted Runnable; run() reads the
     * markers field when it executes, not when it is posted.
     */
    Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
            try{
                // Grouping is keyed by string; each group is handled independently, and an
                // exception anywhere ends the whole pass through the catch below.
                Map<String,List<WheelMarker>> hashMap = XKGUtil.getGroupedMarkers(markers);
                for(Map.Entry<String,List<WheelMarker>> m : hashMap.entrySet()){
                    List<WheelMarker> temp = m.getValue();
                    WheelMarker marker = temp.get(0);
                    // Flags are reset per group and record which of the pair received a stop
                    // command.
                    boolean isFirstStopped = false;
                    boolean isSecondStopped = false;
                    BluetoothGatt bluetoothGatt = XKGUtil.getBluetoothGatt(marker.getDeviceAddress());
                    // A group without a GATT is skipped; the later groups are still sent.
                    if(bluetoothGatt == null){
                        Log.e(TAG,"BluetoothGatt instance is null");
                        continue;
                    }
                    // A lone marker takes the same stop-or-send path as manageSingleMarker always
                    // does.
                    if(temp.size() == 1){
                        manageSingleMarker(marker);
                    }else {
                        // Only the first two markers of a group are read on this branch.
                        WheelMarker marker1 = temp.get(1);
                        if(marker.getBrightness() == 0 || isMonoAndNoBrightness(marker) || isMonoAndAnimationSolid(marker)){
                            isFirstStopped = true;
                            // Stops here go straight to the service with the marker's zone and
                            // this group's GATT, whereas manageSingleMarker stops via the
                            // StopAnimation helper.
                            AppGlobal.mBluetoothLeService.stopAnimation((byte) marker.getZoneType(),bluetoothGatt);
                            thread.sleep(interval);
                        }
                        if(marker1.getBrightness() == 0 || isMonoAndNoBrightness(marker1) || isMonoAndAnimationSolid(marker1)){
                            isSecondStopped = true;
                            AppGlobal.mBluetoothLeService.stopAnimation((byte) marker1.getZoneType(),bluetoothGatt);
                            thread.sleep(interval);
                        }
                        // If exactly one was stopped, the other is sent on its own; if both were
                        // stopped, nothing more is written for this group.
                        if(isFirstStopped || isSecondStopped){
                            if(!isFirstStopped)
                                manageSingleMarker(marker);
                            if(!isSecondStopped)
                                manageSingleMarker(marker1);
                        }else {
                            // Matching animation type and speed allows one combined write. For
                            // example, two colour markers both at speed 5 with the same animation
                            // share a single zone-3 command built from the first marker.
                            if (marker.getAnimationType() == marker1.getAnimationType() && marker.getSpeed() == marker1.getSpeed()) {
                                if (marker.getWheelType() == XKGColors.WheelType.Mono) {
                                    // A Mono pair also needs equal base brightness, because the
                                    // combined payload comes only from the first marker.
                                    if (marker.getBaseColorBrightness() == marker1.getBaseColorBrightness()) {
                                        setForBoth(marker, marker1, bluetoothGatt);
                                    } else {
                                        manageSingleMarker(marker);
                                        manageSingleMarker(marker1);
                                    }
                                }else {
                                    setForBoth(marker, marker1,bluetoothGatt);
                                }

                            } else {
                                manageSingleMarker(marker);
                                manageSingleMarker(marker1);
                            }
                        }
                    }
                }

            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    });
    /**
     * Helper that manageSingleMarker uses to stop a marker's animation.
     */
    StopAnimation stopAnimation = new StopAnimation();

    PatternModel patternModel = new PatternModel();
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, and
     * posted work runs on that thread.
     */
    Handler handler = new Handler();

    public void setMarkers(List<WheelMarker> markers){

        // Without the service, the markers are neither stored nor sent.
        if(AppGlobal.mBluetoothLeService == null) {
            Log.e(TAG, "BluetoothLeService object is null");
            return;
        }

        // A marker with group members is replaced by those members; for example, one plain marker
        // plus one with two members yields a list of three.
        List<WheelMarker> temp = new ArrayList<>();
        for(WheelMarker w : markers){
            if(w.getGroupMarkers().size() == 0)
                temp.add(w);
            else{
                for (WheelMarker g: w.getGroupMarkers()){
                    temp.add(g);
                }
            }
        }

        this.markers = new ArrayList<>(temp);

        // An alive thread is interrupted before the new list is posted.
        if(thread.isAlive())
            thread.interrupt();
        handler.post(thread);

    }

    public void setMarker(WheelMarker marker){
        // A single marker goes through the same flatten-and-post path as a list.
        setMarkers(new ArrayList<>(Arrays.asList(marker)));
    }

    /**
     * The pattern and speed of wheelMarker are used for both zones; wheelMarker1 contributes no
     * data to the payload.
     */
    private void setForBoth(WheelMarker wheelMarker, WheelMarker wheelMarker1, BluetoothGatt bluetoothGatt) {
        try {
            String basePatternName = XKGUtil.getBasePatternName(wheelMarker.getAnimationType());
            List<Short> payload = patternModel.getBasePayload(basePatternName, wheelMarker.getSpeed(),wheelMarker);
            // zone 3 addresses both zones at once
            setAnimation((byte) 3, payload,bluetoothGatt);
            thread.sleep(interval);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * True for a Mono marker whose base colour brightness equals the Mono wheel's total sector
     * count.
     */
    public boolean isMonoAndNoBrightness(WheelMarker wheelMarker){
        return wheelMarker.getWheelType() == XKGColors.WheelType.Mono && wheelMarker.getBaseColorBrightness()
                == XKGColors.WheelType.getTotalNumberOfSectors(XKGColors.WheelType.Mono);
    }

    public boolean isMonoAndAnimationSolid(WheelMarker wheelMarker) {
        return (wheelMarker.getWheelType() == XKGColors.WheelType.Mono
                && wheelMarker.getAnimationType() == ColorWheel.AnimationType.Solid);
    }

    private void manageSingleMarker(WheelMarker wheelMarker) {
        try {
            // Same off test as the pair branch in run(), so single and paired markers stop under
            // the same conditions.
            if (wheelMarker.getBrightness() == 0 || isMonoAndNoBrightness(wheelMarker) || isMonoAndAnimationSolid(wheelMarker)){
                stopAnimation.stopAnimation(wheelMarker);
                thread.sleep(interval);
            } else {
                BluetoothGatt bluetoothGatt = XKGUtil.getBluetoothGatt(wheelMarker.getDeviceAddress());
                // When no GATT matches the marker's address it returns without writing or pausing.
                if(bluetoothGatt == null){
                    Log.e(TAG,"BluetoothGatt instance is null");
                    return;
                }
                // The marker's zone type is cast to byte to address the zone.
                byte zone = (byte) wheelMarker.getZoneType();
                String basePatternName = XKGUtil.getBasePatternName(wheelMarker.getAnimationType());
                List<Short> payload = patternModel.getBasePayload(basePatternName, wheelMarker.getSpeed(),wheelMarker);
                setAnimation(zone, payload,bluetoothGatt);
                thread.sleep(interval);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Every animation write goes through the service's writeBaseAnimation with an explicit zone
     * and GATT.
     */
    private void setAnimation(byte zone,List<Short> payload,BluetoothGatt bluetoothGatt){
        AppGlobal.mBluetoothLeService.writeBaseAnimation(zone,payload,bluetoothGatt);
    }
}

/*
 * Runs a once-a-second check on a Timer thread that switches off ramp mode on any controller in
 * AppGlobal.melmefenControllers once it has been on for 15 minutes or more. Each switch-off
 * broadcasts EditDeviceInfo.RAMP_MODE_CHANGED. Each handled intent restarts the timer, and the
 * check stops itself when the controller list is null or empty or no controller has ramp mode on.
 */
package com.melmefen.slingshot.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;

import com.melmefen.slingshot.AppGlobal;
import com.melmefen.slingshot.EditDeviceInfo;
import com.melmefen.slingshot.helper.MelmeFenController;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class RampModeService extends IntentService {
    public static final String TAG = RampModeService.class.getSimpleName();
    public static final String RAMP_MODE_SERVICE_NAME = "RampModeService";

    RampModeTimerChecker rampModeTimerChecker;
    Timer timer;

    public RampModeService() {
        super(RAMP_MODE_SERVICE_NAME);
    }

    public RampModeService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        startTimerCheck();
        Log.i(TAG, "Ramp mode service started");
    }

    private void startTimerCheck() {
        // Cancels any running check first, so a new intent replaces the timer instead of adding a
        // second one.
        if(timer != null || rampModeTimerChecker != null) {
            stopTimerCheck();
        }

        timer = new Timer();
        rampModeTimerChecker = new RampModeTimerChecker();
        // Fixed-rate schedule: the first check runs at once, then every 1000 ms.
        timer.scheduleAtFixedRate(rampModeTimerChecker, 0 , 1000);
        Log.i(TAG, "Ramp mode timer check started");
    }

    private void stopTimerCheck() {
        if(timer != null) {
            timer.cancel();
        }
        if(rampModeTimerChecker != null) {
            rampModeTimerChecker.cancel();
        }

        // Nulling the fields lets the guard in startTimerCheck see that no timer is running.
        this.timer = null;
        this.rampModeTimerChecker = null;

        Log.i(TAG, "Ramp mode timer check stoped");
    }

    // Turns off ramp mode on controllers where it has been on for 15 minutes or more
    private class RampModeTimerChecker extends TimerTask {
        @Override
        public void run() {
            if(AppGlobal.melmefenControllers == null || AppGlobal.melmefenControllers.size() == 0) {
                stopTimerCheck();
                return;
            }

            boolean isRampModeStarted = false;
            for(MelmeFenController controller : AppGlobal.melmefenControllers) {
                if(!controller.isRampModeOn()) continue;

                isRampModeStarted = true;
                // toMinutes truncates: 15 min 30 s (930000 ms) gives 15 and turns ramp mode off,
                // while 14 min 59 s gives 14 and leaves it on.
                long minutes = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - controller.getRampModeOnStartTime());
                if(minutes >= 15) {
                    controller.setRampModeOn(false);
                    controller.setRampModeOnStartTime(0);

                    Intent intent = new Intent(EditDeviceInfo.RAMP_MODE_CHANGED);
                    sendBroadcast(intent);
                }
            }

            // A controller switched off during this tick still counts as started, so the timer
            // stops on the next tick at the earliest.
            if(!isRampModeStarted) {
                stopTimerCheck();
            }
        }
    }
}

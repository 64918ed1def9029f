package com.melmefen.slingshot;

import android.content.Intent;
import android.view.View;

import com.melmefen.slingshot.helper.WavePatternHolder;

/**
 * Editor of one zone's smart-sensor pattern, opened by EditDeviceInfo with "WavePatternId" after it
 * put the pattern in AppGlobal.smartSensorPatternHolder. It is the NewPattern screen without the
 * title (the pattern keeps its zone's title): base animation, speed, brightness and colours. It
 * only edits the holder: Save leaves the edited copy in AppGlobal.smartSensorPatternHolder, Cancel
 * or Back puts the pattern back as it came, so EditDeviceInfo always finds a holder to copy.
 * EditDeviceInfo stores and sends it when the controller is saved.
 */
public class SmartSensorPattern extends NewPattern {

    private WavePatternHolder original;

    @Override
    protected WavePatternHolder loadPattern(Intent intent) {
        original = AppGlobal.smartSensorPatternHolder;
        if (original == null)
            original = db.getSmartSensorWavePatternItem(intent.getIntExtra("WavePatternId", 0));
        titleLayout.setVisibility(View.GONE);
        if (original == null) return null;
        String zoneName = original.getZoneName() != null ? original.getZoneName() : original.getTitle();
        heading.setText(getString(R.string.newpattern_smart_sensor_heading, zoneName != null ? zoneName : ""));
        return new WavePatternHolder(original);
    }

    @Override
    protected boolean validatePattern() {
        return true;
    }

    @Override
    protected void savePattern() {
        AppGlobal.smartSensorPatternHolder = pattern;
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void cancelPattern() {
        AppGlobal.smartSensorPatternHolder = original;
        setResult(RESULT_CANCELED);
        finish();
    }
}

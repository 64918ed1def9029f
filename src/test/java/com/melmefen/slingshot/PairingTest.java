package com.melmefen.slingshot;

import com.melmefen.slingshot.db.MelmeFenDBAdapter;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.util.XKGColors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    @Test
    public void pairsAControllerThroughTheWizard() {
        FakeController.startApp();
        FakeController garage = FakeController.garage();
        garage.pair();

        MelmeFenDBAdapter db = new MelmeFenDBAdapter(RuntimeEnvironment.getApplication());
        assertTrue(db.isControllerConnectedBefore(garage.address));
        List<WheelMarker> markers = db.getWheelMarkerByDeviceAddress(garage.address);
        assertEquals(2, markers.size());
        for (WheelMarker marker : markers) assertEquals(XKGColors.WheelType.Color, marker.getWheelType());
        assertEquals(2, db.getSmartSensorWavePatterns(garage.address).size());
        assertEquals(1, AppGlobal.melmefenControllers.size());
        assertEquals("Garage", AppGlobal.melmefenControllers.get(0).getControllerName());
    }
}

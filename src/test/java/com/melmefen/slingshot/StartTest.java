/*
 * Robolectric tests of app start: four labelled tabs with the Palette shown first, a pair dialog
 * whose positive button opens the connection wizard, no pair dialog once a controller is stored,
 * and a warning icon that appears after the location permission is denied. Before each test a
 * static flag is cleared by reflection so that each start behaves as a fresh process.
 */
package com.melmefen.slingshot;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.melmefen.slingshot.connection_wizard.ConnectionWizard;
import com.melmefen.slingshot.tabs.Palette;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void newProcess() throws Exception {
        // The pair dialog is offered once per process; each test is a fresh start of the app.
        Field shown = AppGlobal.class.getDeclaredField("isShowPair");
        shown.setAccessible(true);
        // The field is static, so the target object is null.
        shown.setBoolean(null, false);
    }

    @Test
    public void startShowsTheTabsThePaletteAndThePairDialog() {
        MainActivity main = FakeController.startApp().get();

        TabWidget tabs = main.findViewById(android.R.id.tabs);
        String[] labels = {"Palette", "Theme", "Music", "Motion"};
        assertEquals(labels.length, tabs.getTabCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_text)).getText().toString());
        }
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.tab_content) instanceof Palette);
        // Position 0 is the Palette, the first label.
        assertEquals(0, main.getCurrentTabPosition());
        assertFalse(AppGlobal.basePatterns.isEmpty());

        AlertDialog pair = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(pair.isShowing());
        pair.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FakeController.settle();
        // The positive button opens the connection wizard.
        assertEquals(ConnectionWizard.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noPairDialogOnceAControllerIsStored() {
        FakeController.startApp();
        FakeController.garage().pair();
        newProcessAgain();
        // Clearing the recorded dialogs keeps the first start's pair dialog from satisfying the
        // check, so only a dialog from the second start would count.
        ShadowAlertDialog.reset();
        FakeController.startApp();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void warningIconFollowsTheLocationPermission() throws InterruptedException {
        MainActivity main = FakeController.startApp().get();
        View warning = main.findViewById(R.id.warningIcon);
        assertEquals(View.GONE, warning.getVisibility());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The check runs once a second on its own timer.
        Thread.sleep(1200);
        FakeController.settle();
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertNotNull(main.findViewById(R.id.drawerIcon));
    }

    private void newProcessAgain() {
        try {
            newProcess();
        } catch (Exception e) {
            // Wraps reflection failures so the calling test needs no throws clause.
            throw new AssertionError(e);
        }
    }
}

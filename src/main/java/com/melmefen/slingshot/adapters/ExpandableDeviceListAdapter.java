/*
 * Maps group positions below the paired count to paired controllers and the rest to unpaired ones,
 * offset by that count; only paired groups have children, one per zone, whose value is the zone
 * type. Zone on/off state comes from WheelMarker rows read once in the constructor into a map
 * keyed by address and zone type. Tapping a switch flips that marker's brightness in the map and
 * database, updates the controller's enable flag and redraws. The edit, pair and unpair buttons on
 * group rows go through MainActivity to EditDeviceInfo, ConnectionWizard or the unpair path.
 */
package com.melmefen.slingshot.adapters;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmefen.slingshot.AppGlobal;
import com.melmefen.slingshot.EditDeviceInfo;
import com.melmefen.slingshot.MainActivity;
import com.melmefen.slingshot.R;
import com.melmefen.slingshot.ble.BleActivity;
import com.melmefen.slingshot.connection_wizard.ConnectionWizard;
import com.melmefen.slingshot.db.MelmeFenDBAdapter;
import com.melmefen.slingshot.helper.MelmeFenController;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.tabs.Motion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The drawer's device list: paired controllers first, then the unpaired ones found by scanning.
 * A paired controller expands into its zones, each with an on/off switch. MainActivity builds a
 * new adapter on every refresh, so the lists and zone states are copied once here: the scan and the
 * read chain change the global lists without telling the list view.
 */
public class ExpandableDeviceListAdapter extends BaseExpandableListAdapter {

    private final MainActivity mainActivity;
    /**
     * Group positions index into these two lists, so the group count stays fixed for this adapter
     * even if the source lists change later.
     */
    private final List<MelmeFenController> pairedControllers;
    private final List<MelmeFenController> unpairedControllers;
    /**
     * Shared by the constructor and the click handlers; each of them closes it after its reads or
     * writes.
     */
    private final MelmeFenDBAdapter db;
    // Zone markers of the paired controllers, keyed by address and zone type.
    private final Map<String, WheelMarker> zoneMarkers = new HashMap<>();

    public ExpandableDeviceListAdapter(MainActivity mainActivity, List<MelmeFenController> pairedControllers, List<MelmeFenController> unpairedControllers) {
        this.mainActivity = mainActivity;
        this.pairedControllers = new ArrayList<>(pairedControllers);
        this.unpairedControllers = new ArrayList<>(unpairedControllers);
        this.db = new MelmeFenDBAdapter(mainActivity);
        for (MelmeFenController controller : this.pairedControllers) {
            String address = controller.getBluetoothDevice().getAddress();
            for (WheelMarker marker : db.getWheelMarkerByDeviceAddress(address)) {
                // A second marker with the same address and zone type replaces the first in the
                // map.
                zoneMarkers.put(zoneKey(address, marker.getZoneType()), marker);
            }
        }
        // Opened again by the next click that needs it.
        db.close();
    }

    private static String zoneKey(String address, int zoneType) {
        // The "#" separator keeps zone 1 and zone 2 of one controller apart as two keys built on
        // the same address.
        return address + "#" + zoneType;
    }

    private boolean isPaired(int groupPosition) {
        // With 2 paired controllers, positions 0 and 1 are paired and position 2 onward are
        // unpaired.
        return groupPosition < pairedControllers.size();
    }

    @Override
    public int getGroupCount() {
        return pairedControllers.size() + unpairedControllers.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (!isPaired(groupPosition)) {
            return 0;
        }
        // A negative zone count from the controller gives no children instead of a negative count.
        return Math.max(0, getGroup(groupPosition).getTotalZone());
    }

    @Override
    public MelmeFenController getGroup(int groupPosition) {
        if (isPaired(groupPosition)) {
            return pairedControllers.get(groupPosition);
        }
        // With 2 paired controllers, group position 3 maps to unpaired index 1.
        return unpairedControllers.get(groupPosition - pairedControllers.size());
    }

    /**
     * The zone type, 1 or 2.
     */
    @Override
    public Integer getChild(int groupPosition, int childPosition) {
        // The result depends only on the child position: position 0 is zone 1, position 1 is zone
        // 2.
        return childPosition + 1;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which point at other controllers once MainActivity builds a new
        // adapter.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows react only through the switch image's own click listener.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mainActivity).inflate(R.layout.drawer_device_group, parent, false);
        }
        final MelmeFenController controller = getGroup(groupPosition);
        final boolean paired = isPaired(groupPosition);

        TextView section = (TextView) convertView.findViewById(R.id.drawer_section);
        TextView name = (TextView) convertView.findViewById(R.id.drawer_name);
        TextView zones = (TextView) convertView.findViewById(R.id.drawer_zones);
        TextView signal = (TextView) convertView.findViewById(R.id.drawer_signal);
        ImageView edit = (ImageView) convertView.findViewById(R.id.drawer_edit);
        ImageView unpair = (ImageView) convertView.findViewById(R.id.drawer_unpair);
        TextView pair = (TextView) convertView.findViewById(R.id.drawer_pair);

        // Each section's title sits on its first row.
        if (groupPosition == 0 && paired) {
            section.setText(R.string.pairing_paired_controllers);
            section.setVisibility(View.VISIBLE);
        } else if (groupPosition == pairedControllers.size()) {
            section.setText(R.string.pairing_unpaired_controllers);
            section.setVisibility(View.VISIBLE);
        } else {
            section.setVisibility(View.GONE);
        }

        name.setText(BleActivity.getDisplayName(controller));
        // An RSSI of 0 counts as no reading and leaves the signal text empty.
        signal.setText(controller.getRssi() != 0 ? mainActivity.getString(R.string.pairing_signal, controller.getRssi()) : "");

        // Both branches set every button's visibility and listener, so a recycled row from the
        // other section keeps no stale buttons.
        if (paired) {
            zones.setText(getZoneNames(controller));
            zones.setVisibility(View.VISIBLE);
            edit.setVisibility(View.VISIBLE);
            unpair.setVisibility(View.VISIBLE);
            pair.setVisibility(View.GONE);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editController(controller);
                }
            });
            unpair.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unpairController(controller);
                }
            });
            // The hidden pair button loses its listener so a row recycled from the unpaired
            // section cannot pair this controller.
            pair.setOnClickListener(null);
        } else {
            zones.setVisibility(View.GONE);
            edit.setVisibility(View.GONE);
            unpair.setVisibility(View.GONE);
            pair.setVisibility(View.VISIBLE);
            pair.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pairController(controller);
                }
            });
            // Clearing these keeps a recycled paired row from editing or unpairing the unpaired
            // controller now shown in it.
            edit.setOnClickListener(null);
            unpair.setOnClickListener(null);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mainActivity).inflate(R.layout.drawer_zone_child, parent, false);
        }
        final MelmeFenController controller = getGroup(groupPosition);
        final int zoneType = getChild(groupPosition, childPosition);

        TextView zoneName = (TextView) convertView.findViewById(R.id.drawer_zone_name);
        ImageView zoneSwitch = (ImageView) convertView.findViewById(R.id.drawer_zone_switch);

        zoneName.setText(getZoneName(controller, zoneType));
        WheelMarker marker = zoneMarkers.get(zoneKey(controller.getBluetoothDevice().getAddress(), zoneType));
        // A zone without a marker shows as off, as does a marker whose brightness is 0.
        zoneSwitch.setImageResource(marker != null && marker.getBrightness() != 0 ? R.drawable.switch_on : R.drawable.switch_off);
        zoneSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchZone(controller, zoneType);
            }
        });
        return convertView;
    }

    private String getZoneName(MelmeFenController controller, int zoneType) {
        String zoneName = zoneType == 1 ? controller.getZone1Name() : controller.getZone2Name();
        // Null, empty or whitespace-only names fall back to the numbered zone string, so a zone
        // always has a label.
        if (zoneName == null || zoneName.trim().equals("")) {
            return mainActivity.getString(R.string.pairing_zone, zoneType);
        }
        return zoneName.trim();
    }

    private String getZoneNames(MelmeFenController controller) {
        StringBuilder names = new StringBuilder();
        // With two zones named " Front " and blank, this yields "Front, " followed by the numbered
        // fallback for zone 2.
        for (int zoneType = 1; zoneType <= controller.getTotalZone(); zoneType++) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(getZoneName(controller, zoneType));
        }
        return names.toString();
    }

    private void editController(MelmeFenController controller) {
        Intent intent = new Intent(mainActivity, EditDeviceInfo.class);
        intent.putExtra(EditDeviceInfo.DEVICE_ADDRESS, controller.getBluetoothDevice().getAddress());
        mainActivity.startActivity(intent);
        mainActivity.closeDrawer();
    }

    private void pairController(MelmeFenController controller) {
        Intent intent = new Intent(mainActivity, ConnectionWizard.class);
        // The wizard receives this controller's address and the position of the tab shown now.
        intent.putExtra("PairGivenDevice", true);
        intent.putExtra("DeviceAddress", controller.getBluetoothDevice().getAddress());
        intent.putExtra("SelectedTab", mainActivity.getCurrentTabPosition());
        mainActivity.startActivity(intent);
        mainActivity.closeDrawer();
    }

    /**
     * Forgets the controller, its markers and its smart-sensor patterns before the tabs are told
     * (MainActivity.unpairDevice), then ends the link. The controller is out of the list when the
     * link drops, so BleActivity does not connect it again.
     */
    private void unpairController(MelmeFenController controller) {
        String address = controller.getBluetoothDevice().getAddress();
        // The gatt is read from the controller before MainActivity.unpairDevice is called below.
        BluetoothGatt gatt = controller.getGatt();
        db.unpairController(address);
        db.deleteWheelMarkerByDeviceAddress(address);
        db.deleteSmartSensorWavePattern(address);
        db.close();
        mainActivity.unpairDevice(controller);
        // Sent after the markers are deleted, so receivers of Motion.UPDATE_MARKERS reload without
        // this controller's markers.
        mainActivity.sendBroadcast(new Intent(Motion.UPDATE_MARKERS));
        // The link is ended only when the controller holds a gatt; the service disconnects it if
        // it is bound, then the gatt is closed and cleared on the controller.
        if (gatt != null) {
            if (AppGlobal.mBluetoothLeService != null) {
                AppGlobal.mBluetoothLeService.disconnect(gatt);
            }
            gatt.close();
            controller.setGatt(null);
        }
    }

    /**
     * A zone is off while its marker's brightness is 0; the tabs then stop it when they send. The
     * current tab is told with "ZoneSwitch".
     */
    private void switchZone(MelmeFenController controller, int zoneType) {
        WheelMarker marker = zoneMarkers.get(zoneKey(controller.getBluetoothDevice().getAddress(), zoneType));
        // Without a marker there is no state to flip, so the tap does nothing and the switch stays
        // off.
        if (marker == null) {
            return;
        }
        // isOn is the new state: brightness 0 gives isOn true and brightness 1; any other
        // brightness, e.g. 0.6, gives isOn false and brightness 0.
        boolean isOn = marker.getBrightness() == 0;
        // Turning a zone on always sets brightness 1; an earlier brightness such as 0.6 is not
        // kept.
        marker.setBrightness(isOn ? 1f : 0f);
        db.updateWheelMarker(marker);
        db.close();
        if (zoneType == 1) {
            controller.setEnableZone1(isOn);
        } else {
            controller.setEnableZone2(isOn);
        }
        // The map holds the same marker object just changed, so the redraw shows the new switch
        // image.
        notifyDataSetChanged();
        // Sent after the database write and the controller flag, so receivers of
        // MainActivity.ZONE_SWITCH see the new zone state.
        mainActivity.sendBroadcast(new Intent(MainActivity.ZONE_SWITCH));
    }
}

/*
 * Lists the stored wave patterns in a drag-sortable list and lets the user assign a tapped pattern
 * to the zones currently selected in a strip of numbered zone chips. The zone-to-pattern
 * assignments live in a PatternZoneMap that is read from and written back to the database. After
 * each change the map is grouped by pattern, and a Timer hands one group every 300 ms to
 * SendRgbAnimation. A long press turns the list into a delete mode with checkboxes, the info icon
 * opens NewPattern for editing, and two broadcast actions make the fragment reload patterns and
 * markers. A second timer sends each selected zone's pattern as a stored default through the
 * Bluetooth LE service, one zone per tick.
 */
package com.melmefen.slingshot.tabs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melmefen.slingshot.AppGlobal;
import com.melmefen.slingshot.NewPattern;
import com.melmefen.slingshot.PatternModel;
import com.melmefen.slingshot.R;
import com.melmefen.slingshot.controller.command.manager.SendRgbAnimation;
import com.melmefen.slingshot.db.MelmeFenDBAdapter;
import com.melmefen.slingshot.drag_sort_list.DragSortListView;
import com.melmefen.slingshot.drag_sort_list.DragSortListView.DropListener;
import com.melmefen.slingshot.graphics.CustomTypefaceSpan;
import com.melmefen.slingshot.graphics.MyPatternView;
import com.melmefen.slingshot.helper.PatternColorPalettes;
import com.melmefen.slingshot.helper.WavePatternHolder;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.helper.MelmeFenController;
import com.melmefen.slingshot.map.MarkerPatternMap;
import com.melmefen.slingshot.map.PatternZoneMap;
import com.melmefen.slingshot.map.PatternZoneMap.MyMapEntry;
import com.melmefen.slingshot.style.TextViewBold;
import com.melmefen.slingshot.util.BasicPattern;
import com.melmefen.slingshot.util.XKGUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnClickListener so that the New/Delete button and the three choices of the
 * set-default dialog share one onClick, which dispatches on the view id.
 */
public class Pattern extends Fragment implements OnClickListener {
    @SuppressWarnings("unused")
    private final String TAG = Pattern.class.getSimpleName();
    MelmeFenDBAdapter db;
    /**
     * This is the adapter's backing list: ArrayAdapter keeps the list it is given, so
     * adapter.remove/insert in the drop listener and patterns.remove in deleteMyPatterns change
     * this same list, and selectedIndex indexes into it.
     */
    List<WavePatternHolder> patterns;
    /**
     * lv and myPatternListView refer to the same view; lv is the cast used for drag-specific
     * calls.
     */
    DragSortListView lv;
    ListView myPatternListView;
    TextView newPattern;
    LayoutInflater mInflater;
    LinearLayout markerLayout;
    /**
     * -1 means no pattern is selected; manageMapOnClick, updateSelection and the zone chip clicks
     * all check for it.
     */
    int selectedIndex = -1;
    /**
     * True while the list is in reorder/delete mode; getView reads it to show the drag handle and
     * checkbox instead of the info icon, and onClick reads it to turn the button into Delete.
     */
    boolean isDragable = false;
    /**
     * The flattened zones that a tapped pattern is applied to. getMarkers fills it, chip taps add
     * or remove entries, and setDefault only sends zones found here.
     */
    List<WheelMarker> selectedZones = new ArrayList<WheelMarker>();
    MyPatternArrayAdapter adapter;
    /**
     * Maps each zone to its pattern; setZone and the PATTERN_SAVE branch replace it with a copy
     * read from the database, and savePatternZoneMap writes it back.
     */
    PatternZoneMap map = new PatternZoneMap();
    /**
     * Patterns checked in delete mode; deleteMyPatterns empties it after removing them.
     */
    List<WavePatternHolder> addToDelete;
    /**
     * Action names matched by patternBroadCastReceiver; makePatternIntentFilter registers both.
     */
    public static final String PATTERN_SAVE = "PatternSave";
    public static final String UPDATE_MARKERS = "PatternMarkersUpdate";
    SendRgbAnimation sendRgbAnimation;
    /**
     * Grouping of zones by pattern, rebuilt on every setMapAnimaion call and captured by the timer
     * task that call starts.
     */
    MarkerPatternMap markerPatternMap;
    Timer animationTimer;
    Dialog dialog;
    Handler handler;
    /**
     * Moves the dragged holder inside the shared list, then puts the selection highlight on the
     * drop position, so the row just dropped becomes selectedIndex.
     */
    private DropListener onDrop = new DropListener() {
        @Override
        public void drop(int from, int to) {
            WavePatternHolder item = adapter.getItem(from);
            adapter.remove(item);
            adapter.insert(item, to);
            selectedIndex = to;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BasicPattern.initiateBasicPatterns();
        final View v = inflater.inflate(com.melmefen.slingshot.R.layout.pattern, container, false);
        db = new MelmeFenDBAdapter(getActivity());
        addToDelete = new ArrayList<WavePatternHolder>();
        mInflater = LayoutInflater.from(getActivity());
        myPatternListView = (ListView) v.findViewById(com.melmefen.slingshot.R.id.patternDesignList);
        newPattern = (TextView) v.findViewById(com.melmefen.slingshot.R.id.newPattern);
        markerLayout = (LinearLayout) v.findViewById(com.melmefen.slingshot.R.id.markerLayout);
        newPattern.setOnClickListener(this);
        lv = (DragSortListView) myPatternListView;
        lv.setDropListener(onDrop);
        // The order matters: updateSelection reads the old selectedIndex to clear its flag before
        // it is overwritten; the repaint moves the highlight, and the zones are reassigned before
        // the whole map is replayed.
        myPatternListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                updateSelection(index, selectedIndex);
                selectedIndex = index;
                adapter.notifyDataSetChanged();
                manageMapOnClick(index);
                setMapAnimaion(map);
            }
        });
        myPatternListView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Entering drag mode turns the New button into Delete and shows checkboxes.
                // Returning true consumes the event, so the row is not also tapped.
                lv.setDragEnabled(isDragable = true);
                setDragInModeUI();
                adapter.notifyDataSetChanged();
                return true;
            }
        });
        return v;
    }

    /****** PATTERN INITIATE ******/
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // editPattern fills this global before opening NewPattern; each new view starts with it
        // empty.
        AppGlobal.patternZoneMarkers.clear();
        // Registered here and unregistered in onDestroy, so broadcasts reach the fragment for the
        // whole life of its view.
        getActivity().registerReceiver(patternBroadCastReceiver, makePatternIntentFilter());
        sendRgbAnimation = new SendRgbAnimation();
        handler = new Handler();
        // Loading of patterns, zones and the list is deferred 100 ms to initiatePatternRunnable on
        // this main-thread handler.
        handler.postDelayed(initiatePatternRunnable, 100);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment becomes visible again, the current assignments are replayed after 500
        // ms.
        if (!hidden) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    setMapAnimaion(map);
                }
            }, 500);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The map is saved before the receiver goes away; any exception from either step, such as
        // a null activity, is ignored so destruction still completes.
        try {
            savePatternZoneMap();
            getActivity().unregisterReceiver(patternBroadCastReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code editPattern starts NewPattern with.
        if (requestCode == 100) {
            if (resultCode == NewPattern.RESULT_PATTERN_UPDATED) {
                // A missing extra yields 0, which is treated as no update.
                int patternId = data.getIntExtra("UpdatedPatternId", 0);
                if (patternId != 0) updateMapIfPatternExist(patternId);
            }
        }
    }

    /**
     * Copies the freshly stored palettes onto the first map value whose id matches and stops
     * there; nothing happens if the pattern is gone from the database or the map is empty.
     */
    private void updateMapIfPatternExist(int id) {
        WavePatternHolder updatedPattern = db.getWavePatternItem(id);
        if (updatedPattern == null || map.size() == 0) return;
        for (MyMapEntry entry : (Set<MyMapEntry>) map.entrySet()) {
            if (entry.getValue().getId() == id) {
                entry.getValue().setColorPalettes(updatedPattern.getColorPalettes());
                break;
            }
        }
    }

    public void updateAnimation() {
        setMapAnimaion(map);
    }

    private void savePatternZoneMap() {
        db.updatePatternZoneMap(map);
    }

    /****** META DATA ******/
    private IntentFilter makePatternIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PATTERN_SAVE);
        intentFilter.addAction(UPDATE_MARKERS);
        return intentFilter;
    }

    /**
     * Reloads the list from the database and builds a new adapter over it; without an activity
     * there is no context for the adapter, so it returns without changes.
     */
    private void setAdapter() {
        if (getActivity() == null) return;
        patterns = db.getWavePatterns();
        adapter = new MyPatternArrayAdapter(patterns);
        myPatternListView.setAdapter(adapter);
    }

    /**
     * Moves the last-selected flag in memory from the previous row to the new one and stores only
     * the new pattern id in the database.
     */
    private void updateSelection(int index, int lastSelectedIndex) {
        patterns.get(index).setLastSelected(true);
        if (lastSelectedIndex != -1) patterns.get(lastSelectedIndex).setLastSelected(false);
        db.updatePatternSelection(patterns.get(index).getId());
    }

    /**
     * The old map object is emptied and then replaced by the stored copy; getMarkers must run
     * before setMarkerLayout because the chip strip is built from selectedZones.
     */
    private void setZone() {
        map.clear();
        map = db.getPatternZoneMap();
        getMarkers();
        setMarkerLayout();
    }

    /**
     * Leaves drag mode and restores the New label and the info icons; outside drag mode it does
     * nothing.
     */
    public void onBackPressed() {
        if (isDragable) {
            lv.setDragEnabled(isDragable = false);
            setDragOutModeUI();
            adapter.notifyDataSetChanged();
        }
    }

    /****** METHODS ******/
    private void getMarkers() {
        // A marker with group members contributes those members instead of itself; for example,
        // marker A grouping zones 3 and 4 plus ungrouped marker B gives selectedZones [3, 4, B].
        List<WheelMarker> wheelMarkers = db.getWheelMarkers();
        selectedZones = new ArrayList<WheelMarker>();
        for (WheelMarker marker : wheelMarkers) {
            if (marker.getGroupMarkers().size() > 0) selectedZones.addAll(marker.getGroupMarkers());
            else selectedZones.add(marker);
        }
    }

    /**
     * Every selected zone is first removed and then put back mapped to the pattern at position, so
     * all selected zones end on that pattern while unselected zones keep theirs.
     */
    private void manageMapOnClick(int position) {
        if (position == -1) return;
        for (WheelMarker wheelMarker : selectedZones) map.remove(wheelMarker);
        for (WheelMarker wheelMarker : selectedZones) map.put(wheelMarker, patterns.get(position));
    }

    /**
     * Groups the zones by their pattern; for example, zones 1 and 2 on P and zone 3 on Q give {P:
     * [1, 2], Q: [3]}, which the timer below sends in two ticks. The parameter shadows the field;
     * callers pass the field.
     */
    private void setMapAnimaion(PatternZoneMap map) {
        if (map.size() == 0) return;
        markerPatternMap = new MarkerPatternMap();
        for (MyMapEntry pair : (Set<MyMapEntry>) map.entrySet()) {
            // Zones after the first for a pattern join its list; the first one creates a fresh
            // list holding just that zone.
            if (markerPatternMap.containsKey(pair.getValue())) {
                List<WheelMarker> markerPatternMapList = markerPatternMap.get(pair.getValue());
                if (markerPatternMapList != null) markerPatternMapList.add(pair.getKey());
            } else {
                markerPatternMap.put(pair.getValue(), new ArrayList<WheelMarker>(Arrays.asList(pair.getKey())));
            }
        }
        // Each group of zones that share a pattern gets one send per 300 ms tick, starting at
        // once. For example, three patterns spread over five zones send at 0, 300 and 600 ms, and
        // the timer cancels itself on the 900 ms tick. A timer still sending an earlier map is
        // cancelled first, since the new map holds every current assignment.
        if (animationTimer != null) animationTimer.cancel();
        animationTimer = new Timer();
        animationTimer.scheduleAtFixedRate(new TimerTask() {
            // Each task sends and empties its own map, never one a later call built.
            final MarkerPatternMap markerPatternMap = Pattern.this.markerPatternMap;

            @Override
            public void run() {
                // cancel here is TimerTask.cancel, which ends this task's repeats once its map is
                // used up.
                if (markerPatternMap.size() == 0) {
                    cancel();
                } else {
                    // The group at position 0 is sent and then removed, so each tick takes the
                    // next remaining group.
                    List<WheelMarker> markerList = markerPatternMap.get(0);
                    WavePatternHolder pattern = markerPatternMap.getKey(0);
                    if (markerList != null && pattern != null) {
                        sendRgbAnimation.setRgbAnimation(markerList, pattern);
                        markerPatternMap.remove(0);
                    }
                }
            }
        }, 0, 300);
    }

    /**
     * Zone ids are compared as strings, so zones 2, 10 and 1 are laid out as 1, 10, 2.
     */
    private void setMarkerLayout() {
        markerLayout.removeAllViews();
        List<WheelMarker> tempSortZone = new ArrayList<WheelMarker>(selectedZones);
        Collections.sort(tempSortZone, new CustomComparator());
        for (WheelMarker wheelMarker : tempSortZone) {
            if (wheelMarker.getGroupMarkers().size() > 0)
                for (WheelMarker innerWheelMarker : wheelMarker.getGroupMarkers())
                    addMarkerToLayout(innerWheelMarker);
            else addMarkerToLayout(wheelMarker);
        }
    }

    /**
     * Builds one round numbered chip per zone; its view id is the zone id and its tag is the
     * marker, which the click handler uses to toggle that zone.
     */
    private void addMarkerToLayout(WheelMarker wheelMarker) {
        if (getActivity() == null) return;
        TextViewBold number = new TextViewBold(getActivity(), null);
        number.setGravity(Gravity.CENTER);
        number.setText(String.valueOf(wheelMarker.getZoneId()));
        number.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        number.setBackgroundResource(com.melmefen.slingshot.R.drawable.number_round_back);
        number.setPadding(0, 0, 0, 2);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 10, 0);
        number.setLayoutParams(layoutParams);
        number.setId(wheelMarker.getZoneId());
        number.setTag(wheelMarker);
        number.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deselecting dims the chip and reassigns the selected pattern to the remaining
                // zones; the last selected zone cannot be deselected, and a deselected zone keeps
                // the pattern it already had in the map.
                if (selectedZones.contains((WheelMarker) view.getTag())) {
                    if (selectedZones.size() > 1) {
                        view.setAlpha(0.3f);
                        selectedZones.remove((WheelMarker) view.getTag());
                        if (selectedIndex == -1) return;
                        manageMapOnClick(selectedIndex);
                    }
                } else {
                    view.setAlpha(1.0f);
                    selectedZones.add((WheelMarker) view.getTag());
                    if (selectedIndex == -1) return;
                    map.remove((WheelMarker) view.getTag());
                    manageMapOnClick(selectedIndex);
                }
            }
        });
        markerLayout.addView(number);
    }

    /**
     * The label is only visual; onClick decides between delete and new by isDragable.
     */
    private void setDragInModeUI() {
        newPattern.setText("Delete");
    }

    private void setDragOutModeUI() {
        newPattern.setText("New");
    }

    /**
     * Collects new WheelMarker objects built from every zone whose pattern id matches the edited
     * pattern and passes them to NewPattern through AppGlobal; the result comes back in
     * onActivityResult under request code 100.
     */
    private void editPattern(int position) {
        List<WheelMarker> markers = new ArrayList<WheelMarker>();
        Set<MyMapEntry> entries = (Set<MyMapEntry>) map.entrySet();
        int checkPatternId = patterns.get(position).getId();
        for (MyMapEntry entry : entries)
            if (entry.getValue().getId() == checkPatternId) markers.add(new WheelMarker(entry.getKey()));
        boolean isCurrentAnimation = false;
        // IS_CURRENT_ANIMATION is true only when the edited pattern drives at least one zone.
        if (markers.size() > 0) {
            AppGlobal.patternZoneMarkers = new ArrayList<WheelMarker>(markers);
            isCurrentAnimation = true;
        }
        Intent intent = new Intent(getActivity(), NewPattern.class);
        intent.putExtra("Action", NewPattern.ACTION_EDIT);
        intent.putExtra("WavePatternId", patterns.get(position).getId());
        intent.putExtra(NewPattern.IS_CURRENT_ANIMATION, isCurrentAnimation);
        startActivityForResult(intent, 100);
    }

    /**
     * With nothing checked, only a toast is shown and nothing is deleted.
     */
    private void deleteMyPatterns() {
        if (addToDelete.size() > 0) {
            // The selection follows its pattern, and is cleared (-1) when that pattern is deleted.
            WavePatternHolder selected = selectedIndex == -1 ? null : patterns.get(selectedIndex);
            for (WavePatternHolder holder : addToDelete) {
                // Each pattern is removed from the list, the zone map and the database. When none
                // are left, drag mode ends.
                patterns.remove(holder);
                for (MyMapEntry entry : (Set<MyMapEntry>) map.entrySet())
                    if (entry.getValue().getId() == holder.getId()) map.remove(entry.getKey());
                db.deleteWavePattern(holder);
                adapter.notifyDataSetChanged();
            }
            // indexOf gives -1 when the selected holder was among those deleted or nothing was
            // selected.
            selectedIndex = patterns.indexOf(selected);
            addToDelete.clear();
            if (patterns.size() == 0) {
                isDragable = false;
                adapter.notifyDataSetChanged();
                setDragOutModeUI();
            }
        } else
            Toast.makeText(getActivity(), "Please select pattern to delete", Toast.LENGTH_SHORT).show();
    }
    /****** LIST HOLDER CLASS ******/
    private class ListHolder {
        RelativeLayout mainLayout;
        MyPatternView pattern;
        View upperLine, bottomLine;
        ImageView info, dragHandle, setDefault;
        CheckBox checkBox;
        TextView title;
        LinearLayout zoneLayout;
    }

    /****** SORT CLASS ******/
    public class CustomComparator implements Comparator<WheelMarker> {
        @Override
        public int compare(WheelMarker lhs, WheelMarker rhs) {
            return String.valueOf(lhs.getZoneId()).compareTo(String.valueOf(rhs.getZoneId()));
        }
    }

    /****** CUSTOM ADAPTER ******/
    private class MyPatternArrayAdapter extends ArrayAdapter<WavePatternHolder> {
        public MyPatternArrayAdapter(List<WavePatternHolder> objects) {
            // Passing patterns as the objects list makes the adapter and the fragment share one
            // list.
            super(getActivity(), com.melmefen.slingshot.R.layout.my_pattern_list_layout, com.melmefen.slingshot.R.id.pattern, objects);
        }

        /**
         * Binds one pattern row; because rows are recycled, every visual piece (background, chips,
         * divider heights, icons, checkbox state and listeners) is set on each call rather than
         * only when the row is first inflated.
         */
        public View getView(final int position, View row, final ViewGroup parent) {
            ListHolder holder;
            if (row == null) {
                holder = new ListHolder();
                row = mInflater.inflate(com.melmefen.slingshot.R.layout.my_pattern_list_layout, parent, false);
                holder.mainLayout = (RelativeLayout) row.findViewById(R.id.mainLayout);
                holder.pattern = (MyPatternView) row.findViewById(com.melmefen.slingshot.R.id.pattern);
                holder.upperLine = row.findViewById(R.id.upperLine);
                holder.bottomLine = row.findViewById(R.id.bottomLine);
                holder.info = (ImageView) row.findViewById(com.melmefen.slingshot.R.id.info);
                holder.dragHandle = (ImageView) row.findViewById(com.melmefen.slingshot.R.id.drag_handle);
                holder.checkBox = (CheckBox) row.findViewById(com.melmefen.slingshot.R.id.checkBox);
                holder.title = (TextView) row.findViewById(com.melmefen.slingshot.R.id.title);
                holder.zoneLayout = (LinearLayout) row.findViewById(com.melmefen.slingshot.R.id.zoneLayout);
                holder.setDefault = (ImageView) row.findViewById(com.melmefen.slingshot.R.id.setDefault);
                row.setTag(holder);
            } else {
                holder = (ListHolder) row.getTag();
            }
 /*====== SET ITEM ======*/
            WavePatternHolder item = patterns.get(position);
 /*====== SET MARKERS ======*/
            Set<MyMapEntry> entries = (Set<MyMapEntry>) map.entrySet();
            // Gathers the zones whose mapped pattern equals this row's pattern and sorts them by
            // the string order of their zone id for the small chips.
            List<WheelMarker> sortZone = new ArrayList<WheelMarker>();
            for (MyMapEntry entry : entries)
                if (entry.getValue() != null && item != null)
                    if (entry.getValue().equals(item))
                        sortZone.add(entry.getKey());
            Collections.sort(sortZone, new CustomComparator());
            // The selected row gets a darker background; all others use the normal background
            // color.
            if (position == selectedIndex) {
                holder.mainLayout.setBackgroundColor(Color.parseColor("#242A31"));
            } else {
                holder.mainLayout.setBackgroundColor(getResources().getColor(com.melmefen.slingshot.R.color.bg_color));
            }
            // Chips are rebuilt on each bind because a recycled row still holds the previous
            // pattern's chips.
            holder.zoneLayout.removeAllViews();
            for (WheelMarker wheelMarker : sortZone) {
                TextViewBold textView = new TextViewBold(getActivity(), null);
                textView.setGravity(Gravity.CENTER);
                textView.setText(String.valueOf(wheelMarker.getZoneId()));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                textView.setBackgroundResource(com.melmefen.slingshot.R.drawable.number_round_back_small);
                textView.setPadding(0, 0, 0, 5);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 10, 0);
                textView.setLayoutParams(layoutParams);
                holder.zoneLayout.addView(textView);
            }
 /*====== DIVIDER LINES ======*/
            if (position == 0) {
                holder.upperLine.getLayoutParams().height = 2;
                holder.bottomLine.getLayoutParams().height = 1;
            } else if (position == patterns.size() - 1) {
                holder.upperLine.getLayoutParams().height = 1;
                holder.bottomLine.getLayoutParams().height = 2;
            } else {
                holder.upperLine.getLayoutParams().height = 1;
                holder.bottomLine.getLayoutParams().height = 1;
            }
            // Title and zone strip are sized to the intrinsic width of the grid drawable, so both
            // match the pattern preview's width.
            int gridWidth = getResources().getDrawable(com.melmefen.slingshot.R.drawable.grid).getIntrinsicWidth();
            holder.title.getLayoutParams().width = gridWidth;
            holder.zoneLayout.getLayoutParams().width = gridWidth;
            holder.pattern.setBasePattern(item);
            holder.title.setText(item.getTitle());
            // Hidden on every bind and shown again only for the selected row below, so a recycled
            // row never keeps the icon.
            holder.setDefault.setVisibility(View.GONE);
 /*====== DRAGGABLE ======*/
            if (isDragable) {
                holder.dragHandle.setVisibility(View.VISIBLE);
                holder.info.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.VISIBLE);
                // The check state comes from addToDelete because a recycled checkbox keeps
                // whatever state it had before.
                holder.checkBox.setChecked(addToDelete.contains(item));
                // The listener is replaced on each bind so it acts on this row's current position.
                holder.checkBox.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox checkBox = (CheckBox) v;
                        WavePatternHolder holder = patterns.get(position);
                        if (checkBox.isChecked()) {
                            if (!addToDelete.contains(holder)) addToDelete.add(holder);
                        } else addToDelete.remove(holder);
                    }
                });
            } else {
                holder.dragHandle.setVisibility(View.GONE);
                holder.info.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.GONE);
                holder.info.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editPattern(position);
                    }
                });
                // The set-default icon appears only on the selected row and only when that pattern
                // drives at least one zone.
                if (!sortZone.isEmpty()) {
                    if (position == selectedIndex) {
                        holder.setDefault.setVisibility(View.VISIBLE);
                        holder.setDefault.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Confirmation dialog; OK calls setDefault, Cancel only dismisses,
                                // and it cannot be dismissed by touching outside.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setDefault();
                                    }
                                });

                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.setCancelable(false);
                                Typeface typefaceButton;
                                // Button font falls back from the bold asset to the regular asset
                                // made bold, then to the default bold face.
                                if (AppGlobal.textFontBold != null)
                                    typefaceButton = Typeface.createFromAsset(getContext().getAssets(), AppGlobal.textFontBold);
                                else if (AppGlobal.textFontRegular != null)
                                    typefaceButton = Typeface.create(Typeface.createFromAsset(getContext().getAssets(), AppGlobal.textFontRegular), Typeface.BOLD);
                                else
                                    typefaceButton = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
                                Typeface typefaceLabel = (AppGlobal.textFontRegular != null) ? Typeface.createFromAsset(getContext().getAssets(), AppGlobal.textFontRegular) : Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                                String titleString = getString(R.string.set_default_dialog_title);
                                SpannableString title = new SpannableString(titleString);
                                int sizeTitle = getResources().getDimensionPixelSize(R.dimen.navigation_zone_title_txt_size);
                                title.setSpan(new AbsoluteSizeSpan(sizeTitle), 0, titleString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                title.setSpan(new ForegroundColorSpan(Color.WHITE), 0, titleString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                title.setSpan(new CustomTypefaceSpan("", typefaceButton), 0, titleString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                builder.setTitle(title);

                                String messageString = getString(R.string.set_default_text);
                                SpannableString message = new SpannableString(messageString);
                                int sizeMessage = getResources().getDimensionPixelSize(R.dimen.navigation_zone_controller_txt_size);
                                message.setSpan(new AbsoluteSizeSpan(sizeMessage), 0, messageString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                message.setSpan(new ForegroundColorSpan(Color.WHITE), 0, messageString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                message.setSpan(new CustomTypefaceSpan("", typefaceLabel), 0, messageString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                builder.setMessage(message);

                                // The dialog buttons exist only after show, so their typefaces are
                                // applied afterwards.
                                AlertDialog dialog = builder.create();
                                dialog.show();
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(typefaceButton);
                                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(typefaceButton);
                            }
                        });
                    }
                }
            }
            return row;
        }
    }

    /*****CODE FOR SET DEFAULT ****/
    List<WheelMarker> tempMarkers = null;
    List<WavePatternHolder> tempPatterns = null;
    /**
     * defaultMarkers and defaultPatterns are parallel lists: entry i of one belongs with entry i
     * of the other, and the task always consumes the head of both together.
     */
    List<WheelMarker> defaultMarkers = new ArrayList<WheelMarker>();
    List<WavePatternHolder> defaultPatterns = new ArrayList<WavePatternHolder>();
    /**
     * Non-null while a set-default run is in progress; setDefault refuses to start another until
     * stopDefaultTimerTask clears it.
     */
    private Timer setDefaultTimer = null;
    private SetDefaultTimerTask setDefaultTimerTask = null;

    /**
     * Each tick handles one zone/pattern pair from the heads of the two lists and stops the timer
     * once both are empty.
     */
    private class SetDefaultTimerTask extends TimerTask {
        @Override
        public void run() {
            if (defaultMarkers.size() == 0 && defaultPatterns.size() == 0) {
                defaultMarkers.clear();
                defaultPatterns.clear();
                stopDefaultTimerTask();
                return;
            }
            WavePatternHolder patternHolder = defaultPatterns.get(0);
            List<Integer> colorCodesList = new ArrayList<Integer>();
            for (PatternColorPalettes palette : patternHolder.getColorPalettes())
                colorCodesList.add(palette.getColor());
            // The payload is built from the pattern's base name, speed, brightness and its palette
            // colors in palette order.
            List<Short> animationPayload = new PatternModel().getAnimationPayload(patternHolder.getBaseName(), patternHolder.getSpeed(), patternHolder.getBrightness(), colorCodesList);
            // The controller is looked up by the zone's device address; a missing payload,
            // controller or GATT drops the pair without sending and moves on at the next tick.
            MelmeFenController controller = XKGUtil.getController(defaultMarkers.get(0).getDeviceAddress());
            if (animationPayload == null || controller == null || controller.getGatt() == null) {
                defaultMarkers.remove(0);
                defaultPatterns.remove(0);
                return;
            }
            byte defaultSelection = 0;
            // Below revision 16 the selection byte is the payload length cast to byte, e.g. 20
            // shorts give 20, while 200 would wrap to -56; from 16 upward it follows defaultType.
            if (controller.getFirmwareRevision() < 16) {
                defaultSelection = (byte) animationPayload.size();
            } else {
                switch (defaultType) {
                    case 0:
                        // For type 0 the low four bits of the revision decide: revision 25 (0x19)
                        // has low nibble 9 and the pair is skipped, while revision 20 (0x14) has 4
                        // and sends selection 0.
                        byte lowNibble = (byte) (controller.getFirmwareRevision() & 0x0f);
                        if (lowNibble == 9) {
                            defaultMarkers.remove(0);
                            defaultPatterns.remove(0);
                            return;
                        } else defaultSelection = 0x00;
                        break;
                    case 1:
                        defaultSelection = 0x01;
                        break;
                    case 2:
                        defaultSelection = 0x02;
                        break;
                }
            }
            // The header is the zone type, the constant 6 and the selection byte, sent together
            // with the payload to that controller's GATT.
            ArrayList<Byte> animationArray = new ArrayList<Byte>(Arrays.asList(
                    (byte) defaultMarkers.get(0).getZoneType(),
                    (byte) 6,
                    defaultSelection));
            AppGlobal.mBluetoothLeService.setRGBDefaultAnimation(animationArray, animationPayload, controller.getGatt());
            // The pair is removed after sending, so the next tick takes the next zone.
            defaultMarkers.remove(0);
            defaultPatterns.remove(0);
        }
    }

    /**
     * schedule uses fixed-delay repetition: the first pair goes out at once, and each later one
     * 300 ms after the previous run.
     */
    private void startDefaultTimerTask() {
        setDefaultTimer = new Timer();
        setDefaultTimerTask = new SetDefaultTimerTask();
        setDefaultTimer.schedule(setDefaultTimerTask, 0, 300);
    }

    /**
     * Cancels both timer and task and nulls them so setDefault can start a new run; the task
     * itself calls this when its lists are empty.
     */
    private void stopDefaultTimerTask() {
        if (setDefaultTimer != null) {
            setDefaultTimer.cancel();
            setDefaultTimer = null;
            setDefaultTimerTask.cancel();
            setDefaultTimerTask = null;
        }
    }

    /**
     * Collects the mapped zones that are also currently selected. When only older controllers are
     * connected (per XKGUtil) the choice dialog is skipped and type 0 is sent.
     */
    private void setDefault() {
        if (setDefaultTimer != null || map.size() == 0) return;
        defaultMarkers.clear();
        defaultPatterns.clear();
        for (MyMapEntry entry : (Set<MyMapEntry>) map.entrySet()) {
            WheelMarker key = entry.getKey();
            if (selectedZones.contains(key)) {
                defaultMarkers.add(key);
                defaultPatterns.add(entry.getValue());
            }
        }
        if (XKGUtil.isOnlyOldControllerConnected()) {
            defaultType = 0;
            sendSetDefaultSelection();
        } else
            showSetDefaultDialog();
    }

    /**
     * Selected default slot: 0 for the start-up choice, 1 and 2 for the custom ones; set on the
     * main thread and read by SetDefaultTimerTask on the timer thread.
     */
    int defaultType = 0;

    /**
     * The three choices route through this fragment's onClick, which sets defaultType and calls
     * sendSetDefaultSelection.
     */
    public void showSetDefaultDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        dialog = new Dialog(activity);
        // hiding dialog title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.setContentView(R.layout.set_default_item_list);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setTextColor(getResources().getColor(android.R.color.holo_blue_light));

        TextView startUpTheme = (TextView) dialog.findViewById(R.id.startUpTheme);
        TextView customTheme1 = (TextView) dialog.findViewById(R.id.customTheme1);
        TextView customTheme2 = (TextView) dialog.findViewById(R.id.customTheme2);
        // When only MC-type controllers are connected, the start-up choice and its divider are
        // hidden, leaving the two custom choices.
        if (XKGUtil.isOnlyMcTypeConnected()) {
            startUpTheme.setVisibility(View.GONE);
            View firstLine = dialog.findViewById(R.id.firstLine);
            startUpTheme.setVisibility(View.GONE);
            firstLine.setVisibility(View.GONE);
        }
        startUpTheme.setOnClickListener(this);
        customTheme1.setOnClickListener(this);
        customTheme2.setOnClickListener(this);

        dialog.show();
    }

    /**
     * Closes the choice dialog if it is open, tells the user and starts the timer that sends the
     * defaults.
     */
    private void sendSetDefaultSelection() {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        Toast.makeText(activity, getResources().getString(R.string.pattern_default_msg), Toast.LENGTH_LONG).show();
        startDefaultTimerTask();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.newPattern:
                // In drag mode the button deletes the checked patterns; otherwise it opens
                // NewPattern for a new pattern without waiting for a result.
                if (isDragable) {
                    deleteMyPatterns();
                } else {
                    startActivity(new Intent(getActivity(), NewPattern.class)
                            .putExtra("Action", NewPattern.ACTION_NEW));
                }
                break;
            case R.id.startUpTheme:
                defaultType = 0;
                sendSetDefaultSelection();
                break;
            case R.id.customTheme1:
                defaultType = 1;
                sendSetDefaultSelection();
                break;
            case R.id.customTheme2:
                defaultType = 2;
                sendSetDefaultSelection();
                break;
        }
    }

    /****** BROADCAST RECIEVER ******/
    private BroadcastReceiver patternBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case PATTERN_SAVE:
                    // NewPattern saved a pattern: list and zone map are reloaded so it shows, and
                    // the highlighted row is found again from its last-selected flag.
                    savePatternZoneMap();
                    map = db.getPatternZoneMap();
                    setAdapter();
                    selectedIndex = -1;
                    for (int i = 0; i < patterns.size(); i++)
                        if (patterns.get(i).isLastSelected()) selectedIndex = i;
                    break;
                // Zones changed: the map is saved, then zones, chips, map and list are reloaded,
                // and the selected pattern is applied to the reloaded selection before the replay.
                case UPDATE_MARKERS:
                    savePatternZoneMap();
                    setZone();
                    setAdapter();
                    // manageMapOnClick ignores a selectedIndex of -1, so with no selection the
                    // reloaded map is left as stored.
                    if (patterns.size() > 0) manageMapOnClick(selectedIndex);
                    adapter.notifyDataSetChanged();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setMapAnimaion(map);
                        }
                    });
                    break;
            }
        }
    };
    /**
     * Finds the first pattern flagged last-selected (or leaves -1), loads zones and chips, then
     * builds the list and replays the map only when there are patterns and the map is not empty.
     */
    private Runnable initiatePatternRunnable = new Runnable() {
        @Override
        public void run() {
            patterns = db.getWavePatterns();
            if (patterns.size() > 0) {
                int index = 0;
                selectedIndex = -1;
                for (WavePatternHolder holder : patterns) {
                    if (holder.isLastSelected()) {
                        selectedIndex = index;
                        break;
                    }
                    index++;
                }
            }
            // setZone runs even with no patterns, so the chip strip is still built.
            setZone();
            if (patterns.size() > 0) {
                setAdapter();
                if (map.size() == 0) return;
                setMapAnimaion(map);
            }
        }
    };
}

package com.melmefen.slingshot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.melmefen.slingshot.db.MelmeFenDBAdapter;
import com.melmefen.slingshot.db.TablePatternColorPalette;
import com.melmefen.slingshot.helper.MusicMultiColorListItemHolder;
import com.melmefen.slingshot.helper.PatternColorPalettes;
import com.melmefen.slingshot.tabs.Motion;
import com.melmefen.slingshot.tabs.Music;
import com.melmefen.slingshot.util.XKGPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * The multi-colour palettes of the Music and Motion screens (argument "MultiColorListType" =
 * "Music" or "Motion"). Choosing a palette makes it AppGlobal.musicMultiColorPattern or
 * motionMultiColorPattern and tells the screen (MusicBroadcast/ChangeMultiColor, or
 * MultiColorChange); the screen saves its id itself. A palette can be added (a title and at least
 * two colours) or deleted.
 */
public class MusicMultiColorListDialog extends DialogFragment implements View.OnClickListener {

    private static final String MULTI_COLOR_LIST_TYPE = "MultiColorListType";
    private static final String TYPE_MUSIC = "Music";
    private static final String TYPE_MOTION = "Motion";

    private String listType;
    private MelmeFenDBAdapter db;
    private List<MusicMultiColorListItemHolder> items = new ArrayList<>();
    private MultiColorListAdapter adapter;

    private LinearLayout listLayout, addLayout, newColorsLayout;
    private ListView listView;
    private TextView emptyText;
    private EditText titleText;
    private View preview;
    private SeekBar hueBar, saturationBar;
    // Colours of the palette being added, in order.
    private final List<PatternColorPalettes> newColors = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        listType = getArguments().getString(MULTI_COLOR_LIST_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.music_multi_color_list_dialog, container, false);
        db = new MelmeFenDBAdapter(getActivity());

        listLayout = view.findViewById(R.id.music_mc_list_layout);
        addLayout = view.findViewById(R.id.music_mc_add_layout);
        listView = view.findViewById(R.id.music_mc_list);
        emptyText = view.findViewById(R.id.music_mc_empty);
        titleText = view.findViewById(R.id.music_mc_title);
        preview = view.findViewById(R.id.music_mc_preview);
        hueBar = view.findViewById(R.id.music_mc_hue);
        saturationBar = view.findViewById(R.id.music_mc_saturation);
        newColorsLayout = view.findViewById(R.id.music_mc_new_colors);

        view.findViewById(R.id.music_mc_close).setOnClickListener(this);
        view.findViewById(R.id.music_mc_add).setOnClickListener(this);
        view.findViewById(R.id.music_mc_add_color).setOnClickListener(this);
        view.findViewById(R.id.music_mc_cancel).setOnClickListener(this);
        view.findViewById(R.id.music_mc_save).setOnClickListener(this);

        SeekBar.OnSeekBarChangeListener previewListener = new NewPattern.BarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updatePreview();
            }
        };
        hueBar.setOnSeekBarChangeListener(previewListener);
        saturationBar.setOnSeekBarChangeListener(previewListener);
        updatePreview();

        adapter = new MultiColorListAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectItem(items.get(position));
            }
        });
        loadItems();
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.music_mc_close:
                dismiss();
                break;
            case R.id.music_mc_add:
                showAddLayout(true);
                break;
            case R.id.music_mc_add_color:
                newColors.add(NewPattern.unplacedColor(NewPattern.pickedColor(hueBar, saturationBar),
                        TablePatternColorPalette.TYPE_MUSIC_MULTI_COLOR));
                showNewColors();
                break;
            case R.id.music_mc_cancel:
                showAddLayout(false);
                break;
            case R.id.music_mc_save:
                saveNewItem();
                break;
        }
    }

    private void loadItems() {
        items = db.getMusicMultiColorList();
        adapter.clear();
        adapter.addAll(items);
        emptyText.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void showAddLayout(boolean show) {
        newColors.clear();
        showNewColors();
        titleText.setText("");
        listLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        addLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void updatePreview() {
        preview.setBackground(NewPattern.swatch(NewPattern.pickedColor(hueBar, saturationBar)));
    }

    // The colours added so far; tapping one removes it.
    private void showNewColors() {
        NewPattern.showColorChips(newColorsLayout, newColors, null);
    }

    private void saveNewItem() {
        String title = titleText.getText().toString().trim();
        if (title.length() == 0) {
            Toast.makeText(getActivity(), R.string.music_multi_color_need_title, Toast.LENGTH_SHORT).show();
            return;
        }
        if (newColors.size() < 2) {
            Toast.makeText(getActivity(), R.string.music_multi_color_need_colors, Toast.LENGTH_SHORT).show();
            return;
        }
        MusicMultiColorListItemHolder item = new MusicMultiColorListItemHolder();
        item.setTitle(title);
        item.setColorPalettes(new ArrayList<>(newColors));
        db.addMusicMultiColorItem(item);
        showAddLayout(false);
        loadItems();
    }

    private void selectItem(MusicMultiColorListItemHolder item) {
        if (TYPE_MOTION.equals(listType)) {
            AppGlobal.motionMultiColorPattern = new MusicMultiColorListItemHolder(item);
        } else {
            AppGlobal.musicMultiColorPattern = new MusicMultiColorListItemHolder(item);
        }
        notifyScreen(listType);
        dismiss();
    }

    /**
     * Deletes the palette. A screen whose chosen palette it was forgets it (its saved id too) and,
     * when it shows multi colour, is told, so it falls back to its first palette or its default
     * colours.
     */
    private void deleteItem(MusicMultiColorListItemHolder item) {
        db.deleteMusicMultiColorItem(item);
        SharedPreferences settings = getActivity().getSharedPreferences(XKGPreference.MelmeFenPreference, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (AppGlobal.musicMultiColorPattern.getId() == item.getId() || settings.getInt("MusicColorId", -1) == item.getId()) {
            AppGlobal.musicMultiColorPattern = new MusicMultiColorListItemHolder();
            editor.putInt("MusicColorId", -1);
            editor.commit();
            // Music refreshes its wheel colours whichever colour mode it shows.
            notifyScreen(TYPE_MUSIC);
        }
        if (AppGlobal.motionMultiColorPattern.getId() == item.getId() || settings.getInt("MotionColorId", -1) == item.getId()) {
            AppGlobal.motionMultiColorPattern = new MusicMultiColorListItemHolder();
            editor.putInt("MotionColorId", -1);
            editor.commit();
            // Motion's change switches it to multi colour, so it is told only when it shows that.
            if (settings.getInt("MotionColorMode", 2) == 1) {
                notifyScreen(TYPE_MOTION);
            }
        }
        loadItems();
    }

    private void notifyScreen(String type) {
        if (TYPE_MOTION.equals(type)) {
            getActivity().sendBroadcast(new Intent(Motion.MOTION_MULTI_COLOR_CHANGE));
        } else {
            getActivity().sendBroadcast(new Intent(Music.MusicBroadCastReceiver)
                    .putExtra(Music.BROADCAST_ACTION, Music.CHANGE_MULTI_COLOR));
        }
    }

    private int currentItemId() {
        return TYPE_MOTION.equals(listType) ? AppGlobal.motionMultiColorPattern.getId() : AppGlobal.musicMultiColorPattern.getId();
    }

    private View swatchView(int color) {
        View colorView = new View(getActivity());
        int size = AppGlobal.dpToPx(getActivity(), 20);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.rightMargin = AppGlobal.dpToPx(getActivity(), 6);
        colorView.setLayoutParams(params);
        colorView.setBackground(NewPattern.swatch(color));
        return colorView;
    }

    private class MultiColorListAdapter extends ArrayAdapter<MusicMultiColorListItemHolder> {

        MultiColorListAdapter(Context context) {
            super(context, R.layout.music_multi_color_list_item, R.id.music_mc_item_title);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            final MusicMultiColorListItemHolder item = getItem(position);
            TextView title = view.findViewById(R.id.music_mc_item_title);
            LinearLayout colors = view.findViewById(R.id.music_mc_item_colors);
            ImageView delete = view.findViewById(R.id.music_mc_item_delete);

            title.setText(item.getTitle());
            colors.removeAllViews();
            for (PatternColorPalettes palette : item.getColorPalettes()) {
                colors.addView(swatchView(palette.getColor()));
            }
            // The screen's current palette is marked.
            view.setBackgroundColor(item.getId() == currentItemId() ? Color.parseColor("#242A31") : Color.TRANSPARENT);
            delete.setColorFilter(Color.RED);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteItem(item);
                }
            });
            return view;
        }
    }
}

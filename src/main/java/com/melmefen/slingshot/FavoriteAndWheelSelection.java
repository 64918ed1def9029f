/*
 * Activity where the user picks a colour wheel, a saved favourite set, or a set-as-default theme,
 * and the choice goes back to the caller through setResult before the activity finishes. The wheel
 * type and marker index from the launching intent are written into static fields of
 * WheelSelectionView and ScrollingValuePicker before setContentView inflates those views. Both
 * views get this activity through setInstance. sendSelection and sendSelectedFavWheel turn a
 * choice into a result code and extras. For set-as-default, either STARTUP_THEME is sent directly
 * or a dialog with three theme options is shown.
 */
package com.melmefen.slingshot;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.melmefen.slingshot.graphics.WheelSelectionView;
import com.melmefen.slingshot.tabs.Palette;
import com.melmefen.slingshot.util.XKGColors;
import com.melmefen.slingshot.util.XKGUtil;

public class FavoriteAndWheelSelection extends Activity implements View.OnClickListener{

    WheelSelectionView wheelSelectionView;

    ScrollingValuePicker favoriteColors;
    Dialog dialog;

    /**
     * Extra key for the chosen default option (0, 1 or 2), sent together with WheelSelected =
     * SetAsDefault.
     */
    public static final String SET_DEFAULT_TYPE = "SetDefaultType";

    public static final int STARTUP_THEME  = 0;
    public static final int CUSTOM_THEME_1 = 1;
    public static final int CUSTOM_THEME_2 = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        if (intent != null) {
            // One chained assignment stores the same cast value in both statics. If the intent has
            // no "WheelType" extra, both become null.
            ScrollingValuePicker.wheelType =
                    WheelSelectionView.selectedWheel = (XKGColors.WheelType) intent.getSerializableExtra("WheelType");

            // Falls back to 0 when the intent has no "SelectedMarkerIndex" extra.
            WheelSelectionView.selectedMarkerIndex =
                    intent.getIntExtra("SelectedMarkerIndex", 0);

        }

        setContentView(R.layout.favorite_and_wheel_selection);

        // Get wheelSelectionView
        wheelSelectionView = (WheelSelectionView) findViewById(R.id.wheelSelection);

        // Get favoriteColors
        favoriteColors = (ScrollingValuePicker) findViewById(R.id.myScrollingValuePicker);

        wheelSelectionView.setInstance(this);
        favoriteColors.setInstance(this);

        setFavWheelLayoutMinHeight();
    }

    private void setFavWheelLayoutMinHeight(){
        float circleRadius = getResources().getDimension(R.dimen.wheel_selection_circle_radius);
        // multiply by an arbitrary value
        favoriteColors.setMinimumHeight( (int) (circleRadius * 2.2) );
    }

    public void sendSelection(Palette.WheelSelection wheelSelection) {

        // show the setDefaut dialog
        if(wheelSelection == Palette.WheelSelection.SetAsDefault){
            // When only old controllers are connected, the theme dialog is skipped and
            // STARTUP_THEME is returned right away.
            if(XKGUtil.isOnlyOldControllerConnected()){
                sendSelectedDefaultOption(STARTUP_THEME);
            }else{
                showSetDefaultDialog();
            }
        }else{
            // Every other selection returns RESULT_WHEEL_SELECTED with the selection in the
            // "WheelSelected" extra and then finishes.
            setResult(Palette.RESULT_WHEEL_SELECTED,
                    new Intent(this, Palette.class).putExtra("WheelSelected", wheelSelection)
            );
            close();
        }
    }

    public void updateFavoriteWheels() {
        favoriteColors.addChildAtFirstPosition();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        close();
    }

    public void showSetDefaultDialog() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set animation for appearing and closing
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        // The animation style is set on the window attributes before the content is set and before
        // the dialog is shown.
        wmlp.windowAnimations = R.style.DialogAnimation;

        dialog.setContentView(R.layout.set_default_item_list);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setTextColor(getResources().getColor(android.R.color.holo_blue_light));

        TextView startUpTheme = (TextView) dialog.findViewById(R.id.startUpTheme);
        TextView customTheme1 = (TextView) dialog.findViewById(R.id.customTheme1);
        TextView customTheme2 = (TextView) dialog.findViewById(R.id.customTheme2);


        // hide the startup theme option when only MC type controllers are connected
        if (XKGUtil.isOnlyMcTypeConnected()) {
            // When only MC-type controllers are connected, the startup option and its divider line
            // are both hidden.
            startUpTheme.setVisibility(View.GONE);

            View firstLine = dialog.findViewById(R.id.firstLine);
            startUpTheme.setVisibility(View.GONE);
            firstLine.setVisibility(View.GONE);
        }

        // All three options use this activity's onClick, which maps each view id to its theme
        // constant.
        startUpTheme.setOnClickListener(this);
        customTheme1.setOnClickListener(this);
        customTheme2.setOnClickListener(this);

        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startUpTheme:
                sendSelectedDefaultOption(STARTUP_THEME);
                break;
            case R.id.customTheme1:
                sendSelectedDefaultOption(CUSTOM_THEME_1);
                break;
            case R.id.customTheme2:
                sendSelectedDefaultOption(CUSTOM_THEME_2);
                break;
            default:
                break;
        }
    }

    /**
     * Returns RESULT_FAVORITE_SELECTED with the chosen id in "FavColorsID" and finishes.
     */
    public void sendSelectedFavWheel(int selectionID) {

        setResult(Palette.RESULT_FAVORITE_SELECTED,
                new Intent(this, Palette.class).putExtra("FavColorsID", selectionID)
        );
        close();

    }
    public void close() {
        finish();
    }

    private void sendSelectedDefaultOption(int selectedDefaultOption){

        // The dialog is null when the startup theme was sent without showing it, so it is checked
        // before dismiss. Dismissing before finish keeps the dialog from outliving the activity.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        setResult(Palette.RESULT_WHEEL_SELECTED, new Intent(this, Palette.class)
                .putExtra("WheelSelected", Palette.WheelSelection.SetAsDefault)
                .putExtra(SET_DEFAULT_TYPE, selectedDefaultOption));
        close();
    }

}

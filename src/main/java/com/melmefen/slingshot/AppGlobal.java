/*
 * Keeps app-wide mutable state in public static fields that any screen can read or replace: the
 * Bluetooth LE service, several controller lists, marker lists, pattern holders and a bitmap
 * cache. initiateGlobals puts most of these back to new empty lists or null, so it has to run
 * before code that expects a clean start. The class also has dp/px conversion helpers and two
 * dialogs. One explains location service use and includes a tappable styled link. The other offers
 * controller pairing only when the database reports no paired controllers, and it is tried at most
 * once while the class stays loaded.
 */
package com.melmefen.slingshot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.melmefen.slingshot.ble.BluetoothLeService;
import com.melmefen.slingshot.connection_wizard.ConnectionWizard;
import com.melmefen.slingshot.db.MelmeFenDBAdapter;
import com.melmefen.slingshot.graphics.CustomTypefaceSpan;
import com.melmefen.slingshot.helper.BasePattern;
import com.melmefen.slingshot.helper.MusicMultiColorListItemHolder;
import com.melmefen.slingshot.helper.MusicPlayerHolder;
import com.melmefen.slingshot.helper.WavePatternHolder;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.helper.MelmeFenController;
import com.melmefen.slingshot.util.BitmapCache;
import com.melmefen.slingshot.util.XKGColors;

import java.util.ArrayList;
import java.util.List;

public class AppGlobal {

    /**
     * Global variables
     * A reference to global variables used for transitions between views.
     * has also methods that are used by various classes in the app
     */

    // bluetooth le service
    public static BluetoothLeService mBluetoothLeService;

    // stores markers in the single-color music view
    public static List<WheelMarker> musicSingleColormarkers = new ArrayList<>();

    public static List<WheelMarker> patternZoneMarkers = new ArrayList<WheelMarker>();

    public static MusicMultiColorListItemHolder musicMultiColorPattern = new MusicMultiColorListItemHolder();
    public static MusicMultiColorListItemHolder motionMultiColorPattern = new MusicMultiColorListItemHolder();

    public static MusicPlayerHolder musicPlayerHolder = null;

    public static XKGColors.WheelType lastSelectedWheelType = null;

    public static List<MelmeFenController> melmefenControllers = new ArrayList<>();

    public static List<MelmeFenController> unpairedControllers = new ArrayList<>();
    public static List<BasePattern> basePatterns = new ArrayList<>();
    public static List<MelmeFenController> pairedControllerQueue = new ArrayList<>();

    public static List<MelmeFenController> tempControllersBeforeUpdate = new ArrayList<>();

    public static MelmeFenController disconnectedController = null;
    public static String disconnectedDeviceAddress = null;

    public static boolean isMapInfoDisplayed = false;

    // whether the pair dialog has already been shown
    private static boolean isShowPair = false;

    public static int LOADER_ID = 1;

    // for reference in the entire app
    public static BitmapCache bitmapCache = new BitmapCache();
    /**
     * Starts true, and initiateGlobals does not reset it, so it keeps its current value across a
     * reset.
     */
    public static boolean enableAllZone = true;

    public static WavePatternHolder smartSensorPatternHolder = null;

    // font - regular
    public static String textFontRegular = "fonts/Arboria-Light.otf";
    // font - bold
    public static String textFontBold = "fonts/Arboria-Bold.otf";

    /**
     * Initialise global variables
     */
    public static void initiateGlobals() {

        // Each list gets a new instance instead of being cleared, so code that still holds an old
        // list keeps seeing the old contents. mBluetoothLeService, isMapInfoDisplayed,
        // enableAllZone, smartSensorPatternHolder, LOADER_ID and isShowPair are not touched here.
        pairedControllerQueue = new ArrayList<>();
        musicSingleColormarkers = new ArrayList<>();
        musicMultiColorPattern = new MusicMultiColorListItemHolder();
        motionMultiColorPattern = new MusicMultiColorListItemHolder();
        patternZoneMarkers = new ArrayList<>();
        musicPlayerHolder = null;
        lastSelectedWheelType = null;
        melmefenControllers = new ArrayList<>();
        unpairedControllers = new ArrayList<>();
        basePatterns = new ArrayList<>();
        tempControllersBeforeUpdate = new ArrayList<>();
        disconnectedController = null;
        disconnectedDeviceAddress = null;

        // The old cache object is only dropped here, not emptied, so anything that still
        // references it keeps its bitmaps.
        bitmapCache = new BitmapCache();
    }

    /**
     * Multiplies by the screen density and truncates toward zero. For example, 10dp at density
     * 2.625 gives 26.25, which becomes 26.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Divides by density and truncates, so a round trip can lose a unit. For example, 26px at
     * density 2.625 gives 9.9, which becomes 9, not the original 10.
     */
    public static int pxToDp(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds one message from three string resources: a black regular-font part, then a bold
     * clickable part, then another black regular-font part.
     */
    public static void showDialogLocation(final Context context) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        Typeface regularFont;
        AlertDialog dialog;

        // use the regular font if its path is set; otherwise the default
        if (AppGlobal.textFontRegular != null) {
            // Loads the font from the app's assets each time this dialog is built.
            regularFont = Typeface.createFromAsset(context.getAssets(), AppGlobal.textFontRegular);
        } else {// default system font
            regularFont = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        }

        String text = context.getString(R.string.detail_location_service_1);
        SpannableString spannable = new SpannableString(text);
        // The size is read once in pixels and shared by all three parts, and AbsoluteSizeSpan with
        // an int treats it as pixels.
        int textSize = context.getResources().getDimensionPixelSize(R.dimen.warning_text_size);
        spannable.setSpan(new AbsoluteSizeSpan(textSize), 0, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new CustomTypefaceSpan("", regularFont), 0, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(spannable);

        text = context.getString(R.string.see_specifications);
        spannable = new SpannableString(text);
        spannable.setSpan(new AbsoluteSizeSpan(textSize), 0, text.length(),
                0);

        // bold text
        spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The click span's draw callback uses this copy to apply the regular font to the link
        // text.
        final Typeface finalRegularFont = regularFont;
        // Tapping this span starts an ACTION_VIEW intent for a web page, which the system hands to
        // an app that can open it.
        spannable.setSpan(new ClickableSpan() {
                                 @Override
                                 public void onClick(View view) {

                                     Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                             "https://developer.android.com/reference/android/bluetooth/le/BluetoothLeScanner#startScan(android.bluetooth.le.ScanCallback)"));

                                     context.startActivity(webIntent);
                                 }

                                 // override default color of the link text
                                 @Override
                                 public void updateDrawState(TextPaint ds) {
                                     // Replaces the default link look: the colour comes from a
                                     // resource, the font is regular and there is no underline.
                                     ds.setColor(context.getResources().getColor(R.color.keep_on_color));
                                     ds.setTypeface(finalRegularFont);
                                     ds.setUnderlineText(false);
                                 }
                             }
                , 0, text.length(), 0);

        builder.append(spannable);

        text = context.getString(R.string.detail_location_service_2);
        spannable = new SpannableString(text);
        spannable.setSpan(new AbsoluteSizeSpan(textSize), 0, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new CustomTypefaceSpan("", regularFont), 0, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(spannable);

        // The only button just dismisses the dialog, and the dialog is also cancelable, so a back
        // press closes it too.
        dialog = new AlertDialog.Builder(context)
                .setCancelable(true)
                .setMessage(builder)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                       public void onClick(
                                               final DialogInterface dialog, int which) {

                                           dialog.dismiss();
                                       }
                                   }
                )
                .create();

        // The message view is looked up after show(), once the dialog's views exist. Without
        // LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        dialog.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

    }
    /**
     * The flag is set before the database check. After the first call, every later call returns
     * early, even if that first call found paired controllers and showed nothing. Nothing in this
     * class clears the flag, including initiateGlobals.
     */
    public static void showDialogPair(final Context context) {
        if (isShowPair)
            return;
        isShowPair = true;

        // Opens a new database adapter on each call that gets past the flag.
        MelmeFenDBAdapter db = new MelmeFenDBAdapter(context);
        if(db.getPairedControllerCount() == 0){
            // setCancelable is called twice on this builder, and the later false wins, so a back
            // press or outside touch will not close this dialog and a button must be pressed.
            new AlertDialog.Builder(context)
                    .setCancelable(true)
                    .setTitle("Pair with Controller")
                    .setMessage("If you have a controller powered on and ready to pair, please click PAIR.")
                    .setPositiveButton(R.string.pair, new DialogInterface.OnClickListener() {
                                           public void onClick(
                                                   final DialogInterface dialog, int which) {
                                               // PAIR opens the connection wizard and then
                                               // dismisses the dialog, so the dialog is gone when
                                               // the user returns.
                                               context.startActivity(new Intent(context,
                                                       ConnectionWizard.class));
                                               dialog.dismiss();
                                           }
                                       }
                    )
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(
                                final DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }
}

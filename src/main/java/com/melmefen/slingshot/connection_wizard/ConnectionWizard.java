/*
 * Hosts the connection wizard screens in R.id.container and asks for the fine-location permission
 * on start. When the launch intent has PairGivenDevice set to true, it opens Proximity directly
 * and passes the selected tab and device address as arguments. Otherwise it opens WizardHome,
 * which leads on to StepOne and then Proximity. On API 23 and later, if fine location is not
 * granted, it shows a dialog that cannot be cancelled. The dialog holds a styled hint and a
 * tappable "learn more" link, and its confirm button requests the permission.
 */
package com.melmefen.slingshot.connection_wizard;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.melmefen.slingshot.AppGlobal;
import com.melmefen.slingshot.R;
import com.melmefen.slingshot.graphics.CustomTypefaceSpan;

public class ConnectionWizard extends FragmentActivity{

    /**
     * Request code passed to requestPermissions when the dialog's button is pressed;
     * onRequestPermissionsResult below forwards to super without checking it.
     */
    public final int REQUEST_LOCATION_SERVICE = 111;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.connection_wizard);

        Intent intent = getIntent();
        // The extra defaults to false when absent, so a plain launch lands on WizardHome.
        if(intent.getBooleanExtra("PairGivenDevice",false)){
            Proximity proximity = new Proximity();
            Bundle args = new Bundle();
            // SelectedTab falls back to 0 when the intent lacks it; DeviceAddress is null in that
            // case because getStringExtra returns null for a missing key.
            args.putInt("SelectedTab",intent.getIntExtra("SelectedTab",0));
            args.putString("DeviceAddress", intent.getStringExtra("DeviceAddress"));
            args.putBoolean("PairGivenDevice",true);
            proximity.setArguments(args);

            // The platform FragmentManager is used because the wizard fragments extend
            // android.app.Fragment, and no back-stack entry is added, so this first fragment is
            // the container's base screen.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.container,proximity);
            transaction.commit();
        }else{
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.container,new WizardHome());
            transaction.commit();
        }

        // Runs on every onCreate, so the dialog is offered again each time the activity is
        // recreated while the permission is still missing.
        checkForLocationService();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Grant or denial is not acted on here; only the default handling runs.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void checkForLocationService() {
        // Runtime permissions exist only from Marshmallow (API 23); on older releases the check is
        // skipped and no dialog appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                Typeface typefaceBold;
                Typeface typefaceRegular;
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                // Bold face fallback chain: use the bold asset font if set, else synthesize bold
                // from the regular asset font, else use the system default in bold.
                if(AppGlobal.textFontBold != null){
                    typefaceBold = Typeface.createFromAsset(getAssets(),AppGlobal.textFontBold);
                }else if(AppGlobal.textFontRegular != null){
                    typefaceBold = Typeface.create(Typeface.createFromAsset(getAssets(), AppGlobal.textFontRegular), Typeface.BOLD);
                }else{
                    typefaceBold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
                }

                // Regular face comes from the asset font when set, otherwise from the system
                // default in normal style.
                if(AppGlobal.textFontRegular != null){
                    typefaceRegular = Typeface.createFromAsset(getAssets(),(AppGlobal.textFontRegular));
                }else {
                    typefaceRegular = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                }

                // A final copy is needed because the anonymous ClickableSpan reads it in
                // updateDrawState, and the button styling after show() uses it too.
                final Typeface finalBold = typefaceBold;

                String hint_txt = getString(R.string.hint_location_service);
                SpannableString spannableString = new SpannableString(hint_txt);
                // This pixel size is applied to both the hint and the link, so they render at the
                // same size regardless of the dialog's default text size.
                int textSize = getResources().getDimensionPixelSize(R.dimen.navigation_zone_controller_txt_size);
                AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(textSize);
                // Size, black colour and the regular face each span the full hint text, from 0 to
                // its length.
                spannableString.setSpan(absoluteSizeSpan,0,hint_txt.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(Color.BLACK),0,hint_txt.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new CustomTypefaceSpan("",typefaceRegular),0,hint_txt.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.append(spannableString);

                // Three spaces separate the hint from the link text on the same line.
                stringBuilder.append("   ");

                String learn_more = getString(R.string.learn_more);
                spannableString = new SpannableString(learn_more);

                spannableString.setSpan(new AbsoluteSizeSpan(textSize),0,learn_more.length(),0);

                // Tapping the link opens the location dialog from AppGlobal. updateDrawState
                // replaces the default link look with keep_on_color, the bold face and no
                // underline.
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        AppGlobal.showDialogLocation(ConnectionWizard.this);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(getResources().getColor(R.color.keep_on_color));
                        ds.setTypeface(finalBold);
                        ds.setUnderlineText(false);
                    }
                },0,learn_more.length(),0);

                stringBuilder.append(spannableString);
                // Because the dialog cannot be cancelled, its positive button is the only way to
                // close it, and that button always goes on to the permission request.
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setCancelable(false).setMessage(stringBuilder)
                        .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                ActivityCompat.requestPermissions(ConnectionWizard.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        REQUEST_LOCATION_SERVICE);
                            }
                        }).create();
                alertDialog.show();
                // getButton returns the button only after show() has built the dialog, so the
                // typeface must be set after that call.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(finalBold);

                // The message TextView likewise exists only after show(). Without
                // LinkMovementMethod, taps on the ClickableSpan would not reach its onClick.
                TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

    }


}

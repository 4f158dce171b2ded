/*
 * Each test opens settings, taps a row by its key, and checks the resulting dialog's effect on
 * Preferences and on the main screen's views. pickAndCrop serves both the background test and the
 * card-back test: it registers an activity that answers the pick intent and a content URI that
 * serves a small PNG, returns that URI to the main activity, then runs the crop screen it starts
 * and passes that screen's result back. Share This App is checked through its list dialog and the
 * mailto intent it starts.
 */
package com.quabetra.solitaire;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.quabetra.solitaire.activity.MainActivity;
import com.quabetra.solitaire.activity.QuabetraActivity;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.fragments.BackgroundColor;
import com.quabetra.solitaire.fragments.SelectCardBack;
import com.quabetra.solitaire.fragments.SelectCardFace;
import com.quabetra.solitaire.helper.BitmapHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** Settings' dialogs: background (swatch, photo), card face, card back (incl. a photo), share. */
public class SettingsDialogsTest extends AppTestBase {

    @Test
    public void backgroundSwatchDarkensTheTable() {
        MainActivity main = openSettings();
        tapSetting(main, "prefBackgroundColor");
        // darkcolor2 sets background index 2, which shows the mahogany drawable and turns on the
        // screen dimmer.
        tap(shown(main, BackgroundColor.class), R.id.darkcolor2);
        assertEquals(2, Preferences.getBackgroundColorIndex());
        assertEquals(R.drawable.gamebkgd_mahogany, shadowOf(background(main).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.screenDimmerFrame).getVisibility());
    }

    @Test
    public void backgroundPhotoIsCroppedAndShown() {
        MainActivity main = openSettings();
        tapSetting(main, "prefBackgroundColor");
        Fragment picker = shown(main, BackgroundColor.class);
        pickAndCrop(main, picker, R.id.choosePhotoBtn);
        // The cropped photo is saved as app_background.png in the app's files and kept as the
        // shared bitmap.
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("app_background.png").exists());
        assertNotNull(BitmapHelper.getSharedBitmap());
        // color6 selects the photo background, stored as index 12, and the background view then
        // shows that same bitmap instance.
        tap(picker, R.id.color6);
        assertEquals(12, Preferences.getBackgroundColorIndex());
        assertSame(BitmapHelper.getSharedBitmap(), ((BitmapDrawable) background(main).getDrawable()).getBitmap());
    }

    @Test
    public void cardFaceIsChosen() {
        MainActivity main = openSettings();
        tapSetting(main, "cardFace");
        Fragment faces = shown(main, SelectCardFace.class);
        tap(faces, R.id.cardSet3);
        assertEquals(3, Preferences.getCardSet());
        // The chosen face is drawn at full alpha, checked with a delta of zero.
        assertEquals(1f, faces.requireView().findViewById(R.id.cardSet3).getAlpha(), 0);
        tap(faces, R.id.close);
        assertNull(shown(main, SelectCardFace.class));
    }

    @Test
    public void cardBackIsChosenAndAPhotoBecomesBack12() {
        MainActivity main = openSettings();
        tapSetting(main, "cardBack");
        Fragment backs = shown(main, SelectCardBack.class);
        // cardback12 is the photo slot; picking a photo for it saves cardback12.png and loads it
        // as resource bitmap 12.
        tap(backs, R.id.cardback12);
        assertEquals(12, Preferences.getCardBack());
        pickAndCrop(main, backs, R.id.btn_pick);
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("cardback12.png").exists());
        assertNotNull(BitmapHelper.getResourceBitmap(12));
    }

    @Test
    public void shareThisAppOffersItsSharesAndSendsTheEmail() {
        MainActivity main = openSettings();
        tapSetting(main, "shareThisApp");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The share dialog lists four items; item 1 is Email, and clicking it starts a SENDTO
        // intent with a mailto address and a subject.
        assertEquals(4, dialog.getListView().getAdapter().getCount());
        assertEquals("Email", dialog.getListView().getAdapter().getItem(1));
        shadowOf(dialog).clickOnItem(1);
        Intent email = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getData().toString().startsWith("mailto:support@acmecards.example?subject="));
    }

    private static ImageView background(MainActivity main) {
        return main.findViewById(R.id.backgroundImageView);
    }

    /**
     * Starts the main activity and taps the settings button, returning the activity for further
     * taps.
     */
    private static MainActivity openSettings() {
        MainActivity main = startMain();
        tap(main, R.id.navbarSettings);
        return main;
    }

    /** Taps the dialog's photo button, picks an image in a stand-in gallery and saves it in the crop screen. */
    private static void pickAndCrop(MainActivity main, Fragment dialog, int button) {
        // A resolver registered for this exact pick intent lets the app's pick request resolve
        // under Robolectric.
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(pick, gallery);
        // The URI serves a 60 by 40 ARGB_8888 bitmap encoded as PNG at quality 100, which gives
        // the crop screen a real image to decode.
        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));

        tap(dialog, button);
        ShadowActivity shadow = shadowOf(main);
        ShadowActivity.IntentForResult picked = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picked.intent.getAction());
        // The pick result returns the photo URI; settle() lets the activity read it and start the
        // crop screen.
        shadow.receiveResult(picked.intent, Activity.RESULT_OK, new Intent().setData(photo));
        settle();

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        // The crop screen is started with request code 102 and is then built from its own intent.
        assertEquals(102, crop.requestCode);
        QuabetraActivity cropper = Robolectric.buildActivity(QuabetraActivity.class, crop.intent).setup().get();
        settle();
        tap(cropper, R.id.save);
        assertTrue(cropper.isFinishing());
        // The cropper's result code and data are passed back to main as the result for the crop
        // request.
        shadow.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        settle();
    }
}

/*
 * Shows a dialog where the player picks one of thirteen card backs (views cardback0 to
 * cardback12), one of six card back colours, or a gallery photo to crop into a custom back.
 * onCreateView builds the view, highlights the saved back and wires every tap to a choose method.
 * Each choose method dims all backs, shows the tapped one at full opacity, clears BitmapHelper's
 * back image and saves prefCardBack. Backs 6 to 11 open a crop screen instead when tapped while
 * already selected, and the gallery path runs pick (request 101) then crop (request 102).
 * onActivityResult stores the cropped bitmap, using pendingCustomImage to choose the slot, and the
 * dialog registers itself with Utils as the current popup until it is dismissed.
 */
package com.quabetra.solitaire.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.activity.QuabetraActivity;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.helper.BitmapHelper;
import com.quabetra.solitaire.helper.FontHelper;
import com.quabetra.solitaire.view.RoundedImageView;

import com.quabetra.solitaire.R;

import java.io.File;

public class SelectCardBack extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

    /**
     * Inflated layout, set in onCreateView; every helper that looks up views goes through it, so
     * none of them may run before the view is created.
     */
    private View rootView;
    /**
     * Captured when the fragment object is constructed, before onCreateView makes this dialog the
     * current popup, so onDismiss can hand the popup slot back to whatever was current before.
     */
    DialogFragment parentDialog = Utils.getCurrentPopup();
    /**
     * True only between launching the crop of a gallery photo and receiving its result; it tells
     * onActivityResult to store the cropped bitmap in slot 12 rather than in the slot of the
     * currently selected back.
     */
    private boolean pendingCustomImage = false;

    /**
     * Sets all thirteen back views to 40% opacity; callers then raise the chosen one to 1.0, so
     * exactly one back appears selected. A new back view added to the layout must also be added
     * here.
     */
    private void dimUnselectedCardBacks() {
        rootView.findViewById(R.id.cardback0).setAlpha(0.4f);
        rootView.findViewById(R.id.cardback1).setAlpha(0.4f);
        rootView.findViewById(R.id.cardback2).setAlpha(0.4f);
        rootView.findViewById(R.id.cardback3).setAlpha(0.4f);
        rootView.findViewById(R.id.cardback4).setAlpha(0.4f);
        rootView.findViewById(R.id.cardback5).setAlpha(0.4f);
        rootView.findViewById(R.id.cardback6).setAlpha(0.4f);
        rootView.findViewById(R.id.cardback7).setAlpha(0.4f);
        rootView.findViewById(R.id.cardback8).setAlpha(0.4f);
        rootView.findViewById(R.id.cardback9).setAlpha(0.4f);
        rootView.findViewById(R.id.cardback10).setAlpha(0.4f);
        rootView.findViewById(R.id.cardback11).setAlpha(0.4f);
        rootView.findViewById(R.id.cardback12).setAlpha(0.4f);
    }

    /**
     * Starts the system image picker with request code 101 only if some activity can handle the
     * intent; otherwise the tap does nothing. The request goes through the hosting activity.
     */
    private void pickImageFromGallery() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (pickPhoto.resolveActivity(requireActivity().getPackageManager()) != null) {
            requireActivity().startActivityForResult(pickPhoto, 101);
        }
    }

    /**
     * Opens CropImageFragment inside QuabetraActivity on a built-in back drawable, with request
     * code 102. The filename extra is built from the saved back index, which equals the tapped
     * back because callers only reach here when they match: with back 9 selected, tapping it crops
     * R.drawable.cardback9 with "cardback9.png". Clearing pendingCustomImage routes the 102 result
     * to the selected back's slot.
     */
    private void cropCardBack(int imageResourceId) {
        Intent intent = new Intent(getActivity(), QuabetraActivity.class);
        intent.putExtra("classname", CropImageFragment.class.getName());
        intent.putExtra("imageresourceid", imageResourceId);
        intent.putExtra("filename", "cardback" + Preferences.getCardBack() + ".png");
        pendingCustomImage = false;
        requireActivity().startActivityForResult(intent, 102);
    }

    /**
     * Selection steps shared by the plain backs: dim all, show the tapped view at full opacity,
     * clear the back image, save index 0 and animate. The first argument is the view captured in
     * onCreateView; the second receives the clicked view, which is the same view.
     */
    private void chooseCardBack0(View view, View cardBackView) {
        dimUnselectedCardBacks();
        view.setAlpha(1.0f);
        BitmapHelper.getInstance().clearBackImage();
        Preferences.saveIntSetting("prefCardBack", 0);
        Utils.animateSelection(view);
    }

    /**
     * Same selection steps as chooseCardBack0, saving index 1.
     */
    private void chooseCardBack1(View view, View cardBackView) {
        dimUnselectedCardBacks();
        view.setAlpha(1.0f);
        BitmapHelper.getInstance().clearBackImage();
        Preferences.saveIntSetting("prefCardBack", 1);
        Utils.animateSelection(view);
    }

    /**
     * Two-tap behaviour: if back 10 is already saved, the tap opens the crop screen for its
     * drawable; otherwise it only selects back 10. For example, with back 3 saved, the first tap
     * on back 10 selects it and a second tap opens cropping.
     */
    private void chooseCardBack10(View view, View cardBackView) {
        if (Preferences.getCardBack() == 10) {
            cropCardBack(R.drawable.cardback10);
        } else {
            dimUnselectedCardBacks();
            view.setAlpha(1.0f);
            BitmapHelper.getInstance().clearBackImage();
            Preferences.saveIntSetting("prefCardBack", 10);
            Utils.animateSelection(view);
        }
    }

    /**
     * Same two-tap behaviour as chooseCardBack10, for back 11.
     */
    private void chooseCardBack11(View view, View cardBackView) {
        if (Preferences.getCardBack() == 11) {
            cropCardBack(R.drawable.cardback11);
        } else {
            dimUnselectedCardBacks();
            view.setAlpha(1.0f);
            BitmapHelper.getInstance().clearBackImage();
            Preferences.saveIntSetting("prefCardBack", 11);
            Utils.animateSelection(view);
        }
    }

    /**
     * Selects the custom slot 12 without cropping; its picture comes from the gallery path in
     * onActivityResult, and refreshCardBackImages shows a fallback resource until a bitmap is
     * stored.
     */
    private void chooseCardBack12(View view, View cardBackView) {
        dimUnselectedCardBacks();
        view.setAlpha(1.0f);
        BitmapHelper.getInstance().clearBackImage();
        Preferences.saveIntSetting("prefCardBack", 12);
        Utils.animateSelection(view);
    }

    /**
     * Saves colour index 0, then writes the saved back index back unchanged, so the same save runs
     * as on a new back choice without moving the selection; the previews are redrawn because
     * several of them depend on the colour index.
     */
    private void chooseCardBackColor0(View view) {
        Utils.saveIntPreference("prefCardBackColorIndex", 0);
        BitmapHelper.getInstance().clearBackImage();
        Preferences.saveIntSetting("prefCardBack", Preferences.getCardBack());
        refreshCardBackImages();
    }

    /**
     * Same as chooseCardBackColor0 with colour index 1; the selected back is kept.
     */
    private void chooseCardBackColor1(View view) {
        Utils.saveIntPreference("prefCardBackColorIndex", 1);
        BitmapHelper.getInstance().clearBackImage();
        Preferences.saveIntSetting("prefCardBack", Preferences.getCardBack());
        refreshCardBackImages();
    }

    /**
     * Same as chooseCardBackColor0 with colour index 2.
     */
    private void chooseCardBackColor2(View view) {
        Utils.saveIntPreference("prefCardBackColorIndex", 2);
        BitmapHelper.getInstance().clearBackImage();
        Preferences.saveIntSetting("prefCardBack", Preferences.getCardBack());
        refreshCardBackImages();
    }

    /**
     * Same as chooseCardBackColor0 with colour index 3.
     */
    private void chooseCardBackColor3(View view) {
        Utils.saveIntPreference("prefCardBackColorIndex", 3);
        BitmapHelper.getInstance().clearBackImage();
        Preferences.saveIntSetting("prefCardBack", Preferences.getCardBack());
        refreshCardBackImages();
    }

    /**
     * Same as chooseCardBackColor0 with colour index 4.
     */
    private void chooseCardBackColor4(View view) {
        Utils.saveIntPreference("prefCardBackColorIndex", 4);
        BitmapHelper.getInstance().clearBackImage();
        Preferences.saveIntSetting("prefCardBack", Preferences.getCardBack());
        refreshCardBackImages();
    }

    /**
     * Same as chooseCardBackColor0 with colour index 5, the highest index refreshCardBackImages
     * maps to an icon.
     */
    private void chooseCardBackColor5(View view) {
        Utils.saveIntPreference("prefCardBackColorIndex", 5);
        BitmapHelper.getInstance().clearBackImage();
        Preferences.saveIntSetting("prefCardBack", Preferences.getCardBack());
        refreshCardBackImages();
    }

    /**
     * Entry for the pick button; cropping and storing the chosen photo follow in onActivityResult.
     */
    private void onPickImageClicked(View view) {
        // Pick an image from gallery
        pickImageFromGallery();
    }

    /**
     * Same selection steps as chooseCardBack0, saving index 2.
     */
    private void chooseCardBack2(View view, View cardBackView) {
        dimUnselectedCardBacks();
        view.setAlpha(1.0f);
        BitmapHelper.getInstance().clearBackImage();
        Preferences.saveIntSetting("prefCardBack", 2);
        Utils.animateSelection(view);
    }

    /**
     * Closes even after the activity has saved its state, where a plain dismiss would throw;
     * onDismiss then restores the previous popup.
     */
    private void onCloseClicked(View view) {
        dismissAllowingStateLoss();
    }

    /**
     * Opens the info dialog through the activity's fragment manager under the tag "popup"; this
     * dialog stays open behind it.
     */
    private void showCardSelectorInfo(View view) {
        CardSelectorInfo cardSelectorInfo = new CardSelectorInfo();
        cardSelectorInfo.show(requireActivity().getSupportFragmentManager(), "popup");
    }

    /**
     * Same selection steps as chooseCardBack0, saving index 3.
     */
    private void chooseCardBack3(View view, View cardBackView) {
        dimUnselectedCardBacks();
        view.setAlpha(1.0f);
        BitmapHelper.getInstance().clearBackImage();
        Preferences.saveIntSetting("prefCardBack", 3);
        Utils.animateSelection(view);
    }

    /**
     * Same selection steps as chooseCardBack0, saving index 4.
     */
    private void chooseCardBack4(View view, View cardBackView) {
        dimUnselectedCardBacks();
        view.setAlpha(1.0f);
        BitmapHelper.getInstance().clearBackImage();
        Preferences.saveIntSetting("prefCardBack", 4);
        Utils.animateSelection(view);
    }

    /**
     * Same selection steps as chooseCardBack0, saving index 5.
     */
    private void chooseCardBack5(View view, View cardBackView) {
        dimUnselectedCardBacks();
        view.setAlpha(1.0f);
        BitmapHelper.getInstance().clearBackImage();
        Preferences.saveIntSetting("prefCardBack", 5);
        Utils.animateSelection(view);
    }

    /**
     * Same two-tap behaviour as chooseCardBack10, for back 6.
     */
    private void chooseCardBack6(View view, View cardBackView) {
        if (Preferences.getCardBack() == 6) {
            cropCardBack(R.drawable.cardback6);
        } else {
            dimUnselectedCardBacks();
            view.setAlpha(1.0f);
            BitmapHelper.getInstance().clearBackImage();
            Preferences.saveIntSetting("prefCardBack", 6);
            Utils.animateSelection(view);
        }
    }

    /**
     * Same two-tap behaviour as chooseCardBack10, for back 7.
     */
    private void chooseCardBack7(View view, View cardBackView) {
        if (Preferences.getCardBack() == 7) {
            cropCardBack(R.drawable.cardback7);
        } else {
            dimUnselectedCardBacks();
            view.setAlpha(1.0f);
            BitmapHelper.getInstance().clearBackImage();
            Preferences.saveIntSetting("prefCardBack", 7);
            Utils.animateSelection(view);
        }
    }

    /**
     * Same two-tap behaviour as chooseCardBack10, for back 8.
     */
    private void chooseCardBack8(View view, View cardBackView) {
        if (Preferences.getCardBack() == 8) {
            cropCardBack(R.drawable.cardback8);
        } else {
            dimUnselectedCardBacks();
            view.setAlpha(1.0f);
            BitmapHelper.getInstance().clearBackImage();
            Preferences.saveIntSetting("prefCardBack", 8);
            Utils.animateSelection(view);
        }
    }

    /**
     * Same two-tap behaviour as chooseCardBack10, for back 9.
     */
    private void chooseCardBack9(View view, View cardBackView) {
        if (Preferences.getCardBack() == 9) {
            cropCardBack(R.drawable.cardback9);
        } else {
            dimUnselectedCardBacks();
            view.setAlpha(1.0f);
            BitmapHelper.getInstance().clearBackImage();
            Preferences.saveIntSetting("prefCardBack", 9);
            Utils.animateSelection(view);
        }
    }

    /**
     * Redraws every preview from the current preferences; it runs on creation, after a colour
     * choice and after a new custom image is stored.
     */
    private void refreshCardBackImages() {
        ((ImageView) rootView.findViewById(R.id.cardback0)).setImageResource(
                Preferences.getBackgroundColorNameRes());
        ((ImageView) rootView.findViewById(R.id.cardback1)).setImageResource(
                Preferences.getCardBackColorNameRes());
        ((ImageView) rootView.findViewById(R.id.backgroundIcon0)).setImageResource(
                Preferences.getBackgroundColorIconRes());
        ImageView icon = ((ImageView) rootView.findViewById(R.id.cardBackIcon0));
        // Maps colour index 0 to 5 to a matching card icon; any other index has no case, so the
        // icon keeps whatever image it already had.
        switch (Preferences.getCardBackColorIndex()) {
            case 0:
                icon.setImageResource(R.drawable.ic_cards_white);
                break;
            case 1:
                icon.setImageResource(R.drawable.ic_cards_blue);
                break;
            case 2:
                icon.setImageResource(R.drawable.ic_cards_red);
                break;
            case 3:
                icon.setImageResource(R.drawable.ic_cards_brown);
                break;
            case 4:
                icon.setImageResource(R.drawable.ic_cards_orange);
                break;
            case 5:
                icon.setImageResource(R.drawable.ic_cards_green);
                break;
        }
        ((ImageView) rootView.findViewById(R.id.backgroundTitle1)).setImageResource(
                Preferences.getCardBackColorIconRes());
        ImageView icon2 = ((ImageView) rootView.findViewById(R.id.cardBackIcon1));
        // Same index-to-icon mapping, applied to the second icon.
        switch (Preferences.getCardBackColorIndex()) {
            case 0:
                icon2.setImageResource(R.drawable.ic_cards_white);
                break;
            case 1:
                icon2.setImageResource(R.drawable.ic_cards_blue);
                break;
            case 2:
                icon2.setImageResource(R.drawable.ic_cards_red);
                break;
            case 3:
                icon2.setImageResource(R.drawable.ic_cards_brown);
                break;
            case 4:
                icon2.setImageResource(R.drawable.ic_cards_orange);
                break;
            case 5:
                icon2.setImageResource(R.drawable.ic_cards_green);
                break;
        }
        ((ImageView) rootView.findViewById(R.id.cardback4)).setImageResource(
                Preferences.getUndoTitleRes());
        ((ImageView) rootView.findViewById(R.id.cardback5)).setImageResource(
                Preferences.getCardBackBadgeRes());
        ((RoundedImageView) rootView.findViewById(R.id.cardback6)).setImageResource(
                Preferences.getHintTitleRes());
        ((RoundedImageView) rootView.findViewById(R.id.cardback7)).setImageResource(
                Preferences.getSyncTitleRes());
        ((RoundedImageView) rootView.findViewById(R.id.cardback8)).setImageResource(
                Preferences.getWinningTitleRes());
        ((RoundedImageView) rootView.findViewById(R.id.cardback9)).setImageResource(
                Preferences.getBackgroundTitleRes());
        ((RoundedImageView) rootView.findViewById(R.id.cardback10)).setImageResource(
                Preferences.getCardSetTitleRes());
        ((RoundedImageView) rootView.findViewById(R.id.cardback11)).setImageResource(
                Preferences.getCardSpeedTitleRes());
        RoundedImageView icon3 = ((RoundedImageView) rootView.findViewById(R.id.cardback12));
        // Slot 12 shows the stored custom bitmap with a 1 dp white border when one exists, as
        // after a gallery crop; when the lookup returns null the view falls back to a resource
        // image with no border set here.
        Bitmap cardbackBitmap = BitmapHelper.getResourceBitmap(12);
        if (cardbackBitmap != null) {
            icon3.setImageBitmap(cardbackBitmap);
            icon3.setBorderColor(Color.WHITE);
            icon3.setBorderWidth(Utils.dpToPixels(1));
        } else {
            icon3.setImageResource(Preferences.getAppNameRes());
        }
    }

    /**
     * Handles the two request codes launched here, 101 from the gallery picker and 102 from the
     * crop screen; any result other than RESULT_OK, such as a cancelled picker, is ignored.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (requestCode == 101) {
                    //When an Image is picked
                    if (data == null) {
                        // A successful pick without an Intent carries no image, so nothing is
                        // cropped.
                        return;
                    }
                    // Get the Image from data
                    Uri selectedImage = data.getData();
                    // Chains the picked photo into the crop screen with the fixed name
                    // "cardback12.png", since gallery photos always go to the custom slot 12.
                    Intent intent = new Intent(getActivity(), QuabetraActivity.class);
                    intent.putExtra("classname", CropImageFragment.class.getName());
                    intent.putExtra("imageuri", selectedImage);
                    intent.putExtra("filename", "cardback12.png");
                    requireActivity().startActivityForResult(intent, 102);
                    // Set after launching, so the coming 102 result is routed to slot 12.
                    pendingCustomImage = true;
                } else if (requestCode == 102 && data != null) {
                    // The crop screen returns the file as the Uri extra "uri", whose path is
                    // decoded with default options; a missing extra makes result null and the next
                    // line throws, which the catch below only logs.
                    Uri result = data.getParcelableExtra("uri");
                    File file = new File(result.getPath());
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    // Gallery route: store the bitmap under slot 12 and redraw the previews so it
                    // appears; the back image is cleared and the setting re-saved only when 12 is
                    // the active back, otherwise the selection stays as it was.
                    if (pendingCustomImage) {
                        BitmapHelper.putResourceBitmap(12, bitmap);
                        refreshCardBackImages();
                        // Reset so that a later crop of a built-in back is not taken for a custom
                        // image.
                        pendingCustomImage = false;
                        if (Preferences.getCardBack() == 12) {
                            BitmapHelper.getInstance().clearBackImage();
                            Preferences.saveIntSetting("prefCardBack", 12);
                        }
                    } else {
                        // Built-in route: the cropped bitmap goes into the slot of the saved back,
                        // e.g. back 8 cropped is stored under 8, then the back image is cleared
                        // and the same index saved again as on a fresh selection.
                        int cardBack = Preferences.getCardBack();
                        BitmapHelper.putResourceBitmap(cardBack, bitmap);
                        BitmapHelper.getInstance().clearBackImage();
                        Preferences.saveIntSetting("prefCardBack", cardBack);
                    }
                }
            } catch (Exception e) {
                // A failure in either branch is only logged; steps done before it are not undone.
                Debugging.logException(e);
            }
        }
    }

    /**
     * Builds the picker: fonts, preview images, highlight of the saved back, click wiring for
     * backs, colours and buttons, then registration as the current popup.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_popup_select_card_back, container);

        ((TextView) rootView.findViewById(R.id.title)).setTypeface(FontHelper.getBoldTypeface());
        ((TextView) rootView.findViewById(R.id.pick_text)).setTypeface(FontHelper.getMediumTypeface());
        ((TextView) rootView.findViewById(R.id.close)).setTypeface(FontHelper.getMediumTypeface());
        ((TextView) rootView.findViewById(R.id.info)).setTypeface(FontHelper.getMediumTypeface());
        View cardBack0 = rootView.findViewById(R.id.cardback0);
        View cardBack1 = rootView.findViewById(R.id.cardback1);
        View cardBack2 = rootView.findViewById(R.id.cardback2);
        View cardBack3 = rootView.findViewById(R.id.cardback3);
        View cardBack4 = rootView.findViewById(R.id.cardback4);
        View cardBack5 = rootView.findViewById(R.id.cardback5);
        View cardBack6 = rootView.findViewById(R.id.cardback6);
        View cardBack7 = rootView.findViewById(R.id.cardback7);
        View cardBack8 = rootView.findViewById(R.id.cardback8);
        View cardBack9 = rootView.findViewById(R.id.cardback9);
        View cardBack10 = rootView.findViewById(R.id.cardback10);
        View cardBack11 = rootView.findViewById(R.id.cardback11);
        View cardBack12 = rootView.findViewById(R.id.cardback12);
        refreshCardBackImages();

        // Dim all card backs, then highlight the selected one
        dimUnselectedCardBacks();

        // Raises the saved back to full opacity; a saved value outside 0 to 12 matches no case and
        // leaves every back dimmed.
        switch (Preferences.getCardBack()) {
            case 0:
                cardBack0.setAlpha(1.00f);
                break;

            case 1:
                cardBack1.setAlpha(1.00f);
                break;

            case 2:
                cardBack2.setAlpha(1.00f);
                break;

            case 3:
                cardBack3.setAlpha(1.00f);
                break;

            case 4:
                cardBack4.setAlpha(1.00f);
                break;

            case 5:
                cardBack5.setAlpha(1.00f);
                break;

            case 6:
                cardBack6.setAlpha(1.00f);
                break;

            case 7:
                cardBack7.setAlpha(1.00f);
                break;

            case 8:
                cardBack8.setAlpha(1.00f);
                break;

            case 9:
                cardBack9.setAlpha(1.00f);
                break;

            case 10:
                cardBack10.setAlpha(1.00f);
                break;

            case 11:
                cardBack11.setAlpha(1.00f);
                break;

            case 12:
                cardBack12.setAlpha(1.00f);
                break;
        }

        // Each listener passes the view captured above as the one to highlight and the clicked
        // view second.
        rootView.findViewById(R.id.cardback0).setOnClickListener(view -> chooseCardBack0(cardBack0, view));

        rootView.findViewById(R.id.cardback1).setOnClickListener(view -> chooseCardBack1(cardBack1, view));

        rootView.findViewById(R.id.cardback2).setOnClickListener(view -> chooseCardBack2(cardBack2, view));

        rootView.findViewById(R.id.cardback3).setOnClickListener(view -> chooseCardBack3(cardBack3, view));

        rootView.findViewById(R.id.cardback4).setOnClickListener(view -> chooseCardBack4(cardBack4, view));

        rootView.findViewById(R.id.cardback5).setOnClickListener(view -> chooseCardBack5(cardBack5, view));

        rootView.findViewById(R.id.cardback6).setOnClickListener(view -> chooseCardBack6(cardBack6, view));

        rootView.findViewById(R.id.cardback7).setOnClickListener(view -> chooseCardBack7(cardBack7, view));

        rootView.findViewById(R.id.cardback8).setOnClickListener(view -> chooseCardBack8(cardBack8, view));

        rootView.findViewById(R.id.cardback9).setOnClickListener(view -> chooseCardBack9(cardBack9, view));

        rootView.findViewById(R.id.cardback10).setOnClickListener(view -> chooseCardBack10(cardBack10, view));

        rootView.findViewById(R.id.cardback11).setOnClickListener(view -> chooseCardBack11(cardBack11, view));

        rootView.findViewById(R.id.cardback12).setOnClickListener(view -> chooseCardBack12(cardBack12, view));

        // The six colour views backgroundTitle7 to backgroundTitle12 map in order to colour
        // indices 0 to 5.
        rootView.findViewById(R.id.backgroundTitle7)
                .setOnClickListener(view -> chooseCardBackColor0(view));

        rootView.findViewById(R.id.backgroundTitle8)
                .setOnClickListener(view -> chooseCardBackColor1(view));

        rootView.findViewById(R.id.backgroundTitle9)
                .setOnClickListener(view -> chooseCardBackColor2(view));

        rootView.findViewById(R.id.backgroundTitle10)
                .setOnClickListener(view -> chooseCardBackColor3(view));

        rootView.findViewById(R.id.backgroundTitle11)
                .setOnClickListener(view -> chooseCardBackColor4(view));

        rootView.findViewById(R.id.backgroundTitle12)
                .setOnClickListener(view -> chooseCardBackColor5(view));

        rootView.findViewById(R.id.btn_pick).setOnClickListener(view -> onPickImageClicked(view));

        rootView.findViewById(R.id.close).setOnClickListener(view -> onCloseClicked(view));

        rootView.findViewById(R.id.info).setOnClickListener(view -> showCardSelectorInfo(view));

        // Done last, so the popup slot points at this dialog only once its view is built;
        // onDismiss hands it back to parentDialog.
        Utils.setCurrentPopup(this);

        return rootView;
    }

    /**
     * Restores the popup that was current when this dialog was constructed; it runs for the close
     * button as well as a back press or a touch outside.
     */
    @Override public void onDismiss(DialogInterface dialog) {
        Utils.setCurrentPopup(parentDialog);

        super.onDismiss(dialog);
    }

    /**
     * Window setup needs the Dialog, which exists once the view is created: animation style, fixed
     * size, transparent background and cancelling by touch outside or back.
     */
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog dialog = getDialog();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        // Phones get 320 by 480 dp and tablets 480 by 680 dp, converted to pixels before
        // setLayout.
        int width = Utils.dpToPixels(320.0);
        int height = Utils.dpToPixels(480.0);
        if (Utils.isTablet()) {
            width = Utils.dpToPixels(480.0);
            height = Utils.dpToPixels(680.0);
        }

        dialog.getWindow().setLayout(width, height);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
    }
}

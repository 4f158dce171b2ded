/*
 * Lets the user pick a table background from plain color swatches, darkened versions of them, or a
 * photo chosen from the gallery and then cropped. Each swatch handler stores a color index in
 * Preferences and calls applyBackground, which saves the darken flag and broadcasts an update
 * intent so listeners can redraw. A photo is picked in two steps: the gallery result (request 101)
 * opens a crop screen, and the crop result (request 102) is decoded into the shared bitmap and
 * shown in the photo swatch. The dialog registers itself as the current popup on creation, then
 * clears that and broadcasts when dismissed.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.activity.QuabetraActivity;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.helper.BitmapHelper;
import com.quabetra.solitaire.view.RoundedImageView;

import java.io.File;

/**
 * Prompt for a background color or photo for the game table.
 */
public class BackgroundColor extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

	/**
	 * Set only after the crop screen is launched and cleared once its result is used, so a 102
	 * result that arrives without a pending crop is decoded but not applied.
	 */
	private boolean awaitingCrop = false;

	// Handle gallery picker
	private void pickImageFromGallery() {
		Intent intent = new Intent(
				Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// If no installed app can handle the pick intent, the tap does nothing.
		if (intent.resolveActivity(requireActivity().getPackageManager()) != null
		) {
			// Request code 101 is matched in onActivityResult to start the crop step.
			requireActivity().startActivityForResult(intent, 101);
		}
	}

	/**
	 * The plain and dark handlers share indices 0 to 5 and differ only in the darken flag;
	 * selectSwatch2 and selectDarkSwatch2 both store 2, and only the dark one passes true.
	 */
	private void selectSwatch0(View v) {
		Preferences.setBackgroundColorIndex(0);
		applyBackground(false);
	}

	private void selectSwatch1(View v) {
		Preferences.setBackgroundColorIndex(1);
		applyBackground(false);
	}

	private void selectDarkSwatch4(View v) {
		Preferences.setBackgroundColorIndex(4);
		applyBackground(true);
	}

	private void selectDarkSwatch5(View v) {
		Preferences.setBackgroundColorIndex(5);
		applyBackground(true);
	}

	private void selectSwatch6(View v) {
		Preferences.setBackgroundColorIndex(6);
		applyBackground(false);
	}

	private void selectSwatch7(View v) {
		Preferences.setBackgroundColorIndex(7);
		applyBackground(false);
	}

	private void selectSwatch8(View v) {
		Preferences.setBackgroundColorIndex(8);
		applyBackground(false);
	}

	private void selectSwatch9(View v) {
		Preferences.setBackgroundColorIndex(9);
		applyBackground(false);
	}

	private void selectSwatch10(View v) {
		Preferences.setBackgroundColorIndex(10);
		applyBackground(false);
	}

	private void selectSwatch11(View v) {
		Preferences.setBackgroundColorIndex(11);
		applyBackground(false);
	}

	/**
	 * Index 12 is the photo background, the one index applyBackground reports to analytics.
	 */
	private void selectPhotoBackground(View v) {
		Preferences.setBackgroundColorIndex(12);
		applyBackground(false);
	}

	private void chooseBackgroundImage(View v) {
		pickImageFromGallery();
	}

	private void selectSwatch2(View v) {
		Preferences.setBackgroundColorIndex(2);
		applyBackground(false);
	}

	private void selectSwatch3(View v) {
		Preferences.setBackgroundColorIndex(3);
		applyBackground(false);
	}

	private void selectSwatch4(View v) {
		Preferences.setBackgroundColorIndex(4);
		applyBackground(false);
	}

	private void selectSwatch5(View v) {
		Preferences.setBackgroundColorIndex(5);
		applyBackground(false);
	}

	private void selectDarkSwatch0(View v) {
		Preferences.setBackgroundColorIndex(0);
		applyBackground(true);
	}

	private void selectDarkSwatch1(View v) {
		Preferences.setBackgroundColorIndex(1);
		applyBackground(true);
	}

	private void selectDarkSwatch2(View v) {
		Preferences.setBackgroundColorIndex(2);
		applyBackground(true);
	}

	private void selectDarkSwatch3(View v) {
		Preferences.setBackgroundColorIndex(3);
		applyBackground(true);
	}

	/**
	 * The darken flag is written on every call, so picking a plain swatch clears darkening left by
	 * an earlier dark one.
	 */
	private void applyBackground(boolean darkened) {
		Utils.setBooleanPreference("darken-background", darkened);

		if (Preferences.getBackgroundColorIndex() == 12) {
			QuabetraApp.logAnalyticsEvent("PhotoBackground", null);
		}
		// Skipped when the fragment is detached, so the preference still changes but no redraw
		// broadcast is sent.
		if (getActivity() != null) {
			getActivity().sendBroadcast(new Intent("com.quabetra.solitaire.update_bkgnd_color"));
		}
	}

	/**
	 * Respond to selections made in the image picker or the image crop activities
	 *
	 * @param requestCode code used to request the activity
	 * @param resultCode  result code returned by the activity
	 * @param data        result data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored and leave awaitingCrop unchanged.
		if (resultCode == Activity.RESULT_OK) {
			try {
				if (requestCode == 101) {
					if (data == null) {
						return;
					}
					Uri selectedImage = data.getData();
					Intent intent = new Intent(getActivity(), QuabetraActivity.class);
					// The crop screen gets the picked image uri and the output filename
					// "app_background.png" as extras.
					intent.putExtra("classname", CropImageFragment.class.getName());
					intent.putExtra("imageuri", selectedImage);
					String filename = "app_background.png";
					intent.putExtra("filename", filename);
					requireActivity().startActivityForResult(intent, 102);
					awaitingCrop = true;
				} else if (requestCode == 102) {
					if (data == null) {
						return;
					}
					// The crop screen returns the saved file as a uri; its path is decoded at full
					// size with default options.
					Uri selectedImage = data.getParcelableExtra("uri");
					File imageFile = new File(selectedImage.getPath());
					BitmapFactory.Options options = new BitmapFactory.Options();
					Bitmap b = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
					if (awaitingCrop) {
						BitmapHelper.setSharedBitmap(b);
						RoundedImageView iv_color6 = getView().findViewById(R.id.color6);
						iv_color6.setImageBitmap(b);
						awaitingCrop = false;
						// The table is redrawn only when the photo is the selected background;
						// otherwise the new image just appears in the photo swatch.
						if (Preferences.getBackgroundColorIndex() == 12) {
							applyBackground(false);
						}
					}
				}
			} catch (Exception ex) {
				// Failures such as a missing uri extra or a detached view are logged and dropped.
				Debugging.logException(ex);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.background_colors, container);

		rootView.findViewById(R.id.color0).setOnClickListener(v -> selectSwatch0(v));

		rootView.findViewById(R.id.color1).setOnClickListener(v -> selectSwatch1(v));

		rootView.findViewById(R.id.color2).setOnClickListener(v -> selectSwatch2(v));

		rootView.findViewById(R.id.color3).setOnClickListener(v -> selectSwatch3(v));

		rootView.findViewById(R.id.color4).setOnClickListener(v -> selectSwatch4(v));

		rootView.findViewById(R.id.color5).setOnClickListener(v -> selectSwatch5(v));

		RoundedImageView rv = rootView.findViewById(R.id.darkcolor0);
		// The dark swatches get a translucent black filter (alpha 0xa0, 160 of 255) so they
		// preview the darkened color.
		rv.setColorFilter(Color.argb(0xa0, 0, 0, 0));
		rv.setOnClickListener(v -> selectDarkSwatch0(v));

		rv = rootView.findViewById(R.id.darkcolor1);
		rv.setColorFilter(Color.argb(0xa0, 0, 0, 0));
		rv.setOnClickListener(v -> selectDarkSwatch1(v));

		rv = rootView.findViewById(R.id.darkcolor2);
		rv.setColorFilter(Color.argb(0xa0, 0, 0, 0));
		rv.setOnClickListener(v -> selectDarkSwatch2(v));

		rv = rootView.findViewById(R.id.darkcolor3);
		rv.setColorFilter(Color.argb(0xa0, 0, 0, 0));
		rv.setOnClickListener(v -> selectDarkSwatch3(v));

		rv = rootView.findViewById(R.id.darkcolor4);
		rv.setColorFilter(Color.argb(0xa0, 0, 0, 0));
		rv.setOnClickListener(v -> selectDarkSwatch4(v));

		rv = rootView.findViewById(R.id.darkcolor5);
		rv.setColorFilter(Color.argb(0xa0, 0, 0, 0));
		rv.setOnClickListener(v -> selectDarkSwatch5(v));

		// The view with id swatch6 selects index 6, while the view with id color6 is the photo
		// swatch at index 12.
		rootView.findViewById(R.id.swatch6).setOnClickListener(v -> selectSwatch6(v));

		rootView.findViewById(R.id.color7).setOnClickListener(v -> selectSwatch7(v));

		rootView.findViewById(R.id.color8).setOnClickListener(v -> selectSwatch8(v));

		rootView.findViewById(R.id.color9).setOnClickListener(v -> selectSwatch9(v));

		rootView.findViewById(R.id.color10).setOnClickListener(v -> selectSwatch10(v));

		rootView.findViewById(R.id.color11).setOnClickListener(v -> selectSwatch11(v));

		RoundedImageView iv_color6 = rootView.findViewById(R.id.color6);
		iv_color6.setOnClickListener(v -> selectPhotoBackground(v));

		// The shared bitmap keeps the last cropped photo between openings of this dialog; until
		// one exists, a placeholder drawable is shown.
		Bitmap bitmap = BitmapHelper.getSharedBitmap();

		if (bitmap != null) {
			iv_color6.setImageBitmap(bitmap);
		} else {
			iv_color6.setImageResource(R.drawable.custom_photo);
		}

		// allow user to select gallery image
		rootView.findViewById(R.id.choosePhotoBtn).setOnClickListener(v -> chooseBackgroundImage(v));

		// Cleared again in onDismiss.
		Utils.setCurrentPopup(this); // help clients interested in when this dialog goes away
		return rootView;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		Utils.setCurrentPopup(null);
		if (getActivity() != null) {
			// Sent after the popup is cleared, so receivers of this broadcast see no current
			// popup.
			getActivity().sendBroadcast(new Intent("com.quabetra.solitaire.popup_closed"));
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Dialog dialog = getDialog();

		Window radioWin = dialog.getWindow();
		radioWin.getAttributes().windowAnimations = R.style.AlertDialogAnimation;

		// The dialog is 220dp tall by default and 300dp tall on tablets and large screens.
		int height = Utils.dpToPixels(220); // default height
		if (Utils.isTablet() || Utils.isLargeScreen()) {
			// taller on larger screens
			height = Utils.dpToPixels(300);
		}
		Window win = dialog.getWindow();
		if (win != null) {
			WindowManager.LayoutParams params = win.getAttributes();
			// A dim amount of 0 with FLAG_DIM_BEHIND set leaves the table behind the dialog fully
			// visible.
			params.dimAmount = 0f;
			params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			win.setAttributes(params);

			win.setGravity(Gravity.BOTTOM);
			// The dialog is pinned to the bottom at full screen width over a transparent
			// background, and a touch outside it dismisses it.
			win.setLayout(Utils.getScreenWidth(), height);
			win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
		}
	}
}

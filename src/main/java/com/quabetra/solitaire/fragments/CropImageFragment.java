/*
 * Lets the user crop an image given as a URI, a bitmap or a resource id and saves the crop as a
 * PNG in app file storage, returning its file URI to the calling activity. onCreateView reads the
 * arguments and loads the image into the crop view. The save button starts an asynchronous crop,
 * and its completion in onCropImageComplete scales the bitmap so its shorter side equals
 * targetSize, encodes it and hands the bytes to saveCroppedImage. That method writes the file,
 * sets RESULT_OK with a uri extra and finishes the activity; errors along the way are logged and
 * the activity is finished.
 */
package com.quabetra.solitaire.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.helper.FontHelper;
import com.quabetra.solitaire.helper.RunnableHelper;

import com.quabetra.solitaire.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class CropImageFragment extends AbsBaseFragment implements CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener {

    private CropImageView cropView;
    /**
     * Pixel length of the saved image's shorter side: 300 unless the output file is
     * app_background.png, when it becomes the smaller screen dimension.
     */
    private int targetSize = 300;
    /**
     * Output file name in app file storage; it also decides the target size.
     */
    private String fileName;

    @Override
    public String getTitle() {
        return "CropImageFragment";
    }

    /**
     * Finishes the hosting activity with a slide animation without setting a result here;
     * exceptions, such as from a null activity, are only logged.
     */
    private void onCancelClicked(View view) {
        try {
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }

    private void onCropClicked(View view) {
        cropView.getCroppedImageAsync();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_crop, container, false);

        TextView titleTV = (TextView) rootView.findViewById(R.id.title);
        titleTV.setTypeface(FontHelper.getBoldTypeface());

        ((ImageView) rootView.findViewById(R.id.iv_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancelClicked(view);
            }
        });

        TextView saveView = (TextView) rootView.findViewById(R.id.save);
        saveView.setTypeface(FontHelper.getMediumTypeface());
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCropClicked(view);
            }
        });

        cropView = (CropImageView)rootView.findViewById(R.id.cropImageView);
        cropView.setOnSetImageUriCompleteListener(this);
        cropView.setOnCropImageCompleteListener(this);

        Bundle args = getArguments();
        if (args != null) {
            // Falls back to cardback12.png when no filename argument is given.
            fileName = args.getString("filename","cardback12.png");
            if (fileName.equals("app_background.png")) {
                int width = Utils.getScreenWidth();
                int height = Utils.getScreenHeight();
                // For example, a 1080x2340 screen gives 1080.
                targetSize = Math.min(width, height);
                Debugging.logDebug(getTitle(), "smallestDimension=" + targetSize);
            }
            // Sources are checked in the order URI, bitmap, resource id, and every one that is
            // present is handed to the crop view; the URI load is asynchronous.
            Uri uri = args.getParcelable("imageuri");
            if (uri != null) {
                cropView.setImageUriAsync(uri);
            }

            Bitmap bitmap = args.getParcelable("imagebitmap");
            if (bitmap != null) {
                cropView.setImageBitmap(bitmap);
            }

            int resourceId = args.getInt("imageresourceid", 0);
            if (resourceId != 0) {
                // load bitmap from resource
                BitmapFactory.Options options = new BitmapFactory.Options();

                Bitmap bm = BitmapFactory.decodeResource(getResources(), resourceId, options);
                cropView.setImageBitmap(bm);
                // Only the resource path changes the title text.
                titleTV.setText("Crop Image");
            }
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removing both callbacks keeps the crop view from calling back into this fragment after
        // it is detached.
        if (cropView != null) {
            cropView.setOnSetImageUriCompleteListener(null);
            cropView.setOnCropImageCompleteListener(null);
        }
    }

    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri,
                  Exception error) {
    }

    private void saveCroppedImage(byte[] data) {
        try {
            // createNewFile does nothing if the file already exists and FileOutputStream truncates
            // it, so a previous crop with the same name is overwritten.
            File f = QuabetraApp.getAppContext().getFileStreamPath(fileName);
            f.createNewFile();
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
            bos.write(data);
            bos.flush();
            bos.close();

            // issue new intent to return uri
            Intent i = new Intent();
            // The caller reads the saved file's location from the uri extra.
            i.putExtra("uri",Uri.fromFile(f));
            getActivity().setResult(Activity.RESULT_OK, i);
            getActivity().finish();
        } catch (Exception e) {
            Debugging.logException(e);
            getActivity().finish();
        }
    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        try {
            // recalculate the size of the image to match the smallest dimension to the target size
            Bitmap b = result.getBitmap();
            float scaledWidth;
            float scaledHeight;
            float oldHeight = b.getHeight();
            float oldWidth = b.getWidth();
            // Landscape crops fix the height and square or portrait crops fix the width; with
            // targetSize 300, 600x400 becomes 450x300 and 400x800 becomes 300x600, and the sizes
            // are truncated to int.
            if (oldWidth > oldHeight) {
                scaledHeight = targetSize;
                scaledWidth = oldWidth / oldHeight * scaledHeight;
            } else {
                scaledWidth = targetSize;
                scaledHeight = oldHeight / oldWidth * scaledWidth;

            }
            // filter false scales without bilinear filtering.
            Bitmap resized = Bitmap.createScaledBitmap(b, (int) scaledWidth, (int) scaledHeight, false);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 does not change the output.
            resized.compress(Bitmap.CompressFormat.PNG, 100, out);
            final byte[] data =  out.toByteArray();
            // data is final so the lambda can capture it.
            RunnableHelper.runSafely(() -> saveCroppedImage(data));

        } catch (Exception e) {
            Debugging.logException(e);
            getActivity().finish();
        }
    }



}

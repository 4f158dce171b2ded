// Stand-in for the image cropper's CropImageView async API (the served 1.0.1 lacks it): shows the picked image, crops it whole.
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

public class CropImageView extends ImageView {

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;

        CropResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnSetImageUriCompleteListener setImageListener;
    private OnCropImageCompleteListener cropListener;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        setImageListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        cropListener = listener;
    }

    public void setImageUriAsync(Uri uri) {
        // Decodes the whole image on the main looper. The library instead loads it on a background
        // task.
        handler.post(() -> {
            Exception error = null;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null)
                    throw new IllegalArgumentException("Cannot decode " + uri);
                setImageBitmap(bitmap);
            } catch (Exception e) {
                error = e;
            }
            if (setImageListener != null)
                setImageListener.onSetImageUriComplete(this, uri, error);
        });
    }

    // No caller sets an aspect ratio, so the crop window is the whole image.
    public void getCroppedImageAsync() {
        handler.post(() -> {
            // Hands back the shown bitmap itself, with no crop or resize. The library instead
            // crops to the crop window on a background task.
            Bitmap bitmap = getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) getDrawable()).getBitmap() : null;
            if (cropListener != null)
                cropListener.onCropImageComplete(this, new CropResult(bitmap));
        });
    }
}

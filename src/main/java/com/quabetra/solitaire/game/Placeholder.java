/*
 * Shows a rank-coded image on the game board and acts as a hit target for cards. The constructor
 * registers the view with the game board and calls setRank. setRank maps the code through
 * getResourceName and loadBitmap to an asset or a drawable, depending on the app edition.
 * containsPoint and overlapsCard test the view's rectangle, and placeAt sizes and moves it;
 * setStack attaches the owning stack.
 */
package com.quabetra.solitaire.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.ImageView;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.helper.BitmapHelper;

import java.io.IOException;

/**
 * The game board is using placeholders as targets for placing/stacking cards.
 */
public class Placeholder extends ImageView {

    private Stack stack;
    private int rank;

    public Placeholder(Context context, int rank) {
        super(context);
        setSoundEffectsEnabled(false);
        setRank(rank);
        QuabetraApp.getGameBoard().addPlaceholder(this);
    }

    // Returns the validated rank.
    public static int validRank(int rank) {
        // Ranks 1 to 13 come back unchanged and anything else becomes 0, including the codes 14 to
        // 17 that getResourceName knows. setRank treats 0 as "show no image".
        switch (rank) {
            case 1: return 1;
            case 2: return 2;
            case 3: return 3;
            case 4: return 4;
            case 5: return 5;
            case 6: return 6;
            case 7: return 7;
            case 8: return 8;
            case 9: return 9;
            case 10: return 10;
            case 11: return 11;
            case 12: return 12;
            case 13: return 13;
        }
        return 0;
    }

    // Returns the resource name used for the placeholder.
    private String getResourceName() {
        // Codes 1 to 13 are card ranks, with 1, 11, 12 and 13 spelled a, j, q and k; codes 14 to
        // 17 name extra images. Any other code yields the bare prefix.
        switch (rank) {
            case 1: return "placeholder_" + "a";
            case 2: return "placeholder_" + "2";
            case 3: return "placeholder_" + "3";
            case 4: return "placeholder_" + "4";
            case 5: return "placeholder_" + "5";
            case 6: return "placeholder_" + "6";
            case 7: return "placeholder_" + "7";
            case 8: return "placeholder_" + "8";
            case 9: return "placeholder_" + "9";
            case 10: return "placeholder_" + "10";
            case 11: return "placeholder_" + "j";
            case 12: return "placeholder_" + "q";
            case 13: return "placeholder_" + "k";
            case 14: return "placeholder_" + "r";
            case 15: return "placeholder_" + "x";
            case 16: return "placeholder_" + "redeal";
            case 17: return "placeholder_" + "blank";
        }
        return "placeholder_";
    }

    /**
     * Set the rank for this placeholder,
     * causing an image to be loaded and displayed.
     */
    public void setRank(int rank) {
        this.rank = rank;
        // Rank 0 clears the image. Other ranks load using the current card set from Preferences.
        if (rank == 0) {
            setImageBitmap(null);
        } else {
            int styleNumber = Preferences.getCardSet();
            loadBitmap(getContext(), styleNumber);
        }
    }

    // Checks whether or not this view's bounds contain the given absolute point.
    public boolean containsPoint(int x, int y) {
        int posX = (int)getX();
        int posY = (int)getY();
        Rect bounds = new Rect(posX, posY, posX + getWidth(), posY + getHeight());
        // Rect.contains treats the right and bottom edges as exclusive, so a point on them is
        // outside.
        return bounds.contains(x, y);
    }

    // Loads the bitmap.
    public void loadBitmap(Context context, int styleNumber) {
        String filename = getResourceName();
        // Card set 5 has its own image variants, selected by the suffix, e.g. placeholder_k_5.
        if (styleNumber == 5) {
            filename += "_5";
        }
        Bitmap bitmap = null;
        if (QuabetraApp.isFullVersion()) {
            // The asset folder follows the slot width: largePadding 60 gives
            // 63x94/placeholder_k.png and largePadding 80 gives 84x126/placeholder_k.png.
            String assetPath = (Constants.largePadding <= 63 ? "63x94/" : "84x126/") + filename + ".png";
            try {
                bitmap = BitmapHelper.getInstance().getPlainAssetImage(context, assetPath);
            } catch (IOException e) {
                Debugging.logError("Placeholder", "Invalid card resource, filename=" + filename);
            }
        } else {
            // Otherwise, we load the embedded drawables.
            int resId = getResources().getIdentifier(filename, "drawable", context.getPackageName());
            // getIdentifier returns 0 when no drawable has that name, so that case is logged and
            // skipped.
            if (resId == 0) {
                Debugging.logError("Placeholder","Invalid card resource, filename=" + filename);
            } else {
                bitmap = BitmapHelper.getInstance().getPlainResourceImage(context, resId);
            }
        }
        // A failed load keeps the bitmap already shown instead of clearing it.
        if (bitmap != null) {
            setImageBitmap(bitmap);
        }
    }

    // Checks whether or not this view's bounds overlap bounds of the given card.
    public boolean overlapsCard(Card card) {
        int x = (int)card.getX();
        int y = (int)card.getY();
        Rect otherRect = new Rect(x, y, x + card.getWidth(), y + card.getHeight());
        x = (int)getX();
        y = (int)getY();
        Rect thisRect = new Rect(x, y, x + getWidth(), y + getHeight());
        // Rect.intersect needs a real overlap, so rectangles that only touch at an edge return
        // false.
        return thisRect.intersect(otherRect);
    }

    // Positions the placeholder at given absolute coordinates.
    public void placeAt(int x, int y) {
        // Needs layout params already set, as they are once the view is in a parent. The size is
        // one card slot: largePadding wide and extraLargePadding tall.
        getLayoutParams().width = Constants.largePadding;
        getLayoutParams().height = Constants.extraLargePadding;
        setX(x);
        setY(y);
        requestLayout();
    }

    // Returns the stack of this placeholder.
    public Stack getStack() {
        return stack;
    }

    // Sets the stack of this placeholder.
    public void setStack(Stack stack) {
        this.stack = stack;
    }
}

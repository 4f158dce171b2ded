/*
 * A card as a View that draws its face or back bitmap at a fixed size and moves by animating its X
 * and Y. Cards are chained through nextCard, so a loop starting from one card walks every card
 * lying on it. Each flip, slide and shake calls QuabetraApp.beginBusy before it starts and endBusy
 * when it ends. While Game.isUndoing is set, flips and moves finish at once without animation.
 */
package com.quabetra.solitaire.game;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.view.View;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.helper.AnimationUtils;
import com.quabetra.solitaire.helper.BitmapHelper;
import com.quabetra.solitaire.helper.Ease;
import com.quabetra.solitaire.helper.EasingInterpolator;

import java.io.IOException;

/**
 * A card on the board. Suits: 1 spades, 2 clubs, 3 diamonds, 4 hearts; ranks 1 (ace) to 13.
 * nextCard is the card lying on this one in its stack. Each animation is a busy period of
 * QuabetraApp.
 */
public class Card extends View {

    public static final int SHOWN = 1;
    public static final int HIDDEN = 2;

    public int rank;
    public int suit;
    /**
     * Every card starts face down until setFaceState or a flip shows it.
     */
    public int faceState = HIDDEN;
    public Card nextCard;
    public Stack stack;

    /**
     * Read only by getDescriptionOfCard.
     */
    private int id;
    private Bitmap faceImage;
    private boolean highlighted;
    /**
     * False until the first moveTo or slide, so the first placement jumps instead of sliding in
     * from the view's initial position.
     */
    private boolean placed;
    private boolean didMove;
    /**
     * The slide in progress, or null. It is kept so that a new move or a jump can cancel it.
     */
    private Animator moveAnimator;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private static final PorterDuffColorFilter HIGHLIGHT =
            new PorterDuffColorFilter(Color.argb(96, 255, 220, 0), PorterDuff.Mode.SRC_ATOP);

    /**
     * A card set below 1 loads no image (a card only counted, never shown).
     */
    public Card(Context context, int rank, int suit, int cardSet) {
        super(context);
        this.rank = rank;
        this.suit = suit;
        setSoundEffectsEnabled(false);
        // With a set above 0 the face image loads now. Otherwise faceImage stays null, and onDraw
        // draws nothing while the card is face up.
        if (cardSet > 0) refresh(context, cardSet);
    }

    public void setID(int id) {
        this.id = id;
    }

    public void refresh(Context context, int cardSet) {
        // For set 2 and the queen of hearts, this is "cards/2/4_12.png".
        String fileName = "cards/" + cardSet + "/" + suit + "_" + rank + ".png";
        try {
            faceImage = BitmapHelper.getInstance().getScaledAssetImage(context, fileName);
        } catch (IOException e) {
            // On a failed load, the previous face image, if any, is kept.
            Debugging.logError("Card", "Invalid card resource, filename=" + fileName);
        }
        invalidate();
    }

    public String getDescriptionOfCard() {
        return "card " + id + " (rank=" + rank + ", suit=" + suit + ", face=" + faceState + ")";
    }

    public String toXml() {
        // For example, <card suit="4" rank="12" face="1"/> for a face-up queen of hearts.
        return "<card suit=\"" + suit + "\" rank=\"" + rank + "\" face=\"" + faceState + "\"/>";
    }

    public void setStack(Stack stack) {
        this.stack = stack;
    }

    public void setDidMove(boolean didMove) {
        this.didMove = didMove;
    }

    public boolean isSameSuitAs(Card card) {
        return card != null && suit == card.suit;
    }

    // Spades and clubs are black, diamonds and hearts red.
    public boolean isSameColor(Card card) {
        // Suits 1 and 2 fall below 3, so a club and a spade match, while a club and a heart do
        // not.
        return card != null && (suit < 3) == (card.suit < 3);
    }

    public boolean isOppositeColorOf(Card card) {
        return card != null && (suit < 3) != (card.suit < 3);
    }

    public boolean isSameRank(Card card) {
        return card != null && rank == card.rank;
    }

    public boolean isSameAs(Card card) {
        return isSameRank(card) && suit == card.suit;
    }

    public boolean isOneRankAbove(Card card) {
        // Strict: a king is not one rank below an ace here, unlike in isNextInSequence.
        return card != null && rank == card.rank + 1;
    }

    // One rank above, with the ace following the king.
    public boolean isNextInSequence(Card card) {
        // rank % 13 + 1 maps 13 to 1 and every other rank to the one above: rank 1 comes next
        // after 13, and rank 6 after 5.
        return card != null && rank == card.rank % 13 + 1;
    }

    // Matches on rank and suit (Stack.findCard finds a card by them).
    public boolean is(int rank, int suit) {
        return this.rank == rank && this.suit == suit;
    }

    public boolean isTouched(int x, int y) {
        // Uses the position including translation, in the parent's coordinates, with the view's
        // unscaled size.
        return getBounds().contains(x, y);
    }

    public boolean overlaps(Card card) {
        // Both rectangles are freshly made, so intersect changing its receiver leaves the cards
        // untouched.
        return getBounds().intersect(card.getBounds());
    }

    private Rect getBounds() {
        int x = (int) getX();
        int y = (int) getY();
        return new Rect(x, y, x + getWidth(), y + getHeight());
    }

    /**
     * Cards lying on this one, not counting this one.
     */
    public int countFollowingCards() {
        int count = 0;
        // With two cards lying on this one, the result is 2.
        for (Card c = nextCard; c != null; c = c.nextCard) count++;
        return count;
    }

    public void highlight() {
        highlighted = true;
        invalidate();
    }

    public void unhighlight() {
        highlighted = false;
        invalidate();
    }

    public void lift() {
        setScaleX(1.1f);
        // Only this card grows; deselect undoes it.
        setScaleY(1.1f);
    }

    /**
     * Ends the selection of this card and of the cards lying on it.
     */
    public void deselect() {
        setScaleX(1f);
        setScaleY(1f);
        // The scale is reset on this card only, while the highlight is removed from it and from
        // every card lying on it.
        for (Card c = this; c != null; c = c.nextCard) c.unhighlight();
    }

    public void setFaceState(int faceState) {
        this.faceState = faceState;
        invalidate();
    }

    public void flipRight(int faceState) {
        flipTo(faceState, 90f);
    }

    public void flipLeft(int faceState) {
        flipTo(faceState, -90f);
    }

    /**
     * Turns the card edge-on, shows the new face and turns it back. During an undo the face is set
     * at once.
     */
    private void flipTo(final int newFace, float angle) {
        // When the face is already right, there is no animation and no busy period.
        if (faceState == newFace) return;
        if (Game.isUndoing) {
            setFaceState(newFace);
            return;
        }
        // Repeating once in reverse turns the card to the angle and back again. The face changes
        // at the repeat, when the card is edge-on, and the whole flip lasts getDuration.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, View.ROTATION_Y, 0f, angle);
        animator.setDuration(getDuration() / 2);
        animator.setRepeatCount(1);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                setFaceState(newFace);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The face is set again here in case the animator was cancelled before it
                // repeated. The rotation is reset so a cancelled flip does not leave the card
                // turned.
                setFaceState(newFace);
                setRotationY(0f);
                QuabetraApp.endBusy();
            }
        });
        // Balanced by the endBusy in onAnimationEnd, which also runs when the animator is
        // cancelled.
        QuabetraApp.beginBusy();
        animator.start();
    }

    /**
     * Integer arithmetic: at card speed 50 the result is exactly DURATION.
     */
    private int getDuration() {
        // Card speed 0 to 100 gives 450 to 150 ms.
        return AnimationUtils.DURATION * (150 - Preferences.getCardSpeed()) / 100;
    }

    /**
     * Travel time in ms from here to (x, y): half the base time, plus an eighth of it per card
     * height of the way.
     */
    public int layerFor(int x, int y) {
        double distance = Math.hypot(x - getX(), y - getY());
        // With a base time of 300 ms and a distance of two card heights: 300 × (1 + 2/4) / 2 = 225
        // ms.
        return (int) (getDuration() * (1 + distance / Constants.extraLargePadding / 4) / 2);
    }

    /**
     * Jumps to (x, y) when the card is placed for the first time or during an undo, and slides
     * there otherwise.
     */
    public void moveTo(int x, int y) {
        if (!placed || Game.isUndoing) {
            // The running slide is cancelled first; otherwise it would keep pulling the card
            // toward its old target.
            if (moveAnimator != null) moveAnimator.cancel();
            setX(x);
            setY(y);
            placed = true;
        } else {
            animateTo(x, y);
        }
    }

    public void animateTo(int x, int y) {
        slideTo(x, y, layerFor(x, y));
    }

    public void slideTo(int x, int y, int duration) {
        // Set here too, so a card first positioned by a slide will slide again, not jump, on a
        // later moveTo.
        placed = true;
        Animator previous = moveAnimator;
        moveAnimator = null;
        // Compared after truncation, so a target within the same whole pixel starts no animator. A
        // running slide is still cancelled below.
        if (x != (int) getX() || y != (int) getY()) {
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this,
                    PropertyValuesHolder.ofFloat(View.X, x), PropertyValuesHolder.ofFloat(View.Y, y));
            animator.setDuration(Math.max(duration, 0));
            animator.setInterpolator(new EasingInterpolator(Ease.CUBIC_OUT));
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (moveAnimator == animation) moveAnimator = null;
                    QuabetraApp.endBusy();
                }
            });
            // The new animator is stored before the old one is cancelled. The old one's end
            // listener then finds another animator in moveAnimator, leaves it alone, and ends only
            // its own busy period.
            moveAnimator = animator;
            // Begun before the previous slide ends, so the board is never idle in between.
            QuabetraApp.beginBusy();
        }
        if (previous != null) previous.cancel();
        if (moveAnimator != null) moveAnimator.start();
    }

    /**
     * Slides the card's stack back into its places, after a drag the game did not take.
     */
    public void returnToStack() {
        // A card without a stack stays where it was dropped.
        if (stack != null) stack.setPosition(stack.position.x, stack.position.y, true);
    }

    /**
     * A short shake, when the illegal move animation is on.
     */
    public void indicateInvalidMove() {
        if (!Preferences.isIllegalMoveAnim()) return;
        float d = Constants.smallPadding;
        // Keyframes run from the current offset to one small padding left, one right, and back, so
        // the card ends where it started.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, View.TRANSLATION_X,
                getTranslationX(), getTranslationX() - d, getTranslationX() + d, getTranslationX());
        // Uses the fixed base duration, which the card speed setting does not change.
        animator.setDuration(AnimationUtils.DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                QuabetraApp.endBusy();
            }
        });
        QuabetraApp.beginBusy();
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs: every card measures largePadding wide and
        // extraLargePadding high.
        setMeasuredDimension(Constants.largePadding, Constants.extraLargePadding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Face-up cards draw their own image, and all others draw the shared back image. When the
        // image is missing, nothing is drawn.
        Bitmap bitmap = faceState == SHOWN ? faceImage : BitmapHelper.getInstance().getBackImage(getContext());
        if (bitmap == null) return;
        // SRC_ATOP tints only where the bitmap already has pixels, so its transparent parts stay
        // clear.
        paint.setColorFilter(highlighted ? HIGHLIGHT : null);
        // The bitmap is stretched to fill the view.
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), paint);
    }
}

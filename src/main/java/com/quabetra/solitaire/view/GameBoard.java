/*
 * Runs the play surface of the active game. Static sizing is pushed into Constants and the Stack
 * offsets for every board. Touch handling turns a short press into a tap and a longer movement
 * into a drag of a card and every card chained after it through nextCard. The win animation is
 * timed by runnables posted on the app handler. Touch state is set on ACTION_DOWN by findTouched
 * and used on ACTION_UP or ACTION_CANCEL; stopAnimations clears it from outside and removes any
 * posted win steps. interrupted records a win sequence whose stats could not show, and saveState
 * writes it to a Bundle.
 */
package com.quabetra.solitaire.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.activity.AbsBaseActivity;
import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.game.Card;
import com.quabetra.solitaire.game.Game;
import com.quabetra.solitaire.game.Placeholder;
import com.quabetra.solitaire.game.Stack;
import com.quabetra.solitaire.helper.CardAlphabet;
import com.quabetra.solitaire.helper.Letter;

import java.util.ArrayList;
import java.util.Random;

/**
 * Holds the cards and placeholders of the active game, placed by setX/setY, and turns touches
 * into moves: a tap calls Game.onStackTapped, a drag lifts the cards the game allows and drops them
 * where it accepts them.
 */
public class GameBoard extends RelativeLayout {

    /**
     * Static, so one setting applies to every board; each setter recomputes the shared card size
     * straight away.
     */
    private static double cardScale = 1.0;
    private static int columnCount = 7;

    /**
     * Set on ACTION_DOWN by findTouched. touchCard is null when the touch lands on an empty
     * placeholder, and touchStack is null when it lands off every pile.
     */
    private Stack touchStack;
    private Card touchCard;
    /**
     * Becomes true only after the finger moves past the game's tap sensitivity with a card the
     * game lets move; until then a lift counts as a tap.
     */
    private boolean dragging;
    /**
     * Records whether the last ACTION_DOWN hit a pile, and so decides for the whole gesture
     * whether the board consumes its events.
     */
    private boolean onPile;
    /**
     * downX and downY keep the press point for the tap distance test; lastX and lastY keep the
     * previous move point, so drags apply step-by-step deltas.
     */
    private float downX, downY, lastX, lastY;
    private boolean winAnimating;
    private boolean interrupted;
    /**
     * Kept as a single instance so that removeFromHandler can cancel exactly the runnable that was
     * posted.
     */
    private final Runnable endWinRunnable = this::endWinSequence;
    private Runnable nextWordRunnable;

    public GameBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setCardScale(double scale) {
        cardScale = scale;
        updateCardSize();
    }

    // Takes the game's column count (Game.getColumnCount).
    public static void setColumnCount(int columns) {
        columnCount = columns;
        updateCardSize();
    }

    // At scale 1, columnCount cards and their gaps fill the shorter screen side, with the two side
    // columns of the phone layouts beside them; cards are 2:3.
    private static void updateCardSize() {
        int side = Math.min(Utils.getScreenWidth(), Utils.getScreenHeight());
        int columns = Utils.isTablet() ? columnCount : columnCount + 2;
        // Example: with a 1080 px short side on a phone, 7 columns become 9; with a medium padding
        // of 10 the width is about (1080 - 10 × 10) / 9 ≈ 108 at scale 1, which makes the height
        // 162.
        Constants.largePadding = (int) ((side - (columns + 1) * Constants.mediumPadding) / columns * cardScale);
        Constants.extraLargePadding = Constants.largePadding * 3 / 2;
        // The face-up offset is a quarter of the card height and the face-down offset an eighth,
        // e.g. 40 and 20 for a height of 162, so face-down cards overlap more.
        Stack.defaultShownOffsetY = Constants.extraLargePadding / 4;
        Stack.defaultHiddenOffsetY = Constants.extraLargePadding / 8;
    }

    // The sub-toolbar covers the bottom of the board.
    public int getBoardHeight() {
        return getHeight() - QuabetraApp.getCardMoveCount();
    }

    public void addPlaceholder(Placeholder placeholder) {
        // Placeholders take exactly the card size, so they line up under the cards of their stack.
        addView(placeholder, new LayoutParams(Constants.largePadding, Constants.extraLargePadding));
    }

    public boolean isDragging() {
        return dragging;
    }

    public boolean isAnimating() {
        // Also true while the app reports itself busy, not only during the win animation.
        return winAnimating || QuabetraApp.isBusy();
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    public void clearInterrupted() {
        interrupted = false;
    }

    public void saveState(Bundle state) {
        state.putBoolean("boardInterrupted", interrupted);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Layout errors during a size change are logged, not thrown.
        try {
            Game game = GameCache.getInstance().getActiveGame();
            if (game != null)
                game.applyLayout(false);
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Every touch is intercepted, so cards and placeholders never receive events themselves;
        // hit-testing is done by findTouched.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Game game = GameCache.getInstance().getActiveGame();
        // While the win animation runs, touches are consumed without any handling.
        if (game == null || winAnimating)
            return true;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                findTouched((int) x, (int) y);
                onPile = touchStack != null;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag starts once, when a card was hit, the finger is farther than the tap
                // sensitivity from the press point, and the game lets that card move. With a
                // sensitivity of 10, an offset of (6, 8) is exactly 10 and does not start a drag,
                // while (6, 9) at about 10.8 does.
                if (!dragging && touchCard != null
                        && Math.hypot(x - downX, y - downY) > game.getTapSensitivity()
                        && game.canMoveCard(touchCard)) {
                    dragging = true;
                    // The touched card and every card after it are raised above the others, so
                    // they draw on top while dragged.
                    for (Card c = touchCard; c != null; c = c.nextCard)
                        c.bringToFront();
                }
                if (dragging) {
                    // Each move shifts the dragged cards by the change since the last event, which
                    // keeps their offsets from the finger.
                    for (Card c = touchCard; c != null; c = c.nextCard) {
                        c.setX(c.getX() + x - lastX);
                        c.setY(c.getY() + y - lastY);
                    }
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap needs the lift point within tap sensitivity of the press. A lift farther
                // away with no drag started, for instance because the card could not move, does
                // nothing.
                if (dragging)
                    dropCards(game);
                else if (touchStack != null && Math.hypot(x - downX, y - downY) <= game.getTapSensitivity())
                    game.onStackTapped(touchStack, touchCard);
                dragging = false;
                touchStack = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging)
                    touchCard.returnToStack();
                dragging = false;
                touchStack = null;
                break;
        }
        // Touches off every pile are left to the view, so the board's long click still works.
        return onPile || super.onTouchEvent(event);
    }

    // The topmost face-up card under the point, else the placeholder under it (with no card).
    private void findTouched(int x, int y) {
        touchStack = null;
        touchCard = null;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Placeholder) {
                Placeholder placeholder = (Placeholder) getChildAt(i);
                Stack stack = placeholder.getStack();
                Card card = stack.findCardAt(x, y);
                // Among overlapping cards, the one with the higher child index wins because it
                // draws on top. A placeholder is taken only while no card has been found, and a
                // card found later still replaces it.
                if (card != null && (touchCard == null || indexOfChild(card) > indexOfChild(touchCard))) {
                    touchCard = card;
                    touchStack = stack;
                } else if (touchCard == null && touchStack == null && placeholder.containsPoint(x, y)) {
                    touchStack = stack;
                }
            }
        }
    }

    /**
     * Offers the dragged cards to each other stack in child order. The first stack that accepts
     * them and that the game allows receives them.
     */
    private void dropCards(Game game) {
        Stack from = touchCard.stack;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Placeholder) {
                Stack stack = ((Placeholder) getChildAt(i)).getStack();
                if (stack != from && stack.acceptsCard(touchCard)
                        && game.canDropCard(touchCard, stack)) {
                    game.dropCard(touchCard, stack);
                    break;
                }
            }
        }
        // Decided by the card's stack rather than by the loop, so the cards go back whenever
        // dropCard did not move them.
        if (touchCard.stack == from)
            touchCard.returnToStack();
    }

    /**
     * Ends a drag and any win animation; an interrupted win animation leaves isInterrupted set,
     * so the winning stats show on return.
     */
    public void stopAnimations() {
        if (dragging)
            touchCard.returnToStack();
        dragging = false;
        touchStack = null;
        if (winAnimating) {
            // The posted steps are removed first, so endWinSequence or the second word cannot run
            // after the cancel.
            QuabetraApp.removeFromHandler(endWinRunnable);
            QuabetraApp.removeFromHandler(nextWordRunnable);
            for (Card card : getCards())
                card.animate().cancel();
            winAnimating = false;
            interrupted = true;
        }
    }

    /**
     * Animation 2 spells the next pair of card words from the app config, one word after the
     * other; any other id (or no words) lets the cards fall off the board.
     */
    public void startWinAnimation(int animationId) {
        winAnimating = true;
        final ArrayList<Card> cards = getCards();
        String[] words = Utils.getPreferenceString("cardWords", "").split(",");
        if (animationId == 2 && !words[0].isEmpty()) {
            // The saved index advances and wraps, so each win spells the next pair. For example,
            // with 3 pairs and a saved index of 4, pair 1 is used and 2 is saved.
            int index = Utils.getIntPreference("cardWordsIndex", 0) % words.length;
            Utils.saveIntPreference("cardWordsIndex", (index + 1) % words.length);
            // An entry without a | spells the same word twice, since its last element is then also
            // its first.
            final String[] pair = words[index].split("\\|");
            spellWord(pair[0], cards);
            nextWordRunnable = () -> spellWord(pair[pair.length - 1], cards);
            // The second word starts 3 s in, and the sequence ends 6 s in.
            QuabetraApp.postDelayed(nextWordRunnable, 3000);
            QuabetraApp.postDelayed(endWinRunnable, 6000);
        } else {
            Random random = new Random();
            for (int i = 0; i < cards.size(); i++) {
                // Each card falls to the bottom edge at a random x across the width, turning
                // between -360 and 360 degrees. Each card starts 40 ms after the one before it.
                cards.get(i).animate().x(random.nextInt(getWidth() + 1)).y(getHeight())
                        .rotation(random.nextInt(721) - 360).setStartDelay(i * 40L).setDuration(1000);
            }
            // With 52 cards, the last one starts at 2040 ms and lands at 3040 ms, and the sequence
            // ends at 52 × 40 + 1200 = 3280 ms.
            QuabetraApp.postDelayed(endWinRunnable, cards.size() * 40 + 1200);
        }
    }

    // Cards go to the points of each glyph, centred on the board; cards left over fade out.
    private void spellWord(String word, ArrayList<Card> cards) {
        word = word.toUpperCase();
        float w = Constants.largePadding;
        float h = Constants.extraLargePadding;
        CardAlphabet.buildGlyphs(w, h);
        // Glyphs are first built at full card size to measure the word, then rebuilt at a scale
        // that fits the board's width; the scale never exceeds 1. For example, a width of 1000 and
        // 5 letters of spaceWidth 250 give a scale of 0.8.
        float scale = Math.min(1f, getWidth() / (word.length() * CardAlphabet.spaceWidth));
        CardAlphabet.buildGlyphs(w * scale, h * scale);
        float left = (getWidth() - word.length() * CardAlphabet.spaceWidth) / 2;
        float top = (getHeight() - CardAlphabet.spaceHeight) / 2;
        int n = 0;
        for (int i = 0; i < word.length(); i++) {
            Letter letter = (Letter) CardAlphabet.glyphs.get(word.substring(i, i + 1));
            // Cards are used in child order, one per glyph point. A character with no glyph draws
            // nothing but still takes its letter slot, and spelling stops when the cards run out.
            for (int p = 0; letter != null && p < letter.pointCount && n < cards.size(); p++, n++) {
                // Subtracting half the card size puts each card's centre on its point. Alpha 1
                // brings back cards that an earlier word faded out.
                cards.get(n).animate().alpha(1).scaleX(scale).scaleY(scale)
                        .x(left + i * CardAlphabet.spaceWidth + letter.getOutlinePoint(p) - w / 2)
                        .y(top + letter.getAltOutlinePoint(p) - h / 2)
                        .rotation((float) Math.toDegrees(letter.getAngle(p)))
                        .setStartDelay(n * 20L).setDuration(500);
            }
        }
        for (; n < cards.size(); n++)
            cards.get(n).animate().alpha(0).setStartDelay(0).setDuration(300);
    }

    /**
     * Shows the winning stats, or, while they cannot show (the screen is paused), marks the win
     * sequence interrupted so MainActivity shows them on resume.
     */
    public void endWinSequence() {
        // Cleared first, so the board takes touches again whether or not the stats can show.
        winAnimating = false;
        if (QuabetraApp.isWinningStatsEnabled())
            QuabetraApp.showWinningStats((AbsBaseActivity) getContext());
        else
            interrupted = true;
    }

    /**
     * Returns the cards in child order, which is their drawing order; bringToFront during drags
     * changes it.
     */
    private ArrayList<Card> getCards() {
        ArrayList<Card> cards = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Card)
                cards.add((Card) child);
        }
        return cards;
    }
}

package com.quabetra.solitaire.data;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.game.Card;
import com.quabetra.solitaire.game.Game;
import com.quabetra.solitaire.game.Stack;
import com.quabetra.solitaire.helper.AnimationCompleteListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plays back a stored sequence of winning moves on a Game, one move per animation completion. It
 * is Parcelable, but the Game is not parceled with it.
 */
public class WinningMoves implements Parcelable, AnimationCompleteListener {
    private static final Object LOCK = new Object();

    /**
     * Parsed moves in playback order. Entries encoded as exactly "UN" are dropped while parsing.
     */
    private final ArrayList moves = new ArrayList();
    /**
     * Index of the next move to play. After nextMove() the move just taken is at currentIndex - 1.
     */
    private int currentIndex;
    private final int totalMoves;
    private PlaybackSpeed playbackSpeed = PlaybackSpeed.SPEED1X;
    private boolean playing;
    private Game activeGame;
    /**
     * Guarded by LOCK and not parceled. Each completed animation consumes one pending request.
     */
    private int moveRequests; // number of playback steps requested
    private final Runnable playbackRunnable = this::doNextMove;

    /**
     * Build the list of moves from encoded move strings
     *
     * @param moves encoded move strings
     */
    public WinningMoves(ArrayList moves) {
        for (Object encodedMove : moves) {
            Move move = createMove((String) encodedMove);
            if (move != null) {
                this.moves.add(move);
            }
        }
        // Counts parsed moves only. For example, 5 strings with one "UN" give totalMoves 4, so
        // progress never counts skipped entries.
        totalMoves = this.moves.size();
        currentIndex = 0;

        if (Debugging.isLoggable(5) && totalMoves > 0) {
            for (Object move : this.moves) {
                Debugging.logDebug("WinningMoves", move.toString());
            }
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side alone
     * corrupts the restore. activeGame and moveRequests are not restored, so setActiveGame must
     * be called before playback.
     */
    private WinningMoves(Parcel in) {
        currentIndex = in.readInt();
        // Taken from the parcel rather than recomputed from the moves read below.
        totalMoves = in.readInt();
        // Relies on enum ordinals, so reordering PlaybackSpeed breaks restoring saved state.
        playbackSpeed = PlaybackSpeed.values()[in.readInt()];
        playing = in.readByte() != 0;

        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String encodedMove = in.readString();
            Move move = createMove(encodedMove);
            if (move != null) {
                moves.add(move);
            }
        }
        Debugging.logDebug("WinningMoves", "WinningMoves(Parcel in), curIndex=" + currentIndex);
    }

    /**
     * Create an object of the correct subclass of Move based on the contents
     * of the encoded move string
     *
     * @param encodedMove encoded move string
     * @return Move object created, or null if the move is skipped
     */
    private Move createMove(String encodedMove) {
        Move move;
        // Only the exact string "UN" is skipped; other "UN..." strings reach the prefix checks.
        // Those run in order, so the first matching prefix decides the subclass. A null string
        // throws at startsWith.
        if ("UN".equals(encodedMove)) {
            return null;
        }
        // Instantiate the appropriate subclass of Move
        if (encodedMove.startsWith("RD")) {
            move = new RedealMove(encodedMove);
        } else if (encodedMove.startsWith("UNSK2")) {
            move = new UnstackMove2(encodedMove);
        } else if (encodedMove.startsWith("UNSK")) {
            move = new UnstackMove(encodedMove);
        } else {
            move = new Move(encodedMove);
        }
        return move;
    }

    /**
     * Callback invoked when an animation completes. While playing, or while
     * single moves are requested, the next move is posted.
     */
    @Override
    public void onAnimationComplete() {
        synchronized (LOCK) {
            // With neither playback running nor steps pending, the callback does nothing.
            if (playing || moveRequests > 0) {
                Debugging.logDebug("WinningMoves", "onAnimationComplete(), moveRequested=" + moveRequests);
                // post instead of a direct call, to avoid stack growth
                QuabetraApp.post(playbackRunnable);

                // Decrement if greater than 0
                if (moveRequests > 0) {
                    // Consumes one pending request for the step just posted.
                    moveRequests--;
                }
                // never let the count go below zero
                if (moveRequests < 0) {
                    moveRequests = 0;
                }
                // Stops listening once nothing more is wanted; the step already posted still runs.
                if (!playing && moveRequests == 0) {
                    Debugging.logDebug("WinningMoves", "onAnimationComplete(), !mIsPlaying && moveRequested == 0");
                    QuabetraApp.removeAnimationCompleteListener(this);
                }
            }
        }
    }

    /**
     * Perform the next move in the playback
     */
    private void doNextMove() {
        Debugging.logDebug("WinningMoves", "doNextMove()");

        // Without setActiveGame each step only logs.
        if (activeGame == null) {
            Debugging.logError("WinningMoves", "doNextMove(), mActiveGame == null");
            return;
        }
        try {
            Move move = nextMove();
            if (move != null) {
                Debugging.logDebug("WinningMoves", "doNextMove move=" + move + ", index:" + (currentIndex - 1));
            }
            // Registered before the move starts, so the completion of this move's animation
            // triggers the next step.
            QuabetraApp.addAnimationCompleteListener(this);       // callback invoked by animation manager on animation complete

            if (move instanceof RedealMove) {           // redeal cards from the Stock stack

                // A redeal happens only when this stack is empty. Otherwise it is reported, the
                // index stays advanced and playing is left unchanged.
                Stack stack = activeGame.findStackById((move).destStack);
                if (stack.isEmpty()) {
                    activeGame.onStackTapped(stack, null);
                } else {
                    Debugging.logError("WinningMoves", "Stock stack is not empty, cannot redeal, index:" + (currentIndex - 1));
                    reportRedealFailure(move);
                }

            } else if (move instanceof UnstackMove) {
                Stack sourceStack = activeGame.findStackById(move.sourceStack);
                Stack destStack = activeGame.findStackById(move.destStack);
                Card card = sourceStack.findCard(move.rank, move.suit);
                if (card == null) {
                    handleMoveFailure(sourceStack, destStack, move);
                    // Returning here skips the progress broadcast for this move.
                    return;
                } else {
                    // With no covering cards the card and everything above it move from its own
                    // index; otherwise the single card goes to onStackTapped.
                    if (((UnstackMove) move).numCoveringCards == 0) {
                        activeGame.moveCardSequence(card, destStack, card.faceState, false);
                    } else {
                        activeGame.onStackTapped(sourceStack, card);
                    }
                }

            } else if (move != null) {
                // Moves between waste and wasteFan are skipped; play the next move instead
                if (activeGame.hasWasteFan() && activeGame.isWasteFanTransfer(move.sourceStack, move.destStack)) {
                    // The recursive call advances at once, and each consecutive skipped move adds
                    // one stack frame.
                    Debugging.logError("WinningMoves", "doNextMove(), moving cards between waste and wasteFan");
                    doNextMove();
                    return;
                }

                Stack sourceStack = activeGame.findStackById(move.sourceStack);
                Stack destStack = activeGame.findStackById(move.destStack);

                // Only "T" moves cards. "B" is only logged, and any other label moves nothing, but
                // progress is still broadcast.
                if ("T".equals(move.label)) {
                    Card card = sourceStack.findCard(move.rank, move.suit);
                    if (card == null) {
                        handleMoveFailure(sourceStack, destStack, move);
                        return;
                    } else {
                        Utils.playSound(R.raw.move_card);
                        activeGame.moveCardSequence(card, destStack, move.cardFace, true);
                    }
                } else if ("B".equals(move.label)) {
                    Debugging.logError("WinningMoves", "Found a card with a stackPosition of B-BOTTOM");
                }
            }
            // currentIndex equals the moves taken so far, e.g. progress 3 of 40 after the third
            // move. The broadcast is limited to this app's package.
            if (move != null) {
                Intent intent = new Intent("com.quabetra.solitaire.winningmoves.progress");
                intent.putExtra("progress", currentIndex);
                intent.putExtra("maxvalue", totalMoves);
                intent.setPackage(QuabetraApp.getAppContext().getPackageName());
                QuabetraApp.getAppContext().sendBroadcast(intent);
            } else {
                // allow this to unregister for move completion callbacks
                playing = false;
            }
        } catch (Exception ex) {
            // Logged and swallowed; currentIndex has already advanced, so the failing move is not
            // retried.
            Debugging.logException(ex);
        }
    }

    /**
     * The card of the move could not be found in its source stack; try the
     * waste or wasteFan stack instead, otherwise report the failure and stop playing
     *
     * @param sourceStack sourceStack from move
     * @param destStack   destStack from move
     * @param move        Move to make
     */
    private void handleMoveFailure(Stack sourceStack, Stack destStack, Move move) {
        Debugging.logError("WinningMoves", "handleDoMoveFailure()");
        if (activeGame.isWasteStack(sourceStack.stackId) && activeGame.hasWasteFan()) {
            Debugging.logError("WinningMoves", "doNextMove(), card not found in waste stack, trying wasteFan");
            // The stacks with ids getWasteFanStackId() and getWasteStackId() serve as the alternate
            // source, each tried only from the other.
            Stack wasteFanStack = activeGame.findStackById((activeGame.getWasteFanStackId()));
            Card card = wasteFanStack.findCard(move.rank, move.suit);
            if (card == null) {
                Debugging.logError("WinningMoves", "doNextMove(), FAILED to find card in wasteFan");
                reportMoveNotFound(move);
            } else {
                Utils.playSound(R.raw.move_card);
                activeGame.moveCardSequence(card, destStack, move.cardFace, true);
                // Success returns before playing is cleared, so playback goes on.
                return;
            }
        } else if (sourceStack.stackId == activeGame.getWasteFanStackId()) {
            Debugging.logError("WinningMoves", "doNextMove(), card not found in wasteFan stack, trying waste");
            Stack wasteStack = activeGame.findStackById(activeGame.getWasteStackId());
            Card card = wasteStack.findCard(move.rank, move.suit);
            if (card == null) {
                Debugging.logError("WinningMoves", "doNextMove(), FAILED to find card in wasteFan");
                reportMoveNotFound(move);
            } else {
                Utils.playSound(R.raw.move_card);
                activeGame.moveCardSequence(card, destStack, move.cardFace, true);
                return;
            }
        } else {
            Debugging.logError("WinningMoves", "doNextMove(), FAILED to find card in stack");
            activeGame.locateCard(move.rank, move.suit, move.describe());
            reportMoveNotFound(move);
        }
        // Reached only when every lookup failed. Playback stops, and the index stays past the
        // failed move.
        playing = false;
    }

    /**
     * Return the next move and advance to it, or null when there are no more moves
     */
    private Move nextMove() {
        Move move = null;
        // Never advances past moves.size(); at the end it keeps returning null.
        if (currentIndex < moves.size()) {
            move = (Move) moves.get(currentIndex);
            currentIndex++;
        }
        return move;
    }

    /**
     * Apply the active game's deal pattern to the suits of all moves
     */
    private void initializeAllowedSuits() {
        Debugging.logDebug("WinningMoves", "initializeAllowedSuits()");
        int[] dealPattern = activeGame.getDealPattern();

        // A null pattern leaves suits as parsed. remapSuit runs on every call to setActiveGame.
        if (dealPattern != null) {
            for (Object move : this.moves) {
                ((Move) move).remapSuit(dealPattern);
            }
        }
    }

    /**
     * Report a move whose card could not be found
     *
     * @param move the failed move
     */
    private void reportMoveNotFound(Move move) {
        HashMap jumpList = new HashMap();
        jumpList.put("game", activeGame.getTitle());
        jumpList.put("move", move.toString());
        // nextMove has already advanced, so currentIndex - 1 is the failed move.
        jumpList.put("index", Integer.toString(currentIndex - 1));
        jumpList.put("desc", "Failed to find card");
        jumpList.put("dealId", Integer.toString(activeGame.getDeck().getDealId()));
        QuabetraApp.logAnalyticsEvent("how2WinMoveFailed", jumpList);
    }

    private void reportRedealFailure(Move move) {
        HashMap jumpList = new HashMap();
        jumpList.put("game", activeGame.getTitle());
        jumpList.put("move", move.toString());
        jumpList.put("index", Integer.toString(currentIndex - 1));
        jumpList.put("desc", "Stack is not empty, cannot redeal");
        jumpList.put("dealId", Integer.toString(activeGame.getDeck().getDealId()));
        QuabetraApp.logAnalyticsEvent("how2WinMoveFailed", jumpList);
    }

    /**
     * Stop playback, if it is playing
     */
    public void stopPlayback() {
        // Unlike pausePlayback, runs even when not playing, also cancelling a step posted by
        // requestMove.
        QuabetraApp.removeAnimationCompleteListener(this);
        QuabetraApp.removeFromHandler(playbackRunnable);
        playing = false;
    }

    /**
     * Return the index of the next move to play back
     *
     * @return index
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Return total number of moves for this winning game
     *
     * @return total move count
     */
    public int getTotalMoves() {
        return totalMoves;
    }

    /**
     * Return the current playback speed
     *
     * @return playbackSpeed
     */
    public PlaybackSpeed getPlaybackSpeed() {
        return playbackSpeed;
    }

    /**
     * Return whether or not playback is in progress
     *
     * @return if true, playing in progress
     */
    public boolean isPlaying() {
        return playing;
    }

    /**
     * Pause the playback and unregister from move completion events
     */
    public void pausePlayback() {
        Debugging.logDebug("WinningMoves", "pause()");
        if (!playing) {
            Debugging.logDebug("WinningMoves", "pause(), already paused");
        } else {
            playing = false;
            // unregister this to stop playing winning moves
            QuabetraApp.removeAnimationCompleteListener(this);
            QuabetraApp.removeFromHandler(playbackRunnable);
        }
    }

    /**
     * Resume (or start for the first time) playing the sequence of
     * winning moves; the first move is performed directly
     */
    public void resumePlayback() {
        Debugging.logDebug("WinningMoves", "resume()");

        if (playing) {
            Debugging.logDebug("WinningMoves", "resume(), already playing");
        } else {
            playing = true;
            // The first step runs directly on the caller's thread; later ones are posted from
            // onAnimationComplete.
            doNextMove();
        }
    }

    /**
     * Perform a single step of playback
     */
    public void requestMove() {
        // The card speed of 65 is stored as a preference, so later playback keeps it until a
        // setSpeed method runs.
        synchronized (LOCK) {
            Debugging.logDebug("WinningMoves", "requestMove()");
            // use a fixed card speed for single steps
            Preferences.setCardSpeed(65);

            // Busy requests are only counted, then posted from onAnimationComplete, one per
            // completed animation.
            if (QuabetraApp.isBusy()) {
                //increase the number of requests for execution at next opportunity
                moveRequests++;
            } else {
                // post to the handler to avoid growing the stack with each move
                QuabetraApp.post(playbackRunnable);
            }
        }
    }

    /**
     * Reset playback to the beginning
     */
    public void resetPlayback() {
        Debugging.logDebug("WinningMoves", "reset()");
        // Resets index, pending steps and playing flag, then announces progress 0.
        currentIndex = 0;
        moveRequests = 0;
        playing = false;
        Utils.playSound(R.raw.game_restarted);

        Intent intent = new Intent("com.quabetra.solitaire.winningmoves.progress");
        intent.putExtra("progress", currentIndex);
        intent.putExtra("maxvalue", totalMoves);
        intent.setPackage(QuabetraApp.getAppContext().getPackageName());
        QuabetraApp.getAppContext().sendBroadcast(intent);
    }

    /**
     * Set the game the winning moves are played on
     *
     * @param game    Game active game
     */
    public void setActiveGame(Game game) {
        // game must not be null, since toString is called on it first.
        Debugging.logDebug("WinningMoves", "setActiveGame(), game=" + game.toString());
        activeGame = game;
        game.setHow2Win(true);
        initializeAllowedSuits();
    }

    /**
     * Set the playback speed to "1x"
     */
    public void setSpeed1X() {
        Debugging.logDebug("WinningMoves", "setSpeed1X()");
        playbackSpeed = PlaybackSpeed.SPEED1X;
        // Card speed per playback speed: 1x uses 50, 2x uses 75 and 3x uses 90; single steps use
        // 65.
        Preferences.setCardSpeed(50);
    }

    /**
     * Set the playback speed to "2x"
     */
    public void setSpeed2X() {
        Debugging.logDebug("WinningMoves", "setSpeed2X()");
        playbackSpeed = PlaybackSpeed.SPEED2X;
        Preferences.setCardSpeed(75);
    }

    /**
     * Set the playback speed to "3x"
     */
    public void setSpeed3X() {
        Debugging.logDebug("WinningMoves", "setSpeed3X()");
        playbackSpeed = PlaybackSpeed.SPEED3X;
        Preferences.setCardSpeed(90);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match WinningMoves(Parcel).
        dest.writeInt(currentIndex);
        dest.writeInt(totalMoves);
        dest.writeInt(playbackSpeed.ordinal());
        dest.writeByte((byte) (playing ? 1 : 0));
        dest.writeInt(moves.size());
        // Moves are written in encoded form and re-parsed on restore.
        for (Object move : moves) {
            ((Move) move).writeEncodedMove(dest);
        }
    }

    public static final Creator<WinningMoves> CREATOR = new Creator<WinningMoves>() {
        @Override
        public WinningMoves createFromParcel(Parcel in) {
            return new WinningMoves(in);
        }

        @Override
        public WinningMoves[] newArray(int size) {
            return new WinningMoves[size];
        }
    };

    /**
     * Ordinals are parceled, so add new values only at the end.
     */
    public enum PlaybackSpeed {
        SPEED1X,
        SPEED2X,
        SPEED3X,
    }
}

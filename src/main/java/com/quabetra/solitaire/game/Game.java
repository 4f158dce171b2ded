/*
 * Models one solitaire deal: it holds the stacks, deck, score counters and timer, and subclasses
 * supply layout, rules and dealing through overridable hooks. Game state travels as XML:
 * serializeState writes a game element with the counters, the deck's variant text and each stack's
 * XML, saveGameState keeps that in a per-type preference, and restoreGame parses savedState back
 * through GameStateHandler, which rebuilds the deck and places cards onto stacks found by id. Undo
 * snapshots are the same XML strings, kept on undoStack, written to a per-type file as Base64
 * items on pause and read back in the constructor. Undo-stack and restore work synchronizes on one
 * lock. endGame closes a game once, records stats and analytics, then clears the saved game and
 * undo file; static tables map game type numbers to internal names, localized titles and back.
 */
package com.quabetra.solitaire.game;

import com.quabetra.solitaire.R;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.GameItem;
import com.quabetra.solitaire.data.GameListCache;
import com.quabetra.solitaire.data.MatchDeal;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.data.RandomDeal;
import com.quabetra.solitaire.data.SettingItem;
import com.quabetra.solitaire.data.SyncItem;
import com.quabetra.solitaire.data.SyncManager;
import com.quabetra.solitaire.data.WinningDeal;
import com.quabetra.solitaire.helper.AnimationCompleteListener;
import com.quabetra.solitaire.helper.RunnableHelper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class Game {

    /**
     * Monitor shared by pushUndoState, cancelUndo, writeUndoFile, loadUndos, deleteUndoFile, undo
     * and restoreGame, so the undo file writer and board changes take turns on undoStack and
     * savedState. Java monitors are reentrant, which lets undo call restoreGame while already
     * holding it.
     */
    private final Object lock = new Object();
    /**
     * Subclasses hand this to deal animations; when one completes, onDealComplete may broadcast
     * the deal-preview intent.
     */
    final AnimationCompleteListener dealCompleteListener = () -> onDealComplete();
    final ArrayList<Stack> tableauStacks;
    /**
     * Serialized snapshots from serializeState(true), newest on top; undo pops one into savedState
     * and restores it.
     */
    private final java.util.Stack<String> undoStack;
    final ArrayList<Stack> wasteStacks;
    /**
     * Cards currently highlighted as hints; clearCardHints unhighlights each one and empties the
     * list.
     */
    protected ArrayList<Card> cardHints;
    /**
     * Changes by 10 per waste score step and is the starting value of getTotalScore, which does
     * not include score.
     */
    protected int dealPoints;
    Deck deck;
    /**
     * Incremented by restartGame and charged at 50 points each in getRestartPenalty; only
     * replayGame sets it back to zero.
     */
    int restarts;
    /**
     * Incremented once per successful undo and charged at 5 points each in getUndoPenalty; also
     * marks a recorded result as having used undo.
     */
    int undoCount;
    /**
     * When true, undo snapshots, pause and resume, state saving, undo file deletion and endGame
     * recording are all skipped.
     */
    protected boolean isHow2Win;
    private String matchId;
    /**
     * XML that restoreGame parses; written by saveGameState and setMatch, read from preferences by
     * hasSavedState, and replaced by the popped snapshot in undo.
     */
    private String savedState;
    private boolean won = false;
    /**
     * Wall-clock time the current running interval began, or 0 while stopped; elapsedMillis holds
     * the time banked before that interval.
     */
    private long startMillis;
    private long elapsedMillis;
    private boolean paused;
    private boolean ended;
    protected int score;
    protected int moves;
    Card heldCard;
    ArrayList<Stack> stacks;
    /**
     * Next id given by createStack and createWasteFan, starting at 0 in creation order. Restored
     * XML finds stacks by these ids, so a layout must create its stacks in the same order every
     * time for a saved game to land on the right stacks.
     */
    int nextStackId;
    private GameItem gameItem;
    boolean tapToPlay;
    /**
     * Static, so shared by every game instance; set only for the duration of undo so card moves
     * skip flips, sounds, staggered delays and source auto-flips.
     */
    static boolean isUndoing;
    /**
     * posX and posY are where placeCard puts a card before animating it to its stack when a deal
     * delay is used.
     */
    int posX;
    int posY;
    /**
     * Set by restoreGame and read by GameStateHandler through getContext when a deck loads its
     * cards from Base64; null before the first restore.
     */
    private Context context;
    /**
     * endGame sends the game to the sync manager only while this is false and stats sync is
     * enabled.
     */
    private boolean synced;

    /**
     * Sets every counter and the clock to zero, clears the busy flag, then loads saved undo
     * snapshots for this game type from disk. loadUndos calls the abstract getGameType and
     * getLogTag from the base constructor, before any subclass field initializers run, so those
     * overrides must not depend on subclass fields.
     */
    public Game() {
        score = 0;
        dealPoints = 0;
        moves = 0;
        restarts = 0;
        undoCount = 0;
        tableauStacks = new ArrayList();
        wasteStacks = new ArrayList();
        stacks = new ArrayList();
        cardHints = new ArrayList();
        nextStackId = 0;
        startMillis = 0;
        elapsedMillis = 0;
        paused = false;
        ended = false;
        undoStack = new java.util.Stack<>();
        QuabetraApp.resetBusy();
        loadUndos();
    }

    /**
     * Returns true for types 0 through 49 inclusive and false for any other value, including
     * negatives.
     */
    public static boolean isKnownGameType(int gameType) {
        switch (gameType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
                return true;
        }
        return false;
    }

    /**
     * Lets the inner state handler reach the context stored by restoreGame.
     */
    static Context getContext(Game g) {
        return g.context;
    }

    /**
     * How2Win games keep no undo file, so nothing is removed for them; otherwise the clearing and
     * file delete are handed to RunnableHelper.runSafely.
     */
    private void deleteUndos() {
        if (isHow2Win) {
            Debugging.logDebug(getLogTag(), "deleteUndos(), isHow2Win (ignored)");
        } else {
            RunnableHelper.runSafely(() -> deleteUndoFile());
        }
    }

    /**
     * A null card or stack is ignored. With a positive delay the card is first placed at posX and
     * posY and then moved to the stack after delay times 10 ms, so a delay of 5 waits 50 ms; with
     * zero or a negative delay it is raised above other views and added at once.
     */
    void placeCard(Card card, Stack s, int delay) {
        if (card == null || s == null) {
            return;
        }
        Debugging.logDebug(
            getLogTag(),
            "add " + card.getDescriptionOfCard() + " to stack=" + s.stackId);
        if (delay > 0) {
            card.setX(posX);
            card.setY(posY);
            s.moveCardWithDelay(card, delay * 10, false);
        } else {
            card.bringToFront();
            s.addCard(card);
        }
    }

    /**
     * Clears the in-memory snapshots and removes the file under the lock, so a concurrent
     * writeUndoFile cannot recreate it midway; a failed delete is logged rather than thrown.
     */
    private void deleteUndoFile() {
        synchronized (lock) {
            Debugging.logDebug(getLogTag(), "deleteUndos()");
            undoStack.clear();
            File f = QuabetraApp.getAppContext().getFileStreamPath(getUndoFileName());
            if (f.exists()) {
                try {
                    f.delete();
                } catch (Throwable e) {
                    Debugging.logException(e);
                }
            }
        }
    }

    /**
     * Target of the delayed posts made by autoFlipTableau; index is used only in the log line.
     */
    private void autoFlipStack(int index, Stack s) {
        Log.d(getLogTag(), "doStackAutoFlip, index" + index);
        s.doAutoFlip();
    }

    /**
     * Called from delayed posts in moveCardSequence, so it reads isHow2Win when the post runs
     * rather than when it was scheduled.
     */
    private void addCardToStack(Stack s, Card card) {
        s.pushCard(card, isHow2Win);
    }

    /**
     * Hook run by setDeck after the deck has loaded its cards; subclasses deal the opening layout
     * here.
     */
    protected void initialDeal() {
    }

    /**
     * The preview broadcast goes out only on the first deal of a game, when restarts is 0, and
     * only while the deal-preview preference is on; restarts and replays with restarts above zero
     * stay silent.
     */
    private void onDealComplete() {
        Debugging.logDebug(getLogTag(), "mDealComplete.onAnimationComplete()");
        if (isDealPreviewEnabled() && (restarts == 0)) {
            Intent intent = new Intent("com.quabetra.solitaire.dealpreview");
            sendBroadcastIntent(intent);
        }
    }

    /**
     * True when a match id is set and not empty.
     */
    public boolean hasMatchId() {
        return !Utils.isNullOrEmpty(matchId);
    }

    public String getMatchId() {
        return matchId;
    }

    public int getMoves() {
        return moves;
    }

    public void addMove() {
        ++moves;
    }

    public int getScore() {
        return score;
    }

    /**
     * One 52-card deck by default; verifyIntegrity multiplies this by 52, so multi-deck games
     * override it.
     */
    public int getDeckCount() {
        return 1;
    }

    /**
     * Pinning the intent to this app's own package keeps the broadcast to receivers inside the
     * app.
     */
    protected void sendBroadcastIntent(Intent intent) {
        intent.setPackage(QuabetraApp.getAppContext().getPackageName());
        QuabetraApp.getAppContext().sendBroadcast(intent);
    }

    /**
     * Hook run when a deck is set, before its cards load and even when the deck is null, and again
     * whenever GameStateHandler builds a deck from a deal element.
     */
    protected void onDeckLoaded() {
    }

    /**
     * The deck must hold 52 cards per deal, and the subclass's count must match. For example, with
     * getDeckCount 2, both must be 104. Returns false when there is no deck.
     */
    public boolean verifyIntegrity() {
        if (deck != null) {
            int expectedCardDecks = 52 * getDeckCount();
            if (deck.cardCount() == expectedCardDecks) {
                // countCards is the subclass's tally of cards sitting in its stacks; the deck size
                // and the dealt tally must both equal the expected count for true.
                int cardsDealt = countCards();
                Debugging.logDebug(getLogTag(), "verifyGameIntegrity(), cardsDealt=" + cardsDealt);
                return (expectedCardDecks == cardsDealt);
            }
        }
        return false;
    }

    /**
     * Divides 25000 by whole elapsed seconds: 100 s gives 250, 25001 s or more gives 0, and under
     * one second gives 0 instead of dividing by zero.
     */
    public int getTimeBonus() {
        long seconds = getElapsedMillis() / 1000;
        if (seconds > 0) {
            return (int) (25000 / seconds);
        }
        return 0;
    }

    /**
     * Divides 25000 by the move count: 125 moves give 200, 30000 moves give 0, and no moves give 0
     * instead of dividing by zero.
     */
    public int getSpeedBonus() {
        if (moves > 0) {
            return 25000 / moves;
        } else {
            return 0;
        }
    }

    /**
     * Starts from dealPoints, adds the two negative penalties, and adds both bonuses only for a
     * won game. For example dealPoints 40, two undos (-10), one restart (-50), won in 100 s with
     * 125 moves: 40 - 10 - 50 + 250 + 200 = 430. The score field is not part of this sum.
     */
    public int getTotalScore() {
        int total = dealPoints;
        total += getUndoPenalty();
        total += getRestartPenalty();
        if (isWon()) {
            total += getTimeBonus();
            total += getSpeedBonus();
        }
        return total;
    }

    /**
     * Subclasses return how many cards are currently placed across their stacks; used by
     * verifyIntegrity.
     */
    abstract int countCards();

    public double getMaxCardScale() {
        return 1.0;
    }

    public String getTitle() {
        String title = getGameTitle(getGameType());
        return title;
    }

    public boolean canAutoplay() {
        return false;
    }

    /**
     * Looks the entry up by game type on first use and keeps it; if the lookup returns null, the
     * next call tries again.
     */
    public GameItem getGameItem() {
        if (gameItem == null) {
            GameListCache cache = GameListCache.getInstance();
            gameItem = cache.findItemById(getGameType());
        }
        return gameItem;
    }

    /**
     * Takes 52 points from score for each remaining deal, so 2 deals left costs 104.
     */
    void subtractDeckPenalty(int dealsLeft) {
        score -= 52 * dealsLeft;
    }

    /**
     * Without a deck a fixed four-entry pattern is returned; with one, the deck supplies its own
     * pile types.
     */
    public int[] getDealPattern() {
        if (deck != null) {
            return deck.getPileTypes();
        }
        return new int[]{1, 4, 3, 2};
    }

    public abstract int getGameType();

    public int getColumnCount() {
        return 7;
    }

    public boolean supportsAutoplay() {
        return true;
    }

    public boolean canAutoplayToWin() {
        return false;
    }

    public Deck getDeck() {
        return deck;
    }

    /**
     * onDeckLoaded runs even for a null deck. The redeal index is saved under "lastdealid-<type>"
     * only when it changes. Cards are loaded before initialDeal is called.
     */
    public void setDeck(Context context, Deck deck) {
        this.deck = deck;
        onDeckLoaded();
        if (deck != null) {
            // The last deal id is tracked per game type; writing only on change avoids a
            // preference write on every restart of the same deal.
            int nLastDealId = Utils.getIntPreference("lastdealid-" + getGameType(), 0);
            int index = deck.getDealId();
            if (index != nLastDealId) {
                Utils.saveIntPreference("lastdealid-" + getGameType(), index);
            }
            // initialDeal takes cards from the deck, as dealFaceUpCard does through popTop, so the
            // deck's cards have to be loaded before the deal starts.
            deck.loadCards(context);
            initialDeal();
        }
    }

    protected abstract String getLogTag();

    /**
     * Defaults to true when the preference has never been written; setSkipDealPreview stores the
     * inverse of its argument under the same key.
     */
    boolean isDealPreviewEnabled() {
        return Utils.getBooleanPreference("prefDealPreview", true);
    }

    public void setSkipDealPreview(boolean skip) {
        Utils.setBooleanPreference("prefDealPreview", !skip);
    }

    public void showCardHints() {
    }

    /**
     * Begins a fresh clock from now with no banked time, which also makes hasStarted true.
     */
    public void startGame() {
        Debugging.logDebug(getLogTag(), "startGame()");
        startMillis = System.currentTimeMillis();
        paused = false;
        elapsedMillis = 0;
    }

    /**
     * Runs at most once per game, guarded by ended, and never for How2Win games. It stops the
     * clock through pauseGame so the elapsed time is fixed, then updates daily play counters,
     * analytics, per-game stats and sync, and finally clears the saved game and undo snapshots.
     */
    public void endGame(boolean bWon) {
        Debugging.logDebug(getLogTag(), "endGame(), bWon=" + bWon);
        if (!isHow2Win && !ended) {
            ended = true;
            won = bWon;
            // This local shadows the paused field; pausing also saves state and undos, which the
            // clearing at the end then removes.
            boolean paused = isPaused();
            if (!paused) {
                pauseGame();
            }
            // Everything in the following block, daily counters, stats and sync, is recorded only
            // when at least one whole second elapsed; shorter games only log the analytics event
            // and clear their saved state.
            long seconds = getElapsedMillis() / 1000;
            HashMap<String, String> props = new HashMap<String, String>();
            props.put("result", bWon ? "won" : "lost");
            props.put("elapsed", Long.toString(seconds));
            QuabetraApp.logAnalyticsEvent(getTitle(), props);
            if (seconds > 0) {
                long lastGameTime = Utils.getLongPref("lastgametime", 0L);
                long nowTime = System.currentTimeMillis();
                // When the previous game was on another day the daily wins, seconds played and
                // 30-minute flag restart from zero before this game is added.
                boolean sameDay = Utils.isSameDay(nowTime, lastGameTime);
                if (!sameDay) {
                    Utils.saveIntPreference("winstoday", 0);
                    Utils.setLongPref("secondsplayedtoday", 0L);
                    Utils.setBooleanPreference("played30min", false);
                }
                long secondsPlayedToday = Utils.getLongPref("secondsplayedtoday", 0L);
                secondsPlayedToday += seconds;
                boolean played30minutes = Utils.getBooleanPreference("played30min", false);
                Utils.setLongPref("secondsplayedtoday", secondsPlayedToday);
                Utils.setLongPref("lastgametime", nowTime);
                if (!played30minutes && (secondsPlayedToday >= (30 * 60))) {
                    // played for 30 minutes or more today, sent once per day
                    HashMap<String, String> analyticsProperties = new HashMap<String, String>();
                    analyticsProperties.put("secondsplayed", Long.toString(secondsPlayedToday));
                    QuabetraApp.sendAnalyticsEvent("thirty_minutes", analyticsProperties);
                    // Setting the flag makes the event fire once per day, since the flag is reset
                    // only when a new day is detected.
                    Utils.setBooleanPreference("played30min", true);
                }
                if (bWon) {
                    // Wins are counted per day and an event fires only when the new count is
                    // exactly 5, 10 or 20; a sixth win, for example, sends nothing but is still
                    // saved.
                    int winsToday = Utils.getIntPreference("winstoday", 0);
                    winsToday += 1;
                    switch (winsToday) {
                        case 5: {
                            // just won 5 games today
                            HashMap<String, String> analyticsProperties = new HashMap<String, String>();
                            analyticsProperties.put("winstoday", Integer.toString(winsToday));
                            QuabetraApp.sendAnalyticsEvent("five_wins", analyticsProperties);
                            break;
                        }
                        case 10: {
                            // just won 10 games today
                            HashMap<String, String> analyticsProperties = new HashMap<String, String>();
                            analyticsProperties.put("winstoday", Integer.toString(winsToday));
                            QuabetraApp.sendAnalyticsEvent("ten_wins", analyticsProperties);
                            break;
                        }
                        case 20: {
                            // just won 20 games today
                            HashMap<String, String> analyticsProperties = new HashMap<String, String>();
                            analyticsProperties.put("winstoday", Integer.toString(winsToday));
                            QuabetraApp.sendAnalyticsEvent("twenty_wins", analyticsProperties);
                            break;
                        }
                    }
                    Utils.saveIntPreference("winstoday", winsToday);
                }
                GameItem item = this.getGameItem();
                // A result counts as having used undo when at least one undo happened; restarts do
                // not affect this flag.
                boolean bHasUndos = (undoCount > 0);
                // Both the raw score field and the computed total with penalties and bonuses are
                // recorded, along with whole seconds.
                item.getStats().recordResult(moves, (int) seconds, score, this.getTotalScore(), bWon, bHasUndos);

                if (Preferences.isSyncStatsEnabled() && !synced) {
                    SyncManager syncManager = SyncManager.getInstance();
                    SyncItem item2 = new SyncItem(this);
                    syncManager.syncGame(item2);
                }
            }
            // Runs after the save done by pauseGame above, replacing that stored state with null;
            // the undo snapshots are removed next.
            Utils.setPrefString("savedgame-" + this.getGameType(), null);
            deleteUndos();
        }
    }

    /**
     * Both broadcasts go through sendBroadcastIntent, so they stay inside the app's package.
     */
    void broadcastStartGame() {
        Intent intent = new Intent("com.quabetra.solitaire.start_game");
        sendBroadcastIntent(intent);
    }

    void broadcastStatusUpdate() {
        Intent intent = new Intent("com.quabetra.solitaire.status_updated");
        sendBroadcastIntent(intent);
    }

    /**
     * Internal name for each type from 0 to 55; any other value returns an empty string.
     * getGameType(String) maps these names back, so the two tables must change together.
     */
    public static String getGameName(int gameType) {
        switch (gameType) {
            case 0:
                return "Accordion";
            case 1:
                return "AcesUp";
            case 2:
                return "BeleagueredCastle";
            case 3:
                return "Bouquet";
            case 4:
                return "Colorado";
            case 5:
                return "Demon";
            case 6:
                return "EightOff";
            case 7:
                return "FortunesFavor";
            case 8:
                return "FreeCell";
            case 9:
                return "Golf";
            case 10:
                return "KlondikeDeal1";
            case 11:
                return "KlondikeDeal3";
            case 12:
                return "LaBelleLucie";
            case 13:
                return "LadyOfTheManor";
            case 14:
                return "MonteCarlo";
            case 15:
                return "Pyramid";
            case 16:
                return "Scorpion";
            case 17:
                return "Spiderette";
            case 18:
                return "Spiderling";
            case 19:
                return "Yukon";
            case 20:
                return "BakersGame";
            case 21:
                return "Honeybees";
            case 22:
                return "FourteenOut";
            case 23:
                return "BlindAlleys";
            case 24:
                return "Doublets";
            case 25:
                return "Penguin";
            case 26:
                return "CreepyCrawly";
            case 27:
                return "FourSeasons";
            case 28:
                return "RussianRevolver";
            case 29:
                return "Ambrose";
            case 30:
                return "Provisional";
            case 31:
                return "TripleMulligan";
            case 32:
                return "Spiderling2Suits";
            case 33:
                return "Fanny";
            case 34:
                return "Askew";
            case 35:
                return "BakersGameEasy";
            case 36:
                return "FreeCellEasy";
            case 37:
                return "EightOffEasy";
            case 38:
                return "PyramidEasy";
            case 39:
                return "AgnesSorel";
            case 40:
                return "FannyEasy";
            case 41:
                return "Spiderling4Suits";
            case 42:
                return "Whitehead";
            case 43:
                return "ThumbAndPouch";
            case 44:
                return "BusyAces";
            case 45:
                return "WillOWisp";
            case 46:
                return "Vertical";
            case 47:
                return "Easthaven";
            case 48:
                return "PasSeul";
            case 49:
                return "SingleRail";
            case 50:
                return "Spider";
            case 51:
                return "Spider1Suit";
            case 52:
                return "Spider2Suit";
            case 53:
                return "Spider3Suit";
            case 54:
                return "KrazyKlondike";
            case 55:
                return "Spiderling3Suits";
        }
        return "";
    }

    /**
     * Localized title from the app's string resources for types 0 to 55, using the application
     * context; other values return an empty string.
     */
    public static String getGameTitle(int gameType) {
        String title = "";
        switch (gameType) {
            case 0:
                title = QuabetraApp.getAppContext().getString(R.string.game_accordion);
                break;
            case 1:
                title = QuabetraApp.getAppContext().getString(R.string.game_acesup);
                break;
            case 2:
                title = QuabetraApp.getAppContext().getString(R.string.game_beleagueredcastle);
                break;
            case 3:
                title = QuabetraApp.getAppContext().getString(R.string.game_bouquet);
                break;
            case 4:
                title = QuabetraApp.getAppContext().getString(R.string.game_colorado);
                break;
            case 5:
                title = QuabetraApp.getAppContext().getString(R.string.game_demon);
                break;
            case 6:
                title = QuabetraApp.getAppContext().getString(R.string.game_eightoff);
                break;
            case 7:
                title = QuabetraApp.getAppContext().getString(R.string.game_fortunesfavor);
                break;
            case 8:
                title = QuabetraApp.getAppContext().getString(R.string.game_freecell);
                break;
            case 9:
                title = QuabetraApp.getAppContext().getString(R.string.game_golf);
                break;
            case 10:
                title = QuabetraApp.getAppContext().getString(R.string.game_klondikedeal1);
                break;
            case 11:
                title = QuabetraApp.getAppContext().getString(R.string.game_klondikedeal3);
                break;
            case 12:
                title = QuabetraApp.getAppContext().getString(R.string.game_labellelucie);
                break;
            case 13:
                title = QuabetraApp.getAppContext().getString(R.string.game_ladyofthemanor);
                break;
            case 14:
                title = QuabetraApp.getAppContext().getString(R.string.game_montecarlo);
                break;
            case 15:
                title = QuabetraApp.getAppContext().getString(R.string.game_pyramid);
                break;
            case 16:
                title = QuabetraApp.getAppContext().getString(R.string.game_scorpion);
                break;
            case 17:
                title = QuabetraApp.getAppContext().getString(R.string.game_spiderette);
                break;
            case 18:
                title = QuabetraApp.getAppContext().getString(R.string.game_spiderling);
                break;
            case 19:
                title = QuabetraApp.getAppContext().getString(R.string.game_yukon);
                break;
            case 20:
                title = QuabetraApp.getAppContext().getString(R.string.game_bakersgame);
                break;
            case 21:
                title = QuabetraApp.getAppContext().getString(R.string.game_honeybees);
                break;
            case 22:
                title = QuabetraApp.getAppContext().getString(R.string.game_fourteenout);
                break;
            case 23:
                title = QuabetraApp.getAppContext().getString(R.string.game_blindalleys);
                break;
            case 24:
                title = QuabetraApp.getAppContext().getString(R.string.game_doublets);
                break;
            case 25:
                title = QuabetraApp.getAppContext().getString(R.string.game_penguin);
                break;
            case 26:
                title = QuabetraApp.getAppContext().getString(R.string.game_creepycrawly);
                break;
            case 27:
                title = QuabetraApp.getAppContext().getString(R.string.game_fourseasons);
                break;
            case 28:
                title = QuabetraApp.getAppContext().getString(R.string.game_russianrevolver);
                break;
            case 29:
                title = QuabetraApp.getAppContext().getString(R.string.game_ambrose);
                break;
            case 30:
                title = QuabetraApp.getAppContext().getString(R.string.game_provisional);
                break;
            case 31:
                title = QuabetraApp.getAppContext().getString(R.string.game_triplemulligan);
                break;
            case 32:
                title = QuabetraApp.getAppContext().getString(R.string.game_spiderling2suits);
                break;
            case 33:
                title = QuabetraApp.getAppContext().getString(R.string.game_fanny);
                break;
            case 34:
                title = QuabetraApp.getAppContext().getString(R.string.game_askew);
                break;
            case 35:
                title = QuabetraApp.getAppContext().getString(R.string.game_bakersgameeasy);
                break;
            case 36:
                title = QuabetraApp.getAppContext().getString(R.string.game_freecelleasy);
                break;
            case 37:
                title = QuabetraApp.getAppContext().getString(R.string.game_eightoffeasy);
                break;
            case 38:
                title = QuabetraApp.getAppContext().getString(R.string.game_pyramideasy);
                break;
            case 39:
                title = QuabetraApp.getAppContext().getString(R.string.game_agnessorel);
                break;
            case 40:
                title = QuabetraApp.getAppContext().getString(R.string.game_fannyeasy);
                break;
            case 41:
                title = QuabetraApp.getAppContext().getString(R.string.game_spiderling4suits);
                break;
            case 42:
                title = QuabetraApp.getAppContext().getString(R.string.game_whitehead);
                break;
            case 43:
                title = QuabetraApp.getAppContext().getString(R.string.game_thumbandpouch);
                break;
            case 44:
                title = QuabetraApp.getAppContext().getString(R.string.game_busyaces);
                break;
            case 45:
                title = QuabetraApp.getAppContext().getString(R.string.game_willowisp);
                break;
            case 46:
                title = QuabetraApp.getAppContext().getString(R.string.game_vertical);
                break;
            case 47:
                title = QuabetraApp.getAppContext().getString(R.string.game_easthaven);
                break;
            case 48:
                title = QuabetraApp.getAppContext().getString(R.string.game_passeul);
                break;
            case 49:
                title = QuabetraApp.getAppContext().getString(R.string.game_singlerail);
                break;
            case 50:
                title = QuabetraApp.getAppContext().getString(R.string.game_spider);
                break;
            case 51:
                title = QuabetraApp.getAppContext().getString(R.string.game_spider1suit);
                break;
            case 52:
                title = QuabetraApp.getAppContext().getString(R.string.game_spider2suit);
                break;
            case 53:
                title = QuabetraApp.getAppContext().getString(R.string.game_spider3suit);
                break;
            case 54:
                title = QuabetraApp.getAppContext().getString(R.string.game_krazyklondike);
                break;
            case 55:
                title = QuabetraApp.getAppContext().getString(R.string.game_spiderling3suits);
                break;
        }
        return title;
    }

    /**
     * Matches names exactly and case-sensitively. Null, empty and unknown names all return 0, the
     * same value as Accordion, so a caller cannot tell a bad name from that game. Spider types
     * accept extra spellings: "Spider4Suits" and "Spider" both give 50, and plural and singular
     * forms give 52 and 53.
     */
    public static int getGameType(String name) {
        if (Utils.isNullOrEmpty(name)) {
            return 0;
        }
        if (name.equals("Accordion")) {
            return 0;
        }
        if (name.equals("AcesUp")) {
            return 1;
        }
        if (name.equals("AgnesSorel")) {
            return 39;
        }
        if (name.equals("Ambrose")) {
            return 29;
        }
        if (name.equals("Askew")) {
            return 34;
        }
        if (name.equals("BakersGame")) {
            return 20;
        }
        if (name.equals("BakersGameEasy")) {
            return 35;
        }
        if (name.equals("BeleagueredCastle")) {
            return 2;
        }
        if (name.equals("BlindAlleys")) {
            return 23;
        }
        if (name.equals("Bouquet")) {
            return 3;
        }
        if (name.equals("BusyAces")) {
            return 44;
        }
        if (name.equals("Colorado")) {
            return 4;
        }
        if (name.equals("CreepyCrawly")) {
            return 26;
        }
        if (name.equals("Demon")) {
            return 5;
        }
        if (name.equals("Doublets")) {
            return 24;
        }
        if (name.equals("Easthaven")) {
            return 47;
        }
        if (name.equals("EightOff")) {
            return 6;
        }
        if (name.equals("EightOffEasy")) {
            return 37;
        }
        if (name.equals("Fanny")) {
            return 33;
        }
        if (name.equals("FannyEasy")) {
            return 40;
        }
        if (name.equals("FortunesFavor")) {
            return 7;
        }
        if (name.equals("FourSeasons")) {
            return 27;
        }
        if (name.equals("FourteenOut")) {
            return 22;
        }
        if (name.equals("FreeCell")) {
            return 8;
        }
        if (name.equals("FreeCellEasy")) {
            return 36;
        }
        if (name.equals("Golf")) {
            return 9;
        }
        if (name.equals("Honeybees")) {
            return 21;
        }
        if (name.equals("KlondikeDeal1")) {
            return 10;
        }
        if (name.equals("KlondikeDeal3")) {
            return 11;
        }
        if (name.equals("LaBelleLucie")) {
            return 12;
        }
        if (name.equals("LadyOfTheManor")) {
            return 13;
        }
        if (name.equals("MonteCarlo")) {
            return 14;
        }
        if (name.equals("PasSeul")) {
            return 48;
        }
        if (name.equals("Penguin")) {
            return 25;
        }
        if (name.equals("Provisional")) {
            return 30;
        }
        if (name.equals("Pyramid")) {
            return 15;
        }
        if (name.equals("PyramidEasy")) {
            return 38;
        }
        if (name.equals("RussianRevolver")) {
            return 28;
        }
        if (name.equals("Scorpion")) {
            return 16;
        }
        if (name.equals("SingleRail")) {
            return 49;
        }
        if (name.equals("Spiderette")) {
            return 17;
        }
        if (name.equals("Spiderling")) {
            return 18;
        }
        if (name.equals("Spiderling2Suits")) {
            return 32;
        }
        if (name.equals("Spiderling3Suits")) {
            return 55;
        }
        if (name.equals("Spiderling4Suits")) {
            return 41;
        }
        if (name.equals("TripleMulligan")) {
            return 31;
        }
        if (name.equals("ThumbAndPouch")) {
            return 43;
        }
        if (name.equals("Vertical")) {
            return 46;
        }
        if (name.equals("Whitehead")) {
            return 42;
        }
        if (name.equals("WillOWisp")) {
            return 45;
        }
        if (name.equals("Yukon")) {
            return 19;
        }
        if (name.equals("Spider4Suits") || name.equals("Spider")) {
            return 50;
        }
        if (name.equals("Spider1Suit")) {
            return 51;
        }
        if (name.equals("Spider2Suits") || name.equals("Spider2Suit")) {
            return 52;
        }
        if (name.equals("Spider3Suits") || name.equals("Spider3Suit")) {
            return 53;
        }
        if (name.equals("KrazyKlondike")) {
            return 54;
        }
        return 0;
    }

    /**
     * Neutral defaults; subclasses that have waste piles, autoplay or a tableau width override
     * these.
     */
    public boolean isWasteStack(int posIndex) {
        return false;
    }

    public boolean autoplayToFoundations() {
        return false;
    }

    public int getTableauWidth() {
        return 0;
    }

    public boolean isEnded() {
        return ended;
    }

    /**
     * Pushes the current full layout, deal included, so undo can return to it; callers must push
     * before changing the board. How2Win games keep no snapshots.
     */
    void pushUndoState() {
        if (this.isHow2Win) {
            return;
        }
        synchronized (lock) {
            Debugging.logInfo(getLogTag(), "undoSave()");
            String data = serializeState(true);
            undoStack.push(data);
        }
    }

    /**
     * Lets UndoStateHandler push decoded snapshots onto this game's stack while loadUndos holds
     * the lock.
     */
    static java.util.Stack<String> getUndoStack(Game g) {
        return g.undoStack;
    }

    /**
     * One file per game type in the app's private files directory, for example type 8 uses
     * "undos-8.xml".
     */
    private String getUndoFileName() {
        return "undos-" + getGameType() + ".xml";
    }

    /**
     * Drops the newest snapshot without restoring it; does nothing when the stack is empty.
     */
    public void cancelUndo() {
        synchronized (lock) {
            Debugging.logInfo(getLogTag(), "undoCancel()");
            if (!undoStack.isEmpty()) {
                undoStack.pop();
            }
        }
    }

    /**
     * Hands writeUndoFile to RunnableHelper.runSafely; the writer takes the lock itself.
     */
    private void saveUndosAsync() {
        Debugging.logDebug(getLogTag(), "saveUndos()");
        RunnableHelper.runSafely(() -> writeUndoFile());
    }

    /**
     * Writes every snapshot as an item inside an undos element. java.util.Stack iterates from the
     * bottom, oldest first, so loadUndos pushing items in file order rebuilds the same top. Base64
     * keeps each snapshot's own XML from mixing with the wrapper markup. MODE_PRIVATE replaces any
     * earlier file, an empty stack deletes it instead, and any failure is only printed.
     */
    private void writeUndoFile() {
        synchronized (lock) {
            try {
                if (!undoStack.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("<undos>");
                    Iterator<String> it = undoStack.iterator();
                    while (it.hasNext()) {
                        String item = it.next();
                        sb.append("<item>");
                        // Base64.DEFAULT inserts line breaks; decoding with DEFAULT in the handler
                        // accepts them, so the two flags must stay matched.
                        String enc = Base64.encodeToString(item.getBytes(), Base64.DEFAULT);
                        sb.append(enc);
                        sb.append("</item>");
                    }
                    sb.append("</undos>");
                    // Encoding and decoding both use the platform default charset, so the file is
                    // read back with the same one it was written with on the device.
                    byte[] buf = sb.toString().getBytes();
                    Context context = QuabetraApp.getAppContext();
                    DataOutputStream stream = new DataOutputStream(context.openFileOutput(getUndoFileName(), Context.MODE_PRIVATE));
                    stream.write(buf);
                    stream.flush();
                    stream.close();
                } else {
                    deleteUndos();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Collects the text of each item element, Base64-decodes it and pushes the resulting snapshot;
     * other elements are ignored.
     */
    class UndoStateHandler extends DefaultHandler {

        private StringBuilder text;

        @Override
        public void characters(char[] ch, int start, int length) {
            // text is null outside an item, so whitespace between elements is not collected.
            if (text != null) {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // Matching on localName works because the parser factory is namespace-aware; an empty
            // item pushes nothing.
            if (localName.equals("item")) {
                if (text != null && text.length() > 0) {
                    String data = text.toString();
                    byte[] decoded = Base64.decode(data, Base64.DEFAULT);
                    String state = new String(decoded);
                    getUndoStack(Game.this).push(state);
                }
            }
            // Cleared after every end tag, so text is only gathered between an item's start and
            // end.
            text = null;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (localName.equals("item")) {
                text = new StringBuilder();
            }
        }
    }

    /**
     * Reads the whole undo file into one buffer sized to the file length and parses it under the
     * lock. Any failure, including running out of memory, is logged and leaves whatever snapshots
     * were pushed before it. A missing file leaves the stack empty. The timing logs run only when
     * INFO logging is enabled.
     */
    private void loadUndos() {
        Debugging.logDebug(getLogTag(), "loadUndos()");
        synchronized (lock) {
            long undoStart = System.currentTimeMillis();
            File f = QuabetraApp.getAppContext().getFileStreamPath(getUndoFileName());
            long undoReadTime2 = 0;
            long undoParseTime = 0;
            if (f.exists()) {
                try {
                    int byteCount = (int) f.length();
                    byte[] buf = new byte[byteCount];
                    Debugging.logDebug(getLogTag(), "byte_count=" + byteCount);
                    DataInputStream stream = new DataInputStream(new FileInputStream(f));
                    stream.read(buf);
                    stream.close();
                    // Stays 0 unless logging is on, and the parse-time message below is skipped
                    // while it is 0.
                    undoReadTime2 = 0;
                    if (Debugging.isLoggable(android.util.Log.INFO)) {
                        long undoReadTime = System.currentTimeMillis();
                        Debugging.logError(
                            getLogTag(),
                            "read undos cache in " + (undoReadTime - undoStart) + "ms");
                        undoReadTime2 = undoReadTime;
                    }
                    parseUndos(buf);
                } catch (OutOfMemoryError e) {
                    Debugging.logException(e);
                } catch (Throwable e) {
                    Debugging.logException(e);
                }
            }
            if (Debugging.isLoggable(android.util.Log.INFO)) {
                if (undoReadTime2 != 0) {
                    undoParseTime = System.currentTimeMillis();
                    Debugging.logError(
                        getLogTag(), "parsed undo data in " + (undoParseTime - undoReadTime2) + "ms");
                }
                long undoEnd = System.currentTimeMillis();
                Debugging.logError(
                    getLogTag(),
                    "finished loading undos in " + (undoEnd - undoStart)
                    + "ms");
            }
        }
    }

    /**
     * Namespace awareness makes localName available to the handler; turning off external general
     * and parameter entities keeps the parser reading only the bytes it is given.
     */
    private void parseUndos(byte[] buf) throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        SAXParser handler = parserFactory.newSAXParser();
        XMLReader reader = handler.getXMLReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        UndoStateHandler undoHandler = new UndoStateHandler();
        reader.setContentHandler(undoHandler);
        ByteArrayInputStream istream = new ByteArrayInputStream(buf);
        InputSource isource = new InputSource(istream);
        reader.parse(isource);
    }

    /**
     * Static setters used by GameStateHandler to write the private timer, result and match fields
     * while parsing.
     */
    static void setWon(Game g, boolean w) {
        g.won = w;
    }

    static void setEnded(Game g, boolean b) {
        g.ended = b;
    }

    static void setElapsedTime(Game g, long t) {
        g.elapsedMillis = t;
    }

    static void setStartMillis(Game g, long t) {
        g.startMillis = t;
    }

    static void setPaused(Game g, boolean b) {
        g.paused = b;
    }

    static void setMatchIdOf(Game g, String id) {
        g.matchId = id;
    }

    /**
     * Subclasses read the extra attributes they write in writeExtraAttributes; both must use the
     * same attribute names.
     */
    void readExtraAttributes(Attributes attributes) {
    }

    void writeExtraAttributes(StringBuilder sb) {
    }

    /**
     * Creates the subclass for the gameType attribute through GameFactory and copies only the
     * counters, timer, result flags and match id; no deck or stacks are built and startMillis
     * stays 0. A missing or non-numeric gameType makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static Game fromXmlAttributes(Attributes a) {
        int gameType = Integer.parseInt(a.getValue("gameType"));
        Game g = GameFactory.createGame(gameType);
        Debugging.logDebug(g.getLogTag(), "fromXmlAttributes()");
        g.dealPoints = GameItem.parseInt(a, "dealpoints");
        g.moves = GameItem.parseInt(a, "moves");
        g.score = GameItem.parseInt(a, "score");
        g.restarts = GameItem.parseInt(a, "restarts");
        g.undoCount = GameItem.parseInt(a, "undocount");
        g.elapsedMillis = GameItem.parseInt(a, "elapsedTime");
        g.won = (GameItem.parseInt(a, "isWon") == 1);
        g.ended = (GameItem.parseInt(a, "isEnded") == 1);
        g.matchId = GameItem.getAttribute(a, "matchid");
        g.readExtraAttributes(a);
        return g;
    }

    /**
     * True when the per-type saved-game preference holds a non-empty string.
     */
    public static boolean hasSavedGame(int gameType) {
        return !Utils.isNullOrEmpty(Utils.getPreferenceString("savedgame-" + gameType, null));
    }

    /**
     * Same parser setup as parseUndos, but driven by GameStateHandler to rebuild counters, deck
     * and cards.
     */
    private void parseGameState(byte[] buf) throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        SAXParser handler = parserFactory.newSAXParser();
        XMLReader reader = handler.getXMLReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        GameStateHandler mainHandler = new GameStateHandler();
        reader.setContentHandler(mainHandler);
        ByteArrayInputStream istream = new ByteArrayInputStream(buf);
        InputSource isource = new InputSource(istream);
        reader.parse(isource);
    }

    public boolean isWon() {
        return won;
    }

    /**
     * Each preference key has the game type appended, for example "prefTapToPlay8" for type 8, so
     * every game keeps its own settings.
     */
    boolean isReverseLayout() {
        return Utils.getBooleanPreference("prefReverseLayout" + getGameType(), false);
    }

    public boolean isTapToPlay() {
        return Utils.getBooleanPreference("prefTapToPlay" + getGameType(), true);
    }

    public boolean isTapToReserve() {
        return Utils.getBooleanPreference("prefTapToReserve" + getGameType(), true);
    }

    public boolean isUndoDisabled() {
        return Utils.getBooleanPreference("prefDisableUndo" + getGameType(), false);
    }

    /**
     * Stored in dp with a default of 16 and converted to pixels on each call.
     */
    public int getTapSensitivity() {
        return Utils.dpToPixels(Utils.getIntPreference("prefTapSensitivity" + getGameType(), 16));
    }

    public void layoutGame() {
    }

    /**
     * Resetting offsets first puts the stacks back to default spacing before the subclass lays
     * them out for tablet or phone.
     */
    public void applyLayout(boolean resetOffsets) {
        if (resetOffsets) {
            resetStackFlags();
        }
        if (Utils.isTablet()) {
            onLayoutTablet(resetOffsets);
        } else {
            onLayoutPhone(resetOffsets);
        }
    }

    void onLayoutTablet(boolean resetOffsets) {
    }

    void onLayoutPhone(boolean resetOffsets) {
    }

    public boolean canDropCard(Card card, Stack stack) {
        return false;
    }

    public boolean canMoveCard(Card card) {
        return false;
    }

    public void onStackTapped(Stack fromStack, Card card) {
    }

    public void dropCard(Card card, Stack toStack) {
    }

    public boolean isGameWon(boolean animate) {
        return false;
    }

    /**
     * A game counts as started while its clock runs or once any time has been banked; a restored
     * game with zero elapsed time counts as not started.
     */
    public boolean hasStarted() {
        return (startMillis != 0) || (elapsedMillis != 0);
    }

    /**
     * The timer is banked before saving because serializeState writes elapsedMillis, which
     * excludes the running interval until pauseTimer folds it in. State goes to preferences and
     * snapshots to the undo file.
     */
    public void pauseGame() {
        Debugging.logDebug(getLogTag(), "pauseGame()");
        if (!isHow2Win) {
            pauseTimer();
            saveGameState();
            saveUndosAsync();
        } else {
            Debugging.logDebug(getLogTag(), "pauseGame(), isHow2Win=true");
        }
    }

    public boolean allowsUndo() {
        return true;
    }

    /**
     * Only a started game restarts its clock, so an unstarted game stays at zero until startGame
     * runs.
     */
    public void resumeGame() {
        Debugging.logDebug(getLogTag(), "resumeGame()");
        if (isHow2Win) {
            Debugging.logDebug(getLogTag(), "resumeGame(), isHow2Win=true");
        } else {
            if (hasStarted()) {
                startMillis = System.currentTimeMillis();
                paused = false;
            }
        }
    }

    /**
     * Acts only on a started game or a How2Win game. Score, deal points, moves and undos reset
     * while the clock, won and ended flags carry on; the restart count rises by one, costing 50
     * points. The board is laid out again and the same deck re-dealt through setDeck, then undo
     * snapshots are cleared. Exceptions are logged, not thrown.
     */
    public void restartGame(Context context) {
        try {
            Debugging.logDebug(getLogTag(), "restartGame()");
            if (hasStarted() || isHow2Win) {
                dealPoints = 0;
                score = 0;
                moves = 0;
                undoCount = 0;
                restarts++;
                QuabetraApp.resetBusy();
                layoutGame();
                setDeck(context, deck);
                deleteUndos();
            }
        } catch (Exception ex) {
            Debugging.logException(ex);
        }
    }

    /**
     * Unlike restartGame it always runs and resets everything, including restarts, the clock and
     * the won and ended flags, before re-dealing the same deck and clearing undos.
     */
    public void replayGame(Context context) {
        try {
            Debugging.logDebug(getLogTag(), "replayGame()");
            dealPoints = 0;
            score = 0;
            moves = 0;
            undoCount = 0;
            restarts = 0;
            startMillis = 0;
            elapsedMillis = 0;
            ended = false;
            won = false;
            QuabetraApp.resetBusy();
            layoutGame();
            Deck deck2 = deck;
            setDeck(context, deck2);
            deleteUndos();
        } catch (Exception ex) {
            Debugging.logException(ex);
        }
    }

    /**
     * Takes the deck's top card, sets face state 1, the same state autoFlipTableau uses for
     * turned-up tops, and places it; an empty deck only logs. The deck must not be null.
     */
    void dealFaceUpCard(Stack stack, int delay) {
        Card card = deck.popTop();
        if (card != null) {
            card.setFaceState(1);
            placeCard(card, stack, delay);
        } else {
            Debugging.logDebug(
                getLogTag(),
                "addFaceUpCardToStack(), drawTopCard return null, stackID=" + stack.stackId
                + "delay=" + delay);
        }
    }

    /**
     * With includeDeal, returns null when there is no deck or the game has ended; otherwise the
     * game element holds the deck variant text followed by each stack's XML in creation order.
     * Without includeDeal it is a self-closing element with just the counters, for example
     * moves="12" score="30". The match id appears only when non-empty, and subclasses add
     * attributes through writeExtraAttributes.
     */
    public String serializeState(boolean includeDeal) {
        if (includeDeal && ((deck == null) || ended)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<game");
        sb.append(" gameType=\"" + getGameType() + "\"");
        sb.append(" moves=\"" + moves + "\"");
        sb.append(" score=\"" + score + "\"");
        sb.append(" dealpoints=\"" + dealPoints + "\"");
        sb.append(" restarts=\"" + restarts + "\"");
        sb.append(" undocount=\"" + undoCount + "\"");
        // This is the banked time only; a running interval is included only after pauseTimer has
        // folded it in.
        sb.append(" elapsedTime=\"" + elapsedMillis + "\"");
        sb.append(" isWon=\"" + (won ? 1 : 0) + "\"");
        sb.append(" isEnded=\"" + (ended ? 1 : 0) + "\"");
        if (!Utils.isNullOrEmpty(matchId)) {
            sb.append(" matchid=\"" + matchId + "\"");
        }
        writeExtraAttributes(sb);
        if (includeDeal) {
            sb.append(">");
            if (deck != null) {
                sb.append(deck.getVariantName());
            }
            Iterator it = stacks.iterator();
            while (it.hasNext()) {
                Stack stack = (Stack) it.next();
                String stackContent = stack.toXml();
                sb.append(stackContent);
            }
            sb.append("</game>");
        } else {
            sb.append("/>");
        }
        return sb.toString();
    }

    /**
     * Folds the running interval into elapsedMillis and marks the clock stopped: 30000 ms banked
     * plus 5000 ms running gives 35000 with startMillis 0. An unstarted game is left alone.
     */
    private void pauseTimer() {
        if (hasStarted()) {
            elapsedMillis = getElapsedMillis();
            startMillis = 0;
            paused = true;
        }
    }

    /**
     * Banked time plus the running interval when the clock is on; 0 for a game that has not
     * started.
     */
    public long getElapsedMillis() {
        if (hasStarted()) {
            long millis = elapsedMillis;
            if (startMillis != 0) {
                millis += (System.currentTimeMillis() - startMillis);
            }
            return millis;
        }
        return 0;
    }

    public void refreshTapSetting() {
        tapToPlay = isTapToPlay();
    }

    public void setHow2Win(boolean val) {
        isHow2Win = val;
    }

    /**
     * Snapshots the full state at once so restoreGame can rebuild this match deal later.
     */
    public void setMatch(String matchId) {
        this.matchId = matchId;
        savedState = serializeState(true);
    }

    public boolean hasWasteFan() {
        return false;
    }

    public void clearCardHints() {
        Debugging.logDebug(getLogTag(), "clearCardHints()");
        for (Card c : cardHints) {
            c.unhighlight();
        }
        cardHints.clear();
    }

    /**
     * Deal points move in steps of 10; addWasteScore and subtractWasteScore change score by 3 and
     * deal points by 10 together, so one of each returns both to where they were.
     */
    public void subtractDealPoints() {
        dealPoints -= 10;
    }

    void addDealPoints() {
        dealPoints += 10;
    }

    void addWasteScore() {
        score += 3;
        addDealPoints();
    }

    void subtractWasteScore() {
        score -= 3;
        subtractDealPoints();
    }

    /**
     * Gives the stack the next sequential id and registers it in stacks, which serialization,
     * restore lookup and offset resets walk.
     */
    Stack createStack(Context context, int stackType) {
        Stack stack = Stack.createStack(context, stackType);
        stack.stackId = nextStackId;
        stacks.add(stack);
        nextStackId++;
        return stack;
    }

    /**
     * The waste fan takes the next id like any stack, is marked as stock, does not auto-flip, is
     * offset by half the large padding and is linked to its source stack.
     */
    WasteFan createWasteFan(Context context, Stack source) {
        WasteFan wasteFan = Stack.createWasteFan(context);
        wasteFan.stackId = nextStackId;
        wasteFan.shownOffsetX = Constants.largePadding / 2;
        wasteFan.isStock = true;
        wasteFan.autoFlip = false;
        wasteFan.setSource(source);
        stacks.add(wasteFan);
        nextStackId++;
        return wasteFan;
    }

    /**
     * Clears the previous hold first so only one card is held. Unless tap-to-play is on with a
     * drag restriction, the card and every card after it through nextCard are highlighted; in
     * tap-to-play it is also lifted. A null card just clears the hold.
     */
    void setHeldCard(Card card) {
        clearHeldCard();

        heldCard = card;

        if (!tapToPlay || !hasDragRestriction()) {
            Card c = card;
            while (c != null) {
                c.highlight();
                c = c.nextCard;
            }
            if (tapToPlay) {
                if (card != null) {
                    card.lift();
                }
            }
        }
    }

    /**
     * Deselects the held card, if any, and forgets it.
     */
    public void clearHeldCard() {
        if (heldCard != null) {
            heldCard.deselect();
        }
        heldCard = null;
    }

    public boolean hasDragRestriction() {
        return false;
    }

    /**
     * Passes the card's own face state, so the move keeps it face up or down as it is; the hold is
     * cleared before the animation starts.
     */
    void moveHeldCardTo(Stack destStack) {
        Card mc = heldCard;
        if (mc != null) {
            clearHeldCard();
            int d = mc.faceState;
            moveCardAnimated(mc, destStack, d);
        }
    }

    /**
     * The drop sound plays only when the destination is fanned and no undo is running; the source
     * stack always gets its auto-flip.
     */
    void moveCardAnimated(Card card, Stack destStack, int d) {
        if (card != null) {
            if (destStack.fanned) {
                if (!isUndoing) {
                    Utils.playSound(R.raw.carddrop);
                }
            }
            moveCardSequence(card, destStack, d, true);
        }
    }

    /**
     * Moves the card and every card after it through nextCard onto destStack. Each card's next is
     * read before its push so the walk follows the original chain. Outside undo, cards not yet in
     * the requested state flip toward the destination, each later card is pushed 25 ms after the
     * previous one (3 cards at 0, 25 and 50 ms), and the source may auto-flip afterwards. During
     * undo all cards are pushed at once with no flips.
     */
    public void moveCardSequence(Card card, Stack destStack, int state, boolean autoFlipSource) {
        if (card == null) {
            Debugging.logWarning(getLogTag(), "moveCard called with null card.");
            return;
        }
        // the first card moves at once, each following one 25ms later
        int delay = 0;
        Stack source = card.stack;
        Card current = card;
        while (current != null) {
            Card next = current.nextCard;
            if (!isUndoing) {
                if (current.faceState != state) {
                    // Flips right when the source lies left of the destination, otherwise left.
                    if (source.position.x < destStack.position.x) {
                        current.flipRight(state);
                    } else {
                        current.flipLeft(state);
                    }
                }
            }
            // An unchanging copy of the current card for the delayed lambda to capture.
            Card base = current;
            if (delay > 0) {
                QuabetraApp.postDelayed(() -> addCardToStack(destStack, base), delay);
            } else {
                destStack.pushCard(current, isHow2Win);
            }
            if (!isUndoing) {
                delay += 25;
            }
            current = next;
        }
        if (!isUndoing) {
            if (autoFlipSource) {
                source.doAutoFlip();
            }
        }
    }

    /**
     * Adds the card and its followers straight to destStack with no flips, sound, delay or
     * auto-flip. The card after next is read before advancing, so for cards A, B, C it adds A,
     * then B, then C, and stops when the chain ends.
     */
    public void moveCardChain(Card card, Stack destStack) {
        if (card == null) {
            Debugging.logWarning(getLogTag(), "moveCard called with null card.");
            return;
        }
        Card nextCard = card.nextCard;
        Card current = card;
        while (current != null) {
            destStack.addCard(current);
            if (nextCard != null) {
                Card c = nextCard.nextCard;
                current = nextCard;
                nextCard = c;
            } else {
                current = nextCard;
            }
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Takes fromStack's top card repeatedly until fromStack reports none, so it relies on addCard
     * detaching each card from fromStack; every moved card ends in face state 2. The sound plays
     * once and only when there was a card to move.
     */
    void moveAllCards(Stack fromStack, Stack destStack, int delay) {
        Card c = fromStack.lastCard;
        if (c != null) {
            Utils.playSound(R.raw.card_turn);
            while (c != null) {
                destStack.addCard(c);
                c.setFaceState(2);
                c = fromStack.lastCard;
            }
        }
    }

    // turns up the top card of each tableau stack, staggered when animations are on
    void autoFlipTableau() {
        boolean animate = Preferences.isDealAnimation();
        // Delay between flips: 40 ms at card speed 100, 75 ms at speed 0, and 57 ms at speed 50
        // since 17.5 is truncated to 17.
        int step = (int) ((100 - Preferences.getCardSpeed()) * 35.0F / 100.0F) + 40;
        int index = 0;
        Iterator it = tableauStacks.iterator();
        while (it.hasNext()) {
            Stack stack = (Stack) it.next();
            Card top = stack.lastCard;
            if (top != null && top.faceState != 1) {
                // index grows only for stacks that actually flip, so the first needing a flip goes
                // at once and later ones follow one step apart.
                int delay = step * index;
                if (animate) {
                    if (delay == 0) {
                        Log.d(getLogTag(), "doStackAutoFlip, index" + index);
                        stack.doAutoFlip();
                    } else {
                        int flipIndex = index;
                        QuabetraApp.postDelayed(() -> autoFlipStack(flipIndex, stack), delay);
                    }
                } else {
                    // Without animation the top card is turned up directly and no flip is
                    // scheduled.
                    top.setFaceState(1);
                }
                index++;
            }
        }
    }

    /**
     * Logs which stack holds the given rank and suit, stopping at the first match; it changes
     * nothing and returns nothing.
     */
    public void locateCard(int rank, int suit, String extra) {
        Debugging.logError(
            getLogTag(), "whereIsTheCard rank=" + rank + ", suit=" + suit + ", " + extra);
        Iterator it = stacks.iterator();
        while (it.hasNext()) {
            Stack stack = (Stack) it.next();
            Card card = stack.findCard(rank, suit);
            if (card != null) {
                Debugging.logDebug(
                    getLogTag(), "Found card in stack stackId=" + stack.stackId);
                break;
            }
        }
    }

    public boolean isWasteFanTransfer(int fromType, int toType) {
        return false;
    }

    public int getUndoCount() {
        return undoCount;
    }

    public int getRestarts() {
        return restarts;
    }

    public int getWasteFanStackId() {
        return -1;
    }

    public int getStockCount() {
        return -1;
    }

    public int getWasteStackId() {
        return -1;
    }

    /**
     * Three undos give -15; two restarts in getRestartPenalty give -100.
     */
    public int getUndoPenalty() {
        return -undoCount * 5;
    }

    public int getRestartPenalty() {
        return -restarts * 50;
    }

    /**
     * Only offsets that are not zero go back to the defaults, so stacks laid out without spacing
     * keep zero.
     */
    void resetStackFlags() {
        Iterator it = stacks.iterator();
        while (it.hasNext()) {
            Stack stack = (Stack) it.next();
            if (stack.hiddenOffsetY != 0) {
                stack.hiddenOffsetY = Stack.defaultHiddenOffsetY;
            }
            if (stack.shownOffsetY != 0) {
                stack.shownOffsetY = Stack.defaultShownOffsetY;
            }
        }
    }

    /**
     * Three per-game boolean settings whose keys and default strings match isTapToPlay,
     * isReverseLayout and isUndoDisabled.
     */
    public ArrayList getSettings() {
        ArrayList list = new ArrayList<SettingItem>();
        SettingItem i1 =
            new SettingItem("Tap to Play", "prefTapToPlay" + getGameType(), "boolean", "true");
        list.add(i1);
        SettingItem i2 =
            new SettingItem(
                "Left Handed Layout", "prefReverseLayout" + getGameType(), "boolean", "false");
        list.add(i2);
        SettingItem i3 =
            new SettingItem(
                "Disable Undo Button", "prefDisableUndo" + getGameType(), "boolean", "false");
        list.add(i3);
        return list;
    }

    /**
     * Does nothing without a deck; otherwise the deck refreshes its cards and each stack refreshes
     * its placeholder.
     */
    public void reloadDeck(Context context) {
        if (deck != null) {
            deck.refreshAllCards(context);
            restoreStacks(context);
        }
    }

    /**
     * Stores the context for the handler, then parses savedState, doing nothing when it is null.
     * Utils.restoringGame is true for the parse and reset in finally even when parsing fails;
     * failures are logged and may leave the board partly restored.
     */
    public void restoreGame(Context context) {
        synchronized (lock) {
            Debugging.logDebug(getLogTag(), "restoreGame()");
            this.context = context;
            try {
                Utils.restoringGame = true;
                QuabetraApp.resetBusy();
                if (savedState != null) {
                    byte[] buf = savedState.getBytes();
                    parseGameState(buf);
                }
            } catch (Exception ex) {
                Debugging.logException(ex);
            } finally {
                Utils.restoringGame = false;
            }
        }
    }

    public void restoreStacks(Context context) {
        Iterator it2 = stacks.iterator();
        while (it2.hasNext()) {
            Stack stack = (Stack) it2.next();
            stack.refreshPlaceholder(context);
        }
    }

    /**
     * Returns false when there are no snapshots. Otherwise it banks the clock and keeps the
     * elapsed time and undo count, because restoring the popped snapshot overwrites both. The
     * count then becomes the kept value plus one, so 2 becomes 3 even if the snapshot held 0, and
     * the clock is not rewound. isUndoing stays set during layout and restore so card moves skip
     * animation; resumeGame restarts the clock afterwards.
     */
    public boolean undo(Context context) {
        synchronized (lock) {
            if (undoStack.size() > 0) {
                isUndoing = true;
                pauseTimer();
                long savedElapsedTime = elapsedMillis;
                int savedUndoCount = undoCount;
                QuabetraApp.resetBusy();
                layoutGame();
                this.savedState = undoStack.pop();
                restoreGame(context);
                undoCount = savedUndoCount + 1;
                elapsedMillis = savedElapsedTime;
                isUndoing = false;
                resumeGame();
                Log.e(getLogTag(), "score after undo=" + score);
                return true;
            }
            return false;
        }
    }

    /**
     * Stores null when there is no deck or the game has ended, since serializeState returns null
     * then.
     */
    private void saveGameState() {
        savedState = serializeState(true);
        Utils.setPrefString("savedgame-" + this.getGameType(), savedState);
    }

    /**
     * Linear search by id; null when no stack has it.
     */
    public Stack findStackById(int stackId) {
        Iterator it = stacks.iterator();
        while (it.hasNext()) {
            Stack stack = (Stack) it.next();
            if (stack.stackId == stackId) {
                return stack;
            }
        }
        return null;
    }

    /**
     * Delegates to the deck's isWon; false when there is no deck.
     */
    public boolean isDeckEmpty() {
        if (deck != null) {
            return deck.isWon();
        }
        return false;
    }

    public void clearDeck() {
        if (deck != null) {
            deck.turnAllCards();
        }
    }

    /**
     * Also loads the stored string into savedState, so calling this before restoreGame is what
     * gives the restore something to parse.
     */
    public boolean hasSavedState() {
        String data = Utils.getPreferenceString("savedgame-" + getGameType(), null);
        savedState = data;
        return !Utils.isNullOrEmpty(savedState);
    }

    /**
     * Rebuilds a game from serialized XML. The game element restores counters; a deal element
     * creates the deck and gathers its Base64 text; a stack element picks the stack by id; each
     * card element loads into that stack from the deck. The deal must come before any card and a
     * stack before its cards, which serializeState's order provides, and the stacks must already
     * exist, which undo ensures with layoutGame.
     */
    class GameStateHandler extends DefaultHandler {

        private Stack currentStack;
        private StringBuilder text;

        @Override
        public void characters(char[] ch, int start, int length) {
            if (text != null) {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if ("randomdeal".equals(localName)
                || "winningdeal".equals(localName)
                || "matchdeal".equals(localName)) {
                if (deck != null) {
                    if (text != null) {
                        if (text.length() > 0) {
                            // Loaded at the end tag because characters may deliver the Base64 text
                            // in several pieces; empty text loads nothing.
                            deck.loadFromBase64(getContext(Game.this), text.toString());
                        }
                    }
                }
            }
            text = null;
        }

        @Override
        public void startElement(
            String uri,
            String localName,
            String qName,
            Attributes attributes) {
            if ("game".equals(localName)) {
                dealPoints = GameItem.parseInt(attributes, "dealpoints");
                moves = GameItem.parseInt(attributes, "moves");
                score = GameItem.parseInt(attributes, "score");
                restarts = GameItem.parseInt(attributes, "restarts");
                undoCount = GameItem.parseInt(attributes, "undocount");
                setWon(Game.this, (GameItem.parseInt(attributes, "isWon") == 1));
                setEnded(Game.this, (GameItem.parseInt(attributes, "isEnded") == 1));
                setElapsedTime(Game.this, GameItem.parseInt(attributes, "elapsedTime"));
                setMatchIdOf(Game.this, GameItem.getAttribute(attributes, "matchid"));
                // The restored clock is stopped with startMillis 0; the game is marked paused only
                // if it has banked time.
                setStartMillis(Game.this, 0);
                readExtraAttributes(attributes);
                if (hasStarted()) {
                    setPaused(Game.this, true);
                }
            } else if ("randomdeal".equals(localName)) {
                deck = new RandomDeal(attributes);
                onDeckLoaded();
                text = new StringBuilder();
            } else if ("winningdeal".equals(localName)) {
                deck = new WinningDeal(attributes);
                onDeckLoaded();
                text = new StringBuilder();
            } else if ("matchdeal".equals(localName)) {
                deck = new MatchDeal(attributes);
                onDeckLoaded();
                text = new StringBuilder();
            } else if ("stack".equals(localName)) {
                int stackId = GameItem.parseInt(attributes, "id");
                currentStack = findStackById(stackId);
            } else if ("card".equals(localName)) {
                currentStack.loadCardFromXml(attributes, deck);
            }
        }
    }
}

/*
 * Runs the main solitaire screen: it hosts the game board, wires the toolbar buttons, and drives
 * one active Game through dealing, play, win detection and replay. App-internal broadcasts
 * received by actionReceiver are the main control path: start, new game, replay, match deals,
 * settings changes and card moves all arrive there. The handlers then call selectGame or
 * selectMatch, updateWinningDeal, and pause/resume helpers that share activeGame, winningMoves and
 * a few pending flags. While a game runs, gameProgressTask polls for a win every 500 ms. The class
 * also plays back the "How to win" solution, handles deep links for email verification and joining
 * matches, and queries the billing library for the no-ads purchase.
 */
package com.quabetra.solitaire.activity;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.data.GameItem;
import com.quabetra.solitaire.data.MatchCache;
import com.quabetra.solitaire.data.MatchDeal;
import com.quabetra.solitaire.data.MatchDetails;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.data.SyncManager;
import com.quabetra.solitaire.data.WinningDeal;
import com.quabetra.solitaire.data.WinningDealsCache;
import com.quabetra.solitaire.data.WinningMoves;
import com.quabetra.solitaire.fragments.BackgroundColor;
import com.quabetra.solitaire.fragments.CanAutoplayToWin;
import com.quabetra.solitaire.fragments.DealPreview;
import com.quabetra.solitaire.fragments.GameList;
import com.quabetra.solitaire.fragments.GameRules;
import com.quabetra.solitaire.fragments.GameStats;
import com.quabetra.solitaire.fragments.How2WinTutorial;
import com.quabetra.solitaire.fragments.LoadWinningDeals;
import com.quabetra.solitaire.fragments.MatchPlayDeal;
import com.quabetra.solitaire.fragments.Message;
import com.quabetra.solitaire.fragments.NewGame;
import com.quabetra.solitaire.fragments.RandomDeal;
import com.quabetra.solitaire.fragments.RestartGame;
import com.quabetra.solitaire.fragments.SafeguardStep2;
import com.quabetra.solitaire.fragments.Settings;
import com.quabetra.solitaire.fragments.SyncStats;
import com.quabetra.solitaire.fragments.Tutorial;
import com.quabetra.solitaire.fragments.WhatsNew;
import com.quabetra.solitaire.fragments.YouWon;
import com.quabetra.solitaire.game.Deck;
import com.quabetra.solitaire.game.Game;
import com.quabetra.solitaire.game.GameFactory;
import com.quabetra.solitaire.helper.AdsHelper;
import com.quabetra.solitaire.helper.AnimationUtils;
import com.quabetra.solitaire.helper.BitmapHelper;
import com.quabetra.solitaire.helper.FontHelper;
import com.quabetra.solitaire.helper.RunnableHelper;
import com.quabetra.solitaire.helper.SimpleHttpListener;
import com.quabetra.solitaire.server.AppConfig;
import com.quabetra.solitaire.server.CreateAccount;
import com.quabetra.solitaire.server.GetDealRecord;
import com.quabetra.solitaire.server.GetUser;
import com.quabetra.solitaire.server.HttpRequestListener;
import com.quabetra.solitaire.server.MatchPlayMatchDetail;
import com.quabetra.solitaire.server.ServerBase;
import com.quabetra.solitaire.server.SetSyncStats;
import com.quabetra.solitaire.view.GameBoard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The implemented listener interfaces are callbacks from the popup fragments: new-game and restart
 * confirmations, the deal preview, Message button clicks routed by request code, and settings
 * changes.
 */
public class MainActivity extends AbsBaseActivity implements NewGame.NewGameListener, DealPreview.DealPreviewListener, RestartGame.RestartGameListener, Message.MessageButtonListener, Settings.SettingsListener {

    /**
     * Request codes passed to Message.newInstance; onButtonClicked switches on them to tell which
     * popup produced a button click, so each value must stay distinct.
     */
    private static final int REQUEST_RATE_1 = 100;
    private static final int REQUEST_RATE_2 = 101;
    private static final int REQUEST_RATE_3 = 102;
    private static final int REQUEST_STREAK_PROTECTOR = 103;
    private static final int REQUEST_HOW2WIN = 104;

    /**
     * Polling period in milliseconds for gameProgressTask; autoplayCheckTask uses half of it (250
     * ms) for its first delay and for its retries.
     */
    private static final int DEFAULT_GAME_PROGRESS_DELAY = 500;

    /**
     * Static, so it survives activity recreation within the same process. It holds URL strings of
     * deep links already acted on, so a recreated activity that sees the same launch intent does
     * not repeat them; onNewIntent removes a URL first so a freshly delivered link is handled
     * again.
     */
    private static final ArrayList handledLinks = new ArrayList();
    /**
     * Static timestamp shared by every instance; only allowThisAction reads and updates it.
     */
    private static long lastActionTime;

    /**
     * Guards startHintAnimation against restarting a running pulse; stopHintAnimation clears it.
     */
    private boolean hintRunning;
    private ValueAnimator hintAnimator;
    private ImageView hintView;
    private Game activeGame;
    private View movesView, scoreView, timeView, stockView;
    private View statsContainer;
    private boolean ratePending; // True if we want to prompt user for a rating
    /**
     * Set before the start_new_game broadcast is sent (and by showWin); the start_new_game handler
     * reads it to decide whether a deck-less game gets a random deal, then resets it to false.
     */
    private boolean newGamePending;
    /**
     * Both heights are measured in updateToolbarSettings and stay 0 until that has run.
     */
    private int toolbarHeight;
    private int subToolbarHeight;
    /**
     * Solution playback for the current deal. requestDealRecord fills it from the server,
     * selectGame and selectMatch reset it to null, and it is carried across recreation through the
     * saved instance state.
     */
    private WinningMoves winningMoves;
    /**
     * True while the solution playback mode is on; it hides the stats labels, redirects Back and
     * the win screen to the exit prompt, and lets restartGame run on an unstarted game.
     */
    private boolean how2WinActive;
    /**
     * Card speed preference captured when solution playback starts and written back when the user
     * exits that mode.
     */
    private int savedSpeed;
    private boolean autoplayToWinChecked = true; // False once the autoplay-to-win prompt was shown for this deal
    private TextView dealInfoView;
    /**
     * Built in onCreate; its connection callback loads noAdsProduct and then the existing
     * purchases.
     */
    private BillingClient billingClient;
    /**
     * Stays null until product details arrive; the start_iap action does nothing while it is null.
     */
    private ProductDetails noAdsProduct = null;
    /**
     * Set from a joinmatch deep link, read by joinMatchTask when it runs, and cleared when the
     * match request answers.
     */
    private String matchId;

    /**
     * Read by other code that positions content below the bars.
     */
    public int getSubToolbarHeight() {
        return subToolbarHeight;
    }

    public int getToolbarHeight() {
        return toolbarHeight;
    }

    /**
     * Routes button clicks from Message popups by the request code they were created with. Codes
     * not listed are ignored, and each case catches and logs its own failures so a bad intent or
     * missing view does not crash the screen.
     */
    @Override
    public void onButtonClicked(int requestCode, int buttonIndex) {
        switch (requestCode) {
            case REQUEST_STREAK_PROTECTOR:
                // Button 2 ends the current game with endGame(false). It sets newGamePending so
                // the start_new_game broadcast deals a fresh game.
                if (buttonIndex == 2) { // They clicked YES...
                    if (activeGame != null) {
                        activeGame.endGame(false);
                    }
                    newGamePending = true;
                    sendBroadcast(new Intent("com.quabetra.solitaire.start_new_game"));
                } else { // Cancel: play on, with the clock and win check that the prompt paused
                    resumeGame();
                }
                break;
            // First rating question: button 1 opens the rate-now question (REQUEST_RATE_3), button
            // 2 the feedback question (REQUEST_RATE_2); any other button just closes.
            case REQUEST_RATE_1:
                try {
                    if (buttonIndex == 1) { // Ask for a rating
                        showRateNowPrompt();
                    } else if (buttonIndex == 2) { // Ask for feedback
                        showFeedbackPrompt();
                    }
                } catch (Exception e) {
                    Debugging.logException(e);
                }
                break;
            case REQUEST_RATE_2:
                // Opens an email compose intent through a chooser, with the body prefilled with
                // the app version and device model; a failure to start it is only logged.
                if (buttonIndex == 1) { // They clicked "Send Feedback"
                    try {
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:feedback@mail.example"));
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.emailFeedbackSubject));
                        String message = "App Version: " + Utils.getVersionName() + "\nDevice: " + Build.MODEL + "\n\n";
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                        MainActivity.this.startActivity(Intent.createChooser(intent, getString(R.string.chooserCaptionEmail)));
                    } catch (Exception e) {
                        Debugging.logException(e);
                    }
                }
                break;
            case REQUEST_RATE_3:
                // Opens the store listing for this package through the market URI scheme; if no
                // app handles that scheme the exception is logged.
                if (buttonIndex == 1) { // They clicked "Rate Game"
                    try {
                        QuabetraApp.sendAnalyticsEvent("best_rate", null);
                        final String appPackageName = getPackageName();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (Exception e) {
                        Debugging.logException(e);
                    }
                }
                break;
            // Button 2 leaves solitaire playback mode. The order matters: playback stops first,
            // the saved card speed comes back, the controls hide (with how2WinActive already false
            // so the stats reappear), then the board is laid out, redrawn from the saved state,
            // and resumed with its clock and win polling.
            case REQUEST_HOW2WIN:
                try {
                    if (buttonIndex == 2) { // Exit
                        how2WinActive = false;
                        if (winningMoves != null) {
                            winningMoves.stopPlayback();
                            activeGame.setHow2Win(false);
                        }
                        Preferences.setCardSpeed(savedSpeed);
                        hideHow2WinControls();
                        activeGame.layoutGame();
                        activeGame.restoreGame(this);
                        resumeGame();
                    } else { // Cancel (reset progress bar)
                        ((ImageView) MainActivity.this.findViewById(R.id.how2win_playbutton)).setImageResource(R.drawable.how2win_play);
                        findViewById(R.id.how2win_1x_overlay).setAlpha(1.0f);
                        findViewById(R.id.how2win_2x_overlay).setAlpha(0.4f);
                        findViewById(R.id.how2win_3x_overlay).setAlpha(0.4f);
                        if (winningMoves != null) {
                            winningMoves.setSpeed1X();
                            winningMoves.resetPlayback();
                            restartGame();
                        }
                    }
                } catch (Exception e) {
                    Debugging.logException(e);
                }
                break;
        }
    }

    /**
     * Ends the current game as not won and requests a new one through the start_new_game
     * broadcast. The intent carries no gameitem extra, so the handler keeps the current game type
     * and, because newGamePending is true, deals a random deck if the game has none.
     */
    @Override
    public void onNewGameConfirmed() {
        if (activeGame != null) {
            activeGame.endGame(false);
        }
        newGamePending = true;
        sendBroadcast(new Intent("com.quabetra.solitaire.start_new_game"));
    }

    /**
     * Same path as a confirmed new game, with an extra analytics event naming the game.
     */
    @Override
    public void onDealConfirmed() {
        if (activeGame != null) {
            HashMap params = new HashMap();
            params.put("game", activeGame.getTitle());
            QuabetraApp.logAnalyticsEvent("redealNothingPlayed", params);
        }
        onNewGameConfirmed();
    }

    /**
     * The popup reports "show preview" while the game stores the opposite, a skip flag, hence the
     * negation.
     */
    @Override
    public void onShowFlagSet(boolean enabled) {
        if (activeGame != null) {
            activeGame.setSkipDealPreview(!enabled);
        }
    }

    @Override
    public void onRestartConfirmed() {
        restartGame();
    }

    /**
     * Defers showing the background picker to the app's handler, so the fragment transaction runs
     * after the current callback has returned.
     */
    @Override
    public void onBackgroundRequested() {
        QuabetraApp.post(() -> showBackgroundColor());
    }

    /**
     * Turns stats syncing on at the server; only when the request ends without an error is the
     * SyncStats popup shown.
     */
    @Override
    public void onSettingsChanged() {
        RunnableHelper.runSafely(new SetSyncStats(true, new SimpleHttpListener() {
            @Override
            public void onResponse(ServerBase request, int code) {
                if (!request.isError()) {
                    new SyncStats().show(MainActivity.this.getSupportFragmentManager(), "popup");
                }
            }
        }));
    }

    /**
     * While a popup is open, results go to that popup rather than through the activity's default
     * dispatch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Debugging.logDebug("MainActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (Utils.isPopupOpen()) {
            Utils.getCurrentPopup().onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * During solution playback, Back asks whether to leave that mode instead of leaving the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (how2WinActive) {
            showExitHow2WinPrompt();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the screen in a fixed order: layout, restored flag, board registration, deep link,
     * click wiring, broadcast receiver, upgrade prompts, background and toolbar state, account
     * check and billing setup. The board must be registered with QuabetraApp before later code
     * reaches it through QuabetraApp.getGameBoard.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Debugging.logDebug("MainActivity", "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ay_main);

        // Restore previous settings
        if (savedInstanceState != null) {
            // getBoolean returns false when the key is missing, so a bundle without this entry
            // turns the autoplay-to-win prompt off for the deal.
            autoplayToWinChecked = savedInstanceState.getBoolean("mCheckAutoplayToWin");
        }

        QuabetraApp.setGameBoard((GameBoard) findViewById(R.id.gameboard));

        Intent intent = this.getIntent();
        if (null != intent) {
            // The launch intent may carry a verification or join-match link; handledLinks keeps a
            // recreated activity from acting on it twice.
            handleIntentLink(intent);
        }

        View hintToggleView = findViewById(R.id.how2win_main_overlay);
        // The overlay toggles playback on tap; the click sound is turned off for it.
        hintToggleView.setSoundEffectsEnabled(false);
        hintToggleView.setOnClickListener(v -> onHow2WinOverlayClick(v));
        findViewById(R.id.how2win_1x).setOnClickListener(v -> on1xClick(v));
        findViewById(R.id.how2win_2x).setOnClickListener(v -> on2xClick(v));
        findViewById(R.id.how2win_3x).setOnClickListener(v -> on3xClick(v));
        findViewById(R.id.how2win_playbutton).setOnClickListener(v -> onHow2WinPlayClick(v));
        findViewById(R.id.how2win_cancelbutton).setOnClickListener(v -> onHow2WinCancelClick(v));

        dealInfoView = findViewById(R.id.gameTitleText);
        if (null != dealInfoView) {
            dealInfoView.setTypeface(FontHelper.getMediumTypeface());
            dealInfoView.setOnClickListener(dealInfoClickListener);
        }

        findViewById(R.id.back).setOnClickListener(v -> onBackClick(v));

        ImageView mute = (ImageView) findViewById(R.id.mute);
        // The icon reflects the stored sound setting at start; onMuteClick flips both the icon and
        // the setting.
        mute.setImageResource(Preferences.isSoundEnabled() ? R.drawable.ic_sound_on : R.drawable.ic_sound_off);
        findViewById(R.id.mute).setOnClickListener(v -> onMuteClick(mute, v));

        movesView = findViewById(R.id.movesText);
        scoreView = findViewById(R.id.scoreText);
        timeView = findViewById(R.id.time);
        stockView = findViewById(R.id.stockText);
        statsContainer = findViewById(R.id.statsContainer);

        findViewById(R.id.navbarNewGame).setOnClickListener(newGameClickListener);
        findViewById(R.id.navbarRestart).setOnClickListener(restartClickListener);
        findViewById(R.id.navbarRules).setOnClickListener(rulesClickListener);
        findViewById(R.id.navbarRules2).setOnClickListener(rulesClickListener);
        findViewById(R.id.navbarStats).setOnClickListener(statsClickListener);
        findViewById(R.id.navbarSettings).setOnClickListener(settingsClickListener);
        findViewById(R.id.navbarUndo).setOnClickListener(undoClickListener);
        findViewById(R.id.navbarUndo2).setOnClickListener(undoClickListener);
        findViewById(R.id.navbarAutoplay).setOnClickListener(autoplayClickListener);
        findViewById(R.id.titlebarMatch).setOnClickListener(matchBoardsClickListener);

        // Every action listed here has a branch in actionReceiver; adding a new action needs both
        // the filter entry and a branch.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quabetra.solitaire.start_game");
        filter.addAction("com.quabetra.solitaire.start_new_game");
        filter.addAction("com.quabetra.solitaire.replay_game");
        filter.addAction("com.quabetra.solitaire.show_tutorial");
        filter.addAction("com.quabetra.solitaire.show_rules");
        filter.addAction("com.quabetra.solitaire.update_bkgnd_color");
        filter.addAction("com.quabetra.solitaire.popup_closed");
        filter.addAction("com.quabetra.solitaire.dealsloaded");
        filter.addAction("com.quabetra.solitaire.status_updated");
        filter.addAction("com.quabetra.solitaire.random_deal");
        filter.addAction("com.quabetra.solitaire.play_match_deal");
        filter.addAction("com.quabetra.solitaire.start_iap");
        filter.addAction("com.quabetra.solitaire.dealpreview");
        filter.addAction("com.quabetra.solitaire.card_moved");
        filter.addAction("com.quabetra.solitaire.how2win");
        filter.addAction("com.quabetra.solitaire.winningmoves.progress");
        filter.addAction("com.quabetra.spider.settings_changed");

        // From API 33 an export flag can be passed; RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering these actions. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, filter);
        }

        // Prompt for changes when upgrading
        if (Utils.getBooleanPreference("welcome-shown", false)) {
            // applyUpgradeDefaults sets this flag itself, so the defaults are applied once.
            if (!Utils.getBooleanPreference("whatsnew-shown-60", false)) {
                applyUpgradeDefaults();
            }
            if (!Utils.getBooleanPreference("whatsnew-shown-6022", false)) {
                showWhatsNew();
            }
        }

        // Set colored effects for background images and top bar icons
        updateBackground(Utils.getBooleanPreference("darken-background", false));

        // The toolbar was collapsed by a long press in an earlier session; initializeSettings may
        // expand it again if long-press hiding is now off.
        if (Preferences.isToolbarHidden()) {
            View toolbar = findViewById(R.id.topbartoolbar);
            toolbar.getLayoutParams().height = 0;
            toolbar.requestLayout();
        }
        initializeSettings();

        // Without an account one is created; with one and a network connection the user record is
        // refreshed. Offline users who already have an account take neither branch, so ads are not
        // initialized from this method.
        if (!Utils.hasAccount()) {
            RunnableHelper.runSafely(new CreateAccount(new SimpleHttpListener() {
                @Override
                public void onResponse(ServerBase base, int errorCode) {
                    // Ads are initialized only after the region check has run and only when the
                    // user has not bought the no-ads product.
                    QuabetraApp.checkEuUser(() -> showAdsIfNeeded());
                }
                private void showAdsIfNeeded() {
                    if (!QuabetraApp.isNoAds()) {
                        AdsHelper.Companion.initialize(MainActivity.this);
                    }
                }
            }));
        } else if (Utils.isNetworkAvailable(this)) {
            RunnableHelper.runSafely(new GetUser(new SimpleHttpListener() {
                @Override
                public void onResponse(ServerBase base, int errorCode) {
                    QuabetraApp.checkEuUser(() -> showAdsIfNeeded());

                    // With syncing on, queued game results are pushed only if some are pending;
                    // with syncing off, the queue is dropped.
                    if (Preferences.isSyncStatsEnabled()) {
                        if (SyncManager.getInstance().hasPendingItems()) {
                            SyncManager.getInstance().syncGamesToServer();
                        }
                    } else {
                        SyncManager.getInstance().clear();
                    }
                }
                private void showAdsIfNeeded() {
                    if (!QuabetraApp.isNoAds()) {
                        AdsHelper.Companion.initialize(MainActivity.this);
                    }
                }
            }));
        }

        // Initialize billing
        try {
            // The purchases listener receives results of purchase flows started from the start_iap
            // action. Setup is asynchronous: an OK connection queries details for the no-ads
            // product, and that callback stores them and queries existing purchases. Any exception
            // here is printed and billing stays unavailable.
            billingClient = BillingClient.newBuilder(this)
                    .setListener(purchasesListener)
                    .enablePendingPurchases()
                    .build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Debugging.logDebug(getLogTag(), "BILLING: onBillingSetupFinished() , responseCode=" + billingResult.getResponseCode());
                    // Only an OK result triggers the product query; any other code leaves
                    // noAdsProduct null, and a disconnect is only logged, with no reconnect
                    // attempt.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        List productList = Collections.singletonList(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId("com.quabetra.solitaire.noads")
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()
                        );
                        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();
                        billingClient.queryProductDetailsAsync(queryParams,
                                (billingResult1, productDetailsList) -> {
                                    onProductDetailsResponse(billingResult1, productDetailsList);
                                }
                        );
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Debugging.logDebug(getLogTag(), "BILLING: onBillingServiceDisconnected()");
                }

                // Keeps the details whose product id matches the no-ads product, then queries
                // purchases whatever the response code was, even when the list is empty.
                private void onProductDetailsResponse(BillingResult billingResult, List productDetailsList) {
                    Debugging.logDebug(getLogTag(), "BILLING: onProductDetailsResponse(), responseCode=" + billingResult.getResponseCode());
                    for (ProductDetails productDetails : (List<ProductDetails>) productDetailsList) {
                        if (productDetails.getProductId().equals("com.quabetra.solitaire.noads")) {
                            Debugging.logDebug(getLogTag(), "BILLING: SKU_NO_ADS=" + productDetails);
                            noAdsProduct = productDetails;
                        }
                    }
                    queryPurchases();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is set first so this runs once per install. Background indexes 1, 2, 3, 7 and 8 are
     * moved to index 6, which getBackgroundResId maps to green felt; card set, card back and card
     * speed are reset to 1, 1 and 0.
     */
    private void applyUpgradeDefaults() {
        Utils.setBooleanPreference("whatsnew-shown-60", true);
        int index = Preferences.getBackgroundColorIndex();
        if (index == 1 || index == 2 || index == 3 || index == 7 || index == 8) {
            Preferences.setBackgroundColorIndex(6);
        }

        // Change the default settings.
        Preferences.setCardSet(1);
        Preferences.setCardBack(1);
        Preferences.setCardSpeed(0);
    }

    /**
     * Exceptions are swallowed, for example unregisterReceiver throwing when the receiver is not
     * registered, so super.onDestroy still runs.
     */
    @Override
    protected void onDestroy() {
        Debugging.logDebug("MainActivity", "onDestroy()");
        try {
            releaseAdsHelper();
            unregisterReceiver(actionReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Removing the URL before handling lets the same link, delivered again to this running
     * activity, open its dialog again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri data = intent.getData();
        if (data != null) {
            String url = data.toString();
            handledLinks.remove(url);
            handleIntentLink(intent);
        }
    }

    /**
     * The autoplay check and the hint pulse stop on every pause. While a popup is open, the
     * game-pause and cache save are skipped here, and winning stats stay enabled.
     */
    @Override
    protected void onPause() {
        Debugging.logDebug("MainActivity", "onPause()");
        QuabetraApp.removeFromHandler(autoplayCheckTask);
        stopHintAnimation();
        if (!Utils.isPopupOpen()) {
            QuabetraApp.setWinningStatsEnabled(false);
            QuabetraApp.getGameBoard().stopAnimations();
            pauseGame();
            GameCache.getInstance().save();
        }
        super.onPause();
    }

    /**
     * Permission results go to the open popup when there is one, mirroring onActivityResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Debugging.logDebug("MainActivity", "onRequestPermissionsResult(" + requestCode);
        if (Utils.isPopupOpen()) {
            Utils.getCurrentPopup().onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Runs after onCreate and before onResume, so onResume sees the restored mode and playback.
     * The keys match those written in onSaveInstanceState.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Debugging.logDebug("MainActivity", "onRestoreInstanceState");
        how2WinActive = savedInstanceState.getBoolean("isHow2Win");
        winningMoves = savedInstanceState.getParcelable("winningMoves");
        autoplayToWinChecked = savedInstanceState.getBoolean("mCheckAutoplayToWin");
    }

    /**
     * Restarts popups and the toolbar-top update, then makes sure there is an active game and
     * either resumes it or shows the playback controls.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Debugging.logDebug("MainActivity", "onResume()");
        QuabetraApp.setWinningStatsEnabled(true);
        postUpdateToolbarTop(1000);
        try {
            // activeGame is null on the first resume and after selectGame showed an interstitial,
            // which stored only the game type; the stored type is selected here without an ad.
            if (activeGame == null) {
                int gameType = GameCache.getInstance().getActiveGameType();
                // -1 means no stored type; type 10 is used as the fallback and the case is
                // reported.
                if (gameType == -1) {
                    HashMap params = new HashMap();
                    params.put("from", "onResume");
                    QuabetraApp.logAnalyticsEvent("gameTypeIsNull", params);
                    gameType = 10;
                }
                selectGame(gameType, false);

                // A game without a deck gets one: when winning deals are requested (percentage
                // above 0), the loader popup opens after 500 ms; otherwise a random deal is dealt
                // at once.
                if (activeGame.getDeck() == null) {
                    final int currType = activeGame.getGameType();
                    if (Preferences.getWinningDealPercentage() > 0) {
                        QuabetraApp.postDelayed(() -> showLoadWinningDeals(currType), 500); // Ensure the activity is ready to show
                    } else {
                        loadRandomDeal();
                    }
                } else if (activeGame.getGameItem().getStats().gamesPlayed > 1 && !Utils.getBooleanPreference("welcome-shown", false)) {
                    Debugging.logError("MainActivity", "Tutorial never shown, setting welcome-shown to true");
                    Utils.setBooleanPreference("welcome-shown", true);
                }
            }
            // If the board was interrupted during its win animation, the winning statistics are
            // shown instead of resuming play.
            if (QuabetraApp.getGameBoard().isInterrupted()) {
                Debugging.logDebug(getLogTag(), "animationInterrupted(), call doWinningStats");
                QuabetraApp.getGameBoard().clearInterrupted();
                QuabetraApp.showWinningStats(this);
            } else if (!Utils.isPopupOpen()) {
                Utils.lockOrientation(this, false);
                if (how2WinActive) {
                    if (winningMoves != null) {
                        winningMoves.setActiveGame(activeGame);
                    }
                    showHow2WinControls();
                } else {
                    resumeGame();
                }
            }
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }

    /**
     * The board saves its own state into the same bundle; the three keys written here are read
     * back in onRestoreInstanceState, and winningMoves may be null.
     */
    @Override
    public void onSaveInstanceState(Bundle canvas) {
        Debugging.logDebug("MainActivity", "onSaveInstanceState() called");
        QuabetraApp.getGameBoard().saveState(canvas);
        canvas.putBoolean("isHow2Win", how2WinActive);
        canvas.putParcelable("winningMoves", winningMoves);
        canvas.putBoolean("mCheckAutoplayToWin", autoplayToWinChecked);
        super.onSaveInstanceState(canvas);
    }

    @Override
    protected String getLogTag() {
        return "MainActivity";
    }

    /**
     * Rate-limits broadcast actions to one per second across all instances. A rejected call does
     * not move the timestamp: an action at 10000 ms is allowed, one at 10600 ms (diff 600) is
     * rejected, one at 11000 ms (diff 1000) is allowed.
     */
    private boolean allowThisAction() {
        boolean allowed = true;

        final long currTime = System.currentTimeMillis();
        // Ignore actions closer together than one second
        long diff = (currTime - lastActionTime);
        if (diff < 1000) {
            Debugging.logError("MainActivity", "allowThisAction() is false, diff=" + diff);
            allowed = false;
        } else {
            lastActionTime = currTime;
        }

        return allowed;
    }

    /**
     * The flag is set as soon as the popup is shown, so it appears once even if dismissed at once.
     */
    private void showWhatsNew() {
        new WhatsNew().show(getSupportFragmentManager(), "popup");
        Utils.setBooleanPreference("whatsnew-shown-6022", true);
    }

    /**
     * Only board animation counts as busy; the toolbar click handlers ignore taps while it is
     * true.
     */
    private boolean isGameBusy() {
        return QuabetraApp.getGameBoard().isAnimating();
    }

    /**
     * Called by gameProgressTask after endGame(true). In playback mode it shows only the exit
     * prompt, with no win analytics, counter or rating. Otherwise it locks orientation, counts the
     * win and shows the win dialog.
     */
    private void showWin() {
        try {
            Debugging.logDebug(getLogTag(), "showWin()");
            if (!isFinishing() && activeGame != null) {

                if (how2WinActive) { // They have used our Winning Moves animation
                    showExitHow2WinPrompt();
                } else {
                    HashMap params = new HashMap();
                    params.put("game", activeGame.getTitle());
                    QuabetraApp.sendAnalyticsEvent("Won Game", params);
                    Utils.lockOrientation(this, true);
                    QuabetraApp.cancelCardHints();
                    newGamePending = true;
                    // From the second win on, an unrated user with a network connection gets
                    // ratePending; the next start_new_game then shows the rating prompt, and
                    // selectGame skips the interstitial for that game. Example: a stored count of
                    // 1 becomes 2, so the prompt is armed.
                    int totalWins = Utils.getIntPreference("prefTotalWins", 0) + 1;
                    Utils.saveIntPreference("prefTotalWins", totalWins);
                    if (totalWins >= 2 && !Utils.getBooleanPreference("prefRatedApp", false)) {
                        if (Utils.isNetworkAvailable(this)) {
                            ratePending = true;
                        }
                    }
                    showYouWon();
                }
            }
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }

    // Checks existing purchases to decide whether this is a paid user.
    private void queryPurchases() {
        // Asks the billing library for owned in-app products; the result goes to
        // onPurchasesQueried. In this file it runs only from the product-details callback, after
        // the connection is ready.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchaseList) -> onPurchasesQueried(billingResult, purchaseList));
    }

    /**
     * commitAllowingStateLoss lets the dialog be added even after onSaveInstanceState without an
     * IllegalStateException. It uses the tag "youwon" rather than "popup".
     */
    private void showYouWon() {
        try {
            Debugging.logDebug(getLogTag(), "showYouWon()");
            YouWon dialog = new YouWon();
            FragmentTransaction mDlgTx = getSupportFragmentManager().beginTransaction();
            mDlgTx.add(dialog, "youwon");
            mDlgTx.commitAllowingStateLoss();
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }

    /**
     * Maps the stored background index 0 to 12 to a drawable; unknown indexes fall back to the
     * default image. Index 12 is the user's own image: -1 means "use the shared bitmap", which
     * updateBackground checks for, and a missing bitmap falls back to the blue gradient.
     */
    private int getBackgroundResId() {
        int resId = 0;
        int type = Preferences.getBackgroundColorIndex();
        switch (type) {
            case 0:
                resId = R.drawable.gamebkgnd;
                break;
            case 1:
                resId = R.drawable.gamebkgd_blue;
                break;
            case 2:
                resId = R.drawable.gamebkgd_mahogany;
                break;
            case 3:
                resId = R.drawable.gamebkgd_purple;
                break;
            case 4:
                resId = R.drawable.gamebkgd_brown;
                break;
            case 5:
                resId = R.drawable.gamebkgdlightgray_bukovina;
                break;
            case 6:
                resId = R.drawable.gamebkgd_green_felt;
                break;
            case 7:
                resId = R.drawable.gamebkgd_city;
                break;
            case 8:
                resId = R.drawable.gamebkgd_planets;
                break;
            case 9:
                resId = R.drawable.gamebkgd_athens;
                break;
            case 10:
                resId = R.drawable.gamebkgtile_coral;
                break;
            case 11:
                resId = R.drawable.gamebkgd_french_cubism;
                break;
            case 12:
                if (BitmapHelper.getSharedBitmap() == null) {
                    resId = R.drawable.gamebkgd_degradeblue; // Check for failure to resize the bitmap
                }
                else {
                    resId = -1;
                }
                break;
            default:
                resId = R.drawable.gamebkgnd;
                break;
        }
        return resId;
    }

    /**
     * The animator is created once and reused. It pulses the hint image's alpha from 0 to 255 over
     * 1000 ms and back again, without end, until stopHintAnimation cancels it.
     */
    private void startHintAnimation(ImageView view) {
        if (hintRunning) {
            Debugging.logDebug("MainActivity", "Autoplay hint animation already running.");
            return;
        }
        hintView = view; // Save link to hint view for updates and canceling
        hintView.setVisibility(View.VISIBLE);

        if (hintAnimator == null) {
            hintAnimator = ValueAnimator.ofInt(0, 255);
            hintAnimator.setDuration(1000);
            hintAnimator.setRepeatMode(ValueAnimator.REVERSE);
            hintAnimator.setRepeatCount(ValueAnimator.INFINITE);
            hintAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            hintAnimator.addUpdateListener(animation -> MainActivity.this.onHintAnimationUpdate(animation));
        }
        hintRunning = true;
        hintAnimator.start();
    }

    /**
     * Indexes 6 to 11 repeat the colours of 0 to 5 (mahogany, blue, green felt, orange, brown,
     * gray); index 12 and unknown values get mahogany.
     */
    private int getSubbarResId() {
        int resId = 0;
        int type = Preferences.getBackgroundColorIndex();
        switch (type) {
            case 0:
                resId = R.drawable.subbarbackground_mahogany;
                break;
            case 1:
                resId = R.drawable.subbarbackground_blue;
                break;
            case 2:
                resId = R.drawable.subbarbackground_green_felt;
                break;
            case 3:
                resId = R.drawable.subbarbackground_orange;
                break;
            case 4:
                resId = R.drawable.subbarbackground_brown;
                break;
            case 5:
                resId = R.drawable.subbarbackground_gray;
                break;
            case 6:
                resId = R.drawable.subbarbackground_mahogany;
                break;
            case 7:
                resId = R.drawable.subbarbackground_blue;
                break;
            case 8:
                resId = R.drawable.subbarbackground_green_felt;
                break;
            case 9:
                resId = R.drawable.subbarbackground_orange;
                break;
            case 10:
                resId = R.drawable.subbarbackground_brown;
                break;
            case 11:
                resId = R.drawable.subbarbackground_gray;
                break;
            default:
                resId = R.drawable.subbarbackground_mahogany;
                break;
        }
        return resId;
    }

    /**
     * Starts the game's clock and begins win polling 500 ms later; it runs on the start_game
     * broadcast.
     */
    private void startGame() {
        Debugging.logDebug("MainActivity", "startGame()");
        if (activeGame != null) {
            activeGame.startGame();
            QuabetraApp.postDelayed(gameProgressTask, DEFAULT_GAME_PROGRESS_DELAY);
        }
    }

    /**
     * Resets the guard first, so a later startHintAnimation can begin again; it does nothing
     * harmful when no pulse was ever started, since both fields are null-checked.
     */
    private void stopHintAnimation() {
        hintRunning = false;
        if (hintAnimator != null) {
            hintAnimator.cancel();
        }
        if (hintView != null) {
            hintView.setVisibility(View.GONE);
            hintView = null;
        }
    }

    /**
     * Same colour cycle as the sub-bar, except that index 12 (the custom image) gets gray here
     * instead of the default mahogany.
     */
    private int getToolbarResId() {
        int resId = 0;
        int type = Preferences.getBackgroundColorIndex();
        switch (type) {
            case 0:
                resId = R.drawable.toolbarbackground_mahogany;
                break;
            case 1:
                resId = R.drawable.toolbarbackground_blue;
                break;
            case 2:
                resId = R.drawable.toolbarbackground_green_felt;
                break;
            case 3:
                resId = R.drawable.toolbarbackground_orange;
                break;
            case 4:
                resId = R.drawable.toolbarbackground_brown;
                break;
            case 5:
                resId = R.drawable.toolbarbackground_gray;
                break;
            case 6:
                resId = R.drawable.toolbarbackground_mahogany;
                break;
            case 7:
                resId = R.drawable.toolbarbackground_blue;
                break;
            case 8:
                resId = R.drawable.toolbarbackground_green_felt;
                break;
            case 9:
                resId = R.drawable.toolbarbackground_orange;
                break;
            case 10:
                resId = R.drawable.toolbarbackground_brown;
                break;
            case 11:
            case 12:
                resId = R.drawable.toolbarbackground_gray;
                break;
            default:
                resId = R.drawable.toolbarbackground_mahogany;
                break;
        }
        return resId;
    }

    /**
     * Applies the background image, bar drawables and dimmer for the stored background index, then
     * sets the bar and stats-text alpha. It ends by storing the dimmer flag, so every call also
     * persists it.
     */
    private void updateBackground(boolean dimmer) {
        try {
            View topbar = findViewById(R.id.topbartoolbar);
            View subbar = findViewById(R.id.topbarsubbar);
            ImageView bkgnd = (ImageView) findViewById(R.id.backgroundImageView);
            int resId = getBackgroundResId();
            int toolbarResId = getToolbarResId();
            int subbarResId = getSubbarResId();
            topbar.setBackgroundResource(toolbarResId);
            subbar.setBackgroundResource(subbarResId);
            // -1 comes from getBackgroundResId when a custom bitmap is available.
            if (resId == -1) {
                bkgnd.setImageBitmap(BitmapHelper.getSharedBitmap());
            } else {
                bkgnd.setImageResource(resId);
            }
            findViewById(R.id.screenDimmerFrame).setVisibility(dimmer ? View.VISIBLE : View.GONE);

            float textAlpha = 1.0f;
            float barsAlpha = 0.7f;
            // The case order depends on fall-through. -1 or the gradient: bars 0.75, text 0.75.
            // French cubism: bars 0.7, text 0.7. Coral: text 0.7, bars 1.0. Any other unlisted
            // image: bars 0.4, which falls into the coral case so text becomes 0.4 and bars 1.0.
            // Planets, green felt, city and Athens: bars and text 1.0.
            switch (resId) {
                case -1:
                case R.drawable.gamebkgd_degradeblue:
                    barsAlpha = 0.75f;
                    // falls through
                case R.drawable.gamebkgd_french_cubism:
                    textAlpha = barsAlpha;
                    break;
                default:
                    barsAlpha = 0.4f;
                    // falls through
                case R.drawable.gamebkgtile_coral:
                    textAlpha = barsAlpha;
                    barsAlpha = 1.0f;
                    break;
                case R.drawable.gamebkgd_planets:
                case R.drawable.gamebkgd_green_felt:
                case R.drawable.gamebkgd_city:
                case R.drawable.gamebkgd_athens:
                    barsAlpha = 1.0f;
                    break;
            }
            topbar.setAlpha(barsAlpha);
            subbar.setAlpha(barsAlpha);

            TextView movesText = (TextView) findViewById(R.id.movesText);
            TextView scoreText = (TextView) findViewById(R.id.scoreText);
            TextView timeText = (TextView) findViewById(R.id.time);
            TextView stockText = (TextView) findViewById(R.id.stockText);
            movesText.setAlpha(textAlpha);
            scoreText.setAlpha(textAlpha);
            timeText.setAlpha(textAlpha);
            stockText.setAlpha(textAlpha);

            Utils.setBooleanPreference("darken-background", dimmer);
        } catch (Throwable ex) {
            Debugging.logException(ex);
        }
    }

    /**
     * Refreshes the four stats labels from the current game and preferences. In playback mode all
     * four are hidden and the container is left as it is.
     */
    private void updateStatsLabels() {
        if (how2WinActive) {
            movesView.setVisibility(View.GONE);
            scoreView.setVisibility(View.GONE);
            stockView.setVisibility(View.GONE);
            timeView.setVisibility(View.GONE);
            return;
        }
        // Without an active game the labels show 0 moves, 0 score and 0 seconds.
        int moves = 0;
        int score = 0;
        int hidden = 0;
        if (activeGame != null) {
            moves = activeGame.getMoves();
            score = activeGame.getScore();
        }

        if (Preferences.isShowMoves()) {
            String msg = getString(R.string.moves).replace("{moves}", Integer.toString(moves));
            ((TextView) movesView).setText(msg);
            ((TextView) movesView).setTypeface(FontHelper.getMediumTypeface());
            movesView.setVisibility(View.VISIBLE);
        } else {
            movesView.setVisibility(View.GONE);
            ++hidden;
        }

        if (Preferences.isShowScore()) {
            String msg = getString(R.string.score).replace("{score}", Integer.toString(score));
            ((TextView) scoreView).setText(msg);
            ((TextView) scoreView).setTypeface(FontHelper.getMediumTypeface());
            scoreView.setVisibility(View.VISIBLE);
        } else {
            scoreView.setVisibility(View.GONE);
            ++hidden;
        }

        if (Preferences.isShowTime()) {
            long elapsed = 0;
            if (activeGame != null) {
                // Milliseconds are truncated to whole seconds before formatting, e.g. 125400 ms
                // gives 125.
                elapsed = activeGame.getElapsedMillis() / 1000L;
            }
            String msg = getString(R.string.time).replace("{time}", Utils.formatDuration((int) elapsed));
            ((TextView) timeView).setText(msg);
            ((TextView) timeView).setTypeface(FontHelper.getMediumTypeface());
            timeView.setVisibility(View.VISIBLE);
        } else {
            timeView.setVisibility(View.GONE);
            ++hidden;
        }

        int stockCount = 0;
        if (activeGame != null) {
            stockCount = activeGame.getStockCount();
        }
        // A negative stock count hides the label just as if the setting were off.
        if (Preferences.isShowStock() && stockCount >= 0) {
            String msg = getString(R.string.stock).replace("{stock}", activeGame != null ? Integer.toString(stockCount) : "0");
            ((TextView) stockView).setText(msg);
            ((TextView) stockView).setTypeface(FontHelper.getMediumTypeface());
            stockView.setVisibility(View.VISIBLE);
        } else {
            stockView.setVisibility(View.GONE);
            ++hidden;
        }

        final boolean isVisible = statsContainer.getVisibility() == View.VISIBLE;
        // hidden counts the labels turned off; the container is hidden only when all four are off,
        // and its visibility is changed only when it differs.
        if (hidden < 4) {
            if (!isVisible) {
                statsContainer.setVisibility(View.VISIBLE);
            }
        } else {
            if (isVisible) {
                statsContainer.setVisibility(View.GONE);
            }
        }
    }

    private int getTotalWinningDeals() {
        return Utils.getIntPreference("total-winningdeals", 0);
    }

    /**
     * Applies toolbar preferences: undo/rules placement, icon labels and the match button. It then
     * measures both bars, passes their heights to the app, and sets up or removes the long-press
     * toggle.
     */
    private void updateToolbarSettings() {
        Debugging.logDebug("MainActivity", "updateToolbarSettings()");

        boolean setting = Preferences.isSwapUndoAndRules();
        View undo = findViewById(R.id.navbarUndo);
        View undo2 = findViewById(R.id.navbarUndo2);
        View rules = findViewById(R.id.navbarRules);
        View rules2 = findViewById(R.id.navbarRules2);
        if (setting) {
            undo2.setVisibility(View.VISIBLE);
            undo.setVisibility(View.GONE);
            rules2.setVisibility(View.VISIBLE);
            rules.setVisibility(View.GONE);
        } else {
            undo.setVisibility(View.VISIBLE);
            undo2.setVisibility(View.GONE);
            rules.setVisibility(View.VISIBLE);
            rules2.setVisibility(View.GONE);
        }

        setting = Preferences.isShowIconLabels();
        TextView tv = (TextView) findViewById(R.id.navbarNewGameLabel);
        tv.setTypeface(FontHelper.getMediumTypeface());
        tv.setVisibility(setting ? View.VISIBLE : View.GONE);

        tv = (TextView) findViewById(R.id.navbarRestartLabel);
        tv.setTypeface(FontHelper.getMediumTypeface());
        tv.setVisibility(setting ? View.VISIBLE : View.GONE);

        tv = (TextView) findViewById(R.id.navbarRulesLabel);
        tv.setTypeface(FontHelper.getMediumTypeface());
        tv.setVisibility(setting ? View.VISIBLE : View.GONE);

        tv = (TextView) findViewById(R.id.navbarRules2Label);
        tv.setTypeface(FontHelper.getMediumTypeface());
        tv.setVisibility(setting ? View.VISIBLE : View.GONE);

        tv = (TextView) findViewById(R.id.navbarUndoLabel);
        tv.setTypeface(FontHelper.getMediumTypeface());
        tv.setVisibility(setting ? View.VISIBLE : View.GONE);

        tv = (TextView) findViewById(R.id.navbarUndo2Label);
        tv.setTypeface(FontHelper.getMediumTypeface());
        tv.setVisibility(setting ? View.VISIBLE : View.GONE);

        tv = (TextView) findViewById(R.id.navbarStatsLabel);
        tv.setTypeface(FontHelper.getMediumTypeface());
        tv.setVisibility(setting ? View.VISIBLE : View.GONE);

        tv = (TextView) findViewById(R.id.navbarAutoplayLabel);
        tv.setTypeface(FontHelper.getMediumTypeface());
        tv.setVisibility(setting ? View.VISIBLE : View.GONE);

        tv = (TextView) findViewById(R.id.navbarMatchLabel);
        tv.setTypeface(FontHelper.getMediumTypeface());
        tv.setVisibility(setting ? View.VISIBLE : View.GONE);

        setting = Preferences.isMatchPlayEnabled();
        findViewById(R.id.titlebarMatch).setVisibility(setting ? View.VISIBLE : View.GONE);

        View toolbar = findViewById(R.id.topbartoolbar);

        // Measuring with UNSPECIFIED gives the toolbar's natural content height even when its
        // layout height is 0, so toolbarHeight is right while it is collapsed.
        int wspec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int hspec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        toolbar.measure(wspec, hspec);
        toolbarHeight = toolbar.getMeasuredHeight();
        QuabetraApp.setUndoCount(toolbarHeight); // Send to gameboard for calculations

        View subtoolbar = findViewById(R.id.topbarsubbar);

        wspec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        hspec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        subtoolbar.measure(wspec, hspec);
        subToolbarHeight = subtoolbar.getMeasuredHeight();
        QuabetraApp.setCardMoveCount(subToolbarHeight); // Send to gameboard for calculations

        // Only a laid-out, visible toolbar with a changed height is animated; a collapsed (0)
        // toolbar stays collapsed here.
        int height = toolbar.getHeight();
        if (height > 0 && height != toolbarHeight) {
            AnimationUtils.animateHeight(toolbar, height, toolbarHeight, null);
        }

        setting = Preferences.isLongPressHidesToolbar();
        if (setting) {
            View gameboard = findViewById(R.id.gameboard);
            gameboard.setOnLongClickListener(v -> onGameBoardLongClick(toolbar, v));
        } else {
            // With long-press hiding off, the hidden flag is cleared and a collapsed toolbar is
            // expanded again.
            Preferences.setToolbarHidden(false);
            findViewById(R.id.gameboard).setOnLongClickListener(null);
            if (toolbar.getHeight() == 0) { // Expand the Toolbar
                AnimationUtils.animateHeight(toolbar, 0, toolbarHeight, null);
            }
        }
    }

    /**
     * Toggles the toolbar between 0 and its measured height and persists the choice. When the
     * status bar is off, the card layout depends on the free height, so the game is paused, laid
     * out again, redrawn from its state and resumed. The method returns false.
     */
    private boolean onGameBoardLongClick(View toolbar, View gameboard) {
        boolean processed = false;
        if (!isGameBusy()) {
            if (toolbar.getHeight() == 0) {
                AnimationUtils.animateHeight(toolbar, 0, toolbarHeight, null);
                Preferences.setToolbarHidden(false);
            } else {
                AnimationUtils.animateHeight(toolbar, toolbarHeight, 0, null);
                Preferences.setToolbarHidden(true);
            }
            if (!Preferences.isStatusBar()) { // When viewing in full screen, update card heights and re-position them
                if (activeGame != null) {
                    activeGame.pauseGame();
                    activeGame.layoutGame();
                    activeGame.restoreGame(this);
                    activeGame.resumeGame();
                }
            }
        }
        return processed;
    }

    /**
     * Passes the toolbar's top position to the app and asks the board to lay out again. It is
     * posted with a one-second delay after resume and popup close, when the layout has settled.
     */
    private void updateToolbarTop() {
        try {
            View toolbar = findViewById(R.id.topbartoolbar);
            int height = toolbar.getTop();
            QuabetraApp.setHintCount(height);
            Debugging.logDebug("MainActivity", "updateToolbarTop(), top=" + height);
            GameBoard gameboard = QuabetraApp.getGameBoard();
            gameboard.requestLayout();
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }

    /**
     * Gives the active game a random deck and counts it as a played game. When the winning-deal
     * cache for this type holds no deals, nextDeal is called on it.
     */
    private void loadRandomDeal() {
        Debugging.logDebug("MainActivity", "loadRandomDeal()");
        try {
            if (activeGame != null) {
                activeGame.setDeck(MainActivity.this, new com.quabetra.solitaire.data.RandomDeal(MainActivity.this, activeGame));
                incrementTotalGames();
                int type = activeGame.getGameType();
                if (!WinningDealsCache.getInstance(type).hasDeals()) {
                    WinningDealsCache.getInstance(type).nextDeal();
                }
            }
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }

    /**
     * Counterpart of resumeGame: pauses solution playback, the game clock, win polling and card
     * hints.
     */
    private void pauseGame() {
        Debugging.logDebug("MainActivity", "pauseGame()");
        if (activeGame != null && winningMoves != null) {
            winningMoves.pausePlayback();
        }
        if (activeGame != null) {
            activeGame.pauseGame();
            QuabetraApp.removeFromHandler(gameProgressTask);
            QuabetraApp.cancelCardHints();
        }
    }

    private void releaseAdsHelper() {
        Debugging.logDebug(getLogTag(), "ADS: releaseAdsHelper()");
        AdsHelper.Companion.release();
    }

    /**
     * Fetches server data for the current deal. The solution moves are requested only when a deck
     * exists, isDeckEmpty() is true and none are loaded; match details only when the game has a
     * match id not yet in MatchCache.
     */
    private void requestDealRecord() {
        Debugging.logDebug("MainActivity", "requestDealRecord()");
        if (activeGame == null) {
            Debugging.logError("MainActivity", "requestDealRecord(), mActiveGame == null");
            return;
        }

        // Load WinningMoves used for "How to win"
        if (activeGame.getDeck() != null && activeGame.isDeckEmpty() && winningMoves == null) {
            RunnableHelper.runSafely(new GetDealRecord(activeGame.getDeck().getDealId(), new SimpleHttpListener() {
                @Override
                public void onResponse(ServerBase request, int code) {
                    GetDealRecord result = (GetDealRecord) request;
                    // Solution moves are kept only for games that allow undo. A signature that
                    // differs from the deck's is logged but not acted on.
                    if (activeGame.allowsUndo()) {
                        winningMoves = result.winningMoves;
                    }
                    if (!TextUtils.isEmpty(result.sig) && result.sig.equals(activeGame.getDeck().signatureText())) {
                        return;
                    }
                    Debugging.logError("MainActivity", "Deal signatures DO NOT MATCH");
                }
            }));
        }

        // Load MatchDetail if not in our cache
        if (activeGame.hasMatchId()) {
            if (MatchCache.getInstance().findByKey(activeGame.getMatchId()) == null) {
                RunnableHelper.runSafely(new MatchPlayMatchDetail(activeGame.getMatchId(), new HttpRequestListener() {
                    @Override
                    public void onStarted(ServerBase request) {
                    }

                    @Override
                    public void onResponse(ServerBase request, int code) {
                        try {
                            // Only a successful response is cached; failures leave the cache
                            // unchanged, so the next call asks again.
                            if (request.isSuccess()) {
                                MatchPlayMatchDetail server = (MatchPlayMatchDetail) request;
                                MatchDetails match = server.getMatch();
                                MatchCache.getInstance().add(match);
                            }
                        } catch (Exception e) {
                            Debugging.logException(e);
                        }
                    }
                }));
            }
        }
    }

    /**
     * Restarts the deal only when the game has started or playback mode is on; in either case win
     * polling restarts and the autoplay-to-win prompt is allowed again. Card hints are
     * reinitialized even when nothing restarts.
     */
    private void restartGame() {
        Debugging.logDebug("MainActivity", "restartGame()");
        if (activeGame != null) {
            if (activeGame.hasStarted() || how2WinActive) { // Ignore if timer paused
                activeGame.restartGame(MainActivity.this);
                QuabetraApp.postDelayed(gameProgressTask, DEFAULT_GAME_PROGRESS_DELAY);
                stopHintAnimation();
                autoplayToWinChecked = true;
            }
            QuabetraApp.initializeCardHints();
        }
    }

    /**
     * Shows the match corner icon for match deals (it is not hidden here). A started game is
     * resumed and polled again, and an ended one is first replayed from the start. An unstarted
     * game stays idle until start_game.
     */
    private void resumeGame() {
        Debugging.logDebug("MainActivity", "resumeGame()");
        if (activeGame != null) {

            // Show a corner icon indicating it is a match deal
            if (activeGame.hasMatchId()) {
                findViewById(R.id.gamemodeDealInfo).setVisibility(View.VISIBLE);
            }

            if (activeGame.hasStarted()) {
                if (activeGame.isEnded()) {
                    activeGame.replayGame(MainActivity.this);
                }
                activeGame.resumeGame();
                QuabetraApp.postDelayed(gameProgressTask, DEFAULT_GAME_PROGRESS_DELAY);
            }
            QuabetraApp.initializeCardHints();
        }
    }

    /**
     * The null check covers layouts without a title view.
     */
    private void setGameTitle(String title) {
        try {
            if (dealInfoView != null) {
                dealInfoView.setText(title);
            }
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }

    /**
     * Dialog height is 260 dp in landscape and 200 dp in portrait; the popup pauses the game.
     * Clearing the flag stops later card moves from offering the prompt again until a restart or
     * new deal sets it back.
     */
    private void showAutoplayToWinPrompt() {
        int height = Utils.isLandscape() ? 260 : 200;

        Bundle args = new Bundle();
        args.putString("title", getString(R.string.visua_lhint_caption));
        args.putString("message", getString(R.string.visual_hint));
        args.putInt("height", Utils.dpToPixels(height));
        CanAutoplayToWin fragment = new CanAutoplayToWin();
        fragment.setArguments(args);
        showPopupFragment(fragment, true);

        autoplayToWinChecked = false;
    }

    /**
     * Sizes: large tablet 420 x 260 dp, tablet 360 x 200 dp, phone 320 x 220 dp. The game is
     * paused here and the popup is shown without its own pause, so pausing happens once. A pending
     * rating prompt is dropped.
     */
    private void showExitHow2WinPrompt() {
        Message fragment = Message.newInstance(REQUEST_HOW2WIN);
        BaseBundle args = fragment.getArguments();
        if (args != null) {
            int width = Utils.isLargeTablet() ? 420 : Utils.isTablet() ? 360 : 320;
            int height = Utils.isLargeTablet() ? 260 : Utils.isTablet() ? 200 : 220;
            args.putString("title", getString(R.string.exit_howtowin_title));
            args.putString("message", getString(R.string.exit_howtowin_msg));
            args.putString("button2-text", getString(R.string.exit_howtowin_exit));
            args.putString("button1-text", getString(R.string.exit_howtowin_resume));
            args.putInt("width", Utils.dpToPixels(width));
            args.putInt("height", Utils.dpToPixels(height));
            pauseGame();
            showPopupFragment(fragment, false);
            ratePending = false;
        }
    }

    /**
     * Callers must set how2WinActive first, so that updateStatsLabels hides the stats. The speed
     * overlays are dimmed and the current speed is lit. The progress bar is set only when the
     * playback reports both values (not -1).
     */
    private void showHow2WinControls() {
        updateStatsLabels();
        findViewById(R.id.how2win_progress_container).setVisibility(View.VISIBLE);
        findViewById(R.id.top_bar_seekbar_container).setVisibility(View.GONE);
        findViewById(R.id.how2win_main_overlay_container).setVisibility(View.VISIBLE);
        findViewById(R.id.how2win_main_overlay).setVisibility(View.VISIBLE);
        ((ImageView) MainActivity.this.findViewById(R.id.how2win_playbutton)).setImageResource(R.drawable.how2win_play);
        findViewById(R.id.how2win_1x_overlay).setAlpha(0.4f);
        findViewById(R.id.how2win_2x_overlay).setAlpha(0.4f);
        findViewById(R.id.how2win_3x_overlay).setAlpha(0.4f);

        if (winningMoves != null) {
            int progress = winningMoves.getCurrentIndex();
            int maxvalue = winningMoves.getTotalMoves();
            switch (winningMoves.getPlaybackSpeed()) {
                case SPEED1X:
                    findViewById(R.id.how2win_1x_overlay).setAlpha(1.0f);
                    break;
                case SPEED2X:
                    findViewById(R.id.how2win_2x_overlay).setAlpha(1.0f);
                    break;
                case SPEED3X:
                    findViewById(R.id.how2win_3x_overlay).setAlpha(1.0f);
                    break;
                default:
                    break;
            }

            if (maxvalue != -1 && progress != -1) {
                SeekBar sbProgress = MainActivity.this.findViewById(R.id.how2win_progress_bar);
                sbProgress.setMax(maxvalue);
                sbProgress.setProgress(progress);
            }
        }
    }

    /**
     * Phones get a 200 dp dialog with 110 dp second button; tablets 280 and 160 dp.
     */
    private void showFeedbackPrompt() {
        Message fragment = Message.newInstance(REQUEST_RATE_2);
        BaseBundle args = fragment.getArguments();
        if (args != null) {
            int height = 280;
            int width = 160;
            if (!Utils.isLargeTablet() && !Utils.isTablet()) {
                height = 200;
                width = 110;
            }
            args.putString("message", getString(R.string.tellussolitairmonoteer_msg));
            args.putString("button2-text", getString(R.string.buttonNo));
            args.putString("button1-text", getString(R.string.buttonYes));
            args.putInt("button2-width", Utils.dpToPixels(width));
            args.putInt("height", Utils.dpToPixels(height));
            showPopupFragment(fragment, false);
        }
    }

    /**
     * prefRatedApp is set before the popup is shown, so the prompt is not armed again by later
     * wins even if the user dismisses it. Sizes: large tablet 140 x 260 dp, tablet 160 x 260 dp,
     * phone 110 x 180 dp.
     */
    private void showRatingPrompt() {
        Message fragment = Message.newInstance(REQUEST_RATE_1);
        BaseBundle args = fragment.getArguments();
        if (args != null) {
            int height = 260;
            int width;
            if (Utils.isLargeTablet()) {
                width = 140;
            } else if (Utils.isTablet()) {
                width = 160;
            } else {
                width = 110;
                height = 180;
            }
            args.putString("message", getString(R.string.rategame_msg));
            args.putString("button2-text", getString(R.string.buttonMaybeLater));
            args.putString("button1-text", getString(R.string.buttonRateNow));
            args.putInt("button2-width", Utils.dpToPixels(width));
            args.putInt("height", Utils.dpToPixels(height));

            Utils.setBooleanPreference("prefRatedApp", true);
            showPopupFragment(fragment, false);
            ratePending = false; // Only want it to show once
        }
    }

    /**
     * Sized like the feedback prompt; its buttons return REQUEST_RATE_3, where button 1 opens the
     * store listing.
     */
    private void showRateNowPrompt() {
        Message fragment = Message.newInstance(REQUEST_RATE_3);
        BaseBundle args = fragment.getArguments();
        if (args != null) {
            int height = 280;
            int width = 160;
            if (!Utils.isLargeTablet() && !Utils.isTablet()) {
                height = 200;
                width = 110;
            }
            args.putString("message", getString(R.string.feedbackwelcome_msg));
            args.putString("button2-text", getString(R.string.buttonNo));
            args.putString("button1-text", getString(R.string.buttonYes));
            args.putInt("button2-width", Utils.dpToPixels(width));
            args.putInt("height", Utils.dpToPixels(height));
            showPopupFragment(fragment, false);
        }
    }

    /**
     * Acts on app-scheme deep links at most once per URL while handledLinks holds it. A link
     * without a URI, or already listed, is ignored.
     */
    private void handleIntentLink(Intent intent) {
        Uri data = intent.getData();
        if (data == null) return;

        String url = data.toString();
        if (handledLinks.contains(url)) {
            Debugging.logDebug("MainActivity", "Already handled " + url);
            return;
        }

        String scheme = data.getScheme();
        String linkId = data.getQueryParameter("linkid");
        // Email verification links need the quabetra scheme, a non-empty linkid query parameter and
        // "verifyemail" somewhere in the URL. Both branches below can fire for the same link.
        if ("quabetra".equals(scheme) && !Utils.isNullOrEmpty(linkId) && url.contains("verifyemail")) {
            SafeguardStep2 dialog = new SafeguardStep2();
            Bundle args = new Bundle();
            args.putString("linkId", linkId);
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "popup");
            handledLinks.add(url);
        }

        // Accept link to join a match.
        matchId = data.getQueryParameter("matchid");
        if ("quabetra".equals(scheme) && !Utils.isNullOrEmpty(matchId) && url.contains("joinmatch")) {
            // The join runs 100 ms later through joinMatchTask, which reads matchId at that time.
            QuabetraApp.postDelayed(joinMatchTask, 100);
            handledLinks.add(url);
        }
    }

    /**
     * Defers updateToolbarTop by the given number of milliseconds on the app handler.
     */
    private void postUpdateToolbarTop(int delay) {
        QuabetraApp.postDelayed(() -> updateToolbarTop(), delay);
    }

    /**
     * Shows the undo button matching the swap preference and greys both copies to 0.4 alpha when
     * the game disables undo. activeGame must be non-null here.
     */
    private void updateUndoButtons() {
        boolean setting = Preferences.isSwapUndoAndRules();
        boolean disableUndo = activeGame.isUndoDisabled();
        View undo = findViewById(R.id.navbarUndo);
        View undo2 = findViewById(R.id.navbarUndo2);
        if (setting) {
            undo2.setVisibility(View.VISIBLE);
            undo.setVisibility(View.GONE);
        } else {
            undo.setVisibility(View.VISIBLE);
            undo2.setVisibility(View.GONE);
        }
        if (disableUndo) {
            undo.setEnabled(false);
            undo.setAlpha(0.4f);
            undo2.setEnabled(false);
            undo2.setAlpha(0.4f);
        } else {
            undo.setEnabled(true);
            undo.setAlpha(1.0f);
            undo2.setEnabled(true);
            undo2.setAlpha(1.0f);
        }
    }

    /**
     * Only purchases not yet acknowledged are sent; the response is logged through
     * acknowledgeListener.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (purchase.isAcknowledged() == false) {
            Debugging.logDebug(getLogTag(), "BILLING: acknowledgePurchase() token=" + purchase.getPurchaseToken());
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
        } else {
            Debugging.logDebug(getLogTag(), "BILLING: purchase already acknowledged, token=" + purchase.getPurchaseToken());
        }
    }

    /**
     * Gives the active game its deck. A saved game is restored and, if its integrity check fails,
     * replaced. A new game draws from the winning-deal cache or gets a random deal according to
     * the percentage preference. Then the match icon and the autoplay button state are updated.
     */
    private void updateWinningDeal() {
        Debugging.logDebug("MainActivity", "updateWinningDeal()");
        try {
            if (activeGame != null) {
                int type = activeGame.getGameType();
                if (activeGame.hasSavedState()) {
                    activeGame.restoreGame(MainActivity.this);
                    // hasDeals is read before nextDeal is called, and the fallback below uses that
                    // earlier value.
                    boolean hasDeals = WinningDealsCache.getInstance(type).hasDeals();
                    if (!hasDeals) {
                        WinningDealsCache.getInstance(type).nextDeal();
                    }
                    if (!activeGame.verifyIntegrity()) {
                        Log.e("MainActivity", "verifyGameIntegrity() failed. mActiveGame=" + activeGame.getTitle());
                        // On a failed check the board is laid out again and the stored deck is
                        // replaced by the next winning deal when the cache had deals, else by a
                        // random deal.
                        Deck deal = hasDeals ? WinningDealsCache.getInstance(type).nextDeal() : new com.quabetra.solitaire.data.RandomDeal(MainActivity.this, activeGame);
                        activeGame.layoutGame();
                        activeGame.setDeck(MainActivity.this, deal);
                        activeGame.replayGame(MainActivity.this); // fresh: no moves, score or clock of the failed save
                    }
                    requestDealRecord();

                } else if (WinningDealsCache.getInstance(type).hasDeals()) {
                    // The game counter is incremented first, so the division never sees 0; float
                    // arithmetic keeps the fraction. Example: 6 winning deals over 10 games gives
                    // 60, so a 70 percent setting uses a winning deal (counter becomes 7) and a 50
                    // percent setting uses a random one.
                    float totalGames = incrementTotalGames();
                    float totalWinningDeals = getTotalWinningDeals();
                    float pctgWinningDeals = Preferences.getWinningDealPercentage();
                    float wdPctg = (totalWinningDeals / totalGames) * 100;
                    Debugging.logDebug("MainActivity", "pctgWinningDeals=" + pctgWinningDeals);
                    Debugging.logDebug("MainActivity", "wdPctg=" + wdPctg);
                    boolean useWinningDeal = wdPctg <= pctgWinningDeals;
                    Debugging.logDebug("MainActivity", "useWinningDeal=" + useWinningDeal);
                    if (useWinningDeal) {
                        activeGame.setDeck(MainActivity.this, WinningDealsCache.getInstance(type).nextDeal());
                        incrementTotalWinningDeals();
                        requestDealRecord(); // HowToWin
                    } else {
                        activeGame.setDeck(MainActivity.this, new com.quabetra.solitaire.data.RandomDeal(MainActivity.this, activeGame));
                    }
                }

                // Without saved state and with an empty cache the deck is left as it was; onResume
                // checks for a missing deck.
                View dealInfo = findViewById(R.id.gamemodeDealInfo);
                if (activeGame.hasMatchId()) {
                    dealInfo.setVisibility(View.VISIBLE);
                } else {
                    dealInfo.setVisibility(View.GONE);
                }

                View autoplay = findViewById(R.id.navbarAutoplay);
                if (activeGame.supportsAutoplay()) {
                    autoplay.setEnabled(true);
                    autoplay.setAlpha(1.0f);
                } else {
                    autoplay.setEnabled(false);
                    autoplay.setAlpha(0.4f);
                }
            }
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }

    /**
     * Reverses showHow2WinControls; how2WinActive must already be false so updateStatsLabels shows
     * the stats again.
     */
    private void hideHow2WinControls() {
        findViewById(R.id.how2win_progress_container).setVisibility(View.GONE);
        findViewById(R.id.top_bar_seekbar_container).setVisibility(View.VISIBLE);
        findViewById(R.id.how2win_main_overlay_container).setVisibility(View.GONE);
        findViewById(R.id.how2win_main_overlay).setVisibility(View.GONE);
        updateStatsLabels();
    }

    /**
     * Returns the new total, which updateWinningDeal uses as the divisor.
     */
    private int incrementTotalGames() {
        int total = Utils.getIntPreference("total-games", 0) + 1;
        Utils.saveIntPreference("total-games", total);
        return total;
    }

    private void incrementTotalWinningDeals() {
        int total = Utils.getIntPreference("total-winningdeals", 0) + 1;
        Utils.saveIntPreference("total-winningdeals", total);
    }

    /**
     * refreshIfExpired is asked to update the app config before the toolbar and stats are laid
     * out.
     */
    private void initializeSettings() {
        Debugging.logDebug("MainActivity", "initializeSettings()");

        AppConfig.refreshIfExpired();

        updateToolbarSettings();
        updateStatsLabels();
    }

    /**
     * Receives the list of current in-app purchases.
     *
     * @param billingResult The BillingResult of the query.
     * @param purchases     The purchases found.
     */
    private void onPurchasesQueried(BillingResult billingResult, List<Purchase> purchases) {
        Debugging.logDebug(getLogTag(), "BILLING: queryPurchases() responseCode=" + billingResult.getResponseCode());
        // Any purchase in the PURCHASED state marks the user as paid and is acknowledged; the
        // product id check above affects only the log. Pending or unspecified purchases leave the
        // flag false, and with no purchase the no-ads flag is cleared.
        boolean purchased = false;
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().contains("com.quabetra.solitaire.noads")) {
                Debugging.logDebug(getLogTag(), "BILLING: purchase=" + purchase);
            }
            int state = purchase.getPurchaseState();
            if (state == Purchase.PurchaseState.PURCHASED) {
                acknowledgePurchase(purchase); // acknowledges a purchase
                purchased = true;
            } else if (state == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                Debugging.logDebug(getLogTag(), "BILLING: purchase is unspecifed");
            }
        }
        if (purchased) {
            Debugging.logDebug(getLogTag(), "BILLING: paidUser");
            QuabetraApp.logAnalyticsEvent("paidUser", null);
            QuabetraApp.setNoAds(true);
            releaseAdsHelper();

        } else {
            Debugging.logDebug(getLogTag(), "BILLING: adSupported user");
            QuabetraApp.setNoAds(false);
        }
    }

    /**
     * After a purchase flow returns OK, each purchase containing the no-ads product turns ads off,
     * is acknowledged and releases the ads helper. A cancelled flow, or any other error code,
     * changes nothing.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Debugging.logDebug(getLogTag(), "BILLING: onPurchasesUpdated() responseCode=" + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getProducts().contains("com.quabetra.solitaire.noads")) {
                    Debugging.logDebug(getLogTag(), "BILLING: Purchase successful. SKU_NO_ADS");
                    QuabetraApp.logAnalyticsEvent("purchaseComplete", null);
                    QuabetraApp.setNoAds(true);
                    acknowledgePurchase(purchase); // acknowledges a purchase
                    releaseAdsHelper();
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // The user cancelled the purchase flow; nothing to do.
        }
    }

    /**
     * The acknowledgement result is only logged.
     */
    private void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        Debugging.logDebug(getLogTag(), "BILLING: onAcknowledgePurchaseResponse() billingResult=" + billingResult.getResponseCode());
    }

    /**
     * New-game button: ignored while the board animates. A started game needs confirmation, either
     * the streak protector warning or the NewGame popup, and is paused after either. An unstarted
     * game is replaced at once through onNewGameConfirmed.
     */
    private void onNewGameClick(View view) {
        if (!isGameBusy()) {
            try {
                if (activeGame == null) {
                    Log.e("MainActivity", "mActiveGame IS NULL!");
                }
                int type = GameCache.getInstance().getActiveGameType();
                String gameTitle = Game.getGameTitle(type);

                HashMap params = new HashMap();
                params.put("game", gameTitle);
                QuabetraApp.sendAnalyticsEvent("New Game", params);

                if (activeGame != null && activeGame.hasStarted()) {
                    com.quabetra.solitaire.data.GameStats stats = activeGame.getGameItem().getStats();
                    // The warning appears only when the protector setting is on, the streak type
                    // is 2 and the streak is above 5; a streak of 6 is the first that triggers it,
                    // with {count} replaced by 6.
                    if (Preferences.isStreakProtector() && stats.currentStreakType == 2 && stats.currentStreak > 5) {
                        int height = Utils.isLargeTablet() ? 340 : Utils.isTablet() ? 280 : 220;
                        Message fragment = Message.newInstance(REQUEST_STREAK_PROTECTOR);
                        String msg = getString(R.string.streak_protector).replace("{count}", Integer.toString(stats.currentStreak));
                        BaseBundle args = fragment.getArguments();
                        if (args != null) {
                            args.putString("title", "Streak Protector!");
                            args.putString("message", msg);
                            args.putString("button1-text", getString(R.string.help_cancel));
                            args.putString("button2-text", getString(R.string.streakprotect_why));
                            args.putInt("height", Utils.dpToPixels(height));
                            showPopupFragment(fragment, false);
                        }
                    } else {
                        NewGame fragment = new NewGame();
                        showPopupFragment(fragment, false);
                    }
                    pauseGame();
                } else { // The game is brand new, the redeal ONLY prompt is not needed.
                    QuabetraApp.logAnalyticsEvent("redealNothingPlayed", params);
                    onNewGameConfirmed();
                }
            } catch (Exception e) {
                Debugging.logException(e);
            }
        }
    }

    /**
     * Opens Settings paused; its changes come back as settings_changed broadcasts and
     * onSettingsChanged.
     */
    private void onSettingsClick(View view) {
        if (!isGameBusy()) {
            try {
                QuabetraApp.logAnalyticsEvent("titlebarSettings", null);
                showPopupFragment(new Settings(), true);
            } catch (Exception e) {
                Debugging.logException(e);
            }
        }
    }

    /**
     * The match board screen is a separate activity, so this activity's onPause saves the game.
     */
    private void onMatchBoardsClick(View view) {
        if (!isGameBusy()) {
            try {
                Intent intent = new Intent(this, MatchBoardsActivity.class);
                this.startActivity(intent);
            } catch (Exception e) {
                Debugging.logException(e);
            }
        }
    }

    /**
     * Tapping autoplay always stops the hint pulse. Card hints are cancelled only while
     * canAutoplay() is true.
     */
    private void onAutoplayClick(View view) {
        if (!isGameBusy()) {
            try {
                if (activeGame != null) {
                    HashMap param = new HashMap();
                    param.put("game", activeGame.getTitle());
                    QuabetraApp.logAnalyticsEvent("navbarAuto", param);
                    stopHintAnimation();
                    if (activeGame.canAutoplay()) {
                        QuabetraApp.cancelCardHints();
                        activeGame.autoplayToFoundations();
                    }
                }
            } catch (Exception e) {
                Debugging.logException(e);
            }
        }
    }

    /**
     * Any earlier background picker is removed in the same transaction before the new one is
     * shown. Adding to the back stack lets Back close it, and popup_closed also dismisses it by
     * tag.
     */
    private void showBackgroundColor() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("background");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        BackgroundColor overlay = new BackgroundColor();
        overlay.show(ft, "background");
    }

    /**
     * Tapping the board overlay toggles playback; a null winningMoves is logged and ignored.
     */
    private void onHow2WinOverlayClick(View view) {
        if (winningMoves == null) {
            Debugging.logError("MainActivity", "onClick(how2win_main_overlay), mWinningMoves == null");
            return;
        }
        try {
            if (winningMoves.isPlaying()) { // It was running and needs to be stopped
                ((ImageView) MainActivity.this.findViewById(R.id.how2win_playbutton)).setImageResource(R.drawable.how2win_play);
                winningMoves.pausePlayback();
            } else {
                winningMoves.resumePlayback();
            }
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }

    /**
     * Each speed button lights its own overlay, dims the other two, sets the speed and starts
     * playback if it was paused, switching the button icon to pause.
     */
    private void on1xClick(View view) {
        if (winningMoves == null) {
            Debugging.logError("MainActivity", "onClick(how2win_1x), mWinningMoves == null");
            return;
        }
        try {
            findViewById(R.id.how2win_1x_overlay).setAlpha(1.0f);
            findViewById(R.id.how2win_2x_overlay).setAlpha(0.4f);
            findViewById(R.id.how2win_3x_overlay).setAlpha(0.4f);
            winningMoves.setSpeed1X();
            if (!winningMoves.isPlaying()) { // Start it running
                ((ImageView) MainActivity.this.findViewById(R.id.how2win_playbutton)).setImageResource(R.drawable.how2win_pause);
                winningMoves.resumePlayback();
            }
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }

    /**
     * All popups share the tag "popup". pause=true pauses the game first; popup_closed later
     * resumes it. commitAllowingStateLoss lets this run after state has been saved, and failures
     * are logged.
     */
    private void showPopupFragment(DialogFragment fragment, boolean pause) {
        try {
            if (pause) {
                pauseGame();
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(fragment, "popup");
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }

    private void on2xClick(View view) {
        if (winningMoves == null) {
            Debugging.logError("MainActivity", "onClick(how2win_2x), mWinningMoves == null");
            return;
        }
        try {
            findViewById(R.id.how2win_1x_overlay).setAlpha(0.4f);
            findViewById(R.id.how2win_2x_overlay).setAlpha(1.0f);
            findViewById(R.id.how2win_3x_overlay).setAlpha(0.4f);
            winningMoves.setSpeed2X();
            if (!winningMoves.isPlaying()) { // Start it running
                ((ImageView) MainActivity.this.findViewById(R.id.how2win_playbutton)).setImageResource(R.drawable.how2win_pause);
                winningMoves.resumePlayback();
            }
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }

    private void on3xClick(View view) {
        if (winningMoves == null) {
            Debugging.logError("MainActivity", "onClick(how2win_3x), mWinningMoves == null");
            return;
        }
        try {
            findViewById(R.id.how2win_1x_overlay).setAlpha(0.4f);
            findViewById(R.id.how2win_2x_overlay).setAlpha(0.4f);
            findViewById(R.id.how2win_3x_overlay).setAlpha(1.0f);
            winningMoves.setSpeed3X();
            if (!winningMoves.isPlaying()) { // Start it running
                ((ImageView) MainActivity.this.findViewById(R.id.how2win_playbutton)).setImageResource(R.drawable.how2win_pause);
                winningMoves.resumePlayback();
            }
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }

    /**
     * Toggles playback and swaps the icon so it shows the action the next tap will take.
     */
    private void onHow2WinPlayClick(View view) {
        if (winningMoves == null) {
            Debugging.logError("MainActivity", "onClick(how2win_play), mWinningMoves == null");
            return;
        }
        try {
            if (winningMoves.isPlaying()) { // It was running and needs to be stopped
                ((ImageView) MainActivity.this.findViewById(R.id.how2win_playbutton)).setImageResource(R.drawable.how2win_play);
                winningMoves.pausePlayback();
            } else {
                ((ImageView) MainActivity.this.findViewById(R.id.how2win_playbutton)).setImageResource(R.drawable.how2win_pause);
                winningMoves.resumePlayback();
            }
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }

    /**
     * Pauses running playback before the exit prompt; the prompt's own pauseGame also pauses
     * playback.
     */
    private void onHow2WinCancelClick(View view) {
        if (winningMoves != null && winningMoves.isPlaying()) { // Stop it running
            ((ImageView) MainActivity.this.findViewById(R.id.how2win_playbutton)).setImageResource(R.drawable.how2win_play);
            winningMoves.pausePlayback();
        }
        showExitHow2WinPrompt();
    }

    /**
     * Opens the game list popup with the game paused.
     */
    private void onBackClick(View view) {
        if (!isGameBusy()) {
            QuabetraApp.logAnalyticsEvent("titlebarBack", null);
            showPopupFragment(new GameList(), true);
        }
    }

    /**
     * The icon is set to the new state, then the preference is flipped; analytics fire only when
     * sound is turned off.
     */
    private void onMuteClick(ImageView view1, View view2) {
        if (!isGameBusy()) {
            boolean soundEnabled = Preferences.isSoundEnabled();
            if (soundEnabled) {
                QuabetraApp.logAnalyticsEvent("titlebarMute", null);
            }
            view1.setImageResource(!soundEnabled ? R.drawable.ic_sound_on : R.drawable.ic_sound_off);
            Preferences.setSoundEnabled(!soundEnabled);
        }
    }

    /**
     * Runs from a delayed post, so it checks that the activity is still showing: winning stats are
     * disabled in onPause and enabled in onResume.
     */
    private void showLoadWinningDeals(int gameType) {
        try {
            if (!isFinishing() && QuabetraApp.isWinningStatsEnabled()) {
                Bundle args = new Bundle();
                args.putInt("gametype", gameType);
                LoadWinningDeals fragment = new LoadWinningDeals();
                fragment.setArguments(args);
                showPopupFragment(fragment, false);
            }
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }

    /**
     * Makes the cached game of the given type active and prepares its board, deck, labels and
     * title. When ads are allowed and an interstitial actually shows, activeGame is left null and
     * only the type is stored; onResume then selects that type without an ad.
     */
    private void selectGame(int type, boolean showAd) {
        try {
            Debugging.logDebug("MainActivity", "selectGame()");
            // A pending rating prompt blocks the ad, and so does a no-ads purchase.
            boolean allowAd = ratePending ? false : showAd;
            boolean showInterstitial = !QuabetraApp.isNoAds() ? allowAd : false;
            AdsHelper helper = AdsHelper.Companion.getInstance();
            if (showInterstitial && helper != null && helper.showInterstitial()) {
                activeGame = null;
                GameCache.getInstance().setActiveGameType(type);
                return;
            }
            Game game = GameCache.getInstance().getGame(type);
            activeGame = game;
            if (game != null) {
                GameBoard.setColumnCount(game.getColumnCount());
                float scale = Preferences.getScale();
                double maxScale = activeGame.getMaxCardScale();
                double cardScale = scale;
                // The card scale preference is capped at the game's maximum, e.g. 1.3 with a
                // maximum of 1.1 gives 1.1.
                GameBoard.setCardScale(cardScale < maxScale ? cardScale : maxScale);
                if (activeGame.hasSavedState()) {
                    activeGame.hasSavedState();
                }
                activeGame.layoutGame();
                // winningMoves is cleared before updateWinningDeal so that requestDealRecord loads
                // the moves for the new deck.
                winningMoves = null;
                GameCache.getInstance().setActiveGame(activeGame);
                QuabetraApp.initializeCardHints();
                updateWinningDeal();
                updateStatsLabels();
                updateUndoButtons();
                setGameTitle(activeGame.getTitle());
            }
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }

    /**
     * Builds a new Game for a match from the factory instead of the cache and deals the match
     * deck. The match id is set before layout and deck. updateWinningDeal is not used, so the
     * match icon and autoplay button are set here directly.
     */
    private void selectMatch(MatchDetails details) {
        try {
            Debugging.logDebug("MainActivity", "selectMatch()");
            Game game = GameFactory.createGame(Game.getGameType(details.gameName));
            activeGame = game;
            if (game != null) {
                GameBoard.setColumnCount(game.getColumnCount());
                float scale = Preferences.getScale();
                double maxScale = activeGame.getMaxCardScale();
                double cardScale = scale;
                GameBoard.setCardScale(cardScale < maxScale ? cardScale : maxScale);
                if (activeGame.hasSavedState()) {
                    activeGame.hasSavedState();
                }
                activeGame.setMatch(details.matchId);
                activeGame.layoutGame();
                activeGame.setDeck(this, new MatchDeal(details));
                winningMoves = null;
                GameCache.getInstance().setActiveGame(activeGame);
                QuabetraApp.initializeCardHints();
                updateStatsLabels();
                updateUndoButtons();
                setGameTitle(activeGame.getTitle());
                findViewById(R.id.gamemodeDealInfo).setVisibility(View.VISIBLE);
                View autoplay = findViewById(R.id.navbarAutoplay);
                if (activeGame.supportsAutoplay()) {
                    autoplay.setEnabled(true);
                    autoplay.setAlpha(1.0f);
                } else {
                    autoplay.setEnabled(false);
                    autoplay.setAlpha(0.4f);
                }
            }
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }

    /**
     * Shows the rules page for the active game, paused; the asset path is built by replacing
     * {filename} with the game's name.
     */
    View.OnClickListener rulesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!isGameBusy()) {
                try {
                    if (activeGame != null) {
                        final HashMap params = new HashMap();
                        params.put("game", activeGame.getTitle());
                        QuabetraApp.logAnalyticsEvent("navbarRules", params);
                        Bundle args = new Bundle();
                        args.putString("filename", "html/rules/{filename}.html".replace("{filename}", Game.getGameName(activeGame.getGameType())));
                        args.putString("title", getString(R.string.rules));
                        GameRules fragment = new GameRules();
                        fragment.setArguments(args);
                        showPopupFragment(fragment, true);
                    }
                } catch (Exception e) {
                    Debugging.logException(e);
                }
            }
        }
    };

    /**
     * Title tap: match games show match details, winning deals (isDeckEmpty() true, deck cast to
     * WinningDeal) show the deal card and whether solution moves are loaded, and other deals show
     * the random-deal popup. Each popup pauses the game.
     */
    View.OnClickListener dealInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!isGameBusy()) {
                try {
                    if (activeGame != null && !isGameBusy()) {
                        if (activeGame != null) {
                            if (activeGame.hasMatchId()) {
                                QuabetraApp.logAnalyticsEvent("dealInfoDialog", null);
                                Bundle args = new Bundle();
                                args.putString("matchId", activeGame.getMatchId());
                                MatchPlayDeal fragment = new MatchPlayDeal();
                                fragment.setArguments(args);
                                showPopupFragment(fragment, true);
                            } else if (activeGame.isDeckEmpty()) {
                                WinningDeal deck = (WinningDeal) activeGame.getDeck();
                                QuabetraApp.logAnalyticsEvent("navbarInfo", null);
                                Bundle args = new Bundle();
                                args.putParcelable("winning-deal", deck);
                                args.putBoolean("winning-moves", winningMoves != null);
                                args.putString("game-name", activeGame.getTitle());
                                com.quabetra.solitaire.fragments.WinningDeal dialog = new com.quabetra.solitaire.fragments.WinningDeal();
                                dialog.setArguments(args);
                                showPopupFragment(dialog, true);
                            } else { // Random deal
                                QuabetraApp.logAnalyticsEvent("navbarInfo", null);
                                RandomDeal info = new RandomDeal();
                                showPopupFragment(info, true);
                            }
                        }
                    }
                } catch (Exception e) {
                    Debugging.logException(e);
                }
            }
        }
    };

    /**
     * Restart is offered only after the game has started; otherwise the tap logs analytics and
     * does nothing more.
     */
    View.OnClickListener restartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!isGameBusy()) {
                try {
                    if (activeGame != null) {
                        final HashMap params = new HashMap();
                        params.put("game", activeGame.getTitle());
                        QuabetraApp.logAnalyticsEvent("navbarRestart", params);
                        if (activeGame.hasStarted()) { // A brand new game needs no restart
                            showPopupFragment(new RestartGame(), true);
                        }
                    }
                } catch (Exception e) {
                    Debugging.logException(e);
                }
            }
        }
    };

    View.OnClickListener newGameClickListener = view -> MainActivity.this.onNewGameClick(view);
    View.OnClickListener statsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!isGameBusy()) {
                try {
                    if (activeGame != null) {
                        final HashMap params = new HashMap();
                        params.put("game", activeGame.getTitle());
                        QuabetraApp.logAnalyticsEvent("navbarStats", params);
                        showPopupFragment(new GameStats(), true);
                    }
                } catch (Exception e) {
                    Debugging.logException(e);
                }
            }
        }
    };
    View.OnClickListener settingsClickListener = view -> onSettingsClick(view);
    View.OnClickListener matchBoardsClickListener = view -> onMatchBoardsClick(view);
    /**
     * Card hints are cancelled and a held card is dropped before undo, then hints are recomputed
     * for the new position.
     */
    View.OnClickListener undoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!isGameBusy()) {
                try {
                    if (activeGame != null) {
                        final HashMap params = new HashMap();
                        params.put("game", activeGame.getTitle());
                        QuabetraApp.logAnalyticsEvent("navbarUndo", params);
                        QuabetraApp.cancelCardHints();
                        activeGame.clearHeldCard();
                        activeGame.undo(MainActivity.this);
                        QuabetraApp.initializeCardHints();
                    }
                } catch (Exception e) {
                    Debugging.logException(e);
                }
            }
        }
    };
    View.OnClickListener autoplayClickListener = view -> MainActivity.this.onAutoplayClick(view);

    /**
     * Posted 250 ms after a card move. An open popup ends the check without retrying. A busy board
     * or an active drag reposts it every 250 ms until it is free, and then the prompt appears if
     * the game can be finished automatically.
     */
    private final Runnable autoplayCheckTask = new Runnable() {
        @Override
        public void run() {
            if (activeGame != null) {
                try {
                    if (Utils.isPopupOpen()) {
                        Debugging.logDebug("MainActivity", "mCheckAutoplay2Win, popup already open...");
                        return;
                    }

                    if (QuabetraApp.isBusy()) { // Card is animating or in process
                        Debugging.logDebug("MainActivity", "mCheckAutoplay2Win, isAnimating...");
                        QuabetraApp.postDelayed(this, DEFAULT_GAME_PROGRESS_DELAY / 2);
                        return;
                    }

                    if (QuabetraApp.isBoardLocked()) { // Card being dragged
                        Debugging.logDebug("MainActivity", "mCheckAutoplay2Win, in drag/drop...");
                        QuabetraApp.postDelayed(this, DEFAULT_GAME_PROGRESS_DELAY / 2);
                        return;
                    }

                    if (activeGame.canAutoplayToWin()) {
                        showAutoplayToWinPrompt();
                    }
                } catch (Exception e) {
                    Debugging.logException(e);
                }
            }
        }
    };

    /**
     * Checks to see if the game has reached the end
     * due to a WIN-CONDITION.
     */
    private final Runnable gameProgressTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Each tick refreshes the labels (so the time advances) and checks for a win. A
                // win ends the game and stops the loop; otherwise the task reposts itself every
                // 500 ms. An ended game or a null game also stops it, and pauseGame removes it.
                if (activeGame != null && !activeGame.isEnded()) {
                    boolean gameOver = activeGame.isGameWon(true);
                    updateStatsLabels();

                    if (gameOver) {
                        Debugging.logDebug(getLogTag(), "mGameInProgress.run() game was WON");
                        activeGame.endGame(true);
                        showWin();
                    } else {
                        QuabetraApp.postDelayed(this, DEFAULT_GAME_PROGRESS_DELAY);
                    }
                }
            } catch (Exception e) {
                Debugging.logException(e);
            }
        }
    };

    /**
     * The animated value is the Integer between 0 and 255 set up in startHintAnimation, used
     * directly as image alpha.
     */
    private void onHintAnimationUpdate(ValueAnimator animation) {
        if (hintView != null) {
            hintView.setImageAlpha((int) animation.getAnimatedValue());
        }
    }

    /**
     * Shows a spinner message (300 dp square in landscape or on tablets, else 240 dp), then
     * requests the match named by matchId. On the answer, unless the activity is finishing, the
     * spinner closes and matchId is cleared; an error shows the server's message, and success
     * opens JoinMatchActivity with the match details.
     */
    Runnable joinMatchTask = new Runnable() {
        @Override
        public void run() {
            try {
                final Bundle args = new Bundle();
                args.putString("title", "Retrieve Match");
                args.putString("message", "Requesting...");
                args.putString("button1-text", getString(R.string.help_cancel));
                if (Utils.isLandscape() || Utils.isTablet()) {
                    args.putInt("width", Utils.dpToPixels(300));
                    args.putInt("height", Utils.dpToPixels(300));
                } else {
                    args.putInt("width", Utils.dpToPixels(240));
                    args.putInt("height", Utils.dpToPixels(240));
                }
                args.putBoolean("show-spinner", true);

                final Message retrieveDialog = new Message();
                retrieveDialog.setArguments(args);
                showPopupFragment(retrieveDialog, false);

                RunnableHelper.runSafely(new MatchPlayMatchDetail(matchId, new HttpRequestListener() {
                    @Override
                    public void onStarted(ServerBase request) {
                    }
                    @Override
                    public void onResponse(ServerBase request, int code) {
                        if (MainActivity.this.isFinishing()) {
                            return;
                        }

                        try {
                            retrieveDialog.dismiss();
                            matchId = null;
                            if (request.isError()) {
                                Bundle errorArgs = new Bundle();
                                errorArgs.putString("message", request.getErrorMessage());
                                errorArgs.putInt("height", Utils.dpToPixels(200));
                                Message dialog = new Message();
                                dialog.setArguments(errorArgs);
                                showPopupFragment(dialog, false);
                            } else {
                                MatchPlayMatchDetail server = (MatchPlayMatchDetail) request;
                                MatchDetails match = server.getMatch();

                                Intent intent = new Intent(MainActivity.this, JoinMatchActivity.class);
                                intent.putExtra("match-details", match);
                                MainActivity.this.startActivity(intent);
                            }
                        } catch (Exception e) {
                            Debugging.logException(e);
                        }
                    }
                }));
            } catch (Exception e) {
                Debugging.logException(e);
            }
        }
    };

    /**
     * Dispatches app broadcasts by action string; any exception in a branch is logged so the
     * receiver keeps running.
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if ("com.quabetra.solitaire.start_game".equals(action)) {
                    startGame();

                } else if ("com.quabetra.solitaire.dealsloaded".equals(action)) {
                    updateWinningDeal();
                    if (!Utils.getBooleanPreference("welcome-shown", false)) {
                        Utils.setBooleanPreference("prefAutoplayToWin", true);
                        QuabetraApp.postDelayed(() -> sendTutorialBroadcast(), 100); // Delay to ensure Activity is accessible
                    }

                } else if ("com.quabetra.solitaire.random_deal".equals(action)) {
                    // Missing internet is only reported; the random deal is dealt either way.
                    loadRandomDeal();
                    if (!Utils.isNetworkAvailable(MainActivity.this)) {
                        final HashMap params = new HashMap();
                        if (activeGame != null) {
                            params.put("game", activeGame.getTitle());
                        }
                        params.put("airplanemode", Utils.isAirplaneModeOn(MainActivity.this) ? "true" : "false");
                        QuabetraApp.logAnalyticsEvent("newGameNoInternet", params);
                    }
                    if (!Utils.getBooleanPreference("welcome-shown", false)) {
                        QuabetraApp.postDelayed(() -> sendTutorialBroadcastAgain(), 100); // Delay to ensure Activity is accessible
                    }

                } else if ("com.quabetra.solitaire.popup_closed".equals(action)) {
                    Debugging.logDebug("MainActivity", "Constants.ACTION_POPUP_CLOSED received");
                    // Any background picker is closed with the popup, the toolbar top is
                    // recomputed after one second, and the game resumes.
                    Fragment prev = getSupportFragmentManager().findFragmentByTag("background");
                    if (prev != null) { // Close background overlay
                        DialogFragment overlay = (DialogFragment) prev;
                        overlay.dismissAllowingStateLoss();
                    }
                    postUpdateToolbarTop(1000);
                    resumeGame();

                } else if ("com.quabetra.solitaire.status_updated".equals(action)) {
                    updateStatsLabels();

                } else if ("com.quabetra.solitaire.show_tutorial".equals(action)) {
                    // isWinningStatsEnabled is true only between onResume and onPause, so the
                    // tutorial is not shown to a paused activity.
                    if (QuabetraApp.isWinningStatsEnabled()) { // Is activity ready to show popups?
                        showPopupFragment(new Tutorial(), true);
                    }

                } else if ("com.quabetra.solitaire.play_match_deal".equals(action)) {
                    // Throttled by allowThisAction. Enables match play in settings, pauses the old
                    // game before selectMatch replaces it, and re-arms the autoplay-to-win prompt.
                    // A missing match extra changes nothing else.
                    if (allowThisAction()) {
                        Utils.lockOrientation(MainActivity.this, false);
                        Preferences.saveBooleanSetting("prefMatchPlayEnabled", true);

                        MatchDetails match = intent.getParcelableExtra("match-details");
                        if (match != null) {
                            if (activeGame != null) {
                                pauseGame();
                            }
                            selectMatch(match);
                            if (!Utils.isNetworkAvailable(MainActivity.this)) {
                                final HashMap params = new HashMap();
                                if (activeGame != null) {
                                    params.put("game", activeGame.getTitle());
                                }
                                params.put("airplanemode", Utils.isAirplaneModeOn(MainActivity.this) ? "true" : "false");
                                QuabetraApp.logAnalyticsEvent("matchGameNoInternet", params);
                            }
                            autoplayToWinChecked = true;
                            newGamePending = false;
                        }
                    }

                } else if ("com.quabetra.solitaire.replay_game".equals(action)) {
                    // Replays the current deal from the start and shows an interstitial when an
                    // ads helper exists; throttled like the other game actions.
                    if (allowThisAction()) {
                        Utils.lockOrientation(MainActivity.this, false);
                        if (activeGame != null) {
                            activeGame.replayGame(MainActivity.this);
                            AdsHelper invtAd = AdsHelper.Companion.getInstance();
                            if (invtAd != null) {
                                invtAd.showInterstitial();
                            }
                            if (!Utils.isNetworkAvailable(MainActivity.this)) {
                                final HashMap params = new HashMap();
                                if (activeGame != null) {
                                    params.put("game", activeGame.getTitle());
                                }
                                params.put("airplanemode", Utils.isAirplaneModeOn(MainActivity.this) ? "true" : "false");
                                QuabetraApp.logAnalyticsEvent("replayGameNoInternet", params);
                            }
                        }
                    }

                } else if ("com.quabetra.solitaire.start_new_game".equals(action)) {
                    // Starts the next game, throttled to one per second. An ad is shown only if
                    // the old game ran at least 10 seconds or ended: 8 s gives no ad, 12 s
                    // (12000/1000 = 12) gives one. Without an active game the ad is allowed and
                    // the type is unknown (-1).
                    if (allowThisAction()) {
                        GameItem gameItem = intent.getParcelableExtra("gameitem");
                        Utils.lockOrientation(MainActivity.this, false);
                        boolean showAd;
                        int type;
                        if (activeGame != null) {
                            pauseGame();
                            // Show an ad only if the previous game was played for a while or is over
                            showAd = activeGame.getElapsedMillis() / 1000L >= 10L || activeGame.isEnded();
                            type = activeGame.getGameType();
                        } else {
                            showAd = true;
                            type = -1;
                        }
                        // A chosen game with no saved state, no cached winning deals and a
                        // positive percentage opens the deal loader 200 ms later without an ad,
                        // leaving newGamePending as it was; otherwise a new deal is marked
                        // pending. A saved game never shows an ad.
                        if (gameItem != null) {
                            type = gameItem.getType();
                            if (!Game.hasSavedGame(type) && !WinningDealsCache.getInstance(type).hasDeals() && Preferences.getWinningDealPercentage() > 0) {
                                QuabetraApp.postDelayed(() -> loadWinningDealsFor(gameItem), 200);
                                showAd = false;
                            } else {
                                newGamePending = true;
                            }
                            if (Game.hasSavedGame(type)) {
                                showAd = false;
                            }
                        }
                        if (type == -1) {
                            HashMap params = new HashMap();
                            params.put("from", "ACTION_START_NEW_GAME");
                            QuabetraApp.logAnalyticsEvent("gameTypeIsNull", params);
                            type = 10;
                        }
                        selectGame(type, showAd);
                        autoplayToWinChecked = true;
                        // A random deck is dealt only when the selected game has none and a new
                        // deal was requested; the flag is reset for the next broadcast.
                        if (activeGame != null && activeGame.getDeck() == null && newGamePending) {
                            loadRandomDeal();
                        }
                        if (!Utils.isNetworkAvailable(MainActivity.this)) {
                            final HashMap params = new HashMap();
                            if (activeGame != null) {
                                params.put("game", activeGame.getTitle());
                            }
                            params.put("airplanemode", Utils.isAirplaneModeOn(MainActivity.this) ? "true" : "false");
                            QuabetraApp.logAnalyticsEvent("newGameNoInternet", params);
                        }
                        if (ratePending) {
                            showRatingPrompt();
                        }
                        newGamePending = false;
                    }

                } else if ("com.quabetra.solitaire.show_rules".equals(action)) {
                    // Same as the rules button, but without the busy check.
                    if (activeGame != null) {
                        final HashMap params = new HashMap();
                        params.put("game", activeGame.getTitle());
                        QuabetraApp.logAnalyticsEvent("navbarRules", params);
                        Bundle args = new Bundle();
                        args.putString("filename", "html/rules/{filename}.html".replace("{filename}", Game.getGameName(activeGame.getGameType())));
                        args.putString("title", getString(R.string.rules));
                        GameRules fragment = new GameRules();
                        fragment.setArguments(args);
                        showPopupFragment(fragment, true);
                    }

                } else if ("com.quabetra.solitaire.update_bkgnd_color".equals(action)) {
                    boolean darken = Utils.getBooleanPreference("darken-background", false);
                    updateBackground(darken);

                } else if ("com.quabetra.solitaire.winningmoves.progress".equals(action)) {
                    // -1 is the default for a missing extra, and such updates are ignored.
                    int maxvalue = intent.getIntExtra("maxvalue", -1);
                    int progress = intent.getIntExtra("progress", -1);
                    if (maxvalue != -1 && progress != -1) {
                        SeekBar sbProgress = MainActivity.this.findViewById(R.id.how2win_progress_bar);
                        sbProgress.setMax(maxvalue);
                        sbProgress.setProgress(progress);
                    }

                } else if ("com.quabetra.solitaire.how2win".equals(action)) {
                    // Enters solution playback. It requires loaded moves and shows a one-time
                    // tutorial. It saves the card speed, forces 1x, binds and rewinds the
                    // playback, then sets how2WinActive before showing the controls (which hides
                    // the stats) and before restartGame (which needs the flag for an unstarted
                    // game).
                    if (activeGame != null) {
                        final HashMap params = new HashMap();
                        params.put("game", activeGame.getTitle());
                        QuabetraApp.logAnalyticsEvent("how2Win", params);
                        if (winningMoves == null) {
                            Debugging.logError("MainActivity", "onReceive() action=ACTION_HOW_TO_WIN, mWinningMoves == null");
                        } else {
                            boolean firstTime = Utils.getBooleanPreference("firsttime-how2win", true);
                            if (firstTime) {
                                QuabetraApp.logAnalyticsEvent("how2WinFirstTime", null);
                                Utils.setBooleanPreference("firsttime-how2win", false);
                                showPopupFragment(new How2WinTutorial(), false);
                            }
                            savedSpeed = Preferences.getCardSpeed();
                            winningMoves.setSpeed1X(); // Force speed to 1x
                            winningMoves.setActiveGame(activeGame);
                            winningMoves.resetPlayback();

                            how2WinActive = true;
                            showHow2WinControls();
                            restartGame();
                        }
                    }

                } else if ("com.quabetra.solitaire.card_moved".equals(action)) {
                    // Card moves during playback are ignored. The hint pulse runs while autoplay
                    // is possible and the hint setting is on; otherwise it stops.
                    if (activeGame != null && !how2WinActive) {
                        boolean checkSolutionMoves = activeGame.canAutoplay();
                        if (Preferences.isAutoplayHint() && checkSolutionMoves) {
                            // Pulse the autoplay hint
                            startHintAnimation((ImageView) findViewById(R.id.moveenhancements_hintOverlayImg2));
                        } else {
                            stopHintAnimation();
                        }

                        boolean checkAutoplay = false;
                        if (!autoplayToWinChecked) {
                            Log.d("MainActivity", "mCheckAutoplayToWin=false, skip autoplay 2 win check...");
                        } else {
                            checkAutoplay = checkSolutionMoves;
                        }
                        // A pending check is always cancelled before reposting, so a quick burst
                        // of moves leads to one check 250 ms after the last move. Once the prompt
                        // has been shown for this deal the check is skipped.
                        QuabetraApp.removeFromHandler(autoplayCheckTask);
                        if (Preferences.isAutoplayToWin() && checkAutoplay) {
                            Debugging.logDebug(getLogTag(), "ACTION_CARD_MOVED, postRunnable(mCheckAutoplay2Win)");
                            QuabetraApp.postDelayed(autoplayCheckTask, DEFAULT_GAME_PROGRESS_DELAY / 2);
                        }
                    }
                } else if ("com.quabetra.spider.settings_changed".equals(action)) {
                    final String name = intent.getStringExtra("setting-name");
                    Debugging.logDebug("MainActivity", "INTENT_EXTRA_SETTING_NAME=" + name);
                    // Each branch reacts to one group of setting names; an empty name is ignored.
                    if (TextUtils.isEmpty(name)) {
                        Debugging.logDebug("MainActivity", "ACTION_SETTINGS_CHANGED - name is empty of null");
                        return;
                    }

                    if (name.equals("prefShowScore") || name.equals("prefShowTime")
                            || name.equals("prefShowMoves") || name.equals("prefShowStock")) {
                        updateStatsLabels();

                    } else if (name.equals("prefShowIconLabels")
                            || name.equals("prefSwapUndoAndRules")
                            || name.equals("prefLongPressHidesToolbar")
                            || name.equals("prefMatchPlayEnabled")) {
                        updateToolbarSettings();

                    } else if (name.equals("prefCardSet")) {
                        // Reselects the same game type, without an ad, so cards are drawn with the
                        // new set; activeGame must be non-null here.
                        selectGame(activeGame.getGameType(), false);

                    } else if (name.equals("prefCardBack")) {
                        if (activeGame != null) {
                            activeGame.clearDeck();
                        }

                    } else if (name.startsWith("prefReverseLayout") || name.startsWith("pref3CardWastePile")) {
                        // Layout settings are re-applied without animation, and the busy state is
                        // reset.
                        if (activeGame != null) {
                            activeGame.applyLayout(false);
                        }
                        QuabetraApp.resetBusy();

                    } else if (name.startsWith("prefTapToPlay")) {
                        if (activeGame != null) {
                            activeGame.refreshTapSetting();
                        }

                    } else if (name.startsWith("prefDisableUndo")) {
                        updateUndoButtons();

                    } else if (name.startsWith("prefLockOrientation")) {
                        Utils.lockOrientation(MainActivity.this, false);

                    } else if (name.startsWith("prefStatusBar")) {
                        MainActivity.this.updateNavigation(Preferences.isStatusBar());

                    } else if (name.equals("prefCardCornerRadius")) {
                        if (activeGame != null) {
                            // Cached card images are cleared first so the reloaded deck is drawn
                            // with the new corner radius.
                            BitmapHelper bitmapHelper = BitmapHelper.getInstance();
                            bitmapHelper.clearFrontImageCache();
                            bitmapHelper.clearBackImage();
                            activeGame.reloadDeck(MainActivity.this);
                            activeGame.clearDeck();
                        }
                    }

                } else if ("com.quabetra.solitaire.dealpreview".equals(action)) {
                    // The preview is skipped when the activity is finishing, another popup is
                    // open, or the welcome tutorial has not been shown yet.
                    if (MainActivity.this.isFinishing()) {
                        Debugging.logWarning("MainActivity", "isFinishing, do not display DealPreview.");
                        return;
                    }
                    if (Utils.isPopupOpen()) {
                        Debugging.logWarning("MainActivity", "Another popup is open, do not display DealPreview.");
                        return;
                    }

                    if (!Utils.getBooleanPreference("welcome-shown", false)) {
                        Debugging.logWarning("MainActivity", "Welcome tutorial not shown.");
                        return;
                    }

                    if (activeGame != null) {
                        DealPreview fragment = new DealPreview();
                        // Only winning deals pass their deck to the preview; other deals show it
                        // without arguments.
                        if (activeGame.isDeckEmpty()) {
                            WinningDeal deck = (WinningDeal) activeGame.getDeck();
                            Bundle args = new Bundle();
                            args.putParcelable("winning-deal", deck);
                            args.putString("game-name", activeGame.getTitle());
                            fragment.setArguments(args);
                        }
                        showPopupFragment(fragment, true);
                    }
                } else if ("com.quabetra.solitaire.start_iap".equals(action)) {
                    // List of 1 element for setProductDetailsParamsList method in builder.
                    if (noAdsProduct != null) {
                        List productDetailsParamsList = Collections.singletonList(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(noAdsProduct)
                                        .build()
                        );
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();
                        // Opens the purchase flow for the no-ads product; the outcome reaches
                        // onPurchasesUpdated through purchasesListener, and only the launch code
                        // is logged here.
                        BillingResult billingResult = billingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
                        Debugging.logDebug(getLogTag(), "BILLING: launchBillingFlow responseCode=" + billingResult.getResponseCode());
                    }
                }
            } catch (Exception e) {
                Debugging.logException(e);
            }
        }

        // Delayed from dealsloaded; the show_tutorial branch then checks that the activity is
        // ready.
        private void sendTutorialBroadcast() {
            try {
                MainActivity.this.sendBroadcast(new Intent("com.quabetra.solitaire.show_tutorial"));
            } catch (Exception e) {
                Debugging.logException(e);
            }
        }

        // Same broadcast, delayed from the random_deal branch.
        private void sendTutorialBroadcastAgain() {
            try {
                MainActivity.this.sendBroadcast(new Intent("com.quabetra.solitaire.show_tutorial"));
            } catch (Exception e) {
                Debugging.logException(e);
            }
        }

        // Opens the deal loader for the chosen game type, only while the activity is resumed,
        // without pausing the game.
        private void loadWinningDealsFor(GameItem gameItem) {
            if (QuabetraApp.isWinningStatsEnabled()) { // Is activity ready to show popups?
                Bundle args = new Bundle();
                args.putInt("gametype", gameItem.getType());
                LoadWinningDeals fragment = new LoadWinningDeals();
                fragment.setArguments(args);
                showPopupFragment(fragment, false);
            }
        }
    };

    // For purchases updated
    private final PurchasesUpdatedListener purchasesListener = (billingResult, purchases) -> MainActivity.this.onPurchasesUpdated(billingResult, purchases);

    // For purchases acknowledged
    private final AcknowledgePurchaseResponseListener acknowledgeListener = (responseCode) -> MainActivity.this.onAcknowledgePurchaseResponse(responseCode);
}

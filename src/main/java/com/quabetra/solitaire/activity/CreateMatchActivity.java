/*
 * Walks the player through creating a timed match from the active game: pick a length, optionally
 * customize the intro and two closing lines, create a username if none is stored, then share the
 * match. The screen is a stack of panels (labels, username, username-created, share).
 * onSubmitClick moves one panel forward by checking which panel is visible, and onBackPressed
 * moves one panel back the same way. The match is created on the server only on the first share
 * click, through createMatch, which stores the result in the match field and then runs the chosen
 * share action. A share that returns through onActivityResult sets returnedFromShare, which lets
 * submit finish without asking for confirmation.
 */
package com.quabetra.solitaire.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.data.MatchCache;
import com.quabetra.solitaire.data.MatchDetails;
import com.quabetra.solitaire.fragments.Message;
import com.quabetra.solitaire.game.Game;
import com.quabetra.solitaire.helper.AnimationUtils;
import com.quabetra.solitaire.helper.RunnableHelper;
import com.quabetra.solitaire.helper.ShareHelper;
import com.quabetra.solitaire.server.HttpRequestListener;
import com.quabetra.solitaire.server.MatchPlayCreateMatch;
import com.quabetra.solitaire.server.ServerBase;
import com.quabetra.solitaire.server.SetUsername;

import com.quabetra.solitaire.R;

public class CreateMatchActivity extends AbsBaseActivity implements Message.MessageButtonListener {
    /**
     * Null until createMatch succeeds; every share handler tests it to decide whether a server
     * request must come first.
     */
    private MatchDetails match;
    /**
     * days and hours make up the match length, kept in 0..7 and 0..23 by the arrow handlers.
     * pendingShareViewId holds the id of the "done" marker to reveal once the share activity
     * returns, with 0 meaning none is pending.
     */
    private int hours = 0, days = 1, pendingShareViewId = 0;
    /**
     * Set once a share has come back through onActivityResult; it turns submit into a plain finish
     * and keeps back from leaving the share panel.
     */
    private boolean returnedFromShare;
    /**
     * Read from the "start-new-game" intent extra in onCreate; when true, finishing also
     * broadcasts the start-new-game action.
     */
    private boolean startNewGame;

    /**
     * Every exit path (back with no sub-panel visible, submit after a share, the "yes" button of
     * the confirmation) ends here. The broadcast and result code -1 are sent only when the caller
     * asked for a new game.
     */
    private void finishWithResult() {
        if (this.startNewGame) {
            sendBroadcast(new Intent("com.quabetra.solitaire.start_new_game"));
            setResult(-1);
        }
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Static accessors that the anonymous request listener in createMatch uses to read and replace
     * the match field.
     */
    static MatchDetails getMatch(CreateMatchActivity createMatchActivity) {
        return createMatchActivity.match;
    }

    static void setMatch(CreateMatchActivity createMatchActivity, MatchDetails matchDetails) {
        createMatchActivity.match = matchDetails;
    }

    @Override
    protected void onCreate(android.os.Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_create_match);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        // The labels start from the field defaults, so a new screen shows 1 day and 0 hours.
        setBoldLabel(R.id.days_label, R.string.days_label, this.days);
        setBoldLabel(R.id.hours_label, R.string.hours_label, this.hours);
        final EditText editText = (EditText) findViewById(R.id.intro_edit);
        // The hint is the default intro with the current username in place of {username}.
        // createMatch uses the same template when the intro field is left empty.
        editText.setHint(getString(R.string.match_intro).replace("{username}", Utils.getUserName()));
        startNewGame = getIntent().getBooleanExtra("start-new-game", false);
        ((CheckBox) findViewById(R.id.customize_check)).setOnCheckedChangeListener(
                (compoundButton, isChecked) -> toggleNameInput(editText, compoundButton, isChecked));

        findViewById(R.id.days_up).setOnClickListener(this::onDaysUpClick);
        findViewById(R.id.days_down).setOnClickListener(this::onDaysDownClick);
        findViewById(R.id.hours_up).setOnClickListener(this::onHoursUpClick);
        findViewById(R.id.hours_down).setOnClickListener(this::onHoursDownClick);

        View recommendedMatchHandle = findViewById(R.id.recommended_handle);
        View recommendedMatchContainer = findViewById(R.id.recommended_container);
        // The recommended container animates between 0 and 213 dp converted to pixels. Tapping the
        // handle expands it and fades the handle out; tapping the container collapses it and
        // brings the handle back.
        int pixelHeight = Utils.dpToPixels(213.0d);
        recommendedMatchHandle.setOnClickListener((clickedView) -> {
            AnimationUtils.fadeOut(recommendedMatchHandle, null, 500);
            AnimationUtils.animateHeight(recommendedMatchContainer, 0, pixelHeight, null);
        });
        recommendedMatchContainer.setOnClickListener((clickedView) -> {
            AnimationUtils.fadeIn(recommendedMatchHandle, null, 500);
            AnimationUtils.animateHeight(recommendedMatchContainer, pixelHeight, 0, null);
        });

        // The fifth share target is offered only when ShareHelper reports the Facebook app as
        // present; otherwise its button is hidden and gets no listener.
        if (!ShareHelper.hasFacebookApp(this)) {
            findViewById(R.id.share5).setVisibility(View.GONE);
        } else {
            findViewById(R.id.share5).setOnClickListener(this::onShareFiveClick);
        }

        findViewById(R.id.share1).setOnClickListener(this::onShareOneClick);
        findViewById(R.id.share2).setOnClickListener(this::onShareTwoClick);
        findViewById(R.id.share3).setOnClickListener(this::onShareThreeClick);
        findViewById(R.id.share4).setOnClickListener(this::onShareFourClick);
        findViewById(R.id.create_back).setOnClickListener(this::onBackClick);
        findViewById(R.id.submit).setOnClickListener(this::onSubmitClick);
    }

    /**
     * The intro and both closing-line fields follow the checkbox together. Checking fills them
     * with the default texts, puts the caret at the end of the intro and raises the keyboard.
     * Unchecking clears all three, so createMatch falls back to its defaults, and hides the
     * keyboard if a view has focus.
     */
    private void toggleNameInput(final EditText editText, final CompoundButton compoundButton, boolean checked) {
        final EditText cwLineOneView = (EditText) findViewById(R.id.cw_line_one);
        final EditText cwLineTwoView = (EditText) findViewById(R.id.cw_line_two);
        editText.setEnabled(checked);
        findViewById(R.id.cw_line_one).setEnabled(checked);
        findViewById(R.id.cw_line_two).setEnabled(checked);
        if (checked) {
            editText.setText(getString(R.string.match_intro).replace("{username}", Utils.getUserName()));
            cwLineOneView.setText(getString(R.string.match_line_one));
            cwLineTwoView.setText(getString(R.string.match_line_two));
            // The caret goes after the last character; for a 20-character intro the selection is
            // (20, 20).
            final int textLength = editText.getText().length();
            editText.setSelection(textLength, textLength);
            editText.requestFocus(130);
            ((InputMethodManager) getSystemService("input_method")).toggleSoftInput(2, 0);
        } else {
            editText.setText("");
            cwLineOneView.setText("");
            cwLineTwoView.setText("");
            if (getCurrentFocus() != null) {
                ((InputMethodManager) getSystemService("input_method"))
                        .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * The pre-increment updates the field before the label shows it. At 6 a click shows 7, and
     * later clicks change nothing.
     */
    private void onDaysUpClick(View view) {
        if (days < 7) {
            setBoldLabel(R.id.days_label, R.string.days_label, ++days);
        }
    }

    /**
     * Every share handler has the same shape. With no match yet, createMatch runs first and calls
     * the matching shareX method only on success; otherwise the share happens at once. Either way
     * pendingShareViewId records which done marker onActivityResult should show.
     */
    private void onShareOneClick(View view) {
        if (match == null) {
            createMatch(this::shareOne);
        } else {
            ShareHelper.shareMatchOnTwitter(match, this);
            pendingShareViewId = R.id.share1_done;
        }
    }

    /**
     * Runs only as the createMatch callback, after the match field has been set, so match is
     * non-null here.
     */
    private void shareOne() {
        ShareHelper.shareMatchOnTwitter(match, this);
        pendingShareViewId = R.id.share1_done;
    }

    private void onShareTwoClick(View view) {
        if (match == null) {
            createMatch(this::shareTwo);
        } else {
            ShareHelper.shareMatchBySms(match, this);
            pendingShareViewId = R.id.share2_done;
        }
    }

    private void shareTwo() {
        ShareHelper.shareMatchBySms(match, this);
        pendingShareViewId = R.id.share2_done;
    }

    private void onShareThreeClick(View view) {
        if (match == null) {
            createMatch(this::shareThree);
        } else {
            ShareHelper.shareMatchAsHtmlEmail(match, this);
            pendingShareViewId = R.id.share3_done;
        }
    }

    private void shareThree() {
        ShareHelper.shareMatchAsHtmlEmail(match, this);
        pendingShareViewId = R.id.share3_done;
    }

    private void onShareFourClick(View view) {
        if (match == null) {
            createMatch(this::shareFour);
        } else {
            ShareHelper.shareMatchAsText(match, this);
            pendingShareViewId = R.id.share4_done;
        }
    }

    private void shareFour() {
        ShareHelper.shareMatchAsText(match, this);
        pendingShareViewId = R.id.share4_done;
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * Each click moves one step forward. The panels are checked in order (labels, username,
     * username-created, share), and each branch animates to the next panel and returns.
     */
    private void onSubmitClick(View view) {
        // A match of 0 days and 0 hours is refused with a message before any panel changes.
        if (hours == 0 && days == 0) {
            android.os.Bundle arguments = new android.os.Bundle();
            arguments.putString("message", getString(R.string.match_too_short));
            if (Utils.isLargeTablet()) {
                arguments.putInt("height", Utils.dpToPixels(240.0d));
            } else {
                arguments.putInt("height", Utils.dpToPixels(200.0d));
            }
            Message messageFragment = new Message();
            messageFragment.setArguments(arguments);
            messageFragment.show(getSupportFragmentManager(), "message");
            return;
        }
        View editLabelsView = findViewById(R.id.labels_panel);
        // From the labels panel, a user who already has a name skips straight to the
        // username-created panel. Otherwise the username panel slides in, and
        // NameFieldFocusListener focuses its field when that animation ends.
        if (editLabelsView.getVisibility() == View.VISIBLE) {
            if (!Utils.isNullOrEmpty(Utils.getUserName())) {
                AnimationUtils.slideInFromRight(findViewById(R.id.username_created_panel), null, 300);
                AnimationUtils.slideOutToLeft(editLabelsView, null, 300);
                ((android.widget.TextView) findViewById(R.id.title)).setText(getString(R.string.username_created_title));
            } else {
                AnimationUtils.slideInFromRight(findViewById(R.id.username_panel), new NameFieldFocusListener(this), 0);
                AnimationUtils.slideOutToLeft(editLabelsView, null, 300);
                ((android.widget.TextView) findViewById(R.id.title)).setText(getString(R.string.create_username_title));
            }

            return;
        }
        View usernamePanel = findViewById(R.id.username_panel);
        if (usernamePanel.getVisibility() == View.VISIBLE) {
            String username = ((EditText) findViewById(R.id.username_edit)).getText().toString().trim();
            // The network check comes first, so an offline user sees that message whatever the
            // name. The trimmed name must be 2 to 64 characters long; for example " a " trims to
            // "a" and is rejected.
            String errorString = !Utils.isNetworkAvailable(this) ? "You do not appear to be online.  Please check your connection and try again." : (Utils.isNullOrEmpty(username) || username.length() < 2 || username.length() > 64) ? "Please enter a name between 2 and 64 characters that includes any of the following characters a-z, A-Z, 0-9, _ (underscore), - (dash)" : null;

            if (!Utils.isNullOrEmpty(errorString)) {
                android.os.Bundle arguments = new android.os.Bundle();
                arguments.putString("message", errorString);
                if (Utils.isLargeTablet()) {
                    arguments.putInt("width", Utils.dpToPixels(360.0d));
                    arguments.putInt("height", Utils.dpToPixels(280.0d));
                } else {
                    arguments.putInt("width", Utils.dpToPixels(280.0d));
                    arguments.putInt("height", Utils.dpToPixels(240.0d));
                }
                Message messageFragment = new Message();
                messageFragment.setArguments(arguments);
                messageFragment.show(getSupportFragmentManager(), "popup");
                return;
            }

            // A spinner dialog with a cancel button stays up while SetUsername runs.
            // UsernameRequestListener dismisses it and, on success, moves on to the
            // username-created panel.
            Bundle messageBundle = new Bundle();
            messageBundle.putString("title", "Create UserName");
            messageBundle.putString("message", "Retrieving...");
            messageBundle.putString("button1-text", getString(R.string.btn_cancel));
            if (Utils.isLargeTablet()) {
                messageBundle.putInt("width", Utils.dpToPixels(340.0d));
            } else if (Utils.isTablet()) {
                messageBundle.putInt("width", Utils.dpToPixels(300.0d));
            } else {
                messageBundle.putInt("width", Utils.dpToPixels(240.0d));
            }

            messageBundle.putInt("height", Utils.dpToPixels(240.0d));
            messageBundle.putBoolean("show-spinner", true);
            Message messageFragment = new Message();
            messageFragment.setArguments(messageBundle);
            messageFragment.show(getSupportFragmentManager(), "popup");
            RunnableHelper.runSafely(new SetUsername(username, new UsernameRequestListener(this, messageFragment, username, usernamePanel)));

            return;
        }
        View usernameCreatedPanel = findViewById(R.id.username_created_panel);
        if (usernameCreatedPanel.getVisibility() == View.VISIBLE) {
            // The keyboard is hidden before the share panel slides in, because the previous panels
            // may have left a text field focused.
            final InputMethodManager inputMethodManager = ((InputMethodManager) getSystemService("input_method"));
            if (getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }

            AnimationUtils.slideInFromRight(findViewById(R.id.share_panel), null, 300);
            AnimationUtils.slideOutToLeft(usernameCreatedPanel, null, 300);
            ((android.widget.TextView) findViewById(R.id.title)).setText(getString(R.string.invite_title));
            return;
        }

        if (findViewById(R.id.share_panel).getVisibility() == View.VISIBLE) {
            // Once at least one share has returned, submit finishes at once. Otherwise a yes/no
            // dialog with id 100 asks first, and onButtonClicked finishes on its first button.
            if (returnedFromShare) {
                finishWithResult();
            } else {
                Message messageFragment = Message.newInstance(100);
                android.os.Bundle dialogBundle = messageFragment.getArguments();
                // If the new fragment has no arguments bundle, no confirmation dialog is shown.
                if (dialogBundle != null) {
                    dialogBundle.putString("message", getString(R.string.finish_match_msg));
                    dialogBundle.putString("title", getString(R.string.finish_match_title));
                    dialogBundle.putString("button1-text", getString(R.string.buttonYes));
                    dialogBundle.putString("button2-text", getString(R.string.buttonNo));
                    if (Utils.isLargeTablet()) {
                        dialogBundle.putInt("width", Utils.dpToPixels(440.0d));
                    }
                    dialogBundle.putInt("height", Utils.dpToPixels(250.0d));
                    messageFragment.show(getSupportFragmentManager(), "message");
                }
            }
        }
    }

    /**
     * Days may drop to 0, which allows a match measured in hours only; submit rejects only the
     * case where hours is 0 as well.
     */
    private void onDaysDownClick(View view) {
        if (days > 0) {
            setBoldLabel(R.id.days_label, R.string.days_label, --days);
        }
    }

    /**
     * Hours stop at 23; a full extra day is entered with the days arrows.
     */
    private void onHoursUpClick(View view) {
        if (hours < 23) {
            setBoldLabel(R.id.hours_label, R.string.hours_label, ++hours);
        }
    }

    private void onHoursDownClick(View view) {
        if (hours > 0) {
            setBoldLabel(R.id.hours_label, R.string.hours_label, --hours);
        }
    }

    private void onShareFiveClick(View view) {
        if (match == null) {
            createMatch(this::shareFive);
        } else {
            ShareHelper.shareMatchOnFacebook(match, this);
            pendingShareViewId = R.id.share5_done;
        }
    }

    private void shareFive() {
        ShareHelper.shareMatchOnFacebook(match, this);
        pendingShareViewId = R.id.share5_done;
    }

    /**
     * Shows a spinner dialog, builds a MatchDetails request from the active game and the form, and
     * sends it through MatchPlayCreateMatch. The callback dismisses the dialog, then either shows
     * the server's error message or stores the returned match. On success it links the match to
     * the game, adds it to MatchCache, saves the cache and runs the given share action.
     */
    private void createMatch(final Runnable runnable) {
        final Bundle messageBundle = new Bundle();
        messageBundle.putString("title", "Create Match");
        messageBundle.putString("message", "Requesting...");
        messageBundle.putString("button1-text", getString(R.string.btn_cancel));
        if (Utils.isLargeTablet()) {
            messageBundle.putInt("width", Utils.dpToPixels(340.0d));
        } else if (Utils.isTablet()) {
            messageBundle.putInt("width", Utils.dpToPixels(300.0d));
        } else {
            messageBundle.putInt("width", Utils.dpToPixels(240.0d));
        }
        messageBundle.putInt("height", Utils.dpToPixels(240.0d));
        messageBundle.putBoolean("show-spinner", true);
        final Message createMessage = new Message();
        createMessage.setArguments(messageBundle);
        createMessage.show(getSupportFragmentManager(), "message");
        final Game game = GameCache.getInstance().getActiveGame();
        final MatchDetails matchDetailsRequest = new MatchDetails();

        matchDetailsRequest.wonGame = game.isWon();
        // Moves, score and seconds are filled in only for a won game; for any other game they keep
        // the MatchDetails defaults.
        if (matchDetailsRequest.wonGame) {
            matchDetailsRequest.wonMoves = game.getMoves();
            matchDetailsRequest.wonScore = game.getScore();
            matchDetailsRequest.wonSeconds = (int) game.getElapsedMillis() / 1000;
        }

        // Length in minutes: 2 days and 3 hours give 2*24*60 + 3*60 = 2880 + 180 = 3060.
        matchDetailsRequest.matchLength = days * 24 * 60 + hours * 60;
        matchDetailsRequest.gameName = Game.getGameName(game.getGameType());
        matchDetailsRequest.dealId = game.getDeck().getDealId();
        matchDetailsRequest.signature = game.getDeck().signatureText().trim();
        matchDetailsRequest.winningIntro = ((TextView) findViewById(R.id.intro_edit)).getText().toString();
        matchDetailsRequest.cwLineOne = ((TextView) findViewById(R.id.cw_line_one)).getText().toString();
        matchDetailsRequest.cwLineTwo = ((TextView) findViewById(R.id.cw_line_two)).getText().toString();

        // An empty intro, which is what remains when the customize box is unchecked, is replaced
        // by the default template with the username.
        if (Utils.isNullOrEmpty(matchDetailsRequest.winningIntro)) {
            matchDetailsRequest.winningIntro = getString(R.string.match_intro).replace("{username}", Utils.getUserName());
        }

        // The closing lines are replaced only when both are empty; if either has text, both are
        // sent as typed.
        if (Utils.isNullOrEmpty(matchDetailsRequest.cwLineOne) && Utils.isNullOrEmpty(matchDetailsRequest.cwLineTwo)) {
            matchDetailsRequest.cwLineOne = "WELL";
            matchDetailsRequest.cwLineTwo = "PLAYED!";
        }

        RunnableHelper.runSafely(new MatchPlayCreateMatch(matchDetailsRequest, new HttpRequestListener() {
            @Override
            public void onStarted(ServerBase createMatchRequest) {
            }

            @Override
            public void onResponse(ServerBase createMatchRequest, int resultCode) {
                createMessage.dismiss();
                if (createMatchRequest.isError()) {
                    Bundle errorMessageBundle = new Bundle();
                    errorMessageBundle.putString("message", createMatchRequest.getErrorMessage());
                    errorMessageBundle.putInt("height", Utils.dpToPixels(200.0d));
                    Message errorMessage = new Message();
                    errorMessage.setArguments(errorMessageBundle);
                    errorMessage.show(getSupportFragmentManager(), "popup");
                } else {
                    // The back button fades out once a match exists on the server.
                    AnimationUtils.fadeOut(findViewById(R.id.create_back), null, 300);
                    // The match is stored before game.setMatch and the cache calls read it through
                    // getMatch, and before runnable runs, because the shareX methods read the
                    // field.
                    setMatch(CreateMatchActivity.this, ((MatchPlayCreateMatch) createMatchRequest).getMatch());
                    game.setMatch(getMatch(CreateMatchActivity.this).matchId);
                    MatchCache.getInstance().add(getMatch(CreateMatchActivity.this));
                    MatchCache.getInstance().save();
                    runnable.run();
                }
            }
        }));
    }

    /**
     * Set a bold label on the screen
     */
    private void setBoldLabel(int textViewId, int labelTextId, int value) {
        // Builds "<label> <value>" with only the value in bold; the span starts after the space.
        final SpannableStringBuilder stringBuilder = new SpannableStringBuilder(getString(labelTextId));
        stringBuilder.append(" ");
        final int len = stringBuilder.length();
        stringBuilder.append(Integer.toString(value));
        // For a label "Days" and value 3 the text is "Days 3"; len is 5, so the bold span covers
        // index 5 to 6.
        stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), len, stringBuilder.length(), 0);
        ((TextView) findViewById(textViewId)).setText(stringBuilder);
    }

    @Override
    public void onButtonClicked(int msgId, int buttonIndex) {
        // Only the confirmation dialog created with id 100 in onSubmitClick reaches
        // finishWithResult, and only through button index 1.
        if (buttonIndex == 1 && msgId == 100) {
            finishWithResult();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent responseIntent) {
        // Only request code 100 is handled. Any pending done marker is made visible and
        // returnedFromShare is set. The id is then cleared, so a later result does not reveal the
        // marker again. Exceptions from the view lookup are logged, not rethrown.
        if (requestCode == 100) {
            try {
                if (this.pendingShareViewId != 0) {
                    findViewById(this.pendingShareViewId).setVisibility(View.VISIBLE);
                    this.returnedFromShare = true;
                    this.pendingShareViewId = 0;
                }
            } catch (Exception e) {
                Debugging.logException(e);
            }
        }
    }

    /**
     * Steps back one panel. Both the username and username-created panels return to the labels
     * panel. The share panel returns to username-created only while no share has completed. With
     * no sub-panel visible, the activity finishes through finishWithResult.
     */
    @Override
    public void onBackPressed() {
        final View usernamePanel = this.findViewById(R.id.username_panel);

        /*
         * We're on username panel
         */
        if (usernamePanel.getVisibility() == View.VISIBLE) {
            if (this.getCurrentFocus() != null) {
                ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }

            AnimationUtils.slideInFromLeft(this.findViewById(R.id.labels_panel), null, 300);
            AnimationUtils.slideOutToRight(usernamePanel, null, 300);
            ((android.widget.TextView) this.findViewById(R.id.title)).setText(this.getString(R.string.match_labels_title));
            return;
        }

        final View panel = this.findViewById(R.id.username_created_panel);
        if (panel.getVisibility() == View.VISIBLE) {
            if (getCurrentFocus() != null) {
                ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }

            AnimationUtils.slideInFromLeft(findViewById(R.id.labels_panel), null, 300);
            AnimationUtils.slideOutToRight(panel, null, 300);
            ((android.widget.TextView) findViewById(R.id.title)).setText(getString(R.string.match_labels_title));
            return;
        }

        final View panel2 = findViewById(R.id.share_panel);
        if (panel2.getVisibility() == View.VISIBLE) {
            // After a share has returned, back on the share panel does nothing, so the screen can
            // be left only through submit.
            if (!returnedFromShare) {
                AnimationUtils.slideInFromLeft(findViewById(R.id.username_created_panel), null, 300);
                AnimationUtils.slideOutToRight(panel2, null, 300);
                ((android.widget.TextView) findViewById(R.id.title)).setText(getString(R.string.username_created_title));
            }

            return;
        }

        finishWithResult();
    }

    @Override
    protected String getLogTag() {
        return "CreateMatchActivity";
    }
}

/*
 * Shows a match invitation passed in the intent and lets the user accept it. onCreate reads the
 * MatchDetails extra, fills the text views and wires the accept button. onAcceptClick opens a
 * spinner dialog and starts the server request. Its JoinRequestListener later closes that dialog
 * and reads the match back through getMatchDetails. Cancel in the dialog and the back button both
 * finish the activity.
 */
package com.quabetra.solitaire.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.quabetra.solitaire.R;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.MatchDetails;
import com.quabetra.solitaire.fragments.Message;
import com.quabetra.solitaire.helper.RunnableHelper;
import com.quabetra.solitaire.server.MatchPlayAddMatchPlayer;

public class JoinMatchActivity extends AbsBaseActivity implements Message.MessageButtonListener {
	private MatchDetails match;

	/**
	 * Package-level static access lets JoinRequestListener read the match once the server replies.
	 */
	static MatchDetails getMatchDetails(JoinMatchActivity activity) {
		return activity.match;
	}

	private void onBackButtonClick(View v) {
		onBackPressed();
	}

	private void onAcceptClick(View v) {

		// Request code 100 is passed back to onButtonClicked. The dialog is 300dp square on
		// tablets or large screens and 240dp otherwise.
		Message m = Message.newInstance(100);
		Bundle args = m.getArguments();
		if (args != null) {
			args.putString("title", "Accepting Match");
			args.putString("message", "Requesting...");
			args.putString("button1-text", getString(R.string.btn_cancel));
			if (Utils.isTablet() || Utils.isLargeScreen()) {
				args.putInt("width", Utils.dpToPixels(300.0));
				args.putInt("height", Utils.dpToPixels(300.0));
			} else {
				args.putInt("width", Utils.dpToPixels(240.0));
				args.putInt("height", Utils.dpToPixels(240.0));
			}
			args.putBoolean("show-spinner", true);
			m.show(getSupportFragmentManager(), "message");
		}

		// The request is sent even when the dialog had no arguments and was not shown; the
		// listener still dismisses it.
		RunnableHelper.runSafely(new MatchPlayAddMatchPlayer(match.matchId, new JoinRequestListener(this, m)));
	}

	@Override
	public void onButtonClicked(int requestCode, int which) {
		// Button 1 is the Cancel button configured above, so pressing it closes the activity.
		if (which == 1)
			finish();
	}

	@Override
	protected String getLogTag() {
		return "JoinMatchActivity";
	}

	@Override
	public void onBackPressed() {
		finish();
		// Must follow finish so that closing uses the reverse slide animations.
		overridePendingTransition(R.anim.abs_open_prev_activity_enter, R.anim.abs_open_new_activity_leave);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_accept_match);

		findViewById(R.id.btn_back).setOnClickListener(view -> onBackButtonClick(view));

		// When the extra is missing, the accept button gets no listener and the texts keep their
		// layout defaults.
		match = getIntent().getParcelableExtra("match-details");
		
		if (match != null) {
			// A nonzero game time marks a deal the dealer already played. The message then adds
			// the deal id, and the stats panel shows the formatted time above the move count.
			if (match.matchGameTime != 0) {
				String text = getString(R.string.msg_match_invitation_existing)
						.replace("{welcome}", getString(R.string.msg_welcome))
						.replace("{playername}", match.dealerUserName)
						.replace("{gamename}", match.gameName)
						.replace("{dealid}", Integer.toString(match.dealId));
				((TextView)findViewById(R.id.textview_text)).setText(Html.fromHtml(text));
				
				text = getString(R.string.msg_time_remaining)
						.replace("{timeremaining}", match.getTimeRemaining());
				((TextView)findViewById(R.id.textview_timeremaining)).setText(Html.fromHtml(text));

				text = Utils.formatDuration(match.matchGameTime);
				text += "\n" + match.matchMoves;
				((TextView)findViewById(R.id.textview_stats)).setText(text);
				
				findViewById(R.id.view_stats).setVisibility(View.VISIBLE);
			} else {
				String text = getString(R.string.msg_match_invitation)
						.replace("{welcome}", getString(R.string.msg_welcome))
						.replace("{playername}", match.dealerUserName)
						.replace("{gamename}", match.gameName)
						.replace("{timeremaining}", match.getTimeRemaining());
				((TextView)findViewById(R.id.textview_text)).setText(Html.fromHtml(text));;
			}
				
			findViewById(R.id.btn_accept).setOnClickListener(view -> onAcceptClick(view));
		}
	}
	
	
}

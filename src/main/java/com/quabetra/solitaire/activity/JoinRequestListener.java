/*
 * Receives the outcome of the add-player request started from JoinMatchActivity. On error it shows
 * the server message in a popup over the still-open activity. On success it caches the match,
 * broadcasts it for play and closes the activity.
 */
package com.quabetra.solitaire.activity;

import android.content.Intent;
import android.os.Bundle;

import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.MatchCache;
import com.quabetra.solitaire.fragments.Message;
import com.quabetra.solitaire.server.HttpRequestListener;
import com.quabetra.solitaire.server.ServerBase;

/**
 * The whole outcome is handled in onResponse; onStarted does nothing. It holds the activity and the
 * spinner dialog to close them.
 */
class JoinRequestListener implements HttpRequestListener {
	final JoinMatchActivity activity;
	final Message message;

	JoinRequestListener(JoinMatchActivity activity, Message msg) {
		this.activity = activity;
		this.message = msg;
	}

	@Override
	public void onStarted(ServerBase base) {
	}

	@Override
	public void onResponse(ServerBase base, int error) {
		// The spinner is dismissed before either branch runs, so it is gone before the result
		// popup appears.
		message.dismiss();

		if (base.isError()) {
			Bundle args = new Bundle();
			args.putString("message", base.getErrorMessage());
			args.putInt("height", Utils.dpToPixels(200.0));

			Message d = new Message();
			d.setArguments(args);
			d.show(activity.getSupportFragmentManager(), "popup");
		} else {
			MatchCache.getInstance().add(JoinMatchActivity.getMatchDetails(activity));
			Intent intent = new Intent("com.quabetra.solitaire.play_match_deal");
			intent.putExtra("match-details", JoinMatchActivity.getMatchDetails(activity));
			activity.sendBroadcast(intent);
			activity.finish();
		}
	}
}

package com.quabetra.solitaire;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quabetra.solitaire.activity.CreateMatchActivity;
import com.quabetra.solitaire.activity.MainActivity;
import com.quabetra.solitaire.activity.JoinMatchActivity;
import com.quabetra.solitaire.activity.MatchBoardsActivity;
import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.data.MatchCache;
import com.quabetra.solitaire.data.MatchDetails;
import com.quabetra.solitaire.fragments.Message;
import com.quabetra.solitaire.game.Game;
import com.quabetra.solitaire.helper.RunnableHelper;
import com.quabetra.solitaire.helper.SimpleHttpListener;
import com.quabetra.solitaire.server.MatchPlayCreateMatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Match Play's screens: the boards and their tabs, create match, join from a link. */
public class MatchPlayTest extends AppTestBase {

    @Test
    public void titlebarOpensMatchBoardsWithTabsAndCreate() {
        Utils.setBooleanPreference("prefMatchPlayEnabled", true);
        MainActivity main = startMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.titlebarMatch).getVisibility());
        tap(main, R.id.titlebarMatch);
        Intent started = shadowOf(main).getNextStartedActivity();
        MatchBoardsActivity boards = Robolectric.buildActivity(MatchBoardsActivity.class, started).setup().get();
        settle();
        TextView header = boards.findViewById(R.id.match_rank);
        assertEquals("My Current Matches", header.getText().toString());
        tap(boards, R.id.match_filter_this_month);
        assertEquals("This Month's Matches", header.getText().toString());
        tap(boards, R.id.match_filter_other);
        assertEquals(View.VISIBLE, boards.findViewById(R.id.no_matches).getVisibility());
        assertEquals(View.GONE, boards.findViewById(R.id.my_matches_swipe_container).getVisibility());
        tap(boards, R.id.btn_create);
        ShadowActivity.IntentForResult create = shadowOf(boards).getNextStartedActivityForResult();
        assertEquals(CreateMatchActivity.class.getName(), create.intent.getComponent().getClassName());
        assertEquals(200, create.requestCode);
    }

    @Test
    public void createMatchRefusesAZeroLengthThenSharesTheMatchItCreates() {
        Utils.setBooleanPreference("prefMatchPlayEnabled", true);
        MainActivity main = startMain();
        CreateMatchActivity create = Robolectric.buildActivity(CreateMatchActivity.class, new Intent(main, CreateMatchActivity.class)).setup().get();
        tap(create, R.id.days_down);
        tap(create, R.id.submit);
        Message refusal = (Message) create.getSupportFragmentManager().findFragmentByTag("message");
        assertEquals(create.getString(R.string.match_too_short), ((TextView) refusal.requireView().findViewById(R.id.msg_text)).getText().toString());
        assertEquals(View.VISIBLE, create.findViewById(R.id.labels_panel).getVisibility());
        tap(refusal, R.id.button1);

        tap(create, R.id.hours_up);
        tap(create, R.id.submit);
        assertEquals(View.VISIBLE, create.findViewById(R.id.username_created_panel).getVisibility());
        tap(create, R.id.submit);
        assertEquals(View.VISIBLE, create.findViewById(R.id.share_panel).getVisibility());
        assertEquals(View.GONE, create.findViewById(R.id.share5).getVisibility());
        tap(create, R.id.share1);
        ShadowActivity.IntentForResult tweet = shadowOf(create).getNextStartedActivityForResult();
        MatchDetails match = MatchCache.getInstance().get(0);
        assertEquals(60, match.matchLength);
        assertTrue(tweet.intent.getDataString().startsWith("http://www.twitter.com/intent/tweet?url=" + match.matchUrl));
        shadowOf(create).receiveResult(tweet.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, create.findViewById(R.id.share1_done).getVisibility());
        tap(create, R.id.submit);
        assertTrue(create.isFinishing());

        tap(main, R.id.titlebarMatch);
        MatchBoardsActivity boards = Robolectric.buildActivity(MatchBoardsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        ListView list = boards.findViewById(R.id.my_matches);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(match.dealerUserName, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.match_rank)).getText().toString());
    }

    @Test
    public void createMatchAsksANamelessPlayerForANameAndRefusesAShortOne() {
        MainActivity main = startMain();
        Utils.setUserName("");
        CreateMatchActivity create = Robolectric.buildActivity(CreateMatchActivity.class, new Intent(main, CreateMatchActivity.class)).setup().get();
        tap(create, R.id.submit);
        assertEquals(View.VISIBLE, create.findViewById(R.id.username_panel).getVisibility());
        EditText name = create.findViewById(R.id.username_edit);
        name.setText(" a ");
        tap(create, R.id.submit);
        Message refusal = (Message) create.getSupportFragmentManager().findFragmentByTag("popup");
        assertTrue(((TextView) refusal.requireView().findViewById(R.id.msg_text)).getText().toString().startsWith("Please enter a name between 2 and 64"));
        tap(refusal, R.id.button1);

        String player = "Ace_" + System.nanoTime() % 100000;
        name.setText(player);
        tap(create, R.id.submit);
        assertEquals(View.VISIBLE, create.findViewById(R.id.username_created_panel).getVisibility());
        assertEquals(player, Utils.getUserName());
        assertTrue(((EditText) create.findViewById(R.id.intro_edit)).getHint().toString().startsWith(player + " "));
    }

    @Test
    public void joinLinkToAnUnknownMatchShowsTheServersError() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("quabetra://joinmatch?matchid=404"))).setup().get();
        settle();
        assertNull(shadowOf(main).getNextStartedActivity());
        Message error = shown(main, Message.class);
        String text = ((TextView) error.requireView().findViewById(R.id.msg_text)).getText().toString();
        assertTrue(text, text.startsWith("This match was not found."));
    }

    @Test
    public void joinLinkOpensTheInvitationWhoseAcceptDealsTheMatch() {
        startMain();
        Game game = GameCache.getInstance().getActiveGame();
        MatchDetails details = new MatchDetails();
        details.matchLength = 60;
        details.gameName = Game.getGameName(game.getGameType());
        details.signature = game.getDeck().signatureText();
        details.winningIntro = details.cwLineOne = details.cwLineTwo = "";
        MatchPlayCreateMatch request = new MatchPlayCreateMatch(details, new SimpleHttpListener());
        RunnableHelper.runSafely(request);
        settle();

        mainController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(request.getMatch().matchUrl)));
        settle();
        Intent started = shadowOf(mainController.get()).getNextStartedActivity();
        JoinMatchActivity join = Robolectric.buildActivity(JoinMatchActivity.class, started).setup().get();
        String invitation = ((TextView) join.findViewById(R.id.textview_text)).getText().toString();
        assertTrue(invitation, invitation.contains(request.getMatch().dealerUserName + " challenges you to a match of " + details.gameName));
        tap(join, R.id.btn_accept);
        assertTrue(join.isFinishing());
        assertEquals(request.getMatch().matchId, GameCache.getInstance().getActiveGame().getMatchId());
    }
}

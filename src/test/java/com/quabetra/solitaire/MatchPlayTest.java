/*
 * Enables match play through its preference, then drives the title bar, MatchBoardsActivity's
 * filter tabs, CreateMatchActivity and link-opened JoinMatchActivity, reading results back from
 * MatchCache and GameCache. CreateMatchActivity moves to its next panel on each submit (name,
 * created, share), so the taps must follow that order. One test restarts the process to check that
 * a stored intro is reloaded, and another checks that every game type maps to a name and back.
 */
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
import com.quabetra.solitaire.game.GameFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Match Play's screens: the boards and their tabs, create match, join from a link. */
public class MatchPlayTest extends AppTestBase {

    @Test
    public void titlebarOpensMatchBoardsWithTabsAndCreate() {
        Utils.setBooleanPreference("prefMatchPlayEnabled", true);
        MainActivity main = startMain();
        // With prefMatchPlayEnabled set, the title bar shows the match button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.titlebarMatch).getVisibility());
        tap(main, R.id.titlebarMatch);
        MatchBoardsActivity boards = startNext(MatchBoardsActivity.class, main);
        settle();
        TextView header = boards.findViewById(R.id.match_rank);
        assertEquals("My Current Matches", header.getText().toString());
        // Each filter tab relabels the same header view rather than opening a new screen.
        tap(boards, R.id.match_filter_this_month);
        assertEquals("This Month's Matches", header.getText().toString());
        tap(boards, R.id.match_filter_other);
        // No match falls under the other tab here, so the empty view replaces the swipe list.
        assertEquals(View.VISIBLE, boards.findViewById(R.id.no_matches).getVisibility());
        assertEquals(View.GONE, boards.findViewById(R.id.my_matches_swipe_container).getVisibility());
        tap(boards, R.id.btn_create);
        ShadowActivity.IntentForResult create = shadowOf(boards).getNextStartedActivityForResult();
        assertEquals(CreateMatchActivity.class.getName(), create.intent.getComponent().getClassName());
        // Create is started for a result with request code 200, so the boards learn when it
        // finishes.
        assertEquals(200, create.requestCode);
    }

    @Test
    public void createMatchRefusesAZeroLengthThenSharesTheMatchItCreates() {
        Utils.setBooleanPreference("prefMatchPlayEnabled", true);
        MainActivity main = startMain();
        CreateMatchActivity create = Robolectric.buildActivity(CreateMatchActivity.class, new Intent(main, CreateMatchActivity.class)).setup().get();
        // Lowering the days by one step brings the length to zero, which submit refuses with a
        // Message while the labels panel stays up.
        tap(create, R.id.days_down);
        tap(create, R.id.submit);
        Message refusal = (Message) shown(create, "message");
        assertEquals(create.getString(R.string.match_too_short), text(refusal, R.id.msg_text));
        assertEquals(View.VISIBLE, create.findViewById(R.id.labels_panel).getVisibility());
        tap(refusal, R.id.button1);

        // Raising the hours by one step makes the length valid; it is read back below as
        // matchLength 60.
        tap(create, R.id.hours_up);
        tap(create, R.id.submit);
        assertEquals(View.VISIBLE, create.findViewById(R.id.username_created_panel).getVisibility());
        // The second submit moves from the created panel to the share panel.
        tap(create, R.id.submit);
        assertEquals(View.VISIBLE, create.findViewById(R.id.share_panel).getVisibility());
        // share5 stays hidden in this flow.
        assertEquals(View.GONE, create.findViewById(R.id.share5).getVisibility());
        tap(create, R.id.share1);
        ShadowActivity.IntentForResult tweet = shadowOf(create).getNextStartedActivityForResult();
        MatchDetails match = MatchCache.getInstance().get(0);
        assertEquals(60, match.matchLength);
        assertTrue(tweet.intent.getDataString().startsWith("http://www.twitter.com/intent/tweet?url=" + match.matchUrl));
        // Returning RESULT_OK for the tweet intent marks share1 as done.
        shadowOf(create).receiveResult(tweet.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, create.findViewById(R.id.share1_done).getVisibility());
        tap(create, R.id.submit);
        // Once the match has been shared, one more submit finishes the activity.
        assertTrue(create.isFinishing());

        tap(main, R.id.titlebarMatch);
        MatchBoardsActivity boards = startNext(MatchBoardsActivity.class, main);
        settle();
        ListView list = boards.findViewById(R.id.my_matches);
        assertEquals(1, list.getAdapter().getCount());
        // The new match is the only row on the boards, and that row's match_rank view shows the
        // dealer's name.
        assertEquals(match.dealerUserName, text(list.getAdapter().getView(0, null, list), R.id.match_rank));
    }

    @Test
    public void quotesInAMatchsIntroSurviveARestart() throws Exception {
        Utils.setBooleanPreference("prefMatchPlayEnabled", true);
        MainActivity main = startMain();
        CreateMatchActivity create = Robolectric.buildActivity(CreateMatchActivity.class, new Intent(main, CreateMatchActivity.class)).setup().get();
        ((EditText) create.findViewById(R.id.intro_edit)).setText("Beat \"Ace\" & me");
        tap(create, R.id.submit);
        tap(create, R.id.submit);
        tap(create, R.id.share1);
        // restartProcess drops state held in memory, so MatchCache must load the match again from
        // storage.
        restartProcess();
        assertEquals(1, MatchCache.getInstance().size());
        assertEquals("Beat \"Ace\" & me", MatchCache.getInstance().get(0).winningIntro);
    }

    @Test
    public void everyGameNameAMatchStoresLeadsBackToItsGame() {
        // Every type from 0 through SPIDERLING_3_SUITS must map to a name that maps back to the
        // same type; two types sharing a name would fail here.
        for (int type = 0; type <= GameFactory.SPIDERLING_3_SUITS; type++)
            assertEquals(type, Game.getGameType(Game.getGameName(type)));
    }

    @Test
    public void createMatchAsksANamelessPlayerForANameAndRefusesAShortOne() {
        MainActivity main = startMain();
        // Clearing the name after startup makes the first submit show the name panel.
        Utils.setUserName("");
        CreateMatchActivity create = Robolectric.buildActivity(CreateMatchActivity.class, new Intent(main, CreateMatchActivity.class)).setup().get();
        tap(create, R.id.submit);
        assertEquals(View.VISIBLE, create.findViewById(R.id.username_panel).getVisibility());
        EditText name = create.findViewById(R.id.username_edit);
        // The padded single letter is refused with the 2 to 64 character message.
        name.setText(" a ");
        tap(create, R.id.submit);
        Message refusal = (Message) shown(create, "popup");
        assertTrue(text(refusal, R.id.msg_text).startsWith("Please enter a name between 2 and 64"));
        tap(refusal, R.id.button1);

        // The nanoTime suffix varies the name between runs, and the modulo keeps it to at most
        // five digits.
        String player = "Ace_" + System.nanoTime() % 100000;
        name.setText(player);
        tap(create, R.id.submit);
        assertEquals(View.VISIBLE, create.findViewById(R.id.username_created_panel).getVisibility());
        assertEquals(player, Utils.getUserName());
        // The intro field's hint begins with the newly saved name followed by a space.
        assertTrue(((EditText) create.findViewById(R.id.intro_edit)).getHint().toString().startsWith(player + " "));
    }

    @Test
    public void joinLinkToAnUnknownMatchShowsTheServersError() {
        // A join link with an unknown match id must not start JoinMatchActivity; the server's
        // not-found error is shown in a Message instead.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("quabetra://joinmatch?matchid=404"))).setup().get();
        settle();
        assertNull(shadowOf(main).getNextStartedActivity());
        Message error = shown(main, Message.class);
        String text = text(error, R.id.msg_text);
        assertTrue(text, text.startsWith("This match was not found."));
    }

    @Test
    public void joinLinkOpensTheInvitationWhoseAcceptDealsTheMatch() {
        startMain();
        String gameName = Game.getGameName(GameCache.getInstance().getActiveGame().getGameType());
        MatchDetails match = createMatch();

        // newIntent hands the link to the activity that is already running, unlike the cold start
        // used for the unknown match.
        mainController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(match.matchUrl)));
        settle();
        JoinMatchActivity join = startNext(JoinMatchActivity.class, mainController.get());
        String invitation = text(join, R.id.textview_text);
        // The invitation names the dealer and the game that was active when the match was created.
        assertTrue(invitation, invitation.contains(match.dealerUserName + " challenges you to a match of " + gameName));
        tap(join, R.id.btn_accept);
        assertTrue(join.isFinishing());
        // Accepting deals the match, so the active game now carries its match id.
        assertEquals(match.matchId, GameCache.getInstance().getActiveGame().getMatchId());
    }
}

/*
 * Plays one match across two installs. The first player creates a match through
 * CreateMatchActivity and reads the share link from the chooser's wrapped intent. After
 * newInstall, a second player opens that link through MainActivity, accepts in JoinMatchActivity,
 * and then checks in MatchBoardsActivity that the match lists exactly both players.
 */
package com.quabetra.solitaire;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.quabetra.solitaire.activity.CreateMatchActivity;
import com.quabetra.solitaire.activity.JoinMatchActivity;
import com.quabetra.solitaire.activity.MainActivity;
import com.quabetra.solitaire.activity.MatchBoardsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Match Play's players: the dealer of a match shared from Create Match, and a player who joined by its link. */
public class MatchPlayServerTest extends AppTestBase {

    @Test
    public void matchPlayersAreTheDealerAndWhoJoinedByTheLink() throws Exception {
        startMain();
        // Saved now because after newInstall getUserName returns the second player's name.
        String dealer = Utils.getUserName();
        CreateMatchActivity create = Robolectric.buildActivity(CreateMatchActivity.class).setup().get();
        // Adds one day to the length; the two submits that follow pass the name step and reach the
        // share panel.
        tap(create, R.id.days_up);
        tap(create, R.id.submit);
        tap(create, R.id.submit);
        tap(create, R.id.share4);
        // The share button starts a chooser, and the real share intent is its EXTRA_INTENT, whose
        // text ends with the link on its last line.
        Intent shared = shadowOf(create).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        // Taking everything after the last newline extracts the link, even when the text before it
        // spans several lines.
        String link = text.substring(text.lastIndexOf('\n') + 1);

        // Another player, with the app installed, opens the shared link.
        newInstall();
        startMain();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        settle();
        JoinMatchActivity join = startNext(JoinMatchActivity.class, main);
        tap(join, R.id.btn_accept);

        MatchBoardsActivity boards = Robolectric.buildActivity(MatchBoardsActivity.class).setup().get();
        settle();
        click(row(boards.findViewById(R.id.my_matches), R.id.match_title, null));
        // Each name is looked up by its row in the players list; row() is expected to fail the
        // test if no row matches.
        row(boards.findViewById(R.id.players), R.id.player_name, Utils.getUserName());
        row(boards.findViewById(R.id.players), R.id.player_name, dealer);
        // Exactly two rows: the player who joined and the dealer, with neither listed twice.
        assertEquals(2, ((ListView) boards.findViewById(R.id.players)).getAdapter().getCount());
    }
}

package com.quabetra.solitaire;

import static com.quabetra.solitaire.OnScreen.row;
import static com.quabetra.solitaire.OnScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.quabetra.solitaire.activity.CreateMatchActivity;
import com.quabetra.solitaire.activity.JoinMatchActivity;
import com.quabetra.solitaire.activity.MainActivity;
import com.quabetra.solitaire.activity.MatchBoardsActivity;
import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.data.MatchDeal;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Match Play: a match created and shared, my matches and their players, and joining by the shared link. */
public class MatchPlayServerTest extends AppTestBase {

    @Before
    public void newInstall() throws Exception {
        OnScreen.newInstall();
    }

    @Test
    public void matchIsCreatedSharedListedAndJoinedByItsLink() throws Exception {
        startMain();
        String dealer = Utils.getUserName();
        CreateMatchActivity create = Robolectric.buildActivity(CreateMatchActivity.class).setup().get();
        tap(create, R.id.days_up);
        tap(create, R.id.submit);
        tap(create, R.id.submit);
        tap(create, R.id.share4);
        Intent shared = shadowOf(create).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        String link = text.substring(text.lastIndexOf('\n') + 1);

        MatchBoardsActivity boards = Robolectric.buildActivity(MatchBoardsActivity.class).setup().get();
        settle();
        ListView matches = boards.findViewById(R.id.my_matches);
        row(matches, R.id.match_title, null).performClick();
        settle();
        row(boards.findViewById(R.id.players), R.id.player_name, dealer);

        // Another player, with the app installed, opens the shared link.
        OnScreen.newInstall();
        startMain();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        settle();
        JoinMatchActivity join = Robolectric.buildActivity(JoinMatchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        tap(join, R.id.btn_accept);
        assertTrue(join.isFinishing());
        assertTrue(GameCache.getInstance().getActiveGame().getDeck() instanceof MatchDeal);

        boards = Robolectric.buildActivity(MatchBoardsActivity.class).setup().get();
        settle();
        row(boards.findViewById(R.id.my_matches), R.id.match_title, null).performClick();
        settle();
        row(boards.findViewById(R.id.players), R.id.player_name, Utils.getUserName());
        assertEquals(2, ((ListView) boards.findViewById(R.id.players)).getAdapter().getCount());
    }
}

package com.quabetra.solitaire;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.quabetra.solitaire.activity.CreateMatchActivity;
import com.quabetra.solitaire.activity.MainActivity;
import com.quabetra.solitaire.activity.MatchBoardsActivity;
import com.quabetra.solitaire.fragments.Message;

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
    public void createMatchRefusesAZeroLengthThenReachesSharing() {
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
    }

    @Test
    public void joinLinkToAnUnknownMatchShowsTheServersError() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("quabetra://joinmatch?matchid=404"))).setup().get();
        settle();
        assertNull(shadowOf(main).getNextStartedActivity());
        Message error = shown(main, Message.class);
        assertTrue(((TextView) error.requireView().findViewById(R.id.msg_text)).getText().toString().startsWith("This match was not found."));
    }
}

/*
 * Shows a leaderboards dialog in two levels: a list of the active game type's leaderboards fetched
 * from the server and, after a row is tapped, a paged score list for that leaderboard that slides
 * in over it inside dialog_container. Two adapters render private AdapterItem classes, each of
 * which builds its own row view, from the shared leaderboards and leaderboardItems lists that the
 * server callbacks fill. fetchLeaderboardPage drives the score list from the current
 * leaderboardId, period and offset, and it needs refreshLayout to be set because it starts the
 * spinner before the request. An info page can also slide in over the list, and the close button
 * unwinds the info page first, then the score list, then the dialog.
 */
package com.quabetra.solitaire.fragments;

import android.app.Dialog;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quabetra.solitaire.AdapterItem;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.adapters.AbsBaseAdapter;
import com.quabetra.solitaire.data.GameCache;
import com.quabetra.solitaire.data.Leaderboard;
import com.quabetra.solitaire.data.LeaderboardItem;
import com.quabetra.solitaire.game.Game;
import com.quabetra.solitaire.helper.AnimationUtils;
import com.quabetra.solitaire.helper.FontHelper;
import com.quabetra.solitaire.helper.RunnableHelper;
import com.quabetra.solitaire.helper.SimpleAnimationListener;
import com.quabetra.solitaire.helper.SimpleHttpListener;
import com.quabetra.solitaire.server.GetLeaderboard;
import com.quabetra.solitaire.server.GetLeaderboardsList;
import com.quabetra.solitaire.server.ServerBase;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

public class LeaderboardsFragment extends BaseDialogFragment<BaseDialogFragment.NoInterface>
        implements Message.MessageButtonListener {

    /**
     * Inflated dialog layout; its dialog_container is where the score list and the info page are
     * added on top of listView.
     */
    private View rootView;
    /**
     * Both set in onCreateView from GameCache; gameKey is the game name sent with both server
     * requests and gameType picks the title shown in the header rows.
     */
    private int gameType;
    private String gameKey;

    /**
     * Info page while it is on screen, else null; onCloseClicked checks it first so close removes
     * it before anything else.
     */
    private View infoView;
    private ListView innerListView;
    /**
     * Holds the score list; set when a leaderboard row is tapped and cleared only when the
     * slide-out animation in dismissLeaderboard ends.
     */
    private SwipeRefreshLayout refreshLayout;

    /**
     * Filled by the list request's callback. It must stay declared above listAdapter, because that
     * adapter's constructor calls rebuildItems and reads this list during field initialization.
     */
    private final ArrayList leaderboards = new ArrayList();
    private final LeaderboardListAdapter listAdapter = new LeaderboardListAdapter();

    /**
     * Filled page by page by fetchLeaderboardPage; like leaderboards, it must be declared above
     * itemAdapter, whose constructor reads it during field initialization.
     */
    private final ArrayList leaderboardItems = new ArrayList();
    private final LeaderboardItemAdapter itemAdapter = new LeaderboardItemAdapter();

    /**
     * Id and name copied from the tapped row; the id goes into every page request and the name is
     * shown in the score list header.
     */
    private int leaderboardId = 0;
    private String leaderboardName;
    /**
     * Period sent with each page request, one of alltime, week or today; onItemClicked resets it
     * to alltime whenever a leaderboard is opened.
     */
    private String period = "alltime";

    /**
     * Top-level list of leaderboards; it slides out while the score list or the info page is shown
     * and slides back when they close.
     */
    private ListView listView;

    /**
     * Adapter for the score list; it turns leaderboardItems into header, score and footer rows.
     */
    private class LeaderboardItemAdapter extends AbsBaseAdapter {

        LeaderboardItemAdapter() {
            rebuildItems();
        }

        @Override
        public String getName() {
            return "LeaderboardAdapter";
        }

        /**
         * Rows are always the period header at position 0, one ScoreItem per loaded entry, then
         * the load-more footer, so 20 entries give 22 rows and an empty list still gives the
         * header and footer.
         */
        public void rebuildItems() {
            clearItems();

            int itemCount = leaderboardItems.size();

            items.add(new PeriodFilterItem());
            for (int i = 0; i < itemCount; ++i) {
                items.add(new ScoreItem((LeaderboardItem) leaderboardItems.get(i)));
            }
            items.add(new LoadMoreItem());

            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row builds its own view; convertView is passed through so the item can check
            // the view's id before reusing it.
            Object obj = getItem(position);
            if (obj instanceof AdapterItem) {
                return ((AdapterItem) obj).createView(convertView, parent);
            }
            return super.getView(position, convertView, parent);
        }

    }

    /**
     * Header row of the score list, showing the game title, the leaderboard name and the three
     * period radio buttons.
     */
    private class PeriodFilterItem implements AdapterItem {

        /**
         * Resets all three buttons to white, then highlights only the checked one. It sends a
         * request for page 0 only when the period actually changes.
         */
        private void onFilterChanged(RadioButton rb1, RadioButton rb2, RadioButton rb3, RadioGroup radioGroup, int checkedId) {
            boolean doUpdate = false;

            rb1.setTextColor(Color.WHITE);
            rb2.setTextColor(Color.WHITE);
            rb3.setTextColor(Color.WHITE);

            switch (checkedId) {
                case R.id.radio_alltime:
                    // Example: with period "week", tapping today gives doUpdate true, sets period
                    // to today and reloads; tapping week again gives false and sends nothing.
                    doUpdate = !period.equals("alltime");
                    period = "alltime";
                    rb1.setTextColor(getResources().getColor(R.color.title_background));
                    break;
                case R.id.radio_thisweek:
                    doUpdate = !period.equals("week");
                    period = "week";
                    rb2.setTextColor(getResources().getColor(R.color.title_background));
                    break;
                case R.id.radio_today:
                    doUpdate = !period.equals("today");
                    period = "today";
                    rb3.setTextColor(getResources().getColor(R.color.title_background));
                    break;
            }

            if (doUpdate) {
                // Offset 0 makes the callback replace the loaded entries instead of appending to
                // them.
                fetchLeaderboardPage(0);
            }

        }

        @Override
        public View createView(View convertView, ViewGroup parent) {
            // A recycled view is used only if it carries the header id; the listener and the
            // initial radio state are set up only on a fresh inflate.
            if (convertView == null || convertView.getId() != R.id.leaderboard_title_item) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_leaderboard_title, null);
                convertView.setId(R.id.leaderboard_title_item);

                RadioButton rb1 = (RadioButton) convertView.findViewById(R.id.radio_alltime);
                RadioButton rb2 = (RadioButton) convertView.findViewById(R.id.radio_thisweek);
                RadioButton rb3 = (RadioButton) convertView.findViewById(R.id.radio_today);

                rb1.setTextColor(Color.WHITE);
                rb2.setTextColor(Color.WHITE);
                rb3.setTextColor(Color.WHITE);

                RadioGroup radioGroup = (RadioGroup) convertView.findViewById(R.id.radio_group);
                // The listener is attached before the check call below, so that call fires it and
                // highlights the current period's button; period already matches, so doUpdate
                // stays false and no request is sent.
                radioGroup.setOnCheckedChangeListener((group, checkedId) ->
                    onFilterChanged(rb1, rb2, rb3, group, checkedId)
                );

                switch (period) {
                    case "alltime":
                        radioGroup.check(R.id.radio_alltime);
                        break;
                    case "week":
                        radioGroup.check(R.id.radio_thisweek);
                        break;
                    case "today":
                        radioGroup.check(R.id.radio_today);
                        break;
                }
            }

            // Titles are refreshed on every call, including calls with a reused view.
            TextView headerText = (TextView) convertView.findViewById(R.id.lbTitle);
            headerText.setTypeface(FontHelper.getBoldTypeface());
            headerText.setText(Game.getGameTitle(gameType));

            headerText = (TextView) convertView.findViewById(R.id.lbSubtitle);
            headerText.setTypeface(FontHelper.getMediumTypeface());
            headerText.setText(leaderboardName);
            return convertView;
        }
    }


    /**
     * Footer row of the score list; tapping it loads the next page.
     */
    private class LoadMoreItem implements AdapterItem {
        /**
         * Inflated once per LoadMoreItem instance, and rebuildItems creates a new instance each
         * time.
         */
        private View footerView;

        LoadMoreItem() {
        }

        private void onMoreClicked(View view) {
            // The next page starts after the rows already loaded: with 50 entries it asks for
            // offset 50, and because the offset is not 0 the callback appends.
            fetchLeaderboardPage(leaderboardItems.size());
        }

        @Override
        public View createView(View convertView, ViewGroup parent) {
            if (footerView == null) {
                footerView = LayoutInflater.from(getContext()).inflate(R.layout.item_load_more, null);
            }
            footerView.setClickable(true);
            footerView.setOnClickListener(view -> onMoreClicked(view));
            return footerView;
        }
    }

    /**
     * One row of the top-level list, showing a leaderboard's icon, name and the user's today, week
     * and all-time standing.
     */
    private class LeaderboardListItem implements AdapterItem {
        Leaderboard leaderboard;

        LeaderboardListItem(Leaderboard item) {
            leaderboard = item;
        }

        @Override
        public View createView(View convertView, ViewGroup parent) {
            // Reuses the view only if it was inflated as a leaderboard row, identified by the id
            // set below.
            if (convertView == null || convertView.getId() != R.id.leaderboard_row_item) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_leaderboard, null);
                convertView.setId(R.id.leaderboard_row_item);
            }

            try {
                ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
                // The icon is chosen by leaderboard id; 1006 and 1007 share the daily icon, and
                // ids not listed here set no image.
                switch (leaderboard.getLbId()) {
                    case 1001:
                        imageView.setImageResource(R.drawable.leaderboard_alltime);
                        break;
                    case 1002:
                        imageView.setImageResource(R.drawable.leaderboard_scoring_alltime);
                        break;
                    case 1003:
                        imageView.setImageResource(R.drawable.leaderboard_fast);
                        break;
                    case 1004:
                        imageView.setImageResource(R.drawable.leaderboard_scoring_fast);
                        break;
                    case 1005:
                        imageView.setImageResource(R.drawable.leaderboard_weekly);
                        break;
                    case 1006:
                    case 1007:
                        imageView.setImageResource(R.drawable.leaderboard_daily);
                        break;
                }

                TextView headerText = (TextView) convertView.findViewById(R.id.name);
                headerText.setTypeface(FontHelper.getBoldTypeface());
                headerText.setText(leaderboard.getLbName());

                // The row's three status lines are looked up under the radio ids, in the order
                // today, this week, all time.
                headerText = (TextView) convertView.findViewById(R.id.radio_today);
                headerText.setTypeface(FontHelper.getMediumTypeface());

                // A rank of Integer.MAX_VALUE selects the "none" text for the period. Otherwise
                // {rank} and {value} are replaced with grouped numbers, so rank 1234 shows as
                // 1,234 in a locale that groups with commas.
                if (leaderboard.getTodayRank() == Integer.MAX_VALUE) {
                    headerText.setText(R.string.lb_label_today_none);
                } else {
                    headerText.setText(getString(R.string.lb_label_today_done)
                            .replace("{rank}", String.format("%,d", leaderboard.getTodayRank()))
                            .replace("{value}", String.format("%,d", leaderboard.getTodayValue()))
                    );
                }

                headerText = (TextView) convertView.findViewById(R.id.radio_thisweek);
                headerText.setTypeface(FontHelper.getMediumTypeface());

                if (leaderboard.getThisWeekRank() == Integer.MAX_VALUE) {
                    headerText.setText(R.string.lb_label_week_none);
                } else {
                    headerText.setText(getString(R.string.lb_label_week_done)
                            .replace("{rank}", String.format("%,d", leaderboard.getThisWeekRank()))
                            .replace("{value}", String.format("%,d", leaderboard.getThisWeekValue()))
                    );
                }

                headerText = (TextView) convertView.findViewById(R.id.radio_alltime);
                headerText.setTypeface(FontHelper.getMediumTypeface());

                if (leaderboard.getAllTimeRank() == Integer.MAX_VALUE) {
                    headerText.setText(R.string.lb_label_all_none);
                } else {
                    headerText.setText(getString(R.string.lb_label_all_done)
                            .replace("{rank}", String.format("%,d", leaderboard.getAllTimeRank()))
                            .replace("{value}", String.format("%,d", leaderboard.getAllTimeValue()))
                    );
                }
            } catch (Exception ex) {
                // An exception from a getter is logged and the partly filled view is still
                // returned, so one bad entry does not break the list.
                Debugging.logException(ex);
            }
            return convertView;
        }

        /**
         * Read by onItemClicked; declared to throw JSONException.
         */
        int getLeaderboardId() throws JSONException {
            return leaderboard.getLbId();
        }

        String getLeaderboardName() throws JSONException {
            return leaderboard.getLbName();
        }
    }

    /**
     * First row of the top-level list, showing the game title and when the leaderboards were last
     * updated.
     */
    private class LeaderboardInfoItem implements AdapterItem {
        Leaderboard leaderboard;

        LeaderboardInfoItem(Leaderboard leaderboard) {
            this.leaderboard = leaderboard;
        }

        @Override
        public View createView(View convertView, ViewGroup parent) {
            if (convertView == null || convertView.getId() != R.id.leaderboard_title_item) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_leaderboard_info, null);
                convertView.setId(R.id.leaderboard_title_item);
            }

            try {
                TextView headerText = (TextView) convertView.findViewById(R.id.lbTitle);
                headerText.setTypeface(FontHelper.getMediumTypeface());
                headerText.setText(Game.getGameTitle(gameType));

                // Null when the list request returned no leaderboards, in which case only the
                // title is set.
                if (leaderboard != null) {
                    DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
                    DateFormat timeFormat = new SimpleDateFormat("h:mm aa");

                    // The update time is in seconds and Date takes milliseconds, so it is
                    // multiplied by 1000: 86400 becomes 86,400,000 ms, one day after the epoch.
                    // Both formats use the default locale and time zone.
                    long unixTimestamp = leaderboard.getLbUpdatedAt();
                    Date date = new Date(unixTimestamp * 1000);

                    headerText = (TextView) convertView.findViewById(R.id.lbUpdatedAt);
                    headerText.setTypeface(FontHelper.getMediumTypeface());
                    headerText.setText(getString(R.string.lb_updated_at)
                            .replace("{date}", dateFormat.format(date))
                            .replace("{time}", timeFormat.format(date))
                    );
                }

            } catch (Exception ex) {
                Debugging.logException(ex);
            }
            return convertView;
        }
    }


    /**
     * One entry in the score list, showing the player's name, rank, score value and the date of
     * the entry.
     */
    private class ScoreItem implements AdapterItem {
        LeaderboardItem item;

        ScoreItem(LeaderboardItem item) {
            this.item = item;
        }

        @Override
        public View createView(View convertView, ViewGroup parent) {
            if (convertView == null || convertView.getId() != R.id.leaderboard_row_item) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_leaderboard_entry, null);
                convertView.setId(R.id.leaderboard_row_item);
            }

            try {
                TextView headerText = (TextView) convertView.findViewById(R.id.name);
                headerText.setTypeface(FontHelper.getBoldTypeface());
                headerText.setText(item.getUserName());

                headerText = (TextView) convertView.findViewById(R.id.rank);
                headerText.setTypeface(FontHelper.getMediumTypeface());
                // Rank and value are grouped, so 12345 shows as 12,345 in a locale that groups
                // with commas.
                headerText.setText(String.format("%,d", item.getRank()));

                headerText = (TextView) convertView.findViewById(R.id.score);
                headerText.setTypeface(FontHelper.getMediumTypeface());
                headerText.setText(String.format("%,d", item.getValue()));

                DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
                DateFormat timeFormat = new SimpleDateFormat("h:mm:ss aa");

                // Same seconds-to-milliseconds conversion as the info row; this time format also
                // shows seconds.
                long unixTimestamp = item.getDate();
                Date date = new Date(unixTimestamp * 1000);

                headerText = (TextView) convertView.findViewById(R.id.summary);
                headerText.setTypeface(FontHelper.getMediumTypeface());
                headerText.setText(getString(R.string.leaderboard_date)
                        .replace("{date}", dateFormat.format(date))
                        .replace("{time}", timeFormat.format(date))
                );

            } catch (Exception ex) {
                // Errors are logged and the view is returned with whatever was already filled in.
                Debugging.logException(ex);
            }
            return convertView;
        }
    }


    /**
     * Adapter for the top-level list; it turns leaderboards into an info row followed by one row
     * per listed leaderboard.
     */
    private class LeaderboardListAdapter extends AbsBaseAdapter {

        LeaderboardListAdapter() {
            rebuildItems();
        }

        @Override
        public String getName() {
            return "LbListAdapter";
        }

        public void rebuildItems() {
            clearItems();

            try {
                int itemCount = leaderboards.size();

                // The info row is always at position 0 and is built from the first leaderboard, or
                // from null when there are none; onItemClicked ignores taps at position 0.
                if (itemCount > 0) {
                    items.add(new LeaderboardInfoItem((Leaderboard) leaderboards.get(0)));
                } else {
                    items.add(new LeaderboardInfoItem(null));
                }

                // Because rows are skipped, positions after 0 need not match indexes in
                // leaderboards, so onItemClicked reads the tapped row through the adapter.
                for (int i = 0; i < itemCount; ++i) {
                    Leaderboard leaderboard = (Leaderboard) leaderboards.get(i);

                    // leaderboard 1006 is not listed
                    if (leaderboard.getLbId() != 1006) {
                        items.add(new LeaderboardListItem(leaderboard));
                    }
                }
            } catch (Exception ex) {
                // On an error the rows added so far are kept and the list is still notified.
                Debugging.logException(ex);
            }

            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object obj = getItem(position);
            if (obj instanceof AdapterItem) {
                return ((AdapterItem) obj).createView(convertView, parent);
            }
            return super.getView(position, convertView, parent);
        }
    }

    /**
     * Reverses onItemClicked: the top-level list slides back while the score list slides out to
     * the right.
     */
    private void dismissLeaderboard() {
        AnimationUtils.slideIn(listView, null, -0.6f, 300);
        AnimationUtils.slideOutToRight(refreshLayout, new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                ((FrameLayout) rootView.findViewById(R.id.dialog_container)).removeView(refreshLayout);
                AnimationUtils.fadeIn(rootView.findViewById(R.id.info), null, 300);
                // Clearing the field after removal makes the next close tap dismiss the dialog,
                // and makes a page response that is still pending return early.
                refreshLayout = null;
            }
        }, 300);
    }

    /**
     * Reverses showInfoPopup in the same way and fades the info button back in once the page is
     * gone.
     */
    private void dismissInfo() {
        AnimationUtils.slideIn(listView, null, -0.6f, 300);
        AnimationUtils.slideOutToRight(infoView, new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                ((FrameLayout) rootView.findViewById(R.id.dialog_container)).removeView(infoView);
                AnimationUtils.fadeIn(rootView.findViewById(R.id.info), null, 300);
                // With the field cleared, onCloseClicked moves on to the score list or the dialog.
                infoView = null;
            }
        }, 300);
    }

    private void onInfoClicked(View view) {
        QuabetraApp.logAnalyticsEvent("leaderboardInfo", null);
        showInfoPopup();
    }

    /**
     * Close steps back one level per tap: the info page first, then the score list, and only then
     * the dialog itself.
     */
    private void onCloseClicked(View view) {
        if (infoView != null) {
            dismissInfo();
            return;
        }

        if (refreshLayout != null) {
            dismissLeaderboard();
            return;
        }

        dismissAllowingStateLoss();
    }

    private void refreshFirstPage() {
        fetchLeaderboardPage(0);
    }

    /**
     * Opens the score list for the tapped leaderboard and requests its first page.
     */
    private void onItemClicked(AdapterView parent, View view, int position, long id) {
        try {
            // Position 0 is the info row, which has no leaderboard behind it.
            if (position > 0) {
                LeaderboardListItem item = (LeaderboardListItem) listAdapter.getItem(position);
                leaderboardId = item.getLeaderboardId();
                leaderboardName = item.getLeaderboardName();
                period = "alltime";

                // Clears the previous leaderboard's entries so that only the header and footer
                // show until the first page arrives.
                leaderboardItems.clear();
                itemAdapter.rebuildItems();

                // A new SwipeRefreshLayout and inner list are built for each opening; pulling down
                // reloads page 0.
                refreshLayout = new SwipeRefreshLayout(getContext());

                innerListView = new ListView(getContext());
                innerListView.setCacheColorHint(0);
                innerListView.setDividerHeight(0);
                innerListView.setBackgroundResource(R.drawable.bg_dialog);
                innerListView.setAdapter(itemAdapter);

                refreshLayout.addView(innerListView);
                refreshLayout.setOnRefreshListener(() -> refreshFirstPage());

                ((FrameLayout) rootView.findViewById(R.id.dialog_container)).addView(refreshLayout);

                // The top-level list slides out over 500 ms while the score list slides in over
                // 300 ms; InfoShownListener then hides the info button.
                AnimationUtils.slideOutToLeft(listView, null, 500);
                AnimationUtils.slideInFromRight(innerListView, new InfoShownListener(), 300);

                fetchLeaderboardPage(0);
            }
        } catch (Exception ex) {
            // Any exception is printed to the stack trace and not rethrown.
            ex.printStackTrace();
        }
    }

    /**
     * Requests one page of scores for leaderboardId and period starting at offset; offset 0
     * replaces the loaded entries and a larger offset appends to them.
     */
    private void fetchLeaderboardPage(int offset) {
        refreshLayout.setRefreshing(true);

        // The result is read in onResponse, which returns early once the fragment has left its
        // activity, before any view is touched.
        RunnableHelper.runSafely(new GetLeaderboard(gameKey, period, leaderboardId, offset, new SimpleHttpListener() {
            @Override
            public void onResponse(ServerBase base, int errorCode) {
                if (getActivity() == null || !isAdded()) {
                    return;
                }

                // Null once the score list has been closed, so a response that arrives late is
                // dropped without touching the list.
                if (refreshLayout == null) {
                    return;
                }

                refreshLayout.setRefreshing(false);

                GetLeaderboard details = (GetLeaderboard) base;
                // Clearing happens only here, inside the callback, so the old rows stay on screen
                // until the new page has arrived.
                if (offset == 0) {
                    leaderboardItems.clear();
                }

                details.copyItemsInto(leaderboardItems);

                // The check runs after merging, so an empty later page does not trigger it when
                // earlier rows exist. An empty first page shows message 101.
                if (leaderboardItems.size() == 0) {
                    Message message = Message.newInstance(101);

                    Bundle args = message.getArguments();
                    if (args != null) {
                        args.putString("message", getString(R.string.no_leaderboard));
                        args.putInt("height", Utils.dpToPixels(220.0));

                        // Setting the target fragment routes the message's button tap to
                        // onButtonClicked.
                        message.setTargetFragment(LeaderboardsFragment.this, 0);
                        message.show(getActivity().getSupportFragmentManager(), "popup");
                    }
                    return;
                }

                // Rebuilds header, scores and footer from the merged list.
                itemAdapter.rebuildItems();
            }
        }));
    }

    /**
     * Message 101, for an empty score list, closes the whole dialog; message 100, for an empty
     * leaderboard list, finishes the host activity; other ids are ignored.
     */
    @Override
    public void onButtonClicked(int messageId, int buttonId) {
        if (messageId == 101) {
            dismissAllowingStateLoss();
        } else if (messageId == 100) {
            getActivity().finish();
        }
    }

    /**
     * Builds the dialog content, wires the info and close buttons and starts the request for the
     * leaderboard list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_leaderboards, container);

        TextView titleText = (TextView) rootView.findViewById(R.id.info);
        titleText.setTypeface(FontHelper.getMediumTypeface());
        titleText.setText(R.string.info);
        titleText.setOnClickListener(view -> onInfoClicked(view));

        titleText = (TextView) rootView.findViewById(R.id.close);
        titleText.setTypeface(FontHelper.getMediumTypeface());
        titleText.setOnClickListener(view -> onCloseClicked(view));

        titleText = (TextView) rootView.findViewById(R.id.title);
        titleText.setTypeface(FontHelper.getBoldTypeface());

        // show the info page automatically the first time
        if (!Utils.getBooleanPreference("leaderboards-info", false)) {
            // The flag is saved at once, so later openings skip the automatic info page.
            Utils.setBooleanPreference("leaderboards-info", true);
            QuabetraApp.logAnalyticsEvent("leaderboardInfo", null);
            QuabetraApp.postDelayed(() -> showInfoPopup(), 500);
        }

        // Read before the request below, which sends gameKey.
        gameType = GameCache.getInstance().getActiveGameType();
        gameKey = Game.getGameName(gameType);

        RunnableHelper.runSafely(new GetLeaderboardsList(gameKey, new SimpleHttpListener() {
            @Override
            public void onResponse(ServerBase serverBase, int errorCode) {
                if (getActivity() == null || !isAdded()) {
                    return;
                }

                GetLeaderboardsList leaderboardList = (GetLeaderboardsList) serverBase;
                // Copies the received leaderboards into the shared list that listAdapter reads
                // from.
                leaderboardList.copyLeaderboardsInto(leaderboards);

                // With no leaderboards, message 100 is shown (260 dp high on tablets, 220 dp
                // otherwise), and its button finishes the activity.
                if (leaderboards.size() == 0) {
                    int height = Utils.dpToPixels(220.0);

                    if (Utils.isTablet()) {
                        height = Utils.dpToPixels(260.0);
                    }

                    Message message = Message.newInstance(100);

                    Bundle args = message.getArguments();
                    if (args != null) {
                        args.putString("message", getString(R.string.no_leaderboard));
                        args.putInt("height", height);

                        message.setTargetFragment(LeaderboardsFragment.this, 0);
                        message.show(getActivity().getSupportFragmentManager(), "popup");
                    }
                    return;
                }

                // Rebuilds the info row and one row per listed leaderboard from the filled list.
                listAdapter.rebuildItems();
            }
        }));

        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setDivider(null);
        // A transparent selector removes the highlight drawn on pressed rows.
        listView.setSelector(new ColorDrawable(0));
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener((v, view, position, id) -> {
            onItemClicked(v, view, position, id);
        });

        return rootView;
    }

    /**
     * Sizes the dialog window, docks it at the bottom of the screen and sets its animation.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog dialog = getDialog();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        // On a phone with a status bar, the first value is 320 dp and the second is the display
        // height minus 24 dp; on a tablet in landscape with a status bar, 24 dp more is taken off.
        int height = Utils.dpToPixels(320.0);
        int width = getDisplayHeight();

        if (Preferences.isStatusBar()) {
            width -= Utils.dpToPixels(24.0);
        }

        if (Utils.isTablet()) {
            height = Utils.dpToPixels(480.0);

            if (Utils.isLandscape() && Preferences.isStatusBar()) {
                width -= Utils.dpToPixels(24.0);
            }
        }

        dialog.getWindow().setGravity(Gravity.BOTTOM);
        // setLayout takes width then height, so the first value becomes the window width and the
        // display-height value becomes its height.
        dialog.getWindow().setLayout(height, width);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // A tap outside the dialog does not close it, but the back key still cancels it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
    }

    /**
     * Loads an HTML info page from assets into a WebView and slides it in over the top-level list.
     */
    private void showInfoPopup() {
        try {
            AssetManager assetManager = QuabetraApp.getAppContext().getAssets();

            // Tablets and large screens get their own version of the page.
            InputStream in = assetManager.open((Utils.isTablet() || Utils.isLargeScreen()) ?
                    "html/info/info_leaderboards_ipad.html" : "html/info/info_leaderboards.html");

            // The {playername} placeholder is filled with the current user's name before the page
            // is loaded.
            String html = Utils.readStreamAsString(in).replace("{playername}", Utils.getUserName());

            int offset = Utils.dpToPixels(8.0);
            int pad = Utils.dpToPixels(12.0);

            FrameLayout frameLayout = new FrameLayout(getContext());
            frameLayout.setBackgroundResource(R.drawable.bg_dialog);
            frameLayout.setPadding(pad, pad, pad, pad);

            RelativeLayout layout = new RelativeLayout(getContext());
            layout.setBackgroundResource(R.drawable.popup_light);
            frameLayout.addView(layout);

            WebView webView = new WebView(getContext());
            // The HTML is passed as a string with an empty base URL and is decoded as UTF-8.
            webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setPadding(pad, 0, pad, 0);
            layout.addView(webView, -1);

            // Storing the page here lets onCloseClicked remove it first through dismissInfo.
            infoView = frameLayout;
            ((FrameLayout) rootView.findViewById(R.id.dialog_container)).addView(frameLayout);

            AnimationUtils.slideOutToLeft(listView, null, 500);
            // The info button fades out once the page is in place, and dismissInfo fades it back
            // in.
            AnimationUtils.slideInFromRight(infoView, new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    AnimationUtils.fadeOut(rootView.findViewById(R.id.info), null, 300);
                }
            }, 300);

        } catch (Throwable t) {
            // Any failure, such as a missing asset, is logged and no page is shown.
            Debugging.logException(t);
        }
    }

    // hides the info button once the detail list has slid in
    private class InfoShownListener extends SimpleAnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            AnimationUtils.fadeOut(rootView.findViewById(R.id.info), null, 300);
        }
    }
}

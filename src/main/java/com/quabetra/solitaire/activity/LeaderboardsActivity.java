/*
 * Shows leaderboards for the current game in two levels: a summary list with one row per
 * statistic, and a detail list of ranked scores for one statistic. onCreate starts a background
 * summary request whose callback fills summaries and rebuilds SummaryAdapter. Tapping a summary
 * row stores statId and statName, lays a new refreshable detail list over the summaries and calls
 * loadDetail, whose callback fills entries and rebuilds DetailAdapter. The adapters read the
 * activity's lists and fields directly. Back first closes an open detail list, then leaves the
 * screen.
 */
package com.quabetra.solitaire.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quabetra.solitaire.AppUtils;
import com.quabetra.solitaire.ErrorLogger;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.Row;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.adapter.RowAdapter;
import com.quabetra.solitaire.dialog.InfoDialog;
import com.quabetra.solitaire.dialog.MessageDialog;
import com.quabetra.solitaire.game.GameInfo;
import com.quabetra.solitaire.util.AnimUtils;
import com.quabetra.solitaire.util.AnimationEndListener;
import com.quabetra.solitaire.util.ResponseCallback;
import com.quabetra.solitaire.data.GameSession;
import com.quabetra.solitaire.data.LeaderboardEntry;
import com.quabetra.solitaire.data.LeaderboardSummary;
import com.quabetra.solitaire.network.LeaderboardDetailRequest;
import com.quabetra.solitaire.network.LeaderboardSummaryRequest;
import com.quabetra.solitaire.network.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

public class LeaderboardsActivity extends BaseActivity implements MessageDialog.Listener {

    /**
     * Id of the game taken from GameSession in onCreate; used for the game name in both list
     * headers.
     */
    private int gameId;
    /**
     * Key derived from gameId, sent with both the summary and the detail requests.
     */
    private String gameKey;
    /**
     * Filled by the summary response; SummaryAdapter builds its rows from this list, and the first
     * element also feeds the header.
     */
    private ArrayList<LeaderboardSummary> summaries = new ArrayList<>();
    private SummaryAdapter summaryAdapter = new SummaryAdapter();
    /**
     * Scores for the open statistic and period; cleared when a new statistic is opened or a load
     * starts at offset 0, and appended to by later pages.
     */
    private ArrayList<LeaderboardEntry> entries = new ArrayList<>();
    private DetailAdapter detailAdapter = new DetailAdapter();
    /**
     * detailList stays null while only the summary list is showing; a non-null value tells
     * onBackPressed that the detail view is open.
     */
    private ListView summaryList, detailList;
    private SwipeRefreshLayout refreshLayout;
    /**
     * statId, statName and period pick what loadDetail requests and what the detail header shows;
     * period is one of "alltime", "week" or "today".
     */
    private int statId = 0;
    private String statName;
    private String period = "alltime";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboards);
        // Slides this screen up over an unchanged previous one; onBackPressed plays the reverse.
        overridePendingTransition(R.anim.slide_up, R.anim.no_change);

        findViewById(R.id.back).setOnClickListener(this::onBackClicked);
        findViewById(R.id.info).setOnClickListener(this::onInfoClicked);

        // The flag is set before the info popup is queued, so it appears automatically only on the
        // first visit; the 500 ms delay postpones it past startup.
        if (!AppUtils.getBoolean("leaderboards-info", false)) {
            AppUtils.putBoolean("leaderboards-info", true);
            QuabetraApp.logEvent("leaderboardInfo", null);
            QuabetraApp.runDelayed(this::showInfoPopup, 500);
        }

        gameId = GameSession.getInstance().getGameId();
        gameKey = GameInfo.getGameKey(gameId);

        // The callback adds the received summaries to the shared list; with none, it shows popup
        // id 101, whose result finishes the activity, otherwise it rebuilds the summary rows.
        LeaderboardSummaryRequest request = new LeaderboardSummaryRequest(gameKey, new ResponseCallback() {
            @Override
            public void onResponse(Response response, int status) {
                ((LeaderboardSummaryRequest)response).addSummariesTo(summaries);

                if (summaries.size() == 0) {
                    // Popup height is 220 dp, or 260 dp on tablets.
                    int height = AppUtils.dpToPx(220);
                    if (AppUtils.isTablet()) height = AppUtils.dpToPx(260);
                    MessageDialog popup = MessageDialog.newInstance(101);
                    Bundle bundle = popup.getArguments();
                    // The message and height go into the popup's own argument bundle; if
                    // newInstance left no bundle, the popup is not shown.
                    if (bundle != null) {
                        bundle.putString("message", getString(R.string.leaderboards_warning));
                        bundle.putInt("height", height);

                        showPopup(popup);
                    }
                }
                else {
                    summaryAdapter.refresh();
                }
            }
        });
        // The request runs on its own thread, so the list below is set up and shows only the
        // header row until the callback refreshes the adapter.
        new Thread(request).start();

        summaryList = (ListView) findViewById(R.id.lb_list);
        // Transparent cache color, no dividers and no background let the layout behind the list
        // show through.
        summaryList.setCacheColorHint(0);
        summaryList.setDividerHeight(0);
        summaryList.setBackground(null);
        summaryList.setAdapter(summaryAdapter);
        summaryList.setOnItemClickListener(this::onSummaryClicked);
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void onInfoClicked(View view) {
        QuabetraApp.logEvent("leaderboardInfo", null);
        showPopup(new InfoDialog());
    }

    private void showInfoPopup() {
        showPopup(new InfoDialog());
    }

    /**
     * Opens the detail view for the tapped statistic, layered over the summary list inside the
     * content frame.
     */
    private void onSummaryClicked(AdapterView parent, View view, int position, long id) {
        // Position 0 is the header row that SummaryAdapter always puts first, so only positions 1
        // and up are statistics.
        if (position <= 0) return;

        // Any exception here, such as one from the row's JSON getters, is printed and leaves the
        // summary list as it was.
        try {
            SummaryRow row = (SummaryRow)summaryAdapter.getItem(position);
            statId = row.getStatId();
            statName = row.getName();
            // Each newly opened statistic starts on the all-time period, regardless of the filter
            // chosen for a previous one.
            period = "alltime";

            // Emptying entries and refreshing before display keeps the previous statistic's scores
            // out of the new list until its data arrives.
            entries.clear();
            detailAdapter.refresh();

            // A new refresh layout and list are built on every open; pulling down reloads the
            // first page through reloadDetail.
            refreshLayout = new SwipeRefreshLayout(getBaseContext());
            detailList = new ListView(getBaseContext());
            detailList.setCacheColorHint(0);
            detailList.setDividerHeight(0);
            detailList.setBackgroundColor(getResources().getColor(R.color.html_info_bg));
            detailList.setAdapter(detailAdapter);

            refreshLayout.addView(detailList);
            refreshLayout.setOnRefreshListener(() -> reloadDetail());

            FrameLayout content = (FrameLayout) findViewById(R.id.content);
            content.addView(refreshLayout);

            // The summary list and the info button are hidden only after the detail list has
            // finished animating in, so the summaries stay visible beneath it during the slide.
            AnimUtils.animateIn(detailList, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    AnimUtils.hideView(findViewById(R.id.info), null, 0, 300);
                    summaryList.setVisibility(View.GONE);
                }
            }, 0);

            loadDetail(0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pull-to-refresh handler; restarts from offset 0 so the callback replaces the entries instead
     * of appending.
     */
    private void reloadDetail() {
        loadDetail(0);
    }


    /******************* MessageDialog.Listener methods *************************/

    @Override
    public void onPopupResult(int id, int buttonId) {
        // Id 100 comes from an empty detail result and closes the detail view through
        // onBackPressed; id 101 comes from an empty summary result and ends the activity. Other
        // ids are ignored.
        switch (id) {
            case 100:
                onBackPressed();
                break;

            case 101:
                finish();
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // With the detail view open, back makes the summary list visible beneath it, slides the
        // detail layout out and stops there instead of leaving the screen.
        if (detailList != null) {
            summaryList.setVisibility(View.VISIBLE);

            AnimUtils.animateOut(refreshLayout, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    FrameLayout content = (FrameLayout) findViewById(R.id.content);
                    // Removing the layout, showing the info button again and clearing detailList
                    // wait for the end of the slide-out, so the detail list stays on screen while
                    // it animates.
                    content.removeView(refreshLayout);
                    AnimUtils.showView(findViewById(R.id.info), null, 0, 300);
                    detailList = null;
                }
            }, 0);

            return;
        }

        super.onBackPressed();
        overridePendingTransition(R.anim.no_change, R.anim.slide_down);
    }

    /**
     * Adds the dialog through a fragment transaction tagged "popup"; any exception from the
     * transaction is logged rather than passed to the caller.
     */
    private void showPopup(DialogFragment popup) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(popup, "popup");
            transaction.commit();
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }


    /**
     * Requests a page of detail scores starting at offset; offset 0 replaces entries and any other
     * offset appends to them, which is why Show more passes entries.size().
     */
    private void loadDetail(final int offset) {
        // The spinner shows until the callback runs, which turns it off whether or not entries
        // arrived.
        refreshLayout.setRefreshing(true);

        LeaderboardDetailRequest request = new LeaderboardDetailRequest(gameKey, period, statId, offset, new ResponseCallback() {
            @Override
            public void onResponse(Response response, int status) {
                refreshLayout.setRefreshing(false);
                LeaderboardDetailRequest req = (LeaderboardDetailRequest)response;
                // Example: with 25 entries shown, Show more asks for offset 25 and the new scores
                // are appended after those 25; a refresh or period change asks for 0 and starts
                // over.
                if (offset == 0) {
                    entries.clear();
                }
                req.addEntriesTo(entries);

                // An empty list after adding, such as a first page with no scores, shows popup id
                // 100, which closes the detail view when answered.
                if (entries.size() == 0) {
                    MessageDialog popup = MessageDialog.newInstance(100);
                    Bundle bundle = popup.getArguments();
                    if (bundle != null) {
                        bundle.putString("message", getString(R.string.leaderboards_warning));
                        bundle.putInt("height", AppUtils.dpToPx(220));
                        showPopup(popup);
                    }
                }
                else {
                    detailAdapter.refresh();
                }
            }
        });
        new Thread(request).start();
    }

    @Override
    protected String getScreenName() {
        return "LeaderboardsActivity";
    }


    /******************* List adapters and rows ************************/


    private class SummaryAdapter extends RowAdapter {

        @Override
        public String getName() {
            return "LbListAdapter";
        }


        SummaryAdapter() {
            refresh();
        }


        /**
         * Rebuilds all rows from summaries: a header first, then one SummaryRow per summary, so
         * each statistic sits at its index plus one. The header carries the first summary, or null
         * when there are none.
         */
        @Override
        public void refresh() {
            clearRows();

            int count = summaries.size();

            if (count > 0) {
                rows.add(new SummaryHeaderRow(summaries.get(0)));
            }
            else {
                rows.add(new SummaryHeaderRow(null));
            }

            for (int i = 0; i < count; i++) {
                rows.add(new SummaryRow(summaries.get(i)));
            }

            notifyDataSetChanged();
        }


        /**
         * Each row builds its own view from the recycled one; the fallback to the base view
         * applies only to items that are not Row objects.
         */
        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            Object obj = getItem(position);
            if (obj instanceof Row) {
                return ((Row)obj).createView(convert, parent);
            }

            return super.getView(position, convert, parent);
        }

    }


    /**
     * Header of the summary list showing the game name and, when a summary exists, its
     * last-updated time.
     */
    private class SummaryHeaderRow implements Row {

        LeaderboardSummary entry;

        SummaryHeaderRow(LeaderboardSummary entry) {
            this.entry = entry;
        }


        @Override
        public View createView(View view, ViewGroup vg) {
            // A recycled view is reused only if its id marks it as this header layout; otherwise a
            // fresh one is inflated and tagged with that id.
            if (view == null || view.getId() != R.id.view_lb_header) {
                LayoutInflater inflater = LayoutInflater.from(getBaseContext());
                view = inflater.inflate(R.layout.view_lb_list_header, null);
                view.setId(R.id.view_lb_header);
            }

            try {
                TextView gamename = (TextView) view.findViewById(R.id.gamename);
                gamename.setText(GameInfo.getGameName(gameId));

                // With a null entry the updated text is left as the layout or recycled view had
                // it.
                if (entry != null) {
                    SimpleDateFormat dateFmt = new SimpleDateFormat("MMM dd, yyyy");
                    SimpleDateFormat timeFmt = new SimpleDateFormat("h:mm aa");
                    // The stored time is multiplied by 1000 to turn seconds into the milliseconds
                    // Date expects; the long literal keeps the product in long arithmetic.
                    Date date = new Date(entry.getUpdatedTime() * 1000L);
                    TextView updated = (TextView) view.findViewById(R.id.updated);
                    // The {date} and {time} placeholders in the localized string are replaced by
                    // the formatted date and time.
                    updated.setText(getString(R.string.lb_last_updated).replace("{date}", dateFmt.format(date)).replace("{time}", timeFmt.format(date)));
                }

            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }


            return view;
        }
    }


    /**
     * One statistic in the summary list: icon, name, and the player's rank and value for today,
     * this week and all time.
     */
    private class SummaryRow implements Row {

        LeaderboardSummary entry;

        SummaryRow(LeaderboardSummary entry) {
            this.entry = entry;
        }

        /**
         * getName and getStatId let the click handler read the row's statistic; their
         * JSONException comes from the entry getters.
         */
        String getName() throws JSONException {
            return entry.getName();
        }

        int getStatId() throws JSONException {
            return entry.getStatId();
        }


        @Override
        public View createView(View view, ViewGroup vg) {
            if (view == null || view.getId() != R.id.view_lb_item) {
                LayoutInflater inflater = LayoutInflater.from(getBaseContext());
                view = inflater.inflate(R.layout.view_lb_list_item, null);
                view.setId(R.id.view_lb_item);
            }

            try {
                ImageView icon = (ImageView) view.findViewById(R.id.icon);

                // Known stat ids choose an icon, with 1006 and 1007 sharing one; any other id
                // leaves the icon unchanged.
                switch (entry.getStatId()) {
                    case 1001:
                        icon.setImageResource(R.drawable.lb_mostwins);
                        break;

                    case 1002:
                        icon.setImageResource(R.drawable.lb_mostwinswithoutundo);
                        break;

                    case 1003:
                        icon.setImageResource(R.drawable.lb_fewestwinningmoves);
                        break;

                    case 1004:
                        icon.setImageResource(R.drawable.lb_shortestwinningtime);
                        break;

                    case 1005:
                        icon.setImageResource(R.drawable.lb_longestwinningstreak);
                        break;

                    case 1006:
                    case 1007:
                        icon.setImageResource(R.drawable.lb_highestrunningscore);
                        break;
                }

                TextView name = (TextView)view.findViewById(R.id.name);
                name.setText(entry.getName());

                TextView today = (TextView)view.findViewById(R.id.today);
                // A rank of Integer.MAX_VALUE marks the player as unranked for that period, which
                // shows a fixed string instead of the rank and value.
                if (entry.getTodayRank() == Integer.MAX_VALUE) {
                    today.setText(R.string.lb_not_ranked_today);
                }
                else {
                    // "%,d" groups digits by the default locale, so rank 1234 and value 56789 fill
                    // {rank} and {value} as 1,234 and 56,789 in an English locale.
                    today.setText(getString(R.string.lb_ranked_today).replace("{rank}", String.format("%,d", entry.getTodayRank())).replace("{value}", String.format("%,d", entry.getTodayValue())));
                }

                TextView week = (TextView)view.findViewById(R.id.thisweek);
                if (entry.getWeekRank() == Integer.MAX_VALUE) {
                    week.setText(R.string.lb_not_ranked_thisweek);
                }
                else {
                    week.setText(getString(R.string.lb_ranked_thisweek).replace("{rank}", String.format("%,d", entry.getWeekRank())).replace("{value}", String.format("%,d", entry.getWeekValue())));
                }

                TextView all = (TextView)view.findViewById(R.id.alltime);
                if (entry.getAllTimeRank() == Integer.MAX_VALUE) {
                    all.setText(R.string.lb_not_ranked_alltime);
                }
                else {
                    all.setText(getString(R.string.lb_ranked_alltime).replace("{rank}", String.format("%,d", entry.getAllTimeRank())).replace("{value}", String.format("%,d", entry.getAllTimeValue())));
                }


            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }


            return view;
        }
    }


    /**
     * Detail list adapter: a header with the period filter, one row per score, then a Show more
     * row at the end.
     */
    private class DetailAdapter extends RowAdapter {

        @Override
        public String getName() {
            return "LeaderboardAdapter";
        }

        DetailAdapter() {
            refresh();
        }


        /**
         * Rebuilds rows from entries; with no entries there are still two rows, the header and
         * Show more.
         */
        @Override
        public void refresh() {
            clearRows();

            int count = entries.size();
            rows.add(new DetailHeaderRow());

            for (int i = 0; i < count; i++) {
                rows.add(new DetailRow(entries.get(i)));
            }

            rows.add(new ShowMoreRow());

            notifyDataSetChanged();
        }


        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            Object obj = getItem(position);
            if (obj instanceof Row) {
                return ((Row)obj).createView(convert, parent);
            }

            return super.getView(position, convert, parent);
        }

    }

    /**
     * Header of the detail list with the game name, the statistic name and a radio group for the
     * period.
     */
    private class DetailHeaderRow implements Row {

        @Override
        public View createView(View view, ViewGroup vg) {
            // The radio group listener and the initial checked button are set up only when the
            // view is inflated; a reused header keeps the listener it got then.
            if (view == null || view.getId() != R.id.view_lb_header) {
                LayoutInflater inflater = LayoutInflater.from(getBaseContext());
                view = inflater.inflate(R.layout.view_lb_detail_header, null);
                view.setId(R.id.view_lb_header);

                RadioButton alltime = (RadioButton)view.findViewById(R.id.alltime);
                RadioButton thisweek = (RadioButton)view.findViewById(R.id.thisweek);
                RadioButton today = (RadioButton)view.findViewById(R.id.today);

                alltime.setTextColor(getResources().getColor(R.color.quabetra_gold));
                thisweek.setTextColor(getResources().getColor(R.color.quabetra_gold));
                today.setTextColor(getResources().getColor(R.color.quabetra_gold));

                RadioGroup group = (RadioGroup) view.findViewById(R.id.list_button_group);
                group.setOnCheckedChangeListener((rg, id) -> onFilterChanged(alltime, thisweek, today, rg, id));

                // Checking the button for the current period fires onFilterChanged, which colors
                // that button; since the period is unchanged, no reload starts.
                switch (period) {
                    case "alltime":
                        group.check(R.id.alltime);
                        break;

                    case "week":
                        group.check(R.id.thisweek);
                        break;

                    case "today":
                        group.check(R.id.today);
                        break;
                }

            }

            // Game and statistic names are set on every call, for both new and reused views.
            TextView gamename = (TextView)view.findViewById(R.id.gamename);
            gamename.setText(GameInfo.getGameName(gameId));

            TextView statname = (TextView)view.findViewById(R.id.statname);
            statname.setText(statName);


            return view;
        }


        /**
         * Resets all three buttons to gold, colors the checked one maroon, records its period, and
         * reloads from offset 0 only if the period actually changed.
         */
        private void onFilterChanged(RadioButton alltime, RadioButton thisweek, RadioButton today, RadioGroup group, int id) {
            alltime.setTextColor(getResources().getColor(R.color.quabetra_gold));
            thisweek.setTextColor(getResources().getColor(R.color.quabetra_gold));
            today.setTextColor(getResources().getColor(R.color.quabetra_gold));

            boolean different = false;

            switch (id) {
                case R.id.alltime:
                    different = !period.equals("alltime");
                    period = "alltime";
                    alltime.setTextColor(getResources().getColor(R.color.maroon));
                    break;

                case R.id.thisweek:
                    different = !period.equals("week");
                    period = "week";
                    thisweek.setTextColor(getResources().getColor(R.color.maroon));
                    break;

                case R.id.today:
                    different = !period.equals("today");
                    period = "today";
                    today.setTextColor(getResources().getColor(R.color.maroon));
                    break;
            }

            // Example: switching from "alltime" to "week" sets different to true and reloads;
            // checking "alltime" again while it is current does not.
            if (different) {
                loadDetail(0);
            }
        }

    }

    /**
     * One ranked score: name, rank, value and the time it was recorded.
     */
    private class DetailRow implements Row {

        LeaderboardEntry score;

        DetailRow(LeaderboardEntry score) {
            this.score = score;
        }



        @Override
        public View createView(View view, ViewGroup vg) {
            if (view == null || view.getId() != R.id.view_lb_item) {
                LayoutInflater inflater = LayoutInflater.from(getBaseContext());
                view = inflater.inflate(R.layout.view_lb_detail_item, null);
                view.setId(R.id.view_lb_item);
            }

            try {
                TextView name = (TextView) view.findViewById(R.id.name);
                name.setText(score.getName());

                TextView rank = (TextView)view.findViewById(R.id.rank);
                rank.setText(String.format("%,d", score.getRank()));

                TextView value = (TextView)view.findViewById(R.id.value);
                value.setText(String.format("%,d", score.getValue()));

                SimpleDateFormat dateFmt = new SimpleDateFormat("MMM dd, yyyy");
                SimpleDateFormat timeFmt = new SimpleDateFormat("h:mm:ss aa");
                // Timestamp in seconds converted to milliseconds as in the summary header; the
                // time format here includes seconds.
                Date date = new Date(score.getTimestamp() * 1000L);

                TextView when = (TextView) view.findViewById(R.id.date);
                when.setText(getString(R.string.lb_user_item_date).replace("{date}", dateFmt.format(date)).replace("{time}", timeFmt.format(date)));
            }
             catch (Exception e) {
                 ErrorLogger.log(e);
            }

            return view;
        }

    }

    /**
     * Last row of the detail list; tapping it loads the next page.
     */
    private class ShowMoreRow implements Row {

        /**
         * The view is inflated once and returned on every call, ignoring the recycled view passed
         * in.
         */
        private View showMoreView;

        @Override
        public View createView(View view, ViewGroup vg) {
            if (showMoreView == null) {
                LayoutInflater inflater = LayoutInflater.from(getBaseContext());
                showMoreView = inflater.inflate(R.layout.view_lb_showmore, null);
            }

            // The click listener is set again on each call; it reads entries.size() only when
            // clicked.
            showMoreView.setOnClickListener(this::onShowMoreClicked);
           return showMoreView;
        }


        // loads the next page, starting after the entries already shown
        private void onShowMoreClicked(View view) {
            loadDetail(entries.size());
        }
    }

}

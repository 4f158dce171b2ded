/*
 * Shows a match list from MatchCache, a details pane for one match with a sortable player
 * leaderboard, a help pane, a how-it-works page and stored statistics. The two adapters build rows
 * from MatchItem, PlayerItem and load-more items, and sort them with static comparators that read
 * static sort fields, so changing a sort means updating a field and then resorting. Server
 * requests report back through onResponse, which stores players, reloads lists and stops swipe
 * spinners. Tapping a row sets selectedMatch and clears players, and the share handlers and
 * refreshPlayers rely on that state. onBackPressed closes the sliding panes from the top layer
 * down.
 */
package com.quabetra.solitaire.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.safedk.android.utils.Logger;
import com.quabetra.solitaire.AdapterItem;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.adapters.AbsBaseAdapter;
import com.quabetra.solitaire.data.MatchCache;
import com.quabetra.solitaire.data.MatchDetails;
import com.quabetra.solitaire.data.MatchPlayer;
import com.quabetra.solitaire.helper.AnimationUtils;
import com.quabetra.solitaire.helper.RunnableHelper;
import com.quabetra.solitaire.helper.ShareHelper;
import com.quabetra.solitaire.server.HttpRequestListener;
import com.quabetra.solitaire.server.MatchPlayMatchesPlayers;
import com.quabetra.solitaire.server.MatchPlayMatchesSummary;
import com.quabetra.solitaire.server.MatchPlayMyMatches;
import com.quabetra.solitaire.server.ServerBase;

import com.quabetra.solitaire.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * The activity for showing the summary of the latest player matches, as well as
 * the list of active matches waiting for new players to join.
 */
public class MatchBoardsActivity extends AbsBaseActivity implements HttpRequestListener {
	private final MatchesAdapter matchesAdapter = new MatchesAdapter();
	private final PlayersAdapter playersAdapter = new PlayersAdapter();
	/**
	 * Players of selectedMatch from the last successful players response. It is set to null when a
	 * new match is tapped, so reloadPlayers builds no player rows until that match's response
	 * arrives.
	 */
	private ArrayList players;
	/**
	 * Match shown in the details pane, and null until a row is tapped. refreshPlayers, the share
	 * handlers and PlayersLoadMoreItem read it, so they need the details pane to have been opened
	 * first.
	 */
	private MatchDetails selectedMatch;
	/**
	 * Id of a view to make visible when a result for request code 100 comes back in
	 * onActivityResult. Each share handler stores its own disabled view id here, and 0 means
	 * nothing is pending.
	 */
	private int pendingViewId = 0;
	/**
	 * Chooses the comparator MatchesAdapter uses: 0 for dealer name, 1 for decoded match name, 2
	 * for end time. It is static, so every instance shares it and it keeps its value after leaving
	 * the screen until onCreate resets it.
	 */
	private static int matchFilterMode = 2; // Date
	/**
	 * Direction for all three match comparators: 0 is ascending and 1 is descending. The
	 * comparators read it on each compare, so it must be set before resorting.
	 */
	private static int matchSortAscending = 1; // Descending
	/**
	 * Orders MatchItem rows by dealer user name, ignoring case, and swaps the operands when
	 * matchSortAscending is 1. Because of the cast, every element must be a MatchItem, which is
	 * why sortKeepingFooter takes the load-more row out first.
	 */
	private final static Comparator matchNameComparator = new Comparator() {
		@Override
		public int compare(Object lhs, Object rhs) {
			final MatchDetails match1 = ((MatchItem)lhs).getMatch();
			final MatchDetails match2 = ((MatchItem)rhs).getMatch();

			final String name1 = match1.dealerUserName;
			final String name2 = match2.dealerUserName;

			if (matchSortAscending == 0) {
				return name1.compareToIgnoreCase(name2);
			}
			else {
				return name2.compareToIgnoreCase(name1);
			}
		}
	};
	/**
	 * Same as the name comparator, but keyed on getDecodedName, the text shown as each row's
	 * title.
	 */
	private final static Comparator matchSubtitleComparator = new Comparator() {
		@Override
		public int compare(Object lhs, Object rhs) {
			final MatchDetails match1 = ((MatchItem)lhs).getMatch();
			final MatchDetails match2 = ((MatchItem)rhs).getMatch();

			final String name1 = match1.getDecodedName();
			final String name2 = match2.getDecodedName();

			if (matchSortAscending == 0) {
				return name1.compareToIgnoreCase(name2);
			}
			else {
				return name2.compareToIgnoreCase(name1);
			}
		}
	};
	/**
	 * Orders rows by getEndTimeMillis. With matchSortAscending at 1, end times 5000 and 9000
	 * compare as lhs 5000 < rhs 9000 and return 1, so the 9000 row sorts first and the
	 * latest-ending match is at the top.
	 */
	private final static Comparator matchTimeComparator = new Comparator() {
		@Override
		public int compare(Object lhs, Object rhs) {
			final MatchDetails match1 = ((MatchItem)lhs).getMatch();
			final MatchDetails match2 = ((MatchItem)rhs).getMatch();

			final long date1 = match1.getEndTimeMillis();
			final long date2 = match2.getEndTimeMillis();

			if (matchSortAscending == 0) {
				if (date1 < date2) {
					return -11;
				}
				if (date1 > date2) {
					return 1;
				}

				return 0;
			}
			else {
				if (date1 < date2) {
					return 1;
				}
				if (date1 > date2) {
					return -1;
				}

				return 0;
			}
		}
	};
	private static int playerFilterMode = 0; // 0 - rank, 1 - name, 2 - score
	private static int playerSortAscending = 0; // ascending
	/**
	 * Chooses the rank field playerRankComparator reads (0 overall, 1 time, 2 moves). Each new
	 * PlayerItem copies it as its sortMode, and reloadPlayers sets it from the checked player tab.
	 */
	private static int playerSortKey = 0; // overall ranking
	/**
	 * Compares the rank field selected by playerSortKey. Ascending puts the lower number first, so
	 * ranks 3 and 1 come out as 1 then 3, and descending reverses that.
	 */
	private final static Comparator playerRankComparator = new Comparator() {
		@Override
		public int compare(Object lhs, Object rhs) {
			int rank1;
			int rank2;
			
			if (getPlayerSortKey() == 0) {
				rank1 = ((PlayerItem)lhs).getPlayer().overallRank;
				rank2 = ((PlayerItem)rhs).getPlayer().overallRank;
			}
			else if (getPlayerSortKey() == 1) {
				rank1 = ((PlayerItem)lhs).getPlayer().timeRank;
				rank2 = ((PlayerItem)rhs).getPlayer().timeRank;
			}
			else {
				rank1 = ((PlayerItem)lhs).getPlayer().movesRank;
				rank2 = ((PlayerItem)rhs).getPlayer().movesRank;
			}
			
			if (getPlayerSortAscending() == 0) {
				if (rank1 < rank2) {
					return -1;
				}
				if (rank1 > rank2) {
					return 1;
				}
				
				return 0;
			}
			else {
				if (rank1 < rank2) {
					return 1;
				}
				if (rank1 > rank2) {
					return -1;
				}
				
				return 0;
			}
		}
	};
	/**
	 * Compares getSortValue, which is the best time or the fewest moves. The value 100000 marks a
	 * player with no value and is placed after everyone else in both directions: ascending 30,
	 * 100000, 20 sorts to 20, 30, 100000, and descending sorts to 30, 20, 100000.
	 */
	private final static Comparator playerScoreComparator = new Comparator() {
		@Override
		public int compare(Object lhs, Object rhs) {
			final int score1 = ((PlayerItem)lhs).getSortValue();
			final int score2 = ((PlayerItem)rhs).getSortValue();

			if (score1 == 100000 && score2 == 100000) {
				return 0;
			}
			if (score1 == 100000) {
				return 1;
			}
			if (score2 == 100000) {
				return -1;
			}

			if (playerSortAscending == 0) {
				if (score1 < score2) {
					return -1;
				}
				if (score1 > score2) {
					return 1;
				}

				return 0;
			}
			else {
				if (score1 < score2) {
					return 1;
				}
				if (score1 > score2) {
					return -1;
				}

				return 0;
			}
		}
	};
	/**
	 * Orders by player user name, ignoring case, and reverses the order when playerSortAscending
	 * is 1.
	 */
	private final static Comparator playerNameComparator = new Comparator() {
		@Override
		public int compare(Object lhs, Object rhs) {
			final MatchPlayer player1 = ((PlayerItem)lhs).getPlayer();
			final MatchPlayer player2 = ((PlayerItem)rhs).getPlayer();

			final String name1 = player1.userName;
			final String name2 = player2.userName;

			if (playerSortAscending == 0) {
				return name1.compareToIgnoreCase(name2);
			}
			else {
				return name2.compareToIgnoreCase(name1);
			}
		}
	};

	/**
	 * Opens the details pane for the tapped match row, acting only on views whose tag is a
	 * MatchDetails; MatchItem.createView sets that tag on every bind. State is updated before the
	 * pane slides in: selectedMatch is replaced, players is cleared, the header and buttons are
	 * switched and the summary is drawn from the row's data. The players request then refills the
	 * leaderboard.
	 */
	private final View.OnClickListener matchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag instanceof MatchDetails) {
				// Show the details of the tapped match
				selectedMatch = (MatchDetails)tag;

				// Clear players array
				players = null;

				// Update header
				final TextView title = (TextView)findViewById(R.id.title);
				title.setText(R.string.match_details_title);

				// Hide the create button
				findViewById(R.id.btn_create).setVisibility(View.GONE);

				// Put up help button
				findViewById(R.id.help_button).setVisibility(View.VISIBLE);

				// Ranks by default
				playerFilterMode = 0;
				playerSortAscending = 0;

				// Show the match summary
				showMatchSummary(MatchBoardsActivity.this, selectedMatch);

				// Slide the match details in
				final View matchDetails = findViewById(R.id.match_details);
				// Both animations run together over 300 ms. The details branch of onBackPressed
				// runs the mirror image to return to the boards.
				AnimationUtils.slideInFromRight(matchDetails, null, 300);
				final View boards = findViewById(R.id.boards);
				AnimationUtils.slideOutToLeft(boards, null, 300);

				final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.players_swipe_container);
				// onResponse stops this spinner when the players request finishes, whether it
				// succeeded or failed.
				swipeRefreshLayout.setRefreshing(true);

				// Requests from offset 0. onResponse stores the result in players, reloads the
				// leaderboard and redraws the summary from the match in the response.
				RunnableHelper.runSafely(new MatchPlayMatchesPlayers(selectedMatch.matchId, 0, MatchBoardsActivity.this));
			}
		}
	};
	/**
	 * Attached to each match row's start-play button. That button's tag is its MatchDetails, which
	 * startMatchDeal hands off.
	 */
	private final View.OnClickListener playerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startMatchDeal(v);
		}
	};

	public MatchBoardsActivity() {
		super();
	}

	/**
	 * These static accessors let the inner item and adapter classes reach this activity's fields
	 * and the shared static sort state.
	 */
	static MatchDetails getSelectedMatch(MatchBoardsActivity activity) {
		return activity.selectedMatch;
	}

	static int getMatchFilterMode() {
		return matchFilterMode;
	}

	static MatchesAdapter getMatchesAdapter(MatchBoardsActivity activity) {
		return activity.matchesAdapter;
	}

	static View.OnClickListener getMatchClickListener(MatchBoardsActivity activity) {
		return activity.matchClickListener;
	}

	static View.OnClickListener getPlayerClickListener(MatchBoardsActivity activity) {
		return activity.playerClickListener;
	}

	static PlayersAdapter getPlayersAdapter(MatchBoardsActivity activity) {
		return activity.playersAdapter;
	}

	static ArrayList getPlayers(MatchBoardsActivity activity) {
		return activity.players;
	}

	static void setSelectedMatch(MatchBoardsActivity activity, MatchDetails matchDetails) {
		activity.selectedMatch = matchDetails;
	}

	static void setPlayers(MatchBoardsActivity activity, ArrayList players) {
		activity.players = players;
	}

	static void showMatchSummary(MatchBoardsActivity activity, MatchDetails matchDetails) {
		activity.renderMatchSummary(matchDetails);
	}

	static Comparator getMatchNameComparator() {
		return matchNameComparator;
	}

	static Comparator getMatchSubtitleComparator() {
		return matchSubtitleComparator;
	}

	static Comparator getMatchTimeComparator() {
		return matchTimeComparator;
	}

	static Comparator getPlayerRankComparator() {
		return playerRankComparator;
	}

	static Comparator getPlayerScoreComparator() {
		return playerScoreComparator;
	}

	static Comparator getPlayerNameComparator() {
		return playerNameComparator;
	}

	static int getPlayerFilterMode() {
		return playerFilterMode;
	}

	static int getPlayerSortAscending() {
		return playerSortAscending;
	}

	static int getPlayerSortKey() {
		return playerSortKey;
	}

	static void setPlayerFilterMode(int mode) {
		playerFilterMode = mode;
	}

	static void setPlayerSortAscending(int ascending) {
		playerSortAscending = ascending;
	}

	static void setPlayerSortKey(int key) {
		playerSortKey = key;
	}

	/**
	 * Starts play of the match tagged on the clicked view. The MatchDetails is put in a broadcast
	 * under the play_match_deal action and the match-details key, and then this activity finishes.
	 * Views without a MatchDetails tag are ignored.
	 */
	private void startMatchDeal(View clickedView) {
		final Object tag = clickedView.getTag();
		if (tag instanceof MatchDetails) {
			final MatchDetails match = (MatchDetails)tag;

			final Intent intent = new Intent("com.quabetra.solitaire.play_match_deal");
			intent.putExtra("match-details", match);
			sendBroadcast(intent);

			finish();
		}
	}

	/**
	 * Handles a change of the match tab. The my_current and this_month tabs share one path: show
	 * the button footer and the list, set the header, and rebuild rows with reloadMatches, which
	 * reads the checked tab to decide whether to filter by dealer. Any other tab collapses the
	 * footer, hides the list and its hint, and uses the cache size to choose between the board
	 * view and the no-matches message.
	 */
	private void onMatchesTabChecked(final RadioButton myMatchesFilter, final RadioButton matchesFilter, final RadioButton endedMatchesFilter,
									 final View matchFooter,
									 final int footerHeight,
									 final TextView matchHeader,
									 final View matchesFooterSection,
									 final RadioGroup radioGroup, int id) {
		myMatchesFilter.setTextColor(getResources().getColor(R.color.tab_unselected));
		matchesFilter.setTextColor(getResources().getColor(R.color.tab_unselected));
		endedMatchesFilter.setTextColor(getResources().getColor(R.color.tab_unselected));

		if (id == R.id.match_filter_my_current) {
			myMatchesFilter.setTextColor(getResources().getColor(R.color.tab_selected));
			// The fade and grow run only when the footer is not already visible, so switching
			// between the first two tabs does not replay the animation.
			if (matchFooter.getVisibility() != View.VISIBLE) {
				AnimationUtils.fadeIn(matchFooter, null, 150);
				AnimationUtils.animateHeight(matchFooter, 0, footerHeight, null);
				findViewById(R.id.my_matches_swipe_container).setVisibility(View.VISIBLE);
				findViewById(R.id.players_swipe_contact).setVisibility(View.VISIBLE);
				findViewById(R.id.match_boards).setVisibility(View.GONE);
			}
			matchHeader.setText(R.string.header_my_matches);
			matchesFooterSection.setVisibility(View.VISIBLE);
			matchesAdapter.reloadMatches();
		}
		else if (id == R.id.match_filter_this_month) {
			matchesFilter.setTextColor(getResources().getColor(R.color.tab_selected));
			if (matchFooter.getVisibility() != View.VISIBLE) {
				AnimationUtils.fadeIn(matchFooter, null, 150);
				AnimationUtils.animateHeight(matchFooter, 0, footerHeight, null);
				findViewById(R.id.my_matches_swipe_container).setVisibility(View.VISIBLE);
				findViewById(R.id.players_swipe_contact).setVisibility(View.VISIBLE);
				findViewById(R.id.match_boards).setVisibility(View.GONE);
			}
			matchHeader.setText(R.string.header_month_matches);
			matchesFooterSection.setVisibility(View.VISIBLE);
			matchesAdapter.reloadMatches();
		}
		else {
			endedMatchesFilter.setTextColor(getResources().getColor(R.color.tab_selected));
			// The height goes from footerHeight to 0, and ViewHidingAnimatorListener sets the
			// footer to GONE at the end. That is what makes the visibility test above replay the
			// reveal next time.
			AnimationUtils.animateHeight(matchFooter, footerHeight, 0, new ViewHidingAnimatorListener(this, matchFooter));

			if (MatchCache.getInstance().size() == 0) {
				findViewById(R.id.no_matches_title).setVisibility(View.VISIBLE);
				findViewById(R.id.no_matches).setVisibility(View.VISIBLE);
				findViewById(R.id.match_boards).setVisibility(View.GONE);
			}
			else {
				findViewById(R.id.match_boards).setVisibility(View.VISIBLE);
				findViewById(R.id.no_matches_title).setVisibility(View.GONE);
				findViewById(R.id.no_matches).setVisibility(View.GONE);
			}
			findViewById(R.id.my_matches_swipe_container).setVisibility(View.GONE);
			findViewById(R.id.players_swipe_contact).setVisibility(View.GONE);
			matchesFooterSection.setVisibility(View.GONE);
		}
	}

	/**
	 * Sorts by end time. Picking it while another key is active selects descending, with the
	 * latest end time first and the sort_desc icon, and hides the other two icons. Tapping it
	 * again flips the direction and swaps the icon. In both cases the rows are resorted and the
	 * list is told to redraw.
	 */
	private void onMatchSortOption2Clicked(ImageView mine, ImageView icon, ImageView time, View v) {
		if (matchFilterMode != 2) {
			matchFilterMode = 2;
			matchSortAscending = 1;
			mine.setImageResource(R.drawable.sort_desc);
			mine.setVisibility(View.VISIBLE);
			icon.setVisibility(View.GONE);
			time.setVisibility(View.GONE);
		}
		else {
			matchSortAscending = matchSortAscending == 0 ? 1 : 0;
			if (matchSortAscending == 0) {
				mine.setImageResource(R.drawable.sort_asc);
			}
			else {
				mine.setImageResource(R.drawable.sort_desc);
			}
		}
		matchesAdapter.resortMatches(matchesAdapter);
		matchesAdapter.notifyDataSetChanged();
	}

	/**
	 * Sorts by decoded match name. A first tap selects ascending and a repeat tap toggles the
	 * direction.
	 */
	private void onMatchSortOption1Clicked(ImageView icon, ImageView mine, ImageView time, View v) {
		if (matchFilterMode != 1) {
			matchFilterMode = 1;
			matchSortAscending = 0;
			icon.setImageResource(R.drawable.sort_asc);
			icon.setVisibility(View.VISIBLE);
			mine.setVisibility(View.GONE);
			time.setVisibility(View.GONE);
		}
		else {
			matchSortAscending = matchSortAscending == 0 ? 1 : 0;
			if (matchSortAscending == 0) {
				icon.setImageResource(R.drawable.sort_asc);
			}
			else {
				icon.setImageResource(R.drawable.sort_desc);
			}
		}
		matchesAdapter.resortMatches(matchesAdapter);
		matchesAdapter.notifyDataSetChanged();
	}

	/**
	 * Sorts by dealer name, with the same rule: a first tap selects ascending and a repeat tap
	 * toggles.
	 */
	private void onMatchSortOption0Clicked(ImageView icon, ImageView mine, ImageView time, View v) {
		if (matchFilterMode != 0) {
			matchFilterMode = 0;
			matchSortAscending = 0;
			icon.setImageResource(R.drawable.sort_asc);
			icon.setVisibility(View.VISIBLE);
			mine.setVisibility(View.GONE);
			time.setVisibility(View.GONE);
		}
		else {
			matchSortAscending = matchSortAscending == 0 ? 1 : 0;
			if (matchSortAscending == 0) {
				icon.setImageResource(R.drawable.sort_asc);
			}
			else {
				icon.setImageResource(R.drawable.sort_desc);
			}
		}
		matchesAdapter.resortMatches(matchesAdapter);
		matchesAdapter.notifyDataSetChanged();
	}

	/**
	 * Sorts players by rank. The first tap selects it ascending and hides the other icons, and a
	 * repeat tap flips playerSortAscending. The leaderboard is resorted in place and keeps its
	 * load-more row last.
	 */
	private void onPlayerSortOption0Clicked(ImageView icon, ImageView other1, ImageView other2, View v) {
		if (playerFilterMode != 0) {
			playerFilterMode = 0;
			playerSortAscending = 0;
			icon.setImageResource(R.drawable.sort_asc);
			icon.setVisibility(View.VISIBLE);
			other1.setVisibility(View.GONE);
			other2.setVisibility(View.GONE);
		}
		else {
			playerSortAscending = playerSortAscending == 0 ? 1 : 0;
			if (playerSortAscending == 0) {
				icon.setImageResource(R.drawable.sort_asc);
			}
			else {
				icon.setImageResource(R.drawable.sort_desc);
			}
		}
		playersAdapter.resortPlayers(playersAdapter);
		playersAdapter.notifyDataSetChanged();
	}

	/**
	 * Sorts players by name with the same toggle rule. Mode 1 makes sortKeepingFooter use
	 * playerNameComparator.
	 */
	private void onPlayerSortOption1Clicked(ImageView icon, ImageView other1, ImageView other2, View v) {
		if (playerFilterMode != 1) {
			playerFilterMode = 1;
			playerSortAscending = 0;
			icon.setImageResource(R.drawable.sort_asc);
			icon.setVisibility(View.VISIBLE);
			other1.setVisibility(View.GONE);
			other2.setVisibility(View.GONE);
		}
		else {
			playerSortAscending = playerSortAscending == 0 ? 1 : 0;
			if (playerSortAscending == 0) {
				icon.setImageResource(R.drawable.sort_asc);
			}
			else {
				icon.setImageResource(R.drawable.sort_desc);
			}
		}
		playersAdapter.resortPlayers(playersAdapter);
		playersAdapter.notifyDataSetChanged();
	}

	/**
	 * Sorts players by score, which is mode 2 and uses playerScoreComparator; players marked
	 * 100000 stay last in either direction.
	 */
	private void onPlayerSortOption2Clicked(ImageView icon, ImageView other1, ImageView other2, View v) {
		if (playerFilterMode != 2) {
			playerFilterMode = 2;
			playerSortAscending = 0;
			icon.setImageResource(R.drawable.sort_asc);
			icon.setVisibility(View.VISIBLE);
			other1.setVisibility(View.GONE);
			other2.setVisibility(View.GONE);
		}
		else {
			playerSortAscending = playerSortAscending == 0 ? 1 : 0;
			if (playerSortAscending == 0) {
				icon.setImageResource(R.drawable.sort_asc);
			}
			else {
				icon.setImageResource(R.drawable.sort_desc);
			}
		}
		playersAdapter.resortPlayers(playersAdapter);
		playersAdapter.notifyDataSetChanged();
	}

	/**
	 * Handles a change of the leaderboard tab. Rank uses mode 0, while the time and moves tabs
	 * both use mode 2, the score comparator, and show a hint text. reloadPlayers then decides
	 * which score is compared by setting playerSortKey to 1 for time or 2 for moves from the
	 * checked button, so the mode and the key together pick the column.
	 */
	private void onPlayersTabChecked(final RadioButton rankFilter, final RadioButton timeFilter, final RadioButton movesFilter,
									 final ImageView playerSortIcon0,
									 final ImageView playerSortIcon1,
									 final ImageView playerSortIcon2,
									 final RadioGroup radioGroup, int id) {
		rankFilter.setTextColor(getResources().getColor(R.color.tab_unselected));
		timeFilter.setTextColor(getResources().getColor(R.color.tab_unselected));
		movesFilter.setTextColor(getResources().getColor(R.color.tab_unselected));

		if (id == R.id.player_filter_rank) {
			findViewById(R.id.no_players).setVisibility(View.GONE);
			rankFilter.setTextColor(getResources().getColor(R.color.tab_selected));
			playerFilterMode = 0;
			playerSortAscending = 0;
			playerSortIcon0.setImageResource(R.drawable.sort_asc);
			playerSortIcon0.setVisibility(View.VISIBLE);
			playerSortIcon1.setVisibility(View.GONE);
			playerSortIcon2.setVisibility(View.GONE);
		}
		else if (id == R.id.player_filter_my_current) {
			final TextView noPlayers = (TextView)findViewById(R.id.no_players);
			noPlayers.setText(R.string.no_players_time);
			noPlayers.setVisibility(View.VISIBLE);
			timeFilter.setTextColor(getResources().getColor(R.color.tab_selected));
			playerFilterMode = 2;
			playerSortAscending = 0;
			playerSortIcon2.setImageResource(R.drawable.sort_asc);
			playerSortIcon2.setVisibility(View.VISIBLE);
			playerSortIcon0.setVisibility(View.GONE);
			playerSortIcon1.setVisibility(View.GONE);
		}
		else {
			final TextView noPlayers = (TextView)findViewById(R.id.no_players);
			noPlayers.setText(R.string.no_players_moves);
			noPlayers.setVisibility(View.VISIBLE);
			movesFilter.setTextColor(getResources().getColor(R.color.tab_selected));
			playerFilterMode = 2;
			playerSortAscending = 0;
			playerSortIcon2.setImageResource(R.drawable.sort_asc);
			playerSortIcon2.setVisibility(View.VISIBLE);
			playerSortIcon0.setVisibility(View.GONE);
			playerSortIcon1.setVisibility(View.GONE);
		}
		// Rebuilds the rows from players with the new key, so each PlayerItem shows and sorts by
		// the matching value.
		playersAdapter.reloadPlayers();
	}

	/**
	 * Request 100 reveals the view saved in pendingViewId and then clears it. Request 200 is the
	 * create-match screen started by onCreateMatchClicked, and a RESULT_OK from it closes this
	 * activity too. Exceptions are logged rather than thrown.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == 100) {
				if (pendingViewId != 0) {
					findViewById(pendingViewId).setVisibility(View.VISIBLE);
					pendingViewId = 0;
				}
			}
			else if (requestCode == 200 && resultCode == RESULT_OK) {
				this.finish();
				return;
			}
		}
		catch (Exception e) {
			Debugging.logException(e);
		}
	}

	/**
	 * Closes one layer per press, starting from the top. The help pane or the how-it-works page
	 * returns to the details pane, the details pane returns to the boards, and the activity closes
	 * only when none of them is visible. The help and info checks come first because those panes
	 * cover the details pane.
	 */
	@Override
	public void onBackPressed() {
		final View helpMe = findViewById(R.id.help_me);
		if (helpMe.getVisibility() == View.VISIBLE) {
			// Update header
			final TextView title = (TextView)findViewById(R.id.title);
			title.setText(R.string.match_details_title);

			// Put up help button
			findViewById(R.id.help_button).setVisibility(View.VISIBLE);

			AnimationUtils.slideInFromLeft(findViewById(R.id.match_details), null, 300);
			AnimationUtils.slideOutToRight(helpMe, null, 300);
			return;
		}

		final View matchTable = findViewById(R.id.match_info);
		if (matchTable.getVisibility() == View.VISIBLE) {
			// Update header
			final TextView title = (TextView)findViewById(R.id.title);
			title.setText(R.string.match_details_title);

			// Put up help button
			findViewById(R.id.help_button).setVisibility(View.VISIBLE);

			AnimationUtils.slideInFromLeft(findViewById(R.id.match_details), null, 300);
			AnimationUtils.slideOutToRight(matchTable, null, 300);
			return;
		}

		final View details = findViewById(R.id.match_details);
		if (details.getVisibility() == View.VISIBLE) {
			// Cancel the details
			final TextView title = (TextView)findViewById(R.id.title);
			title.setText(R.string.match_boards_title);
			findViewById(R.id.btn_create).setVisibility(View.VISIBLE);
			findViewById(R.id.help_button).setVisibility(View.GONE);

			AnimationUtils.slideInFromLeft(findViewById(R.id.boards), null, 300);
			AnimationUtils.slideOutToRight(details, null, 300);
			return;
		}

		// Leaving the screen plays the slide pair opposite to the one set in onCreate.
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the layout cannot be inflated, the error is logged, a toast is shown and the activity
		// finishes before any view lookups, which would otherwise find nothing.
		try {
			setContentView(R.layout.activity_match_boards);
		}
		catch (Exception e) {
			Debugging.logException(e);
			Toast.makeText(this, R.string.screen_failed, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

		final RadioButton myMatchesFilter = (RadioButton)findViewById(R.id.match_filter_my_current);
		final RadioButton matchesFilter = (RadioButton)findViewById(R.id.match_filter_this_month);
		final RadioButton endedMatchesFilter = (RadioButton)findViewById(R.id.match_filter_other);
		final RadioButton rankFilter = (RadioButton)findViewById(R.id.player_filter_rank);
		final RadioButton timeFilter = (RadioButton)findViewById(R.id.player_filter_my_current);
		final RadioButton movesFilter = (RadioButton)findViewById(R.id.player_filter_other);
		final View matchFooter = findViewById(R.id.match_buttons);
		final View matchesFooterSection = findViewById(R.id.match_footer);
		final TextView matchHeader = (TextView)findViewById(R.id.match_rank);
		// Footer height in pixels. animateHeight uses it as the target when expanding the footer
		// and as the start when collapsing it.
		final int footerHeight = Utils.dpToPixels(24.0);
		final ImageView matchSortIcon0 = (ImageView)findViewById(R.id.match_sort_icon0);
		final ImageView matchSortIcon1 = (ImageView)findViewById(R.id.match_sort_icon1);
		final ImageView matchSortIcon2 = (ImageView)findViewById(R.id.match_sort_icon2);

		final ImageView playerSortIcon0 = (ImageView)findViewById(R.id.player_sort_icon0);
		final ImageView playerSortIcon1 = (ImageView)findViewById(R.id.player_sort_icon1);
		final ImageView playerSortIcon2 = (ImageView)findViewById(R.id.player_sort_icon2);

		// The static match sort state is reset to end time, descending, on every creation, because
		// otherwise the static values would carry over from an earlier visit.
		matchFilterMode = 2;
		matchSortAscending = 1;

		// Each handler gets its own icon first and the other two after it, so the clicked option's
		// icon is shown and the rest are hidden.
		findViewById(R.id.match_sort_option0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMatchSortOption0Clicked(matchSortIcon0, matchSortIcon1, matchSortIcon2, v);
			}
		});
		findViewById(R.id.match_sort_option1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMatchSortOption1Clicked(matchSortIcon1, matchSortIcon0, matchSortIcon2, v);
			}
		});
		findViewById(R.id.match_sort_option2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMatchSortOption2Clicked(matchSortIcon2, matchSortIcon0, matchSortIcon1, v);
			}
		});
		findViewById(R.id.player_sort_option0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPlayerSortOption0Clicked(playerSortIcon0, playerSortIcon1, playerSortIcon2, v);
			}
		});
		findViewById(R.id.player_sort_option1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPlayerSortOption1Clicked(playerSortIcon1, playerSortIcon0, playerSortIcon2, v);
			}
		});
		findViewById(R.id.player_sort_option2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPlayerSortOption2Clicked(playerSortIcon2, playerSortIcon0, playerSortIcon1, v);
			}
		});

		// Initialize my match list
		final ListView playList = (ListView)findViewById(R.id.my_matches);
		// With a transparent cache hint, no dividers and no background, the row layouts alone set
		// the list's look.
		playList.setCacheColorHint(0);
		playList.setDividerHeight(0);
		playList.setBackground(null);
		playList.setAdapter(matchesAdapter);

		// Initialize player list
		final ListView leaderboardList = (ListView)findViewById(R.id.players);
		leaderboardList.setCacheColorHint(0);
		leaderboardList.setDividerHeight(0);
		leaderboardList.setBackground(null);
		leaderboardList.setAdapter(playersAdapter);

		final RadioGroup matchesListFilter = (RadioGroup)findViewById(R.id.match_filter);
		// The listener is set before check() so that selecting the first tab goes through
		// onMatchesTabChecked and loads the list.
		matchesListFilter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				onMatchesTabChecked(myMatchesFilter, matchesFilter, endedMatchesFilter, matchFooter, footerHeight, matchHeader, matchesFooterSection, radioGroup, id);
			}
		});
		matchesListFilter.check(R.id.match_filter_my_current);

		final RadioGroup playerListFilter = (RadioGroup)findViewById(R.id.player_filter);
		playerListFilter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				onPlayersTabChecked(rankFilter, timeFilter, movesFilter, playerSortIcon0, playerSortIcon1, playerSortIcon2, radioGroup, id);
			}
		});
		// Selecting the rank tab sets the player sort state and the leaderboard through
		// onPlayersTabChecked.
		playerListFilter.check(R.id.player_filter_rank);

		// Setup match buttons
		findViewById(R.id.btn_create).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCreateMatchClicked(v);
			}
		});
		findViewById(R.id.btn_how_it_works).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMatchInfo(v);
			}
		});

		// If they don't have Facebook, hide that button
		if ( ! ShareHelper.hasFacebookApp(this)) {
			findViewById(R.id.share_facebook).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.share_facebook).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onShareOption1Clicked(v);
				}
			});
		}

		findViewById(R.id.share_with).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShareOption2Clicked(v);
			}
		});
		findViewById(R.id.share_twitter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShareOption3Clicked(v);
			}
		});
		findViewById(R.id.share_email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShareOption4Clicked(v);
			}
		});
		findViewById(R.id.share_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShareOption5Clicked(v);
			}
		});
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackButtonClicked(v);
			}
		});
		findViewById(R.id.help_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onHelpClicked(v);
			}
		});

		// Let swiping refresh the lists
		final SwipeRefreshLayout myMatchesSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.my_matches_swipe_container);
		myMatchesSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshMyMatches();
			}
		});

		final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.players_swipe_container);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshPlayers();
			}
		});

		// Download the match summary and my matches from network
		if ( ! Utils.isNullOrEmpty(Utils.getUserId())) {
			swipeRefreshLayout.setRefreshing(true);
			RunnableHelper.runSafely(new MatchPlayMatchesSummary(this));
			refreshMyMatches();
		}

		final TextView swipeDownContact = (TextView)findViewById(R.id.players_swipe_contact);
		final SpannableStringBuilder ssb = new SpannableStringBuilder();
		final String allText = getString(R.string.swipe_hint);
		ssb.append(allText);
		
		// The swipe hint text contains a "#" placeholder, and the single character at its first
		// occurrence is covered by the tick drawable, aligned on the baseline.
		final String text1 = "#";
		final int start1 = allText.indexOf(text1);
		final ImageSpan tick = new ImageSpan(this, R.drawable.tick, ImageSpan.ALIGN_BASELINE);
		ssb.setSpan(tick, start1, start1 + 1, 0);
		swipeDownContact.setText(ssb);
	}

	/**
	 * Rebuilds the match rows from MatchCache each time the screen comes back, and logs any
	 * failure.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		try {
			matchesAdapter.reloadMatches();
		}
		catch (Exception e) {
			Debugging.logException(e);
		}
	}

	/**
	 * Pull-to-refresh for the leaderboard requests the selected match's players again from offset
	 * 0. It relies on selectedMatch having been set by matchClickListener, and onResponse stops
	 * the spinner.
	 */
	private void refreshPlayers() {
		RunnableHelper.runSafely(new MatchPlayMatchesPlayers(selectedMatch.matchId, 0, this));
	}

	/**
	 * The requests here report both success and failure through onResponse, which checks isError() to
	 * tell them apart.
	 */
	@Override
	public void onStarted(ServerBase response) {
		// Can ignore for now
	}

	/**
	 * Requests the user's matches from offset 0. onResponse stops the my-matches spinner and, on
	 * success, reloads from MatchCache.
	 */
	private void refreshMyMatches() {
		RunnableHelper.runSafely(new MatchPlayMyMatches(0, MatchBoardsActivity.this));
	}

	private void onBackButtonClicked(View backButton) {
		onBackPressed();
	}
	
	/**
	 * Slides the help pane over the details pane and hides the help button. onBackPressed checks
	 * help_me first to undo this.
	 */
	private void onHelpClicked(View v) {
		// Update header
		final TextView title = (TextView)findViewById(R.id.title);
		title.setText(R.string.invite_title);

		// Hide the help button
		findViewById(R.id.help_button).setVisibility(View.GONE);

		AnimationUtils.slideInFromRight(findViewById(R.id.help_me), null, 300);
		AnimationUtils.slideOutToLeft(findViewById(R.id.match_details), null, 300);
	}

	/**
	 * Request code 200 lets onActivityResult close this screen when the create screen returns
	 * RESULT_OK.
	 */
	private void onCreateMatchClicked(View createButton) {
		final Intent intent = new Intent(MatchBoardsActivity.this, CreateMatchActivity.class);
		startActivityForResultSafely(this, intent, 200);
	}

	/**
	 * Each share handler sends selectedMatch through ShareHelper and records its matching disabled
	 * view, which onActivityResult reveals when request 100 returns.
	 */
	private void onShareOption2Clicked(View button) {
		ShareHelper.shareMatchBySms(selectedMatch, this);
		pendingViewId = R.id.share_with_disabled;
	}

	private void onShareOption5Clicked(View button) {
		ShareHelper.shareMatchAsText(selectedMatch, this);
		pendingViewId = R.id.share_text_disabled;
	}

	private void onShareOption4Clicked(View button) {
		ShareHelper.shareMatchAsHtmlEmail(selectedMatch, this);
		pendingViewId = R.id.share_email_disabled;
	}

	private void onShareOption3Clicked(View button) {
		ShareHelper.shareMatchOnTwitter(selectedMatch, this);
		pendingViewId = R.id.share_twitter_disabled;
	}

	private void onShareOption1Clicked(View button) {
		ShareHelper.shareMatchOnFacebook(selectedMatch, this);
		pendingViewId = R.id.share_facebook_disabled;
	}

	/**
	 * Loads the how-it-works HTML from assets into the WebView and then slides it over the details
	 * pane. A read or load failure is only logged, so the page still slides in.
	 */
	private void showMatchInfo(View button) {
		// Update header
		final TextView title = (TextView)findViewById(R.id.title);
		title.setText(R.string.match_how_title);

		// Hide the help button
		findViewById(R.id.help_button).setVisibility(View.GONE);

		final View matchTable = findViewById(R.id.match_info);

		try {
			final String helpHtml = Utils.readStreamAsString(QuabetraApp.getAppContext().getAssets().open("html/match_info/MatchInfo.html"));
			final WebView details = (WebView)matchTable.findViewById(R.id.match_info_html);
			// The base and history URLs are empty, and the text is passed as text/html in UTF-8.
			details.loadDataWithBaseURL("", helpHtml, "text/html", "UTF-8", "");
			// A fully transparent color lets the pane's own background show behind the page.
			details.setBackgroundColor(Color.parseColor("#00000000"));
		}
		catch (Exception e) {
			Debugging.logException(e);
		}

		AnimationUtils.slideOutToLeft(findViewById(R.id.match_details), null, 300);
		AnimationUtils.slideInFromRight(matchTable, null, 300);
	}

	/**
	 * Dispatches by request class and returns after the first class that matches. Nothing runs
	 * once the activity is finishing, so a late response does not touch a closing screen, and
	 * exceptions are logged.
	 */
	@Override
	public void onResponse(ServerBase failedRequest, int errorCode) {
		if ( ! isFinishing()) {
			try {
				if (failedRequest instanceof MatchPlayMatchesPlayers) {
					final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.players_swipe_container);
					// The spinner is stopped before the isError test so that a failed request also
					// clears it. On failure the old players and rows stay.
					swipeRefreshLayout.setRefreshing(false);
					if ( ! failedRequest.isError()) {
						// Store the players and refresh the list
						players = ((MatchPlayMatchesPlayers)failedRequest).getPlayers();
						playersAdapter.reloadPlayers();
						// The summary is redrawn from the match in the response, so its counts
						// agree with the player data just loaded.
						renderMatchSummary(((MatchPlayMatchesPlayers)failedRequest).getMatch());
					}
					return;
				}
				if (failedRequest instanceof MatchPlayMyMatches) {
					final SwipeRefreshLayout myMatchesSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.my_matches_swipe_container);
					myMatchesSwipeRefreshLayout.setRefreshing(false);
					if ( ! failedRequest.isError()) {
						matchesAdapter.reloadMatches();
					}
					return;
				}
				// This branch does not check isError; it redraws the statistics from stored
				// preferences.
				if (failedRequest instanceof MatchPlayMatchesSummary) {
					// Score summary
					showStatistics();
					return;
				}
			}
			catch (Exception e) {
				Debugging.logException(e);
			}
		}
	}

	@Override
	protected String getLogTag() {
		return "MatchBoardsActivity";
	}

	/**
	 * Fills the details pane from one MatchDetails. The fields are set in order inside one try, so
	 * a failure such as a date that does not parse leaves the later fields as they were and is
	 * only logged.
	 */
	private void renderMatchSummary(MatchDetails matchDetails) {
		try {
			final View matchDetailsTable = findViewById(R.id.match_details);
			((TextView)matchDetailsTable.findViewById(R.id.host_user_name)).setText(matchDetails.dealerUserName);
			((TextView)matchDetailsTable.findViewById(R.id.match_game)).setText(matchDetails.getDecodedName());
			((TextView)matchDetailsTable.findViewById(R.id.match_game_time)).setText(Integer.toString(matchDetails.matchGameTime));
			((TextView)matchDetailsTable.findViewById(R.id.player_count)).setText(matchDetails.players + " total/" + matchDetails.winners + " winners");
			((TextView)matchDetailsTable.findViewById(R.id.hand_count)).setText(Integer.toString(matchDetails.hands));
			// A moves count of 0 leaves the winning-moves field unchanged.
			if (matchDetails.matchMoves != 0) {
				((TextView)matchDetailsTable.findViewById(R.id.winning_move_count)).setText(Integer.toString(matchDetails.matchMoves));
			}
			// Dates are expected as year-month-day, T, hour:minute:second and then a numeric zone
			// offset such as +0000. They are shown as abbreviated month, day, 12-hour time and
			// AM/PM in the default time zone.
			final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			final DateFormat newDf = new SimpleDateFormat("MMM dd hh:mm aa");
			Date date = df.parse(matchDetails.createDate);
			((TextView)matchDetailsTable.findViewById(R.id.match_create_date)).setText(newDf.format(date));
			date = df.parse(matchDetails.endDate);
			((TextView)matchDetailsTable.findViewById(R.id.match_end_date)).setText(newDf.format(date));
		}
		catch (Exception e) {
			Debugging.logException(e);
		}
	}

	/**
	 * Fills text blocks whose lines are separated by newlines, using preferences. Keys containing
	 * My give the first block, the overall keys give the third, and the second is overall minus
	 * My. A percentage line is added only when the played count is above 0, which also avoids
	 * dividing by zero.
	 */
	private void showStatistics() {
		final int gamesCurrent = Utils.getIntPreference("totalMatchesPlayed", 0);
		final int gamesCurrentWins = Utils.getIntPreference("totalMatchesWon", 0);
		final int gamesLongTerm = Utils.getIntPreference("totalMyMatchesPlayed", 0);
		final int gamesLongTermWins = Utils.getIntPreference("totalMyMatchesWon", 0);

		final StringBuilder sb1 = new StringBuilder();
		sb1.append(gamesLongTerm);
		sb1.append("\n");
		sb1.append(gamesLongTermWins); final int percent1;
		sb1.append("\n");
		if (gamesLongTerm > 0) {
			// Wins times 100 are divided as a float and then rounded: 7 wins of 9 games gives 700
			// / 9 = 77.8, which is shown as 78%.
			percent1 = Math.round(100 * gamesLongTermWins / (float)gamesLongTerm);
			sb1.append(percent1);
			sb1.append("%");
		}
		else {
			sb1.append("");
		}
		((TextView)findViewById(R.id.match_details_me)).setText(sb1);

		// The middle block is derived rather than stored: 12 overall games with 9 under the My
		// keys gives 3.
		final int gamesOtherUsersLongTerm = gamesCurrent - gamesLongTerm;
		final int gamesOtherUsersLongTermWins = gamesCurrentWins - gamesLongTermWins;

		final StringBuilder sb2 = new StringBuilder();
		sb2.append(gamesOtherUsersLongTerm);
		sb2.append("\n");
		sb2.append(gamesOtherUsersLongTermWins); final int percent2;
		sb2.append("\n");
		if (gamesOtherUsersLongTerm > 0) {
			percent2 = Math.round(100 * gamesOtherUsersLongTermWins / (float)gamesOtherUsersLongTerm);
			sb2.append(percent2);
			sb2.append("%");
		}
		else {
			sb2.append("");
		}
		((TextView)findViewById(R.id.match_details_others)).setText(sb2);

		final StringBuilder sb3 = new StringBuilder();
		sb3.append(gamesCurrent);
		sb3.append("\n");
		sb3.append(gamesCurrentWins); final int percent3;
		sb3.append("\n");
		if (gamesCurrent > 0) {
			percent3 = Math.round(100 * gamesCurrentWins / (float)gamesCurrent);
			sb3.append(percent3);
			sb3.append("%");
		}
		else {
			sb3.append("");
		}
		((TextView)findViewById(R.id.match_details_global)).setText(sb3);

		// The moves and time totals use the same three-way split, with no percentages.
		final int sumOfShortestMovesCount = Utils.getIntPreference("totalMovesRank", 0);
		final int sumOfFastestTimesCount = Utils.getIntPreference("totalTimeRank", 0);
		final int sumOfMyShortestMovesCount = Utils.getIntPreference("totalMyMatchesMovesRank", 0);
		final int sumOfMyFastestTimesCount = Utils.getIntPreference("totalMyMatchesTimeRank", 0);

		final StringBuilder sb4 = new StringBuilder();
		sb4.append(sumOfMyShortestMovesCount);
		sb4.append("\n");
		sb4.append(sumOfMyFastestTimesCount);
		((TextView)findViewById(R.id.match_details_my_current)).setText(sb4);

		final StringBuilder sb5 = new StringBuilder();
		sb5.append(sumOfShortestMovesCount - sumOfMyShortestMovesCount);
		sb5.append("\n");
		sb5.append(sumOfFastestTimesCount - sumOfMyFastestTimesCount);
		((TextView)findViewById(R.id.match_details_other_players)).setText(sb5);

		final StringBuilder sb6 = new StringBuilder();
		sb6.append(sumOfShortestMovesCount);
		sb6.append("\n");
		sb6.append(sumOfFastestTimesCount);
		((TextView)findViewById(R.id.match_details_my_global)).setText(sb6);

		// The winner, place and show rank totals are split the same way: My, overall minus My, and
		// overall.
		final int sumOfWinnerRanks = Utils.getIntPreference("totalWinnerRank", 0);
		final int sumOfPlaceRanks = Utils.getIntPreference("totalPlaceRank", 0);
		final int sumOfShowRanks = Utils.getIntPreference("totalShowRank", 0);
		final int sumOfMyWinnerRanks = Utils.getIntPreference("totalMyMatchesWinnerRank", 0);
		final int sumOfMyPlaceRanks = Utils.getIntPreference("totalMyMatchesPlaceRank", 0);
		final int sumOfMyShowRanks = Utils.getIntPreference("totalMyMatchesShowRank", 0);

		final StringBuilder sb7 = new StringBuilder();
		sb7.append(sumOfMyWinnerRanks);
		sb7.append("\n");
		sb7.append(sumOfMyPlaceRanks);
		sb7.append("\n");
		sb7.append(sumOfMyShowRanks);
		((TextView)findViewById(R.id.match_ranks_my_current)).setText(sb7);

		final StringBuilder sb8 = new StringBuilder();
		sb8.append(sumOfWinnerRanks - sumOfMyWinnerRanks);
		sb8.append("\n");
		sb8.append(sumOfPlaceRanks - sumOfMyPlaceRanks);
		sb8.append("\n");
		sb8.append(sumOfShowRanks - sumOfMyShowRanks);
		((TextView)findViewById(R.id.match_ranks_other_players)).setText(sb8);

		final StringBuilder sb9 = new StringBuilder();
		sb9.append(sumOfWinnerRanks);
		sb9.append("\n");
		sb9.append(sumOfPlaceRanks);
		sb9.append("\n");
		sb9.append(sumOfShowRanks);
		((TextView)findViewById(R.id.match_ranks_my_global)).setText(sb9);
	}

	/**
	 * Logs a fixed marker line through Logger and then starts the activity for a result. If the
	 * intent is null, nothing is started.
	 */
	public static void startActivityForResultSafely(ComponentActivity activity, Intent intent, int requestCode) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null) {
			return;
		}
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * List row for one MatchDetails. It is an inner class because its view wires up the activity's
	 * match and start-play listeners.
	 */
	class MatchItem implements AdapterItem {
		private final MatchDetails match;
		private final boolean useRankLabel;

		public MatchItem(MatchDetails match,
						 boolean useRankLabel) {
			this.match = match;
			this.useRankLabel = useRankLabel;
		}

		public MatchDetails getMatch() {
			return match;
		}

		@Override
		public View createView(View convertView, ViewGroup parent) {
			// Inflate a new cell unless the recycled one can be reused
			if (convertView == null || convertView.getId() != R.id.list_item_match) {
				final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.row_match, null);

				// Listeners are attached only when a row is inflated because they do not depend on
				// the match; the per-match data travels in the tags set below.
				convertView.setOnClickListener(getMatchClickListener(MatchBoardsActivity.this));
				convertView.findViewById(R.id.match_start_play).setOnClickListener(getPlayerClickListener(MatchBoardsActivity.this));

				// The id marks the view as a match row, so a recycled load-more view, which has a
				// different id, is not reused for a match.
				convertView.setId(R.id.list_item_match);
			}

			// In the dealer-filtered list the label shows the player count; otherwise it shows the
			// dealer name.
			if (useRankLabel) {
				((TextView)convertView.findViewById(R.id.match_rank)).setText(Integer.toString(match.players));
			}
			else {
				((TextView)convertView.findViewById(R.id.match_rank)).setText(match.dealerUserName);
			}

			// Name
			((TextView)convertView.findViewById(R.id.match_title)).setText(match.getDecodedName());

			// Subtitle
			final View subTitle = convertView.findViewById(R.id.match_sub_title);
			TextView tv = ((TextView)subTitle);
			// Expired matches show the ended text instead of the time remaining.
			if (match.isExpired()) {
				tv.setText(R.string.match_ended);
			}
			else {
				tv.setText(match.getTimeRemainingShort());
			}

			// The tags are reset on every bind because recycled rows move between matches;
			// matchClickListener and startMatchDeal read them.
			convertView.findViewById(R.id.match_start_play).setTag(match);
			convertView.setTag(match);
			return convertView;
		}
	}

	/**
	 * Leaderboard row for one MatchPlayer. sortMode is copied from playerSortKey when the row is
	 * built and picks what is displayed: 0 shows the overall rank only, 1 the time rank and best
	 * time, 2 the moves rank and fewest moves. The value 100000 marks a missing value and is shown
	 * as "-".
	 */
	static class PlayerItem implements AdapterItem {
		final private int sortMode;
		private final MatchPlayer player;

		public PlayerItem(MatchPlayer player, int mode) {
			this.sortMode = mode;
			this.player = player;
		}

		@Override
		public View createView(View convertView, ViewGroup parent) {
			// Inflate a new cell unless the recycled one can be reused
			if (convertView == null || convertView.getId() != R.id.list_item_player) {
				final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.row_player, null);
				convertView.setId(R.id.list_item_player);
			}

			// User name
			((TextView)convertView.findViewById(R.id.player_name)).setText(player.userName);

			// Score
			final View sub = convertView.findViewById(R.id.player_value);
			final TextView tv = ((TextView)sub);

			if (sortMode == 0) {
				// Ranks
				if (player.overallRank == 100000) {
					((TextView)convertView.findViewById(R.id.player_rank)).setText("-");
				}
				else {
					((TextView)convertView.findViewById(R.id.player_rank)).setText(Integer.toString(player.overallRank));
				}
				// Rank mode has no value column.
				tv.setVisibility(View.GONE);
			}
			else if (sortMode == 1) {
				// Best times
				if (player.shortestWinningTime == 100000) {
					((TextView)convertView.findViewById(R.id.player_rank)).setText("-");
					tv.setText("-");
				}
				else {
					((TextView)convertView.findViewById(R.id.player_rank)).setText(Integer.toString(player.timeRank));
					tv.setText(Utils.formatDuration(player.shortestWinningTime));
				}
				tv.setVisibility(View.VISIBLE);
			}
			else if (sortMode == 2) {
				// Fewest moves
				if (player.fewestWinningMoves == 100000) {
					((TextView)convertView.findViewById(R.id.player_rank)).setText("-");
					tv.setText("-");
				}
				else {
					((TextView)convertView.findViewById(R.id.player_rank)).setText(Integer.toString(player.movesRank));
					tv.setText(Integer.toString(player.fewestWinningMoves));
				}
				tv.setVisibility(View.VISIBLE);
			}
			convertView.setTag(player);
			
			return convertView;
		}

		public MatchPlayer getPlayer() {
			return player;
		}

		/**
		 * The value playerScoreComparator compares: the shortest winning time for sortMode 1, and
		 * the fewest winning moves for any other mode, including 0.
		 */
		public int getSortValue() {
			if (sortMode == 1) {
				return player.shortestWinningTime;
			}

			return player.fewestWinningMoves;
		}
	}

	/**
	 * Footer row that fetches the next page of players when it is first drawn and then replaces
	 * itself with the result.
	 */
	class PlayersLoadMoreItem implements AdapterItem {
		private View loadMoreView;

		@Override
		public View createView(View convertView, ViewGroup parent) {
			// The view is cached, so the request is sent only on the first draw and later getView
			// calls return the same view.
			if (loadMoreView == null) {
				final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				loadMoreView = inflater.inflate(R.layout.row_load_more, null);

				loadMorePlayers();
			}
			return loadMoreView;
		}

		private void loadMorePlayers() {
			// The offset is the adapter count minus this row, so with 50 player rows plus the
			// footer the next request starts at 50.
			RunnableHelper.runSafely(new MatchPlayMatchesPlayers(getSelectedMatch(MatchBoardsActivity.this).matchId,
					getPlayersAdapter(MatchBoardsActivity.this).getCount() - 1,
					new HttpRequestListener() {
						@Override
						public void onStarted(ServerBase response) {
						}

						@Override
						public void onResponse(ServerBase response, int errorCode) {
							// On error the row becomes a retry button, which restores the loading
							// text and spinner and sends the same request again.
							if (response.isError()) {
								((TextView)loadMoreView.findViewById(R.id.text)).setText(R.string.load_failed_retry);
								loadMoreView.findViewById(R.id.progress_indicator).setVisibility(View.GONE);
								loadMoreView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										((TextView)loadMoreView.findViewById(R.id.text)).setText(R.string.loading);
										loadMoreView.findViewById(R.id.progress_indicator).setVisibility(View.VISIBLE);
										loadMorePlayers();
									}
								});
								return;
							}

							// Replace this item with the loaded players
							getPlayersAdapter(MatchBoardsActivity.this).remove(PlayersLoadMoreItem.this);
							// Because this row is removed first, addPlayers sorts only player rows
							// and adds a new footer only when this page was full.
							getPlayersAdapter(MatchBoardsActivity.this).addPlayers(((MatchPlayMatchesPlayers)response).getPlayers());
						}
					}));
		}
	}

	/**
	 * Footer row for the match list. It works like PlayersLoadMoreItem but requests matches.
	 */
	class MatchesLoadMoreItem implements AdapterItem {
		private View loadMoreView;

		@Override
		public View createView(View convertView, ViewGroup parent) {
			if (loadMoreView == null) {
				final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				loadMoreView = inflater.inflate(R.layout.row_load_more, null);

				loadMoreMatches();
			}
			return loadMoreView;
		}

		private void loadMoreMatches() {
			// The offset counts every match fetched so far, including rows the filter left out.
			RunnableHelper.runSafely(new MatchPlayMyMatches(getMatchesAdapter(MatchBoardsActivity.this).fetchedCount,
					new HttpRequestListener() {
						@Override
						public void onStarted(ServerBase response) {
						}

						@Override
						public void onResponse(ServerBase response, int errorCode) {
							// On failure the row becomes a retry row, which resends using
							// fetchedCount as it stands at the moment of the retry.
							if (response.isError()) {
								((TextView)loadMoreView.findViewById(R.id.text)).setText(R.string.load_failed_retry);
								loadMoreView.findViewById(R.id.progress_indicator).setVisibility(View.GONE);
								loadMoreView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										((TextView)loadMoreView.findViewById(R.id.text)).setText(R.string.loading);
										loadMoreView.findViewById(R.id.progress_indicator).setVisibility(View.VISIBLE);
										loadMoreMatches();
									}
								});
								return;
							}

							// Replace this item with the loaded matches
							getMatchesAdapter(MatchBoardsActivity.this).remove(MatchesLoadMoreItem.this);
							// addMatches adds this page's size to fetchedCount, so the next footer
							// continues after this page.
							getMatchesAdapter(MatchBoardsActivity.this).addMatches(((MatchPlayMyMatches)response).getMatches());
						}
					}));
		}
	}

	/**
	 * Leaderboard adapter. Its rows are PlayerItem objects, plus a trailing PlayersLoadMoreItem
	 * when the last page was full.
	 */
	class PlayersAdapter extends AbsBaseAdapter {
		@Override
		public String getName() {
			return "PlayersAdapter";
		}

		/**
		 * Appends one page of players and sorts it. A footer is added only when the page held
		 * exactly DEFAULT_COUNT entries; a shorter page adds none.
		 */
		public void addPlayers(ArrayList items) {
			final int count = items.size();
			for (int count1 = 0; count1 < count; count1++) {
				final MatchPlayer match = (MatchPlayer)items.get(count1);

				this.items.add(new PlayerItem(match, getPlayerSortKey()));
			}

			sortKeepingFooter();

			// Here items is the page parameter, not the row list, so the test is on the page size.
			if (items.size() == MatchPlayMyMatches.DEFAULT_COUNT) {
				// Add a load more cell
				this.items.add(new PlayersLoadMoreItem());
			}
			notifyDataSetChanged();
		}

		/**
		 * Sorts with the comparator for playerFilterMode while keeping any load-more row at the
		 * bottom: the row is taken off, the rest are sorted, and the row is put back. The
		 * comparators cast to PlayerItem, so the footer cannot be sorted with them. Lists of 0 or
		 * 1 rows are left alone.
		 */
		private void sortKeepingFooter() {
			if (this.items.size() > 1) {
				Object o = null;
				if (this.items.get(this.getCount() - 1) instanceof PlayersLoadMoreItem) {
					o = this.items.remove(this.getCount() - 1);
				}
				if (getPlayerFilterMode() == 0) {
					Collections.sort(this.items, getPlayerRankComparator());
				}
				else if (getPlayerFilterMode() == 1) {
					Collections.sort(this.items, getPlayerNameComparator());
				}
				else {
					Collections.sort(this.items, getPlayerScoreComparator());
				}
				if (o != null) {
					this.items.add(o);
				}
			}
		}

		/**
		 * Each row item builds its own view; anything that is not an AdapterItem falls back to the
		 * base adapter.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object cell = getItem(position);
			if (cell instanceof AdapterItem) {
				return ((AdapterItem)cell).createView(convertView, parent);
			}
			return super.getView(position, convertView, parent);
		}

		/**
		 * Sorts but does not notify, so the sort handlers call notifyDataSetChanged themselves.
		 */
		static void resortPlayers(PlayersAdapter playersAdapter) {
			playersAdapter.sortKeepingFooter();
		}

		/**
		 * Rebuilds every row from the activity's players list. It sets playerSortKey from the
		 * checked tab, wraps each player with that key, sorts, and adds a footer when there are
		 * DEFAULT_COUNT rows or more. With players null the list ends up empty.
		 */
		public void reloadPlayers() {
			clearItems();

			if (((RadioButton)findViewById(R.id.player_filter_rank)).isChecked()) {
				setPlayerSortKey(0);
			}
			else if (((RadioButton)findViewById(R.id.player_filter_my_current)).isChecked()) {
				setPlayerSortKey(1);
			}
			else {
				setPlayerSortKey(2);
			}
			if (getPlayers(MatchBoardsActivity.this) != null) {
				for (int index = 0; index < getPlayers(MatchBoardsActivity.this).size(); index++) {
					final MatchPlayer match = (MatchPlayer)getPlayers(MatchBoardsActivity.this).get(index);
					items.add(new PlayerItem(match, getPlayerSortKey()));
				}

				sortKeepingFooter();

				if (this.items.size() >= MatchPlayMyMatches.DEFAULT_COUNT) {
					// Add a load more cell
					this.items.add(new PlayersLoadMoreItem());
				}
			}
			notifyDataSetChanged();
		}
	}
	/**
	 * Match list adapter. Its rows are MatchItem objects, optionally filtered by dealer name, plus
	 * a trailing MatchesLoadMoreItem when more may be available.
	 */
	class MatchesAdapter extends AbsBaseAdapter {
		/**
		 * True when the this_month tab is checked. Then only matches whose dealer name equals
		 * Utils.getUserName() become rows, and the row label shows the player count.
		 */
		private boolean myMatchesOnly;
		/**
		 * Number of matches fetched so far, including those the filter dropped; it is the offset
		 * for the next page.
		 */
		private int fetchedCount;

		@Override
		public String getName() {
			return "MatchesAdapter";
		}

		/**
		 * Appends a page of matches using the same dealer filter as reloadMatches, then sorts and
		 * adds a footer only if the page held exactly DEFAULT_COUNT matches.
		 */
		public void addMatches(ArrayList items) {
			final int count = items.size();
			// Counted before filtering: a 20-match page with 5 matching rows still adds 20, so the
			// next request's offset skips every match already fetched.
			fetchedCount += count;
			for (int index = 0; index < count; index++) {
				final MatchDetails match = (MatchDetails)items.get(index);

				if (myMatchesOnly) {
					if (match.dealerUserName.equals(Utils.getUserName())) {
						this.items.add(new MatchItem(match, myMatchesOnly));
					}
				}
				else {
					this.items.add(new MatchItem(match, myMatchesOnly));
				}
			}

			sortKeepingFooter();

			if (items.size() == MatchPlayMyMatches.DEFAULT_COUNT) {
				// Add a load more cell
				this.items.add(new MatchesLoadMoreItem());
			}
			notifyDataSetChanged();
		}

		/**
		 * The same footer-preserving sort as the players adapter, with the comparator chosen from
		 * matchFilterMode.
		 */
		private void sortKeepingFooter() {
			if (this.items.size() > 1) {
				Object o = null;
				if (this.items.get(this.getCount() - 1) instanceof MatchesLoadMoreItem) {
					o = this.items.remove(this.getCount() - 1);
				}
				if (getMatchFilterMode() == 0) {
					Collections.sort(this.items, getMatchNameComparator());
				}
				else if (getMatchFilterMode() == 1) {
					Collections.sort(this.items, getMatchSubtitleComparator());
				}
				else {
					Collections.sort(this.items, getMatchTimeComparator());
				}
				if (o != null) {
					this.items.add(o);
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object cell = getItem(position);
			if (cell instanceof AdapterItem) {
				return ((AdapterItem)cell).createView(convertView, parent);
			}
			return super.getView(position, convertView, parent);
		}

		/**
		 * Sorts without notifying; the sort option handlers call notifyDataSetChanged afterwards.
		 */
		static void resortMatches(MatchesAdapter matchesAdapter) {
			matchesAdapter.sortKeepingFooter();
		}

		/**
		 * Rebuilds the list from MatchCache. fetchedCount restarts at the cache size, rows are
		 * filtered by the checked tab and sorted, and an empty result swaps the list for the
		 * no-matches message. A footer is added when at least DEFAULT_COUNT rows remain after
		 * filtering.
		 */
		public void reloadMatches() {
			clearItems();

			myMatchesOnly = ((RadioButton)findViewById(R.id.match_filter_this_month)).isChecked();
			final int count = MatchCache.getInstance().size();
			fetchedCount = count;
			for (int matchCount = 0; matchCount < count; matchCount++) {
				MatchDetails match = MatchCache.getInstance().get(matchCount);
				if (myMatchesOnly) {
					if (match.dealerUserName.equals(Utils.getUserName())) {
						items.add(new MatchItem(match, myMatchesOnly));
					}
				}
				else {
					items.add(new MatchItem(match, myMatchesOnly));
				}
			}

			sortKeepingFooter();

			// getCount counts rows after filtering, so on the filtered tab a cache holding only
			// other dealers' matches still shows the empty message.
			if (getCount() == 0) {
				findViewById(R.id.no_matches_title).setVisibility(View.VISIBLE);
				findViewById(R.id.no_matches).setVisibility(View.VISIBLE);
				findViewById(R.id.my_matches_swipe_container).setVisibility(View.GONE);
				findViewById(R.id.players_swipe_contact).setVisibility(View.GONE);
				findViewById(R.id.match_sort_icon2).setVisibility(View.GONE);
			}
			else {
				findViewById(R.id.no_matches_title).setVisibility(View.GONE);
				findViewById(R.id.no_matches).setVisibility(View.GONE);
				findViewById(R.id.match_sort_icon2).setVisibility(View.VISIBLE);
				findViewById(R.id.my_matches_swipe_container).setVisibility(View.VISIBLE);
				findViewById(R.id.players_swipe_contact).setVisibility(View.VISIBLE);
				sortKeepingFooter();
				if (this.items.size() >= MatchPlayMyMatches.DEFAULT_COUNT) {
					// Add a load more cell
					this.items.add(new MatchesLoadMoreItem());
				}
			}
			notifyDataSetChanged();
		}
	}
}

/*
 * Holds one player's standing in a match, built from a JSON object: best winning score, time and
 * move count with their dates, a rank per category, hands played, and whether the match was won.
 */
package com.quabetra.solitaire.data;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchPlayer {

	public String userId;
	public String userName;
	public String acceptDate;
	public int highestWinningScore;
	public int shortestWinningTime;
	public int fewestWinningMoves;
	public String highestWinningScoreDate;
	public String shortestWinningTimeDate;
	public String fewestWinningMovesDate;
	public int overallRank;
	public int timeRank;
	public int movesRank;
	public int scoreRank;
	public int hands;
	public boolean wonMatch;

	/**
	 * Reads all 15 keys with the strict getters, so a missing key, or a value that cannot be
	 * converted, throws JSONException and no player is returned.
	 */
	public static MatchPlayer fromJson( JSONObject match ) throws JSONException {
		MatchPlayer player = new MatchPlayer();

		player.userId = match.getString( "userId" );
		player.userName = match.getString( "userName" );
		player.acceptDate = match.getString( "acceptDate" );
		player.highestWinningScore = match.getInt( "highestWinningScore" );
		player.shortestWinningTime = match.getInt( "shortestWinningTime" );
		player.fewestWinningMoves = match.getInt( "fewestWinningMoves" );
		player.highestWinningScoreDate = match.getString( "highestWinningScoreDate" );
		player.shortestWinningTimeDate = match.getString( "shortestWinningTimeDate" );
		player.fewestWinningMovesDate = match.getString( "fewestWinningMovesDate" );
		player.overallRank = match.getInt( "overallRank" );
		player.movesRank = match.getInt( "movesRank" );
		player.timeRank = match.getInt( "timeRank" );
		player.scoreRank = match.getInt( "scoreRank" );
		player.hands = match.getInt( "hands" );
		player.wonMatch = match.getBoolean( "wonMatch" );

		return player;
	};
}

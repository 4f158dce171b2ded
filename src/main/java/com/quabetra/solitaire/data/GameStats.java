/*
 * Keeps the cumulative statistics for one game. recordResult folds each finished game into running
 * totals, averages, extremes and win/loss streaks, then asks GameListCache to save. The same
 * fields move through two formats. The XML attribute form is read by the Attributes constructor
 * and written by toXmlString. The JSON form is written by toJsonString and read by loadFromJson,
 * and it carries only raw totals and extremes, so loadFromJson derives losses, averages and win
 * percentage again. reset and loadFromJson save only when commit is true, while recordResult
 * always saves.
 */
package com.quabetra.solitaire.data;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.helper.RunnableHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;

public class GameStats {
    // these stats values are for the last game played
    public int lastScore;
    /**
     * The last* fields hold only the game just finished, are overwritten on every recordResult
     * call and are not written by toXmlString or toJsonString.
     */
    public int lastDealpoints;
    public int lastMoves;
    public int lastTime;

    public int gamesPlayed;
    public int gamesWon;
    public int gamesLost;
    public int percentWon;
    public int winsWithoutUndo;
    public int totalGameTime;
    public int totalWinTime;
    public int averageGameTime;
    public int averageWinTime;
    /**
     * Holds 0 until the first win; recordResult treats 0 as "unset" rather than as a real minimum,
     * and fewestWinMoves works the same way.
     */
    public int shortestWinTime;
    public int longestWinTime;
    public int fewestWinMoves;
    public int mostWinMoves;
    public int currentStreak;
    /**
     * Set to 2 after a win and 1 after a loss in recordResult; after reset it is 0, which matches
     * neither, so the next game starts a new streak of 1 whichever way it goes.
     */
    public int currentStreakType;
    public int longestWinStreak;
    public int longestLossStreak;

    // running, highest, lowest, average and best game scores
    public int currentRunningScore;
    public int highestRunningScore;
    /**
     * Starts at 0 and only moves down, so it never rises above 0; likewise highestRunningScore
     * never falls below 0.
     */
    public int lowestRunningScore;
    public int averageGameScore;
    public int bestGameScore;

    // the same five values, tracked for dealpoints
    public int currentRunningDealpoints;
    public int highestRunningDealpoints;
    public int lowestRunningDealpoints;
    public int averageGameDealpoints;
    public int bestGameDealpoints;

    public GameStats() {
    }

    /**
     * Zeroes every cumulative field but leaves the last* values of the most recent game alone;
     * with commit true the zeroed stats are saved through GameListCache at once.
     */
    public void reset(boolean commit) {
        gamesPlayed = 0;
        gamesWon = 0;
        gamesLost = 0;
        percentWon = 0;
        winsWithoutUndo = 0;
        totalGameTime = 0;
        totalWinTime = 0;
        averageGameTime = 0;
        averageWinTime = 0;
        shortestWinTime = 0;
        longestWinTime = 0;
        fewestWinMoves = 0;
        mostWinMoves = 0;
        currentStreak = 0;
        currentStreakType = 0;
        longestWinStreak = 0;
        longestLossStreak = 0;
        currentRunningScore = 0;
        highestRunningScore = 0;
        lowestRunningScore = 0;
        averageGameScore = 0;
        bestGameScore = 0;
        currentRunningDealpoints = 0;
        highestRunningDealpoints = 0;
        lowestRunningDealpoints = 0;
        averageGameDealpoints = 0;
        bestGameDealpoints = 0;

        if (true == commit) {
            RunnableHelper.runSafely(() -> {
                GameListCache.getInstance().save();
            });
        }
    }

    /**
     * Call once per finished game, since gamesPlayed, totals and streaks all advance on each call.
     * Totals are updated before the averages so each division uses the new count, which is at
     * least 1 here.
     */
    public void recordResult(int moves, int time, int updateScore, int updateDealpoints, boolean isWin, boolean usedUndo) {
        Debugging.logDebug("GameStats", "update() moves=" + moves + ", time=" + time + ", score=" + updateScore + ", dealpoints=" + updateDealpoints + ", won=" + isWin);
        this.lastMoves = moves;
        this.lastScore = updateScore;
        this.lastDealpoints = updateDealpoints;
        this.lastTime = time;

        this.gamesPlayed++;
        this.totalGameTime += time;
        // The running totals add the signed score of every game, so they drop below 0 when game
        // scores are negative.
        this.currentRunningScore += updateScore;
        this.currentRunningDealpoints += updateDealpoints;

        // Integer division drops the remainder: 125 seconds of play over 2 games gives 62.
        this.averageGameTime = this.totalGameTime / this.gamesPlayed;
        this.averageGameScore = this.currentRunningScore / this.gamesPlayed;
        this.averageGameDealpoints = this.currentRunningDealpoints / this.gamesPlayed;

        // bestGameScore starts at 0, so a game with a negative score never becomes the best.
        this.bestGameScore = (updateScore > this.bestGameScore) ? updateScore : this.bestGameScore;
        this.bestGameDealpoints = (updateDealpoints > this.bestGameDealpoints) ? updateDealpoints : this.bestGameDealpoints;

        if (isWin) {
            this.gamesWon++;
            this.totalWinTime += time;
            // gamesWon was just raised, so this division is by at least 1.
            this.averageWinTime = this.totalWinTime / this.gamesWon;
            if (!usedUndo) {
                // Counts only wins without undo; a loss adds nothing here whatever usedUndo is.
                this.winsWithoutUndo++;
            }
            // streak stuff
            if (this.currentStreakType == 2) {
                // Reached only when the previous result was also a win (type 2); after a loss or a
                // reset the streak restarts at 1. Example: loss, win, win leaves currentStreak at
                // 2 and longestWinStreak at least 2.
                this.currentStreak++;
            } else {
                this.currentStreak  = 1;
            }
            this.longestWinStreak = (this.currentStreak > this.longestWinStreak) ? this.currentStreak : this.longestWinStreak;
            this.currentStreakType = 2;

            // shortest, longest tracking
            if (this.shortestWinTime > 0) {
                // Reached only once a win time exists; the first win takes the else branch and
                // sets the value directly, since comparing with the unset 0 would keep 0.
                this.shortestWinTime = (time < this.shortestWinTime) ? time : this.shortestWinTime;
            } else {
                this.shortestWinTime = time;
            }
            if (this.longestWinTime > 0) {
                this.longestWinTime = (time > this.longestWinTime) ? time : this.longestWinTime;
            } else {
                this.longestWinTime = time;

            }
            if (this.fewestWinMoves > 0) {
                this.fewestWinMoves = (moves < this.fewestWinMoves) ? moves : this.fewestWinMoves;
            } else {
                this.fewestWinMoves = moves;
            }
            if (this.mostWinMoves > 0) {
                this.mostWinMoves = (moves > this.mostWinMoves) ? moves : this.mostWinMoves;
            } else {
                this.mostWinMoves = moves;

            }
        } else {
            this.gamesLost++;
            // streak stuff
            if (this.currentStreakType == 1) {
                // Mirror of the win case using type 1; longestLossStreak follows the same max
                // rule.
                this.currentStreak++;
            } else {
                this.currentStreak  = 1;
            }
            this.longestLossStreak = (this.currentStreak > this.longestLossStreak) ? this.currentStreak : this.longestLossStreak;
            this.currentStreakType = 1;
        }

        // compute the win percentage
        this.percentWon = (int) ((float) this.gamesWon / this.gamesPlayed * 100.0f);

        // low and high tracking
        this.highestRunningScore = (this.currentRunningScore > this.highestRunningScore) ? this.currentRunningScore : this.highestRunningScore;
        // Like the highest check above it, these compare running totals after this game's points
        // were added, so they track the extremes of the cumulative score rather than of single
        // games.
        this.lowestRunningScore = (this.currentRunningScore < this.lowestRunningScore) ? this.currentRunningScore : this.lowestRunningScore;
        this.highestRunningDealpoints = (this.currentRunningDealpoints > this.highestRunningDealpoints) ? this.currentRunningDealpoints : this.highestRunningDealpoints;
        this.lowestRunningDealpoints = (this.currentRunningDealpoints < this.lowestRunningDealpoints) ? this.currentRunningDealpoints : this.lowestRunningDealpoints;

        // write out the new stats always
        RunnableHelper.runSafely(() -> {
            // Every result is saved at once, unlike reset and loadFromJson, which save only when
            // commit is true.
            GameListCache.getInstance().save();
        });
    }

    /**
     * Reads each field from a gameStats element's attributes through GameItem.parseInt. The names
     * must stay in step with those toXmlString writes, including totalTimePlayedAll,
     * totalTimePlayedWins, higestRunningScore and higestRunningDealpoints, or saved values won't
     * come back. The last* fields are not stored and keep Java's default of 0.
     */
    public GameStats(Attributes attr) {
        this.gamesPlayed = GameItem.parseInt(attr, "gamesPlayed");
        this.gamesWon = GameItem.parseInt(attr, "gamesWon");
        this.gamesLost = GameItem.parseInt(attr, "gamesLost");
        this.percentWon = GameItem.parseInt(attr, "percentWon");
        this.winsWithoutUndo = GameItem.parseInt(attr, "winsWithoutUndo");
        this.totalGameTime = GameItem.parseInt(attr, "totalTimePlayedAll");
        this.totalWinTime = GameItem.parseInt(attr, "totalTimePlayedWins");
        this.averageGameTime = GameItem.parseInt(attr, "averageGameTime");
        this.averageWinTime = GameItem.parseInt(attr, "averageWinTime");
        this.shortestWinTime = GameItem.parseInt(attr, "shortestWinTime");
        this.longestWinTime = GameItem.parseInt(attr, "longestWinTime");
        this.fewestWinMoves = GameItem.parseInt(attr, "fewestWinningMoves");
        this.mostWinMoves = GameItem.parseInt(attr, "mostWinningMoves");
        this.currentStreak = GameItem.parseInt(attr, "currentStreak");
        this.currentStreakType = GameItem.parseInt(attr, "curStreakType");
        this.longestWinStreak = GameItem.parseInt(attr, "longestWinStreak");
        this.longestLossStreak = GameItem.parseInt(attr, "longestLossStreak");
        this.currentRunningScore = GameItem.parseInt(attr, "currentRunningScore");
        this.highestRunningScore = GameItem.parseInt(attr, "higestRunningScore");
        this.lowestRunningScore = GameItem.parseInt(attr, "lowestRunningScore");
        this.averageGameScore = GameItem.parseInt(attr, "averageGameScore");
        this.bestGameScore = GameItem.parseInt(attr, "bestGameScore");

        this.currentRunningDealpoints = GameItem.parseInt(attr, "currentRunningDealpoints");
        this.highestRunningDealpoints = GameItem.parseInt(attr, "higestRunningDealpoints");
        this.lowestRunningDealpoints = GameItem.parseInt(attr, "lowestRunningDealpoints");
        this.averageGameDealpoints = GameItem.parseInt(attr, "averageGameDealpoints");
        this.bestGameDealpoints = GameItem.parseInt(attr, "bestGameDealpoints");
    }


    /**
     * Builds the JSON by concatenating ints, so nothing needs escaping. Keys match those
     * loadFromJson reads; averages, percentWon and gamesLost are left out because loadFromJson
     * derives them. altScoreNumGames repeats gamesPlayed, and the alt* keys carry the dealpoints
     * values.
     */
    public String toJsonString(int gameId) {
        return "{"+
                "\"gameId\":" + gameId + "," +
                "\"totalGameTime\":" + totalGameTime + "," +
                "\"totalWinTime\":" + totalWinTime + "," +
                "\"totalWinsWithoutUndo\":" + winsWithoutUndo + "," +
                "\"totalGamesPlayed\":" + gamesPlayed + "," +
                "\"totalWins\":" + gamesWon + "," +
                "\"longestWinTime\":" + longestWinTime + "," +
                "\"longestWinStreak\":" + longestWinStreak + "," +
                "\"longestLossStreak\":" + longestLossStreak + "," +
                "\"currentStreak\":" + currentStreak + "," +
                "\"currentStreakDirection\":" + currentStreakType + "," +
                "\"fewestWinMoves\":" + fewestWinMoves + "," +
                "\"shortestWinTime\":" + shortestWinTime + "," +
                "\"mostWinMoves\":" + mostWinMoves + "," +
                "\"bestGameScore\":" + bestGameScore + "," +
                "\"currentRunningScore\":" + currentRunningScore + "," +
                "\"highestRunningScore\":" + highestRunningScore + "," +
                "\"lowestRunningScore\":" + lowestRunningScore + "," +
                "\"altScoreNumGames\":" + gamesPlayed + "," +
                "\"altBestScore\":" + bestGameDealpoints + "," +
                "\"altRunningScore\":" + currentRunningDealpoints + "," +
                "\"altHighRunningScore\":" + highestRunningDealpoints + "," +
                "\"altLowRunningScore\":" + lowestRunningDealpoints +
                "}";
    }


    /**
     * Emits one self-closing gameStats element with every cumulative field as an attribute; all
     * values are ints, so no escaping is needed.
     */
    public String toXmlString() {
        String stringStats = "";
        String s_gamesPlayed = " gamesPlayed=\"" + this.gamesPlayed + "\"";
        String s_gamesWon = " gamesWon=\"" + this.gamesWon + "\"";
        String s_gamesLost = " gamesLost=\"" + this.gamesLost + "\"";
        String s_percentWon = " percentWon=\"" + this.percentWon + "\"";
        String s_winsWithoutUndo = " winsWithoutUndo=\"" + this.winsWithoutUndo + "\"";
        // XML allows the space before the equals sign, so the parser still sees the attribute
        // totalTimePlayedAll, and the same holds for totalTimePlayedWins.
        String s_totalGameTime = " totalTimePlayedAll =\"" + this.totalGameTime + "\"";
        String s_totalWinTime = " totalTimePlayedWins =\"" + this.totalWinTime + "\"";
        String s_averageGameTime = " averageGameTime=\"" + this.averageGameTime + "\"";
        String s_averageWinTime = " averageWinTime=\"" + this.averageWinTime + "\"";
        String s_shortestWinTime = " shortestWinTime=\"" + this.shortestWinTime + "\"";
        String s_longestWinTime = " longestWinTime=\"" + this.longestWinTime + "\"";
        String s_fewestWinningMoves = " fewestWinningMoves=\"" + this.fewestWinMoves + "\"";
        String s_mostWinningMoves = " mostWinningMoves=\"" + this.mostWinMoves + "\"";
        String s_currentStreak = " currentStreak=\"" + this.currentStreak + "\"";
        String s_curStreakType = " curStreakType=\"" + this.currentStreakType + "\"";
        String s_longestWinStreak = " longestWinStreak=\"" + this.longestWinStreak + "\"";
        String s_longestLossStreak = " longestLossStreak=\"" + this.longestLossStreak + "\"";
        String s_currentRunningScore = " currentRunningScore=\"" + this.currentRunningScore + "\"";
        String s_higestRunningScore = " higestRunningScore=\"" + this.highestRunningScore + "\"";
        String s_lowestRunningScore = " lowestRunningScore=\"" + this.lowestRunningScore + "\"";
        String s_averageGameScore = " averageGameScore=\"" + this.averageGameScore + "\"";
        String s_bestGameScore = " bestGameScore=\"" + this.bestGameScore + "\"";
        String s_currentRunningDealpoints = " currentRunningDealpoints=\"" + this.currentRunningDealpoints + "\"";
        String s_higestRunningDealpoints = " higestRunningDealpoints=\"" + this.highestRunningDealpoints + "\"";
        String s_lowestRunningDealpoints = " lowestRunningDealpoints=\"" + this.lowestRunningDealpoints + "\"";
        String s_averageGameDealpoints = " averageGameDealpoints=\"" + this.averageGameDealpoints + "\"";
        String s_bestGameDealpoints = " bestGameDealpoints=\"" + this.bestGameDealpoints + "\"";

        stringStats = "<gameStats " +
                s_gamesPlayed +
                s_gamesWon +
                s_gamesLost +
                s_percentWon +
                s_winsWithoutUndo +
                s_totalGameTime +
                s_totalWinTime +
                s_averageGameTime +
                s_averageWinTime +
                s_shortestWinTime +
                s_longestWinTime +
                s_fewestWinningMoves +
                s_mostWinningMoves +
                s_currentStreak +
                s_curStreakType +
                s_longestWinStreak +
                s_longestLossStreak +
                s_currentRunningScore +
                s_higestRunningScore +
                s_lowestRunningScore +
                s_averageGameScore +
                s_bestGameScore +
                s_currentRunningDealpoints +
                s_higestRunningDealpoints +
                s_lowestRunningDealpoints +
                s_averageGameDealpoints +
                s_bestGameDealpoints +
                " />";

        return stringStats;
    }

    /**
     * getInt throws JSONException when a key is absent or not numeric. The fields assigned before
     * that point stay changed and the save is skipped.
     */
    public void loadFromJson(JSONObject json, boolean commit) throws JSONException {
        this.totalGameTime = json.getInt("totalGameTime");
        this.totalWinTime = json.getInt("totalWinTime");
        this.winsWithoutUndo = json.getInt("totalWinsWithoutUndo");
        this.gamesPlayed = json.getInt("totalGamesPlayed");
        this.gamesWon = json.getInt("totalWins");
        // Losses aren't in the JSON, so they are derived as played minus won: 10 played and 6 won
        // gives 4 lost.
        this.gamesLost = this.gamesPlayed - this.gamesWon;
        this.longestWinTime = json.getInt("longestWinTime");
        this.longestWinStreak = json.getInt("longestWinStreak");
        this.longestLossStreak = json.getInt("longestLossStreak");
        this.currentStreak = json.getInt("currentStreak");
        this.currentStreakType = json.getInt("currentStreakDirection");
        this.fewestWinMoves = json.getInt("fewestWinMoves");
        this.shortestWinTime = json.getInt("shortestWinTime");
        this.mostWinMoves = json.getInt("mostWinMoves");
        this.bestGameScore = json.getInt("bestGameScore");
        this.currentRunningScore = json.getInt("currentRunningScore");
        this.highestRunningScore = json.getInt("highestRunningScore");
        this.lowestRunningScore = json.getInt("lowestRunningScore");
        this.bestGameDealpoints = json.getInt("altBestScore");
        this.currentRunningDealpoints = json.getInt("altRunningScore");
        this.highestRunningDealpoints = json.getInt("altHighRunningScore");
        this.lowestRunningDealpoints = json.getInt("altLowRunningScore");

        // Guards the divisions; with no games played, the averages and percentWon keep whatever
        // they held before this call.
        if (this.gamesPlayed > 0) {
            this.averageGameScore = this.currentRunningScore / this.gamesPlayed;
            this.averageGameDealpoints = this.currentRunningDealpoints / this.gamesPlayed;
            this.averageGameTime = this.totalGameTime / this.gamesPlayed;
            // Truncating percentage, as in recordResult: 2 wins out of 3 games gives 66.66, stored
            // as 66.
            this.percentWon = (int) (100 * ((float) this.gamesWon / (float) this.gamesPlayed));
        }

        // Likewise averageWinTime is left unchanged when there are no wins.
        if (this.gamesWon > 0) {
            this.averageWinTime = this.totalWinTime / this.gamesWon;
        }

        if (true == commit) {
            RunnableHelper.runSafely(() -> {
                GameListCache.getInstance().save();
            });
        }
    }
}

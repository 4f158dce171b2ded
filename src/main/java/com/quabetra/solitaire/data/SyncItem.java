/*
 * Captures one game's statistics as a snapshot and turns it into two forms: an XML element for the
 * local sync cache and a JSON object for the server. The public constructor reads a Game, and
 * fromXmlAttributes rebuilds the same fields from a parsed element. fromXmlAttributes uses the
 * attribute names that toXmlElement writes, so the two must change together. toJSON adds device
 * and app details at the moment it is called, not at capture.
 */
package com.quabetra.solitaire.data;

import android.os.Build;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.game.Game;

import org.json.JSONObject;
import org.xml.sax.Attributes;

public class SyncItem {
    private String gameName;
    private String signature;
    private int moves;
    private int score;
    private int restarts;
    private int undoCount;
    private int dealPoints;
    private int secondsPlayed;
    private boolean won;
    private long timestamp;

    /**
     * Used only by fromXmlAttributes, which then sets each field itself.
     */
    private SyncItem() {
    }
    
    public SyncItem(Game game) {
        gameName = Game.getGameName(game.getGameType());
        // A game with no deck gets an empty signature rather than null, so neither output format
        // ever contains the text null here.
        signature = game.getDeck() != null ? game.getDeck().signatureText() : "";
        moves = game.getMoves();
        score = game.getScore();
        restarts = game.getRestarts();
        undoCount = game.getUndoCount();
        dealPoints = game.getTotalScore();
        // Elapsed milliseconds become whole seconds, with the remainder dropped, so 61500 gives
        // 61.
        secondsPlayed = (int)game.getElapsedMillis() / 1000;
        won = game.isWon();
        // Unix time in seconds, not milliseconds. Both formats write it as tm.
        timestamp = System.currentTimeMillis() / 1000L;
    }

    /**
     * The attribute names written here are the ones read back in fromXmlAttributes, including the
     * lower-case undocount and dealpoints.
     */
    public String toXmlElement() {
        Debugging.logDebug("SyncItem", "toXmlElement()");
        return new StringBuilder()
            .append("<syncItem")
            .append(" gameName=\"" + gameName + "\"")
            .append(" signature=\"" + signature + "\"")
            .append(" moves=\"" + moves + "\"")
            .append(" score=\"" + score + "\"")
            .append(" restarts=\"" + restarts + "\"")
            .append(" undocount=\"" + undoCount + "\"")
            .append(" dealpoints=\"" + dealPoints + "\"")
            .append(" secondsPlayed=\"" + secondsPlayed + "\"")
            .append(" tm=\"" + timestamp + "\"")
            .append(" won=\"" + won + "\"")
            .append("/>")
            .toString();
    }
    
    /**
     * Parse constructor.
     */
    public static SyncItem fromXmlAttributes(Attributes attributes) {
        Debugging.logDebug("SyncItem", "fromXmlAttributes()");
        SyncItem syncItem = new SyncItem();
        syncItem.gameName = GameItem.getAttribute(attributes, "gameName");
        syncItem.signature = GameItem.getAttribute(attributes, "signature");
        syncItem.moves = GameItem.parseInt(attributes, "moves");
        syncItem.score = GameItem.parseInt(attributes, "score");
        syncItem.restarts = GameItem.parseInt(attributes, "restarts");
        syncItem.undoCount = GameItem.parseInt(attributes, "undocount");
        syncItem.dealPoints = GameItem.parseInt(attributes, "dealpoints");
        syncItem.secondsPlayed = GameItem.parseInt(attributes, "secondsPlayed");
        // tm is read as a long to match the seconds value the constructor stores.
        syncItem.timestamp = GameItem.parseLong(attributes, "tm");
        syncItem.won = GameItem.parseBoolean(attributes, "won");
        return syncItem;
    }
    
    public String toJSON() {
        Debugging.logDebug("SyncItem", "toJSON()");

        StringBuilder buf = new StringBuilder();
        
        JSONObject jObj = new JSONObject();
        String jsonStr = "";
        // JSONObject is used only for the signature, so that its text is escaped as JSON. The
        // outer braces are then cut off, which leaves a bare "signature":"..." pair to splice into
        // the hand-built object. If this step throws, jsonStr stays empty.
        try {
            jObj.put("signature", signature);
            jsonStr = jObj.toString();
            jsonStr = jsonStr.substring(1, jsonStr.length() - 1);
        }
        catch (Exception ex) {
            Debugging.logException(ex);
        }
         
        // usedUndo is derived from the count: 0 undos gives false and 2 gives true. altScore
        // carries the deal points, and usingAltScore is always true.
        buf.append("{")
            .append("\"gameName\":\"" + gameName + "\", ")
            .append("\"usedUndo\":" + (undoCount > 0) + ", ")
            .append("\"altScore\":" + dealPoints + ", ")
            .append("\"moves\":" + moves + ", ")
            .append("\"usingAltScore\":" + true + ", ")
            .append("\"won\":" + won + ", ")
            .append("\"numUndos\":" + undoCount + ", ")
            .append("\"osVersion\":\"" + Build.VERSION.SDK_INT + "\", ")
            .append("\"appVer\":\"" + Utils.getVersionName() + "\", ")
            .append("\"os\":\"android\", ")
            .append("\"tm\":" + timestamp + ", ")
            .append(jsonStr)
            .append(", ")
            .append("\"duration\":" + secondsPlayed + ", ") 
            .append("\"device\":\"" + Build.DEVICE + "\", ") 
            .append("\"score\":" + score + ", ")
            .append("\"restarts\":" + restarts)
            .append("}");
        return buf.toString();
    }
}

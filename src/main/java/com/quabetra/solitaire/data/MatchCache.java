/*
 * Holds a process-wide list of MatchDetails and saves it as XML through the DataCache base.
 * getInstance creates the single instance under a lock and calls load on it once, before returning
 * it to any caller. MatchHandler receives parsed elements and appends one entry per match element.
 * Later entries go through add, which skips any whose matchId is already present, and save writes
 * the whole list back as one matchcache document.
 */
package com.quabetra.solitaire.data;

import com.quabetra.solitaire.Debugging;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class MatchCache extends DataCache {
    private static MatchCache instance;
    private static final Object lock = new Object();
    /**
     * Raw list that holds only MatchDetails; get, findByKey, add and save cast each element back.
     */
    private final ArrayList matches = new ArrayList();

    public static MatchCache getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new MatchCache();
                instance.load();
            }
            return instance;
        }
    }

    private MatchCache() {
    }

    @Override
    protected String getCacheName() {
        return "MatchCache";
    }

    @Override
    protected String getFileName() {
        return "matchcache.xml";
    }

    @Override
    public DefaultHandler createHandler() { return new MatchHandler(); }

    @Override
    protected void setInstance() {
        synchronized (lock) {
            if (instance != null) {
                instance = this;
            }
        }
    }

    /**
     * Each match element adds one entry, with no duplicate check, unlike add.
     */
    class MatchHandler extends DefaultHandler {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if ("match".equals(localName)) {
                MatchCache.this.matches.add(MatchDetails.fromAttributes(attributes));
            }
        }
    }

    public void add(MatchDetails matchDetails) {
        boolean found = false;

        // A linear scan by matchId, so each add costs time in proportion to the list size, and the
        // entry added first for an id is the one kept.
        for (final Object o: matches) {
            MatchDetails md = (MatchDetails) o;
            if (matchDetails.matchId.equals(md.matchId)) {
                found = true;
                break;
            }
        }

        if (!found) matches.add(matchDetails);
    }

    public void clear() {
        this.matches.clear();
    }

    public MatchDetails get(int position) { return (MatchDetails)this.matches.get(position); }

    /**
     * Returns the first entry whose matchId equals key, or null when none does.
     */
    public MatchDetails findByKey(String key) {
        for (final Object o: matches) {
            MatchDetails details = (MatchDetails) o;
            if (details.matchId.equals(key)) {
                return details;
            }
        }

        return null;
    }

    public int size() { return this.matches.size(); }

    /**
     * Rewrites the whole list each time. Any exception is logged and not rethrown, so callers
     * can't tell whether the file was written.
     */
    public void save() {
        Debugging.logDebug(this.getCacheName(), "write()");
        StringBuilder builder = new StringBuilder();
        try {
            builder.append("<matchcache>");
            for (final Object o: matches) {
                MatchDetails matchDetails = (MatchDetails) o;
                builder.append(matchDetails.toXmlString());
            }

            builder.append("</matchcache>");
            String fileData = builder.toString();

            writeBytes(fileData.getBytes());
        } catch (Exception e2) {
            Debugging.logException(e2);
        }
    }
}

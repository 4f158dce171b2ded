/*
 * Keeps a cache of game records waiting to be sent to the server, and writes it to an XML file so
 * unsent games survive a restart. Stats resets requested while offline are queued in a list held
 * only in memory. syncGame appends a record and writes the file, then calls syncGamesToServer when
 * a network is available. syncGamesToServer sends the queued deletes first and then posts every
 * cached record. It removes only the posted records, and only after a response with no error. The
 * items list is guarded by its own monitor, and the singleton by a static lock.
 */
package com.quabetra.solitaire.data;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.helper.RunnableHelper;
import com.quabetra.solitaire.helper.SimpleHttpListener;
import com.quabetra.solitaire.server.DeleteSolitaireStats;
import com.quabetra.solitaire.server.PostSolitaireGames;
import com.quabetra.solitaire.server.ServerBase;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SyncManager extends DataCache {
    private SyncManager() {
    }

    public static SyncManager getInstance() {
        // Creation and loading both happen under the static lock, so concurrent first callers all
        // receive the same, already loaded instance.
        synchronized (lock) {
            if (instance == null) {
                instance = new SyncManager();
                instance.load();
            }
            return instance;
        }
    }

    @Override
    protected String getCacheName() {
        return "SyncManager";
    }

    @Override
    protected String getFileName() {
        return "synccache.xml";
    }

    @Override
    public DefaultHandler createHandler() {
        return new SyncItemHandler();
    }

    /**
     * Replace the static instance with this one.
     * 
     */
    @Override
    protected void setInstance() {
        synchronized (lock) {
            if (instance != null) {
                instance = this;
            }
        }
    }

    public void clear() {
        Debugging.logDebug(getCacheName(), "clear()");
        // The file is rewritten only when something was removed, so clearing an empty cache does
        // no I/O.
        synchronized (items) {
            if (items.size() > 0) {
                items.clear();
                write();
            }
        }
    }
    
    public void deleteGameStats(int id) {
        // When online, the delete runs at once and the synced-<id> preference is reset to 0. When
        // offline, the id is queued as text; the next syncGamesToServer sends it and resets the
        // same preference.
        if (Utils.isNetworkAvailable(QuabetraApp.getAppContext())) {
            RunnableHelper.runSafely(new DeleteSolitaireStats(id, null));
            Utils.setLongPref("synced-" + id, 0L);
        }
        else {
            synchronized (pendingStatsDeletes) {
                pendingStatsDeletes.add(Integer.toString(id));
            }
        }
    }

    public boolean hasPendingItems() {
        return items.size() > 0;
    }
    
    public void syncGame(SyncItem item) {
        Debugging.logDebug(getCacheName(), "syncGame()");
        synchronized (items) {
            // The record is written to disk before any network attempt, so it stays cached even if
            // the post later fails.
            items.add(item);
            write();
        }
        
        if (Utils.isNetworkAvailable(QuabetraApp.getAppContext())) {
            syncGamesToServer();
        }
    }

    public void syncGamesToServer() {
        Debugging.logWarning(getCacheName(), "SyncManager.syncGamesToServer()");

        if (!Utils.isNetworkAvailable(QuabetraApp.getAppContext())) {
            return;
        }
        final ArrayList<String> deletes;
        // The queue is copied and emptied under its lock, so ids added after this point wait for
        // the next sync and are not sent twice.
        synchronized (pendingStatsDeletes) {
            deletes = new ArrayList<>(pendingStatsDeletes);
            pendingStatsDeletes.clear();
        }
        try {
            final ArrayList<SyncItem> posted;
            final String payload;
            // The snapshot and the payload are taken under the same lock, so the records removed
            // on success are exactly the ones sent, and games added meanwhile stay cached.
            // toJsonPayload locks items again, which Java monitors allow for the same thread.
            synchronized (items) {
                posted = new ArrayList<>(items);
                payload = toJsonPayload();
            }
            final PostSolitaireGames post = new PostSolitaireGames(payload, new SimpleHttpListener() {
                @Override
                public void onResponse(ServerBase request, int errorCode) {
                    // The posted games are removed only when the request reports no error.
                    // Otherwise the games stay cached for the next sync.
                    if (!request.isError()) {
                        synchronized (items) {
                            // SyncItem does not override equals, so removeAll matches by identity
                            // and removes exactly the snapshot's objects.
                            if (items.removeAll(posted)) {
                                write();
                            }
                        }
                    }
                }
            });
            // The deletes are sent before the post, so a reset made offline clears only the games
            // played before it.
            RunnableHelper.runSafely(() -> {
                for (String id : deletes) {
                    new DeleteSolitaireStats(Integer.parseInt(id), null).run();
                    Utils.setLongPref("synced-" + id, 0L);
                }
                post.run();
            });
        }
        catch (Throwable t) {
            Debugging.logException(t);
        }
    }

    /**
     * Builds {"app":..., "userId":..., "games":[...]} with one toJSON object per cached record,
     * separated by commas. With no records, games is an empty array. If a record throws, the
     * entries already appended stay and the array is still closed.
     */
    public String toJsonPayload() {
        StringBuilder buf = new StringBuilder();
        buf.append("{");
        buf.append("\"app\":\"quabetra-free\", ");
        buf.append("\"userId\":\"").append(Utils.getUserId()).append("\", ");
        buf.append("\"games\":[");
        try {
            int gameCount = 0;
            synchronized (items) {
                for (SyncItem game : items) {
                    if (gameCount > 0)
                        buf.append(", ");
                    
                    buf.append(game.toJSON());
                    gameCount++;
                }
            }
        }
        catch (Throwable t) {
            Debugging.logException(t);
        }
        buf.append("]}");
        return buf.toString();
    }

    public void write() {
        Debugging.logDebug(getCacheName(), "write()");
        try {
            StringBuilder buf = new StringBuilder();
            buf.append("<syncCache>");
            synchronized (items) {
                for (SyncItem item : items) {
                    buf.append(item.toXmlElement());
                }
            }
            buf.append("</syncCache>");
            writeBytes(buf.toString().getBytes());
        }
        catch (Exception ex) {
            Debugging.logException(ex);
        }
    }


    /**
     * Each syncItem element met during parsing adds one record. Other elements, such as the
     * syncCache root, are skipped.
     */
    class SyncItemHandler extends DefaultHandler {
        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) {
            if ("syncItem".equals(localName)) {
                items.add(SyncItem.fromXmlAttributes(attributes));
            }
        }
    }
    private static SyncManager instance;
    private final ArrayList<SyncItem> items = new ArrayList<>();
    private static final Object lock = new Object();

    /**
     * Ids of stats resets made while offline. They are kept only in memory, because write saves
     * items alone.
     */
    private final ArrayList<String> pendingStatsDeletes = new ArrayList<>();
}

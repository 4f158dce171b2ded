package com.quabetra.solitaire.data;

import android.util.Log;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.helper.RunnableHelper;
import com.quabetra.solitaire.server.HttpRequestListener;
import com.quabetra.solitaire.server.RequestDealConfig;
import com.quabetra.solitaire.server.RequestWinningDeals;
import com.quabetra.solitaire.server.ServerBase;

import java.util.ArrayList;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds the downloaded winning deals for one deal id, read from winningdeals-<id>.dat as fixed
 * 138-byte records.
 */
public class WinningDealsCache extends DataCache {
    /**
	 * Get the shared cache instance, creating and loading a new one when the id changes.
	 * @param dealId id of the deal cache to use.
	 * @return
	 */
	public static WinningDealsCache getInstance(int dealId) {
    	synchronized (lock) {
    		// Only one deal id is shared at a time. Asking for another id replaces the shared
    		// instance and reads that id's file.
    		if (instance == null || dealId != cachedDealId) {
        		instance = new WinningDealsCache(dealId);
        		instance.load();
    			cachedDealId = dealId;
    		}
    		return instance;
    	}
    }
    /**
     * Create an instance for a given deal id without putting it in the shared instance.
     * @param dealId
     * @return
     */
    public static WinningDealsCache forDeal(int dealId) {
    	return new WinningDealsCache(dealId);
    }
    @Override
    protected String getCacheName() {
        return "WinningDealsCache";
    }

    @Override
    protected String getFileName() {
        return "winningdeals-"+dealId+".dat";
    }

    @Override
    public DefaultHandler createHandler() {
        return null;
    }

    /**
     * Parse the byte buffer as fixed-size binary deal records instead of XML.
     * 
     */
    @Override
    protected void parseBytes(byte[] bytes) {
    	// The record count comes from preferences, not from the byte length, so 3 deals need 414
    	// bytes. If the data is shorter, the copy throws and only the deals parsed so far are
    	// kept.
    	int dealCount = Preferences.getWinningDealCount();
        try {
            byte[] buf = new byte[138];
            int bufIndex = 0;
            int dealIndex = 0;
            while (dealIndex < dealCount) {
                for (int m = 0; m < 138; m++, bufIndex++) {
                    buf[m] = bytes[bufIndex];
                }
                // fromBytes copies every value out of buf, so buf can be reused for the next
                // record.
                WinningDeal deal = WinningDeal.fromBytes(buf);
                deals.add(deal);
                if (verbose) {
                    Debugging.logDebug(getCacheName(), deal.toString());
                }
                ++dealIndex;
            }
        }
        catch (Exception ex) {
        	Debugging.logException(ex);
        }
    }
    @Override
    protected void setInstance() {
    	synchronized (lock) {
    		if (instance != null && dealId == cachedDealId) {
    			instance = this;
    		}
    	}
    }

	public void clear() {
			Debugging.logDebug(getCacheName(), "clear cache");
			if (deals.size() > 0) {
				// An index of -1 makes the next nextDeal call take the out-of-range path and fetch
				// again.
				Utils.saveIntPreference("winningdeal-index-"+dealId, -1);
				deals.clear();
				deleteCacheFile();
			}
	}

    /**
     * Return the next deal from the cache. Will return the deal and update the index for
     * future calls. Will return null if the stored index is out of range.
     * 
     * @return
     */
    public WinningDeal nextDeal() {
    	String indexKey = "winningdeal-index-"+dealId;
    	int dealIndex = Utils.getIntPreference(indexKey, 0);
        if (dealIndex < 0 || dealIndex >= deals.size()) {
            if (Debugging.enabled)
                Log.e(getCacheName(), "getNextDeal() invalid index.");
            
            long currentTime = System.currentTimeMillis();
    		long lastConfigTime = Utils.getLongPref("last-deal-config", 0L);
    		int ttl = Preferences.getWinningDealTtlMillis();
    		// When the deal config was never fetched or is older than its time-to-live, it is
    		// fetched first. The deals are then requested only if that request ends without error.
    		if (lastConfigTime == 0 || lastConfigTime + ttl < currentTime) {
    			
                RunnableHelper.runSafely(new RequestDealConfig(new HttpRequestListener() {
					
					@Override public void onResponse(ServerBase request, int errorCode) {
						if (request.isError()) return;
						
	            		RunnableHelper.runSafely(new RequestWinningDeals(dealId, null));
					}
					@Override public void onStarted(ServerBase request) {
					}
				}));
    		} else {
        		RunnableHelper.runSafely(new RequestWinningDeals(dealId, null));
    		}
            return null;
        }
        WinningDeal wd = (WinningDeal)deals.get(dealIndex);
        // The index is advanced before returning, so each deal is handed out once.
        Utils.saveIntPreference(indexKey, dealIndex + 1);
        if (dealIndex == deals.size() - 1) {
            // Last cached deal handed out: fetch more.
            RunnableHelper.runSafely(new RequestWinningDeals(dealId, null));
        }
        return wd;
    }

    public boolean hasDeals() {
		return deals.size() != 0;
	}
    public void load(byte[] data, boolean verbose) {
    	this.verbose = verbose;
    	parseBytes(data);
    	setInstance();
    }

    private WinningDealsCache(int dealId) {
    	this.dealId = dealId;
    }
    
    private static WinningDealsCache instance;
    private static int cachedDealId;
    private final ArrayList deals = new ArrayList();
    private boolean verbose = false;
	private int dealId;

    private static final Object lock = new Object();
}

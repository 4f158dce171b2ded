/*
 * Fetches a random window of winning deals for one game from the winning-deals host and stores it
 * in that game's WinningDealsCache. The URL joins the configured host, the path saved by
 * RequestDealConfig and the game's file name. configure adds an HTTP Range header so only
 * getWinningDealCount records are downloaded. The bytes that come back replace the cache, and the
 * game's saved deal index is reset.
 */
package com.quabetra.solitaire.server;

import android.util.Log;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.GameItem;
import com.quabetra.solitaire.data.GameListCache;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.data.WinningDealsCache;

import java.net.HttpURLConnection;
import java.util.Random;

public class RequestWinningDeals extends ServerBase {
    /**
     * Looked up once at construction; getUrl, handleResponse and configure all depend on it being
     * found for gameType.
     */
    private GameItem gameItem;

	public RequestWinningDeals(int gameType, HttpRequestListener listener) {
		super(listener);
		
		gameItem = GameListCache.getInstance().findItemById(gameType);
	}

	@Override
    protected String getUrl() {
		String path = Utils.getPreferenceString("winningdeals-path", "/v1/");
		String url = com.quabetra.solitaire.QuabetraApp.getAppContext().getString(com.quabetra.solitaire.R.string.winning_deals_url) + path + gameItem.getFileName();

		return url;
    }

	@Override
    public boolean handleResponse() {
        try {
        	int type = gameItem.getType();
        	String prefsKey = "winningdeal-index-" + type;
        	// The index goes back to 0 because the cache is about to hold a new set of deals.
        	Utils.saveIntPreference(prefsKey, 0);
        	Debugging.logDebug(getTag(), prefsKey + " reset to 0.");
        	
        	WinningDealsCache wdc = WinningDealsCache.forDeal(type);
        	// The bytes are loaded into memory first and then written out, so if load throws,
        	// nothing is persisted.
        	wdc.load(response,  true);
        	wdc.writeBytes(response);
        } catch (Exception e) {
            setError(e.getMessage());
            responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            Debugging.logException(e);
        }
        
        return true;
	}

	@Override
    protected String getTag() {
    	return "RequestWinningDeals";
    }

	@Override
	protected void configure(HttpURLConnection c) {
		// extra is the number of records left over after a window of getWinningDealCount records.
		// For example, with 1000 records of 64 bytes and a count of 100, extra is 900. startRecord
		// is then drawn from 0 to 899; with 10 the range is bytes=640-7039.
		int extra = gameItem.getRecordCount() - Preferences.getWinningDealCount();
		Debugging.logDebug(getTag(), "nRecordsOffset=" + extra);
		// When the file has fewer records than requested, no Range is set and the whole file is
		// fetched.
		if (extra >=0) {
			Random rnd = new Random();
	        // nextInt needs a positive bound, so extra 0 maps straight to record 0.
	        int startRecord = extra > 0 ? rnd.nextInt(extra) : 0;
	        Debugging.logDebug(getTag(), "startRecord=" + startRecord);
	        
	        long startByte = (long) startRecord * gameItem.getRecordSize();
	        Debugging.logDebug(getTag(), "startByte=" + startByte);
	        if (startByte < 0) {
	        	Debugging.logWarning(getTag(), "startByte < 0!");
	        	startByte = 0;
	        }

	        long endByte = startByte + Preferences.getWinningDealCount() * gameItem.getRecordSize();
	        Debugging.logDebug(getTag(), "endByte=" + endByte);
	        
			StringBuilder sb = new StringBuilder();
			sb.append("bytes=").append(startByte).append("-").append(endByte-1);	// the Range end is inclusive
			c.addRequestProperty("Range", sb.toString());
			Log.d(getTag(), "Range=" + sb.toString());
		}
	}
}

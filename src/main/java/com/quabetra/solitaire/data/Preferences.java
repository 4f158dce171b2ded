/*
 * Gives static, typed access to the app's stored settings through Utils, and each getter supplies
 * its own default when a key is unset. Card-back choices resolve to drawable ids: a style number
 * picks a drawable family, and a shared color index picks the color within it. Scale is stored
 * separately for each game type and orientation of the active game. saveIntSetting and
 * saveBooleanSetting store a value and then announce it with an in-app broadcast; every other
 * setter stores without announcing.
 */
package com.quabetra.solitaire.data;

import com.quabetra.solitaire.R;
import android.content.Intent;

import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;

public class Preferences {
	
	/**
	 * -1 marks "not computed yet". After the first call the default corner radius is fixed for the
	 * life of the process.
	 */
	private static int undoLimit = -1;
	
    public static int getBackgroundColorIndex() {
        return Utils.getIntPreference("prefBackgroundColorIndex", 0);
    }
    
    /**
     * Picks a back0 drawable by the card-back color index: 0 white, 1 blue, 2 red, 4 orange, 5
     * green. Index 3 and every unlisted value fall to brown.
     */
    public static int getBackgroundColorNameRes() {
        switch (getCardBackColorIndex()) {
            case 0:  return R.drawable.back0_white;
            case 1:  return R.drawable.back0_blue;
            case 2:  return R.drawable.back0_red;
            case 4:  return R.drawable.back0_orange;
            case 5:  return R.drawable.back0_green;
            default: return R.drawable.back0_brown;
        }
    }
    
    /**
     * These fixed drawables, and the ones returned by the hint, sync and winning title getters,
     * serve card-back styles 6 to 12 and do not depend on the color index.
     */
    public static int getBackgroundTitleRes() {
        return R.drawable.cardback9;
    }
    
    public static int getCardSetTitleRes() {
        return R.drawable.cardback10;
    }
    
    public static int getCardSpeedTitleRes() {
        return R.drawable.cardback11;
    }
    
    public static int getAppNameRes() {
        return R.drawable.custom_photo;
    }

    /**
     * The default of 1 makes getCardBackResId use getCardBackColorNameRes.
     */
    public static int getCardBack() {
        return Utils.getIntPreference("prefCardBack", 1);
    }
    
    /**
     * Same color mapping as above, applied to the back5 family.
     */
    public static int getCardBackBadgeRes() {
        switch (getCardBackColorIndex()) {
            case 0:  return R.drawable.back5_white;
            case 1:  return R.drawable.back5_blue;
            case 2:  return R.drawable.back5_red;
            case 4:  return R.drawable.back5_orange;
            case 5:  return R.drawable.back5_green;
            default: return R.drawable.back5_brown;
        }
    }
    
    /**
     * Same color mapping for the back1 family; getCardBackColorNameRes returns the same drawables.
     */
    public static int getCardBackColorIconRes() {
        switch (getCardBackColorIndex()) {
            case 0:  return R.drawable.back1_white;
            case 1:  return R.drawable.back1_blue;
            case 2:  return R.drawable.back1_red;
            case 4:  return R.drawable.back1_orange;
            case 5:  return R.drawable.back1_green;
            default: return R.drawable.back1_brown;
        }
    }
    
    /**
     * The default of 1 selects blue in every color switch here.
     */
    public static int getCardBackColorIndex() {
        return Utils.getIntPreference("prefCardBackColorIndex", 1);
    }
    
    public static int getCardBackColorNameRes() {
        switch (getCardBackColorIndex()) {
            case 0:  return R.drawable.back1_white;
            case 1:  return R.drawable.back1_blue;
            case 2:  return R.drawable.back1_red;
            case 4:  return R.drawable.back1_orange;
            case 5:  return R.drawable.back1_green;
            default: return R.drawable.back1_brown;
        }
    }
    
    /**
     * Maps card-back style 0 to 12 to a drawable id; styles 0 to 5 also depend on the color index,
     * and 6 to 12 are fixed. Example: style 5 with color index 2 gives back5_red, and the defaults
     * (style 1, color 1) give back1_blue. Any other style returns 0.
     */
    public static int getCardBackResId() {
        switch (Preferences.getCardBack()) {
            case 0:  return Preferences.getBackgroundColorNameRes();
            case 1:  return Preferences.getCardBackColorNameRes();
            case 2:  return Preferences.getBackgroundColorIconRes();
            case 3:  return Preferences.getCardBackColorIconRes();
            case 4:  return Preferences.getUndoTitleRes();
            case 5:  return Preferences.getCardBackBadgeRes();
            case 6:  return Preferences.getHintTitleRes();
            case 7:  return Preferences.getSyncTitleRes();
            case 8:  return Preferences.getWinningTitleRes();
            case 9:  return Preferences.getBackgroundTitleRes();
            case 10: return Preferences.getCardSetTitleRes();
            case 11: return Preferences.getCardSpeedTitleRes();
            case 12: return Preferences.getAppNameRes();
            
            default: return 0;
        }
    }
    
    public static int getCardSet() {
        return Utils.getIntPreference("prefCardSet", 2);
    }
    
    /**
     * Falls back to getDefaultCardSpeed, which is 50, when unset.
     */
    public static int getCardSpeed() {
        return Utils.getIntPreference("prefCardSpeed", getDefaultCardSpeed());
    }
    
    public static int getDefaultCardSpeed() {
        return 50;
    }
    
    /**
     * Scales the stored value to 60 percent with integer math; the default of 17 gives 17*60/100 =
     * 10, and the fraction is dropped.
     */
    public static int getHintDelay() {
        return (int) (Utils.getIntPreference("prefHintDelay", 17) * 60 / 100);
    }

    public static int getHintTitleRes() {
        return R.drawable.cardback6;
    }
    
    public static int getBackgroundColorIconRes() {
        switch (Preferences.getCardBackColorIndex()) {
            case 0:  return R.drawable.back0_white;
            case 1:  return R.drawable.back0_blue;
            case 2:  return R.drawable.back0_red;
            case 4:  return R.drawable.back0_orange;
            case 5:  return R.drawable.back0_green;
            default: return R.drawable.back0_brown;
        }
    }
    
    /**
     * The key is prefScale plus the active game's type plus port or land, so each game and
     * orientation keeps its own scale. With no active game it returns 1 and reads nothing.
     */
    public static float getScale () {
    	if (GameCache.getInstance().getActiveGame() != null) {
    		return Utils.getFloatPref("prefScale" + GameCache.getInstance().getActiveGame().getGameType() + (Utils.isPortrait() ? "port" : "land"), 1.0f);
    	}
    	else {
    		return 1;
    	}
    }

    public static int getSoundLevel() {
        return Utils.getIntPreference("prefSoundLevel", 50);
    }
	
    public static int getSyncTitleRes() {
        return R.drawable.cardback7;
    }
    
    /**
     * The prefCardCornerRadius setting; unset, a full version gets 5 and any other version 10.
     */
    public static int getCardCornerRadius() {
    	if(undoLimit == -1){
    		undoLimit = QuabetraApp.isFullVersion() ? 5 : 10;
    	}
    	return Utils.getIntPreference("prefCardCornerRadius", undoLimit);
    }

    public static int getUndoTitleRes() {
        switch (getCardBackColorIndex()) {
            case 0:  return R.drawable.back4_white;
            case 1:  return R.drawable.back4_blue;
            case 2:  return R.drawable.back4_red;
            case 4:  return R.drawable.back4_orange;
            case 5:  return R.drawable.back4_green;
            default: return R.drawable.back4_brown;
        }
    }

    public static int getWinningDealCount() {
        return Utils.getIntPreference("winningdeals-numdeals", 100);
    }

    public static int getWinningDealPercentage() {
        return Utils.getIntPreference("prefWinningDealPercentage", 100);
    }

    /**
     * The value is stored in hours; for example, 24 gives 86,400,000 ms and the default of 0 gives
     * 0. The multiplication is done in int, so values above 596 hours exceed the int range and
     * wrap.
     */
    public static int getWinningDealTtlMillis() {
        return Utils.getIntPreference("winningdeals-ttl", 0) * 60 * 60 * 1000;
    }

    public static int getWinningTitleRes() {
        return R.drawable.cardback8;
    }
    
    /**
     * An unset key returns an empty string, not null; getPendingEmail works the same way.
     */
    public static String getPlayerEmail(){
    	return Utils.getPreferenceString("prefPlayerEmail", "");
    }
    
    public static String getPendingEmail(){
    	return Utils.getPreferenceString("prefPendingEmail", "");
    }
    
    /**
     * Both the stored choice and Utils.isAnimationEnabled must be true; isWinningAnimation follows
     * the same rule.
     */
    public static boolean isDealAnimation() {
        return Utils.getBooleanPreference("prefDealAnimation", true) && Utils.isAnimationEnabled();
    }
    
    public static boolean isDoubleTapToZoom() {
        return Utils.getBooleanPreference("prefDoubleTapToZoom", false);
    }
    
    public static boolean isIllegalMoveAnim() {
        return Utils.getBooleanPreference("prefIllegalMoveAnim", true);
    }   
    
    public static boolean isAutoplayHint() {
        return Utils.getBooleanPreference("prefAutoplayHint", true);
    }
    
    public static boolean isAutoplayToWin() {
        return Utils.getBooleanPreference("prefAutoplayToWin", false);
    }
    
    public static boolean isIllegalMoveSound() {
        return Utils.getBooleanPreference("prefIllegalMoveSound", true);
    }

    public static boolean isLockOrientation() {
        return Utils.getBooleanPreference("prefLockOrientation", false);
    }
    
    public static boolean isLongPressHidesToolbar() {
        return Utils.getBooleanPreference("prefLongPressHidesToolbar", false);
    }
    
    public static boolean isMatchPlayEnabled() {
        return Utils.getBooleanPreference("prefMatchPlayEnabled", false);
    }
    
    public static boolean isPinchToZoom() {
        return Utils.getBooleanPreference("prefPinchToZoom", false);
    }

    public static boolean isShowIconLabels() {
        return Utils.getBooleanPreference("prefShowIconLabels", true);
    }

    public static boolean isShowMoves() {
        return Utils.getBooleanPreference("prefShowMoves", true);
    }

    public static boolean isShowScore() {
        return Utils.getBooleanPreference("prefShowScore", true);
    }
    
    public static boolean isShowStock() {
        return Utils.getBooleanPreference("prefShowStock", false);
    }
    
    public static boolean isShowTime() {
        return Utils.getBooleanPreference("prefShowTime", true);
    }

    /**
     * Stored inverted under prefMuteSound. setSoundEnabled writes the inverse and setSoundMuted
     * writes the value itself, both to that same key.
     */
    public static boolean isSoundEnabled() {
        return !Utils.getBooleanPreference("prefMuteSound", false);
    }
    
    public static boolean isStatusBar() {
        return Utils.getBooleanPreference("prefStatusBar", false);
    }
    
    public static boolean isStreakProtector() {
        return Utils.getBooleanPreference("prefStreakProtector", true);
    }
    
    public static boolean isSwapUndoAndRules() {
        return Utils.getBooleanPreference("prefSwapUndoAndRules", false);
    }
    
    public static boolean isToolbarHidden() {
        return Utils.getBooleanPreference("prefToolbarHidden", false);
    }
    
    public static boolean isWinningAnimation() {
        return Utils.getBooleanPreference("prefWinningAnimation", true) && Utils.isAnimationEnabled();
    }
    
    /**
     * Muted sound or a sound level of 0 turns winning sounds off, whatever prefWinningSounds
     * holds.
     */
    public static boolean isWinningSounds() {
    	if(isSoundEnabled() == false || getSoundLevel() == 0){
    		return false;
    	}
        return Utils.getBooleanPreference("prefWinningSounds", true);
    }

    public static boolean isSyncStatsEnabled() {
        return Utils.getBooleanPreference("prefSyncStatsEnabled", true);
    }
    
    public static void setToolbarHidden(boolean value) {
        Utils.setBooleanPreference("prefToolbarHidden", value);
    }

    public static void setSoundEnabled(boolean value) {
        Utils.setBooleanPreference("prefMuteSound", !value);
    }

    public static void setBackgroundColorIndex(int value) {
        Utils.saveIntPreference("prefBackgroundColorIndex", value);
    }

    /**
     * No range check is done; an index the color switches do not list resolves to brown.
     */
    public static void setCardBackColorIndex(int value) {
        Utils.saveIntPreference("prefCardBackColorIndex", value);
    }

    public static void setCardBack(int value) {
        Utils.saveIntPreference("prefCardBack", value);
    }

    public static void setCardSpeed(int value) {
        Utils.saveIntPreference("prefCardSpeed", value);
    }

    public static void setCardSet(int value) {
        Utils.saveIntPreference("prefCardSet", value);
    }

    public static void setSoundMuted(boolean value) {
        Utils.setBooleanPreference("prefMuteSound", value);
    }

    public static void setEmailVerified(boolean value) {
    	Utils.setBooleanPreference("prefEmailVerified", value);
    }

    /**
     * Writes under the same key getScale reads; without an active game nothing is stored.
     */
    public static void setScale(float value) {
    	if (GameCache.getInstance().getActiveGame() != null) {
    		
    		Utils.putFloatPref("prefScale" + GameCache.getInstance().getActiveGame().getGameType() + (Utils.isPortrait() ? "port" : "land"), value);
    	}
    }
    
	/**
	 * Stores the value first, then broadcasts the settings_changed action with the key and the
	 * value as a string. setPackage limits delivery to receivers in this app's own package.
	 */
	public static void saveIntSetting( final String key, final int value ) {
		Utils.saveIntPreference( key, value );
		Intent intent = new Intent( "com.quabetra.spider.settings_changed" );
		intent.putExtra( "setting-name", key );
		intent.putExtra( "setting-value", Integer.toString( value ) );
		intent.setPackage(QuabetraApp.getAppContext().getPackageName());
		QuabetraApp.getAppContext().sendBroadcast( intent );
	}
	
	/**
	 * Same store-then-broadcast sequence as saveIntSetting, with the value sent as the text true
	 * or false.
	 */
	public static void saveBooleanSetting( final String key, final boolean value ) {
		Utils.setBooleanPreference( key, value );
		Intent intent = new Intent( "com.quabetra.spider.settings_changed" );
		intent.putExtra( "setting-name", key );
		intent.putExtra( "setting-value", Boolean.toString( value ) );
		intent.setPackage(QuabetraApp.getAppContext().getPackageName());
		QuabetraApp.getAppContext().sendBroadcast( intent );
	}

    public static void setPlayerEmail(String value) {
    	Utils.setPrefString("prefPlayerEmail", value);
    }
    
    public static void setPendingEmail(String value) {
    	Utils.setPrefString("prefPendingEmail", value);
    }
	
}

/*
 * Turns the Klondike game into a draw-three variant: each stock tap moves the stock's top card to
 * the waste fan at once and two more after growing delays, and a tap on an empty stock returns all
 * waste cards to the stock. The Enhanced Waste Pile preference decides whether the fan is enabled
 * after creation and after each tap.
 */
package com.quabetra.solitaire.game;

import com.quabetra.solitaire.R;
import android.content.Context;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.data.SettingItem;

import java.util.ArrayList;

public class KlondikeDeal3 extends KlondikeDeal1 {

  private boolean isEnhancedWastePile() {
    return Utils.getBooleanPreference("prefEnhancedWastePile" + getGameType(), false);
  }

  /**
   * Both delayed moves re-check the stock, so a draw from a stock holding fewer than three cards
   * moves only what is left.
   */
  private void moveFirstDelayedCard() {
    if (stock.isEmpty()) {
      return;
    }

    moveCardSequence(stock.lastCard, wasteFan, 1, true);
  }

  private void moveSecondDelayedCard() {
    if (stock.isEmpty()) {
      return;
    }

    moveCardSequence(stock.lastCard, wasteFan, 1, true);
  }

  @Override
  protected void addWastePileSetting(ArrayList settings) {
    settings.add(new SettingItem("Enhanced Waste Pile", "prefEnhancedWastePile" + getGameType(), "boolean", "false"));
  }

  // MARK - KlondikeDeal1 class overrides

  @Override
  public int getGameType() {
    return 11;
  }

  @Override
  protected int getWasteFanOffsetX() {
    return Constants.largePadding / 2;
  }

  @Override
  protected int getWasteFanOffsetY() {
    return Constants.extraLargePadding / 2;
  }

  @Override
  protected int getWasteFanStep() {
    return Constants.largePadding * 2 + Constants.mediumPadding;
  }

  @Override
  protected int getStockHeight() {
    return Constants.extraLargePadding * 3 + Utils.dpToPixels(16);
  }

  @Override
  protected void createWaste(Context context) {
    super.createWaste(context);

    if (isEnhancedWastePile()) {
      wasteFan.enableFan();
    } else {
      wasteFan.disableFan();
    }
  }

  @Override
  protected void touchOnStock() {
    clearHeldCard();

    pushUndoState();

    wasteFan.disableFan();

    if (!stock.isEmpty()) {
      // deal 3 more cards

      Utils.playSound(R.raw.carddraw);

      addMove();

      var defaultDelay = 50;
      var defaultAnimationSpeed = 50;
      // Faster card speeds shorten the gap. For example, a card speed of 60 gives
      // (100-60)*50/100+50 = 70, so the second card leaves at 70 and the third at 140.
      var delay = (int) ((100 - Preferences.getCardSpeed()) * (float) defaultAnimationSpeed / 100) + defaultDelay;

      // Cards already fanned are collapsed into the waste before the new draw fills the fan.
      wasteFan.moveFanTo(waste);

      moveCardSequence(stock.lastCard, wasteFan, 1, true);

      QuabetraApp.postDelayed(this::moveFirstDelayedCard, delay);

      QuabetraApp.postDelayed(this::moveSecondDelayedCard, delay * 2);
    } else if (!wasteFan.isEmpty() || !waste.isEmpty()) {
      // move all waste cards back to stock

      isUndoing = true;

      wasteFan.moveFanTo(waste);

      isUndoing = false;

      moveAllCards(waste, stock, 2);
    }

    // The fan is re-enabled right away, while the two delayed moves may still be pending.
    if (isEnhancedWastePile()) {
      wasteFan.enableFan();
    }
  }

  @Override
  protected String getLogTag() {
    return "KlondikeDeal3";
  }
}

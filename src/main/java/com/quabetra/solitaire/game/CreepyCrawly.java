/*
 * Deals and lays out a Scorpion variant that adds an eighth column to the seven Scorpion tableau
 * fields. Each column gets six cards, 48 in total, and every remaining card goes to the stack
 * returned by findOpenFoundation. layoutGame builds the eight columns plus one foundation stack
 * and one stock-list stack; initialDeal fills them afterwards.
 */
package com.quabetra.solitaire.game;

import com.quabetra.solitaire.R;
import android.content.Context;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.view.GameBoard;

/**
 CreepyCrawly
 A Scorpion variant dealt to eight columns of six cards; the remaining cards go to the waste pile.
 */
public class CreepyCrawly extends Scorpion {
  Stack eighthPile;

  @Override
  public int getGameType() {
    return 26;
  }

  @Override
  public int getColumnCount() {
    return 8;
  }

  @Override
  protected String getLogTag() {
    return "CreepyCrawly";
  }

  @Override
  protected void resetStackFlags() {
    for(Stack s : stacks) {
      // Stacks created with zero offsets, the foundation and stock stacks from layoutGame, keep
      // them; only nonzero offsets are reset to the defaults.
      if(s.hiddenOffsetY != 0) s.hiddenOffsetY = Stack.defaultHiddenOffsetY;
      if(s.shownOffsetY != 0) s.shownOffsetY = Stack.defaultShownOffsetY;
    }
  }

  @Override
  protected void initialDeal() {
    Debugging.logDebug(getLogTag(), "initialDeal()");

    if(deck == null) {
      Debugging.logError(getLogTag(), "initialDeal(), deck == null");
      return;
    }

    Utils.playSound(R.raw.card_turn);

    boolean sounds = Preferences.isDealAnimation();
    Card c;

    int anim = 1;

    // Each column starts with one card through placeCard, followed by five cards dealt face up.
    c = deck.popTop();
    placeCard(c, tableau1, sounds ? anim++ : 0);
    for(int i = 0; i < 5; i++) dealFaceUpCard(tableau1, sounds ? anim++ : 0);

    c = deck.popTop();
    placeCard(c, tableau2, sounds ? anim++ : 0);
    for(int i = 0; i < 5; i++) dealFaceUpCard(tableau2, sounds ? anim++ : 0);

    c = deck.popTop();
    placeCard(c, tableau3, sounds ? anim++ : 0);
    for(int i = 0; i < 5; i++) dealFaceUpCard(tableau3, sounds ? anim++ : 0);

    c = deck.popTop();
    placeCard(c, tableau4, sounds ? anim++ : 0);
    for(int i = 0; i < 5; i++) dealFaceUpCard(tableau4, sounds ? anim++ : 0);

    c = deck.popTop();
    placeCard(c, tableau5, sounds ? anim++ : 0);
    for(int i = 0; i < 5; i++) dealFaceUpCard(tableau5, sounds ? anim++ : 0);

    c = deck.popTop();
    placeCard(c, tableau6, sounds ? anim++ : 0);
    for(int i = 0; i < 5; i++) dealFaceUpCard(tableau6, sounds ? anim++ : 0);

    c = deck.popTop();
    placeCard(c, tableau7, sounds ? anim++ : 0);
    for(int i = 0; i < 5; i++) dealFaceUpCard(tableau7, sounds ? anim++ : 0);

    c = deck.popTop();
    placeCard(c, eighthPile, sounds ? anim++ : 0);
    for(int i = 0; i < 5; i++) dealFaceUpCard(eighthPile, sounds ? anim++ : 0);

    c = deck.popTop();
    // findOpenFoundation is asked again for each card, so the remaining cards can be spread over
    // stacks if it returns different ones.
    while(c != null) {
      findOpenFoundation().addCard(c);
      c = deck.popTop();
    }

    // The penalty covers one deck.
    subtractDeckPenalty(1);

    broadcastStatusUpdate();

    // Without animation the deal-complete handler runs at once, except while a saved game is being
    // restored.
    if(sounds) QuabetraApp.addAnimationCompleteListener(dealCompleteListener5);
    else if(!Utils.isRestoringGame()) dealCompleteListener5.onAnimationComplete();
  }

  @Override
  public void layoutGame() {
    Debugging.logDebug(getLogTag(), "layoutGame()");

    GameBoard gameBoard = QuabetraApp.getGameBoard();
    Context context = gameBoard.getContext();

    // Clears all stack lists so a new layout never keeps stacks from an earlier one.
    gameBoard.removeAllViews();
    tableauStacks.clear();
    stockStacks.clear();
    foundationStacks.clear();
    stacks.clear();

    nextStackId = 0;

    tapToPlay = isTapToPlay();

    tableau1 = createStack(context, 13);
    tableau2 = createStack(context, 13);
    tableau3 = createStack(context, 13);
    tableau4 = createStack(context, 13);
    tableau5 = createStack(context, 13);
    tableau6 = createStack(context, 13);
    tableau7 = createStack(context, 13);
    eighthPile = createStack(context, 13);

    tableauStacks.add(tableau1);
    tableauStacks.add(tableau2);
    tableauStacks.add(tableau3);
    tableauStacks.add(tableau4);
    tableauStacks.add(tableau5);
    tableauStacks.add(tableau6);
    tableauStacks.add(tableau7);
    tableauStacks.add(eighthPile);

    Stack stack = createStack(context, 0);
    stack.shownOffsetY = 0;
    stack.hiddenOffsetY = 0;
    // Neither the foundation nor the stock-list stack flips cards on its own, and both lie flat
    // with no vertical offsets.
    stack.autoFlip = false;
    foundationStacks.add(stack);

    stack = createStack(context, 15);
    stack.shownOffsetY = 0;
    stack.hiddenOffsetY = 0;
    stack.autoFlip = false;
    stockStacks.add(stack);

    applyLayout(false);

    // posX and posY take the foundation's laid-out position, which applyLayout has just set.
    posX = foundationStacks.get(0).position.x;
    posY = foundationStacks.get(0).position.y;
  }

}

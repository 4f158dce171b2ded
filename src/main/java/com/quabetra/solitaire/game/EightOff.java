/*
 * Sets up and deals a variant of BakersGame with eight tableau columns, four foundations and eight
 * single-card cells, split into four free cells and four reserves. layoutGame builds every stack,
 * registers each in the inherited lists and calls applyLayout; onLayoutPhone and onLayoutTablet
 * each position those stacks in their own arrangement. initialDeal then fills the tableau and the
 * first four cells from the deck. The layout and deal methods dereference the stack fields that
 * layoutGame assigns, so it must run before either of them.
 */
package com.quabetra.solitaire.game;

import android.content.Context;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.view.GameBoard;

import java.util.Iterator;

public class EightOff extends BakersGame {
   /**
    * Reserve cells are created with the same stack type as the free cells and are added to
    * freeCells after them, so any code that walks freeCells sees eight cells, with the reserves
    * last.
    */
   protected Stack reserve1;
   protected Stack reserve2;
   protected Stack reserve3;
   protected Stack reserve4;

   @Override
   protected String getLogTag() {
      return "EightOff";
   }

   @Override
   public int getGameType() {
      return 6;
   }

   @Override
   protected boolean allowsEmptyTarget(Card target) {
      // An empty column accepts only a king (rank 13), and a null target is refused; EightOffEasy
      // relaxes this to any non-null card.
      return target != null && target.rank == 13;
   }

   @Override
   public void layoutGame() {
      Debugging.logDebug(this.getLogTag(), "layoutGame()");
      GameBoard gameBoard = QuabetraApp.getGameBoard();
      Context context = gameBoard.getContext();
      // Views, stack lists and the id counter are all reset first, so calling this again rebuilds
      // the board instead of adding a second set of stacks.
      gameBoard.removeAllViews();
      this.tableauStacks.clear();
      this.wasteStacks.clear();
      this.freeCells.clear();
      this.stacks.clear();
      this.nextStackId = 0;
      this.tapToPlay = this.isTapToPlay();
      // Each foundation holds 13 cards, one per rank, and has a shownOffsetY of 0 so its cards are
      // not spread vertically.
      this.foundation1 = this.createStack(context, 1);
      this.foundation1.targetCount = 13;
      this.foundation1.shownOffsetY = 0;
      this.foundation2 = this.createStack(context, 1);
      this.foundation2.targetCount = 13;
      this.foundation2.shownOffsetY = 0;
      this.foundation3 = this.createStack(context, 1);
      this.foundation3.targetCount = 13;
      this.foundation3.shownOffsetY = 0;
      this.foundation4 = this.createStack(context, 1);
      this.foundation4.targetCount = 13;
      this.foundation4.shownOffsetY = 0;
      this.freeCell1 = this.createStack(context, 14);
      this.freeCell1.shownOffsetY = 0;
      this.freeCell2 = this.createStack(context, 14);
      this.freeCell2.shownOffsetY = 0;
      this.freeCell3 = this.createStack(context, 14);
      this.freeCell3.shownOffsetY = 0;
      this.freeCell4 = this.createStack(context, 14);
      this.freeCell4.shownOffsetY = 0;
      this.reserve1 = this.createStack(context, 14);
      this.reserve1.shownOffsetY = 0;
      this.reserve2 = this.createStack(context, 14);
      this.reserve2.shownOffsetY = 0;
      this.reserve3 = this.createStack(context, 14);
      this.reserve3.shownOffsetY = 0;
      this.reserve4 = this.createStack(context, 14);
      this.reserve4.shownOffsetY = 0;
      this.tableau1 = this.createStack(context, 13);
      this.tableau2 = this.createStack(context, 13);
      this.tableau3 = this.createStack(context, 13);
      this.tableau4 = this.createStack(context, 13);
      this.tableau5 = this.createStack(context, 13);
      this.tableau6 = this.createStack(context, 13);
      this.tableau7 = this.createStack(context, 13);
      this.tableau8 = this.createStack(context, 13);
      // Foundations go into wasteStacks. The order of every list here is the order later iterated;
      // for example, onLayoutTablet places freeCells left to right in exactly this order.
      this.wasteStacks.add(this.foundation1);
      this.wasteStacks.add(this.foundation2);
      this.wasteStacks.add(this.foundation3);
      this.wasteStacks.add(this.foundation4);
      this.freeCells.add(this.freeCell1);
      this.freeCells.add(this.freeCell2);
      this.freeCells.add(this.freeCell3);
      this.freeCells.add(this.freeCell4);
      // The reserves share the freeCells list with the four free cells, which gives one row of
      // eight cells in the tablet layout.
      this.freeCells.add(this.reserve1);
      this.freeCells.add(this.reserve2);
      this.freeCells.add(this.reserve3);
      this.freeCells.add(this.reserve4);
      this.tableauStacks.add(this.tableau1);
      this.tableauStacks.add(this.tableau2);
      this.tableauStacks.add(this.tableau3);
      this.tableauStacks.add(this.tableau4);
      this.tableauStacks.add(this.tableau5);
      this.tableauStacks.add(this.tableau6);
      this.tableauStacks.add(this.tableau7);
      this.tableauStacks.add(this.tableau8);
      this.applyLayout(false);
      this.posX = Utils.getScreenWidth();
      this.posY = Constants.smallPadding;
   }

   @Override
   public int getColumnCount() {
      return 8;
   }

   @Override
   protected void onLayoutPhone(boolean animate) {
      int gap = Utils.dpToPixels(4.0D);
      int tableauWidth = Constants.largePadding * 8 + gap * 7;
      int cellSpacing = Constants.largePadding + gap;
      // rowHeight is four cells plus three 2dp gaps and is used to centre the foundation and cell
      // columns vertically. For example, with extraLargePadding 60px and 2dp = 4px, rowHeight is
      // 4*60+3*4 = 252, so on an 800px board topY = 400-126 = 274.
      int rowHeight = Constants.extraLargePadding * 4 + Utils.dpToPixels(2.0D) * 3;
      int topY = QuabetraApp.getGameBoard().getBoardHeight() / 2 - rowHeight / 2;
      int offsetY = Constants.extraLargePadding + Utils.dpToPixels(2.0D);
      // On a short board the centred top would rise above the padding, so it is clamped to
      // smallPadding.
      if (topY < Constants.smallPadding) {
         topY = Constants.smallPadding;
      }

      int x;
      // In the default layout the foundations form a column at the left edge, the free cells a
      // column at the right edge, and the reserves a column one step inward from them; the else
      // branch mirrors this.
      if (!this.isReverseLayout()) {
         x = Constants.tinyPadding;
         this.foundation1.setPosition(x, topY, animate);
         this.foundation2.setPosition(x, this.foundation1.position.y + offsetY, animate);
         this.foundation3.setPosition(x, this.foundation2.position.y + offsetY, animate);
         this.foundation4.setPosition(x, this.foundation3.position.y + offsetY, animate);
         x = Utils.getScreenWidth() - Constants.largePadding - Constants.tinyPadding;
         this.freeCell1.setPosition(x, topY, animate);
         // Free cell rows are taken from the foundation rows; both columns start at topY and step
         // by the same offsetY, so each free cell lines up with the foundation across from it.
         this.freeCell2.setPosition(x, this.foundation1.position.y + offsetY, animate);
         this.freeCell3.setPosition(x, this.foundation2.position.y + offsetY, animate);
         this.freeCell4.setPosition(x, this.foundation3.position.y + offsetY, animate);
         // The reserve column sits one card width plus gap inward from the free cells.
         x = x - Constants.largePadding - gap;
         this.reserve1.setPosition(x, topY, animate);
         this.reserve2.setPosition(x, this.reserve1.position.y + offsetY, animate);
         this.reserve3.setPosition(x, this.reserve2.position.y + offsetY, animate);
         this.reserve4.setPosition(x, this.reserve3.position.y + offsetY, animate);
      } else {
         x = Utils.getScreenWidth() - Constants.largePadding - Constants.tinyPadding;
         this.foundation1.setPosition(x, topY, animate);
         this.foundation2.setPosition(x, this.foundation1.position.y + offsetY, animate);
         this.foundation3.setPosition(x, this.foundation2.position.y + offsetY, animate);
         this.foundation4.setPosition(x, this.foundation3.position.y + offsetY, animate);
         x = Constants.tinyPadding;
         this.freeCell1.setPosition(x, topY, animate);
         this.freeCell2.setPosition(x, this.foundation1.position.y + offsetY, animate);
         this.freeCell3.setPosition(x, this.foundation2.position.y + offsetY, animate);
         this.freeCell4.setPosition(x, this.foundation3.position.y + offsetY, animate);
         x = x + Constants.largePadding + gap;
         this.reserve1.setPosition(x, topY, animate);
         this.reserve2.setPosition(x, this.reserve1.position.y + offsetY, animate);
         this.reserve3.setPosition(x, this.reserve2.position.y + offsetY, animate);
         this.reserve4.setPosition(x, this.reserve3.position.y + offsetY, animate);
      }

      // The tableau row ignores the centred topY, runs along the top and is centred horizontally.
      // For example, a 1080px screen with largePadding 40 and gap 4 gives tableauWidth 348, a
      // start x of 540-174 = 366, and each later column 44px to the right.
      topY = Constants.smallPadding;
      x = Utils.getScreenWidth() / 2 - tableauWidth / 2;
      this.tableau1.setPosition(x, topY, animate);
      this.tableau2.setPosition(this.tableau1.position.x + cellSpacing, topY, animate);
      this.tableau3.setPosition(this.tableau2.position.x + cellSpacing, topY, animate);
      this.tableau4.setPosition(this.tableau3.position.x + cellSpacing, topY, animate);
      this.tableau5.setPosition(this.tableau4.position.x + cellSpacing, topY, animate);
      this.tableau6.setPosition(this.tableau5.position.x + cellSpacing, topY, animate);
      this.tableau7.setPosition(this.tableau6.position.x + cellSpacing, topY, animate);
      this.tableau8.setPosition(this.tableau7.position.x + cellSpacing, topY, animate);
   }

   @Override
   protected void onLayoutTablet(boolean animate) {
      int gap = Constants.mediumPadding;
      // The tablet layout has three rows from top to bottom: four foundations, eight cells and
      // eight tableau columns. The foundation row is centred on a four-card width and the other
      // two rows on an eight-card width.
      int startY = Utils.dpToPixels(16.0D);
      int bottomRowStartX = Utils.getScreenWidth() / 2 - (Constants.largePadding * 8 + gap * 7) / 2;
      int bottomRowStartX2 = Utils.getScreenWidth() / 2 - (Constants.largePadding * 4 + gap * 3) / 2;
      this.foundation1.setPosition(bottomRowStartX2, startY, animate);
      this.foundation2.setPosition(this.foundation1.position.x + Constants.largePadding + gap, startY, animate);
      this.foundation3.setPosition(this.foundation2.position.x + Constants.largePadding + gap, startY, animate);
      this.foundation4.setPosition(this.foundation3.position.x + Constants.largePadding + gap, startY, animate);
      // Each later row starts one extraLargePadding plus four gaps below the previous row.
      startY = this.foundation1.position.y + Constants.extraLargePadding + gap * 4;
      bottomRowStartX = Utils.getScreenWidth() / 2 - (Constants.largePadding * 8 + gap * 7) / 2;
      Iterator iterator = this.freeCells.iterator();

      Stack col;
      // Each cell is placed one largePadding plus gap to the right of the one before it, in
      // freeCells order, so the free cells come first and the reserves follow.
      while(iterator.hasNext()) {
         col = (Stack)iterator.next();
         col.setPosition(bottomRowStartX, startY, animate);
         bottomRowStartX = col.position.x + Constants.largePadding + gap;
      }

      startY += Constants.extraLargePadding + gap * 4;
      bottomRowStartX = Utils.getScreenWidth() / 2 - (Constants.largePadding * 8 + gap * 7) / 2;

      for(iterator = this.tableauStacks.iterator(); iterator.hasNext(); ) {
         col = (Stack)iterator.next();
         col.setPosition(bottomRowStartX, startY, animate);
         bottomRowStartX = col.position.x + Constants.largePadding + gap;
      }

   }

   @Override
   protected void initialDeal() {
      Debugging.logDebug(this.getLogTag(), "initialDeal()");
      // Without a deck nothing is dealt and the deal-complete listener never runs.
      if (this.deck == null) {
         Debugging.logError(this.getLogTag(), "initialDeal(), deck == null");
      } else {
         Utils.showMessage(R.string.message_bake_cookies);
         boolean animate = Preferences.isDealAnimation();
         // The delay keeps growing across all stacks; without animation every card is dealt with no delay.
         int delay = 1;
         int i = 0;

         // The outer loop deals six cards to tableau1. Once i reaches 6, the branch below deals
         // six cards to each of tableau2 through tableau8 and one to each of freeCell1 through
         // freeCell4, then returns. That makes 8*6+4 = 52 cards, and the reserves start empty.
         while(true) {
            if (i >= 6) {
               i = 0;

               while(i < 6) {
                  this.dealFaceUpCard(this.tableau2, animate ? delay : 0);
                  if (animate) {
                     ++delay;
                  }

                  ++i;
               }

               i = 0;

               while(i < 6) {
                  this.dealFaceUpCard(this.tableau3, animate ? delay : 0);
                  if (animate) {
                     ++delay;
                  }

                  ++i;
               }

               i = 0;

               while(i < 6) {
                  this.dealFaceUpCard(this.tableau4, animate ? delay : 0);
                  if (animate) {
                     ++delay;
                  }

                  ++i;
               }

               i = 0;

               while(i < 6) {
                  this.dealFaceUpCard(this.tableau5, animate ? delay : 0);
                  if (animate) {
                     ++delay;
                  }

                  ++i;
               }

               i = 0;

               while(i < 6) {
                  this.dealFaceUpCard(this.tableau6, animate ? delay : 0);
                  if (animate) {
                     ++delay;
                  }

                  ++i;
               }

               i = 0;

               while(i < 6) {
                  this.dealFaceUpCard(this.tableau7, animate ? delay : 0);
                  if (animate) {
                     ++delay;
                  }

                  ++i;
               }

               i = 0;

               while(i < 6) {
                  this.dealFaceUpCard(this.tableau8, animate ? delay : 0);
                  if (animate) {
                     ++delay;
                  }

                  ++i;
               }

               // Only the four free cells receive a card. With animation the delays run from 1 to
               // 52, because freeCell4 is the last card and does not advance the delay.
               this.dealFaceUpCard(this.freeCell1, animate ? delay : 0);
               if (animate) {
                  ++delay;
               }

               this.dealFaceUpCard(this.freeCell2, animate ? delay : 0);
               if (animate) {
                  ++delay;
               }

               this.dealFaceUpCard(this.freeCell3, animate ? delay : 0);
               if (animate) {
                  ++delay;
               }

               this.dealFaceUpCard(this.freeCell4, animate ? delay : 0);
               // The deck penalty and status broadcast happen after every card has been dealt and
               // before completion is signalled.
               this.subtractDeckPenalty(1);
               this.broadcastStatusUpdate();
               // With animation the deal completes through the listener once animations end;
               // without it the listener runs here, except while a saved game is restored.
               if (animate) {
                  QuabetraApp.addAnimationCompleteListener(this.dealCompleteListener);
               } else if (!Utils.isRestoringGame()) {
                  this.dealCompleteListener.onAnimationComplete();
               }

               return;
            }

            this.dealFaceUpCard(this.tableau1, animate ? delay : 0);
            if (animate) {
               ++delay;
            }

            ++i;
         }
      }
   }

   @Override
   public int getTableauWidth() {
      // This matches the tablet row width, where the gap is mediumPadding: eight card widths plus
      // seven gaps.
      return Constants.mediumPadding * 7 + Constants.largePadding * 8;
   }
}

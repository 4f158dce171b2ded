/*
 * Runs a Spider-style game on eight tableau stacks, one stack in foundationStacks and four in
 * stockStacks that each complete at 13 cards. layoutGame builds and positions the stacks,
 * initialDeal fills them, and onFoundationEmptied deals one card onto each tableau stack from the
 * stack returned by findLastOpenFoundation. Taps reach onStackChanged, which either selects a card
 * or moves the held card and adjusts the score. hasDragRestriction and isHintable rank
 * destinations the same way, preferring a same-suit top with the longest run. The nested
 * SuitSelectionItem reads and saves the chosen suits in a preference keyed by getGameType.
 */
package com.quabetra.solitaire.game;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quabetra.solitaire.AdapterItem;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.IValidation;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.fragments.Message;
import com.quabetra.solitaire.helper.FontHelper;
import com.quabetra.solitaire.view.GameBoard;

import com.quabetra.solitaire.R;

public class Spiderling4Suits extends AbsSpider {

  /**
   * Reports whether the card has any tableau destination. A stack whose top is one rank above the
   * card qualifies; a same-suit top beats any other suit, and between two of the same kind the
   * longer countRunLength wins, with ties keeping the earlier stack. An empty tableau stack is
   * used only when nothing else qualifies.
   */
  @Override
  protected boolean isHintable(Card card) {
    if (card == null) return false;

    Stack bestStack = null;
    for (Stack stack : tableauStacks) {
      // Empty stacks are left for the fallback search below.
      if (stack.lastCard == null) continue;

      if (card.isSameSuitAs(stack.lastCard) && stack.lastCard.isOneRankAbove(card)) {
        // In case the top card on the current stack has the same suit, and
        // the current stack is longer than the one we have stored, use the
        // current stack instead
        //
        if (bestStack == null ||
            !card.isSameSuitAs(bestStack.lastCard) ||
            countRunLength(stack) > countRunLength(bestStack)) {
          bestStack = stack;
        }
      } else if (stack.lastCard.isOneRankAbove(card)) {
        // The suit differs, so this stack only replaces a stored stack
        // without a suit match, and only when it is longer
        //
        if ((bestStack == null || !card.isSameSuitAs(bestStack.lastCard)) &&
            (bestStack == null || countRunLength(stack) > countRunLength(bestStack))) {
          bestStack = stack;
        }
      }
    }

    if (bestStack == null) {
      for (Stack stack : tableauStacks) {
        if (!stack.isEmpty()) continue;

        bestStack = stack;
        break;
      }
    }

    return bestStack != null;
  }

  /**
   * Rebuilds every stack from scratch: all views and stack lists are cleared and nextStackId is
   * reset to 0 before any stack is created. The one foundation and four stock stacks lie flat,
   * with zero vertical offsets and no auto flip; each stock stack has targetCount 13, so
   * isComplete reports it full at 13 cards, and only the first shows placeholder mode 15.
   */
  @Override
  public void layoutGame() {
    Debugging.logDebug(getLogTag(), "layoutGame()");

    GameBoard gameBoard = QuabetraApp.getGameBoard();
    Context ctx = gameBoard.getContext();
    gameBoard.removeAllViews();

    tableauStacks.clear();
    foundationStacks.clear();
    stockStacks.clear();
    stacks.clear();
    nextStackId = 0;
    tapToPlay = isTapToPlay();

    for (int i = 0; i < 8; i++) {
      tableauStacks.add(createStack(ctx, 17));
    }

    Stack foundation = createStack(ctx, 0);
    foundation.shownOffsetY = 0;
    foundation.hiddenOffsetY = 0;
    foundation.autoFlip = false;
    foundationStacks.add(foundation);

    for (int i = 0; i < 4; i++) {
      Stack pickup = createStack(ctx, (i == 0) ? 15 : 0);
      pickup.shownOffsetY = 0;
      pickup.hiddenOffsetY = 0;
      pickup.autoFlip = false;
      pickup.targetCount = 13;
      stockStacks.add(pickup);
    }

    applyLayout(false);

    // The foundation's position is only known once applyLayout has placed the stacks.
    posX = foundation.position.x;
    posY = foundation.position.y;
  }

  /**
   * Deals 28 cards, four each to tableau stacks 0 to 3 and three each to stacks 4 to 7, then moves
   * the rest of the deck to the stack from findOpenFoundation. With deal animation on, dealIndex
   * runs from 1 to 28 and staggers the cards; with it off every card gets index 0.
   */
  @Override
  protected void initialDeal() {
    Debugging.logDebug(getLogTag(), "initialDeal()");
    if (deck == null) {
      Debugging.logError(getLogTag(), "initialDeal(), deck == null");
      return;
    }

    Utils.playSound(R.raw.sound_game_init);

    boolean deal = Preferences.isDealAnimation();
    int dealIndex = 1;

    for(int i = 0; i < 4; i++, dealIndex++) {
      Card card1 = deck.popTop();
      Stack stack1 = tableauStacks.get(0);
      placeCard(card1, stack1, deal ? dealIndex : 0);
    }

    for(int j = 0; j < 4; j++, dealIndex++) {
      Card card2 = deck.popTop();
      Stack stack2 = tableauStacks.get(1);
      placeCard(card2, stack2, deal ? dealIndex : 0);
    }

    for(int k = 0; k < 4; k++, dealIndex++) {
      Card card3 = deck.popTop();
      Stack stack3 = tableauStacks.get(2);
      placeCard(card3, stack3, deal ? dealIndex : 0);
    }

    for(int i = 0; i < 4; i++, dealIndex++) {
      Card card1 = deck.popTop();
      Stack stack1 = tableauStacks.get(3);
      placeCard(card1, stack1, deal ? dealIndex : 0);
    }

    for(int j = 0; j < 3; j++, dealIndex++) {
      Card card2 = deck.popTop();
      Stack stack2 = tableauStacks.get(4);
      placeCard(card2, stack2, deal ? dealIndex : 0);
    }

    for(int k = 0; k < 3; k++, dealIndex++) {
      Card card3 = deck.popTop();
      Stack stack3 = tableauStacks.get(5);
      placeCard(card3, stack3, deal ? dealIndex : 0);
    }

    for(int i = 0; i < 3; i++, dealIndex++) {
      Card card1 = deck.popTop();
      Stack stack1 = tableauStacks.get(6);
      placeCard(card1, stack1, deal ? dealIndex : 0);
    }

    for(int j = 0; j < 3; j++, dealIndex++) {
      Card card2 = deck.popTop();
      Stack stack2 = tableauStacks.get(7);
      placeCard(card2, stack2, deal ? dealIndex : 0);
    }

    // If no open foundation is found, the remaining cards stay in the deck.
    Stack freeSpace = findOpenFoundation();
    if (freeSpace != null) {
      Card c = deck.popTop();
      while (c != null) {
        freeSpace.pushCard(c, false);
        c = deck.popTop();
      }
    }

    subtractDeckPenalty(1);

    broadcastStatusUpdate();

    // Without animation nothing will fire dealListener, so the tableau is flipped here and
    // flipListener's completion handler is called directly.
    if (deal) {
      QuabetraApp.addAnimationCompleteListener(dealListener);
    } else {
      autoFlipTableau();
      flipListener.onAnimationComplete();
    }
  }

  /**
   * Deals from the stack given by findLastOpenFoundation, one flipped card per tableau stack in
   * order, with slide delays of 10, 20, up to 80. moveCardWithDelay relinks each card at once, so
   * nextStack.lastCard is already the next card on the following pass; if the source runs out,
   * later stacks get nothing. The whole deal is one undo state and one move.
   */
  @Override
  protected void onFoundationEmptied() {
    Stack nextStack = findLastOpenFoundation();
    if (nextStack == null) {
      Debugging.logDebug(getLogTag(), "touchOnStock(), getNextStockStack() returned null");
      return;
    }
    // An empty source deals nothing and records no undo state or move.
    if (nextStack.isEmpty()) return;

    clearHeldCard();

    pushUndoState();
    Utils.playSound(R.raw.sound_deal_cards);

    int delay = 10;
    Card c = nextStack.lastCard;
    for (Stack stack : tableauStacks) {
      if (c == null) break;
      c.flipRight(1);
      stack.moveCardWithDelay(c, delay, false);
      c = nextStack.lastCard;
      delay += 10;
    }
    addMove();

    QuabetraApp.addAnimationCompleteListener(completeRunListener);
  }

  /**
   * Ranks tableau stacks for the held card as isHintable does, skipping stacks whose top is in
   * recentCards, and hands the winner to onStackChanged as if its top card were tapped. Recording
   * each chosen top makes repeated calls cycle through other targets. When no candidate is left,
   * recentCards is cleared and the search runs once more; that call cannot recurse again, because
   * recentCards is empty if it also finds nothing.
   */
  @Override
  public boolean hasDragRestriction() {
    if (heldCard == null) return false;

    Stack matchingStack = null;
    for (Stack stack : tableauStacks) {
      if (stack.lastCard == null) continue;
      if (recentCards.contains(stack.lastCard)) continue;

      if (heldCard.isSameSuitAs(stack.lastCard) && stack.lastCard.isOneRankAbove(heldCard)) {
        if (matchingStack == null ||
            !heldCard.isSameSuitAs(matchingStack.lastCard) ||
            countRunLength(stack) > countRunLength(matchingStack)) {
          matchingStack = stack;
        }
      } else if (stack.lastCard.isOneRankAbove(heldCard) &&
                 (matchingStack == null || !heldCard.isSameSuitAs(matchingStack.lastCard)) &&
                  (matchingStack == null || countRunLength(stack) > countRunLength(matchingStack))) {
        matchingStack = stack;
      }
    }

    if (matchingStack == null) {
      for (Stack stack : tableauStacks) {
        if (stack.isEmpty()) {
          matchingStack = stack;
          break;
        }
      }
    }

    if (matchingStack != null) {
      recentCards.add(matchingStack.lastCard);
      onStackChanged(matchingStack, matchingStack.lastCard);
      return true;
    } else if (!recentCards.isEmpty()) {
      recentCards.clear();
      return hasDragRestriction();
    } else {
      return false;
    }
  }

  /**
   * With a held card, tries to move it onto stack; otherwise selects the tapped card. before is
   * the card under the held one in its source stack: if it is face up, same suit and one rank
   * above, the move breaks a same-suit link and subtractWasteScore applies, while landing on a
   * same-suit top applies addWasteScore. An empty stack takes any held card, and a tap on a
   * face-down card only clears the selection.
   */
  @Override
  protected void onStackChanged(Stack stack, Card tappedCard) {
    Card before = null;
    if (heldCard != null) {
      before = heldCard.stack.getCardBefore(heldCard);
    }
    if (stack.isEmpty()) {
      if (heldCard != null) {
        pushUndoState();
        if (before != null && before.faceState == 1 &&
            before.isSameSuitAs(heldCard) &&
            before.isOneRankAbove(heldCard)) {
          subtractWasteScore();
        }
        moveHeldCardTo(stack);

        addMove();
      } else {
        clearHeldCard();
      }
    } else if (tappedCard != null && tappedCard.faceState == 2) {
      clearHeldCard();
    } else if (heldCard != null && stack.lastCard.isOneRankAbove(heldCard)) {
      pushUndoState();
      if (before != null && before.faceState == 1 &&
          before.isSameSuitAs(heldCard) &&
          before.isOneRankAbove(heldCard)) {
        subtractWasteScore();
      }
      if (heldCard.isSameSuitAs(stack.lastCard)) {
        addWasteScore();
      }
      moveHeldCardTo(stack);

      addMove();
      QuabetraApp.addAnimationCompleteListener(completeRunListener);
    } else {
      // No tapped card and no valid move leave the current selection as it is.
      if (tappedCard == null) return;

      // A card can be picked up alone from the top, or with the cards after it when isSequence
      // accepts them.
      if (tappedCard.nextCard == null) {
        setHeldCard(tappedCard);
      } else if (isSequence(tappedCard)) {
        setHeldCard(tappedCard);
      } else {
        clearHeldCard();
      }
    }
  }

  /**
   * Only face-up cards outside foundationStacks and stockStacks can be dragged, and only when they
   * are the last card or head a sequence; nothing moves while the app is busy.
   */
  @Override
  public boolean canMoveCard(Card card) {
    if (QuabetraApp.isBusy()) return false;
    if (card == null) return false;
    if (card.stack == null) return false;
    if (foundationStacks.contains(card.stack)) return false;
    if (stockStacks.contains(card.stack)) return false;
    if (card.faceState == 2) return false;
    return (card.nextCard == null) || isSequence(card);
  }

  /**
   * Accepts only tableau stacks other than the card's own: an empty one takes any card, a
   * non-empty one needs a top one rank above the card, with no suit check.
   */
  @Override
  public boolean canDropCard(Card card, Stack destStack) {
    Debugging.logError(getLogTag(), "canDropCard, card="+card+", destStack="+destStack);
    if (card == null) return false;
    if (card.stack.equals(destStack)) return false;

    Stack dest = null;
    if (tableauStacks.contains(destStack) && destStack.isEmpty()) {
      dest = destStack;
    } else if (tableauStacks.contains(destStack) && destStack.lastCard != null) {
      if (destStack.lastCard.isOneRankAbove(card)) dest = destStack;
    }
    return dest != null;
  }

  /**
   * Also forms part of the suit preference key used by SuitSelectionItem.
   */
  @Override
  public int getGameType() {
    return 41;
  }

  @Override
  protected String getLogTag() {
    return "Spiderling4Suits";
  }

  /**
   * List item for picking exactly suitCount of the four suits. Selection state lives only in each
   * image's alpha, 1.0 for chosen and 0.4 for not chosen; isValid turns the lit images into the
   * stored preference value.
   */
  class SuitSelectionItem implements AdapterItem, IValidation {

    private final int suitCount;
    /**
     * Left null when suitCount is 0 or above 3.
     */
    private String defaultSelection;
    private ImageView suit1Image;
    private ImageView suit2Image;
    private ImageView suit3Image;
    private ImageView suit4Image;

    private View rootView;

    SuitSelectionItem(int suitCount) {
      this.suitCount = suitCount;
      switch (suitCount) {
        case 0:
          break;
        case 1:
          defaultSelection = "1";
          break;
        case 2:
          defaultSelection = "1,4";
          break;
        case 3:
          defaultSelection = "1,4,2";
          break;
      }
    }

    /**
     * The toggle methods switch between exactly 1.0 and 0.4, the values createView sets and
     * isValid compares against.
     */
    private void toggleSuit1(View v) {
      if (suit1Image.getAlpha() == 1.0f) {
        suit1Image.setAlpha(0.4f);
      } else {
        suit1Image.setAlpha(1.0f);
      }
      Utils.animateSelection(suit1Image);
    }

    private void toggleSuit2(View v) {
      if (suit2Image.getAlpha() == 1.0f) {
        suit2Image.setAlpha(0.4f);
      } else {
        suit2Image.setAlpha(1.0f);
      }
      Utils.animateSelection(suit2Image);
    }

    private void toggleSuit3(View v) {
      if (suit3Image.getAlpha() == 1.0f) {
        suit3Image.setAlpha(0.4f);
      } else {
        suit3Image.setAlpha(1.0f);
      }
      Utils.animateSelection(suit3Image);
    }

    private void toggleSuit4(View v) {
      if (suit4Image.getAlpha() == 1.0f) {
        suit4Image.setAlpha(0.4f);
      } else {
        suit4Image.setAlpha(1.0f);
      }
      Utils.animateSelection(suit4Image);
    }

    /**
     * Ignores convertView and returns the same cached view on every call, so taps made earlier are
     * kept. On first build it lights the suits listed in the stored preference, e.g. "1,4" lights
     * images 1 and 4; other entries are ignored.
     */
    @Override
    public View createView(View convertView, ViewGroup parent) {
      if (rootView == null) {
        String currentSuits = Utils.getPreferenceString("prefSelectedSuits"+getGameType(),
                                                                  defaultSelection);
        rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_suite_selection, null);

        suit1Image = rootView.findViewById(R.id.suit1ImageInactive);
        suit2Image = rootView.findViewById(R.id.suit2ImageInactive);
        suit3Image = rootView.findViewById(R.id.suit3ImageInactive);
        suit4Image = rootView.findViewById(R.id.suit4ImageInactive);

        TextView label = (TextView) rootView.findViewById(R.id.text);
        label.setTypeface(FontHelper.getRegularTypeface());
        suit1Image.setAlpha(0.4f);
        suit2Image.setAlpha(0.4f);
        suit3Image.setAlpha(0.4f);
        suit4Image.setAlpha(0.4f);


        String[] selected = currentSuits.split(",");
        for (String s : selected) {
          switch (s) {
            case "1":
              suit1Image.setAlpha(1.0f);
              break;
            case "2":
              suit2Image.setAlpha(1.0f);
              break;
            case "3":
              suit3Image.setAlpha(1.0f);
              break;
            case "4":
              suit4Image.setAlpha(1.0f);
              break;
          }
        }

        // findViewById on the image returns the image itself, so each listener sits on its own
        // suit image.
        suit1Image.findViewById(R.id.suit1ImageInactive).setOnClickListener(v -> {
          toggleSuit1(v);
        });

        suit2Image.findViewById(R.id.suit2ImageInactive).setOnClickListener(v -> {
          toggleSuit2(v);
        });

        suit3Image.findViewById(R.id.suit3ImageInactive).setOnClickListener(v -> {
          toggleSuit3(v);
        });

        suit4Image.findViewById(R.id.suit4ImageInactive).setOnClickListener(v -> {
          toggleSuit4(v);
        });
      }
      return rootView;
    }

    /**
     * Returns true without saving if the view was never built. Otherwise it lists the lit suits in
     * ascending order, e.g. suits 1 and 3 give "1,3", checks the count, tells the player when the
     * value differs from the stored one, and saves it.
     */
    @Override
    public boolean isValid() {
      if (rootView == null) return true;

      // The activity supplies the alert's context and the dialog's fragment manager.
      AppCompatActivity activity = (AppCompatActivity) QuabetraApp.getGameBoard().getContext();
      StringBuilder sb = new StringBuilder();
      int selectedSuits = 0;

      if (suit1Image.getAlpha() == 1.0f) {
        sb.append("1");
        selectedSuits++;
      }
      if (suit2Image.getAlpha() == 1.0f) {
        if (sb.length() > 0) sb.append(",");
        sb.append("2");
        selectedSuits++;
      }
      if (suit3Image.getAlpha() == 1.0f) {
        if (sb.length() > 0) sb.append(",");
        sb.append("3");
        selectedSuits++;
      }
      if (suit4Image.getAlpha() == 1.0f) {
        if (sb.length() > 0) sb.append(",");
        sb.append("4");
        selectedSuits++;
      }

      // A count different from suitCount is rejected, e.g. suitCount 2 with three suits lit (or
      // none) shows "Please select only 2 suits."
      if (selectedSuits != suitCount) {
        String message = "Please select only ";
        // Only counts 1 to 3 get a suffix; any other suitCount shows the bare prefix.
        switch (suitCount) {
          case 1:
            message += "1 suit.";
            break;
          case 2:
            message += "2 suits.";
            break;
          case 3:
            message += "3 suits.";
            break;
        }
        Utils.showAlert(null, message, activity, null);
        return false;
      }

      String newSuits = sb.toString();
      if (!newSuits.equals(Utils.getPreferenceString("prefSelectedSuits"+getGameType(), defaultSelection))) {
        Bundle args = new Bundle();
        args.putString("message", "Your suit selection will take effect when you start a new game");
        args.putInt("height", Utils.dpToPixels(200.0));
        Message messageDialog = new Message();
        messageDialog.setArguments(args);
        messageDialog.show(activity.getSupportFragmentManager(), "message");
      }

      // Saved even when unchanged.
      Utils.setPrefString("prefSelectedSuits"+getGameType(),
                                                  newSuits);
      return true;
    }
  }
}

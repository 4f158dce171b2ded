/*
 * Runs the Colorado layout: four suit foundations built up from aces ("top" piles), four built
 * down from kings ("bottom" piles), twenty single-card tableau piles and a stock. layoutGame must
 * run first, since it creates every stack; stockPile stays null until then. Taps and drag drops
 * both go through onStackTapped, which either picks up a card into the shared heldCard or plays
 * the held card onto the tapped pile. Autoplay, the hint check and the autoplay-to-win check all
 * use tryMoveCard, which tests the eight foundations in a fixed order. A tableau pile emptied by a
 * foundation move is refilled from the stock's top card.
 */
package com.quabetra.solitaire.game;

import com.quabetra.solitaire.R;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.data.SettingItem;
import com.quabetra.solitaire.helper.AnimationCompleteListener;
import com.quabetra.solitaire.view.GameBoard;

import java.util.ArrayList;

/**
  Colorado

  Four foundation piles start with aces and four with kings. Twenty tableau piles get one card
  each, the rest goes to the stock; an emptied tableau pile is refilled from the stock.
 */
public class Colorado extends Game {
    /**
     * Each foundation is kept as its own field so tryMoveCard can test them in a fixed order; the
     * same stacks are also listed in topPiles and bottomPiles.
     */
    Stack firstTopPile, secondTopPile, thirdTopPile, fourthTopPile;
    Stack firstBottomPile, secondBottomPile, thirdBottomPile, fourthBottomPile;
    Stack stockPile;
  /**
   * Membership lists that route taps and drops and drive the win count. Entry i of topPiles and
   * entry i of bottomPiles share the same row in onLayoutTablet.
   */
  protected ArrayList<Stack> topPiles = new ArrayList<>();
  protected ArrayList<Stack> bottomPiles = new ArrayList<>();

    @Override
    public int getGameType() {
        return 4;
    }

    @Override
    public int getDeckCount() {
        return 2;
    }

    @Override
    public int getColumnCount() {
        return 8;
    }

    @Override
    protected String getLogTag() {
        return "Colorado";
    }

    @Override
    public int getStockCount() {
      return stockPile.countCards(3);
    }

  @Override
  public ArrayList getSettings() {
    ArrayList ret = new ArrayList();

    // Keys carry the game type, so here they become "prefTapToPlay4" and "prefDisableUndo4".
    ret.add(new SettingItem("Tap to Play", "prefTapToPlay" + getGameType(), "boolean", "true"));
    ret.add(new SettingItem("Disable Undo Button", "prefDisableUndo" + getGameType(), "boolean", "false"));

    return ret;
  }

  @Override
  public boolean canAutoplay() {

    // Checks only the top card of each tableau pile and of the stock. tryMoveCard with runMove
    // false changes nothing.
    for(Stack s : tableauStacks) {
      if(canAutoPlayCard(s.lastCard)) return true;
    }
    if(canAutoPlayCard(stockPile.lastCard)) return true;

    return false;
  }

  @Override
  public boolean hasDragRestriction() {
    // Probes every foundation with the held card, passing runMove false. A legal match still moves
    // the card, and the card's stack then differing from sourceStack is how a match is detected. A
    // failed probe leaves the card held.
    Card card = heldCard;
    if(card == null) return false;
    Stack sourceStack = card.stack;

    for(Stack s : topPiles) {
      moveFromTopPile(s, false);
      if(!card.stack.equals(sourceStack)) return true;
    }
    for(Stack s : bottomPiles) {
      moveFromBottomPile(s, false);
      if(!card.stack.equals(sourceStack)) return true;
    }
    return false;
  }

  public boolean  autoPlayCard(Card card) {
    return tryMoveCard(card, true, 0);
  }

  /**
   * test if card can be moved to any of the 8 foundations
   */
  public boolean canAutoPlayCard(Card card) {
    return tryMoveCard(card, false, 0);
  }

  /**
   * Refuses null cards, cards with another card on top of them, and cards whose faceState is 2.
   * The first foundation that fits wins, with the four ace piles tested before the four king
   * piles. For example, a 5 of hearts goes onto a 4 of hearts on an ace pile or onto a 6 of hearts
   * on a king pile. With two decks both can fit at once, and then the ace pile is chosen.
   */
  protected boolean tryMoveCard(Card card, boolean runMove, int delayEach) {

    if(card == null) return false;
    if(card.nextCard != null) return false;
    if(card.faceState == 2) return false;
    // A card moved with animations disabled lands at once instead of after the requested delay.
    if(!Utils.isAnimationEnabled()) delayEach = 0;

    boolean movable = false;
    Stack destinationStack = null;
    Stack sourceStack = card.stack;

    if(card.isSameSuitAs(firstTopPile.lastCard) && card.isOneRankAbove(firstTopPile.lastCard)) {
      movable = true; destinationStack = firstTopPile;
    }
    else if(card.isSameSuitAs(secondTopPile.lastCard) && card.isOneRankAbove(secondTopPile.lastCard)) {
      movable = true; destinationStack = secondTopPile;
    }
    else if(card.isSameSuitAs(thirdTopPile.lastCard) && card.isOneRankAbove(thirdTopPile.lastCard)) {
      movable = true; destinationStack = thirdTopPile;
    }
    else if(card.isSameSuitAs(fourthTopPile.lastCard) && card.isOneRankAbove(fourthTopPile.lastCard)) {
      movable = true; destinationStack = fourthTopPile;
    }

    else if(card.isSameSuitAs(firstBottomPile.lastCard) && firstBottomPile.lastCard.isOneRankAbove(card)) {
      movable = true; destinationStack = firstBottomPile;
    }

    else if(card.isSameSuitAs(secondBottomPile.lastCard) && secondBottomPile.lastCard.isOneRankAbove(card)) {
      movable = true; destinationStack = secondBottomPile;
    }

    else if(card.isSameSuitAs(thirdBottomPile.lastCard) && thirdBottomPile.lastCard.isOneRankAbove(card)) {
      movable = true; destinationStack = thirdBottomPile;
    }

    else if(card.isSameSuitAs(fourthBottomPile.lastCard) && fourthBottomPile.lastCard.isOneRankAbove(card)) {
      movable = true; destinationStack = fourthBottomPile;
    }

    // When runMove is false, the method only reports whether a move exists.
    if(movable && runMove) {
      // While isUndoing is set, as during canAutoplayToWin, the card is appended directly. No
      // animation, held-card change, move count, score or stock refill happens then.
      if(!isUndoing) {
        destinationStack.placeCardDelayed(card, delayEach);
        clearHeldCard();
        addMove();
        addWasteScore();

        // refill an emptied pile with the top card of the stock
        if(!sourceStack.equals(stockPile) && sourceStack.isEmpty())
          moveCardAnimated(stockPile.lastCard, sourceStack, 1);

      } else {
        destinationStack.appendCard(card);
      }
    }


    return movable;
  }

  @Override
  public void dropCard(Card card, Stack destStack) {
    Debugging.logError(getLogTag(), "dropCard, card=" +card+ ", destStack=" +destStack);

    // The first card move of a game starts the game.
    card.setDidMove(true);
    if(!hasStarted()) broadcastStartGame();

    // force allowing regular moves even though Tap To Play is enabled
    boolean oldTapToPlay = tapToPlay;
    tapToPlay = false;

      // With the dragged card held, onStackTapped on the drop target runs the same path as a tap on
      // that pile.
      setHeldCard(card);
      // The old tapToPlay value is put back right after the tap has been handled.
      onStackTapped(destStack, destStack.lastCard);

    tapToPlay = oldTapToPlay;
  }

  @Override
  public boolean canAutoplayToWin() {

    // Plays the game forward on the live stacks to see whether pure autoplay wins. The state is
    // saved first with pushUndoState and restored by undo afterwards. isUndoing makes tryMoveCard
    // move cards silently, and undoCount is decremented so this check does not count as a player
    // undo.
    if(!hasStarted()) {
      Debugging.logDebug(getLogTag(), "canAutoplayToWin(), not started");
      return false;
    }
    Debugging.logDebug(getLogTag(), "canAutoplayToWin(), begin check");
    long start = System.currentTimeMillis();
    isUndoing = true;
    pushUndoState();

    boolean soundEnabled = Preferences.isSoundEnabled();
    // Sound is muted during the trial and restored from the preference read just before.
    Preferences.setSoundMuted(true);

    boolean movesMade;
    // The loop repeats until a full pass moves nothing, because each move can expose a new top
    // card on its pile or on the stock.
    do {
      movesMade = false;
      for(Stack s : tableauStacks) {
        if(autoPlayCard(s.lastCard)) {
          movesMade = true;
        }
      }
      if(autoPlayCard(stockPile.lastCard)) {
        movesMade = true;
      }
    } while(movesMade);
    // isGameWon(false) is true only when every foundation holds 13 cards.
    boolean ret = isGameWon(false);
    Preferences.setSoundMuted(!soundEnabled);
    undo(QuabetraApp.getAppContext());
    undoCount--; // subtract dummy undo
    Debugging.logDebug(getLogTag(), "canAutoplayToWin() took " + (System.currentTimeMillis() - start) + "ms, canWin=" + ret);

    isUndoing = false;
    return ret;
  }

  @Override
  public int getTableauWidth() {
    // Five pile widths plus four gaps, the same tableauWidth that onLayoutTablet centres.
    return 5 * Constants.largePadding + 4 * Constants.mediumPadding;
  }

  @Override
  public boolean autoplayToFoundations() {
    // The undo state is pushed before trying any move. If nothing moved, cancelUndo drops it, so
    // an empty autoplay leaves no undo entry. Returns false whether or not cards moved.
    boolean movesMade, anyMovesMade = false;
    pushUndoState();

    do {
      movesMade = false;
      for(Stack s : tableauStacks) {
        if(autoPlayCard(s.lastCard)) {
          movesMade = true;
        }
      }
      if(autoPlayCard(stockPile.lastCard)) {
        movesMade = true;
      }
      if(movesMade) anyMovesMade = true;

    } while(movesMade);

    if(anyMovesMade) Utils.playSound(R.raw.card_foundation);
    else cancelUndo();

    if(!hasStarted()) broadcastStartGame();
    return false;
  }

  @Override
    public boolean canMoveCard(Card card) {

    // Foundation cards can never be picked up. Tableau and stock cards can, unless the app is
    // busy.
    if(QuabetraApp.isBusy()) return false;
    if(card == null) return false;

    if(topPiles.contains(card.stack) || bottomPiles.contains(card.stack)) {
      return false;
    }
    return true;
  }

  @Override
  public boolean canDropCard(Card draggedCard, Stack destStack) {

    // The foundation rules repeat tryMoveCard's tests. Any other target accepts a card only if it
    // does not come from a tableau pile, so tableau-to-tableau drags are refused.
    Debugging.logError(getLogTag(), "canDropCard, card=" +draggedCard+ ", destStack=" +destStack);

    if (draggedCard == null) return false;

    if(destStack.equals(stockPile)) return false;

    if(topPiles.contains(destStack)) {
      return (draggedCard.isSameSuitAs(destStack.lastCard) && draggedCard.isOneRankAbove(destStack.lastCard));
    }
    if(bottomPiles.contains(destStack)) {
      return (draggedCard.isSameSuitAs(destStack.lastCard) && destStack.lastCard.isOneRankAbove(draggedCard));
    }

    return ! tableauStacks.contains(draggedCard.stack);
  }
  @Override
    public void onStackTapped(Stack sourceStack, Card movedCard) {

    // Foundations receive the held card, the stock hands out its top card, and any other pile goes
    // to moveCardToStack.
    if (topPiles.contains(sourceStack)) {
      moveFromTopPile(sourceStack, true);
    } else if (bottomPiles.contains(sourceStack)) {
      moveFromBottomPile(sourceStack, true);
    } else if (sourceStack.equals(stockPile)) {
      moveFromStock();
    } else {
      moveCardToStack(sourceStack, movedCard);
    }
    if(!hasStarted()) broadcastStartGame();
  }

  // move held card onto one of the piles started with aces
  protected void moveFromTopPile(Stack destStack, boolean runMove) {
    // Does nothing without a held card. On a mismatch, the held card is dropped only when runMove
    // is true, which lets hasDragRestriction probe without losing it. If the move emptied a
    // tableau pile, the stock's top card refills it.
    if(heldCard == null) return;
    Stack sourceStack = heldCard.stack;
    if(heldCard.isSameSuitAs(destStack.lastCard) && heldCard.isOneRankAbove(destStack.lastCard)) {
      pushUndoState();
      moveHeldCardTo(destStack);
      addMove();
      addWasteScore();
    } else {
      if(runMove) clearHeldCard();
    }
    // refill an emptied pile with the top card of the stock
    if(!sourceStack.equals(stockPile) && sourceStack.isEmpty())
      moveCardAnimated(stockPile.lastCard, sourceStack, 1);
  }

  // move held card onto one of the piles started with kings
  protected void moveFromBottomPile(Stack destStack, boolean runMove) {
    if(heldCard == null) return;
    Stack sourceStack = heldCard.stack;
    // Argument order is reversed from moveFromTopPile, matching the bottom-pile test in
    // tryMoveCard and canDropCard.
    if(heldCard.isSameSuitAs(destStack.lastCard) && destStack.lastCard.isOneRankAbove(heldCard)) {
      pushUndoState();
      moveHeldCardTo(destStack);
      addMove();
      addWasteScore();
    } else {
      if(runMove) clearHeldCard();
    }
    // refill an emptied pile with the top card of the stock
    if(!sourceStack.equals(stockPile) && sourceStack.isEmpty())
      moveCardAnimated(stockPile.lastCard, sourceStack, 1);
  }

  protected void moveFromStock() {
    // Picks up the stock's top card as the held card. The stock's auto-flip runs only if cards
    // remain.
    setHeldCard(stockPile.lastCard);
    if(!stockPile.isEmpty()) stockPile.doAutoFlip();
  }

  // move a held stock card onto a tableau pile, otherwise pick up the given card
  protected void moveCardToStack(Stack destStack, Card card) {
    // Only a card held from the stock can be placed, and here any tableau pile takes it with no
    // rank or suit test. Any other tap just picks up the tapped card and replaces the held one.
    if(heldCard != null && heldCard.stack.equals(stockPile)) {
      pushUndoState();
      moveHeldCardTo(destStack);
      addMove();
    } else
      setHeldCard(card);
  }

  @Override
  void autoFlipTableau() {
    // Tableau cards are dealt face up, so only the stock needs flipping.
    stockPile.doAutoFlip();
  }

  @Override
  int countCards() {
    int cnt;
    // stockPile is null until layoutGame has run, hence the guard.
    cnt = (stockPile != null) ? stockPile.countCards(3) : 0;
    // When won, this totals 104: eight foundations of 13 cards each.
    for(Stack s : tableauStacks) cnt += s.countCards(3);
    for(Stack s : topPiles) cnt += s.countCards(3);
    for(Stack s : bottomPiles) cnt += s.countCards(3);
    return cnt;
  }

  @Override
  public boolean isGameWon(boolean explicitUserRequest) {
    // While the app is busy, a win requested by the user is refused.
    if(explicitUserRequest && QuabetraApp.isBusy()) return false;

    if(deck == null || deck.isEmpty()) return false;


    // Every one of the eight foundations must hold exactly 13 cards for a win.
    for(Stack s : topPiles) if(s.countCards(3) != 13) return false;
    for(Stack s : bottomPiles) if(s.countCards(3) != 13) return false;

    return true;
  }

  /** initial deal - the foundation cards, one card per tableau pile and the rest to the stock */
  @Override
  protected void initialDeal() {
    // Without a deck nothing is dealt.
    Debugging.logDebug(getLogTag(), "initialDeal()");

    if(deck == null) {
      Debugging.logError(getLogTag(),"initialDeal(), deck == null");
      return;
    }

    Utils.playSound(R.raw.card_turn);

    // The deal-animation preference is kept in a variable named sounds; it controls animation
    // indices and the completion path.
    boolean sounds = Preferences.isDealAnimation();
    Card c;

    int anim = 1;

    // Each foundation gets its starting card through takeCard. The second argument is 1 for the
    // ace piles and 13 for the king piles, matching the value each pile was created with in
    // layoutGame.
    c = deck.takeCard(1, 1);
    c.setFaceState(1);
    firstTopPile.addCard(c);

    c = deck.takeCard(4, 1);
    c.setFaceState(1);
    secondTopPile.addCard(c);

    c = deck.takeCard(2, 1);
    c.setFaceState(1);
    thirdTopPile.addCard(c);

    c = deck.takeCard(3, 1);
    c.setFaceState(1);
    fourthTopPile.addCard(c);

    c = deck.takeCard(1, 13);
    c.setFaceState(1);
    firstBottomPile.addCard(c);

    c = deck.takeCard(4, 13);
    c.setFaceState(1);
    secondBottomPile.addCard(c);

    c = deck.takeCard(2, 13);
    c.setFaceState(1);
    thirdBottomPile.addCard(c);

    c = deck.takeCard(3, 13);
    c.setFaceState(1);
    fourthBottomPile.addCard(c);

    for(Stack s : tableauStacks) {
      // With animation on, each tableau card gets its own increasing animation index, 1 to 20.
      // With it off, every card gets 0.
      dealFaceUpCard(s, sounds ? anim++ : 0);
    }
    c = deck.popTop();
    // Empties whatever remains of the deck into the stock in pop order, so the last card popped
    // becomes stockPile.lastCard.
    while(c != null) {
      c.bringToFront();
      stockPile.addCard(c);
      c = deck.popTop();
    }
    // 2 matches getDeckCount().
    subtractDeckPenalty(2);
    broadcastStatusUpdate();

    // With animation, completion runs in a chain: the deal listener flips the stock, then the flip
    // listener runs.
    if(sounds) QuabetraApp.addAnimationCompleteListener(dealCompleteListener4);
    else {
      // Without animation, the stock's top card is shown, flipped, and the flip handler is called
      // at once.
      if (stockPile.lastCard != null) stockPile.lastCard.setVisibility(View.VISIBLE);
      autoFlipTableau();
      flipCompleteListener.onAnimationComplete();
    }
  }

  final AnimationCompleteListener flipCompleteListener =  this::onFlipComplete;
  private void onFlipComplete() {
    Debugging.logDebug(getLogTag(), "mFlipComplete.onAnimationComplete()");

    // show the deal preview if it is enabled and the game has not been restarted
    if(isDealPreviewEnabled() && restarts == 0 && !Utils.isRestoringGame()) {
      sendBroadcastIntent(new Intent("com.quabetra.solitaire.dealpreview"));
    }
  }

  final AnimationCompleteListener dealCompleteListener4 = this::onDealComplete5;
  /**
   * Runs after the deal animations finish. It flips the stock's top card and queues
   * flipCompleteListener for the end of that flip.
   */
  private void onDealComplete5() {
    Debugging.logDebug(getLogTag(), "mDealComplete.onAnimationComplete()");
    autoFlipTableau();
    QuabetraApp.addAnimationCompleteListener(flipCompleteListener);
  }

    @Override
    protected void onLayoutPhone(boolean animate) {
      // Phones use the same layout as tablets.
      onLayoutTablet(animate);
    }

    @Override
    protected void onLayoutTablet(boolean animate) {

      int padX = Constants.mediumPadding;
      int padY = Constants.extraLargePadding;
        // By default, the foundation columns sit at the outer ends of a centred band eight piles
        // wide.
        int width = 8 * Constants.largePadding + 7 * padX;
        int leftX  = Utils.getScreenWidth()/ 2 - width/2;
        int rightX = width + leftX - Constants.largePadding;

        // the tableau is five piles wide and four rows high
        int tableauWidth = 5 * Constants.largePadding + 4 * padX;
        // Height of four tableau rows plus the 16dp gap above the stock. startY falls back to
        // smallPadding when the board is shorter than that.
        int tableauHeight = 5 * padY + 3 * Utils.dpToPixels(5.0) + Utils.dpToPixels(16.0);
        int boardHeight = QuabetraApp.getGameBoard().getBoardHeight();

        int startX = Utils.getScreenWidth()/ 2 - tableauWidth /2;
        int startY = boardHeight / 2 - tableauHeight/2;

        int wasteX;
        int emptyColWidth = (Utils.getScreenWidth() - tableauWidth)/2;
        if(startY < 0) startY = Constants.smallPadding;

        // When the margin beside the tableau is wider than three piles, the foundations move into
        // the middle of the margins. For example, with screen 1000, tableauWidth 400 and
        // largePadding 80, emptyColWidth is 300, which is more than 240. Then leftX = 150 - 40 =
        // 110 and rightX = 890.
        if(emptyColWidth > 3*Constants.largePadding) {
          leftX  = emptyColWidth/2 - Constants.largePadding /2;
          rightX = Utils.getScreenWidth() - leftX;
        }

        int newX = startX, newY = startY;
        int topPilesIndex = 0, i = 0;
      // Places the piles five to a row. After every fifth pile, the ace and king foundations with
      // the same index go at that row's height, and the next row starts lower by padY + 5dp.
      // Twenty piles fill four rows, one per foundation pair; more piles would run past the lists.
      for(Stack s  : tableauStacks) {
        s.setPosition(newX, newY, animate);

        i++;
        if(i == 5) {
          topPiles.get(topPilesIndex).setPosition(leftX, newY, animate);
          bottomPiles.get(topPilesIndex).setPosition(rightX, newY, animate);
          topPilesIndex++;
          newX = startX; newY = newY + padY + Utils.dpToPixels(5.0);
          i = 0;
        } else {
          newX = newX + Constants.largePadding + padX;
        }
      }
        // newY has already moved below the fourth row, so the stock sits centred 16dp under the
        // tableau.
        wasteX = Utils.getScreenWidth()/ 2 - Constants.largePadding /2;
        stockPile.setPosition(wasteX, newY + Utils.dpToPixels(16.0), animate);
    }

  @Override
  public void layoutGame() {
    Debugging.logDebug(getLogTag(), "layoutGame()");

    GameBoard gameBoard = QuabetraApp.getGameBoard();
    Context context = gameBoard.getContext();

    // Everything is cleared and rebuilt, so repeated layouts do not add duplicate stacks.
    gameBoard.removeAllViews();
    tableauStacks.clear();
    topPiles.clear();
    bottomPiles.clear();
    stacks.clear();

    // Stacks are numbered again from zero in the same creation order: ace piles, king piles, the
    // twenty tableau piles, then the stock.
    nextStackId = 0;

    tapToPlay = isTapToPlay();

    firstTopPile = createStack(context, 1);
    // targetCount 13 matches the completion check in isGameWon.
    firstTopPile.targetCount = 13;
    firstTopPile.shownOffsetY = 0;
    secondTopPile = createStack(context, 1);
    secondTopPile.targetCount = 13;
    secondTopPile.shownOffsetY = 0;
    thirdTopPile = createStack(context, 1);
    thirdTopPile.targetCount = 13;
    thirdTopPile.shownOffsetY = 0;
    fourthTopPile = createStack(context, 1);
    fourthTopPile.targetCount = 13;
    fourthTopPile.shownOffsetY = 0;

    topPiles.add(firstTopPile);
    topPiles.add(secondTopPile);
    topPiles.add(thirdTopPile);
    topPiles.add(fourthTopPile);

    firstBottomPile = createStack(context, 13);
    firstBottomPile.targetCount = 13;
    firstBottomPile.shownOffsetY = 0;
    secondBottomPile = createStack(context, 13);
    secondBottomPile.targetCount = 13;
    secondBottomPile.shownOffsetY = 0;
    thirdBottomPile = createStack(context, 13);
    thirdBottomPile.targetCount = 13;
    thirdBottomPile.shownOffsetY = 0;
    fourthBottomPile = createStack(context, 13);
    fourthBottomPile.targetCount = 13;
    fourthBottomPile.shownOffsetY = 0;

    bottomPiles.add(firstBottomPile);
    bottomPiles.add(secondBottomPile);
    bottomPiles.add(thirdBottomPile);
    bottomPiles.add(fourthBottomPile);
    // twenty tableau piles
    for(int i = 0; i < 20; i++) {
      Stack st = createStack(context, 0);
      st.shownOffsetY = 0;
      tableauStacks.add(st);
    }
    stockPile = createStack(context, 0);
    stockPile.shownOffsetY = 0;
    stockPile.hiddenOffsetY = 0;

    applyLayout(false);

    // posX and posY take the stock's laid-out position, so applyLayout must already have run.
    posX = stockPile.position.x;
    posY = stockPile.position.y;
  }
}

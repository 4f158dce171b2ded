package com.quabetra.solitaire.game;

import com.quabetra.solitaire.R;
import android.content.Context;
import android.widget.Toast;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.view.GameBoard;

import java.util.ArrayList;

/**
 * Spider-style layout with seven tableau columns, one foundation that holds the undealt cards and
 * deals them out, and a waste stack that never takes drops or pick-ups.
 */
public class WillOWisp extends AbsSpider {
	Stack tableau1, tableau2, tableau3, tableau4, tableau5, tableau6, tableau7;

	@Override
	public boolean hasDragRestriction() {
		Card card = heldCard;
		if (card==null) {
			return false;
		}
		Stack movableStack = null; // valid stack for card to move to
		// first priority is a column whose last card takes the held card,
		// preferring opposite colors and then the longer run
		for (Stack stack : tableauStacks) {
			Card lastCard = stack.lastCard;
			// Empty columns are skipped here and used only as a fallback when no column takes the
			// held card.
			if (lastCard==null)
				continue;
			if (card.isOppositeColorOf(lastCard)&&lastCard.isOneRankAbove(card)) {
				// last card in column is opposite color of held card
				// and last card in column is stackable on top of held card
				if (movableStack==null||
						!card.isOppositeColorOf(movableStack.lastCard)||
						countRunLength(stack)>countRunLength(movableStack)) {
					movableStack = stack;
				}
			}
			else if (lastCard.isOneRankAbove(card) &&
					(movableStack==null ||
					(!card.isOppositeColorOf(movableStack.lastCard) &&
					countRunLength(stack)>countRunLength(movableStack)))) {
				// last card in column is stackable on top of held card
				// and there is no movable stack yet, or it is not of opposite color
				// and has a shorter run
				movableStack = stack;
			}
		}
		// second priority is to move the card to the first open stack
		if (movableStack==null)
			for (Stack stack : tableauStacks)
				if (stack.isEmpty()) {
					movableStack = stack;
					break;
				}
		if (movableStack!=null) {
			// Routing the choice through onStackChanged applies undo, waste scoring and the move
			// count the same way a tap does. An empty column passes a null last card.
			onStackChanged(movableStack, movableStack.lastCard);
			return true;
		}
		else
			return false;
	}
	
	@Override
	public void layoutGame() {
		Debugging.logDebug(getLogTag(),"layoutGame()");
		
		GameBoard gameBoard = QuabetraApp.getGameBoard();
		Context context = gameBoard.getContext();
		
		// make sure everything is really clear
		gameBoard.removeAllViews();
		// Clearing before any createStack call, including nextStackId, keeps a second reset from
		// adding duplicate stacks.
		tableauStacks.clear();
		stockStacks.clear();
		foundationStacks.clear();
		stacks.clear();
		nextStackId = 0;
		
		tapToPlay = isTapToPlay();
		
		// create stacks
		tableau1 = createStack(context, 17);
		tableau2 = createStack(context, 17);
		tableau3 = createStack(context, 17);
		tableau4 = createStack(context, 17);
		tableau5 = createStack(context, 17);
		tableau6 = createStack(context, 17);
		tableau7 = createStack(context, 17);
		tableauStacks.add(tableau1);
		tableauStacks.add(tableau2);
		tableauStacks.add(tableau3);
		tableauStacks.add(tableau4);
		tableauStacks.add(tableau5);
		tableauStacks.add(tableau6);
		tableauStacks.add(tableau7);
		
		Stack tableau = createStack(context, 0);
		tableau.shownOffsetY = 0;
		tableau.hiddenOffsetY = 0;
		tableau.autoFlip = false;
		foundationStacks.add(tableau);
		
		Stack wasteStack = createStack(context, 15);
		wasteStack.shownOffsetY = 0;
		wasteStack.hiddenOffsetY = 0;
		wasteStack.autoFlip = false;
		stockStacks.add(wasteStack);
		
		applyLayout(false);
		
		// remember where the foundation was placed
		posX = tableau.position.x;
		posY = tableau.position.y;
	}

	@Override
	public int getGameType() {
		return 45;
	}

	@Override
	public int getColumnCount() {
		return 7;
	}
	
	@Override
	protected void onFoundationEmptied() {
		Stack foundation = findLastOpenFoundation();
		if (foundation==null)
			return;
		// cards are only dealt when no column is empty
		if (!tableau1.isEmpty()&&
			!tableau2.isEmpty()&&
			!tableau3.isEmpty()&&
			!tableau4.isEmpty()&&
			!tableau5.isEmpty()&&
			!tableau6.isEmpty()&&
			!tableau7.isEmpty()) {
			// clear the move and give one card to each column
			clearHeldCard();
			pushUndoState();
			Utils.playSound(R.raw.carddraw);
			int delay = 10;
			// Each column gets one card from the foundation, left to right, with delays of 10, 20,
			// up to 70. If the foundation runs out, the remaining columns get nothing.
			for (Stack stack : tableauStacks) {
				Card card = foundation.lastCard;
				if (card==null)
					break;
				// State 2 marks face-down cards, so the dealt card is set to 1 before it moves.
				card.setFaceState(1);
				stack.moveCardWithDelay(card, delay, false);
				delay += 10;
			}
			// add move
			addMove();
			return;
		}
		// a column is empty, so nothing is dealt
		Toast.makeText(QuabetraApp.getAppContext(), R.string.wisp_fill_columns, 
				Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onStackChanged(Stack dstStack, Card movedCard) {
		Card cardBelow = null;
		Card card = heldCard;
		if (card!=null) {
			// cardBelow is the card the held card sits on now. Moving a face-up card off an
			// opposite-colour card it is stackable on takes back waste score. Stacking it onto an
			// opposite-colour card adds waste score.
			cardBelow = card.stack.getCardBefore(card);
		}
		if (dstStack.isEmpty()) {
			if (heldCard==null) {
				// you can't just move cards around
				clearHeldCard();
			}
			else {
				pushUndoState();
				if (cardBelow!=null&&cardBelow.faceState==1&&
						cardBelow.isOppositeColorOf(heldCard)&&
						cardBelow.isOneRankAbove(heldCard)) {
					subtractWasteScore();
				}
				moveHeldCardTo(dstStack);
				addMove();
			}
		}
		else {
			// check move to see if valid or if you should check for sequences
			if (movedCard!=null&&movedCard.faceState==2) {
				// you can't touch the face down cards, and no sequence selecting
				// on face down cards either
				clearHeldCard();
				return;
			}
			else {
				// lastCard is non-null here because the empty case was handled above.
				if (heldCard!=null&&dstStack.lastCard.isOneRankAbove(heldCard)) {
					// move the held card onto the tapped column
					pushUndoState();
					if (cardBelow!=null&&cardBelow.faceState==1&&
							cardBelow.isOppositeColorOf(heldCard)&&
							cardBelow.isOneRankAbove(heldCard)) {
						subtractWasteScore();
					}
					else if (heldCard.isOppositeColorOf(dstStack.lastCard))
						addWasteScore();
					moveHeldCardTo(dstStack);
					addMove();
				}
				else if (movedCard==null) {
					// you can't just move cards around
					return;
				}
				else if (movedCard.nextCard==null) {
					// set held card
					setHeldCard(movedCard);
					return;
				}
				else if (isSequence(movedCard)) {
					// auto-pick up the sequence
					setHeldCard(movedCard);
				}
				else {
					clearHeldCard();
				}
			}
		}
		// Reached after a move, a sequence pick-up or a cleared hold. Top-card pick-ups and
		// face-down taps return before this.
		QuabetraApp.addAnimationCompleteListener(completeRunListener);
	}
	
	@Override
	protected String getLogTag() {
		return "WillOWisp";
	}
	
	@Override
	protected void initialDeal() {
		Debugging.logDebug(getLogTag(),"initialDeal()");
		
		if (deck==null) {
			Debugging.logError(getLogTag(),"initialDeal(), deck == null");
			return;
		}
		// deal a new hand
		Utils.playSound(R.raw.card_turn);
		// When animating, each of the 21 dealt cards gets its own slot from 1 to 21. Without
		// animation every card uses 0.
		int count = 1;
		boolean animation = Preferences.isDealAnimation();
		for (int kk=0; kk<3; kk++) {
			Card card = deck.popTop();
			placeCard(card, tableau1, animation?count++:0);
		}
		for (int jj=0; jj<3; jj++) {
			Card card = deck.popTop();
			placeCard(card, tableau2, animation?count++:0);
		}
		for (int ii=0; ii<3; ii++) {
			Card card = deck.popTop();
			placeCard(card, tableau3, animation?count++:0);
		}
		for (int hh=0; hh<3; hh++) {
			Card card = deck.popTop();
			placeCard(card, tableau4, animation?count++:0);
		}
		for (int gg=0; gg<3; gg++) {
			Card card = deck.popTop();
			placeCard(card, tableau5, animation?count++:0);
		}
		for (int ff=0; ff<3; ff++) {
			Card card = deck.popTop();
			placeCard(card, tableau6, animation?count++:0);
		}
		for (int ee=0; ee<3; ee++) {
			Card card = deck.popTop();
			placeCard(card, tableau7, animation?count++:0);
		}
		// the rest of the deck goes to the foundation
		Card card = deck.popTop();
		while (card!=null) {
			Stack foundation = findOpenFoundation();
			foundation.addCard(card);
			card = deck.popTop();
		}
		// The deck penalty is charged once per deal.
		subtractDeckPenalty(1);
		// update the screen
		broadcastStatusUpdate();
		// update
		if (animation) {
			// we have to wait to check for moves until the deal animations are done
			QuabetraApp.addAnimationCompleteListener(dealListener);
		}
		else if (!Utils.isTablet()) {
			// check for moves
			dealListener.onAnimationComplete();
		}
	}
	
	@Override
	public boolean canMoveCard(Card card) {
		// A card can be picked up only when the app is idle, the card is face up and not in the
		// waste stack, and it is either the top card or starts a sequence.
		if (QuabetraApp.isBusy())
			return false;
		else if (card==null || card.faceState==2)
			return false;
		else if (stockStacks.contains(card.stack))
			return false;
		else if (card.nextCard==null)
			return true; // can move any top card
		else if (isSequence(card)) 
			return true;
		else
			return false;
	}

	@Override
	public boolean canDropCard(Card card, Stack destinationStack) {
		Debugging.logError(getLogTag(),"canDropCard, card="+card+", destStack="+destinationStack);
		boolean legal = false;
		if (card==null) {
			legal = false;// you are not dragging a card
		}
		else if (card.stack.equals(destinationStack)) {
			legal = false;// you drop on same place you picked up
		}
		else if (tableauStacks.contains(destinationStack) && destinationStack.isEmpty()) {
			legal = true;// you can always drop anything on an empty tableau
		}
		else if (tableauStacks.contains(destinationStack) && 
				destinationStack.lastCard!=null&&
				destinationStack.lastCard.isOneRankAbove(card)) {
			legal = true;// you can stack on valid tableau card
		}
		return legal;
	}
}

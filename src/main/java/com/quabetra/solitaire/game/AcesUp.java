package com.quabetra.solitaire.game;

import com.quabetra.solitaire.R;
import android.content.Context;
import android.content.Intent;

import com.quabetra.solitaire.Constants;
import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.helper.AnimationCompleteListener;
import com.quabetra.solitaire.view.GameBoard;

/** Game implementation */
public class AcesUp extends Game {
	Stack  acePile1;
	Stack  acePile2;
	Stack  acePile3;
	Stack  acePile4;
    Stack  dealPile;
    Stack  holdPile;

	/** completion of card flip-in */
    final AnimationCompleteListener flipCompleteListener = () -> onFlipComplete();

    /** initial deal complete. */
    final AnimationCompleteListener dealCompleteListener = () -> onDealComplete();

	/** show the deal preview once the cards are flipped */
	private void onFlipComplete() {
        Debugging.logDebug(getLogTag(), "mFlipComplete.onAnimationComplete()");
		// The preview is shown only on the first play of a deal, never after a restart.
		if (isDealPreviewEnabled()
				&& (restarts == 0)
				&& !Utils.isRestoringGame()) {
			sendBroadcastIntent(new Intent("com.quabetra.solitaire.dealpreview"));
		}
	}

	/** flip cards when initial deal is complete.*/
	private void onDealComplete() {
        Debugging.logDebug(getLogTag(), "mDealComplete.onAnimationComplete()");
		autoFlipTableau();
		// This is registered after autoFlipTableau, so the preview follows the flip animation
		// rather than the deal.
		QuabetraApp.addAnimationCompleteListener(flipCompleteListener);
	}
	
	/** Move dropped card to another pile. */
	@Override
	public void dropCard(Card card, Stack destStack) {
        Debugging.logError(getLogTag(), "dropCard, card="+card+", destStack="+destStack);
		card.setDidMove(true);

		// started moving a card
		if (!hasStarted()) {
			broadcastStartGame();
		}

	    // The player's setting is saved and restored at the end, so forcing animation here does
	    // not change it.
	    boolean tapToPlay = this.tapToPlay;

		// force animation: temporarily clear "tapToPlay"
		this.tapToPlay = false;
		// Only a drop onto an empty tableau pile goes to destStack. Any other drop, including onto
		// the hold pile, is replayed as a tap on the card's own pile, so handleTapOnPile alone
		// decides where it goes.
		if (destStack.isEmpty()
				&& tableauStacks.contains(destStack)) {
			// dropped onto empty tableau stack
			moveCardAnimated(card, destStack, 1);
		} else {
			// handle it like a tap on the source pile
			onStackTapped(card.stack, card);
		}
		this.tapToPlay = tapToPlay;
	}

	/** dispose Stacks and create empty Stacks */
	@Override
    public void layoutGame() {
        Debugging.logDebug(getLogTag(), "layoutGame()");
		// start fresh
		GameBoard gb = QuabetraApp.getGameBoard();
		Context context = gb.getContext();
		gb.removeAllViews();
		tableauStacks.clear();
		stacks.clear();
		// Ids restart at 0 for the stacks created below.
		nextStackId = 0;
		tapToPlay = isTapToPlay();
		
		acePile1 = createStack(context, 17);
		acePile2 = createStack(context, 17);
		acePile3 = createStack(context, 17);
		acePile4 = createStack(context, 17);
        tableauStacks.add(acePile1);
        tableauStacks.add(acePile2);
        tableauStacks.add(acePile3);
        tableauStacks.add(acePile4);

        dealPile = createStack(context, 0);
        dealPile.shownOffsetY = 0;
        dealPile.hiddenOffsetY = 0;
        dealPile.autoFlip = false;
        holdPile = createStack(context, 15);
        holdPile.shownOffsetY = 0;
        holdPile.hiddenOffsetY = 0;
        holdPile.autoFlip = false;

		// This must run after every stack exists, because both layouts position all six. The deal
		// pile position is only valid after this call.
		applyLayout(false);	// position the stacks
		// remember the deal pile position
		posX = dealPile.position.x;
		posY = dealPile.position.y;
	}	// end void layoutGame()

	/** deal round */
	protected void dealRound() {
		clearHeldCard();
		// With an empty deal pile nothing happens and no undo state is pushed.
		if (dealPile.isEmpty())
			return;

		pushUndoState();

		// deal a round of cards.
		final int baseCardDelay = 10;
		int cardDelay = baseCardDelay;
		Utils.playSound(R.raw.carddraw);
		Card card = dealPile.lastCard;
        // One card goes to each pile in tableau order, with delays of 10, 20, 30 and 40. The next
        // card is read again from the top of the deal pile after each move. If fewer than four
        // cards remain, the loop stops at the first null and later piles get nothing.
        for (Stack tableauPile : tableauStacks) {
            if (card == null) {
                break;
            }
            card.setFaceState(1);
            tableauPile.moveCardWithDelay(card, cardDelay, false);
            cardDelay += baseCardDelay;
            card = dealPile.lastCard;
        }
		addMove();
	}	// end void dealRound()

    /** handle tap on a tableau pile.<br>
     Empty pile: put the held card there.<br>
     Otherwise the top card is discarded to the hold pile if a higher card
     of the same suit is on top of another pile; else it is selected.
     @param cardPile source stack
     @param topCard the top card of cardPile, or null if it's empty.
     */
    protected void handleTapOnPile(Stack cardPile, Card topCard) {
        if (cardPile.isEmpty()) {
            if (heldCard != null) { // put back
                pushUndoState();
                moveHeldCardTo(cardPile);
                addMove();
            }
            return;
        }

        if ((topCard == null)
                || (topCard.nextCard != null)) {
            return;
        }

	    boolean doIt = false;
        int rank = topCard.rank;
		// Rank 1 counts highest, so a non-ace top card is discarded when any other pile's top card
		// can follow it and is an ace or ranks higher. For example, a 7 goes when another pile
		// shows a 9 or an ace it can follow.
		if (rank != 1) {
			// aces are never discarded
			if (!cardPile.equals(acePile1)) {
				if (topCard.isSameSuitAs(acePile1.lastCard)	) {
					int r2 = acePile1.lastCard.rank;
					if ((r2 == 1) // aces rank highest
							|| (r2 > topCard.rank)) {
						doIt = true;
					}
				}
			}
			if (!cardPile.equals(acePile2)) {
				if (topCard.isSameSuitAs(acePile2.lastCard)	) {
					int r2 = acePile2.lastCard.rank;
					if ((r2 == 1) // aces rank highest
							|| (r2 > topCard.rank)) {
						doIt = true;
					}
				}
			}
			if (!cardPile.equals(acePile3)) {
				if (topCard.isSameSuitAs(acePile3.lastCard)	) {
					int r2 = acePile3.lastCard.rank;
					if ((r2 == 1) // aces rank highest
							|| (r2 > topCard.rank)) {
						doIt = true;
					}
				}
			}

			if (!cardPile.equals(acePile4)) {
				if (topCard.isSameSuitAs(acePile4.lastCard)	) {
					int r2 = acePile4.lastCard.rank;
					if ((r2 == 1) // aces rank highest
							|| (r2 > topCard.rank)) {
						doIt = true;
					}
				}
			}
		}

		if (doIt) {
			// discard the card to the hold pile
			pushUndoState();
			// The sound plays only for a fanned hold pile and never while undoing.
			if (holdPile.fanned
					&& !Game.isUndoing) {
				Utils.playSound(R.raw.carddrop);
			}
			holdPile.pushCard(topCard, true);
			addMove();
			addWasteScore();
			return;
		} else if (!acePile1.isEmpty() && !acePile2.isEmpty() && !acePile3.isEmpty() && !acePile4.isEmpty()) {
			// can't move the card anywhere
			topCard.indicateInvalidMove();
			return;
		}

        // select the card
        setHeldCard(topCard);
    }	// end void handleTapOnPile()

    @Override
    public int getGameType() {
        return 1;
    }

    @Override
	int countCards() {
		int sum = 0;

		if (dealPile != null) {
			sum = dealPile.countCards(3);
		}
		if (holdPile != null) {
			sum += holdPile.countCards(3);
		}
        for (Stack tableauPile : tableauStacks) {
            sum += tableauPile.countCards(3);
        }
		return sum;
	}	// end int countCards()

	@Override
	public int getStockCount() {
		return dealPile.countCards(3);
	}

    @Override
    protected String getLogTag() {
        return "AcesUp";
    }

	/** Layout phone-sized device */
	@Override
	protected void onLayoutPhone(boolean animate) {
		// This is the row width: four piles plus three gaps. The loop steps by largePadding plus
		// mediumPadding, so the row is centred on the screen.
		int paddingH = 4*Constants.largePadding
				+ 3*Constants.mediumPadding;
		int paddingV = Constants.mediumPadding;
		int y = Utils.dpToPixels(16.0);
		int realPlayHeight = QuabetraApp.getGameBoard().getBoardHeight();
		int x = Utils.getScreenWidth() / 2 - paddingH/2;
        // tableauStacks = 4 piles in a centered row
		for (Stack s: tableauStacks) {
			s.setPosition(x, y, animate);
			x = s.position.x + Constants.largePadding + paddingV;
		}
		// The deal pile sits at the right edge and the hold pile at the left, both just above the
		// vertical middle.
		int bottomY = realPlayHeight/2 - Constants.extraLargePadding/2;
		x = Utils.getScreenWidth() - Constants.largePadding - Constants.mediumPadding;
		dealPile.setPosition(x, bottomY, animate);
		holdPile.setPosition(Constants.mediumPadding, bottomY, animate);
	}	// end void onLayoutPhone(boolean animate)

	/** do initial card deal: one card on each tableau pile,
	 * the rest onto the deal pile. */
	@Override
	protected void initialDeal() {
        Debugging.logDebug(getLogTag(), "initialDeal()");
		// A null deck leaves the layout empty and broadcasts nothing.
		if (deck == null) {
            Debugging.logError(getLogTag(), "initialDeal(), deck == null");
			return;
		}
		
		boolean dealAnimation = Preferences.isDealAnimation();

		// place first cards
		int cardDelay = 0;
		// With deal animation the first four cards get delays 1, 2, 3 and 4. Without it they all
		// get 0.
		int durationDelta = 0; // delay step between the cards
		if (dealAnimation) {
			cardDelay = 1;
			durationDelta = 1;
		}
		Utils.playSound(R.raw.card_turn);
        placeCard(deck.popTop(), acePile1, cardDelay);
        placeCard(deck.popTop(), acePile2, cardDelay + durationDelta);
        placeCard(deck.popTop(), acePile3, cardDelay + 2*durationDelta);
        placeCard(deck.popTop(), acePile4, cardDelay + 3*durationDelta);
		// place remaining cards directly
        Card card = deck.popTop();
        while (card != null) {
			dealPile.addCard(card);
			card = deck.popTop();
		}
		subtractDeckPenalty(1);
		broadcastStatusUpdate();

		// With deal animation, the flip waits for the animation to end. Without it, the flip runs
		// at once, unless a saved game is being restored, in which case it does not start here.
		if (dealAnimation) {
	        QuabetraApp.addAnimationCompleteListener(
	        		dealCompleteListener);
		} else if (!Utils.isRestoringGame()) {
            dealCompleteListener.onAnimationComplete();
		}
	}	// end void initialDeal()

	/** Layout tablet-sized device */
	@Override
	protected void onLayoutTablet(boolean animate) {
		int paddingH = 4*Constants.largePadding
				+ 3*Constants.mediumPadding;
	    int paddingV = Utils.dpToPixels(16.0);
		int x = Utils.getScreenWidth() / 2 - paddingH/2;
        // tableauStacks = 4 piles in a centered row, deal pile right of them
		acePile1.setPosition(x, paddingV, animate);
		acePile2.setPosition(acePile1.position.x + Constants.largePadding
        		+ Constants.mediumPadding, paddingV, animate);
		acePile3.setPosition(acePile2.position.x + Constants.largePadding
				+ Constants.mediumPadding, paddingV, animate);
		acePile4.setPosition(acePile3.position.x + Constants.largePadding
				+ Constants.mediumPadding, paddingV, animate);
		// The deal pile continues the ace row as a fifth slot. The hold pile sits one and a half
		// largePadding left of the first pile.
		dealPile.setPosition(acePile4.position.x + Constants.largePadding
				+ Constants.mediumPadding, paddingV, animate);
		holdPile.setPosition(x
				- Constants.largePadding - Constants.largePadding/2,
				paddingV, animate);
	}

    @Override
    public boolean supportsAutoplay() {
        return false;
    }

    @Override
    public int getTableauWidth() {
        return 7*Constants.largePadding + 6*Constants.mediumPadding;
    }

	/** Is the card allowed to be moved?
     *
     * @param card   card to be moved, or null
     *
     * @return true if the card is free to move;<br>
     * false if it is on the deal or hold pile, or if card == null.
     */
    @Override
    public boolean canMoveCard(Card card) {
		if (QuabetraApp.isBusy()) {
			return false;
		}
        return card != null
				&& (card.faceState != 2)
                && !card.stack.equals(dealPile)
                && !card.stack.equals(holdPile)
                && (card.nextCard == null);
    }	// end boolean canMoveCard(Card)

    /** Is it okay to stack card {@code card}
     * onto destination stack {@code destStack}?
     *
	 * @param c     card for placing, or null if empty
	 * @param destStack destination stack
	 *
	 * @return true if it's okay to stack card onto destination stack; false if it's not allowed.
	 */
	@Override
	public boolean canDropCard(Card c, Stack destStack) {
        Debugging.logError(getLogTag(), "canDropCard, card="+c+", destStack="+destStack);
		if (c == null) {
			return false;
		} else if (c.stack.equals(destStack)) {
			// same stack
			return false;
		} else if (destStack.equals(dealPile)) {
			// can NOT move onto deal pile
			return false;
		} else if (destStack.isEmpty()
				&& tableauStacks.contains(destStack)
				&& c.nextCard == null) {
			// move onto empty tableau pile
			return true;
		} else if (destStack.equals(holdPile)) {
            // Keep this check in step with the discard test in handleTapOnPile. A drop accepted
            // here is carried out by that method, so if the two differ the card is accepted but
            // not discarded.
            Stack cardPile = c.stack;
			// move onto hold-pile
			int rank = c.rank;
			if (rank == 1) {
				return false; // aces never move onto hold-pile

			} else {
				boolean ret = false;
				if (!cardPile.equals(acePile1)) {
					if (c.isSameSuitAs(acePile1.lastCard)) {
						int r2 = acePile1.lastCard.rank;
						if ((r2 == 1) // aces rank highest
								|| (r2 > c.rank)) {
							ret = true;
						}
					}
				}
				if (!cardPile.equals(acePile2)) {
					if (c.isSameSuitAs(acePile2.lastCard)) {
						int r2 = acePile2.lastCard.rank;
						if ((r2 == 1) // aces rank highest
								|| (r2 > c.rank)) {
							ret = true;
						}
					}
				}
				if (!cardPile.equals(acePile3)) {
					if (c.isSameSuitAs(acePile3.lastCard)) {
						int r2 = acePile3.lastCard.rank;
						if ((r2 == 1) // aces rank highest
								|| (r2 > c.rank)) {
							ret = true;
						}
					}
				}
				if (!cardPile.equals(acePile4)) {
					if (c.isSameSuitAs(acePile4.lastCard)) {
						int r2 = acePile4.lastCard.rank;
						if ((r2 == 1) // aces rank highest
								|| (r2 > c.rank)) {
							ret = true;
						}
					}
				}
				return ret;
			}
		} else {
			return false;
		}
	}	// boolean canDropCard(Card c, Stack s)

    /** handle a tap or drop on pile {@code cardPile}
     *
     * @param cardPile tapped pile
     * @param movedCard top card of the pile
     */
	@Override
	public void onStackTapped(Stack cardPile, Card movedCard) {
		if (QuabetraApp.isBusy() || (cardPile == null)) {
			return;
		}

        if (tableauStacks.contains(cardPile)) {
			// tapped on card in tableau
            handleTapOnPile(cardPile, movedCard);
		} else if ((dealPile != null)
				&& cardPile.equals(dealPile)) {
			// tapped on deal stack: do deal
			dealRound();
		}

		// started a new or restarted game
		if (!hasStarted()) {
			broadcastStartGame();
		}
	}	// end void onStackTapped(Stack cardPile)

	@Override
	public boolean isGameWon(boolean fromUser) {
		if (fromUser
		        && QuabetraApp.isBusy()) {
			return false;
		}
		if ((deck == null)
				|| deck.isEmpty()) {
			return false;
		}

		// all 4 stacks have only Ace cards
        for (Stack stack: tableauStacks) {
			// True only when every tableau pile counts exactly one card, that card is an ace, and
			// the deal pile is empty.
			if ((stack.countCards(3)!= 1)
					|| (stack.lastCard.rank != 1)) {
				return false;
			}
		}
		if (!dealPile.isEmpty()) {
			return false;
		}

        return true;
	}

}	// end class AcesUp

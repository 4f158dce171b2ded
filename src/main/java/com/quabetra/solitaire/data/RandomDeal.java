package com.quabetra.solitaire.data;

import android.content.Context;
import android.util.Base64;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.game.Card;
import com.quabetra.solitaire.game.Deck;
import com.quabetra.solitaire.game.Game;

import org.xml.sax.Attributes;

/**
 * A deck kept only as a shuffled signature. Here deckCount holds the number of 52-card decks.
 */
public class RandomDeal extends Deck {

	@Override
	protected String getTag() {
		return "RandomDeal";
	}
	/**
	 * Parse constructor.
	 */
	public RandomDeal(Attributes attributes) {
		deckCount = GameItem.parseInt(attributes, "numCardDecks");
	}
	
	public RandomDeal(Context context, Game game) {
        deckCount = game.getDeckCount();
        randomize52Cards(context);
	}
	/**
	 * Builds every card of the configured decks, shuffles them and keeps only the resulting signature.
	 */
	private void randomize52Cards(Context context) {
	    Debugging.logDebug(getTag(), "randomize52Cards");
        cards.clear();
        // One full 52-card set is built per deck, so a deckCount of 2 gives 104 cards before the
        // shuffle.
        for (int m = 0; m < deckCount; m++) {
            for (int s = 1; s < 5; s++) {
                for (int r = 1; r < 14; r++) {
                    cards.add(new Card(context, r, s, -1));
                }
            }
        }
        shuffleCards();
        signature = toSignature();
        // The cards are dropped once the signature is taken, so the signature alone defines the
        // deal.
        cards.clear();
    }

	@Override
	public boolean isWon() {
		return false;
	}

    @Override
    public String getVariantName() {
        return new StringBuilder()
            .append("<randomdeal")
            .append(" numCardDecks=\"" + deckCount + "\"")
            .append(">")
            .append(Base64.encodeToString(signature, Base64.DEFAULT))
            .append("</randomdeal>")
            .toString();
    }

}

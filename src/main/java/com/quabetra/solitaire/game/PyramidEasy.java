/*
 * Pyramid variant with its own game type and log tag, won once every tableau pile is empty,
 * whatever remains in the stock, waste or reserve.
 */
package com.quabetra.solitaire.game;

import com.quabetra.solitaire.QuabetraApp;

public class PyramidEasy extends Pyramid {
	@Override
	protected String getLogTag() {
		return "PyramidEasy";
	}

	@Override
	public int getGameType() {
		return 38;
	}

	@Override
	public boolean isGameWon(boolean showMessages) {
		if (showMessages && QuabetraApp.isBusy())
			return false;
		
		if (deck == null || deck.isEmpty())
			return false;
		
		for(Stack stack : tableauStacks)
			if(!stack.isEmpty())
				return false;
		
		return true;
	}
}

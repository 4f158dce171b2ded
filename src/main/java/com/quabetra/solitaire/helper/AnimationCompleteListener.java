package com.quabetra.solitaire.helper;

/**
 * Implemented by callers that need to act once an animation finishes.
 */
public interface AnimationCompleteListener {
	
	// Called when the animation has finished.
    public abstract void onAnimationComplete();
    
}

/*
 * Static helpers that animate Android views. animateHeight changes a view's layout height through
 * a property animator. The fade and slide helpers run alpha or translate view animations and also
 * set the view's visibility. Every helper swallows any Throwable, so a failure is not reported and
 * may leave the view partly changed. Listeners are optional and are attached only when they are
 * non-null.
 */
package com.quabetra.solitaire.helper;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class AnimationUtils {

	/**
	 * Duration in milliseconds used by animateHeight; the fade and slide helpers take their
	 * duration as a parameter instead.
	 */
	public static final int	 DURATION = 300;
	
	public static void animateHeight( final View container, int srcHeight, int targetHeight, Animator.AnimatorListener animListener ) 
	{
		try
		{
		    // Animates an integer from srcHeight to targetHeight. For example, 0 to 400 rises
		    // quickly at first and slows near 400 because of the decelerate interpolator.
		    ValueAnimator valueAnimator = ValueAnimator.ofInt( srcHeight, targetHeight );
		    valueAnimator.setInterpolator( new DecelerateInterpolator( ) );
		    
		    valueAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener( ) {
		    
		    	@Override
		        public void onAnimationUpdate( ValueAnimator animation ) {
		    		
		    		try
		    		{
			            // Each frame writes the current value into the container's layout height
			            // and requests layout, so neighbouring views reflow. A container without
			            // layout params throws here, and that frame is skipped silently.
			            Integer value = (Integer) animation.getAnimatedValue( );
			            container.getLayoutParams( ).height = value.intValue();
			            container.requestLayout( );
		    		}
		    		catch( Throwable t ) { }
		        }
		    });
		    
		    AnimatorSet animatorSet = new AnimatorSet( );
		    // The set's duration is applied to its child animator, so the height change runs for
		    // DURATION (300 ms). A given listener receives the set's start and end events.
		    animatorSet.setDuration( DURATION );
		    animatorSet.playTogether( valueAnimator );
		    
		    if( animListener != null )
		    	animatorSet.addListener( animListener );
		    
		    animatorSet.start( );
		    
		}
		catch( Throwable t )
		{
			
		}
	}
	
	public static void fadeIn(View view, Animation.AnimationListener animListener, int duration) {
		if (view == null)
			return;

		try {
			Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
			fadeInAnimation.setDuration(duration);

			if (animListener != null)
				fadeInAnimation.setAnimationListener(animListener);

			// The view is made visible before the alpha animation starts, so it fades from
			// transparent to opaque rather than staying hidden.
			view.setVisibility(View.VISIBLE);
			view.startAnimation(fadeInAnimation);

		} catch (Throwable t) { }
	}
	
	public static void fadeOut( View view, Animation.AnimationListener animListener, int duration) {
		if (view == null)
			return;

		try {
			Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeOutAnimation.setDuration(duration);

			if (animListener != null)
				fadeOutAnimation.setAnimationListener(animListener);

			// Visibility becomes GONE in the same call, right after the animation starts, not from
			// an end callback.
			view.startAnimation(fadeOutAnimation);
			view.setVisibility(View.GONE);

		} catch (Throwable t) { }
	}
	
	public static void slideIn(View view, Animation.AnimationListener animListener, float fromXDelta, int duration ) {
		
		if( view == null )
			return;
		
		try
		{
	        // The start X offset is fromXDelta times the parent's width, and the end is the view's
	        // own position. For example, -1.0 on a 1080-pixel-wide parent starts the view 1080
	        // pixels to the left. Y stays at zero.
	        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromXDelta,  Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	        animation.setInterpolator(new DecelerateInterpolator( ) );
	        animation.setDuration(duration);
	        
	        if( animListener != null )
	        	animation.setAnimationListener( animListener );
	        
	        view.startAnimation(animation);
			view.setVisibility( View.VISIBLE );
	        
		}
		catch( Throwable t ) { }

	}
	
	public static void slideInFromLeft( View view, Animation.AnimationListener animListener, int duration ) {
		slideIn( view, animListener, -1.0f, duration );
	}

	public static void slideInFromRight( View view, Animation.AnimationListener animListener, int duration ) {
		
		if( view == null )
			return;
		
		try
		{
	        // Builds the same animation as slideIn with fromXDelta 1.0: the view starts one parent
	        // width to the right and settles in place.
	        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,  Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	        animation.setInterpolator(new DecelerateInterpolator( ) );
	        animation.setDuration(duration);
	        
	        if( animListener != null )
	        	animation.setAnimationListener( animListener );

	        view.startAnimation(animation);
			view.setVisibility( View.VISIBLE );
	        
		}
		catch( Throwable t ) { }

	}
	
	public static void slideOutToLeft( View view, Animation.AnimationListener animListener, int duration ) {
		
		if( view == null )
			return;
		
		try
		{
	        // Moves from the view's own position to one parent width to the left; on a 1080-pixel
	        // parent the view ends 1080 pixels left.
	        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,  Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	        animation.setInterpolator(new DecelerateInterpolator( ) );
	        animation.setDuration(duration);
	        
	        if( animListener != null )
	        	animation.setAnimationListener( animListener );
	        
		    view.startAnimation(animation);
			// As in fadeOut, GONE is set immediately after the animation starts.
			view.setVisibility( View.GONE );
		}
		catch( Throwable t ) { }
	}
	
	public static void slideOutToRight( View view, Animation.AnimationListener animListener, int duration ) {
		
		if( view == null )
			return;
		
		try
		{
	        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,  Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	        animation.setInterpolator(new DecelerateInterpolator( ) );
	        animation.setDuration(duration);
	        
	        if( animListener != null )
	        	animation.setAnimationListener( animListener );
	        
	        view.startAnimation(animation);
			view.setVisibility( View.GONE );
		}
		catch( Throwable t ) { }

	}
}

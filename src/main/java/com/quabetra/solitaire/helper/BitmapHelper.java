/*
 * Builds and caches card bitmaps. Card backs and faces are decoded from resources or assets, then
 * given rounded corners and outlines. A single lazily created instance holds the back image plus
 * two caches, rounded and plain, keyed by resource id or by file-name hash code. Static maps hold
 * a shared bitmap and registered back bitmaps, which the back-image methods prefer over decoding.
 * The corner radius is read when the instance is built and re-read by the clear methods, so images
 * built earlier keep the old radius until they are cleared. Rounding recycles its input, so only
 * copies or freshly decoded bitmaps are passed to it.
 */
package com.quabetra.solitaire.helper;

import com.quabetra.solitaire.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.data.Preferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class BitmapHelper
{
	
	/**
	 * Created on the first getInstance call and reused by later calls; all instance caches live on
	 * it.
	 */
	private static BitmapHelper instance = null;
	
	private static Bitmap sharedBitmap = null;
	
	/**
	 * Bitmaps keyed by card back type and supplied through putResourceBitmap. Both back-image
	 * methods use a matching entry before decoding anything.
	 */
	private static HashMap resourceBitmaps = new HashMap( );
	
	/**
	 * Built lazily by either back-image method and kept until clearBackImage sets it to null. Both
	 * methods share it, so whichever runs first decides the image until it is cleared.
	 */
	private Bitmap backImage;
	
	/**
	 * Maps an int key, either a resource id or a file-name hash code, to a CachedBitmap holding a
	 * rounded face. Only clearFrontImageCache empties it.
	 */
	private HashMap scaledImageCache = new HashMap( );
	
	/**
	 * Uses the same keys as scaledImageCache but holds bitmaps as decoded, with no rounding.
	 */
	private HashMap plainImageCache = new HashMap( );
	
	/**
	 * Passed to roundCorners as pixels and to roundCornersWithShadow as dp.
	 */
	private int	cornerRadius = 0;
	
	private BitmapHelper( )
	{   
		// The corner radius is read from Preferences.getCardCornerRadius() and read again by both clear
		// methods, so images built afterwards use the current value.
		cornerRadius = Preferences.getCardCornerRadius();
	}
	
	public static BitmapHelper getInstance( )
	{
    	if( instance == null )
    		instance = new BitmapHelper( );

    	return instance;
	}
    
	/**
	 * Draws a white rounded rectangle as a mask, then draws the source with SRC_IN so only pixels
	 * inside the mask remain, leaving transparent corners. The radius px is in pixels. Returns
	 * null for a null input.
	 */
	private Bitmap roundCorners( Bitmap originalBitmap, int strokeColor, int px, int strokeWeight, Context context )
	{
		if( originalBitmap == null ) return null;
		
        Bitmap output = Bitmap.createBitmap( originalBitmap.getWidth( ), originalBitmap.getHeight( ), Bitmap.Config.ARGB_8888 );
        
        Canvas canvas = new Canvas( output );

        Paint paint = new Paint( );
        Rect rect = new Rect( 0, 0, originalBitmap.getWidth( ), originalBitmap.getHeight( ) );
        RectF rectF = new RectF( rect );
       
        paint.setAntiAlias( true );
        
        paint.setColor( Color.WHITE );
        paint.setStyle( Paint.Style.FILL );
        canvas.drawARGB( 0, 0, 0, 0 );
        canvas.drawRoundRect( rectF, px, px, paint );
        paint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.SRC_IN ) );
        canvas.drawBitmap( originalBitmap, rect, rect, paint );
        // The input is recycled here, so callers must not use it afterwards; the result exists
        // only in output.
        originalBitmap.recycle( );
        
        // A weight of 0 or less skips the outline, as the asset back-image path does.
        if( strokeWeight > 0 )
        {
        	paint.setColor( strokeColor );
        	paint.setStyle( Paint.Style.STROKE );
        	paint.setStrokeWidth( strokeWeight );
        	canvas.drawRoundRect( rectF, px, px, paint );
        }
        
        return output;
    }
	
	/**
	 * Like roundCorners, but radius and stroke weight are given in dp and converted with the
	 * display density, and a 2 dp translucent black line is drawn over the outline. At density
	 * 2.0, radius 8 and stroke 10 become 16 and 20 pixels, and the shadow line is 4 pixels.
	 * Expects a non-null input, which it recycles.
	 */
	private Bitmap roundCornersWithShadow( Bitmap originalBitmap, int strokeColor, int px, int strokeWeightDp, Context context )
	{
        Bitmap output = Bitmap.createBitmap( originalBitmap.getWidth( ), originalBitmap.getHeight( ), Bitmap.Config.ARGB_8888 );
        
        Canvas canvas = new Canvas( output );

        int strokeWeight = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, strokeWeightDp, context.getResources( ).getDisplayMetrics( ) );
        
        int shadowWeight = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 2.0f, context.getResources( ).getDisplayMetrics( ) );
        
        int radius = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, px, context.getResources( ).getDisplayMetrics( ) );
        
        Paint paint = new Paint( );
        Rect rect = new Rect( 0, 0, originalBitmap.getWidth( ), originalBitmap.getHeight( ) );
        
        RectF rectF = new RectF( rect );
       
        paint.setAntiAlias( true );
        
        paint.setColor( Color.WHITE );
        paint.setStyle( Paint.Style.FILL );
        canvas.drawARGB( 0, 0, 0, 0 );
        canvas.drawRoundRect( rectF, radius, radius, paint );
        paint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.SRC_IN ) );
        canvas.drawBitmap( originalBitmap, rect, rect, paint );
        originalBitmap.recycle( );
        
        paint.setColor( strokeColor );
        paint.setStyle( Paint.Style.STROKE );
        paint.setStrokeWidth( strokeWeight );
        canvas.drawRoundRect( rectF, radius, radius, paint );

        // Alpha 32 of 255 black, drawn last over the stroke, slightly darkens the edge.
        paint.setColor( Color.argb(32, 0, 0, 0) );
        paint.setStyle( Paint.Style.STROKE );
        paint.setStrokeWidth( shadowWeight );
        canvas.drawRoundRect( rectF, radius, radius, paint );
        
        return output;
    }
	
	public static Bitmap getSharedBitmap( )	
	{
		return sharedBitmap;
	}
	
	public static Bitmap getResourceBitmap( int resourceIndex )
	{
		if( resourceBitmaps.containsKey( resourceIndex ) )
			return (Bitmap)resourceBitmaps.get( resourceIndex );
		else
			return null;
	}
	
	public static void setSharedBitmap( Bitmap bitmap )
	{
		BitmapHelper.sharedBitmap = bitmap;
	}
	
	public static void putResourceBitmap( int resourceIndex, Bitmap bitmap )
	{
		resourceBitmaps.put( resourceIndex, bitmap );
	}
	
	public void clearBackImage( )
	{
		Debugging.logDebug( "BitmapHelper", "clearBackImage" );
		
		// Re-reading the radius here means the next back-image call rebuilds the image with the
		// current value.
		cornerRadius = Preferences.getCardCornerRadius();
		
		backImage = null;
	}
	
	public void clearFrontImageCache( )
	{
		Debugging.logDebug( "BitmapHelper", "clearFrontImageCache" );
		
		cornerRadius = Preferences.getCardCornerRadius();
		
		scaledImageCache.clear( );
		plainImageCache.clear( );
	}
	
	public Bitmap getBackImage( Context context )
	{
		if( backImage == null )
			try
			{
				int cardBackResType = Preferences.getCardBack( );
				Bitmap cardBackground = null;

				// A registered bitmap for this back type is copied as mutable so that the recycle
				// inside roundCornersWithShadow does not destroy the shared static entry.
				if( resourceBitmaps.containsKey( cardBackResType ) )
					cardBackground = (Bitmap)resourceBitmaps.get( cardBackResType );

				if( cardBackground != null )
				{
					backImage = cardBackground.copy( cardBackground.getConfig( ), true );
					backImage = roundCornersWithShadow( backImage, Color.WHITE, cornerRadius, 10, context );
				}
				else
				{
					backImage = BitmapFactory.decodeResource( context.getResources( ),  Preferences.getCardBackResId( ) );
					
					// For back types 2 and 3, an emblem drawable chosen by color index is scaled
					// over the whole back before rounding.
					if( cardBackResType == 2 || cardBackResType == 3 )
					{
						Bitmap combinedImage = Bitmap.createBitmap( backImage.getWidth( ), backImage.getHeight( ), Bitmap.Config.ARGB_8888 );
						Canvas combinedCanvas = new Canvas( combinedImage );
						
						Rect rect = new Rect( 0, 0, backImage.getWidth( ), backImage.getHeight( ) );
						combinedCanvas.drawBitmap( backImage, null, rect, null );

						// drawable resource drawn over the card back, chosen by color index
						int resId = 0;
						// Indexes 0 to 5 pick a drawable; any other index leaves resId at 0.
						switch( Preferences.getCardBackColorIndex( ) )
						{
							case 0: resId = R.drawable.emblem_white; break;
							case 1: resId = R.drawable.emblem_blue; break;
							case 2: resId = R.drawable.emblem_red; break;
							case 3: resId = R.drawable.emblem_brown; break;
							case 4: resId = R.drawable.emblem_orange; break;
							case 5: resId = R.drawable.emblem_green; break;
						};
						
						Bitmap suitIcon = BitmapFactory.decodeResource( context.getResources( ), resId );
						combinedCanvas.drawBitmap( suitIcon, null, rect, null );
						Bitmap newBackImage = roundCorners( combinedImage, Color.argb(32, 0, 0, 0), cornerRadius, 3, context );
						
						if( newBackImage != null )
							backImage = newBackImage;
					}
					else
					{
						Bitmap newBackImage = roundCorners( backImage, Color.argb(32, 0, 0, 0), cornerRadius, 3, context );

						// roundCorners returns null when the decoded image is null
						if( newBackImage != null )
							backImage = newBackImage;
					}
				}
			}
			catch( Throwable t )
			{
				// Failures are logged. backImage keeps whatever value it had reached, possibly
				// null or an unrounded decode, and only a null value is rebuilt on the next call.
				Debugging.logException( t );
			}
		
		return backImage;
	}
	
	/**
	 * Follows the same flow as getBackImage with three differences. An unregistered back is read
	 * from assets at textureDir plus the resource entry name plus ".png", joined with no separator
	 * added. The registered copy gets a 3 dp outline instead of 10 dp. Decoded backs get no
	 * outline.
	 */
	public Bitmap getBackImageFromAssets( Context context, String textureDir )
	{
		if( backImage == null )
			try
			{
				int cardBackResType = Preferences.getCardBack( );
				Bitmap cardBackground = null;
				InputStream stream;

				if( resourceBitmaps.containsKey( cardBackResType ) )
					cardBackground = (Bitmap)resourceBitmaps.get( cardBackResType );

				if( cardBackground != null )
				{
					backImage = cardBackground.copy( cardBackground.getConfig( ), true );
					backImage = roundCornersWithShadow( backImage, Color.WHITE, cornerRadius, 3, context );
				}
				else
				{
					int cardBackId = Preferences.getCardBackResId( );
					String fileName = textureDir + context.getResources( ).getResourceEntryName( cardBackId ) + ".png";
					// The asset is opened inside the try, so a missing file is logged and
					// backImage stays null.
					stream = context.getAssets( ).open( fileName );
	                backImage = BitmapFactory.decodeStream( stream, null, null );
					
					if( cardBackResType == 2 || cardBackResType == 3 )
					{
						Bitmap combinedImage = Bitmap.createBitmap( backImage.getWidth( ), backImage.getHeight( ), Bitmap.Config.ARGB_8888 );
						Canvas combinedCanvas = new Canvas( combinedImage );
						
						Rect rect = new Rect( 0, 0, backImage.getWidth( ), backImage.getHeight( ) );
						combinedCanvas.drawBitmap( backImage, null, rect, null );

						// drawable resource drawn over the card back, chosen by color index
						int resId = 0;
						switch( Preferences.getCardBackColorIndex( ) )
						{
							case 0: resId = R.drawable.emblem_white; break;
							case 1: resId = R.drawable.emblem_blue; break;
							case 2: resId = R.drawable.emblem_red; break;
							case 3: resId = R.drawable.emblem_brown; break;
							case 4: resId = R.drawable.emblem_orange; break;
							case 5: resId = R.drawable.emblem_green; break;
						};
						
						Bitmap suitIcon = BitmapFactory.decodeResource( context.getResources( ), resId );
						combinedCanvas.drawBitmap( suitIcon, null, rect, null );
						Bitmap newBackImage = roundCorners( combinedImage, Color.argb(32, 0, 0, 0), cornerRadius, 0, context );
						
						if( newBackImage != null )
							backImage = newBackImage;
					}
					else
					{
						Bitmap newBackImage = roundCorners( backImage, Color.argb(32, 0, 0, 0), cornerRadius, 0, context );

						// roundCorners returns null when the decoded image is null
						if( newBackImage != null )
							backImage = newBackImage;
					}
				}
			}
			catch( Throwable t )
			{
				Debugging.logException( t );
			}
		
		return backImage;
	}

	static class CachedBitmap 
	{
		Bitmap bitmap;
		boolean ready;
		
		CachedBitmap( Bitmap bitmap )
		{
			this.bitmap = bitmap;
			this.ready = true;
		}
	}
	
	public Bitmap getScaledResourceImage( Context context, int imageResId )
	{
		Bitmap scaledFrontImage = null;
		
		BitmapFactory.Options options = new BitmapFactory.Options( );

		// A cached entry is returned as is, even when it holds null from a decode that returned
		// null.
		if( scaledImageCache.containsKey( imageResId ) )
			scaledFrontImage = ((CachedBitmap)scaledImageCache.get( imageResId )).bitmap;
		else
			try
			{
				scaledFrontImage = BitmapFactory.decodeResource( context.getResources( ), imageResId, options );
				
				Bitmap newFrontImage = roundCorners( scaledFrontImage, Color.argb(32, 0, 0, 0), cornerRadius, 3, context );

				// roundCorners returns null only when the decoded image is null
				if( newFrontImage != null )
					scaledFrontImage = newFrontImage;

				// The entry is stored even if decoding returned null, so that id keeps returning
				// null until the cache is cleared.
				scaledImageCache.put( imageResId, new CachedBitmap( scaledFrontImage ) );
			}
			catch( Throwable t )
			{
				Debugging.logException( t );
			}

		return scaledFrontImage;
	}
	
	public Bitmap getScaledAssetImage( Context context, String fileName ) throws IOException
	{
		InputStream stream;
		Bitmap scaledFrontImage = null;
		
		// Asset images share scaledImageCache with resource images and are keyed by the file
		// name's hash code.
		if( scaledImageCache.containsKey( fileName.hashCode( ) ) )
			scaledFrontImage = ((CachedBitmap)scaledImageCache.get( fileName.hashCode( ) )).bitmap;
		else
		{
			// Opening happens outside the try, so a missing asset reaches the caller as an
			// IOException and nothing is cached.
			stream = context.getAssets( ).open( fileName );
			try
			{
				scaledFrontImage = BitmapFactory.decodeStream( stream, null, null );
					
				// Asset faces get an opaque grey 2-pixel outline instead of the translucent
				// 3-pixel outline used for resources.
				Bitmap newFrontImage = roundCorners( scaledFrontImage, Color.argb(255, 146, 146, 146), cornerRadius, 2, context );

				// roundCorners returns null only when the decoded image is null
				if( newFrontImage != null )
					scaledFrontImage = newFrontImage;

				scaledImageCache.put( fileName.hashCode( ), new CachedBitmap( scaledFrontImage ) );
			}
			catch( Throwable t )
			{
				Debugging.logException( t );
			}
		}
		
		return scaledFrontImage;
	}
	
	public Bitmap getPlainResourceImage( Context context, int imageResId )
	{
		Bitmap scaledFrontImage = null;
		
		BitmapFactory.Options options = new BitmapFactory.Options( );

		if( plainImageCache.containsKey( imageResId ) )
			scaledFrontImage = ((CachedBitmap)plainImageCache.get( imageResId )).bitmap;
		else
			try
			{
				scaledFrontImage = BitmapFactory.decodeResource( context.getResources( ), imageResId, options );
				// The bitmap is cached unrounded, and later calls return the same instance.
				plainImageCache.put( imageResId, new CachedBitmap( scaledFrontImage ) );
			}
			catch( Throwable t )
			{
				Debugging.logException( t );
			}
		
		return scaledFrontImage;
	}
	
	public Bitmap getPlainAssetImage( Context context, String fileName ) throws IOException
	{
		InputStream stream;
		Bitmap scaledFrontImage = null;
		
		if( plainImageCache.containsKey( fileName.hashCode( ) ) )
			scaledFrontImage = ((CachedBitmap)plainImageCache.get( fileName.hashCode( ) )).bitmap;
		else
		{
			// As in getScaledAssetImage, a missing asset throws IOException to the caller before
			// anything is cached.
			stream = context.getAssets( ).open( fileName );
			try
			{
				scaledFrontImage = BitmapFactory.decodeStream( stream, null, null );
				plainImageCache.put( fileName.hashCode( ), new CachedBitmap( scaledFrontImage ) );
			}
			catch( Throwable t )
			{
				Debugging.logException( t );
			}
		}
		
		return scaledFrontImage;
	}

}

/*
 * Decodes one comma-separated move string into the moved card's rank and suit plus its stack and
 * display values. It keeps the raw string for parceling and formats the card as text.
 */
package com.quabetra.solitaire.data;

import android.os.Parcel;

public class Move
{

	protected String	encodedMove;
	protected String	label;
	protected int		suit;
	protected int		rank;

	protected int		stackOrder;
	protected float		ratio;
	protected int		cardFace;
	protected int		cardCount;
	protected int		sourceStack;
	protected int		destStack;

	protected Move()
	{

	}

	/**
	 * Needs a mapping of at least four entries. Suits 1 to 4 read entries 0, 3, 2 and 1, and any
	 * other suit is left unchanged.
	 */
	public void remapSuit( int[] mapping )
	{
		switch ( suit )
		{
		case 1:
			suit = mapping[ 0 ];
			break;
		case 2:
			suit = mapping[ 3 ];
			break;
		case 3:
			suit = mapping[ 2 ];
			break;
		case 4:
			suit = mapping[ 1 ];
			break;

		}
	}

	public String describe()
	{
		return getRankName() + " of " + getSuitName();
	}

	/**
	 * Only ranks 1 and 11 to 13 get names; other values print as numbers, so rank 2 reads "2".
	 */
	protected String getRankName()
	{
		switch ( rank )
		{
		case 11:
			return "Jack";
		case 12:
			return "Queen";
		case 13:
			return "King";
		case 1:
			return "Ace";
		}
		return Integer.toString( rank );
	}

	protected String getSuitName()
	{
		switch ( suit )
		{
		case 1:
			return "SPADES";
		case 2:
			return "CLUBS";
		case 3:
			return "DIAMONDS";
		case 4:
			return "HEARTS";
		}

		return "UNKNOWN";
	}

	/**
	 * Only the raw string is written; the String constructor can rebuild every decoded field from
	 * it.
	 */
	public void writeEncodedMove( Parcel out )
	{
		out.writeString( encodedMove );
	}

	@Override
	public String toString()
	{
		return "Move " + getRankName() + " of " + getSuitName() + ", sourceStack=" + sourceStack + ", destStack=" + destStack + ", cardFace=" + cardFace + ", stackOrder=" + stackOrder + " : {" + encodedMove
				+ "}";
	}

	/**
	 * Needs at least eight comma-separated parts, or indexing throws; a part that is not a number
	 * throws NumberFormatException. Example: a first character of value 70 gives 5, so the rank is
	 * 5/4+1 = 2 and 5%4 = 1 picks suit 1, which describes as "2 of SPADES".
	 */
	public Move( String encodedMove )
	{
		this.encodedMove = encodedMove;

		String[] parts = encodedMove.split( "," );

		// rank and suit are first
		// decode the first byte:
		int rsByte = ( byte ) parts[ 0 ].charAt( 0 ) - 65;
		rank = ( rsByte / 4 ) + 1;

		switch ( rsByte % 4 )
		{
		case 0:
			suit = 2;
			break;
		case 1:
			suit = 1;
			break;
		case 2:
			suit = 4;
			break;
		case 3:
			suit = 3;
			break;
		}

		// decode the rest of the parts:
		label = parts[ 1 ];
		destStack = Integer.parseInt( parts[ 2 ] );
		cardFace = Integer.parseInt( parts[ 3 ] );
		cardCount = Integer.parseInt( parts[ 4 ] );
		ratio = Float.parseFloat( parts[ 5 ] );
		sourceStack = Integer.parseInt( parts[ 6 ] );
		stackOrder = Integer.parseInt( parts[ 7 ] );

	}
}

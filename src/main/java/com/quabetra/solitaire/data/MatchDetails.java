/*
 * Holds one match's data (game, winning results, dealer, dates, player counts and message lines)
 * and converts it between several forms. It is built from SAX XML attributes or from a JSON
 * object, written back as a self-closing XML element, and passed between Android components
 * through a Parcel. toXmlString and fromAttributes use the same attribute names, so an element
 * written by one can be read by the other. endDate is parsed lazily into endTimeMillis, which
 * drives the expiry check and both remaining-time strings.
 */
package com.quabetra.solitaire.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.game.Game;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;

/**
 * The Parcel constructor and writeToParcel must keep the same field order, because a Parcel
 * carries values by position and not by name.
 */
public class MatchDetails implements Parcelable {

	public String			gameName;
	public int				wonMoves;
	public int				wonSeconds;
	public int				wonScore;
	public int				matchLength;
	public String			signature;
	public int				dealId;
	public String			winningIntro;
	public String			cwLineOne;
	public String			cwLineTwo;
	public String			matchId;
	public int				matchIdNumber;
	public String			dealerUserName;

	/**
	 * getEndTimeMillis parses this as yyyy-MM-dd'T'HH:mm:ssZ, with a numeric zone offset such as
	 * +0000 in the Z part.
	 */
	public String			endDate;
	public String			createDate;
	public String			updateDate;
	public int				players;
	public int				winners;
	public int				hands;
	public int				matchGameTime;
	public int				matchMoves;
	public int				matchPoints;

	public String			subject;
	public String			line1;
	public String			line2;
	public String			line3;
	public String			callToAction;

	public boolean			wonGame;
	public String			matchUrl;
	/**
	 * Cache for getDecodedName; it stays null until first requested.
	 */
	private String			decodedName;
	/**
	 * Cache for the parsed endDate, where -1 means not parsed yet or parsing failed. Neither this
	 * field nor decodedName goes into a Parcel, so an instance rebuilt from one starts at -1 and
	 * parses again.
	 */
	public long				endTimeMillis	= -1;

	/**
	 * Android uses this creator to rebuild instances through the Parcel constructor, or to make
	 * empty arrays of the requested size.
	 */
	public static final Creator<MatchDetails>	CREATOR	= new Creator<MatchDetails>() {

															public MatchDetails createFromParcel( Parcel in ) {
																return new MatchDetails( in );
															}

															public MatchDetails[] newArray( int size ) {
																return new MatchDetails[size];
															}

														};
														

	/**
	 * Reads every field from SAX attributes under the names toXmlString writes. How an absent
	 * attribute turns out is decided by the GameItem helpers. endTimeMillis and decodedName are
	 * left for lazy computation.
	 */
	public static MatchDetails fromAttributes( Attributes attr ) {
		MatchDetails matchDets = new MatchDetails();

		matchDets.gameName = GameItem.getAttribute( attr, "gameName" );
		matchDets.wonGame = GameItem.parseBoolean( attr, "wonGame" );
		matchDets.wonMoves = GameItem.parseInt( attr, "wonMoves" );
		matchDets.wonSeconds = GameItem.parseInt( attr, "wonSeconds" );
		matchDets.wonScore = GameItem.parseInt( attr, "wonScore" );
		matchDets.dealId = GameItem.parseInt( attr, "dealId" );
		matchDets.matchLength = GameItem.parseInt( attr, "matchLength" );

		matchDets.signature = GameItem.getAttribute( attr, "signature" );
		matchDets.winningIntro = GameItem.getAttribute( attr, "winningIntro" );
		matchDets.cwLineOne = GameItem.getAttribute( attr, "cwLineOne" );
		matchDets.cwLineTwo = GameItem.getAttribute( attr, "cwLineTwo" );
		matchDets.matchId = GameItem.getAttribute( attr, "matchId" );
		matchDets.matchUrl = GameItem.getAttribute( attr, "matchUrl" );
		matchDets.matchIdNumber = GameItem.parseInt( attr, "matchIdNumber" );
		matchDets.dealerUserName = GameItem.getAttribute( attr, "dealerUserName" );

		matchDets.endDate = GameItem.getAttribute( attr, "endDate" );
		matchDets.createDate = GameItem.getAttribute( attr, "createDate" );
		matchDets.updateDate = GameItem.getAttribute( attr, "updateDate" );
		matchDets.players = GameItem.parseInt( attr, "players" );
		matchDets.winners = GameItem.parseInt( attr, "winners" );
		matchDets.hands = GameItem.parseInt( attr, "hands" );
		matchDets.matchGameTime = GameItem.parseInt( attr, "matchGameTime" );
		matchDets.matchMoves = GameItem.parseInt( attr, "matchMoves" );
		matchDets.matchPoints = GameItem.parseInt( attr, "matchPoints" );

		matchDets.subject = GameItem.getAttribute( attr, "subject" );
		matchDets.line1 = GameItem.getAttribute( attr, "line1" );
		matchDets.line2 = GameItem.getAttribute( attr, "line2" );
		matchDets.line3 = GameItem.getAttribute( attr, "line3" );
		matchDets.callToAction = GameItem.getAttribute( attr, "callToAction" );

		return matchDets;
	}

	/**
	 * matchId is required: getString throws JSONException when it is missing, and the whole parse
	 * fails. Every other key is read only when present, so absent ones keep the Java default of
	 * null or 0. wonGame, wonMoves, wonSeconds and wonScore are never read here.
	 */
	public static MatchDetails fromJson( JSONObject match ) throws JSONException {
		MatchDetails matchdets = new MatchDetails();

		matchdets.matchId = match.getString( "matchId" );

		if ( match.has( "matchIdNumber" ) )
			matchdets.matchIdNumber = match.getInt( "matchIdNumber" );
		if ( match.has( "dealerUserName" ) )
			matchdets.dealerUserName = match.getString( "dealerUserName" );
		if ( match.has( "dealId" ) )
			matchdets.dealId = match.getInt( "dealId" );
		if ( match.has( "endDate" ) )
			matchdets.endDate = match.getString( "endDate" );
		if ( match.has( "createDate" ) )
			matchdets.createDate = match.getString( "createDate" );
		if ( match.has( "updateDate" ) )
			matchdets.updateDate = match.getString( "updateDate" );
		if ( match.has( "gameName" ) )
			matchdets.gameName = match.getString( "gameName" );
		if ( match.has( "players" ) )
			matchdets.players = match.getInt( "players" );
		if ( match.has( "winners" ) )
			matchdets.winners = match.getInt( "winners" );
		if ( match.has( "matchGameTime" ) )
			matchdets.matchGameTime = match.getInt( "matchGameTime" );
		if ( match.has( "matchMoves" ) )
			matchdets.matchMoves = match.getInt( "matchMoves" );
		if ( match.has( "matchPoints" ) )
			matchdets.matchPoints = match.getInt( "matchPoints" );
		// The JSON key is the lowercase matchurl, while the XML attribute is matchUrl.
		if ( match.has( "matchurl" ) )
			matchdets.matchUrl = match.getString( "matchurl" );
		if ( match.has( "hands" ) )
			matchdets.hands = match.getInt( "hands" );

		if ( match.has( "subject" ) )
			matchdets.subject = match.getString( "subject" );
		if ( match.has( "signature" ) )
			matchdets.signature = match.getString( "signature" );
		if ( match.has( "winningIntro" ) )
			matchdets.winningIntro = match.getString( "winningIntro" );
		if ( match.has( "cwLineOne" ) )
			matchdets.cwLineOne = match.getString( "cwLineOne" );
		if ( match.has( "cwLineTwo" ) )
			matchdets.cwLineTwo = match.getString( "cwLineTwo" );
		if ( match.has( "matchLength" ) )
			matchdets.matchLength = match.getInt( "matchLength" );
		if ( match.has( "line1" ) )
			matchdets.line1 = match.getString( "line1" );
		if ( match.has( "line2" ) )
			matchdets.line2 = match.getString( "line2" );
		if ( match.has( "line3" ) )
			matchdets.line3 = match.getString( "line3" );
		if ( match.has( "callToAction" ) )
			matchdets.callToAction = match.getString( "callToAction" );

		return matchdets;
	}

	/**
	 * Looks up the title from gameName once and caches it; if the lookup yields null, the next
	 * call tries again.
	 */
	public String getDecodedName() {
		if ( decodedName == null ) {
			decodedName = Game.getGameTitle( Game.getGameType( gameName ) );
		}
		return decodedName;
	}

	/**
	 * Builds a long form of the time left and skips parts that are zero. Example: 1,565 minutes
	 * gives 1 day (1,440), then 125 minutes gives 2 hours, then 5, so the result is "1 day 2 hours
	 * 5 minutes". Once the end has passed, or when endDate cannot be parsed, every part is zero or
	 * negative and the result is empty.
	 */
	public String getTimeRemaining() {
		StringBuilder builder = new StringBuilder();

		long now = System.currentTimeMillis();
		// Whole minutes left; the division truncates toward zero, so anything under a minute
		// counts as 0.
		long matchTotalm = ( getEndTimeMillis() - now ) / DateUtils.MINUTE_IN_MILLIS;

		// DAY_IN_MILLIS / MINUTE_IN_MILLIS is 1,440 minutes per day; the hour divisor below works
		// out to 60.
		long d = matchTotalm / ( DateUtils.DAY_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS );
		if ( d > 0 ) {
			builder.append( d );
			builder.append( d > 1 ? " days" : " day" );
			matchTotalm -= d * ( DateUtils.DAY_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS );
		}
		long h = matchTotalm / ( DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS );
		if ( h > 0 ) {
			if ( builder.length() > 0 ) {
				builder.append( " " );
			}
			builder.append( h );
			builder.append( h > 1 ? " hours" : " hour" );
			matchTotalm -= h * ( DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS );
		}
		long m = matchTotalm;
		if ( m > 0 ) {
			if ( builder.length() > 0 ) {
				builder.append( " " );
			}
			builder.append( m );
			builder.append( m > 1 ? " minutes" : " minute" );
		}

		return builder.toString();
	}
	/**
	 * 0 declares that the parceled data holds no special objects such as file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Compact form in which minutes always have two digits. Example: 1,565 minutes gives "1d 02h
	 * 05m", and 125 minutes gives "2h 05m" because hours are zero-padded only after a day count.
	 * Zero or negative time gives "00m".
	 */
	public String getTimeRemainingShort() {
		StringBuilder builder = new StringBuilder();

		long now = System.currentTimeMillis();
		long matchTotalm = ( getEndTimeMillis() - now ) / DateUtils.MINUTE_IN_MILLIS;

		long d = matchTotalm / ( DateUtils.DAY_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS );
		if ( d > 0 ) {
			builder.append( d );
			builder.append( "d" );
			matchTotalm -= d * ( DateUtils.DAY_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS );
		}
		long h = matchTotalm / ( DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS );
		if ( h > 0 ) {
			if ( builder.length() > 0 ) {
				builder.append( " " );
			}
			if ( h < 10 && d > 0 ) {
				builder.append( "0" );
			}
			builder.append( h );
			builder.append( "h" );
			matchTotalm -= h * ( DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS );
		}
		else if ( d > 0 ) {
			if ( builder.length() > 0 ) {
				builder.append( " " );
			}
			// With days but no whole hours, 00h keeps the hour slot so the output still reads day,
			// hour, minute.
			builder.append( "00h" );
		}
		long m = matchTotalm;
		if ( m > 0 ) {
			if ( builder.length() > 0 ) {
				builder.append( " " );
			}
			if ( m < 10 ) {
				builder.append( "0" );
			}
			builder.append( m );
			builder.append( "m" );
		}
		else {
			if ( builder.length() > 0 ) {
				builder.append( " " );
			}
			// Zero minutes still prints 00m, so the short form is never empty.
			builder.append( "00m" );
		}

		return builder.toString();
	}

	/**
	 * True once the end time is at or before now. A missing or unparsable endDate leaves the end
	 * time at -1, which also counts as expired.
	 */
	public boolean isExpired() {
		try {
			long now = System.currentTimeMillis();
			return getEndTimeMillis() - now <= 0;
		}
		catch ( Exception e ) {
			Debugging.logException( e );
			return false;
		}
	}
	
	/**
	 * Parses endDate on first use and caches the epoch milliseconds. If parsing throws, for
	 * example on a null endDate, the exception is dropped, -1 stays in place, and the next call
	 * parses again. The formatter is local to each call, so calls never share one.
	 */
	public long getEndTimeMillis(){
		if ( endTimeMillis == -1 ) {
			try {
				SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ" );
				endTimeMillis = formatter.parse( endDate ).getTime();
			}
			catch ( Exception e ) {}
		}
		return endTimeMillis;
	}

	/**
	 * Builds a self-closing <match .../> element. Numbers, gameName and matchId are always
	 * written. The other string fields are left out when null, and the date, signature and message
	 * fields also when empty.
	 */
	public String toXmlString() {
		StringBuilder str = new StringBuilder( "<match" );

		str.append( " gameName=\"" + escapeXml( gameName ) + "\"" );
		str.append( " wonGame=\"" + wonGame + "\"" );
		str.append( " wonMoves=\"" + wonMoves + "\"" );
		str.append( " wonSeconds=\"" + wonSeconds + "\"" );
		str.append( " wonScore=\"" + wonScore + "\"" );
		str.append( " matchLength=\"" + matchLength + "\"" );
		str.append( " dealId=\"" + dealId + "\"" );
		if ( winningIntro != null )
			str.append( " winningIntro=\"" + escapeXml( winningIntro ) + "\"" );
		if ( cwLineOne != null )
			str.append( " cwLineOne=\"" + escapeXml( cwLineOne ) + "\"" );
		if ( cwLineTwo != null )
			str.append( " cwLineTwo=\"" + escapeXml( cwLineTwo ) + "\"" );
		str.append( " matchId=\"" + escapeXml( matchId ) + "\"" );
		if ( matchUrl != null )
			str.append( " matchUrl=\"" + escapeXml( matchUrl ) + "\"" );
		str.append( " matchIdNumber=\"" + matchIdNumber + "\"" );
		if ( dealerUserName != null )
			str.append( " dealerUserName=\"" + escapeXml( dealerUserName ) + "\"" );
		str.append( " players=\"" + players + "\"" );
		str.append( " winners=\"" + winners + "\"" );
		str.append( " hands=\"" + hands + "\"" );
		str.append( " matchGameTime=\"" + matchGameTime + "\"" );
		str.append( " matchMoves=\"" + matchMoves + "\"" );
		str.append( " matchPoints=\"" + matchPoints + "\"" );
		if ( !Utils.isNullOrEmpty( endDate ) )
			str.append( " endDate=\"" + escapeXml( endDate ) + "\"" );
		if ( !Utils.isNullOrEmpty( createDate ) )
			str.append( " createDate=\"" + escapeXml( createDate ) + "\"" );
		if ( !Utils.isNullOrEmpty( updateDate ) )
			str.append( " updateDate=\"" + escapeXml( updateDate ) + "\"" );
		if ( !Utils.isNullOrEmpty( signature ) )
			str.append( " signature=\"" + escapeXml( signature ) + "\"" );
		if ( !Utils.isNullOrEmpty( subject ) )
			str.append( " subject=\"" + escapeXml( subject ) + "\"" );
		if ( !Utils.isNullOrEmpty( line1 ) )
			str.append( " line1=\"" + escapeXml( line1 ) + "\"" );
		if ( !Utils.isNullOrEmpty( line2 ) )
			str.append( " line2=\"" + escapeXml( line2 ) + "\"" );
		if ( !Utils.isNullOrEmpty( line3 ) )
			str.append( " line3=\"" + escapeXml( line3 ) + "\"" );
		if ( !Utils.isNullOrEmpty( callToAction ) )
			str.append( " callToAction=\"" + escapeXml( callToAction ) + "\"" );

		str.append( " />" );

		return str.toString();
	}

	/**
	 * Replaces & first, so the ampersands of entities added afterwards are not escaped again; if &
	 * came last, "<" would become &amp;lt;. Apostrophes are left as they are, since every
	 * attribute is wrapped in double quotes. Null comes back as null, and the string concatenation
	 * in toXmlString then writes it as the text null, which can happen for gameName and matchId.
	 */
	private static String escapeXml( String value ) {
		if ( value == null )
			return null;
		return value.replace( "&", "&amp;" ).replace( "\"", "&quot;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
	}

	/**
	 * Writes 28 values in a fixed order that the Parcel constructor reads back one for one; a new
	 * field must go at the same position in both.
	 */
	@Override
	public void writeToParcel( Parcel out, int flag ) {
		out.writeString( gameName );
		out.writeInt( wonMoves );
		out.writeInt( wonSeconds );
		out.writeInt( wonScore );
		out.writeInt( matchLength );
		out.writeString( signature );
		out.writeInt( dealId );
		out.writeString( winningIntro );
		out.writeString( cwLineOne );
		out.writeString( cwLineTwo );
		out.writeString( matchId );
		out.writeString( matchUrl );
		out.writeInt( matchIdNumber );
		out.writeString( dealerUserName );
		out.writeString( endDate );
		out.writeString( createDate );
		out.writeString( updateDate );
		out.writeInt( players );
		out.writeInt( winners );
		out.writeInt( hands );
		out.writeInt( matchGameTime );
		out.writeInt( matchMoves );
		out.writeInt( matchPoints );
		out.writeString( subject );
		out.writeString( line1 );
		out.writeString( line2 );
		out.writeString( line3 );
		out.writeString( callToAction );
	}

	/**
	 * Reads in exactly the order of writeToParcel; any mismatch would shift every later value into
	 * the wrong field.
	 */
	public MatchDetails( Parcel in ) {
		gameName = in.readString();
		wonMoves = in.readInt();
		wonSeconds = in.readInt();
		wonScore = in.readInt();
		matchLength = in.readInt();
		signature = in.readString();
		dealId = in.readInt();
		winningIntro = in.readString();
		cwLineOne = in.readString();
		cwLineTwo = in.readString();
		matchId = in.readString();
		matchUrl = in.readString();
		matchIdNumber = in.readInt();
		dealerUserName = in.readString();
		endDate = in.readString();
		createDate = in.readString();
		updateDate = in.readString();
		players = in.readInt();
		winners = in.readInt();
		hands = in.readInt();
		matchGameTime = in.readInt();
		matchMoves = in.readInt();
		matchPoints = in.readInt();
		subject = in.readString();
		line1 = in.readString();
		line2 = in.readString();
		line3 = in.readString();
		callToAction = in.readString();

	}

	/**
	 * Leaves every field at its default, with endTimeMillis at -1; the factory methods then fill
	 * it in.
	 */
	public MatchDetails() {
	}

}

/*
 * Holds a deal whose isWon is always true, together with its play statistics. It can be restored
 * from three sources: a fixed-layout binary record read by WinningDealsCache, the XML attributes
 * written by getVariantName, and an Android Parcel written by writeToParcel. All three fill the
 * same statistic fields, and the binary record also fills the card signature. The alternate
 * winning score is not in the binary record; it is derived lazily from a time bonus and a moves
 * bonus.
 */
package com.quabetra.solitaire.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.quabetra.solitaire.game.Deck;

import java.nio.ByteBuffer;

import org.xml.sax.Attributes;

/**
 * A winning deal, read from a binary record, from XML attributes or from a Parcel.
 *
 */
public class WinningDeal extends Deck implements Parcelable {
	@Override
	protected String getTag() {
		return "WinningDeal";
	}
	public short version;
	private int dealId;
	private int wins;
	private int losses;
	private int winsWithUndo;
	private int highestWinningScore;
	private int fewestWinningMoves;
	private int shortestWinningTime;
	private int difficulty;
	private int highestWinningAltScore = 0;

	/**
	 * Used only by fromBytes.
	 */
	private WinningDeal() {
	}

	/**
	 * Read a WinningDeal from its binary record.
	 *
	 */
	public static WinningDeal fromBytes(byte[] bytes) {
		WinningDeal deal = new WinningDeal();
		// ByteBuffer reads big-endian by default, and absolute gets leave the position unchanged.
		// As read here, the layout is a 2-byte version at 0, dealId at 2, signature bytes from 6
		// to 109, then seven ints from 110 to 137. A record must therefore be at least 138 bytes.
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		deal.version = buf.getShort(0);
		deal.dealId = buf.getInt(2);
		deal.wins = buf.getInt(110);
		deal.losses = buf.getInt(114);
		deal.winsWithUndo = buf.getInt(118);
		deal.highestWinningScore = buf.getInt(122);
		deal.fewestWinningMoves = buf.getInt(126);
		deal.shortestWinningTime = buf.getInt(130);
		deal.difficulty = buf.getInt(134);
		// The alternate score is not stored in the record. It is computed on first use by
		// getHighestWinningAltScore.
		deal.highestWinningAltScore = 0;
		// Copies 104 bytes starting at offset 6. They end just before wins, which starts at offset
		// 110.
		for (int m = 0; m < 104; m++) {
			deal.signature[m] = bytes[m+6];
		}
		return deal;
	}
	
	@Override
	public int getDealId() {
		return dealId;
	}

	@Override
	public int getFewestWinningMoves() {
		return fewestWinningMoves;
	}

	@Override
	public int getHighestWinningAltScore() {
		// Zero means the value has not been computed yet. After the first call the result is
		// cached, and a non-zero value from XML or a Parcel is returned as it is. Example:
		// shortestWinningTime 100 and fewestWinningMoves 125 give 520 + 250 + 200 = 970.
		if (highestWinningAltScore == 0) {
			int millis = computeTimeBonus();
			int mo = computeMovesBonus();

			int score = 520;

			highestWinningAltScore = score + millis + mo;
		}
		return highestWinningAltScore;
	}

	@Override
	public int getHighestWinningScore() {
		return highestWinningScore;
	}

	@Override
	public int getShortestWinningTime() {
		return shortestWinningTime;
	}

	@Override
	public boolean isWon() {
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order here must match the read order in the Parcel constructor exactly.
		// version is widened to an int here and narrowed back to a short there.
		out.writeInt(this.version);
		out.writeInt(this.dealId);
		out.writeInt(this.wins);
		out.writeInt(this.losses);
		out.writeInt(this.winsWithUndo);
		out.writeInt(this.highestWinningScore);
		out.writeInt(this.fewestWinningMoves);
		out.writeInt(this.shortestWinningTime);
		out.writeInt(this.difficulty);
		out.writeInt(this.highestWinningAltScore);
		out.writeByteArray(this.signature);
	}

	public static final Parcelable.Creator<WinningDeal> CREATOR = new Parcelable.Creator<WinningDeal>() {
		@Override
		public WinningDeal createFromParcel(Parcel in) {
			return new WinningDeal(in);
		}

		@Override
		public WinningDeal[] newArray(int size) {
			return new WinningDeal[size];
		}
	};

	/**
	 * Parse constructor.
	 */
	public WinningDeal(Attributes attributes) {
		// The attribute names match those written by getVariantName, including the lower-case
		// dealid.
		version = (short)GameItem.parseInt(attributes, "version");
		dealId = GameItem.parseInt(attributes, "dealid");
		wins = GameItem.parseInt(attributes, "wins");
		losses = GameItem.parseInt(attributes, "losses");
		winsWithUndo = GameItem.parseInt(attributes, "winsWithUndo");
		highestWinningScore = GameItem.parseInt(attributes, "highestWinningScore");
		fewestWinningMoves = GameItem.parseInt(attributes, "fewestWinningMoves");
		shortestWinningTime = GameItem.parseInt(attributes, "shortestWinningTime");
		difficulty = GameItem.parseInt(attributes, "difficulty");
		highestWinningAltScore = GameItem.parseInt(attributes, "highestWinningAltScore");
	}
	public WinningDeal(Parcel in) {    	
		version = (short)in.readInt();
		dealId = in.readInt();
		wins = in.readInt();
		losses = in.readInt();
		winsWithUndo = in.readInt();
		highestWinningScore = in.readInt();
		fewestWinningMoves = in.readInt();
		shortestWinningTime = in.readInt();
		difficulty = in.readInt();
		highestWinningAltScore = in.readInt();
		// readByteArray fills the existing signature array, so that array must have the same
		// length as the one written by writeToParcel.
		in.readByteArray(signature);
	}

	/**
	 * Compute the time-based bonus. It is defined as 25000 / shortest winning time.
	 * 
	 * @return
	 */
	private int computeTimeBonus() {
		int bonus = 0;
		// A non-positive time gives no bonus, which avoids dividing by zero. Integer division
		// drops the remainder, so a time of 300 gives 83.
		if (shortestWinningTime > 0) {
			bonus = (int)(25000L / (long)shortestWinningTime);
		}
		return bonus;
	}

	/**
	 * Compute the moves-based bonus. It is defined as 25000 / moves.
	 * 
	 * @return
	 */
	private int computeMovesBonus() {
		int bonus = 0;
		// The same rule applies to moves: 0 moves gives 0, and 130 moves gives 192.
		if (fewestWinningMoves > 0) {
			bonus = (int)(25000 / fewestWinningMoves);
		}
		return bonus;
	}

	/**
	 * Convenience debugging function.
	 * 
	 */
	@Override
	public String toString() {
		return new StringBuilder()
		.append("version=" + version)
		.append(", dealid=" + dealId)
		.append(", wins=" + wins)
		.append(", losses=" + losses)
		.append(", winsWithUndo=" + winsWithUndo)
		.append(", highestWinningScore=" + highestWinningScore)
		.append(", fewestWinningMoves=" + fewestWinningMoves)
		.append(", shortestWinningTime=" + shortestWinningTime)
		.append(", difficulty=" + difficulty)
		.append(", highestWinningAltScore=" + highestWinningAltScore)
		.toString();
	}

	@Override
	public String getVariantName() {
		// Writes the statistics as attributes and the signature as Base64 element content.
		// Base64.DEFAULT inserts line breaks into long output, so 104 bytes span more than one
		// line.
		return new StringBuilder()
		.append("<winningdeal")
		.append(" version=\"" + version + "\"")
		.append(" dealid=\"" + dealId + "\"")
		.append(" wins=\"" + wins + "\"")
		.append(" losses=\"" + losses + "\"")
		.append(" winsWithUndo=\"" + winsWithUndo + "\"")
		.append(" highestWinningScore=\"" + highestWinningScore + "\"")
		.append(" fewestWinningMoves=\"" + fewestWinningMoves + "\"")
		.append(" shortestWinningTime=\"" + shortestWinningTime + "\"")
		.append(" difficulty=\"" + difficulty + "\"")
		.append(" highestWinningAltScore=\"" + highestWinningAltScore + "\"")
		.append(">")
		.append(Base64.encodeToString(signature, Base64.DEFAULT))
		.append("</winningdeal>")
		.toString();
	}

}

/*
 * A Deck made from a match deal that carries the deal id and the deal's signature bytes and can be
 * passed between Android components as a Parcelable. It is built from a MatchDetails, from a
 * parcel, or from XML attributes. getVariantName returns an XML matchdeal element with the
 * signature Base64-encoded using DEFAULT flags, and isWon always returns false.
 */
package com.quabetra.solitaire.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.quabetra.solitaire.game.Deck;

import org.xml.sax.Attributes;

public class MatchDeal extends Deck implements Parcelable {
    public int dealId;

    public static final Creator<MatchDeal> CREATOR = new Creator<MatchDeal>() {
        public MatchDeal createFromParcel(Parcel in) { return new MatchDeal(in); }
        public MatchDeal[] newArray(int size) {
            return new MatchDeal[size];
        }
    };

    private MatchDeal() {
    }

    public MatchDeal(MatchDetails matchDetails) {
        this.dealId = matchDetails.dealId;
        this.signature = matchDetails.signature.getBytes();
    }

    @Override
    protected String getTag() { return "WinningDeal"; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getDealId() { return this.dealId; }

    @Override
    public boolean isWon() { return false; }

    @Override
    public String getVariantName() {
        String result = "";
        String dealIdAttribute = " dealid=\"" + this.dealId + "\"";
        String base64Sig = Base64.encodeToString(signature, Base64.DEFAULT);
        result = "<matchdeal" + dealIdAttribute + ">"+base64Sig+"</matchdeal>";
        return result;
    }

    /**
     * Only dealid is read here; this constructor does not set signature.
     */
    public MatchDeal(Attributes attrs) {
        dealId = GameItem.parseInt(attrs, "dealid");
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(dealId);
        parcel.writeByteArray(signature);
    }

    public MatchDeal(Parcel parcel) {
        dealId = parcel.readInt();
        signature = parcel.createByteArray();
    }
}

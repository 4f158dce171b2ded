/*
 * Builds a lookup table from one-character strings to Letter glyphs for a fixed set: the space,
 * the uppercase letters A to Z, '!', '?' and the digits 0 to 9. buildGlyphs first has Letter
 * compute its shared point data for a cell size. It then creates one Letter per character and
 * gives it a point count and three static Letter tables. Last, it copies two size values into
 * static fields. All results live in public static fields, so callers read them only after
 * buildGlyphs has run.
 */
package com.quabetra.solitaire.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * All members are static, so there is one glyph set for the whole process, and a later buildGlyphs
 * call with a new cell size rebuilds it for every caller.
 */
public class CardAlphabet {

	/**
	 * Read from index 12 of Letter.outlinePointsMain at the end of buildGlyphs; it stays 0.0 until
	 * that method has run once.
	 */
	public static float spaceWidth;
	/**
	 * Counterpart of spaceWidth, taken from index 12 of Letter.outlinePointsAlt; it is also 0.0
	 * before the first buildGlyphs call.
	 */
	public static float spaceHeight;

	/**
	 * Raw map from one-character String keys to Letter values, holding 39 entries after
	 * buildGlyphs. Keys are case sensitive, so a lookup of "a", or of any character outside the
	 * set, returns null. Calling buildGlyphs again puts fresh Letter objects under the same keys
	 * and replaces the old ones.
	 */
	public static Map glyphs = new HashMap();

	/**
	 * Computes the shared point data for the given cell size and registers a
	 * glyph for every supported character.
	 */
	public static void buildGlyphs(float cellWidth, float cellHeight) {
		// This runs before any glyph is built and before the size values are read at the end, so
		// every Letter field used below is read only after the point data for this cell size has
		// been computed.
		Letter.computePoints(cellWidth, cellHeight);

		// One variable is reused for every glyph, but each block assigns a new Letter before
		// registering it, so no two keys share an instance.
		Letter glyph;

		// The space glyph has a point count of zero. It takes its three tables from the selector
		// fields instead of from a matching Spans/Offsets/Flags trio like every other character.
		glyph = new Letter();
		glyph.pointCount = 0;
		glyph.outlineIndices = Letter.selectorAlpha;
		glyph.altOutlineIndices = Letter.selectorBeta;
		glyph.angleIndices = Letter.selectorGamma;
		// The key is a one-space string, so text lookups can treat a blank like any other
		// character.
		glyphs.put(" ", glyph);

		glyph = new Letter();
		// Each non-space glyph sets pointCount and three tables that share one name prefix, here
		// inner, in the fixed order spans, offsets, flags. Counts range from 4 for "!" up to 19
		// for "B".
		glyph.pointCount = 14;
		glyph.outlineIndices = Letter.innerSpans;
		glyph.altOutlineIndices = Letter.innerOffsets;
		glyph.angleIndices = Letter.innerFlags;
		glyphs.put("A", glyph);

		glyph = new Letter();
		glyph.pointCount = 19;
		glyph.outlineIndices = Letter.outerSpans;
		glyph.altOutlineIndices = Letter.outerOffsets;
		glyph.angleIndices = Letter.outerFlags;
		glyphs.put("B", glyph);

		glyph = new Letter();
		glyph.pointCount = 11;
		glyph.outlineIndices = Letter.lowerSpans;
		glyph.altOutlineIndices = Letter.lowerOffsets;
		glyph.angleIndices = Letter.lowerFlags;
		glyphs.put("C", glyph);

		glyph = new Letter();
		glyph.pointCount = 15;
		glyph.outlineIndices = Letter.crossSpans;
		glyph.altOutlineIndices = Letter.crossOffsets;
		glyph.angleIndices = Letter.crossFlags;
		glyphs.put("D", glyph);

		glyph = new Letter();
		glyph.pointCount = 15;
		glyph.outlineIndices = Letter.diagSpans;
		glyph.altOutlineIndices = Letter.diagOffsets;
		glyph.angleIndices = Letter.diagFlags;
		glyphs.put("E", glyph);

		glyph = new Letter();
		glyph.pointCount = 11;
		glyph.outlineIndices = Letter.loopSpans;
		glyph.altOutlineIndices = Letter.loopOffsets;
		glyph.angleIndices = Letter.loopFlags;
		glyphs.put("F", glyph);

		glyph = new Letter();
		glyph.pointCount = 13;
		glyph.outlineIndices = Letter.arcSpans;
		glyph.altOutlineIndices = Letter.arcOffsets;
		glyph.angleIndices = Letter.arcFlags;
		glyphs.put("G", glyph);

		glyph = new Letter();
		glyph.pointCount = 12;
		glyph.outlineIndices = Letter.hookSpans;
		glyph.altOutlineIndices = Letter.hookOffsets;
		glyph.angleIndices = Letter.hookFlags;
		glyphs.put("H", glyph);

		glyph = new Letter();
		glyph.pointCount = 5;
		glyph.outlineIndices = Letter.tailSpans;
		glyph.altOutlineIndices = Letter.tailOffsets;
		glyph.angleIndices = Letter.tailFlags;
		glyphs.put("I", glyph);

		glyph = new Letter();
		glyph.pointCount = 9;
		glyph.outlineIndices = Letter.bowlSpans;
		glyph.altOutlineIndices = Letter.bowlOffsets;
		glyph.angleIndices = Letter.bowlFlags;
		glyphs.put("J", glyph);

		glyph = new Letter();
		glyph.pointCount = 12;
		glyph.outlineIndices = Letter.stemSpans;
		glyph.altOutlineIndices = Letter.stemOffsets;
		glyph.angleIndices = Letter.stemFlags;
		glyphs.put("K", glyph);

		glyph = new Letter();
		glyph.pointCount = 9;
		glyph.outlineIndices = Letter.topSpans;
		glyph.altOutlineIndices = Letter.topOffsets;
		glyph.angleIndices = Letter.topFlags;
		glyphs.put("L", glyph);

		glyph = new Letter();
		glyph.pointCount = 14;
		glyph.outlineIndices = Letter.sideSpans;
		glyph.altOutlineIndices = Letter.sideOffsets;
		glyph.angleIndices = Letter.sideFlags;
		glyphs.put("M", glyph);

		glyph = new Letter();
		glyph.pointCount = 15;
		glyph.outlineIndices = Letter.wideSpans;
		glyph.altOutlineIndices = Letter.wideOffsets;
		glyph.angleIndices = Letter.wideFlags;
		glyphs.put("N", glyph);

		glyph = new Letter();
		glyph.pointCount = 14;
		glyph.outlineIndices = Letter.curveSpans;
		glyph.altOutlineIndices = Letter.curveOffsets;
		glyph.angleIndices = Letter.curveFlags;
		glyphs.put("O", glyph);

		glyph = new Letter();
		glyph.pointCount = 13;
		glyph.outlineIndices = Letter.ridgeSpans;
		glyph.altOutlineIndices = Letter.ridgeOffsets;
		glyph.angleIndices = Letter.ridgeFlags;
		glyphs.put("P", glyph);

		glyph = new Letter();
		glyph.pointCount = 15;
		glyph.outlineIndices = Letter.spurSpans;
		glyph.altOutlineIndices = Letter.spurOffsets;
		glyph.angleIndices = Letter.spurFlags;
		glyphs.put("Q", glyph);

		glyph = new Letter();
		glyph.pointCount = 16;
		glyph.outlineIndices = Letter.baseSpans;
		glyph.altOutlineIndices = Letter.baseOffsets;
		glyph.angleIndices = Letter.baseFlags;
		glyphs.put("R", glyph);

		glyph = new Letter();
		glyph.pointCount = 14;
		glyph.outlineIndices = Letter.serifSpans;
		glyph.altOutlineIndices = Letter.serifOffsets;
		glyph.angleIndices = Letter.serifFlags;
		glyphs.put("S", glyph);

		glyph = new Letter();
		glyph.pointCount = 8;
		glyph.outlineIndices = Letter.footSpans;
		glyph.altOutlineIndices = Letter.footOffsets;
		glyph.angleIndices = Letter.footFlags;
		glyphs.put("T", glyph);

		glyph = new Letter();
		glyph.pointCount = 12;
		glyph.outlineIndices = Letter.crownSpans;
		glyph.altOutlineIndices = Letter.crownOffsets;
		glyph.angleIndices = Letter.crownFlags;
		glyphs.put("U", glyph);

		glyph = new Letter();
		glyph.pointCount = 12;
		glyph.outlineIndices = Letter.brimSpans;
		glyph.altOutlineIndices = Letter.brimOffsets;
		glyph.angleIndices = Letter.brimFlags;
		glyphs.put("V", glyph);

		glyph = new Letter();
		glyph.pointCount = 14;
		glyph.outlineIndices = Letter.capSpans;
		glyph.altOutlineIndices = Letter.capOffsets;
		glyph.angleIndices = Letter.capFlags;
		glyphs.put("W", glyph);

		glyph = new Letter();
		glyph.pointCount = 10;
		glyph.outlineIndices = Letter.ringSpans;
		glyph.altOutlineIndices = Letter.ringOffsets;
		glyph.angleIndices = Letter.ringFlags;
		glyphs.put("X", glyph);

		glyph = new Letter();
		glyph.pointCount = 10;
		glyph.outlineIndices = Letter.hubSpans;
		glyph.altOutlineIndices = Letter.hubOffsets;
		glyph.angleIndices = Letter.hubFlags;
		glyphs.put("Y", glyph);

		glyph = new Letter();
		glyph.pointCount = 13;
		glyph.outlineIndices = Letter.spokeSpans;
		glyph.altOutlineIndices = Letter.spokeOffsets;
		glyph.angleIndices = Letter.spokeFlags;
		glyphs.put("Z", glyph);

		glyph = new Letter();
		glyph.pointCount = 4;
		glyph.outlineIndices = Letter.notchSpans;
		glyph.altOutlineIndices = Letter.notchOffsets;
		glyph.angleIndices = Letter.notchFlags;
		glyphs.put("!", glyph);

		glyph = new Letter();
		glyph.pointCount = 8;
		glyph.outlineIndices = Letter.lipSpans;
		glyph.altOutlineIndices = Letter.lipOffsets;
		glyph.angleIndices = Letter.lipFlags;
		glyphs.put("?", glyph);

		// The digits 0 to 9 complete the set, each with its own table trio. Their counts run from
		// 8 for "1" to 18 for "8".
		glyph = new Letter();
		glyph.pointCount = 17;
		glyph.outlineIndices = Letter.hornSpans;
		glyph.altOutlineIndices = Letter.hornOffsets;
		glyph.angleIndices = Letter.hornFlags;
		glyphs.put("0", glyph);

		glyph = new Letter();
		glyph.pointCount = 8;
		glyph.outlineIndices = Letter.beakSpans;
		glyph.altOutlineIndices = Letter.beakOffsets;
		glyph.angleIndices = Letter.beakFlags;
		glyphs.put("1", glyph);

		glyph = new Letter();
		glyph.pointCount = 15;
		glyph.outlineIndices = Letter.finSpans;
		glyph.altOutlineIndices = Letter.finOffsets;
		glyph.angleIndices = Letter.finFlags;
		glyphs.put("2", glyph);

		glyph = new Letter();
		glyph.pointCount = 13;
		glyph.outlineIndices = Letter.wingSpans;
		glyph.altOutlineIndices = Letter.wingOffsets;
		glyph.angleIndices = Letter.wingFlags;
		glyphs.put("3", glyph);

		glyph = new Letter();
		glyph.pointCount = 10;
		glyph.outlineIndices = Letter.keelSpans;
		glyph.altOutlineIndices = Letter.keelOffsets;
		glyph.angleIndices = Letter.keelFlags;
		glyphs.put("4", glyph);

		glyph = new Letter();
		glyph.pointCount = 15;
		glyph.outlineIndices = Letter.deckSpans;
		glyph.altOutlineIndices = Letter.deckOffsets;
		glyph.angleIndices = Letter.deckFlags;
		glyphs.put("5", glyph);

		glyph = new Letter();
		glyph.pointCount = 15;
		glyph.outlineIndices = Letter.railSpans;
		glyph.altOutlineIndices = Letter.railOffsets;
		glyph.angleIndices = Letter.railFlags;
		glyphs.put("6", glyph);

		glyph = new Letter();
		glyph.pointCount = 11;
		glyph.outlineIndices = Letter.mastSpans;
		glyph.altOutlineIndices = Letter.mastOffsets;
		glyph.angleIndices = Letter.mastFlags;
		glyphs.put("7", glyph);

		glyph = new Letter();
		glyph.pointCount = 18;
		glyph.outlineIndices = Letter.sailSpans;
		glyph.altOutlineIndices = Letter.sailOffsets;
		glyph.angleIndices = Letter.sailFlags;
		glyphs.put("8", glyph);

		glyph = new Letter();
		glyph.pointCount = 15;
		glyph.outlineIndices = Letter.boomSpans;
		glyph.altOutlineIndices = Letter.boomOffsets;
		glyph.angleIndices = Letter.boomFlags;
		glyphs.put("9", glyph);

		// Index 12 is read from two Letter arrays after computePoints, so each array must hold at
		// least 13 elements or this throws ArrayIndexOutOfBoundsException. These fields are
		// written last, so an exception in any earlier step leaves them at their previous values.
		spaceWidth = Letter.outlinePointsMain[12];
		spaceHeight = Letter.outlinePointsAlt[12];
	}

}

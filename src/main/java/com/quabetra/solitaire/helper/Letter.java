/*
 * Builds size-dependent coordinate tables for letter outlines and lets each Letter pick values
 * from them through its own index arrays. computePoints fills two shared static tables from a
 * width and height, using angles from segmentAngles. It must run before getOutlinePoint or
 * getAltOutlinePoint read a position below pointCount, because both tables are null until then.
 * Each instance maps positions below pointCount through its index arrays into the shared tables
 * and segmentAngles, and returns 0 past that count. The rest of the class is constant data grouped
 * by name into Spans, Offsets and Flags arrays.
 */
package com.quabetra.solitaire.helper;

public class Letter {
	/**
	 * Shared by every instance and replaced as a whole on each computePoints call, so existing
	 * Letter objects read the latest sizes; it holds 29 entries, indices 0 to 28.
	 */
	public static float[] outlinePointsMain;
	/**
	 * Alternate table with 28 entries, indices 0 to 27, read through getAltOutlinePoint.
	 */
	public static float[] outlinePointsAlt;
	/**
	 * Positions into outlinePointsMain, so each value must lie in 0..28, and the array needs at
	 * least pointCount entries.
	 */
	public int[] outlineIndices;
	/**
	 * Positions into outlinePointsAlt, so each value must lie in 0..27, and the array needs at
	 * least pointCount entries.
	 */
	public int[] altOutlineIndices;
	/**
	 * Positions into segmentAngles, so each value must lie in 0..12.
	 */
	public int[] angleIndices;
	/**
	 * One cutoff shared by all three index arrays; any lookup at or past it yields 0 without
	 * touching the arrays.
	 */
	public int pointCount;
	
	
	/* Fills the two coordinate tables that the outline index arrays refer to,
	 * scaled to the given width and height. */
	public static void computePoints(float cardWidth, float cardHeight) {
		float pFullX = cardWidth, pFullY = cardHeight;
		float pHalfX = pFullX * 0.5f, pHalfY = pFullY * 0.5f;
		// With width 10 and height 20, sin45 = cos45 ≈ 0.7071, so pDia1x ≈ (14.142 + 7.071) / 2 -
		// 1 ≈ 9.607 and pDia1y ≈ (14.142 - 7.071) / 2 + 3 ≈ 6.536.
		float angle45 = (float) Math.PI / 4;
		float sin45 = (float) Math.sin(angle45), cos45 = (float) Math.cos(angle45);
		float pDia1x = (sin45 * pFullY + cos45 * pFullX) * 0.5f - 1, pDia1y = (sin45 * pFullY - cos45 * pFullX) * 0.5f + 3;
		// pDia2x equals pDia1x, and pDia2y is pDia1y minus 5 because of the -2 versus +3
		// adjustment; in the 10 by 20 example pDia2y ≈ 1.536.
		float pDia2x = (sin45 * pFullY + cos45 * pFullX) * 0.5f - 1, pDia2y = (sin45 * pFullY - cos45 * pFullX) * 0.5f - 2;
		float angle180 = (float) Math.PI;
		// Reading segmentAngles here works because class initialization fills the static constant
		// arrays before any static method body runs.
		float curve1SinY = (float) Math.sin(angle180 - segmentAngles[8]) * pFullY;
		float curve1CosX = (float) Math.cos(angle180 - segmentAngles[8]) * pFullX;
		// pCurve1x and pCurve1y combine the same sine and cosine terms with opposite sign, then
		// shift by -1 and +1.
		float pCurve1x = (curve1SinY - curve1CosX) * 0.5f - 1;
		float pCurve1y = (curve1SinY + curve1CosX) * 0.5f + 1;
		float pCurve2x = ((float) Math.sin(segmentAngles[9]) * pFullY + (float) Math.cos(segmentAngles[9]) * pFullX) * 0.5f - 1;
		float pCurve2y = ((float) Math.sin(segmentAngles[11]) * pFullY + (float) Math.cos(segmentAngles[11]) * pFullX) * 0.5f - 1;

		// main4 to main6 build on each other; in the 10 by 20 example main4 ≈ 26.536, main5 ≈
		// 26.143 and main6 ≈ 38.071.
		float main4 = pFullY + pDia1y;
		float main5 = pDia1x + pDia1y + pHalfY;
		float main6 = main4 + pDia1y + pHalfX;
		// mainSpan is twice main6, so any value v stored below as mainSpan - v is the mirror of v
		// about main6; in the example mainSpan ≈ 76.142.
		float mainSpan = main6 * 2;
		float mainCurveStart = pFullY + pCurve1x;
		// Each run end is the mirror of its start, so the interpolated runs are symmetric about
		// main6 too.
		float mainCurveEnd = mainSpan - mainCurveStart;
		float mainArcEnd = mainSpan - pCurve2x;
		float mainSlopeEnd = mainSpan - pCurve2y;

		// Entries pair up as mirrors about main6 (0 with 12, 1 with 11, 2 with 10, 3 with 9, 4
		// with 8, 5 with 7), and entries 13-17, 18-22 and 23-27 each split a span into four equal
		// quarter steps.
		outlinePointsMain = new float[] {
				0.00f, pHalfX, pHalfY, 		// 0 - 2
				pDia1x,						// 3
				main4,						// 4
				main5,						// 5
				main6,						// 6
				mainSpan - main5,			// 7
				mainSpan - main4,			// 8
				mainSpan - pDia1x,			// 9
				mainSpan - pHalfY,			// 10
				mainSpan - pHalfX,			// 11
				mainSpan,					// 12
				mainCurveStart,				// 13
				mainCurveStart + (mainCurveEnd - mainCurveStart) * 1f / 4, // 14
				mainCurveStart + (mainCurveEnd - mainCurveStart) * 2f / 4,
				mainCurveStart + (mainCurveEnd - mainCurveStart) * 3f / 4,
				mainCurveEnd,				// 17
				pCurve2x,					// 18
				pCurve2x + (mainArcEnd - pCurve2x) * 1f / 4, // 19
				pCurve2x + (mainArcEnd - pCurve2x) * 2f / 4,
				pCurve2x + (mainArcEnd - pCurve2x) * 3f / 4,
				mainArcEnd,					// 22
				pCurve2y,					// 23
				(mainSlopeEnd - pCurve2y) * 1f / 4 + pCurve2y, // 24
				(mainSlopeEnd - pCurve2y) * 2f / 4 + pCurve2y,
				pCurve2y + (mainSlopeEnd - pCurve2y) * 3f / 4,
				mainSlopeEnd,				// 27
				mainSpan - pFullY,			// 28
		};

		// alt4 to alt6 follow the same pattern with the pDia2 values; in the example alt4 ≈
		// 21.143, alt5 ≈ 32.679 and alt6 ≈ 37.286, so altSpan ≈ 74.572.
		float alt4 = pDia2x + pDia2y + pHalfY;
		float alt5 = alt4 + pHalfY + pDia2y;
		float alt6 = alt5 + pDia2x - pHalfX;
		float altSpan = alt6 * 2;
		float altCurveEnd = altSpan - pCurve1y;
		// altEdgeStart is the mirror of altEdgeEnd about alt6; with width 10, altEdgeEnd = 12 and
		// altEdgeStart ≈ 62.572, so the run falls in steps of about 12.643.
		float altEdgeEnd = pFullX + 2;
		float altEdgeStart = altSpan - altEdgeEnd;

		// The order of entries 1 to 3 here is pHalfX, pDia2x, pHalfY, so 10 mirrors 2 and 9
		// mirrors 3; entries 23-27 repeat 18-22 exactly.
		outlinePointsAlt = new float[] {
				0.00f, pHalfX, pDia2x, pHalfY, // 0 - 3
				alt4,	 						// 4
				alt5,					 		// 5
				alt6,							// 6
				altSpan - alt5,					// 7
				altSpan - alt4,					// 8
				altSpan - pHalfY,				// 9
				altSpan - pDia2x,				// 10
				altSpan - pHalfX,				// 11
				altSpan,						// 12
				pCurve1y,						// 13
				(altCurveEnd - pCurve1y) * 1f / 4 + pCurve1y, // 14
				(altCurveEnd - pCurve1y) * 2f / 4 + pCurve1y,
				pCurve1y + (altCurveEnd - pCurve1y) * 3f / 4,
				altCurveEnd,					// 17
				altEdgeStart,					// 18
				(altEdgeEnd - altEdgeStart) * 1f / 4 + altEdgeStart, // 19
				(altEdgeEnd - altEdgeStart) * 2f / 4 + altEdgeStart,
				altEdgeStart + (altEdgeEnd - altEdgeStart) * 3f / 4,
				altEdgeEnd,						// 22
				altEdgeStart,					// 23
				(altEdgeEnd - altEdgeStart) * 1f / 4 + altEdgeStart, // 24
				(altEdgeEnd - altEdgeStart) * 2f / 4 + altEdgeStart,
				altEdgeStart + (altEdgeEnd - altEdgeStart) * 3f / 4,
				altEdgeEnd						// 27
		};
	}
	
	/**
	 * Returns the radian angle that angleIndices selects for idx; an idx at or past pointCount
	 * yields 0, while a negative idx throws ArrayIndexOutOfBoundsException from angleIndices.
	 */
	public float getAngle(int idx) {
		if (idx < pointCount) {
			return segmentAngles[angleIndices[idx]];
		} else {
			return 0;
		}
	}
	
	/**
	 * For idx below pointCount this reads the shared main table, so computePoints must have run
	 * first or the call throws NullPointerException.
	 */
	public float getOutlinePoint(int idx) {
		if (idx < pointCount) {
			return outlinePointsMain[outlineIndices[idx]];
		} else {
			return 0;
		}
	}
	
	/**
	 * Same cutoff and precondition as getOutlinePoint, but it reads outlinePointsAlt through
	 * altOutlineIndices.
	 */
	public float getAltOutlinePoint(int idx) {
		if (idx < pointCount) {
			return outlinePointsAlt[altOutlineIndices[idx]];
		} else {
			return 0;
		}
	}

	
	// angles, offsets

	public static final float[] segmentAngles = {
			0f,							// 0
			(float) Math.PI / 4,		// 1
			2 * ((float) Math.PI / 4),	// 2
			3 * ((float) Math.PI / 4),	// 3
			4 * ((float) Math.PI / 4),	// 4
			5 * ((float) Math.PI / 4),	// 5
			6 * ((float) Math.PI / 4),	// 6
			7 * ((float) Math.PI / 4),	// 7

			2.6179938f, // 8
			0.7679449f, // 9
			2.373648f, // 10
			0.7679449f, // 11
			0.6806784f, // 12
	};

	/**
	 * Each of these three arrays holds a single 0.
	 */
	public static final int[] selectorAlpha = { 0 };
	public static final int[] selectorBeta = { 0 };
	public static final int[] selectorGamma = { 0 };

	/**
	 * Each group's three arrays have the same length, here 14. Across all groups the flags are 0,
	 * 1, 2 and 7, plus 8 to 12 in the wide, ring, spoke, horn and mast groups.
	 */
	public static final int[] innerSpans	= { 1, 1, 1, 1, 3,  5,  7,  9, 11, 11, 11, 11, 7, 5 };
	public static final int[] innerOffsets	= { 9, 8, 6, 4, 2,  1,  1,  2,  4,  6,  8,  9, 6, 6 };
	public static final int[] innerFlags	= { 0, 0, 0, 0, 1,  2,  2,  7,  0,  0,  0,  0, 2, 2 };

	/**
	 * Nineteen entries per array.
	 */
	public static final int[] outerSpans	= { 1,  1, 1, 1, 1, 2,  5,  7,  9, 11,  9,  9, 11,  9,  7,  5, 2, 7, 5 };
	public static final int[] outerOffsets	= { 9,  8, 6, 4, 3, 1,  1,  1,  2,  4,  5,  7,  8, 10, 11, 11,11, 6, 6 };
	public static final int[] outerFlags	= { 0,  0, 0, 0, 0, 2,  2,  2,  7,  0,  1,  7,  0,  1,  2,  2, 2, 2, 2 };

	public static final int[] lowerSpans	= { 9, 7, 5, 3, 1,  1,  1,  3,  5,  7,  9 };
	public static final int[] lowerOffsets	= {10,11,11,10, 8,  6,  4,  2,  1,  1,  2 };
	public static final int[] lowerFlags	= { 1, 2, 2, 7, 0,  0,  0,  1,  2,  2,  7 };

	public static final int[] crossSpans	= { 1, 1, 1, 1, 1, 2,  5,  7,  9, 11, 11, 11, 9, 7, 5, 2 };
	public static final int[] crossOffsets	= { 9, 8, 6, 4, 3, 1,  1,  1,  2,  4,  6,  8,10,11,11,11};
	public static final int[] crossFlags	= { 0, 0, 0, 0, 0, 2,  2,  2,  7,  0,  0,  0, 1, 2, 2, 2};
	
	/**
	 * The first eleven entries of each diag array are exactly the loop arrays below.
	 */
	public static final int[] diagSpans		= { 1, 1, 1, 1, 1, 2,  5,  7, 10,  5,  7,  2, 5, 7, 10};
	public static final int[] diagOffsets	= { 9, 8, 6, 4, 3, 1,  1,  1,  1,  6,  6, 11,11,11, 11};
	public static final int[] diagFlags		= { 0, 0, 0, 0, 0, 2,  2,  2,  2,  2,  2,  2, 2, 2, 2};
	
	public static final int[] loopSpans		= { 1, 1, 1, 1, 1, 2,  5,  7, 10,  5,  7};
	public static final int[] loopOffsets	= { 9, 8, 6, 4, 3, 1,  1,  1,  1,  6,  6};
	public static final int[] loopFlags		= { 0, 0, 0, 0, 0, 2,  2,  2,  2,  2,  2};
	
	public static final int[] arcSpans 		= { 10,11, 9, 7, 5, 3,  1,  1,  1, 3,  5,  7, 9};
	public static final int[] arcOffsets	= {  6, 8,10,11,11,10,  8,  6,  4, 2,  1,  1, 2};
	public static final int[] arcFlags		= {  2, 0, 1, 2, 2, 7,  0,  0,  0, 1,  2,  2, 7};

	/**
	 * hookSpans jumps to 11 for the five offsets 9, 8, 6, 4, 3 that the first five entries also
	 * use.
	 */
	public static final int[] hookSpans 		= { 1,  1,  1,  1,  1,  11,  11,  11,  11,  11,  5,  7};
	public static final int[] hookOffsets 		= { 9,  8,  6,  4,  3,   9,   8,   6,   4,   3,  6,  6};
	public static final int[] hookFlags 		= { 0,  0,  0,  0,  0,   0,   0,   0,   0,   0,  2,  2};

	/**
	 * tail has five entries per array and notch has four, the shortest groups here.
	 */
	public static final int[] tailSpans		= {6, 6, 6, 6, 6};
	public static final int[] tailOffsets	= {9, 8, 6, 4, 3};
	public static final int[] tailFlags		= {0, 0, 0, 0, 0};

	/**
	 * crown below starts with these same nine entries and adds three more.
	 */
	public static final int[] bowlSpans		= { 11, 11, 11, 11, 9, 7, 5, 3, 1};
	public static final int[] bowlOffsets	= {  3,  4,  6,  8, 10,11,11,10, 8};
	public static final int[] bowlFlags		= {  0,  0,  0,  0, 1, 2, 2, 7, 0};

	public static final int[] stemSpans 	= {1, 1, 1, 1, 1, 9, 8, 6, 5, 6, 8, 9};
	public static final int[] stemOffsets	= {9, 8, 6, 4, 3, 2, 4, 5, 6, 7, 8,10};
	public static final int[] stemFlags 	= {0, 0, 0, 0, 0, 1, 1, 1, 2, 7, 7, 7};

	public static final int[] topSpans 		= {10, 7, 5, 2, 1, 1, 1, 1, 1};
	public static final int[] topOffsets	= {11,11,11,11, 9, 8, 6, 4, 3};
	public static final int[] topFlags 		= { 2, 2, 2, 2, 0, 0, 0, 0, 0};

	public static final int[] sideSpans 	= { 1,  1,  1,  1,  2,  4,  8, 10, 11, 11, 11, 11, 6, 6};
	public static final int[] sideOffsets	= { 9,  8,  6,  4,  1,  2,  2,  1,  4,  6,  8,  9, 4, 6};
	public static final int[] sideFlags 	= { 0,  0,  0,  0,  2,  7,  1,  2,  0,  0,  0,  0, 0, 0};
	
	/**
	 * Positions 5 to 9 carry spans and offsets 13 to 17 with flag 8, which is the only use of flag
	 * 8.
	 */
	public static final int[] wideSpans 	= { 1,  1,  1,  1,  2,  13,  14,  15,  16,  17,  10,  11, 11, 11, 11 };
	public static final int[] wideOffsets	= { 9,  8,  6,  4,  1,  13,  14,  15,  16,  17,  11,   8,  6,  4,  3 };
	public static final int[] wideFlags 	= { 0,  0,  0,  0,  2,   8,   8,   8,   8,   8,   2,   0,  0,  0,  0 };

	public static final int[] curveSpans	= {3, 1, 1, 1, 3, 5, 7,  9, 11, 11, 11,  9, 7,  5};
	public static final int[] curveOffsets	= {10,8, 6, 4, 2, 1, 1,  2,  4,  6,  8, 10,11, 11};
	public static final int[] curveFlags	= {7, 0, 0, 0, 1, 2, 2,  7,  0,  0,  0,  1, 2,  2};
	
	public static final int[] ridgeSpans		= {1, 1, 1, 1, 1, 2, 5, 7, 9, 11, 9, 7, 5};
	public static final int[] ridgeOffsets		= {9, 8, 6, 4, 3, 1, 1, 1, 2,  4, 5, 6, 6};
	public static final int[] ridgeFlags		= {0, 0, 0, 0, 0, 2, 2, 2, 7,  0, 1, 2, 2};
	
	public static final int[] spurSpans		= { 3,  1,  1,  1,  3,  5,  7, 9, 11, 11, 9,  8,  6,  5,  9};
	public static final int[] spurOffsets	= {10,  8,  6,  4,  2,  1,  1, 2,  4,  5, 7,  8, 10, 11, 10};
	public static final int[] spurFlags		= { 7,  0,  0,  0,  1,  2,  2, 7,  0,  0, 1,  1,  1,  2,  7};
	
	public static final int[] baseSpans		= { 1, 1, 1, 1, 1,  2, 5, 7,  9, 11,  9, 9, 11, 11,  7,  5};
	public static final int[] baseOffsets	= { 9, 8, 6, 4, 3,  1, 1, 1,  2,  4,  5, 7,  8,  9,  6,  6};
	public static final int[] baseFlags		= { 0, 0, 0, 0, 0,  2, 2, 2,  7,  0,  1, 7,  0,  0,  2,  2};

	public static final int[] serifSpans   = {   3,  5,  7,  9, 11,  9,  7,  5,  3,  1,  3,  5, 7, 9};
	public static final int[] serifOffsets = {  10, 11, 11, 10,  8,  7,  6,  6,  5,  4,  2,  1, 1, 2};
	public static final int[] serifFlags   = {   7,  2,  2,  1,  0,  7,  2,  2,  7,  0,  1,  2, 2, 7};

	public static final int[] footSpans   = {6, 6, 6, 6, 2, 5, 7, 10};
	public static final int[] footOffsets = {9, 8, 6, 4, 1, 1, 1,  1};
	public static final int[] footFlags   = {0, 0, 0, 0, 2, 2, 2,  2};

	public static final int[] crownSpans 	= {11, 11, 11, 11,  9,  7, 5, 3, 1, 1, 1, 1};
	public static final int[] crownOffsets	= {3, 4, 6, 8, 10, 11, 11, 10, 8, 6, 4, 3};
	public static final int[] crownFlags	= {0, 0, 0, 0,  1,  2, 2, 7, 0, 0, 0, 0};

	public static final int[] brimSpans 	= {11, 11, 11, 9, 8, 6, 6, 4, 3, 1, 1, 1};
	public static final int[] brimOffsets	= {3, 4, 5, 7, 8, 9, 9, 8, 7, 5, 4, 3};
	public static final int[] brimFlags	= {0, 0, 0, 1, 1, 0, 0, 7, 7, 0, 0, 0};

	public static final int[] capSpans 		= {11, 11, 11, 11, 10,  8,   6,  6,  4, 2,  1, 1, 1, 1};
	public static final int[] capOffsets	= { 3,  4,  6,  8, 11, 10,   8,  6, 10,11,  8, 6, 4, 3};
	public static final int[] capFlags	= {0,  0,  0,  0,  2,  7,   0,  0,  1, 2,  0, 0, 0, 0};

	/**
	 * ringSpans runs 18 to 22 and back, while ringOffsets runs 18 to 22 twice; the flag switches
	 * from 9 to 10 at the midpoint.
	 */
	public static final int[] ringSpans = {18, 19, 20, 21, 22, 22, 21, 20, 19, 18 };
	public static final int[] ringOffsets = { 18, 19, 20, 21, 22, 18, 19, 20, 21, 22 };
	public static final int[] ringFlags = {  9,  9,  9,  9,  9, 10, 10, 10, 10, 10};

	public static final int[] hubSpans		= {6, 6, 3, 1, 1, 9, 11, 11, 5, 7};
	public static final int[] hubOffsets	= {9, 8, 5, 4, 3, 5,  4,  3, 6, 6};
	public static final int[] hubFlags		= {0, 0, 7, 0, 0, 1,  0,  0, 2, 2};

	/**
	 * A run of 23 to 27 with flag 11 sits between two runs of spans 10, 7, 5, 2: the first at
	 * offset 11 and the last at offset 1.
	 */
	public static final int[] spokeSpans 	= {10, 7, 5, 2, 23, 24, 25, 26, 27, 10, 7, 5, 2};
	public static final int[] spokeOffsets	= {11,11,11,11, 23, 24, 25, 26, 27,  1, 1, 1, 1};
	public static final int[] spokeFlags 	= { 2, 2, 2, 2, 11, 11, 11, 11, 11,  2, 2, 2, 2};

	public static final int[] notchSpans   = {6, 6, 6, 6};
	public static final int[] notchOffsets = {11,6, 4, 3};
	public static final int[] notchFlags   = { 2, 0, 0, 0};
	
	public static final int[] lipSpans		= {6, 7,  9, 11, 9,  7, 5, 3};
	public static final int[] lipOffsets	= {11,6,  5,  4, 2,  1, 1, 2};
	public static final int[] lipFlags		= { 2, 2, 1,  0, 7,  2, 2, 1};

	/**
	 * The last three entries carry flag 12.
	 */
	public static final int[] hornSpans		= { 3, 1, 1, 1, 3, 5, 7, 9, 11, 11,  11, 9, 7,  5,  4,  6,  8};
	public static final int[] hornOffsets	= {10, 8, 6, 4, 2, 1, 1, 2,  4,  6,   8,10,11, 11, 16,  6, 14};
	public static final int[] hornFlags		= { 7, 0, 0, 0, 1, 2, 2, 7,  0,  0,   0, 1, 2,  2, 12, 12, 12};

	public static final int[] beakSpans 	= { 13,  6,  17,  6,  6,  6,  6,  4};
	public static final int[] beakOffsets	= { 11, 11,  11,  8,  6,  4,  3,  2};
	public static final int[] beakFlags		= { 2,   2,   2,  0,  0,  0,  0,  1};

	public static final int[] finSpans 		= { 3,  5,  7,  9, 11,  9,  7,  5, 3, 1, 1, 2, 5,  7, 10};
	public static final int[] finOffsets	= { 2,  1,  1,  2,  4,  5,  6,  6, 7, 8, 9,11,11, 11,11};
	public static final int[] finFlags 		= { 1,  2,  2,  7,  0,  1,  2,  2, 1, 0, 0, 2, 2,  2, 2};
	
	public static final int[] wingSpans		= { 9, 11,  9, 9, 11,  9, 7, 5, 3,  7,  7, 5, 3};
	public static final int[] wingOffsets	= {10,  8,  7, 5,  4,  2, 1, 1, 2,  6, 11,11,10};
	public static final int[] wingFlags		= { 1,  0,  7, 1,  0,  7, 2, 2, 1,  2,  2, 2, 7};
	
	public static final int[] keelSpans 	= {1, 1, 1, 2, 5,  7, 10, 6, 6, 6};
	public static final int[] keelOffsets	= {3, 4, 5, 7, 7,  7,  7, 9, 8, 6};
	public static final int[] keelFlags 	= {0, 0, 0, 2, 2,  2,  2, 0, 0, 0};

	public static final int[] deckSpans		= { 3,  5,  7, 9, 11,  9,  7,  5,  3, 1, 1,  2, 5,  7, 10};
	public static final int[] deckOffsets	= { 10, 11, 11, 10, 8,  7,  6,  6,  5, 4, 3,  1, 1,  1,  1};
	public static final int[] deckFlags		= { 7,  2,  2,  1,  0,  7,  2,  2,  7, 0, 0,  2, 2,  2,  2};
	
	public static final int[] railSpans 	= { 9, 9, 11, 9, 7,  5,  3, 1, 1, 1,  3, 5, 7, 7, 5};
	public static final int[] railOffsets	= { 2, 7,  8,10,11, 11, 10, 8, 6, 4,  2, 1, 1, 6, 6};
	public static final int[] railFlags 	= { 7, 7,  0, 1, 2,  2,  7, 0, 0, 0,  1, 2, 2, 2, 2};
	
	/**
	 * mastSpans starts with 28, the largest span in any group, and its middle five entries use
	 * flag 12.
	 */
	public static final int[] mastSpans 	= {28, 7, 5, 2, 9, 8, 6, 4, 3, 5, 7};
	public static final int[] mastOffsets	= { 1, 1, 1, 1, 2,14, 6,16,10, 6, 6};
	public static final int[] mastFlags 	= { 2, 2, 2, 2,12,12,12,12,12, 2, 2};

	/**
	 * Eighteen entries per array, the longest group here.
	 */
	public static final int[] sailSpans 	= { 3,  1,  3,  3,  1,  3,  5,  7,  9, 11,  9,  9, 11,  9,  7,  5, 5, 7};
	public static final int[] sailOffsets	= {10,  8,  7,  5,  4,  2,  1,  1,  2,  4,  5,  7,  8, 10, 11, 11, 6, 6};
	public static final int[] sailFlags 	= { 7,  0,  1,  7,  0,  1,  2,  2,  7,  0,  1,  7,  0,  1,  2,  2, 2, 2};
	
	/**
	 * Fifteen entries per array.
	 */
	public static final int[] boomSpans 	= { 3,  3,  1,  3,  5,  7,  9, 11, 11, 11,  9,  7,  5, 5, 7};
	public static final int[] boomOffsets	= {10,  5,  4,  2,  1,  1,  2,  4,  6,  8, 10, 11, 11, 6, 6};
	public static final int[] boomFlags 	= { 7,  7,  0,  1,  2,  2,  7,  0,  0,  0,  1,  2,  2, 2, 2};
}

/*
 * Maps a numeric game id to a newly constructed game object, and returns null for ids it does not
 * know. The games shown report these ids from getGameType and append them to preference keys.
 * Changing a number would therefore move a game onto different stored settings. Each call to
 * createGame builds a fresh instance.
 */
package com.quabetra.solitaire.game;

public class GameFactory {
    /**
     * Ids run without gaps from 0 to 53, then jump to 55. No constant here has the value 54.
     */
    public static final int ACCORDIAN = 0;
    public static final int ACES_UP = 1;
    public static final int BELEAGUERED_CASTLE = 2;
    public static final int BOUQUET = 3;
    public static final int COLORADO = 4;
    public static final int DEMON = 5;
    public static final int EIGHT_OFF = 6;
    public static final int FORTUNES_FAVOR = 7;
    public static final int FREE_CELL = 8;
    public static final int GOLF = 9;
    public static final int KLONDIKE = 10;
    public static final int KLONDIKE_DEAL_3 = 11;
    public static final int LA_BELLE_LUCIE = 12;
    public static final int LADY_OF_THE_MANOR = 13;
    public static final int MONTE_CARLO = 14;
    public static final int PYRAMID = 15;
    public static final int SCORPION = 16;
    public static final int SPIDERETTE = 17;
    public static final int SPIDERLING = 18;
    public static final int YUKON = 19;
    public static final int BAKERS_GAME = 20;
    public static final int HONEYBEES = 21;
    public static final int FOURTEEN_OUT = 22;
    public static final int BLIND_ALLEYS = 23;
    public static final int DOUBLETS = 24;
    public static final int PENGUIN = 25;
    public static final int CREEPY_CRAWLY = 26;
    public static final int FOUR_SEASONS = 27;
    public static final int RUSSIAN_REVOLVER = 28;
    public static final int AMBROSE = 29;
    public static final int PROVISIONAL = 30;
    public static final int TRIPLE_MULLIGAN = 31;
    public static final int SPIDERLING_2_SUITS = 32;
    public static final int FANNY = 33;
    public static final int ASKEW = 34;
    /**
     * The Easy variants have their own ids (35 to 38, and 40), separate from their base games. So
     * they build distinct classes and keep separate preference keys, for example prefDisableUndo36
     * for FreeCellEasy.
     */
    public static final int BAKERS_GAME_EASY = 35;
    public static final int FREE_CELL_EASY = 36;
    public static final int EIGHT_OFF_EASY = 37;
    public static final int PYRAMID_EASY = 38;
    public static final int AGNES_SOREL = 39;
    public static final int FANNY_EASY = 40;
    public static final int SPIDERLING_4_SUITS = 41;
    public static final int WHITEHEAD = 42;
    public static final int THUMB_AND_POUCH = 43;
    public static final int BUSY_ACES = 44;
    public static final int WILL_O_WISP = 45;
    public static final int VERTICAL = 46;
    public static final int EASTHAVEN = 47;
    public static final int PAS_SEUL = 48;
    public static final int SINGLE_RAIL = 49;
    /**
     * The Spider ids 50 to 53 stand for 4, 1, 2 and 3 suits in that order, so the suit count
     * cannot be worked out from the id by arithmetic.
     */
    public static final int SPIDER_4_SUIT = 50;
    public static final int SPIDER_1_SUIT = 51;
    public static final int SPIDER_2_SUIT = 52;
    public static final int SPIDER_3_SUIT = 53;
    public static final int SPIDERLING_3_SUITS = 55;

    /**
     * Every constant declared above has a case. The cases are not in numeric order, and each one
     * returns directly, so there is no fall-through. Two constants sharing a value would make the
     * duplicate case labels fail to compile, which keeps the ids unique.
     */
    public static Game createGame(int gameId) {
        switch (gameId) {
            case ACCORDIAN:
                return new Accordian();
            case ACES_UP:
                return new AcesUp();
            case BELEAGUERED_CASTLE:
                return new BeleagueredCastle();
            case BOUQUET:
                return new Bouquet();
            case COLORADO:
                return new Colorado();
            case DEMON:
                return new Demon();
            case EIGHT_OFF:
                return new EightOff();
            case FORTUNES_FAVOR:
                return new FortunesFavor();
            case FREE_CELL:
                return new FreeCell();
            case GOLF:
                return new Golf();
            // KLONDIKE (10) builds KlondikeDeal1, while KLONDIKE_DEAL_3 (11) builds KlondikeDeal3.
            case KLONDIKE:
                return new KlondikeDeal1();
            case KLONDIKE_DEAL_3:
                return new KlondikeDeal3();
            case LA_BELLE_LUCIE:
                return new LaBelleLucie();
            case LADY_OF_THE_MANOR:
                return new LadyOfTheManor();
            case MONTE_CARLO:
                return new MonteCarlo();
            case PYRAMID:
                return new Pyramid();
            case SCORPION:
                return new Scorpion();
            case SPIDERETTE:
                return new Spiderette();
            // The Spider and Spiderling cases are grouped here even though their ids are far
            // apart: SPIDER_1_SUIT is 51, SPIDERLING is 18 and SPIDERLING_3_SUITS is 55.
            case SPIDER_1_SUIT:
                return new Spider1Suit();
            case SPIDER_2_SUIT:
                return new Spider2Suit();
            case SPIDER_3_SUIT:
                return new Spider3Suit();
            case SPIDERLING:
                return new Spiderling();
            case SPIDERLING_2_SUITS:
                return new Spiderling2Suits();
            case SPIDERLING_3_SUITS:
                return new Spiderling3Suits();
            case SPIDERLING_4_SUITS:
                return new Spiderling4Suits();
            case SPIDER_4_SUIT:
                return new Spider4Suit();
            case SINGLE_RAIL:
                return new SingleRail();
            case PAS_SEUL:
                return new PasSeul();
            case EASTHAVEN:
                return new Easthaven();
            case VERTICAL:
                return new Vertical();
            case WILL_O_WISP:
                return new WillOWisp();
            case BUSY_ACES:
                return new BusyAces();
            case THUMB_AND_POUCH:
                return new ThumbAndPouch();
            case WHITEHEAD:
                return new Whitehead();
            case YUKON:
                return new Yukon();
            case BAKERS_GAME:
                return new BakersGame();
            case HONEYBEES:
                return new Honeybees();
            case FOURTEEN_OUT:
                return new FourteenOut();
            case BLIND_ALLEYS:
                return new BlindAlleys();
            case DOUBLETS:
                return new Doublets();
            case PENGUIN:
                return new Penguin();
            case CREEPY_CRAWLY:
                return new CreepyCrawly();
            case FOUR_SEASONS:
                return new FourSeasons();
            case RUSSIAN_REVOLVER:
                return new RussianRevolver();
            case AMBROSE:
                return new Ambrose();
            case PROVISIONAL:
                return new Provisional();
            case TRIPLE_MULLIGAN:
                return new TripleMulligan();
            case FANNY:
                return new Fanny();
            case ASKEW:
                return new Askew();
            case AGNES_SOREL:
                return new AgnesSorel();
            case BAKERS_GAME_EASY:
                return new BakersGameEasy();
            case EIGHT_OFF_EASY:
                return new EightOffEasy();
            case FANNY_EASY:
                return new FannyEasy();
            // FreeCellEasy is a FreeCell subclass that reports 999 empty free cells, so any
            // sequence can move, and it never animates unstacking.
            case FREE_CELL_EASY:
                return new FreeCellEasy();
            case PYRAMID_EASY:
                return new PyramidEasy();
        }
        // Any id without a case falls out of the switch and gets null. That covers 54, negative
        // numbers and anything above 55, so callers must check the result before using it.
        return null;
    }
}

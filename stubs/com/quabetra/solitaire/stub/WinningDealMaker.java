// Part of the server stand-in: makes the winning deals it serves. For each game whose deal is
// described below, its deals are built by playing the game's own deal order forward: each card
// is chosen when it becomes reachable, so that it can go straight home, which gives the deal and
// its winning moves (its How to Win record) together.
package com.quabetra.solitaire.stub;

import com.quabetra.solitaire.game.Game;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

final class WinningDealMaker {
    /**
     * A record is 2 + 4 + 104 + 7 × 4 = 138 bytes, as make writes it. Each game's file is 200
     * records (27600 bytes), while the config tells the app numDeals 100.
     */
    private static final int DEALS = 200, SERVED = 100, SIZE = 138;  // as default_gamelist.xml (rc, rs) and Preferences.getWinningDealCount
    private static final int[] TY = {0, 1, 0, 3, 2};  // suit -> signature offset, as Deck.toSignature
    /**
     * How each game deals, in the order it deals, by stack id (ids follow the games' creation order):
     * U id[:suit] foundation built up from an ace (preset with that ace taken from the deck), K id:suit one
     * built down from a taken king, B id one that gets the first card, G id a waste that takes the next card
     * and then any card one rank from its top, X id:rule one that takes pairs of tops of the same rank (rule 0)
     * or adding up to rule, P a[-b]xN N cards on each pile,
     * P id:suit.rank a taken card on a pile, S id the rest to the stock, W id/N the stock turns N cards to
     * that waste, E a-b it deals one card to each of those piles, A its top card plays, R a-b:src piles
     * emptied are refilled from src, Z a-b:c/s spider columns whose runs go to piles c, c+s, c+2s..., N no deal
     * while a column is empty, F1 foundations take the other colour, F2 any suit and a king's next is an ace (B
     * then gets any card), L id the rest to the stock, its cards sorted by rank onto piles id (twos) to id+11 (kings).
     */
    private static final Map<Integer, String> SPECS = new HashMap<>();
    static {
        SPECS.put(0, "accordion");
        SPECS.put(1, "acesup");
        SPECS.put(14, "montecarlo");
        SPECS.put(15, "pyramid");
        SPECS.put(29, "ambrose");
        SPECS.put(31, "mulligan");
        SPECS.put(38, "pyramid");
        String klondike = "U0-3 P4x1 P5x2 P6x3 P7x4 P8x5 P9x6 P10x7 S11 ", freeCell = "U0-3 P8-11x7 P12-15x6", eightOff = "U0-3 P12-19x6 P4-7x1";
        String spiderling = "P0-3x4 P4-7x3 S8 E0-7 Z0-7:9/1", fanny = "D2 U0:1 U1:1 U2:4 U3:4 U4:2 U5:2 U6:3 U7:3 P14x12 P13x84";
        SPECS.put(2, "U0:1 U1:4 U2:2 U3:3 P4-11x6");
        SPECS.put(3, "U0-3 P4-9x6 P10-25x1");
        SPECS.put(4, "D2 U0:1 U1:4 U2:2 U3:3 K4:1 K5:4 K6:2 K7:3 P8-27x1 S28 A R8-27:28");
        SPECS.put(5, "B0 U1-3 P4-7x1 P11x13 S8 W10/3 R4-7:11");
        SPECS.put(6, eightOff);
        SPECS.put(7, "U0:1 U1:4 U2:2 U3:3 P4-15x1 S16 W17/1");
        SPECS.put(8, freeCell);
        SPECS.put(9, "P0-6x5 G8 S7 W8/1");
        SPECS.put(10, klondike + "W13/1");
        SPECS.put(11, klondike + "W13/3");
        SPECS.put(12, "U0-3 P4-20x3 P21x1");
        SPECS.put(13, "D2 U0:1 U1:1 U2:4 U3:4 U4:2 U5:2 U6:3 U7:3 P8-11x12 L12 A");
        SPECS.put(16, "P0-6x7 S7 E0-6 Z0-6:8/0");
        SPECS.put(17, "P0x1 P1x2 P2x3 P3x4 P4x5 P5x6 P6x7 S7 E0-6 Z0-6:8/1 N");
        SPECS.put(18, spiderling);
        SPECS.put(19, "U0-3 P4x1 P5x6 P6x7 P7x8 P8x9 P9x10 P10x11");
        SPECS.put(20, freeCell);
        SPECS.put(21, "F2 B0-5 P10x7 P11-14x8 P15x7");
        SPECS.put(22, "P0-6x4 P7-10x5 P11x4 X12:14");
        SPECS.put(23, "U0:1 U1:4 U2:2 U3:3 P4-9x3 S10 W11/1");
        SPECS.put(24, "P0-11x4 S12 X13:0 R0-11:12");
        SPECS.put(25, "U0:1 U1:4 U2:2 U3 P11:3.1 P11x6 P12-17x7");
        SPECS.put(26, "P0-7x6 S8 E0-7 Z0-7:9/0");
        SPECS.put(27, "B0 U1-3 P4-8x1 S9 W10/1");
        SPECS.put(28, "U0-3 P4x2 P5-9x10");
        SPECS.put(30, "P0-6x5 G9 S7 W9/1");
        SPECS.put(32, spiderling);
        SPECS.put(33, fanny + " F1");
        SPECS.put(34, "U0-3 P4-11x1 S12 W13/1");
        SPECS.put(35, freeCell);
        SPECS.put(36, freeCell);
        SPECS.put(37, eightOff);
        SPECS.put(39, "B0 U1-3 P4x1 P5x2 P6x3 P7x4 P8x5 P9x6 P10x7 S11 E4-10");
        SPECS.put(40, fanny);
        SPECS.put(41, spiderling);
        SPECS.put(42, klondike + "W12/1");
        SPECS.put(43, klondike + "W12/1");
        SPECS.put(44, "D2 U0-7 P8-19x1 S20 W21/1");
        SPECS.put(45, "P0-6x3 S7 E0-6 Z0-6:8/0 N");
        SPECS.put(46, "P0-6x6 P7-16x1 X17:0");
        SPECS.put(47, "U0-3 P4-10x3 S11 E4-10");
        SPECS.put(48, "U0-3 P4-9x1 S10 W11/1");
        SPECS.put(49, "U0:1 U1:4 U2:2 U3:3 P4-7x1 S8 W9/1");
        SPECS.put(55, spiderling);
    }

    private static final class Deal {
        byte[] sig;
        String[] moves;
    }

    private static final Map<Integer, Deal> deals = new HashMap<>();
    private static final Map<Integer, byte[]> files = new HashMap<>();

    /** The game's deal file; its deals are made on first use. */
    private static synchronized byte[] make(int type) {
        if (files.containsKey(type)) return files.get(type);
        // Seeded by the game type, so a game's deals, signatures and files come out the same in
        // every run and every JVM.
        Random rnd = new Random(type);
        ByteBuffer file = ByteBuffer.allocate(DEALS * SIZE);
        String how = SPECS.get(type);
        for (int i = 0; i < DEALS; i++) {
            Deal deal = null;
            for (int tries = 0; deal == null && tries < 100; tries++)
                deal = how.equals("accordion") ? accordion(rnd) : how.equals("acesup") ? acesUp(rnd) : how.equals("montecarlo")
                        ? monteCarlo(rnd) : how.equals("pyramid") ? pyramid(rnd) : how.equals("ambrose") ? golfWastes(AMBROSE, rnd)
                        : how.equals("mulligan") ? golfWastes(MULLIGAN, rnd) : peel(how, rnd);
            // Deal ids are 100000 + type × 1000 + the deal's number from 1: game 10's deals are
            // 110001 to 110200.
            int dealId = 100000 + type * 1000 + i + 1, moves = deal.moves.length;
            deals.put(dealId, deal);
            // version, deal id, signature, wins, losses, wins with undo, best score, fewest moves, shortest time, difficulty
            file.putShort((short) 1).putInt(dealId).put(deal.sig)
                    .putInt(1).putInt(0).putInt(0).putInt(500 + 10 * moves).putInt(moves).putInt(30 + 2 * moves).putInt(1);
        }
        files.put(type, file.array());
        return file.array();
    }

    static String dealConfig() {
        try {
            JSONObject fileMap = new JSONObject();
            for (int type : SPECS.keySet()) {
                String name = Game.getGameName(type);
                fileMap.put(name, new JSONObject().put("enabled", true).put("recordSize", SIZE).put("recordCount", DEALS).put("fileName", name + ".dat"));
            }
            // Only games with a spec are listed. file() returns null for any other name, which
            // range answers with 404.
            return new JSONObject().put("v1", new JSONObject().put("fileMap", fileMap).put("config",
                    new JSONObject().put("path", "/v1/").put("numDeals", SERVED).put("configTTL", 24).put("enabled", true))).toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] file(String name) {
        for (int type : SPECS.keySet()) if ((Game.getGameName(type) + ".dat").equals(name)) return make(type);
        return null;
    }

    /** The deal's signature as the app's Deck.signatureText gives it, or null for a deal not served here. */
    static synchronized String signature(int dealId) {
        // The game type is read back from the id: 110042 gives (110042 - 100000) / 1000 = 10.
        if (!SPECS.containsKey((dealId - 100000) / 1000)) return null;
        make((dealId - 100000) / 1000);
        return deals.containsKey(dealId) ? new String(deals.get(dealId).sig) : null;
    }

    static synchronized String[] moves(int dealId) {
        return deals.get(dealId).moves;
    }

    /** The record of the deal as its file gives it: best score, best alt score, shortest time, fewest moves. */
    static int[] record(int dealId) {
        int moves = moves(dealId).length;
        return new int[]{500 + 10 * moves, 0, 30 + 2 * moves, moves};
    }

    /**
     * Deals the game's positions in its order, then plays: a reachable card is chosen among those that
     * can go home next (to a foundation, onto the golf waste, or as a pair) and goes there; when none
     * is reachable the stock is turned. Null if stuck.
     */
    private static Deal peel(String spec, Random rnd) {
        // Cards are chosen lazily. card[pos] stays -1 until its position becomes reachable, and
        // left[suit × 16 + rank] counts the copies still free, starting at one per deck.
        int decks = spec.startsWith("D2") ? 2 : 1, n = 52 * decks, next = 0, golf = -1, pair = -1, rule = 0, suits = 0;
        int[] card = new int[n], left = new int[80];
        Arrays.fill(card, -1);
        for (int s = 1; s <= 4; s++) for (int r = 1; r <= 13; r++) left[s * 16 + r] = decks;
        List<Integer> popped = new ArrayList<>(), taken = new ArrayList<>(), stock = new ArrayList<>(), waste = new ArrayList<>();
        Map<Integer, List<Integer>> piles = new LinkedHashMap<>();
        List<int[]> found = new ArrayList<>();  // id, suit, next rank, step, cards
        int stockId = -1, wasteId = -1, draw = 0;
        int[] dealTo = null, refill = null, zone = null;
        boolean open = false, sorted = false, noEmptyDeal = spec.endsWith(" N");
        int runCol = -1, runCard = 0, runs = 0;
        for (String tok : spec.split(" ")) {
            char c = tok.charAt(0);
            // The ids before any ':', 'x' or '/' become a range: "P10x7" gives 10 to 10, "P8-11x7"
            // gives 8 to 11, and "A" gives -1 to -1.
            int[] ids = range(tok.substring(1).split("[:x/]")[0]);
            if (c == 'U' || c == 'K' || c == 'B') {
                for (int id = ids[0]; id <= ids[1]; id++) {
                    int[] f = {id, 0, 1, c == 'K' ? -1 : 1, 0};
                    if (tok.contains(":") || c == 'B') {
                        int pos = next++, s = c == 'B' ? 1 + rnd.nextInt(4) : Integer.parseInt(tok.split(":")[1]);
                        (c == 'B' ? popped : taken).add(pos);
                        card[pos] = c == 'B' && suits == 2 ? pickAny(left, rnd) : s * 16 + (c == 'K' ? 13 : 1);
                        left[card[pos]]--;
                        // A foundation given its first card wants the next rank. A B foundation
                        // given a 9 wants 10; given a king, it wants 13 % 13 + 1 = 1. A K
                        // foundation wants 12 and counts down.
                        f = new int[]{id, card[pos] / 16, c == 'K' ? 12 : card[pos] % 16 % 13 + 1, f[3], 1};
                    }
                    found.add(f);
                }
            } else if (c == 'G') {
                golf = ids[0];
                waste.add(next);
                popped.add(next);
                card[next] = pickAny(left, rnd);
                left[card[next++]]--;
            } else if (c == 'X') {
                pair = ids[0];
                rule = Integer.parseInt(tok.split(":")[1]);
            } else if (c == 'P' && tok.contains(":")) {
                String[] sr = tok.split(":")[1].split("\\.");
                int pos = next++;
                card[pos] = Integer.parseInt(sr[0]) * 16 + Integer.parseInt(sr[1]);
                left[card[pos]]--;
                taken.add(pos);
                piles.computeIfAbsent(ids[0], k -> new ArrayList<>()).add(pos);
            } else if (c == 'P') {
                for (int id = ids[0]; id <= ids[1]; id++)
                    for (int i = 0; i < Integer.parseInt(tok.split("x")[1]); i++) {
                        piles.computeIfAbsent(id, k -> new ArrayList<>()).add(next);
                        popped.add(next++);
                    }
            } else if (c == 'F') {
                suits = ids[0];
            } else if (c == 'S' || c == 'L') {
                stockId = ids[0];
                sorted = c == 'L';
                while (next < n) { stock.add(next); popped.add(next++); }
            } else if (c == 'W') {
                wasteId = ids[0];
                draw = Integer.parseInt(tok.split("/")[1]);
            } else if (c == 'E') {
                dealTo = ids;
            } else if (c == 'A') {
                open = true;
            } else if (c == 'R') {
                refill = new int[]{ids[0], ids[1], Integer.parseInt(tok.split(":")[1])};
            } else if (c == 'Z') {
                String[] pile = tok.split(":")[1].split("/");
                zone = new int[]{ids[0], ids[1], Integer.parseInt(pile[0]), Integer.parseInt(pile[1])};
            }
        }
        List<int[]> moves = new ArrayList<>();  // position, from, to
        while (zone != null && runs < 4 * decks) {
            // Spider: a king starts a run where it lies, cards from the other columns (or the stock's next
            // deal) continue it down in suit, and at the ace the run goes to the next completed pile.
            List<int[]> tops = new ArrayList<>();
            // Under N, while the stock still holds cards, one card is kept under each column. No
            // column then empties before the stock's next deal, which N forbids.
            int keep = noEmptyDeal && !stock.isEmpty() ? 1 : 0, king = -1;  // a column left empty would stop the deal
            for (int col = zone[0]; col <= zone[1]; col++) {
                int size = piles.get(col).size();
                if (size > keep && col != runCol) tops.add(new int[]{last(piles.get(col)), col});
                // the king goes where the fewest cards lie under it, as the run's cards must lie elsewhere
                if (size > 0 && size <= 13 * (4 * decks - runs - 1) + 1 && (king < 0 || rank(size, keep) < rank(piles.get(king).size(), keep))) king = col;
            }
            tops.sort((a, b) -> piles.get(b[1]).size() - piles.get(a[1]).size());
            if (runCol < 0 && king >= 0) {
                left[card[last(piles.get(king))] = runCard = pickRank(left, 13, rnd)]--;
                runCol = king;
            } else if (runCol < 0) {
                return null;
            } else if (!tops.isEmpty()) {
                int[] t = tops.get(rnd.nextInt(Math.min(2, tops.size())));
                left[card[t[0]] = --runCard]--;
                piles.get(t[1]).remove(piles.get(t[1]).size() - 1);
                piles.get(runCol).add(t[0]);
                moves.add(new int[]{t[0], t[1], runCol});
            } else {
                boolean empty = false;
                for (int col = zone[0]; col <= zone[1]; col++) empty |= piles.get(col).isEmpty();
                if (stock.isEmpty() || noEmptyDeal && empty) return null;
                for (int col = dealTo[0]; col <= dealTo[1] && !stock.isEmpty(); col++) {
                    int pos = stock.remove(stock.size() - 1);
                    if (col == runCol) left[card[pos] = --runCard]--;
                    piles.get(col).add(pos);
                    moves.add(new int[]{pos, stockId, col});
                }
            }
            // A runCard of rank 1 means the ace has just been placed. Its 13 cards leave together
            // for pile zone[2] + zone[3] × runs: 9, 10, 11 and so on for "9/1", and 8 every time
            // for "8/0".
            if (runCard % 16 == 1) {
                List<Integer> run = piles.get(runCol);
                moves.add(new int[]{run.get(run.size() - 13), runCol, zone[2] + zone[3] * runs++});
                run.subList(run.size() - 13, run.size()).clear();
                runCol = -1;
                runCard = 0;
            }
        }
        while (zone == null) {
            List<int[]> reach = new ArrayList<>();  // position, stack id
            for (Map.Entry<Integer, List<Integer>> e : piles.entrySet())
                if (!e.getValue().isEmpty()) reach.add(new int[]{last(e.getValue()), e.getKey()});
            if (reach.isEmpty() && (golf >= 0 || stock.isEmpty() && (pair >= 0 || waste.isEmpty()))) break;
            if (golf < 0 && !waste.isEmpty()) reach.add(new int[]{last(waste), wasteId});
            if (open && !stock.isEmpty()) reach.add(new int[]{last(stock), stockId});
            List<int[]> picks = new ArrayList<>();
            int[] to = null;
            for (int[] r : reach) if (golf < 0 && pair < 0 && card[r[0]] >= 0 && target(found, card[r[0]], suits) != null) picks.add(r);
            List<Integer> wanted = new ArrayList<>();
            int top = golf >= 0 ? card[last(waste)] % 16 : 0;
            for (int code = 17; code < 80; code++) {
                if (left[code] == 0) continue;
                if (golf >= 0 && Math.abs(code % 16 - top) == 1) wanted.add(code);
                for (int[] f : found)
                    if (fits(f, code, suits)) wanted.add(code);
            }
            reach.removeIf(r -> card[r[0]] >= 0);
            if (pair >= 0 && reach.size() >= 2) {
                reach.sort((a, b) -> piles.get(b[1]).size() - piles.get(a[1]).size());
                // Rule 0 pairs two cards of one rank, and rule 14 pairs ranks adding to 14, such
                // as 5 and 9. A pair that cannot be made is redrawn on the next pass, with the
                // Random moved on.
                int r1 = 1 + rnd.nextInt(13), r2 = rule == 0 ? r1 : rule - r1, c1 = pickRank(left, r1, rnd);
                if (r2 < 1 || r2 > 13 || c1 < 0) continue;
                left[c1]--;
                int c2 = pickRank(left, r2, rnd);
                left[c1]++;
                if (c2 < 0) continue;
                card[reach.get(0)[0]] = c1;
                card[reach.get(1)[0]] = c2;
                left[c1]--;
                left[c2]--;
                picks = reach.subList(0, 2);
            } else if (picks.isEmpty() && pair < 0 && !reach.isEmpty() && !wanted.isEmpty()) {
                int[] r = reach.get(rnd.nextInt(reach.size()));
                card[r[0]] = wanted.get(rnd.nextInt(wanted.size()));
                left[card[r[0]]]--;
                picks.add(r);
            }
            if (!picks.isEmpty()) {
                for (int[] pick : new ArrayList<>(picks.subList(0, pair >= 0 ? 2 : 1))) {
                    List<Integer> from = pick[1] == wasteId && golf < 0 ? waste : pick[1] == stockId ? stock : piles.get(pick[1]);
                    from.remove(from.size() - 1);
                    if (golf < 0 && pair < 0) {
                        int[] f = target(found, card[pick[0]], suits);
                        f[1] = card[pick[0]] / 16;
                        // The wanted rank wraps through % 13. After a king, an up foundation wants
                        // 13 % 13 + 1 = 1, while a down one after 12 wants 11. f[4] stops a
                        // foundation at 13 cards.
                        f[2] = f[2] % 13 + f[3];
                        f[4]++;
                        to = f;
                    }
                    if (golf >= 0) waste.add(pick[0]);
                    moves.add(new int[]{pick[0], pick[1], golf >= 0 ? golf : pair >= 0 ? pair : to[0]});
                    List<Integer> src = refill == null ? null : refill[2] == stockId ? stock : piles.get(refill[2]);
                    if (from.isEmpty() && src != null && !src.isEmpty() && pick[1] >= refill[0] && pick[1] <= refill[1]) {
                        moves.add(new int[]{last(src), refill[2], pick[1]});
                        from.add(src.remove(src.size() - 1));
                    }
                }
            } else if (stock.isEmpty() || (dealTo == null && draw == 0)) {
                return null;
            } else {
                // E deals one card to each of its piles, and W turns draw cards onto the waste. In
                // golf games each turned card is chosen as it is turned.
                for (int i = 0; dealTo != null ? i <= dealTo[1] - dealTo[0] : i < draw; i++) {
                    if (stock.isEmpty()) break;
                    int pos = last(stock), dest = dealTo != null ? dealTo[0] + i : wasteId;
                    moves.add(new int[]{pos, stockId, dest});
                    (dealTo != null ? piles.get(dest) : waste).add(stock.remove(stock.size() - 1));
                    if (golf >= 0) left[card[pos] = pickAny(left, rnd)]--;
                }
            }
        }
        // Positions never reached get any cards still free; the winning line never needs to move
        // them.
        for (int pos = 0; pos < n; pos++) if (card[pos] < 0) left[card[pos] = pickAny(left, rnd)]--;
        Deal deal = new Deal();
        deal.sig = new byte[104];
        Arrays.fill(deal.sig, (byte) ' ');
        int t = taken.size();
        // Popped positions fill the signature downward from n - t - 1, and taken cards follow from
        // n - t. In a one-deck game with four aces taken, the 48 dealt positions go to 47 down to
        // 0 and the aces to 48 to 51; the rest of the 104 bytes stay spaces.
        for (int i = 0; i < popped.size(); i++) deal.sig[n - t - 1 - i] = code(card[popped.get(i)]);
        for (int i = 0; i < t; i++) deal.sig[n - t + i] = code(card[taken.get(i)]);
        deal.moves = new String[moves.size()];
        for (int i = 0; i < moves.size(); i++)
            deal.moves[i] = (char) code(card[moves.get(i)[0]]) + ",T," + moves.get(i)[2] + ",1,1,0,"
                    + (sorted && moves.get(i)[1] == stockId ? stockId + card[moves.get(i)[0]] % 16 - 2 : moves.get(i)[1]) + ",0";
        return deal;
    }

    /** Accordion: a row in which each card shares suit or rank with the one before it, gathered onto the first pile. */
    private static Deal accordion(Random rnd) {
        int[] suits = suits(rnd), seq = new int[52];
        for (int b = 0, k = 0, join = 0; b < 4; b++) {
            int end = 1 + rnd.nextInt(13);
            while (end == join) end = 1 + rnd.nextInt(13);
            List<Integer> ranks = new ArrayList<>();
            for (int r = 1; r <= 13; r++) if (r != join && r != end) ranks.add(r);
            java.util.Collections.shuffle(ranks, rnd);
            if (join > 0) ranks.add(0, join);
            ranks.add(end);
            for (int r : ranks) seq[k++] = suits[b] * 16 + r;
            join = end;
        }
        List<int[]> moves = new ArrayList<>();
        for (int i = 1; i < 52; i++) moves.add(new int[]{seq[i], i, 0});
        return deal(seq, 52, moves);
    }

    /**
     * Aces Up: four piles dealt from the deal pile (4) by rounds; a top card goes to the discard pile (5)
     * while a higher card of its suit tops another pile (aces high), and a top card may fill an empty pile.
     * The deal below leaves the four aces alone.
     */
    private static Deal acesUp(Random rnd) {
        int[] suits = suits(rnd), seq = new int[52];
        // Only the suits are shuffled over this fixed order, so every Aces Up deal is the same
        // line of ranks under one of 24 suit orders.
        String order = "KaQaJaTa9a8a7a6a5a4a3a2aAaKbQbJbTb9b8b7b6b5b4b3b2bAbKcQcJcTc9c8c7c6c5c4c3c2cKdAcQdJdTd9d8d7d6d5d4d3dAd2d";
        for (int i = 0; i < 52; i++)
            seq[i] = suits[order.charAt(2 * i + 1) - 'a'] * 16 + "A23456789TJQK".indexOf(order.charAt(2 * i)) + 1;
        List<List<Integer>> piles = new ArrayList<>();
        for (int p = 0; p < 4; p++) piles.add(new ArrayList<>());
        List<int[]> moves = new ArrayList<>();
        for (int i = 0; i < 52; i++) {
            piles.get(i % 4).add(seq[i]);
            if (i >= 4) moves.add(new int[]{seq[i], 4, i % 4});
            while (i % 4 == 3) {
                int[] move = null;
                for (int p = 0; p < 4 && move == null; p++)
                    for (int q = 0; q < 4 && move == null; q++) {
                        List<Integer> a = piles.get(p), b = piles.get(q);
                        if (p != q && !a.isEmpty() && !b.isEmpty() && last(a) % 16 != 1 && last(a) / 16 == last(b) / 16
                                && (last(b) % 16 == 1 || last(b) % 16 > last(a) % 16)) move = new int[]{last(a), p, 5};
                    }
                for (int p = 0; p < 4 && move == null; p++)
                    for (int q = 0; q < 4 && move == null; q++) {
                        List<Integer> a = piles.get(p);
                        if (piles.get(q).isEmpty() && a.size() > 1 && (last(a) % 16 == 1 || a.get(a.size() - 2) / 16 == last(a) / 16
                                && a.get(a.size() - 2) % 16 > last(a) % 16)) move = new int[]{last(a), p, q};
                    }
                if (move == null) break;
                piles.get(move[1]).remove(piles.get(move[1]).size() - 1);
                if (move[2] < 4) piles.get(move[2]).add(move[0]);
                moves.add(move);
            }
        }
        for (List<Integer> p : piles) if (p.size() != 1) return null;
        return deal(seq, 4, moves);
    }

    /**
     * Pyramid: 28 piles in rows of 1 to 7, each free once the two below it are gone; the stock (28) turns
     * onto the waste (30), whose card first moves to the reserve (31). Kings go to the foundation (29)
     * alone, other free cards in pairs adding up to 13; all 52 go.
     */
    private static Deal pyramid(Random rnd) {
        int[] card = new int[52], left = new int[80];
        Arrays.fill(card, -1);
        for (int c = 17; c < 80; c++) left[c] = c % 16 >= 1 && c % 16 <= 13 ? 1 : 0;
        boolean[] gone = new boolean[28];
        List<Integer> stock = new ArrayList<>(), waste = new ArrayList<>(), reserve = new ArrayList<>();
        for (int p = 28; p < 52; p++) stock.add(p);
        List<int[]> moves = new ArrayList<>();
        for (int done = 0; done < 52; ) {
            List<int[]> free = new ArrayList<>();  // position, stack id
            for (int p = 0, row = 1, start = 0; p < 28; p++) {
                if (p == start + row) { start += row; row++; }
                if (!gone[p] && (row == 7 || gone[p + row] && gone[p + row + 1])) free.add(new int[]{p, p});
            }
            if (!waste.isEmpty()) free.add(new int[]{last(waste), 30});
            if (!reserve.isEmpty()) free.add(new int[]{last(reserve), 31});
            java.util.Collections.shuffle(free, rnd);
            List<Integer> ranks = new ArrayList<>();
            for (int r = 1; r < 13; r++) if (pickRank(left, r, rnd) >= 0 && pickRank(left, 13 - r, rnd) >= 0) ranks.add(r);
            int r = ranks.isEmpty() ? 0 : ranks.get(rnd.nextInt(ranks.size())), a = pickRank(left, r, rnd), b = pickRank(left, 13 - r, rnd);
            // A pair adding to 13 is preferred when two cards are free; otherwise a lone king goes
            // if one is left; otherwise the stock turns. If the stock is empty, the attempt fails
            // with null.
            int k = pickRank(left, 13, rnd), take = free.size() >= 2 && r > 0 ? 2 : free.size() >= 1 && k >= 0 ? 1 : 0;
            if (take == 0 && stock.isEmpty()) return null;
            if (take == 0) {
                if (!waste.isEmpty()) { moves.add(new int[]{last(waste), 30, 31}); reserve.add(waste.remove(waste.size() - 1)); }
                moves.add(new int[]{last(stock), 28, 30});
                waste.add(stock.remove(stock.size() - 1));
                continue;
            }
            for (int i = 0; i < take; i++) {
                int[] f = free.get(i);
                left[card[f[0]] = take == 1 ? k : i == 0 ? a : b]--;
                if (f[1] < 28) gone[f[0]] = true;
                else (f[1] == 30 ? waste : reserve).remove(Integer.valueOf(f[0]));
                moves.add(new int[]{f[0], f[1], 29});
                done++;
            }
        }
        int[] seq = new int[52];
        for (int i = 0; i < 52; i++) seq[i] = card[i];
        for (int[] m : moves) m[0] = card[m[0]];
        return deal(seq, 52, moves);
    }

    /**
     * Monte Carlo: a 5 by 5 grid (piles 0-24) from which neighbouring cards of the same rank go to the
     * waste (26) in pairs; the stock (25) then closes the gaps in grid order and fills the grid again.
     */
    private static Deal monteCarlo(Random rnd) {
        int[] card = new int[52], slot = new int[25], left = new int[14];
        int[][] suits = new int[14][];
        for (int r = 1; r <= 13; r++) { left[r] = 4; suits[r] = suits(rnd); }
        List<Integer> stock = new ArrayList<>();
        for (int p = 0; p < 52; p++) if (p < 25) slot[p] = p; else stock.add(p);
        List<int[]> moves = new ArrayList<>();
        for (int done = 0; done < 52; ) {
            List<int[]> pairs = new ArrayList<>();
            for (int i = 0; i < 25; i++)
                for (int j = i + 1; j < 25; j++)
                    if (slot[i] >= 0 && slot[j] >= 0 && Math.abs(i / 5 - j / 5) <= 1 && Math.abs(i % 5 - j % 5) <= 1) pairs.add(new int[]{i, j});
            if (!pairs.isEmpty()) {
                int[] pr = pairs.get(rnd.nextInt(pairs.size()));
                int rank = 1 + rnd.nextInt(13);
                while (left[rank] < 2) rank = 1 + rnd.nextInt(13);
                for (int k = 0; k < 2; k++) {
                    card[slot[pr[k]]] = suits[rank][left[rank] - 1] * 16 + rank;
                    left[rank]--;
                    moves.add(new int[]{slot[pr[k]], pr[k], 26});
                    slot[pr[k]] = -1;
                    done++;
                }
                continue;
            }
            for (int i = 0, to = 0; i < 25; i++)
                if (slot[i] >= 0) {
                    if (i != to) { moves.add(new int[]{slot[i], i, to}); slot[to] = slot[i]; slot[i] = -1; }
                    to++;
                }
            for (int i = 0; i < 25 && !stock.isEmpty(); i++)
                if (slot[i] < 0) { slot[i] = stock.remove(stock.size() - 1); moves.add(new int[]{slot[i], 25, i}); }
        }
        for (int[] m : moves) m[0] = card[m[0]];
        return deal(card, 52, moves);
    }

    /** Deals as {stack id, cards} in deal order; then the wastes' ids, then each reserve's id and its waste's. */
    private static final int[][][] AMBROSE = {{{0, 5}, {1, 6}, {2, 6}, {3, 6}, {4, 6}, {5, 6}, {6, 6}, {7, 5}, {8, 1}, {9, 1}, {10, 2}, {11, 2}},
            {{8, 9}}, {{10, 8}, {11, 9}}};
    private static final int[][][] MULLIGAN = {{{0, 4}, {1, 4}, {2, 4}, {3, 4}, {4, 4}, {5, 4}, {6, 4}, {7, 4}, {8, 4}, {9, 4}, {10, 4}, {11, 4},
            {15, 1}, {12, 1}, {13, 1}, {14, 1}}, {{15}}, {{12, 15}, {13, 15}, {14, 15}}};

    /**
     * Golf with several wastes (Ambrose's two foundations, Triple Mulligan's waste): a pile's top goes onto
     * a waste whose top is one rank above or below it (no wrap); a reserve's top goes onto its waste at any
     * time. Won when the piles are empty. Null if stuck.
     */
    private static Deal golfWastes(int[][][] game, Random rnd) {
        int[] card = new int[52], left = new int[80];
        Arrays.fill(card, -1);
        for (int c = 17; c < 80; c++) left[c] = c % 16 >= 1 && c % 16 <= 13 ? 1 : 0;
        Map<Integer, List<Integer>> piles = new LinkedHashMap<>();
        Map<Integer, Integer> reserves = new HashMap<>();
        for (int[] r : game[2]) reserves.put(r[0], r[1]);
        int next = 0;
        for (int[] d : game[0]) for (int i = 0; i < d[1]; i++) piles.computeIfAbsent(d[0], k -> new ArrayList<>()).add(next++);
        // Each waste's first card is any free card; every later card is chosen to fit on a waste's
        // top.
        for (int w : game[1][0]) left[card[piles.get(w).get(0)] = pickAny(left, rnd)]--;
        List<int[]> moves = new ArrayList<>();
        while (true) {
            List<int[]> options = new ArrayList<>();  // pile, waste, card
            boolean done = true;
            for (Map.Entry<Integer, List<Integer>> e : piles.entrySet()) {
                if (e.getValue().isEmpty() || reserves.containsKey(e.getKey()) || Arrays.stream(game[1][0]).anyMatch(w -> w == e.getKey())) continue;
                done = false;
                for (int w : game[1][0])
                    for (int r : new int[]{card[last(piles.get(w))] % 16 - 1, card[last(piles.get(w))] % 16 + 1})
                        for (int s = 1; r >= 1 && r <= 13 && s <= 4; s++)
                            if (left[s * 16 + r] > 0) options.add(new int[]{e.getKey(), w, s * 16 + r});
            }
            if (done) break;
            int[] o;
            if (!options.isEmpty()) {
                // a card of the rank with the most cards left, so that no rank runs out early
                Collections.shuffle(options, rnd);
                // The shuffle comes first and the sort is stable, so among options with equally
                // many cards left the choice stays random.
                options.sort(Comparator.comparingInt(op -> -ranksLeft(left, op[2] % 16)));
                o = options.get(0);
            } else {
                List<Integer> free = new ArrayList<>();
                for (int r : reserves.keySet()) if (!piles.get(r).isEmpty()) free.add(r);
                if (free.isEmpty()) return null;
                int r = free.get(rnd.nextInt(free.size()));
                o = new int[]{r, reserves.get(r), pickAny(left, rnd)};
            }
            List<Integer> from = piles.get(o[0]);
            int pos = from.remove(from.size() - 1);
            left[card[pos] = o[2]]--;
            piles.get(o[1]).add(pos);
            moves.add(new int[]{o[2], o[0], o[1]});
        }
        for (int pos = 0; pos < 52; pos++) if (card[pos] < 0) left[card[pos] = pickAny(left, rnd)]--;
        return deal(card, 52, moves);
    }

    private static int ranksLeft(int[] left, int rank) {
        int n = 0;
        for (int s = 1; rank >= 1 && rank <= 13 && s <= 4; s++) n += left[s * 16 + rank];
        return n;
    }

    private static int[] suits(Random rnd) {
        List<Integer> s = new ArrayList<>(Arrays.asList(1, 2, 3, 4));
        java.util.Collections.shuffle(s, rnd);
        return new int[]{s.get(0), s.get(1), s.get(2), s.get(3)};
    }

    /** A deal from cards in the order they are dealt: the first dealt ones popped in turn, the rest laid as a pile dealt from its top. */
    private static Deal deal(int[] seq, int popped, List<int[]> moves) {
        Deal deal = new Deal();
        deal.sig = new byte[104];
        Arrays.fill(deal.sig, (byte) ' ');
        // The first popped cards fill the signature from index 51 down, and the rest from 0 up.
        // With popped 4, seq[0] to seq[3] go to 51 to 48 and seq[4] goes to 0.
        for (int i = 0; i < 52; i++) deal.sig[i < popped ? 51 - i : i - popped] = code(seq[i]);
        deal.moves = new String[moves.size()];
        for (int i = 0; i < moves.size(); i++) deal.moves[i] = (char) code(moves.get(i)[0]) + ",T," + moves.get(i)[2] + ",1,1,0," + moves.get(i)[1] + ",0";
        return deal;
    }

    private static int rank(int size, int keep) {
        return size + (size > keep ? 0 : 1000);
    }

    private static int pickAny(int[] left, Random rnd) {
        int code;
        // Draws codes 17 to 79 and skips rank 0, ranks above 13 and used-up cards. If no card is
        // free, this never returns.
        do code = 17 + rnd.nextInt(63); while (code % 16 == 0 || code % 16 > 13 || left[code] == 0);
        return code;
    }

    /** A card of this rank still to place, of a random suit, or -1. */
    private static int pickRank(int[] left, int rank, Random rnd) {
        // Tries the four suits in turn, starting at a random one, so the first free copy found
        // varies.
        for (int i = 0, s = rnd.nextInt(4); i < 4; i++, s = (s + 1) % 4) if (left[(s + 1) * 16 + rank] > 0) return (s + 1) * 16 + rank;
        return -1;
    }

    /** The foundation that takes this card next: one it fits, else an empty one wanting its rank. */
    private static int[] target(List<int[]> found, int code, int suits) {
        int[] empty = null;
        for (int[] f : found) {
            if (f[1] != 0 && fits(f, code, suits)) return f;
            if (empty == null && f[1] == 0 && f[2] == code % 16) empty = f;
        }
        return empty;
    }

    /** Whether a foundation wanting this rank takes the card: of its suit (suits 0), the other colour (1) or any suit (2). */
    private static boolean fits(int[] f, int code, int suits) {
        // Under suits 1, suits 1 and 2 count as one colour and 3 and 4 as the other.
        return f[4] < 13 && f[2] == code % 16 && (f[1] == 0 || (suits == 0 ? f[1] == code / 16 : suits == 2 || f[1] < 3 != code / 16 < 3));
    }

    /**
     * A card is held as suit × 16 + rank, ranks 1 to 13, and written as one character. Suit 2's 3
     * is 35 and gives 65 + 2 × 4 + TY[2] = 73, 'I'.
     */
    private static byte code(int card) {
        return (byte) (65 + (card % 16 - 1) * 4 + TY[card / 16]);
    }

    private static int last(List<Integer> list) {
        return list.get(list.size() - 1);
    }

    private static int[] range(String s) {
        String[] ab = s.split("-");
        return ab[0].isEmpty() ? new int[]{-1, -1} : new int[]{Integer.parseInt(ab[0]), Integer.parseInt(ab[ab.length - 1])};
    }
}

package com.quabetra.solitaire.data;

public class UnstackMove extends Move {
    
    protected int numCoveringCards;

    /**
     * Parse the comma-separated unstack move text encoded in the history entry:
     * 
     * 1=Card code (a letter counted from 'A', giving rank and suit)
     * 2=Dest stack index
     * 3=Number of covering cards
     * 4=Source stack index
     * 5=Stack order
     */
    public UnstackMove(String encodedMove) {
        // Field 0 is not read here.
        String[] parts = encodedMove.split(",");
        
        // Letters count up from 'A', four per rank, with suits in the order 2, 1, 4, 3. For
        // example, 'F' is 5, giving rank 2 and suit 1.
        int cardString = ((byte) parts[1].charAt(0)) - 65;
        rank = (cardString / 4) + 1;
        switch (cardString % 4) {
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
    
        // Fields 2 to 5 must be integers. Any other text throws NumberFormatException.
        destStack = Integer.parseInt(parts[2]);
        numCoveringCards = Integer.parseInt(parts[3]);
        sourceStack = Integer.parseInt(parts[4]);
        stackOrder = Integer.parseInt(parts[5]);
        
        this.encodedMove = encodedMove;
    }

    /**
     * Convenience debugging function.
     * 
     */
    @Override
    public String toString() {
        return new StringBuilder()
            .append("Unstack")
            .append(" " + getRankName())
            .append(" of " + getSuitName())
            .append(", sourceStack=" + sourceStack)
            .append(", destStack=" + destStack)
            .append(", numCoveringCards=" + numCoveringCards)
            .append(", stackOrder=" + stackOrder)
            .toString();
    }

}

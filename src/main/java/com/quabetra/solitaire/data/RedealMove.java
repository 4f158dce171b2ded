/*
 * Parses a comma-separated redeal entry into source stack, destination stack and card face, and
 * keeps the original text for toString.
 */
package com.quabetra.solitaire.data;

public class RedealMove extends Move {

    public RedealMove(String encodedMove) {
        // Field 0 is never read. For "x,3,7,1" the source is 3, the destination 7 and the face 1.
        // Fewer than four fields, or a field that is not an integer, makes parsing throw.
        String[] parts = encodedMove.split(",");
        sourceStack = Integer.parseInt(parts[1]);
        destStack = Integer.parseInt(parts[2]);
        cardFace = Integer.parseInt(parts[3]);
        this.encodedMove = encodedMove;
    }
    
    /**
     * Convenience debugging function.
     * 
     */
    @Override
    public String toString() {
        return new StringBuilder()
            .append("Redeal ")
            .append(" From=" + sourceStack)
            .append(", To=" + destStack)
            .append(", Face=" + cardFace)
            .append(" : {" + encodedMove + "}")
            .toString();
    }

}

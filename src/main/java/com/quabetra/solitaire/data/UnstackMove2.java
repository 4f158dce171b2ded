/*
 * An unstack move that is parsed exactly like its parent. The only difference is that its debug
 * text starts with "Unstack2", so the two kinds can be told apart in logs.
 */
package com.quabetra.solitaire.data;

public class UnstackMove2 extends UnstackMove {
    
    /**
     * Parsed the same way as {@link UnstackMove}.
     */
    public UnstackMove2(String encodedMove) {
        // The parent constructor fills every field, including numCoveringCards and stackOrder.
        super(encodedMove);
    }

    /**
     * Convenience debugging function.
     * 
     */
    @Override
    public String toString() {
        return new StringBuilder()
            .append("Unstack2")
            .append(" " + getRankName())
            .append(" of " + getSuitName())
            .append(", sourceStack=" + sourceStack)
            .append(", destStack=" + destStack)
            .append(", numCoveringCards=" + numCoveringCards)
            .append(", stackOrder=" + stackOrder)
            .toString();
    }
}

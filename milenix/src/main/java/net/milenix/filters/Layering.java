/*
 * Names how a stamped logo blends with the image and shows a translated label.
 */
package net.milenix.filters;

import java.awt.AlphaComposite;

import se.dradedex.milenix.Msg;

public enum Layering {

    /**
     * SRC_OVER paints the logo over everything, SRC_ATOP only over existing pixels, and DST_OVER
     * only behind them.
     */
    ALL_OVER("layering.allOver", AlphaComposite.SRC_OVER),
    ON_TOP("layering.onTop", AlphaComposite.SRC_ATOP),
    BEHIND("layering.behind", AlphaComposite.DST_OVER);
    private String nameKey;
    private int rule;

    private Layering(String nameKey, int rule) {
        this.nameKey = nameKey;
        this.rule = rule;
    }

    public int getRule() {
        return rule;
    }

    @Override
    public String toString() {
        return Msg.get(nameKey);
    }
}

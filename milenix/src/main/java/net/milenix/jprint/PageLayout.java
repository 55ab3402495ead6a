package net.milenix.jprint;

import java.awt.print.PageFormat;

/**
 * This enum keeps track of the possible page layouts; how many rows and columns of images
 * to print on a page.
 */
public enum PageLayout {
    one(1, 1),
    two(2, 1),
    four(2, 2),
    six(3, 2),
    eight(4, 2),
    nine(3, 3),
    twelve(4, 3),
    sixteen(4, 4),
    twenty(5, 4),
    twentyfive(5, 5),
    thirty(6, 5);

    private final int cols;
    private final int rows;

    /**
     * Stores the landscape column and row counts; callers swap them for portrait.
     */
    PageLayout(int cols, int rows) {
        this.cols = cols;
        this.rows = rows;
    }

    @Override
    public String toString() {
        return toString(PageFormat.LANDSCAPE);
    }

    /**
     * The leading number is the image count, which does not depend on orientation; only the order
     * of the two factors changes.
     */
    public String toString(int orientation) {
        int c = orientation == PageFormat.PORTRAIT ? rows : cols;
        int r = orientation == PageFormat.PORTRAIT ? cols : rows;
        return "" + (rows*cols) + " (" + c + "x" + r + ")";
    }

    public int getCols() {
        return cols;
    }

    public int getRows() {
        return rows;
    }
}

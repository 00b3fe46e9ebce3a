// Stand-in for the vendor persistence framework's Range: a 1-based start row and a row count (-1 for all).
package com.adventnet.ds.query;

import java.io.Serializable;

public class Range implements Serializable {
    private final int startIndex;
    private final int numOfObjects;

    public Range(int startIndex, int numOfObjects) {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }

    public int getNumberOfObjects() {
        return numOfObjects;
    }

    /** Rows skipped before the first one returned. */
    public int getOffset() {
        return Math.max(startIndex, 1) - 1;
    }
}

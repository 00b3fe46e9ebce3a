// Stand-in for the vendor persistence framework's arithmetic column operations.
package com.adventnet.ds.query;

public class Operation {
    public enum operationType {
        SUBTRACT("-");

        /** The SQL operator. */
        public final String symbol;

        operationType(String symbol) {
            this.symbol = symbol;
        }
    }
}

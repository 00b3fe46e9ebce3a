// Stand-in for the record library's RecordStores: builds an in-memory record store.
package com.zoho.mickey.ds;

import java.util.List;

public class RecordStores {

    public static Builder indexedStoreBuilder() {
        return new Builder();
    }

    /** The index only speeds look-ups up; the store here finds records by scanning them. */
    public static class Builder {

        public Builder addIndex(List<String> index) {
            return this;
        }

        public RecordStore asIndexStore() {
            return new RecordStore();
        }
    }
}

// Stand-in for the record library's RecordStore: records kept in memory, found by filter.
package com.zoho.mickey.ds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Holds added records in a list, and findFirst scans them in the order they were added.
 */
public class RecordStore {

    private final List<Record> records = new ArrayList<>();

    public void addAll(Supplier<Stream<Record>> source) {
        try (Stream<Record> stream = source.get()) {
            stream.forEach(records::add);
        }
    }

    public Optional<Record> findFirst(Filter filter) {
        return records.stream().filter(filter::test).findFirst();
    }

    public List<Record> records() {
        return Collections.unmodifiableList(records);
    }
}

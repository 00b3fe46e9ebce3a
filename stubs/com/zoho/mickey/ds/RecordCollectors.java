// Stand-in for the record library's RecordCollectors: collects records into a list.
package com.zoho.mickey.ds;

import java.util.List;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public class RecordCollectors {

    public static Collector<Record, ?, List<Record>> toReadOnlyList() {
        return Collectors.collectingAndThen(Collectors.toList(), java.util.Collections::unmodifiableList);
    }
}

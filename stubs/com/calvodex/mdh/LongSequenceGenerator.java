// Stand-in for the multi-helpdesk framework's id sequences: the columns whose ids come from the shared sequence.
package com.calvodex.mdh;

import java.util.ArrayList;
import java.util.List;

public class LongSequenceGenerator {

    private static volatile List<String> sequenceEnabledColumns = new ArrayList<>();

    /** Replaces the list of "Table.COLUMN" names whose ids the sequence gives. */
    public static void reloadSequenceEnabledTableList(ArrayList<String> tableColumns) {
        sequenceEnabledColumns = new ArrayList<>(tableColumns);
    }
}

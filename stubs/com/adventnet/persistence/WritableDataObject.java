// Stand-in for the vendor persistence framework's WritableDataObject, the DataObject that DataAccess reads and writes.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

public class WritableDataObject implements DataObject, java.io.Serializable {
    private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
    private ArrayList<ActionInfo> operations = new ArrayList<>();
    private ArrayList<Join> joins = new ArrayList<>();

    public WritableDataObject() {
    }

    private List<Row> rows(String tableName) {
        if (tableName == null) {
            return new ArrayList<>();
        }
        for (Map.Entry<String, List<Row>> entry : tables.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(tableName)) {
                return entry.getValue();
            }
        }
        return new ArrayList<>();
    }

    private List<Row> table(String tableName) {
        List<Row> list = rows(tableName);
        if (!tables.containsValue(list)) {
            tables.put(tableName, list);
        }
        return list;
    }

    /** Adds a row as read from the database; no operation is recorded. */
    public void addLoadedRow(Row row) {
        for (Row existing : rows(row.getTableName())) {
            if (existing.isSameRow(row)) {
                return;
            }
        }
        table(row.getTableName()).add(row);
    }

    public void addJoins(List<Join> queryJoins) {
        joins.addAll(queryJoins);
    }

    private void record(int operation, Row row) {
        row.operationIndex = operation;
        operations.add(new ActionInfo(operation, row));
    }

    private ActionInfo pending(Row row) {
        for (ActionInfo info : operations) {
            if (info.getValue() == row) {
                return info;
            }
        }
        return null;
    }

    @Override
    public void addRow(Row row) throws DataAccessException {
        if (row == null) {
            throw new DataAccessException("A null row cannot be added");
        }
        table(row.getTableName()).add(row);
        record(ActionInfo.INSERT, row);
    }

    @Override
    public void updateRow(Row row) throws DataAccessException {
        Row held = find(row);
        if (held == null) {
            throw new DataAccessException("The row to update is not in this DataObject: " + row);
        }
        if (held != row) {
            List<Row> list = rows(row.getTableName());
            list.set(list.indexOf(held), row);
            ActionInfo info = pending(held);
            if (info != null) {
                operations.set(operations.indexOf(info), new ActionInfo(info.getOperation(), row));
                row.operationIndex = info.getOperation();
                return;
            }
        }
        if (pending(row) == null) {
            record(ActionInfo.UPDATE, row);
        }
    }

    @Override
    public void updateBlindly(Row row) throws DataAccessException {
        if (find(row) == null) {
            table(row.getTableName()).add(row);
        }
        updateRow(row);
    }

    private Row find(Row row) {
        for (Row held : rows(row.getTableName())) {
            if (held == row) {
                return held;
            }
        }
        for (Row held : rows(row.getTableName())) {
            if (held.isSameRow(row)) {
                return held;
            }
        }
        return null;
    }

    @Override
    public void deleteRow(Row row) throws DataAccessException {
        Row held = find(row);
        if (held == null) {
            held = row;
        } else {
            rows(row.getTableName()).remove(held);
        }
        ActionInfo info = pending(held);
        if (info != null) {
            operations.remove(info);
            if (info.getOperation() == ActionInfo.INSERT) {
                held.operationIndex = 0;
                return;
            }
        }
        record(ActionInfo.DELETE, held);
    }

    @Override
    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException {
        for (Row row : matching(tableName, criteria)) {
            deleteRow(row);
        }
    }

    @Override
    public void set(String tableName, String columnName, Object value) throws DataAccessException {
        for (Row row : new ArrayList<>(rows(tableName))) {
            row.set(columnName, value);
            updateRow(row);
        }
    }

    private List<Row> matching(String tableName, Criteria criteria) {
        List<Row> result = new ArrayList<>();
        for (Row row : rows(tableName)) {
            if (criteria == null || criteria.matches(row)) {
                result.add(row);
            }
        }
        return result;
    }

    /** Rows of a table related to the given row: through the joins of the query that read them, else by key columns. */
    private List<Row> related(String tableName, Row row, Join only) {
        List<Row> result = new ArrayList<>();
        String from = row.getTableName();
        List<Join> candidates = new ArrayList<>();
        if (only != null) {
            candidates.add(only);
        } else {
            candidates.addAll(joins);
        }
        for (Join join : candidates) {
            String[][] pairs = null;
            if (join.getBaseTableAlias().equalsIgnoreCase(from) && join.getReferencedTableAlias().equalsIgnoreCase(tableName)) {
                pairs = pairs(join, true);
            } else if (join.getReferencedTableAlias().equalsIgnoreCase(from) && join.getBaseTableAlias().equalsIgnoreCase(tableName)) {
                pairs = pairs(join, false);
            }
            if (pairs != null && pairs.length > 0) {
                for (Row candidate : rows(tableName)) {
                    if (sameValues(row, candidate, pairs)) {
                        result.add(candidate);
                    }
                }
                return result;
            }
        }
        List<Row> targets = rows(tableName);
        List<String> keys = row.getPKColumns();
        if (!targets.isEmpty() && !hasColumns(targets.get(0), keys)) {
            keys = targets.get(0).getPKColumns();
            if (!hasColumns(row, keys)) {
                return result;
            }
        }
        String[][] pairs = new String[keys.size()][];
        for (int i = 0; i < keys.size(); i++) {
            pairs[i] = new String[] {keys.get(i), keys.get(i)};
        }
        for (Row candidate : targets) {
            if (pairs.length > 0 && sameValues(row, candidate, pairs)) {
                result.add(candidate);
            }
        }
        return result;
    }

    private static boolean hasColumns(Row row, List<String> columns) {
        if (columns.isEmpty()) {
            return false;
        }
        for (String column : columns) {
            if (row.getColumns().stream().noneMatch(column::equalsIgnoreCase)) {
                return false;
            }
        }
        return true;
    }

    private static String[][] pairs(Join join, boolean fromBase) {
        String[][] pairs = new String[join.getNumberOfColumns()][];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = fromBase ? new String[] {join.getBaseTableColumn(i), join.getReferencedTableColumn(i)}
                    : new String[] {join.getReferencedTableColumn(i), join.getBaseTableColumn(i)};
        }
        return pairs;
    }

    private static boolean sameValues(Row from, Row to, String[][] pairs) {
        for (String[] pair : pairs) {
            Object a = from.get(pair[0]);
            Object b = to.get(pair[1]);
            if (a == null || b == null || !Objects.equals(String.valueOf(a), String.valueOf(b))) {
                return false;
            }
        }
        return true;
    }

    private List<Row> through(String tableName, Criteria criteria, Join join) {
        String criteriaTable = tableOf(criteria);
        if (criteriaTable == null || criteriaTable.equalsIgnoreCase(tableName)) {
            return matching(tableName, criteria);
        }
        List<Row> result = new ArrayList<>();
        for (Row row : matching(criteriaTable, criteria)) {
            for (Row r : related(tableName, row, join)) {
                if (!result.contains(r)) {
                    result.add(r);
                }
            }
        }
        return result;
    }

    private static String tableOf(Criteria criteria) {
        if (criteria == null) {
            return null;
        }
        if (criteria.getOperator() != null) {
            return tableOf(criteria.getLeftCriteria());
        }
        return criteria.getColumn().getTableAlias();
    }

    @Override
    public Iterator getRows(String tableName) {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    @Override
    public Iterator getRows(String tableName, Criteria criteria) {
        return matching(tableName, criteria).iterator();
    }

    @Override
    public Iterator getRows(String tableName, Row row) {
        return related(tableName, row, null).iterator();
    }

    @Override
    public Stream<Row> getRowsAsStream(String tableName) {
        return new ArrayList<>(rows(tableName)).stream();
    }

    @Override
    public Row getRow(String tableName) {
        return getFirstRow(tableName);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) {
        List<Row> list = matching(tableName, criteria);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Row getRow(String tableName, Row row) {
        List<Row> list = related(tableName, row, null);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria, Join join) {
        List<Row> list = through(tableName, criteria, join);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Row getFirstRow(String tableName) {
        List<Row> list = rows(tableName);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Object getFirstValue(String tableName, String columnName) {
        Row row = getFirstRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    @Override
    public Object getValue(String tableName, String columnName, Criteria criteria) {
        Row row = getRow(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    @Override
    public Iterator get(String tableName, String columnName) {
        List<Object> values = new ArrayList<>();
        for (Row row : rows(tableName)) {
            values.add(row.get(columnName));
        }
        return values.iterator();
    }

    @Override
    public DataObject getDataObject(String tableName, Criteria criteria) {
        WritableDataObject result = new WritableDataObject();
        for (Row row : matching(tableName, criteria)) {
            result.table(tableName).add(row);
        }
        result.joins.addAll(joins);
        return result;
    }

    @Override
    public int size(String tableName) {
        return rows(tableName).size();
    }

    @Override
    public boolean containsTable(String tableName) {
        return !rows(tableName).isEmpty();
    }

    @Override
    public boolean isEmpty() {
        for (List<Row> list : tables.values()) {
            if (!list.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, List<Row>> entry : tables.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                names.add(entry.getKey());
            }
        }
        return names;
    }

    @Override
    public List getOperations() {
        return operations;
    }

    @Override
    public void clearOperations() {
        for (ActionInfo info : operations) {
            info.getValue().operationIndex = 0;
            info.getValue().clearChanges();
        }
        operations.clear();
    }

    /** Adds the other's rows, replacing rows with the same key, and its pending operations. */
    @Override
    public void merge(DataObject other) {
        if (other == null) {
            return;
        }
        WritableDataObject w = (WritableDataObject) other;
        for (Map.Entry<String, List<Row>> entry : w.tables.entrySet()) {
            List<Row> list = table(entry.getKey());
            for (Row row : entry.getValue()) {
                Row held = find(row);
                if (held == null) {
                    list.add(row);
                } else {
                    list.set(list.indexOf(held), row);
                }
            }
        }
        for (ActionInfo info : w.operations) {
            if (pending(info.getValue()) == null) {
                operations.add(info);
            }
        }
        joins.addAll(w.joins);
    }

    /** Adds the other's rows that this one does not hold yet (a row is held once), and its pending operations. */
    @Override
    public void append(DataObject other) {
        if (other == null) {
            return;
        }
        WritableDataObject w = (WritableDataObject) other;
        for (Map.Entry<String, List<Row>> entry : w.tables.entrySet()) {
            for (Row row : entry.getValue()) {
                if (find(row) == null) {
                    table(entry.getKey()).add(row);
                }
            }
        }
        operations.addAll(w.operations);
        joins.addAll(w.joins);
    }

    @Override
    public void sortRows(String tableName, SortColumn[] sortColumns) {
        Comparator<Row> order = null;
        for (SortColumn sort : sortColumns) {
            Comparator<Row> next = (a, b) -> compare(a.get(sort.getColumnName()), b.get(sort.getColumnName()));
            if (!sort.isAscending()) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        if (order != null) {
            rows(tableName).sort(order);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    @Override
    public Object clone() {
        WritableDataObject copy = new WritableDataObject();
        Map<Row, Row> copies = new java.util.IdentityHashMap<>();
        for (Map.Entry<String, List<Row>> entry : tables.entrySet()) {
            List<Row> list = new ArrayList<>();
            for (Row row : entry.getValue()) {
                Row c = (Row) row.clone();
                copies.put(row, c);
                list.add(c);
            }
            copy.tables.put(entry.getKey(), list);
        }
        for (ActionInfo info : operations) {
            Row c = copies.get(info.getValue());
            copy.operations.add(new ActionInfo(info.getOperation(), c == null ? (Row) info.getValue().clone() : c));
        }
        copy.joins.addAll(joins);
        return copy;
    }

    @Override
    public String toString() {
        return "DataObject" + tables;
    }
}

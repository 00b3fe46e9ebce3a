// Stand-in for the vendor persistence framework's DataObject: rows of several tables, with the operations made on them.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface DataObject extends Cloneable {
    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void updateBlindly(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    /** Sets the column in every row of the table. */
    void set(String tableName, String columnName, Object value) throws DataAccessException;

    Iterator getRows(String tableName) throws DataAccessException;

    Iterator getRows(String tableName, Criteria criteria) throws DataAccessException;

    /** The rows of a table that belong to the given row of another table. */
    Iterator getRows(String tableName, Row row) throws DataAccessException;

    Stream<Row> getRowsAsStream(String tableName) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName, Row row) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria, Join join) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    /** The values of a column over the rows of a table. */
    Iterator get(String tableName, String columnName) throws DataAccessException;

    /** A DataObject with the rows of a table that match the criteria. */
    DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException;

    int size(String tableName);

    boolean containsTable(String tableName);

    boolean isEmpty();

    List<String> getTableNames();

    List getOperations();

    void merge(DataObject other) throws DataAccessException;

    void append(DataObject other) throws DataAccessException;

    void sortRows(String tableName, SortColumn[] sortColumns) throws DataAccessException;

    /** Forgets the recorded operations, once they are written. */
    void clearOperations();

    Object clone();
}

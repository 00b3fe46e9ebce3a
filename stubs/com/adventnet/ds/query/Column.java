// Stand-in for the vendor persistence framework's Column: a table column, or a function or operation built on columns.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.io.Serializable;
import java.util.Objects;

public class Column implements Serializable, Cloneable {
    private String tableAlias;
    private String columnName;
    private String columnAlias;
    private boolean distinct;
    /** COUNT, MIN or a function made by createFunction, applied to {@link #args}. */
    private String function;
    private Object[] args;
    private Operation.operationType operation;
    private String dataType;

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, null);
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    /** A SQL function over the given arguments (columns or values); DUMMY_COL is its one value cast to the data type. */
    public static Column createFunction(String functionName, Object[] args) {
        Column column = new Column(null, functionName);
        column.function = functionName;
        column.args = args;
        return column;
    }

    /** An arithmetic operation: column (op) value. */
    public static Column createOperation(Operation.operationType operation, Column column, Object value) {
        Column result = new Column(column.tableAlias, column.columnName);
        result.operation = operation;
        result.args = new Object[] {column, value};
        return result;
    }

    private Column aggregate(String name) {
        Column column = new Column(tableAlias, columnName);
        column.function = name;
        column.args = new Object[] {this};
        return column;
    }

    public Column count() {
        return aggregate("COUNT");
    }

    public Column minimum() {
        return aggregate("MIN");
    }

    public Column distinct() {
        Column column = (Column) clone();
        column.distinct = true;
        return column;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public String getFunction() {
        return function;
    }

    public Object[] getArgs() {
        return args;
    }

    public Operation.operationType getOperation() {
        return operation;
    }

    /** True for a plain table column, whose value can be stored in a Row. */
    public boolean isPlainColumn() {
        return function == null && operation == null && !(this instanceof DerivedColumn);
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /** The alias the column is selected as; a plain column without one goes by its name. */
    public String getColumnAlias() {
        return columnAlias != null || function != null || operation != null || "*".equals(columnName) ? columnAlias : columnName;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    /** The SQL type the code expects of an expression; the database gives it its type, so it is not kept. */
    public void setType(int type) {
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /** The definition of the column in the table named by its table alias. */
    public ColumnDefinition getDefinition() {
        return MetaDataUtil.getColumnDefinition(tableAlias, columnName);
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Column)) {
            return false;
        }
        Column c = (Column) o;
        return eq(tableAlias, c.tableAlias) && eq(columnName, c.columnName) && eq(columnAlias, c.columnAlias)
                && Objects.equals(function, c.function) && operation == c.operation && distinct == c.distinct;
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableAlias == null ? null : tableAlias.toUpperCase(), columnName == null ? null : columnName.toUpperCase());
    }

    @Override
    public String toString() {
        String name = (tableAlias == null ? "" : tableAlias + ".") + columnName;
        if (function != null) {
            name = function + "(" + (args != null && args.length > 0 ? String.valueOf(args[0]) : "") + ")";
        }
        return distinct ? "DISTINCT " + name : name;
    }
}

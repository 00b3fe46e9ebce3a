// Stand-in for the vendor persistence framework's RelationalAPI on H2: connections, the thread's transaction, query objects as SQL.
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UnionQueryImpl;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;
import org.h2.jdbcx.JdbcConnectionPool;

public class RelationalAPI {
    private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
    private static RelationalAPI instance;
    private final JdbcConnectionPool pool;
    private final ThreadLocal<Connection> transaction = new ThreadLocal<>();
    private final ThreadLocal<Integer> depth = ThreadLocal.withInitial(() -> 0);

    private RelationalAPI(String url) {
        pool = JdbcConnectionPool.create(url, "sa", "");
        pool.setMaxConnections(64);
    }

    /** Opens the database at the given JDBC URL; the start calls this once before any query. */
    public static synchronized void initialize(String url) {
        if (instance != null) {
            instance.pool.dispose();
        }
        instance = new RelationalAPI(url);
    }

    public static synchronized RelationalAPI getInstance() {
        if (instance == null) {
            initialize(System.getProperty("db.url", "jdbc:h2:mem:servicedesk;DB_CLOSE_DELAY=-1"));
        }
        return instance;
    }

    /**
     * A connection: the thread's transaction connection while one is open (closing it then does nothing),
     * else a pooled connection in auto-commit mode that the caller closes.
     */
    public Connection getConnection() throws SQLException {
        Connection tx = transaction.get();
        if (tx == null) {
            return pool.getConnection();
        }
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> "close".equals(method.getName()) ? null : method.invoke(tx, args));
    }

    public boolean isInTransaction() {
        return transaction.get() != null;
    }

    /** Begins the thread's transaction; a nested begin joins the open one. */
    public void beginTransaction() throws SQLException {
        if (transaction.get() == null) {
            Connection con = pool.getConnection();
            con.setAutoCommit(false);
            transaction.set(con);
        }
        depth.set(depth.get() + 1);
    }

    public void commitTransaction() throws SQLException {
        Connection con = transaction.get();
        if (con == null) {
            return;
        }
        depth.set(depth.get() - 1);
        if (depth.get() > 0) {
            return;
        }
        try {
            con.commit();
        } finally {
            end(con);
        }
    }

    public void rollbackTransaction() throws SQLException {
        Connection con = transaction.get();
        if (con == null) {
            return;
        }
        try {
            con.rollback();
        } finally {
            end(con);
        }
    }

    /** The thread's transaction as a JTA UserTransaction, as the code's own transactions use it. */
    public UserTransaction getUserTransaction() {
        return new UserTransaction() {
            // A begin on a thread that already has a transaction joins it here and raises the
            // nesting depth, so only the matching outermost commit commits; JTA instead has begin
            // throw NotSupportedException when the thread already has a transaction and nested
            // transactions are not supported.
            @Override
            public void begin() throws SystemException {
                try {
                    beginTransaction();
                } catch (SQLException e) {
                    throw (SystemException) new SystemException(e.getMessage()).initCause(e);
                }
            }

            // With no transaction on the thread, this commit returns quietly, unlike JTA, which
            // throws IllegalStateException; a commit inside a joined begin only lowers the depth
            // and commits nothing.
            @Override
            public void commit() throws RollbackException {
                try {
                    commitTransaction();
                } catch (SQLException e) {
                    throw (RollbackException) new RollbackException(e.getMessage()).initCause(e);
                }
            }

            // With no transaction on the thread, this rollback returns quietly, unlike JTA, which
            // throws IllegalStateException; it also ends the whole transaction at once, whatever
            // the nesting depth.
            @Override
            public void rollback() throws SystemException {
                try {
                    rollbackTransaction();
                } catch (SQLException e) {
                    throw (SystemException) new SystemException(e.getMessage()).initCause(e);
                }
            }

            // This rolls back and ends the transaction at once, unlike JTA, where setRollbackOnly
            // only marks the transaction so that its one possible outcome is a rollback, and the
            // transaction stays open until then.
            @Override
            public void setRollbackOnly() throws SystemException {
                rollback();
            }

            // Only two states are reported here: active while the thread has a transaction, else
            // no transaction; the marked-rollback, committing and other JTA states are never
            // reported.
            @Override
            public int getStatus() {
                return isInTransaction() ? Status.STATUS_ACTIVE : Status.STATUS_NO_TRANSACTION;
            }

            // The timeout is ignored in this stub, unlike JTA, where it sets the timeout of
            // transactions begun afterwards on the thread.
            @Override
            public void setTransactionTimeout(int seconds) {
            }
        };
    }

    private void end(Connection con) throws SQLException {
        transaction.remove();
        depth.set(0);
        con.setAutoCommit(true);
        con.close();
    }

    /** Runs an INSERT, UPDATE, DELETE or DDL statement with its parameters; returns the changed row count. */
    public int executeUpdate(String sql, List<Object> params) throws SQLException {
        LOGGER.log(Level.FINER, "SQL: {0} {1}", new Object[] {sql, params});
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            setParameters(ps, params);
            return ps.executeUpdate();
        }
    }

    public static void setParameters(PreparedStatement ps, List<Object> params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);
            if (value instanceof Character) {
                value = String.valueOf(value);
            }
            ps.setObject(i + 1, value);
        }
    }

    /** The query as SQL text that runs as it is, its values written as literals. */
    public String getSelectSQL(Query query) {
        return toSQL(query, null);
    }

    /** The SQL of a query; values are added to params, or written as literals when params is null. */
    public String toSQL(Query query, List<Object> params) {
        StringBuilder sql = new StringBuilder();
        if (query instanceof UnionQueryImpl) {
            UnionQueryImpl union = (UnionQueryImpl) query;
            sql.append(toSQL(union.getLeftQuery(), params)).append(union.isRetainDuplicateRows() ? " UNION ALL " : " UNION ")
                    .append(toSQL(union.getRightQuery(), params));
            appendOrderAndRange(sql, query, params, true);
            return sql.toString();
        }
        SelectQuery sq = (SelectQuery) query;
        List<Column> columns = sq.getSelectColumns();
        boolean distinct = false;
        for (Column column : columns) {
            distinct |= column.isDistinct() && column.isPlainColumn();
        }
        sql.append(distinct ? "SELECT DISTINCT " : "SELECT ");
        StringJoiner select = new StringJoiner(", ");
        for (Column column : columns) {
            String expression = column(column, params);
            if (column.getColumnAlias() != null && !"*".equals(column.getColumnName()) && !column.getColumnAlias().equals(column.getColumnName())) {
                expression += " AS " + name(column.getColumnAlias());
            }
            select.add(expression);
        }
        sql.append(columns.isEmpty() ? "*" : select.toString());
        sql.append(" FROM ").append(from(sq, params));
        if (sq.getCriteria() != null) {
            sql.append(" WHERE ").append(criteria(sq.getCriteria(), params));
        }
        if (sq.getGroupByClause() != null) {
            StringJoiner group = new StringJoiner(", ");
            for (Column column : sq.getGroupByClause().getGroupByColumns()) {
                group.add(column(column, params));
            }
            sql.append(" GROUP BY ").append(group);
        }
        appendOrderAndRange(sql, query, params, false);
        return sql.toString();
    }

    private String from(SelectQuery sq, List<Object> params) {
        StringBuilder from = new StringBuilder();
        com.adventnet.ds.query.Table base = sq.getTableList().get(0);
        from.append(table(base.getTableName(), base.getTableAlias()));
        for (Join join : sq.getJoins()) {
            from.append(join.getJoinType() == Join.LEFT_JOIN ? " LEFT OUTER JOIN " : " INNER JOIN ")
                    .append(table(join.getReferencedTableName(), join.getReferencedTableAlias())).append(" ON ");
            if (join.getCriteria() != null) {
                from.append(criteria(join.getCriteria(), params));
            } else {
                StringJoiner on = new StringJoiner(" AND ");
                for (int i = 0; i < join.getNumberOfColumns(); i++) {
                    on.add(name(join.getBaseTableAlias()) + "." + name(join.getBaseTableColumn(i)) + " = "
                            + name(join.getReferencedTableAlias()) + "." + name(join.getReferencedTableColumn(i)));
                }
                from.append(on);
            }
        }
        return from.toString();
    }

    private void appendOrderAndRange(StringBuilder sql, Query query, List<Object> params, boolean byAlias) {
        if (!query.getSortColumns().isEmpty()) {
            StringJoiner order = new StringJoiner(", ");
            for (SortColumn sort : query.getSortColumns()) {
                Column column = sort.getColumn();
                String expression = byAlias ? (column.getColumnAlias() != null ? name(column.getColumnAlias()) : name(column.getColumnName()))
                        : column(column, params);
                order.add(expression + (sort.isAscending() ? " ASC" : " DESC"));
            }
            sql.append(" ORDER BY ").append(order);
        }
        Range range = query.getRange();
        if (range != null) {
            if (range.getOffset() > 0) {
                sql.append(" OFFSET ").append(range.getOffset()).append(" ROWS");
            }
            if (range.getNumberOfObjects() >= 0) {
                sql.append(" FETCH FIRST ").append(range.getNumberOfObjects()).append(" ROWS ONLY");
            }
        }
    }

    public static String name(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private static String table(String name, String alias) {
        return alias == null || alias.equalsIgnoreCase(name) ? name(name) : name(name) + " " + name(alias);
    }

    /** The SQL expression of a column, function, operation or sub-query. */
    public String column(Column column, List<Object> params) {
        if (column instanceof DerivedColumn) {
            return "(" + toSQL(((DerivedColumn) column).getSubQuery(), params) + ")";
        }
        if (column.getOperation() != null) {
            Object[] args = column.getArgs();
            return "(" + column((Column) args[0], params) + " " + column.getOperation().symbol + " " + value(args[1], params) + ")";
        }
        String function = column.getFunction();
        if (function != null) {
            StringJoiner args = new StringJoiner(", ");
            for (Object arg : column.getArgs()) {
                args.add(arg instanceof Column ? column((Column) arg, params) : value(arg, params));
            }
            if ("DUMMY_COL".equals(function)) {
                return "CAST(" + args + " AS " + (column.getDataType() == null ? "VARCHAR" : column.getDataType()) + ")";
            }
            boolean inner = column.getArgs().length == 1 && column.getArgs()[0] instanceof Column && ((Column) column.getArgs()[0]).isDistinct();
            return function + "(" + (inner ? "DISTINCT " : "") + args + ")";
        }
        if ("*".equals(column.getColumnName())) {
            return column.getTableAlias() == null ? "*" : name(column.getTableAlias()) + ".*";
        }
        return column.getTableAlias() == null ? name(column.getColumnName()) : name(column.getTableAlias()) + "." + name(column.getColumnName());
    }

    private String value(Object value, List<Object> params) {
        if (value instanceof Column) {
            return column((Column) value, params);
        }
        if (params != null) {
            params.add(value instanceof Enum ? ((Enum<?>) value).name() : value);
            return "?";
        }
        return literal(value);
    }

    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "TRUE" : "FALSE";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Timestamp) {
            return "TIMESTAMP '" + value + "'";
        }
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /** The SQL condition of a criteria. */
    public String criteria(Criteria criteria, List<Object> params) {
        if (criteria.getOperator() != null) {
            return "(" + criteria(criteria.getLeftCriteria(), params) + " " + criteria.getOperator() + " "
                    + criteria(criteria.getRightCriteria(), params) + ")";
        }
        Object value = criteria.getValue();
        int comparator = criteria.getComparator();
        boolean lower = !criteria.isCaseSensitive();
        String column = column(criteria.getColumn(), params);
        if (lower) {
            column = "LOWER(CAST(" + column + " AS VARCHAR))";
        }
        if (value instanceof DerivedColumn) {
            boolean not = comparator == QueryConstants.NOT_EQUAL || comparator == QueryConstants.NOT_IN;
            return column + (not ? " NOT IN " : " IN ") + column((Column) value, params);
        }
        List<Object> values = Criteria.asList(value);
        switch (comparator) {
            case QueryConstants.EQUAL:
            case QueryConstants.IN:
            case QueryConstants.NOT_EQUAL:
            case QueryConstants.NOT_IN:
                boolean not = comparator == QueryConstants.NOT_EQUAL || comparator == QueryConstants.NOT_IN;
                if (values != null) {
                    if (values.isEmpty()) {
                        return not ? "1=1" : "1=0";
                    }
                    StringJoiner in = new StringJoiner(", ", column + (not ? " NOT IN (" : " IN ("), ")");
                    for (Object v : values) {
                        in.add(lowered(v, params, lower));
                    }
                    return in.toString();
                }
                if (value == null) {
                    return column + (not ? " IS NOT NULL" : " IS NULL");
                }
                String cmp = column + (not ? " <> " : " = ") + lowered(value, params, lower);
                return not ? "(" + cmp + " OR " + column + " IS NULL)" : cmp;
            case QueryConstants.LIKE:
            case QueryConstants.STARTS_WITH:
            case QueryConstants.ENDS_WITH:
            case QueryConstants.CONTAINS:
            case QueryConstants.PREFIX:
                return column + " LIKE " + lowered(criteria.likePattern(), params, lower) + " ESCAPE '\\'";
            case QueryConstants.NOT_LIKE:
            case QueryConstants.NOT_CONTAINS:
                return "(" + column + " NOT LIKE " + lowered(criteria.likePattern(), params, lower) + " ESCAPE '\\' OR " + column + " IS NULL)";
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN:
                return column + (comparator == QueryConstants.NOT_BETWEEN ? " NOT BETWEEN " : " BETWEEN ")
                        + value(values.get(0), params) + " AND " + value(values.get(1), params);
            case QueryConstants.GREATER_EQUAL:
                return column + " >= " + lowered(value, params, lower);
            case QueryConstants.GREATER_THAN:
                return column + " > " + lowered(value, params, lower);
            case QueryConstants.LESS_EQUAL:
                return column + " <= " + lowered(value, params, lower);
            case QueryConstants.LESS_THAN:
                return column + " < " + lowered(value, params, lower);
            default:
                throw new IllegalArgumentException("Unknown comparator " + comparator + " in " + criteria);
        }
    }

    private String lowered(Object value, List<Object> params, boolean lower) {
        if (lower && !(value instanceof Column)) {
            return value(value == null ? null : String.valueOf(value).toLowerCase(), params);
        }
        return value(value, params);
    }
}

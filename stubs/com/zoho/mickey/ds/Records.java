// Stand-in for a record store's query entry: runs a select query on the database and gives its rows as records.
package com.zoho.mickey.ds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Query;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collector;
import java.util.stream.Stream;

/**
 * Asks RelationalAPI for the query's SQL, runs it and copies every row into a Record keyed by
 * column label. Each call to stream or collect runs the query again, and type ignores its
 * argument. Any failure becomes an IllegalStateException that names the SQL.
 */
public class Records {

    public static RecordQuery query(Query query) {
        return new RecordQuery(query);
    }

    /** A query whose rows are read when they are asked for. */
    public static class RecordQuery {

        private final Query query;

        RecordQuery(Query query) {
            this.query = query;
        }

        public RecordQuery type(Record.Type type) {
            return this;
        }

        public Stream<Record> stream() {
            return read().stream();
        }

        public <R> R collect(Collector<Record, ?, R> collector) {
            return read().stream().collect(collector);
        }

        private List<Record> read() {
            RelationalAPI api = RelationalAPI.getInstance();
            List<Object> params = new ArrayList<>();
            String sql = api.toSQL(query, params);
            List<Record> records = new ArrayList<>();
            try {
                Connection connection = api.getConnection();
                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    RelationalAPI.setParameters(ps, params);
                    try (ResultSet rs = ps.executeQuery()) {
                        ResultSetMetaData meta = rs.getMetaData();
                        while (rs.next()) {
                            Map<String, Object> values = new HashMap<>();
                            for (int i = 1; i <= meta.getColumnCount(); i++) {
                                values.put(meta.getColumnLabel(i), rs.getObject(i));
                            }
                            records.add(new Record(values));
                        }
                    }
                } finally {
                    if (!api.isInTransaction()) {
                        connection.close();
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("The query " + sql + " failed", e);
            }
            return records;
        }
    }
}

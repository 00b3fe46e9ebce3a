// Stand-in for the vendor persistence framework's UpdateQuery.
package com.adventnet.ds.query;

import java.util.List;
import java.util.Map;

public interface UpdateQuery {
    String getTableName();

    /** The new value of a column: a value, or a Column expression. */
    void setUpdateColumn(String columnName, Object value);

    Map<String, Object> getUpdateColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    List<Join> getJoins();
}

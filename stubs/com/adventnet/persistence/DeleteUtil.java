// Stand-in for the vendor persistence framework's DeleteUtil: deletes the rows of a table that match a criteria.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

public class DeleteUtil {
    public static int executeDelete(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.delete(tableName, criteria);
    }
}

/*
 * Passes each read and write straight to the static DataAccess calls, so callers hold one shared
 * instance from getInstance instead of using the static API. A typical change reads a DataObject
 * with get, records rows on it with addRow or updateRow, then hands it to add or update to write
 * them. update(UpdateQuery) and delete(Criteria) instead act on the matching rows directly and
 * return an int from DataAccess.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The application's way to the persistence layer: reads into DataObjects and writes their recorded
 * operations.
 */
public class DataAccessUtil {

    private static DataAccessUtil dataAccessUtil = null;

    /**
     * Synchronized lazy creation keeps a single instance even when several threads ask for it
     * first.
     */
    public static synchronized DataAccessUtil getInstance() {
        if (dataAccessUtil == null) {
            dataAccessUtil = new DataAccessUtil();
        }
        return dataAccessUtil;
    }

    public DataObject constructDataObject() {
        return DataAccess.constructDataObject();
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    public DataObject get(String tableName, Row condition) throws DataAccessException {
        return DataAccess.get(tableName, condition);
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccess.add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    public int update(UpdateQuery query) throws DataAccessException {
        return DataAccess.update(query);
    }

    public int delete(Criteria criteria) throws DataAccessException {
        return DataAccess.delete(criteria);
    }
}

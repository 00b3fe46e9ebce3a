/*
 * Gathers the server's shared services behind one instance: DataAccess reads and writes, the
 * RelationalAPI transaction, the Scheduler and the text bundles. Every locale lookup answers
 * DEFAULT_LOCALE, so getResourceBundle(request) always loads the bundle for that locale.
 * getTaskClassName combines the get read with TaskEngine_Task to name a template's task class.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import java.util.Locale;
import java.util.ResourceBundle;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.UserTransaction;

/**
 * Shared resources of the server: the persistence calls, the user transaction and the texts (i18n).
 */
public class ResourcesUtil {

    /** The one language of the texts: no localization licence is held, so every user reads this one. */
    static final Locale DEFAULT_LOCALE = Locale.US;

    private static ResourcesUtil resourcesUtil = null;

    public static synchronized ResourcesUtil getInstance() {
        if (resourcesUtil == null) {
            resourcesUtil = new ResourcesUtil();
        }
        return resourcesUtil;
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

    /**
     * A standard JTA UserTransaction, on which begin, commit and rollback bracket a unit of work.
     */
    public UserTransaction getUserTransaction() {
        return RelationalAPI.getInstance().getUserTransaction();
    }

    /** False: localization needs a licence, and none is held. */
    public boolean isLocalizationSupported() {
        return false;
    }

    /**
     * Every getLocale overload returns DEFAULT_LOCALE without looking at its argument, so a null
     * user id or request is accepted.
     */
    public Locale getLocale(Long userId) {
        return DEFAULT_LOCALE;
    }

    public Locale getLocale(HttpServletRequest request) {
        return DEFAULT_LOCALE;
    }

    /** The locale for texts to the user; without localization it is the default one whatever the call's locale. */
    public Locale getLocale(Long userId, Locale callLocale) {
        return DEFAULT_LOCALE;
    }

    public ResourceBundle getResourceBundle(HttpServletRequest request) {
        return getResourceBundle(getLocale(request));
    }

    /** The texts of src/main/resources/i18n/ServiceDesk.properties. */
    public ResourceBundle getResourceBundle(Locale locale) {
        // ResourceBundle.getBundle looks for the base name i18n.ServiceDesk on the class path. It
        // falls back from the exact locale to less specific ones and then the base file, and
        // throws MissingResourceException when none exists.
        return ResourceBundle.getBundle("i18n.ServiceDesk", locale);
    }

    /** The scheduler. */
    public Scheduler getTaskEngine() {
        return Scheduler.getInstance();
    }

    /** The task class bound to the template (TaskEngine_Task.CLASS_NAME), or null. */
    public String getTaskClassName(String templateName) throws DataAccessException {
        // getFirstRow gives the first matching task; the null check covers a template with no task
        // row.
        Row task = get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), templateName, 0)).getFirstRow("TaskEngine_Task");
        return task == null ? null : (String) task.get("CLASS_NAME");
    }
}

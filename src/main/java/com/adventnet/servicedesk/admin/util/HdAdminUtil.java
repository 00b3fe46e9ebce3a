/*
 * Lets admin screens add, edit, list and delete simple lookup records such as stages, modes,
 * levels and closure codes. It also re-points dependent records when a status, category or
 * subcategory changes. The lookup methods all rely on getConfModelDetails, which maps a screen key
 * (forwardTo) to the table, id column, name and description columns and resource key, so one code
 * path serves every lookup table. Writes go through the ResourcesUtil held by the singleton, and
 * each add, edit and successful delete also records a system log entry through ServiceDeskUtil.
 * Callers obtain the one instance through getInstance.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class HdAdminUtil extends AdminUtil
{

    /**
     * Lazily created single instance; getInstance is synchronized so concurrent first calls build
     * only one.
     */
    private static HdAdminUtil util = null;
    private static Logger logger = Logger.getLogger(HdAdminUtil.class.getName());

    /**
     * Creates the instance on the first call. If ResourcesUtil.getInstance fails in the
     * constructor, the exception propagates and util stays null, so a later call tries again.
     */
    public static synchronized HdAdminUtil getInstance()  throws Exception
    {
        if(util == null)
        {
            util = new HdAdminUtil();
        }
        return util;
    }

    /**
     * Persistence helper used to construct, add, update and delete records; it is set once in the
     * constructor.
     */
    private ResourcesUtil rUtil = null;

    private HdAdminUtil() throws Exception{
        rUtil = ResourcesUtil.getInstance();
    }
    
    /**
     * Reads the NAME and DESCRIPTION request parameters and delegates; a missing parameter arrives
     * as null.
     */
    public DataObject addAdminConfiguration(String forwardTo, HttpServletRequest request)throws Exception
    {
        String name = request.getParameter("NAME");
        String description = request.getParameter("DESCRIPTION");
        return this.addAdminConfiguration(forwardTo, name, description);
    }
    
    /**
     * Builds a new row in the table mapped to forwardTo, filling the name and description columns
     * named by the mapping. It persists the row and returns the DataObject that rUtil.add gives
     * back. An unknown forwardTo yields a null mapping, which throws a NullPointerException before
     * anything is written. The log entry is written only after the add succeeds.
     */
    public DataObject addAdminConfiguration(String forwardTo, String name, String description)throws Exception
    {
        DataObject confDO = rUtil.constructDataObject();
        HashMap details = getConfModelDetails();
        String[] detailsArray = (String[]) details.get(forwardTo);
        String tableName = detailsArray[0];
        Row confRow = new Row(tableName);
        confRow.set(detailsArray[2], name);
        confRow.set(detailsArray[3], description);
        confDO.addRow(confRow);
        confDO = rUtil.add(confDO);
        //Populating system logs for add
        ServiceDeskUtil sUtil = ServiceDeskUtil.getInstance();
        // The module name is "IT " plus the raw key, e.g. "IT mode"; the bulk delete path
        // upper-cases the key instead.
        String moduleName = "IT "+forwardTo;
        String logDetails = "Name: \""+name+"\", Description: \""+description+"\"";
        sUtil.populateSystemLog("Admin",moduleName,logDetails,"",2, 1);
        return confDO;
    }
    
    /**
     * Also reads ISDELETED, so the edit form can restore or retire a record in the same save.
     */
    public DataObject updateAdminConfiguration(String forwardTo, String commonId,  HttpServletRequest request)throws Exception
    {
        String name = request.getParameter("NAME");
        String description = request.getParameter("DESCRIPTION");
        String isDeleted = request.getParameter("ISDELETED");
        return this.updateAdminConfiguration(forwardTo, commonId, name, description, isDeleted);
    }
    
    public DataObject updateAdminConfiguration(String forwardTo, String commonId,  String name, String description, String isDeleted)throws Exception
    {
        // commonId must be a decimal number; otherwise a NumberFormatException is thrown before
        // any query runs.
        Long itemId = new Long(commonId);
        HashMap details = getConfModelDetails();
        String[] detailsArray = (String[]) details.get(forwardTo);
        String tableName = detailsArray[0];
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName,"*"));
        Column critColumn = Column.getColumn(tableName, detailsArray[1]);
        sql.setCriteria(new Criteria(critColumn,itemId,0));
        DataObject confDO = DataAccessUtil.getInstance().get(sql);
        Row confRow = confDO.getRow(tableName);
        // If no row exists for the id, it was removed in the meantime, and callers get an
        // exception whose message is ALREADY_DELETED.
        if(confRow == null)
        {
            throw new Exception("ALREADY_DELETED");
        }
        confRow.set(detailsArray[2], name);
        confRow.set(detailsArray[3], description);
        // new Boolean(String) is true only for "true" in any letter case, so null or any other
        // text stores false.
        confRow.set("ISDELETED", new Boolean(isDeleted));
        confDO.updateRow(confRow);
        confDO=rUtil.update(confDO);
        //Populating system logs for edit
        ServiceDeskUtil sUtil = ServiceDeskUtil.getInstance();
        String moduleName = "IT "+forwardTo;
        String logDetails = "Name: \""+name+"\", Description: \""+description+"\", Id: \""+itemId+"\", IsDeleted: \""+isDeleted+"\"";
        sUtil.populateSystemLog("Admin",moduleName,logDetails,"",2, 2);
        return confDO;
    }
    
    /**
     * Returns the form values for the add/edit page. With an id, it loads the row and fills NAME,
     * DESCRIPTION, ISDELETED, a DISPLAY title and DISPLAYNAME. With a null id, it returns empty
     * defaults with ISDELETED false and no DISPLAYNAME key. Example: forwardTo "level" with id "4"
     * reads LEVELNAME and LEVELDESCRIPTION from the LevelDefinition row whose LEVELID is 4.
     */
    public HashMap editAdminConfiguration(String forwardTo, String commonId, SDResourceBundle bundle)throws Exception
    {
        HashMap map = new HashMap();
        HashMap details = getConfModelDetails();
        String[] detailsArray = (String[]) details.get(forwardTo);
        String tableName = detailsArray[0];
        String colName = detailsArray[1];
        String displayName = detailsArray[4];
        if(commonId != null)
        {             //For Edit case
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
            sql.addSelectColumn(Column.getColumn(tableName,"*"));
             // The id string is parsed to a Long, so a non-numeric id throws a
             // NumberFormatException.
             sql.setCriteria(new Criteria(Column.getColumn(tableName, colName), new Long(new Long(commonId).longValue()), 0));
             DataObject commonDO = DataAccessUtil.getInstance().get(sql);

            String operation = bundle.getString("sdp.common.update");
            String name = (String)commonDO.getFirstValue(tableName, detailsArray[2]);
            map.put("NAME", name);
            map.put("DESCRIPTION", commonDO.getFirstValue(tableName, detailsArray[3]));
            map.put("ISDELETED", commonDO.getFirstValue(tableName, "ISDELETED"));
            map.put("DISPLAY", operation+" - "+name);
            map.put("DISPLAYNAME", bundle.getString(displayName));
        }
        else
        {  //for add case
            String operation = bundle.getString("sdp.common.add");
            map.put("NAME", "");
            map.put("DESCRIPTION", "");
            map.put("ISDELETED", new Boolean(false));
            map.put("DISPLAY", operation+" - "+bundle.getString(displayName));
        }
        return map;
    }
    
    /**
     * Deletes each id in turn and skips protected ids. When a delete raises a DataAccessException,
     * it falls back to setting ISDELETED true. Ids are handled one by one, so a fallback does not
     * stop the rest. Other exceptions, such as a non-numeric id, end the loop and leave later ids
     * untouched.
     */
    public void deleteBulkAdminConfiguration(String[] itemIds, String forwardTo) throws Exception
    {
        HashMap details = getConfModelDetails();
        String[] detailsArray = (String[]) details.get(forwardTo);
        String tableName = detailsArray[0];
        String colName = detailsArray[1];
        String displayName = detailsArray[4];
        Criteria crit;
        ArrayList defList = getNotToDeleteList(forwardTo);
        for(int i=0; i<itemIds.length; i++)
        {
            try{
            // Protected ids are compared as strings, so an id must match the Long.toString form:
            // "7" matches but "07" does not.
            if(defList.contains(itemIds[i]))
                    continue;
                crit = new Criteria(Column.getColumn(tableName, colName), new Long(itemIds[i]), 0);
                rUtil.delete(crit);
                //Populating system logs for delete
                ServiceDeskUtil sUtil = ServiceDeskUtil.getInstance();
                String moduleName = "IT "+forwardTo.toUpperCase();
                String logDetails = "Id: \""+itemIds[i]+"\"";
                // Logged only when the delete succeeds; the ISDELETED fallback writes no log
                // entry.
                sUtil.populateSystemLog("Admin",moduleName,logDetails,"",2, 3);
            }
            catch (DataAccessException e)
            {
                // Rows that cannot be deleted are marked as deleted instead
                UpdateQueryImpl uql = new UpdateQueryImpl(tableName);
                // The fallback uses the same id criteria as the delete, so it marks exactly the
                // row that could not be removed.
                Criteria cri = new Criteria(Column.getColumn(tableName, colName), new Long(itemIds[i]), 0);
                uql.setCriteria(cri);
                uql.setUpdateColumn("ISDELETED", new Boolean(true));
                rUtil.update(uql);
            }
        }
    }

    /**
     * Stores the list-view model under the name plus "Model", so "stage" becomes the attribute
     * "stageModel", and sets its range. View options are set even when no model is found.
     */
    public void setCVToRequest(String modelName, HttpServletRequest request) throws Exception
    {
        CVTableModelImpl model = null;

        model = (CVTableModelImpl) HdAdminSelectQueryUtil.getInstance().getCVModel(modelName);
        modelName += "Model";
        if (model != null)
        {
            request.setAttribute(modelName, model);
            this.setListViewRange(request, model);
        }
        this.setViewOptionsList(request);
    }
    
    /**
     * Maps each key to its table metadata and is rebuilt on every call. Each array holds, in
     * order: table name, id column, name column, description column and the resource key of the
     * display name. Keys are case sensitive, so "requestType" and "requestclosurecode" must be
     * passed exactly as written.
     */
    public HashMap getConfModelDetails(){
        HashMap confModelDetails = new HashMap();
        //Stage
        confModelDetails.put("stage",new String[]{"StageDefinition", "STAGEID", "NAME", "DESCRIPTION", "sdp.change.stages"});
        //Service
        confModelDetails.put("service",new String[]{"ServiceDefinition", "SERVICEID", "NAME", "DESCRIPTION", "sdp.itil.common.serviceaffected"});
        //Impact
        confModelDetails.put("impact",new String[]{"ImpactDefinition", "IMPACTID", "NAME", "DESCRIPTION", "sdp.problem.impact"});
        //Urgency
        confModelDetails.put("urgency",new String[]{"UrgencyDefinition", "URGENCYID", "NAME", "DESCRIPTION", "sdp.itil.common.urgency"});
        //Request type
        confModelDetails.put("requestType",new String[]{"RequestTypeDefinition", "REQUESTTYPEID", "NAME", "DESCRIPTION", "sdp.requests.common.requesttype"});
        //Leave Type
        confModelDetails.put("leaveType",new String[]{"LeaveTypeDefinition", "LEAVETYPEID", "NAME", "DESCRIPTION", "sdp.common.leavetype"});
        //Mode
        confModelDetails.put("mode",new String[]{"ModeDefinition", "MODEID", "MODENAME", "MODEDESCRIPTION", "sdp.admin.leftpanel.helpdesk.mode"});
        //Level
        confModelDetails.put("level",new String[]{"LevelDefinition", "LEVELID", "LEVELNAME", "LEVELDESCRIPTION", "sdp.admin.leftpanel.helpdesk.level"});
        //Request ClosureCode
        confModelDetails.put("requestclosurecode",new String[]{"RequestClosureCode", "CLOSURECODEID", "NAME", "DESCRIPTION", "sdp.request.closurecode"});
        // work log
        confModelDetails.put("worklogType",new String[]{"WorkLogTypeDefinition", "WORKLOGTYPEID", "NAME", "DESCRIPTION", "sdp.requests.common.worklogtype"});
         return confModelDetails;
    }

    /**
     * Returns, as strings, the ids that bulk delete must skip. For "stage" these are the ids of
     * the Completed, Requested and Rejected stages; for any other key the list is empty.
     */
    private ArrayList getNotToDeleteList(String forwardTo) throws Exception{
        ArrayList array = new ArrayList();
        if("stage".equals(forwardTo)){

            array.add(SDUtil.getInstance().getStageID("Completed").toString());
            array.add(SDUtil.getInstance().getStageID("Requested").toString());
            array.add(SDUtil.getInstance().getStageID("Rejected").toString());

        }
        return array;
    }
    
    /**
     * Moves rows in SWorkOrderStates and RequestTemplate_Fields that point at a deleted status
     * onto the Open status. The two lists are read by index, so a table and its column must be
     * added at the same position.
     */
    public void updateDefaultStatusForDeletedStatus(Long deletedStatusID)
    {
        ArrayList<String> dependentTables = new ArrayList<String>();
        ArrayList<String> dependentColumns = new ArrayList<String>();
        dependentTables.add("SWorkOrderStates");
        dependentTables.add("RequestTemplate_Fields");
        dependentColumns.add("STATUSID");
        dependentColumns.add("STATUSID");
        Criteria criteria = null;
        UpdateQuery updateQuery = null;
        try {
            for(int i = 0;i<dependentTables.size();i++){
                criteria = new Criteria(Column.getColumn(dependentTables.get(i), dependentColumns.get(i)), new Long(deletedStatusID.longValue()), 0);
                updateQuery = new UpdateQueryImpl(dependentTables.get(i));
                updateQuery.setCriteria(criteria);
                // The Open status id is looked up again on each pass through the loop.
                updateQuery.setUpdateColumn(dependentColumns.get(i), HdServiceDeskUtil.getInstance().getStatusID("Open").longValue());
                ResourcesUtil.getInstance().update(updateQuery);
            }                
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while setting null for statusID.", e);
            e.printStackTrace();
        }
    }
    /**
     * Returns the CATEGORYID of the first SubCategoryDefinition row with the given SUBCATEGORYID,
     * or null when no such row exists. Of the selected columns, only CATEGORYID is read.
     */
    private Long getRootCategory(Long subCategoryId)throws Exception
    {
         Long catId = null;
         SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
         sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "CATEGORYID"));
         sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
         sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
         sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "DESCRIPTION"));
         Criteria cri = new Criteria(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"), subCategoryId, 0);
         sql.setCriteria(cri);
         DataObject dObject = DataAccessUtil.getInstance().get(sql);
         if(dObject.containsTable("SubCategoryDefinition"))
         {
              Iterator it = dObject.getRows("SubCategoryDefinition");
              Row subCategoryRow = null;
              if (it.hasNext())
              {
                   subCategoryRow = (Row) it.next();
                   catId = (Long) subCategoryRow.get("CATEGORYID");
                    
              }
         }
         return catId ;
    }
    /**
     * In each of the four tables, rows for itemId that use the old subcategory are moved to the
     * new one. CATEGORYID is set to the new subcategory's parent so the pair stays consistent. If
     * the new subcategory has no row, categoryId is null and that null is the value set.
     */
    public void updateNewSubCategory(Long oldSubCategoryId, Long newSubCategoryId,Long itemId)throws Exception
    {
        Long categoryId = getRootCategory(newSubCategoryId);
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("WorkOrderStates");
        tableNames.add("SWorkOrderStates");
        tableNames.add("Problem");
        tableNames.add("ChangeDetails");
        
        for (int i = 0; i < tableNames.size(); i++)
        {
            String tableName = tableNames.get(i);
            UpdateQueryImpl updateQuery = new UpdateQueryImpl(tableName);
            Criteria cri = new Criteria(Column.getColumn(tableName, "SUBCATEGORYID"), oldSubCategoryId, 0);
            Criteria itemCrit = new Criteria(Column.getColumn(tableName, "ITEMID"), itemId, 0);
            cri=cri.and(itemCrit);
            updateQuery.setCriteria(cri);
            updateQuery.setUpdateColumn("SUBCATEGORYID", new Long(newSubCategoryId.longValue()));
            updateQuery.setUpdateColumn("CATEGORYID", categoryId);
            ResourcesUtil.getInstance().update(updateQuery);
        }
    }
    /**
     * In each of the four tables, rows in the old category whose SUBCATEGORYID equals
     * subCategoryId get the new CATEGORYID. SUBCATEGORYID itself is left unchanged, and unlike
     * updateNewSubCategory no item filter is applied.
     */
    public void updateNewCategory(Long oldCategoryId, Long newCategoryId,Long subCategoryId)throws Exception
    {
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("WorkOrderStates");
        tableNames.add("SWorkOrderStates");
        tableNames.add("Problem");
        tableNames.add("ChangeDetails");
        
        for (int i = 0; i < tableNames.size(); i++)
        {
            String tableName = tableNames.get(i);
            UpdateQueryImpl updateQuery = new UpdateQueryImpl(tableName);
            Criteria cri = new Criteria(Column.getColumn(tableName, "CATEGORYID"), oldCategoryId, 0);
            Criteria subCategoryCrit = new Criteria(Column.getColumn(tableName, "SUBCATEGORYID"), subCategoryId, 0);
            cri=cri.and(subCategoryCrit);
            updateQuery.setCriteria(cri);
            updateQuery.setUpdateColumn("CATEGORYID", new Long(newCategoryId.longValue()));
            ResourcesUtil.getInstance().update(updateQuery);
        }
        
    }
}

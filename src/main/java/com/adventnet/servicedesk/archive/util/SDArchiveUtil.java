/*
 * Runs the scheduled clean-up of service requests in two phases. When enabled, it first deletes
 * requests that match the deletion rules, from the active tables and then from the archive tables.
 * It then moves requests that match the archive rules out of the active tables. The single shared
 * instance is built lazily by the nested holder, which reads the batch size and hour budget from
 * global configuration; runWorkOrderArchive must fill tablesList and emailFilterDataObj before the
 * helpers that read them are called. Archiving follows SDPArchive.xml: archiveTable elements
 * describe copies into archive tables and RemoveActiveData elements describe deletes. Each batch
 * is copied, written to HTML files, counted down in CMDB and deleted inside one transaction call.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RegExUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SDArchiveUtil 
{
 /**
  * Shared by every instance and by the holder's static block, which logs through it before any
  * instance exists.
  */
 public static  Logger logger = Logger.getLogger(SDArchiveUtil.class.getName());
 /**
  * Number of requests per archive transaction and per ID segment in moveDataToArchiveTables. It
  * defaults to 100, and setSegmentationMaxCount replaces it only with a positive configured value.
  */
 int segmentationMaxCount = 100;
 /**
  * Hour budget for a whole run, checked after each page or batch against one start time, so
  * deletion and archiving share it. Values above 12 are reset to 5, a negative value skips every
  * time check, and 0 stops each loop after its first page.
  */
 int archiveTimeLimitHrs = 5;
 /**
  * To/CC recipient rules of the current phase's exception type. runWorkOrderArchive reloads it
  * before each phase, and handleToCcException reads it without a null check, so it must be loaded
  * before that call.
  */
 private DataObject emailFilterDataObj = null;
 
 /**
  * Folders under the product's archive directory, set once by the holder. Each HTML file is
  * written as <folder>/<first>_<last>/<id>.html, with the group name taken from getDescFolder.
  */
 private String baseDirForDesc = null;
 private String baseDirForReso = null;
 private String baseDirForNotification = null;
 private String baseDirForConversation = null;
 private String baseDirForAttachment = null;
 
 /**
  * Names of every table in the metadata, refilled at the start of runWorkOrderArchive.
  * getIdArrayForCriteria returns null for any criteria table missing from this list, so until the
  * first run fills it every ID lookup finds nothing.
  */
 private ArrayList tablesList = new ArrayList();
    /**
     * Held in fields rather than locals so that the anonymous transaction in runWorkOrderArchive
     * can read them. subArray changes on each loop pass, so it could not be captured as an
     * effectively final local.
     */
    Document xmlDocument ;
    Long[] subArray ;
    private static final String COMMA = ",";
    private static final String DOT = ".";

 /**
  * Maps each archive image table to the module name written into MediaDetails.MODULE. A target
  * table's presence in this map is what triggers the image step after its INSERT.
  */
 private static Map<String, String> imageTableEntityMap = new HashMap<String, String>();
 /**
  * Rows per page when reading requests to delete or archive, and also the number of IDs grouped
  * into one folder by getDescFolder.
  */
 private static final int WO_GROUP_COUNT = 1000;

 static{
 	imageTableEntityMap.put("Arc_WorkOrderImages", "archive_request");
 	imageTableEntityMap.put("Arc_NotesImages", "archive_note");
 	imageTableEntityMap.put("Arc_TaskImages", "archive_task");
 	imageTableEntityMap.put("Arc_ChargesImages", "archive_worklog");
	imageTableEntityMap.put("Arc_CommentImages", "archive_task_comment");
    imageTableEntityMap.put("Arc_NotificationImages", "archive_notification");
 }
	
 /**
  * Protected so that a subclass can be supplied through the util-class lookup in ObjectHolder;
  * callers obtain the instance through getInstance.
  */
 protected SDArchiveUtil() throws Exception
 {
	 
 }
 
 /**
  * Holder whose static block runs on the first call to getInstance. The JVM's class-initialisation
  * rules make sure the instance and its settings are built once, lazily, even with concurrent
  * callers.
  */
 private static class ObjectHolder
 {
   public static SDArchiveUtil sdArchiveUtilObj = null;
   static
   {
		   try{
			ServiceDeskUtil.getInstance();
			// A util class registered under SD_ARCHIVE_Util takes precedence. The default class is
			// created only when that lookup yields null.
			sdArchiveUtilObj = (SDArchiveUtil) ServiceDeskUtil.getUtilClassInstance("SD_ARCHIVE_Util",null);
			if(sdArchiveUtilObj == null)
			{
				sdArchiveUtilObj = new SDArchiveUtil();
			}
			// Settings are read only here, so later changes to the GlobalConfig values do not
			// reach this instance.
			sdArchiveUtilObj.setSegmentationMaxCount();
			sdArchiveUtilObj.setArchiveTimeLimit();
			
			String rootDir = SDDataManager.getInstance().getRootDir() + "archive";
			sdArchiveUtilObj.baseDirForAttachment = rootDir+File.separator+"fileAttachments";
			sdArchiveUtilObj.baseDirForDesc = rootDir+File.separator+"arcDescription";
			sdArchiveUtilObj.baseDirForReso = rootDir+File.separator+"arcResolution";
			sdArchiveUtilObj.baseDirForNotification = rootDir+File.separator+"arcNotification";
		   }
		   catch(Exception e)
		   {
			   // On failure the field may stay null or be only partly set up, and getInstance then
			   // hands out that value as it is.
			   logger.log(Level.SEVERE,"Unable to instantiate class for SDArchiveConfigUtil:", e);
		   }
   }
 }
 
 /**
  * Returns the holder's instance. The first call triggers its construction and the loading of its
  * settings.
  */
 public static SDArchiveUtil getInstance() throws Exception
 {
	 return ObjectHolder.sdArchiveUtilObj;
 }
 
 /* Number of work orders allowed to archive for each segments
  * This is set from GlobalConfig 
 */
 private void setSegmentationMaxCount() throws Exception
 {
    try
	 {
	      // Reads the archive-category max-count row with a fresh query through ResourcesUtil. A
	      // missing row, a null value or a count of 0 or less keeps the default. A non-numeric
	      // value is caught and logged, and the default stays.
	      Criteria c = new Criteria(new Column("GlobalConfig", "CATEGORY"), SDArchiveConfigUtil.archiveCategory, 0);
	      Criteria c1=new Criteria(new Column("GlobalConfig", "PARAMETER"), SDArchiveConfigUtil.archiveMaxCountParameter, 0);
		  c = c.and(c1);
	      DataObject dataObj = ResourcesUtil.getInstance().get("GlobalConfig",c);  
	      if(!dataObj.isEmpty())
	      {
	    	  String valueStr = (String) dataObj.getValue("GlobalConfig", "PARAMVALUE", c);
	    	  logger.log(Level.FINE,"valueStr @ setSegmentationMaxCount() ==> {0}",valueStr);
	    	  if(valueStr != null)
		      {
	    	    // Example: a stored value of 250 makes each transaction and copy segment hold up
	    	    // to 250 requests; a stored value of 0 leaves 100.
	    	    int count = Integer.parseInt(valueStr);
	    	    if(count > 0)
	    	    {
	    	      segmentationMaxCount = count;
	    	    }
		      }
	      }
	  }
	  catch(Exception e)
	  {
		 logger.log(java.util.logging.Level.SEVERE,"Exception @ setSegmentationMaxCount()");
		 e.printStackTrace();
	  }  
    logger.log(java.util.logging.Level.INFO,"segmentationMaxCount Value after setSegmentationMaxCount() ==> {0}",segmentationMaxCount);
 }
 
 /**
  * Reads the archive time limit from the cached GlobalConfig data object instead of querying
  * again. Values above 12 fall back to 5. Negative values are kept and turn the time checks off. A
  * parse error leaves the default of 5 in place, because the exception is thrown before the
  * assignment.
  */
 private void setArchiveTimeLimit() throws Exception
 {
    try
	  {
       DataObject dataObj = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
	   if(!dataObj.isEmpty())
	   {
	    Criteria c = new Criteria(new Column("GlobalConfig", "CATEGORY"), SDArchiveConfigUtil.archiveCategory, 0);
	    Criteria c1=new Criteria(new Column("GlobalConfig", "PARAMETER"), SDArchiveConfigUtil.archiveTimeLimitParameter, 0);
	    c = c.and(c1);
	    Row row = dataObj.getRow("GlobalConfig", c);
	    if(row != null)
	    {
		    String valueStr = (String) row.get("PARAMVALUE");
		    logger.log(Level.FINE,"valueStr @ setArchiveTimeLimit() ==> {0}",valueStr);
		    if(valueStr != null)
		    {
		      // Example: 20 is first stored and then reset to 5 below, while -1 stays -1 and
		      // disables the hour budget.
		      archiveTimeLimitHrs = Integer.parseInt(valueStr);
		      if(archiveTimeLimitHrs>12)
			  {
			      archiveTimeLimitHrs = 5;
			      logger.log(Level.INFO,"RESET archiveTimeLimitHrs=5. DB Value {0} > 12  ==> {0}",valueStr);
			  }
		    }
	    }
	   }
	   }
	  catch(Exception e)
	  {
		 logger.log(Level.SEVERE,"Exception @ setArchiveTimeLimit()");
		 e.printStackTrace();
	  }  
      logger.log(Level.INFO,"archiveTimeLimitHrs Value @ setArchiveTimeLimit() ==> {0}",archiveTimeLimitHrs);
 }
 
 /**
  * Main method that does the Data Archive work
  * @throws Exception
  */
 public void runWorkOrderArchive() throws Exception 
 {
  // Gate before any work: if any IS_COMPLETED row of the listed GlobalConfig categories holds
  // false, the run is skipped. The last archive time is still saved and an Info entry is written
  // so that the skip is recorded. An error while checking also returns without deleting or
  // archiving.
  try 
   {
     ArrayList<String> categories = new ArrayList<String>();
     categories.add("RequestUDFMigration");
     Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), categories.toArray(), 8);
     crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_COMPLETED", 0));

     DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", crit);
     if(dob.containsTable("GlobalConfig"))
     {
         Iterator itr = dob.getRows("GlobalConfig");
         while(itr.hasNext())
         {
             Row row = (Row) itr.next();
             String value = row.getString("PARAMVALUE");
             
             // Only the exact text false blocks the run; a missing row or any other value lets it
             // continue.
             if("false".equals(value))
             {
                 logger.log(Level.INFO, "Archive schedule will not happen till conversation migration/old data deletion or Request UDF Migration completes");
                 long currentTime = System.currentTimeMillis();
                 // Saving the time here marks the skipped run as done, just as a completed run
                 // does at the end.
                 SDArchiveConfigUtil.getInstance().saveLastArchiveTime(currentTime);
                 String logMessage="Scheduled Data Archiving/Deletion skipped till conversation migration/old data deletion or Request UDF Migration gets completes.";
                 addArchiveLog(null, logMessage, "", "Info", "");
                 return;
             }
         }
     }
  } catch (Exception e) {
      logger.log(Level.INFO, "Exception while checking for request conversation / UDF migration details");
      e.printStackTrace();
      return;
  }
 	  GlobalConfigUtil globalConfigInstance = GlobalConfigUtil.getInstance();
 	  // Rebuilt on every run from the metadata definitions, with names trimmed to match the
 	  // trimmed lookup in getIdArrayForCriteria.
 	  tablesList = new ArrayList();
 	  List tableDefinitionList = MetaDataUtil.getTableDefinitions();
 		  for(int i=0;i<tableDefinitionList.size();i++){
 			  TableDefinition tD = (TableDefinition) tableDefinitionList.get(i);
 			  tablesList.add(tD.getTableName().trim());
 		  }
 		  // ownerId stays null throughout, so addArchiveLog files every entry under owner 1.
 		  Long ownerId = null;
 		  String logType = "Info"; 
 	      String logAction = null;
 	      String probCause = null;
 	      // timeLeft is declared but never read; the time checks below use startTime and
 	      // archiveTimeLimitHrs.
 	      int timeLeft = 0;
   try{
    // One start time for the whole run, so the hour budget spent on deletion is not available to
    // archiving.
    long startTime = System.currentTimeMillis();
    // Recipient rule filter shared by both phases; each phase ANDs its own exception type onto it
    // when it loads emailFilterDataObj.
    Criteria c1 = new Criteria(new Column("Archive_Exceptions", "RULE_STRING"), "TO_EMAIL", 0);
    Criteria c2 = new Criteria(new Column("Archive_Exceptions", "RULE_STRING"), "CC_EMAIL", 0);
    Criteria c = c1.or(c2);
     /*
      * DELETE ACTIVE AND ARCHIVE REQUESTS
      */	
	   if(isDeletionEnabled())
	   {
		   String logMessageForDel="Scheduled Data Deletion started.";
		   addArchiveLog(ownerId, logMessageForDel , probCause, logType, logAction);
	       // Deletion runs only when the date, duration and status parameters are all set. Their
	       // values are not read here beyond this null check.
	       String dateCriteriaStr = globalConfigInstance.getGlobalConfigValue(SDArchiveConfigUtil.dateParameter, SDArchiveConfigUtil.deletionCategory);
	       String durationCriteriaStr = globalConfigInstance.getGlobalConfigValue(SDArchiveConfigUtil.durationParameter, SDArchiveConfigUtil.deletionCategory);
	       String statusCriteriaStr = globalConfigInstance.getGlobalConfigValue(SDArchiveConfigUtil.statusParameter, SDArchiveConfigUtil.deletionCategory);
	       if(dateCriteriaStr!=null && durationCriteriaStr!=null && statusCriteriaStr!=null )
	       {
		     Long[] delWOIdsBeforeTOCC = null;
		     Long[] delWOIds = null;
		     Long[] catchedWOIds;
		     Long[] arcWOIDsBeforeTOCC = null;
		     Long[] arcWOIDs = null;
		     Long[] archiveCatchedWOIDs;
			 // Rule query for active requests. This call, with false, feeds getWorkOrderId, which
			 // reads WorkOrder IDs. The later call with true feeds getArchiveWorkorderIDs, which
			 // reads Arc_WorkOrder IDs.
			 SelectQuery sql = SDArchiveConfigUtil.getInstance().getSchedulingSelectQueryForRequests(SDArchiveConfigUtil.deletionExceptionType,false);
			 Criteria typeCrit=new Criteria(Column.getColumn("Archive_Exceptions", "EXCEPTION_TYPE"), SDArchiveConfigUtil.deletionExceptionType, 0);					
	         // Loads the To/CC rules of the deletion type into the shared field before
	         // handleToCcException reads it on each page.
	         emailFilterDataObj=DataAccessUtil.getInstance().get("Archive_Exceptions", c.and(typeCrit));
			 SelectQuery archiveDelSql = null;
			 HashMap transObj = new HashMap();
		     WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
		     // Every active-request delete carries this transient object, which marks the call as
		     // an internal scheduled direct delete.
		     woTransObj.setIsInternalScheduleDirectDelete(true);
		     transObj.put("WORKORDER_TRANSIENT_OBJECT",woTransObj);
		     // Both delete loops run their API calls as the system user.
		     Long userId=ServiceDeskUtil.getInstance().getSystemUser();
		     boolean loopArchive = true;
		     boolean isTimeOut = false;
		     // rangeStart stays 1 for both delete loops; only catchCount moves the window, as the
		     // comment in the loop describes.
		     int rangeStart = 1;
             int rangeRowsCount = WO_GROUP_COUNT;
             int catchCount =0;
             APIRequest apiRequest = null;
		     logger.log(Level.INFO,"Scheduled Active request deletion started");
		     while(loopArchive && !isTimeOut)
		     {
	                // The window start moves by failed deletions and by requests kept by To/CC
	                // rules. Deleted requests drop out of the next query, so only those requests
	                // still sit ahead of the unread rows. Example with 1000-row pages: if 3 deletions fail in the
	                // first page, the next page is read from row 4.
	                Range range = new Range((rangeStart+catchCount), rangeRowsCount);
	                sql.setRange(range);
		        delWOIdsBeforeTOCC = getWorkOrderId(sql);
		        delWOIds = handleToCcException(delWOIdsBeforeTOCC, false);
		        catchedWOIds = null;
		        // A page shorter than WO_GROUP_COUNT, or no page at all, is the last one. Its
		        // requests are still processed before the loop ends.
		        if((delWOIdsBeforeTOCC==null) || (delWOIdsBeforeTOCC.length < rangeRowsCount)){
		        	loopArchive=false;
		        }
		        // delWOIds is null only when the page itself was empty, so the subtraction never
		        // reads a null page.
		        if(delWOIds!=null){
		        	catchCount += delWOIdsBeforeTOCC.length - delWOIds.length;
		        }
		       if(delWOIds!=null && delWOIds.length>0)
		       {
					    logger.log(Level.INFO,"Ids taken for request deletion {0} ",delWOIds);
					    // Sized for the worst case. Slots after the last failure stay null and are
					    // only logged.
					    catchedWOIds = new Long[delWOIds.length];
					    int batchCatchIdx = 0;
					    for(Long delWOId : delWOIds )
					    {
					    	// The updateforAA flag call is made before the API delete and is not
					    	// reverted when that delete fails.
					    	ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().updateforAA("Request", "isDeleted", "false", "true", "RequestID", delWOId.toString());
		             		// Deletes one request through the v3 request API. A non-success final
		             		// status marks it as failed, and the increment to catchCount makes the
		             		// next page start past it, because it is still in the active tables.
		             		apiRequest = SDPAPIUtil.invokeAPICall("request", delWOId, EntityOperation.DELETE, null, null, null, true, userId, false, transObj);
							if(apiRequest.result.er.getFinalStatus() !=  MessageType.SUCCESS){
								catchedWOIds[batchCatchIdx++] = delWOId;
								catchCount++;
							}
					    }
		       }
		       /* TIME CHK - START*/
		       if(archiveTimeLimitHrs >=0) 
		       {
		    	   long currentTime = System.currentTimeMillis();
		    	   // Whole hours elapsed, truncated. With the default limit of 5, a run at 4h59m
		    	   // gives 4 and continues, while one at 5h00m gives 5 and stops after the current
		    	   // page.
		    	   int timeTakenInHrs =  ((int) (currentTime - startTime)/(60*60*1000)); 
		    	   if(timeTakenInHrs >=archiveTimeLimitHrs)
		    	   {
		    		   isTimeOut = true;
		    		   logger.log(Level.INFO,"Setting isTimeOut=true. Time Limit - {0} hrs. Time Taken - {1} hrs.", new Object[] {archiveTimeLimitHrs,timeTakenInHrs});
		    	   }
		       }
		       /* TIME CHK - END*/
		     
		       if(catchedWOIds!=null){
			       logger.log(Level.INFO,"{0} catched while deleting active requests",catchedWOIds);
			    }
		     }
            logger.log(Level.INFO, "Active requests Deleted successfully @runWorkOrderArchive ");
            // Resets the loop state for the archive-table delete pass. isTimeOut is cleared, so
            // this pass gets at least one page even if the active pass used up the budget.
            loopArchive=true;
            isTimeOut = false;
            catchCount =0;
            logger.log(Level.INFO, "Scheduled Archive requests deletion started");
	     
            archiveDelSql= SDArchiveConfigUtil.getInstance().getSchedulingSelectQueryForRequests(SDArchiveConfigUtil.deletionExceptionType,true);
            logger.log(Level.INFO, "Select Query taken for archive request deletion : {0}", RelationalAPI.getInstance().getSelectSQL(archiveDelSql));
            while(loopArchive && !isTimeOut)
  		    {
		        Range range = new Range((rangeStart+catchCount), rangeRowsCount);
          	    archiveDelSql.setRange(range);
          	    // Archived request IDs come from Arc_WorkOrder, and the To/CC filter is run
          	    // against the archive recipient table.
          	    arcWOIDsBeforeTOCC = getArchiveWorkorderIDs(archiveDelSql);
          	    arcWOIDs = handleToCcException(arcWOIDsBeforeTOCC, true);
          	    archiveCatchedWOIDs = null;
	             if((arcWOIDsBeforeTOCC==null) || (arcWOIDsBeforeTOCC.length < rangeRowsCount)){
	             	loopArchive=false;
	             }
	             if(arcWOIDs!=null){
	             	catchCount += arcWOIDsBeforeTOCC.length - arcWOIDs.length;
	             }
		       if(arcWOIDs!=null && arcWOIDs.length>0)
		       {
		    	    // Comma-separated list of IDs deleted successfully on this page, written as
		    	    // one Info entry. Example: IDs 11 and 12 give "Deleted Archived Requests :
		    	    // 11,12,".
		    	    String deletedArchiveIds = ""; 
		            logger.log(Level.INFO,"Ids taken for archive request deletion : {0} ",arcWOIDs);
		            archiveCatchedWOIDs = new Long[arcWOIDs.length];
		            int batchCatchIdx = 0;
		      	    for(long arcWOId : arcWOIDs)
	            	{
	        	     // Archived requests are deleted through the archive_request API entity,
	        	     // without the transient object and without the updateforAA call used for
	        	     // active deletes.
	        	     apiRequest = SDPAPIUtil.invokeAPICall("archive_request",arcWOId, EntityOperation.DELETE, null, null, null, true, userId, false, null);
						if(apiRequest.result.er.getFinalStatus() !=  MessageType.SUCCESS){
							archiveCatchedWOIDs[batchCatchIdx++] = arcWOId;
							catchCount++;
						}else
						{
							deletedArchiveIds += arcWOId + ",";
						}
	            	}
		            // Logged even when every delete on the page failed, in which case the ID list
		            // is empty.
		            addArchiveLog(ownerId, "Deleted Archived Requests : " + deletedArchiveIds, probCause, "Info", "Delete");
		       }
		  	   if(archiveTimeLimitHrs >=0) 
		       {
		    	   long currentTime = System.currentTimeMillis();
		    	   int timeTakenInHrs =  ((int) (currentTime - startTime)/(60*60*1000)); 
		    	   if(timeTakenInHrs >=archiveTimeLimitHrs)
		    	   {
		    		   isTimeOut = true;
		    		   logger.log(Level.INFO,"Setting isTimeOut=true. Time Limit - {0} hrs. Time Taken - {1} hrs.", new Object[] {archiveTimeLimitHrs,timeTakenInHrs});
		    	   }
		       }  
		  		if(archiveCatchedWOIDs!=null){
		  			logger.log(Level.INFO,"{0} catched while deleting archive requests",archiveCatchedWOIDs);
		  	    }	       
           }
	        logger.log(Level.INFO, "Scheduled archive requests deletion completed");
	    }
       }
	  /*
	   * ARCHIVE REQUESTS
	   */
	  if(isArchivingEnabled())
	  {
	   // Archive phase: the rule query uses the archive exception type, the To/CC rules are
	   // reloaded for that type, and the XML mapping is parsed once for every batch in this run.
	   String logMessageForArchive="Scheduled Data Archiving started.";
	   addArchiveLog(ownerId, logMessageForArchive , probCause, logType, logAction);
       SelectQuery archiveRuleQuery = SDArchiveConfigUtil.getInstance().getSchedulingSelectQueryForRequests(SDArchiveConfigUtil.archiveExceptionType,false);
       Criteria typeCrit=new Criteria(Column.getColumn("Archive_Exceptions", "EXCEPTION_TYPE"), SDArchiveConfigUtil.archiveExceptionType, 0);					
    	 emailFilterDataObj=DataAccessUtil.getInstance().get("Archive_Exceptions", c.and(typeCrit));
       int rangeStart = 1;
       int rangeRowsCount = WO_GROUP_COUNT;
       boolean loopArchive=true;
       boolean isTimeOut = false;
       // Parsed once per run, so edits to SDPArchive.xml take effect on the next run. Parse errors
       // propagate out of runWorkOrderArchive.
       xmlDocument = getDocument();
	     while(loopArchive && !isTimeOut)
	     {
	    	      // Successful archives remove their requests from the active tables, so each page
	    	      // is read from rangeStart again. rangeStart moves when a single request fails
	    	      // for good or is kept by To/CC rules, which keeps it out of later pages.
	    	      Range range = new Range(rangeStart, rangeRowsCount);
	    	      archiveRuleQuery.setRange(range);
	    	      logger.log(Level.INFO, "Range for archiveRuleQuery : {0}",range);
	    	      Long[] parentWorkOrderArray = null;
	    	      // Works on a copy of the rule query, with the range already set on the original.
	    	      Long[] parentIdsBeforeToCcFilter = getWorkOrderId((SelectQuery) archiveRuleQuery.clone());
	    	      // The three-argument form passes the archive exception type. Under isMSPLicense,
	    	      // handleToCcException then also adds the IS_ACCOUNT_ACTIVE condition when it
	    	      // filters the page.
	    	      parentWorkOrderArray = handleToCcException(parentIdsBeforeToCcFilter, false, SDArchiveConfigUtil.archiveExceptionType );

	    	      // Same last-page rule as the delete loops: a short or empty page ends the outer
	    	      // loop after it has been processed.
	    	      if(parentIdsBeforeToCcFilter == null || parentIdsBeforeToCcFilter.length < rangeRowsCount ){
	    	      	loopArchive=false;
	    	      }
	    	      if(parentWorkOrderArray != null){
	    	      	rangeStart += parentIdsBeforeToCcFilter.length - parentWorkOrderArray.length;
	    	      }
	     
		    	      if((parentWorkOrderArray != null) && (parentWorkOrderArray.length > 0))
		    	      {
		    	    	logger.log(Level.INFO,"parentWorkOrderArray length : {0}",parentWorkOrderArray.length);
					    // Walks the filtered page in segments. Example with segmentationMaxCount
					    // 100 and 250 IDs: indices 0-99 succeed, so the index moves to 100. If
					    // 100-199 fails, isNormalMode turns false with an increment of 0, so index
					    // 100 is retried one ID at a time. Once 100 single attempts have been
					    // counted and one succeeds, 100-ID segments resume from the current index.
					    int mainArrayLength =parentWorkOrderArray.length;
					    int mainArrayStartIdx = 0;
					    int incrementValue = 1;
					    boolean isNormalMode = true;
					    int exModeCounter = 0;
					    while(mainArrayStartIdx < mainArrayLength && !isTimeOut)
					    {
					    	 // Cleared before each pass so that the catch block never reports a
					    	 // previous segment.
					    	 subArray=null; 
									    	if(isNormalMode)
									    	{	
									    		// The final segment may be shorter than
									    		// segmentationMaxCount; getSubArray returns only
									    		// what is left.
									    		subArray = getSubArray(parentWorkOrderArray, mainArrayStartIdx, segmentationMaxCount);
									    	}
									    	else
									    	{
									    		subArray = getSubArray(parentWorkOrderArray, mainArrayStartIdx, 1);
									    		exModeCounter++;
									    		logger.log(Level.INFO,"In Exception Mode. WORKORDERID : {0} ", subArray[0]);
									    	}
									    	
									    	logger.log(Level.INFO,"Start Index main array : {0} ", mainArrayStartIdx);
									    	logger.log(Level.INFO,"Length of sub array : {0} ", subArray.length);
									    	try
									    	{
									    		// Set before the transaction so that a successful
									    		// pass moves the index by the segment size; the
									    		// catch block may override it.
									    		incrementValue = subArray.length;
									    		// Runs archiveAndRemoveData for the segment through
									    		// SDTxHandler.runInTransaction. Any exception it
									    		// lets through is caught below, and the loop goes on
									    		// with the next attempt.
									    		SDTxHandler.runInTransaction(new SDTxHandler.Transaction()  {

									    		    @Override
									    		    public void execute() throws Exception {
									    		    	archiveAndRemoveData(subArray,xmlDocument);
									    		    }
									    		});
									    		// exModeCounter counts single-ID attempts made in
									    		// exception mode. Only a success that lands exactly
									    		// on segmentationMaxCount switches back to full
									    		// segments here.
									    		if(exModeCounter == segmentationMaxCount)
									    		{
									    			logger.log(Level.INFO,"RESET isNormalMode and exModeCounter : {0} ",exModeCounter);
									    			isNormalMode = true;
									    			exModeCounter = 0;	
									    		}
									    	}
											catch(Exception e)
											{	
												// First failure of a multi-ID segment: switch to
												// single-ID mode and keep the index, so the same
												// requests are retried one at a time to isolate the
												// one that fails.
												if(isNormalMode==true)
												{
													isNormalMode = false;
													incrementValue = 0;
												}
												// A single-ID failure is final. It is logged to
												// ErrorLog with the exception message, the index
												// moves past it, and normal mode resumes. A
												// one-element segment that fails in normal mode
												// passes through both branches and ends here as
												// well.
												if(subArray!=null && subArray.length==1)
												{
													isNormalMode = true;
													incrementValue = 1;
													rangeStart++;
													logger.log(Level.SEVERE,"EXCEPTION OCCURED WHEN ARCHIVING WO : {0}",subArray[0]);
													e.printStackTrace();
													String exMessage = "Archivinig Failed for WorkOrder : "+subArray[0];
													addArchiveLog(ownerId, exMessage, e.getMessage(), "Error", logAction);
												}
											}
											finally{
												// Runs after both success and failure.
												// incrementValue is 0 only after a multi-ID failure,
												// which is what makes the retry start at the same
												// index.
												mainArrayStartIdx = mainArrayStartIdx + incrementValue;
											}
									       if(archiveTimeLimitHrs >=0) 
									       {
									    	   long currentTime = System.currentTimeMillis();
									    	   // Same truncated-hours check as the delete loops.
									    	   // Here it is made after every segment, and it stops
									    	   // both the inner and the outer loop.
									    	   int timeTakenInHrs = (int) (currentTime - startTime)/(60*60*1000); 
									    	   if(timeTakenInHrs >=archiveTimeLimitHrs)
									    	   {
									    		   isTimeOut = true;
									    		   logger.log(Level.INFO,"Setting isTimeOut=true. Time Limit - {0} hrs. Time Taken - {1} hrs.", new Object[] {archiveTimeLimitHrs,timeTakenInHrs});
									    	   }
											   logger.log(Level.INFO,"mainArrayStartIdx--->"+mainArrayStartIdx+ "<---mainArrayLength--->"+mainArrayLength);
									       }			    	    				    	  								    	 
					    	}
		    	 }
	    	   else
	    	   {
	    		   logger.log(Level.INFO,"parentWorkOrderArray is NULL or length==0");
	    	   }
	     }
	  }
    // Reached after both phases, or straight away when neither is enabled. A timeout also ends
    // here normally, and the completion entry and last archive time are saved.
    long currentTime = System.currentTimeMillis();
    SDArchiveConfigUtil.getInstance().saveLastArchiveTime(currentTime);
    String logMessage="Scheduled Data Archiving/Deletion completed.";
	   addArchiveLog(ownerId, logMessage , probCause, logType, logAction);
       }
       catch(Exception e)
       {
         // Errors after the gate are rethrown unchanged, so a failed run writes neither the
         // completion entry nor the last archive time.
         throw e;
       }
 }
 
 /**
  * Reads distinct Arc_WorkOrder IDs from one page of the archive delete query, in first-seen
  * order. Returns null when the page is empty.
  */
 public Long[] getArchiveWorkorderIDs(SelectQuery sq) throws Exception
 {
    DataObject workOrderDO   = null;
	Long[] arcWOIDs = null;
	workOrderDO = ResourcesUtil.getInstance().get(sq);
	if(!workOrderDO.isEmpty())
	{
    arcWOIDs = getLongArrayFromDataObject(workOrderDO, "Arc_WorkOrder", "WORKORDERID");	
	}
	return arcWOIDs;
 }
 
  /**
   * Order matters here. Rows are copied and content files written while the active rows still
   * exist. CMDB counts are then lowered from those rows, and only after that are the active rows
   * deleted. Content attachments go last, after every step that can still fail the batch, and
   * their errors are only logged. On failure the files written so far are deleted and the
   * exception is rethrown. It returns true only when every step finished.
   */
  boolean archiveAndRemoveData(Long[] parentWorkOrderArray,Document xmlDocument)throws Exception 
  {
	  boolean isArchiveSuccess = false;
	  ArrayList createdFilesList = null;
	  try
	  {
		  // Copying first is required: the archive INSERTs select from the active tables that
		  // removeActiveData deletes.
		  moveDataToArchiveTables(xmlDocument,parentWorkOrderArray);
		  logger.log(Level.FINE,"compled: moveDataToArchiveTables");
		   createdFilesList = new ArrayList();
		  ArrayList<Long> contentAttachments = new ArrayList<Long>();
		  // Fills createdFilesList with each HTML file it writes and contentAttachments with
		  // attachment IDs to delete once the batch has succeeded.
		  moveContentsToFile(parentWorkOrderArray , createdFilesList, contentAttachments);
		  logger.log(Level.FINE,"compled: moveContentsToFile");
		  // Must come before removeActiveData, because it reads the WorkOrder and WorkOrderStates
		  // rows that the delete removes.
		  removeCMDBData(parentWorkOrderArray);
		  removeActiveData(parentWorkOrderArray,xmlDocument);
		  logger.log(Level.FINE,"compled: removeActiveData");
		  removeContentAttachments(contentAttachments);
		  logger.log(Level.FINE,"Completed : removeContentAttachments");
		  isArchiveSuccess = true;
	  }
	  catch (Exception e)
	  {
		  logger.log(Level.SEVERE,"Exception occured @ archiveAndRemoveData : {0}",e.getMessage());
		  if(createdFilesList != null && createdFilesList.size()>0)
		  {
			  // Only the files are cleaned up here; the database side is left to the transaction
			  // wrapper around this call.
			  deleteFiles(createdFilesList);
		  }
		  throw e;
	  }
	 return isArchiveSuccess;
  }
  
  /**
   * Deletes each queued attachment separately. A failure is logged and the rest are still tried,
   * so this step never fails the batch.
   */
  public void removeContentAttachments( ArrayList<Long> contentAttachments)throws Exception {
	  logger.log(Level.INFO,"Going to delete description/resolution/notification/conversation content attachments after archiving process completed");
	  if(contentAttachments != null && contentAttachments.size()>0)
	  {
		  for(int i =0 ; i < contentAttachments.size(); i++)
		  {
			  try
			  {
			     AttachmentUtil.getInstance().deleteAttachments(contentAttachments.get(i));
			  }
			  catch(Exception e)
			  {
				  logger.log(Level.SEVERE,"Exception occured @ archiveAndRemoveData ->removeContentAttachments method: {0}",e.getMessage());
			  }
		  }
	  }
  }
  
  /**
   * For each request, reads its WorkOrder and WorkOrderStates rows. When CMDB is on and the status
   * counts as pending, it lowers the request count of the request's service and of the CIs linked
   * to its asset. The same query object is reused with a new criterion on each pass.
   */
  public void removeCMDBData(Long[] workOrderArray) throws Exception	{
	  SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
	  sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1));
	  sql.addSelectColumn(Column.getColumn("WorkOrder", "*"));
	  sql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
	  for (int woIndex = 0; woIndex < workOrderArray.length; woIndex++ )	  {
		  Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderArray[woIndex],  0);
		  sql.setCriteria(crit);
		  DataObject daob  = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		  Long statusID = (Long) daob.getFirstValue("WorkOrderStates", "STATUSID");
		  Long serviceId = (Long) daob.getFirstValue("WorkOrder", "SERVICEID");
		  Long assetID = (Long) daob.getFirstValue("WorkOrder", "ASSETID");
		  Long woID = (Long) daob.getFirstValue("WorkOrder", "WORKORDERID");
			  // Requests whose status is not pending leave every count unchanged, as do all
			  // requests when CMDB is off.
			  if(HdServiceDeskUtil.getInstance().isCMDBEnabled() && HdServiceDeskUtil.getInstance().getIsPending(statusID))	  {
				  if(serviceId != null)
				  {
					HdCMDBUtil.getInstance().decrementCount(serviceId, "Request", "service");
				  }
				  if(assetID != null)	  {
					// The CI IDs come from the request's asset associations through
					// WorkOrderToAssetUtil, not from ASSETID itself; ASSETID only decides whether
					// to look them up.
					HdCMDBUtil.getInstance().decrementCount(WorkOrderToAssetUtil.getInstance().getAssociatedCIIDsFromAssets(woID), "Request");
				  }
			  }
	  }
	  
  }
  
  /**
   * Deletes, in document order, the rows that each RemoveActiveData element names for the batch.
   * IDs are found with getIdArrayForCriteria, and a table with no matching IDs is logged and
   * skipped.
   */
  public void removeActiveData(Long[] parentWorkOrderArray,Document xmlDocument) throws Exception
  {
	  NodeList removeActiveDataList = xmlDocument.getElementsByTagName("RemoveActiveData");
	  for(int removeActiveDataIdx = 0; removeActiveDataIdx < removeActiveDataList.getLength(); removeActiveDataIdx++)
	  {
		  Element removeDataElement = (Element)removeActiveDataList.item(removeActiveDataIdx);
		  String tableName = removeDataElement.getAttribute("tableName");
		  String columnName = removeDataElement.getAttribute("columnName");
		  logger.log(Level.FINE,"Going to Remove Data For : {0}",tableName);
		  Long[] idArray = getIdArrayForCriteria(removeDataElement,parentWorkOrderArray);
		  if(idArray == null )
		  {
			  logger.log(Level.WARNING,"Archive : No data found in : {0}",tableName);//NO I18N
		  }
		  else
		  {
			  // getCriteria returns null only for a null array, which has already been ruled out
			  // above.
			  Criteria deleteCriteria = getCriteria(idArray,tableName,columnName);		
				if(deleteCriteria != null)
				{
					logger.log(Level.FINE,"DELETE CRITERIA : {0}",deleteCriteria);
					// For WorkOrder and RequestNotification, the entries in the search index are
					// removed before the table delete, using the same ID list.
					if("workorder".equalsIgnoreCase(tableName) || "RequestNotification".equalsIgnoreCase(tableName)) //NO I18N
					{
					 logger.log(Level.INFO,"Going to Remove Data For tableName1  : {0}",tableName);
					 logger.log(Level.INFO,"Going to Remove Data For columnName1 : {0}",columnName);
					 LuceneIndexUtil.getInstance().deleteIndexRow(idArray, tableName, columnName);
					}
					new DeleteUtil();
					DeleteUtil.executeDelete(tableName, deleteCriteria);		

					// After the WorkOrder delete, each request gets ZRMEFrameWorkHandler's
					// updateforAA call flagging isArchived, one call per ID.
					if("workorder".equalsIgnoreCase(tableName)) //NO I18N
					{
						for (int i = 0; i < idArray.length; i++) {
							ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().updateforAA("Request", "isArchived", "false", "true", "RequestID", idArray[i].toString());
						}
					}
				}
		  }
	  }
  }

  /**
   * Copies up to subArrayMaxSize elements starting at startIndex. Example: 250 IDs, start 200, max
   * 100 gives 50 elements (indices 200-249). Returns null for a null array or a startIndex at or
   * past the end, so callers keep startIndex below the length.
   */
  public Long[] getSubArray(Long[] mainArray,int startIndex, int subArrayMaxSize) throws Exception
  {
	  Long[] resultArray = null;
	  if((mainArray != null) && mainArray.length > startIndex)
	  {
		  int lengthFromStartIndex = (mainArray.length - startIndex);
		  // The smaller of what remains and the maximum, so the last segment is never padded.
		  int minValue  = (lengthFromStartIndex < subArrayMaxSize) ? lengthFromStartIndex : subArrayMaxSize; 
		   resultArray = new Long[minValue];
		  System.arraycopy(mainArray, startIndex, resultArray, 0, minValue);
	  }
	  return 	resultArray;	   
  }
  
  /*
   * Check for table with criteria. If found the data , copy it to its corresponding archive table
   */
  public void moveDataToArchiveTables(Document xmlDocument,Long[] parentWorkOrderArray) throws Exception
  {
	  // Processes archiveTable elements in document order. For each, the first BaseArchiveCriteria
	  // gives the IDs to copy, which are split into segments of segmentationMaxCount. Each segment
	  // becomes one query; some target tables are filled row by row, and some get extra steps
	  // after the generic INSERT ... SELECT.
	  NodeList archiveTableList = xmlDocument.getElementsByTagName("archiveTable");
	  for(int archiveTableIdx = 0; archiveTableIdx < archiveTableList.getLength(); archiveTableIdx++)
	  {
		  Element archiveTableElement = (Element)archiveTableList.item(archiveTableIdx);
		  // Table names pass through MDHSettings.getDynamicTableName, and every special-case check
		  // below compares against the mapped name.
		  String targetArchiveTable = MDHSettings.getInstance().getDynamicTableName(archiveTableElement.getAttribute("targetArchiveTable"));
		  logger.log(Level.FINE,"Start Archive For : {0}",targetArchiveTable);
		  Long[] idMainArray = null;
		  String archiveCriteriaTableName = null;
		  String archiveCriteriaColumnName = null;
		  NodeList archiveCriteriaList = archiveTableElement.getElementsByTagName("BaseArchiveCriteria"); 
		  logger.log(Level.FINE,"Length of  archiveTableList : {0}",archiveTableList.getLength());
		  if(archiveTableList.getLength()>0)
		  {
			  // Only the first BaseArchiveCriteria element is used; any others under the same
			  // archiveTable are ignored.
			  Element archiveCriteriaElement = (Element) archiveCriteriaList.item(0);
			  archiveCriteriaTableName = MDHSettings.getInstance().getDynamicTableName(archiveCriteriaElement.getAttribute("tableName"));
			  archiveCriteriaColumnName = archiveCriteriaElement.getAttribute("columnName");
			  idMainArray = getIdArrayForCriteria(archiveCriteriaElement,parentWorkOrderArray);
			  // No matching rows, or a criteria table missing from tablesList, skips this target
			  // table completely.
			  if(idMainArray == null)
			  {
				 logger.log(Level.FINE,"Archive:  No data found in : {0}", archiveCriteriaTableName);//NO I18N
				 continue;
			  }
			  logger.log(Level.FINE,"Length of  idArray : {0}",idMainArray.length);
		  }
		  if(idMainArray != null && archiveCriteriaTableName != null && archiveCriteriaColumnName != null)
		  {
		   // The XML's own nullable criteria are kept in existingCriteria and ANDed onto each
		   // segment's ID criterion.
		   SelectQueryImpl sq = getArchiveSelectQuery(archiveTableElement);
		   logger.log(Level.FINE,"SELECTQUERY : {0}",sq);
		   Criteria existingCriteria = sq.getCriteria(); //TO avoid loosing criteria defined in archieTable tag.
		   int mainArrayLength = idMainArray.length;
		   int mainArrayStartIdx  = 0;
		   while (mainArrayStartIdx < mainArrayLength) 
		   {
				Long[] idSubArray = getSubArray(idMainArray, mainArrayStartIdx, segmentationMaxCount);
				// The index moves forward before the segment is used, so the continue and break
				// statements below cannot leave the loop stuck.
				mainArrayStartIdx = 	mainArrayStartIdx+idSubArray.length;
				Criteria archiveCriteria = getCriteria(idSubArray,archiveCriteriaTableName,archiveCriteriaColumnName);
				if(existingCriteria != null)
				{
				  archiveCriteria  = archiveCriteria.and(existingCriteria);
				}
				sq.setCriteria(archiveCriteria);
				  
					
			   // History diff tables are filled row by row. Time and UDF_DATE columns are copied
			   // raw, other values are turned into display text by resolveColumnValue with an
			   // en_US bundle and no HTTP request, and encrypted values are copied as they are.
			   // The continue skips the generic INSERT and moves to the next segment.
			   if("Arc_WorkOrderHistoryDiff".equals(targetArchiveTable) || "Arc_Conv_HistoryDiff".equals(targetArchiveTable))
		       {
					logger.log(Level.FINE,"Inside History Diff Block : {0}",targetArchiveTable);
					  DataObject historyDiffDataObj = ResourcesUtil.getInstance().get(sq);
						if(!historyDiffDataObj.isEmpty() && historyDiffDataObj.containsTable("WorkOrderHistoryDiff")){
							DataObject archiveDiffDataObj = DataAccessUtil.getInstance().constructDataObject();
							SDResourceBundle bundle = new SDResourceBundle(new Locale("en","US"));
							WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
							HttpServletRequest request = null;
							for(Iterator diffRowsItr = historyDiffDataObj.getRows("WorkOrderHistoryDiff"); diffRowsItr.hasNext(); ){
									Row diffRow = (Row) diffRowsItr.next();
									Row archiveDiffRow = new Row(targetArchiveTable);
									archiveDiffRow.set("HISTORYDIFFID", diffRow.get("HISTORYDIFFID"));
									archiveDiffRow.set("HISTORYID", diffRow.get("HISTORYID"));
									String columnName = (String)diffRow.get("COLUMNNAME");
									archiveDiffRow.set("COLUMNNAME", columnName);
									// Example: a column named DUEBYTIME or UDF_DATE1 keeps its
									// stored value exactly, with no resolution into text.
									if(columnName.endsWith("TIME") || columnName.startsWith("UDF_DATE"))  //NO I18N
								    {
									    archiveDiffRow.set("PREV_VALUE", diffRow.get("PREV_VALUE"));
								        archiveDiffRow.set("CURRENT_VALUE", diffRow.get("CURRENT_VALUE"));
								    }
								     else
								     {
				                        Object previousValueObject =diffRow.get("PREV_VALUE");
										String previousEncryptedValue = (String)diffRow.get("PREV_ENCRYPTED_VALUE");
										if(previousValueObject != null){
											String prevValue = woUtil.resolveColumnValue(bundle, columnName, previousValueObject, request);
											// Only NOTE and Description diffs on
											// Arc_WorkOrderHistoryDiff have their image links
											// rewritten to archive paths.
											if("Arc_WorkOrderHistoryDiff".equals(targetArchiveTable) && ("NOTE".equals(columnName) || "Description".equals(columnName)))
											{
												prevValue = modifyContentValue(columnName,prevValue,targetArchiveTable);
											}
											archiveDiffRow.set("PREV_VALUE", prevValue);
										}
										if(previousEncryptedValue != null){
											archiveDiffRow.set("PREV_ENCRYPTED_VALUE", previousEncryptedValue );
										}
										Object currentValueObject = diffRow.get("CURRENT_VALUE");
										String currentEncryptedValue = (String)diffRow.get("CURRENT_ENCRYPTED_VALUE");
										if(currentValueObject != null){
											String currValue = woUtil.resolveColumnValue(bundle, columnName, currentValueObject, request);
											if("Arc_WorkOrderHistoryDiff".equals(targetArchiveTable) && ("NOTE".equals(columnName) || "Description".equals(columnName)))
											{
												currValue = modifyContentValue(columnName,currValue,targetArchiveTable);
											}
											archiveDiffRow.set("CURRENT_VALUE", currValue);
										}
										if(currentEncryptedValue != null){
											archiveDiffRow.set("CURRENT_ENCRYPTED_VALUE", currentEncryptedValue );
										}
								      }
									archiveDiffDataObj.addRow(archiveDiffRow);
								}
							// One add per segment, covering every diff row the segment's query
							// returned.
							DataAccessUtil.getInstance().add(archiveDiffDataObj);
						}
					  continue;
				}
			   else if("Arc_WorkOrder_CatResQuestions".equals(targetArchiveTable))
			   {				   
				   // Builds, for every request in the batch rather than just the segment, the
				   // chain from request to template, catalog resources, their questions and field
				   // aliases, plus each request's UDF attribute row. The break at the end leaves
				   // the segment loop, because this one pass covers the whole batch.
				   SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
				   sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
				   sql.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
				   
				   sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), parentWorkOrderArray, 8));
				   sql.addJoin(new Join("WorkOrder", "ResourceTemplateMapping", new String[] {"TEMPLATEID"}, new String[] {"TEMPLATEID"}, 2));
				   sql.addJoin(new Join("ResourceTemplateMapping", "CatalogResource", new String[] {"RESOURCEID"}, new String[] {"UID"}, 2));
				   sql.addJoin(new Join("CatalogResource", "Resource_Question", new String[] {"UID"}, new String[] {"CatResID"}, 2));
				   sql.addJoin(new Join("Resource_Question", "ColumnAliases", new String[] {"QUESTIONID"}, new String[] {"COLUMNALIASESID"}, 2));
				   sql.addJoin(new Join("WorkOrder", "Request_UDF_Attributes", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 1));
				   sql.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"));
				   sql.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "RESOURCEID"));
				   sql.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "MAPPINGID"));
				   sql.addSelectColumn(Column.getColumn("CatalogResource", "UID"));
				   sql.addSelectColumn(Column.getColumn("CatalogResource", "TITLE"));
				   sql.addSelectColumn(Column.getColumn("CatalogResource", "DESCRIPTION"));
				   sql.addSelectColumn(Column.getColumn("Resource_Question", "UID"));
				   sql.addSelectColumn(Column.getColumn("Resource_Question", "QUESTIONID"));
				   sql.addSelectColumn(Column.getColumn("Resource_Question", "CatResID"));
				   sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
				   sql.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
				   sql.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
				   sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
				   sql.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
				   sql.addSelectColumn(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"));
				   sql.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
				   sql.addSelectColumn(Column.getColumn("Request_UDF_Attributes", "ATTRIBUTE_ID"));
				   sql.addSelectColumn(Column.getColumn("Request_UDF_Attributes", "WORKORDERID"));
				   sql.addSelectColumn(Column.getColumn("Request_UDF_Attributes", "ATTRIBUTE_JSON"));
				   sql.addSelectColumn(Column.getColumn("Request_UDF_Attributes", "ISDELETED"));
				   DataObject dobj = ResourcesUtil.getInstance().get(sql);
				   if(dobj.containsTable("WorkOrder"))
				   {
					   // ID of the product entity. A question whose reference entity matches it
					   // takes its answers from ComponentDefinition, and any other non-null
					   // reference takes them from SoftwareList.
					   Long productReferId = (Long)DBUtilities.getInstance().getResultObject("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "product", 0), "ENTITY_ID");
					   Iterator itr = dobj.getRows("WorkOrder");
					   DataObject newResDO = DataAccessUtil.getInstance().constructDataObject();
					   while(itr.hasNext())
					   {
						   Row woRow = (Row)itr.next();
						   Long woId = (Long)woRow.get("WORKORDERID");
						   Long templateId = (Long)woRow.get("TEMPLATEID");
						   Criteria udfCrit = new Criteria(Column.getColumn("Request_UDF_Attributes", "WORKORDERID"), woId, 0);
						   // Only the request's non-deleted UDF attribute row is used. Its
						   // ATTRIBUTE_JSON supplies option costs for pick-list answers, and it
						   // stays null when there is no such row.
						   udfCrit = udfCrit.and(new Criteria(Column.getColumn("Request_UDF_Attributes", "ISDELETED"), Boolean.FALSE, 0));
						   Row udfRow = dobj.getRow("Request_UDF_Attributes", udfCrit);
						   JSONObject attributeJSON = null;
						   if(udfRow != null) {
							   attributeJSON = new JSONObject(udfRow.getString("ATTRIBUTE_JSON"));
						   }
						   Iterator resItr = dobj.getRows("ResourceTemplateMapping", new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateId, 0));
						   while(resItr.hasNext()) 
						   {
							   Row resTempRow = (Row)resItr.next();
							   Long resId = (Long)resTempRow.get("RESOURCEID");
							   Row catRow = dobj.getRow("CatalogResource", new Criteria(Column.getColumn("CatalogResource", "UID"), resId, 0));
							   // One Arc_WorkOrder_CatResources row per resource on the request's
							   // template. The answer rows below take their RESOURCEID from this
							   // row object.
							   Row arcRes = new Row("Arc_WorkOrder_CatResources");
							   arcRes.set("WORKORDERID", woId);
							   arcRes.set("TITLE", (String)catRow.get("TITLE"));
							   arcRes.set("DESCRIPTION", (String)catRow.get("DESCRIPTION"));
							   newResDO.addRow(arcRes);
							   Iterator qstnItr = dobj.getRows("Resource_Question", new Criteria(Column.getColumn("Resource_Question", "CatResID"), resId, 0));
							   while(qstnItr.hasNext())
							   {
								   Row qstnRow = (Row)qstnItr.next();
								   Long questionId = (Long)qstnRow.get("QUESTIONID");
					 			   Row columnAliasRow = dobj.getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), questionId, 0));
								   String tableName = (String)columnAliasRow.get("TABLENAME");
								   String columnName = (String)columnAliasRow.get("COLUMNNAME");
								   String fieldType = (String)columnAliasRow.get("FIELD_TYPE");
								   Long referenceEntity = (Long)columnAliasRow.get("REFERENCE_ENTITY_ID");
								   String displayName = (String)columnAliasRow.get("ALIASNAME");
								   String apiName = (String)columnAliasRow.get("API_NAME");
								   String answer = null;
								   // Single Line answers are read directly from the question's own
								   // table and column, and blank answers produce no row.
								   if("Single Line".equals(fieldType))
								   {
									   answer = (String)DBUtilities.getInstance().getResultObject(tableName, new Criteria(Column.getColumn(tableName, "WORKORDERID"), woId, 0), columnName);
									   if(answer == null || "".equals(answer.trim()))
									   {
										   continue;
									   }
									   Row arcCatResourceRow = new Row("Arc_WorkOrder_CatResQuestions");
									   arcCatResourceRow.set("RESOURCEID", arcRes.get("RESOURCEID"));
									   arcCatResourceRow.set("QUESTION", displayName);
									   arcCatResourceRow.set("ANSWER", answer );
									   newResDO.addRow(arcCatResourceRow);
								   }
								   else if("MultiSelect".equals(fieldType) || "CheckBox".equals(fieldType))
								   {
									   SelectQuery msSql = new SelectQueryImpl(Table.getTable(tableName));
									   msSql.addSelectColumn(Column.getColumn(tableName, "ID"));
									   msSql.addSelectColumn(Column.getColumn(tableName, columnName));
									   msSql.addSelectColumn(Column.getColumn(tableName, "WORKORDERID"));
									   msSql.setCriteria(new Criteria(Column.getColumn(tableName, "WORKORDERID"), woId, 0));
									   DataObject msDobj = DataAccessUtil.getInstance().get(msSql);
									   if(msDobj.containsTable(tableName))
									   {
										   Iterator msItr = msDobj.getRows(tableName);
										   while(msItr.hasNext())
										   {
											   Row msRow = (Row)msItr.next();
											   Long valueId = (Long)msRow.get(columnName);
											   if(valueId != null)
											   {
												   Row arcCatResourceRow = new Row("Arc_WorkOrder_CatResQuestions");
												   arcCatResourceRow.set("RESOURCEID", arcRes.get("RESOURCEID"));
												   arcCatResourceRow.set("QUESTION", displayName);
												   Double answerCost = 0d;
												   // With no reference entity the value is a pick-list
												   // ID: its text comes from Request_UDF_PickListValues
												   // and its cost from the UDF JSON via
												   // getCostFromJSON.
												   if(referenceEntity == null){
													   answer = (String)DBUtilities.getInstance().getResultObject("Request_UDF_PickListValues", new Criteria(Column.getColumn("Request_UDF_PickListValues", "PickListID"), valueId, 0), "VALUE");
													   answerCost = getCostFromJSON(attributeJSON, apiName, valueId);
												   }else if(referenceEntity.equals(productReferId))	{
													   Row productRow = DBUtilities.getInstance().getTheFirstRow("ComponentDefinition",new Criteria(new Column("ComponentDefinition", "COMPONENTID"), valueId, 0));
													   answer = (String)productRow.get("COMPONENTNAME");
													   answerCost = (Double) productRow.get("COST");
												   }else{
													   Row softwareRow = DBUtilities.getInstance().getTheFirstRow("SoftwareList",new Criteria(new Column("SoftwareList", "SOFTWAREID"), valueId, 0));
													   answer = (String)softwareRow.get("SOFTWARENAME");
													   answerCost = (Double) softwareRow.get("COST");
												   }
												   arcCatResourceRow.set("ANSWER", answer );
												   // A missing cost is stored as 0 rather than null.
												   arcCatResourceRow.set("ANSWERCOST", answerCost==null?0:answerCost );
												   newResDO.addRow(arcCatResourceRow);
											   }
										   }
									   }
								   }
								   else
								   {
									   // Any other field type stores one reference ID in the
									   // column, resolved the same way as a single MultiSelect
									   // value.
									   Long valueId = (Long)DBUtilities.getInstance().getResultObject(tableName, new Criteria(Column.getColumn(tableName, "WORKORDERID"), woId, 0), columnName);
									   if(valueId != null)
									   {
										   Row arcCatResourceRow = new Row("Arc_WorkOrder_CatResQuestions");
										   arcCatResourceRow.set("RESOURCEID", arcRes.get("RESOURCEID"));
										   arcCatResourceRow.set("QUESTION", displayName);
										   Double answerCost = 0d;
										   if(referenceEntity == null) {
											   answer = (String)DBUtilities.getInstance().getResultObject("Request_UDF_PickListValues", new Criteria(Column.getColumn("Request_UDF_PickListValues", "PickListID"), valueId, 0), "VALUE");
											   answerCost = getCostFromJSON(attributeJSON, apiName, valueId);
										   }else if(referenceEntity.equals(productReferId)) {
											   Row productRow = DBUtilities.getInstance().getTheFirstRow("ComponentDefinition",new Criteria(new Column("ComponentDefinition", "COMPONENTID"), valueId, 0));
											   answer = (String)productRow.get("COMPONENTNAME");
											   answerCost = (Double) productRow.get("COST");
										   }else	{
											   Row softwareRow = DBUtilities.getInstance().getTheFirstRow("SoftwareList",new Criteria(new Column("SoftwareList", "SOFTWAREID"), valueId, 0));
											   answer = (String)softwareRow.get("SOFTWARENAME");
											   answerCost = (Double) softwareRow.get("COST");
										   }
										   arcCatResourceRow.set("ANSWER", answer );
										   arcCatResourceRow.set("ANSWERCOST", answerCost==null?0:answerCost );
										   newResDO.addRow(arcCatResourceRow);
									   }
								   }
							   }
						   }
					   }
					   // All resource and answer rows for the batch are added in one call.
					   DataAccessUtil.getInstance().add(newResDO);
				   }
				   break;
			   }
			   else if("Arc_TaskDetailsHistoryDiff".equals(targetArchiveTable))
			   {
				   // Task history diffs are copied row by row. PREV_VALUE and CURRENT_VALUE of
				   // Comments and Description have their image links rewritten, and other columns
				   // are copied as they are.
				   DataObject taskHistoryDiffDO = ResourcesUtil.getInstance().get(sq);
				   if(!taskHistoryDiffDO.isEmpty())
				   {
					   DataObject arcTaskHistoryDiffDO = DataAccessUtil.getInstance().constructDataObject();
					   Iterator taskItr = taskHistoryDiffDO.getRows("TaskDetailsHistoryDiff");
					   while(taskItr.hasNext())
					   {
						   Row taskHisDiffRow = (Row) taskItr.next();
						   Row arcTaskHisDiffRow = new Row("Arc_TaskDetailsHistoryDiff");
						   arcTaskHisDiffRow.set("HISTORYDIFFID", taskHisDiffRow.get("HISTORYDIFFID"));
						   arcTaskHisDiffRow.set("HISTORYID", taskHisDiffRow.get("HISTORYID"));
						   arcTaskHisDiffRow.set("COLUMNNAME", taskHisDiffRow.get("COLUMNNAME"));
						   String prevVal = taskHisDiffRow.getString("PREV_VALUE");
						   String currVal = taskHisDiffRow.getString("CURRENT_VALUE");
						   if("Comments".equals(taskHisDiffRow.getString("COLUMNNAME")) || "Description".equals(taskHisDiffRow.getString("COLUMNNAME")))
						   {
							   prevVal = modifyContentValue(taskHisDiffRow.getString("COLUMNNAME"),prevVal,targetArchiveTable);
							   currVal = modifyContentValue(taskHisDiffRow.getString("COLUMNNAME"), currVal,targetArchiveTable);
						   }
						   arcTaskHisDiffRow.set("PREV_VALUE", prevVal);
						   arcTaskHisDiffRow.set("CURRENT_VALUE", currVal);
						   arcTaskHistoryDiffDO.addRow(arcTaskHisDiffRow);
					   }
					   DataAccessUtil.getInstance().add(arcTaskHistoryDiffDO);
				   }
				  continue;
			   }
			   // Generic path: the segment query is turned into SQL and wrapped as INSERT INTO
			   // target SELECT ..., with an explicit column list when the XML lists columns.
			   String selectQuery = RelationalAPI.getInstance().getSelectSQL(sq);
			   logger.log(Level.FINE,"SELECT QUERY : {0}",selectQuery);
			   ArrayList cols2insert = getColumnsToInsert(archiveTableElement);
			   StringBuffer cols2insertStr = new StringBuffer("(");
				   for(int colindex = 0; colindex<cols2insert.size(); colindex++)
				   {
					   if(colindex > 0)
					   {				
						   cols2insertStr.append(COMMA);
					   }
					   Column col = (Column)cols2insert.get(colindex);
					   cols2insertStr.append(col.getColumnAlias());
				   }
				   cols2insertStr.append(")");
				   String insertQuery = "INSERT INTO "+targetArchiveTable+ " " + selectQuery;
				   if(cols2insert.size() > 0)
				   {
					   // A * among the listed column aliases hands the whole statement to
					   // getInsertQuery, which takes the source table's columns from the
					   // ColumnAliases metadata instead.
					   if(cols2insertStr.toString().contains("*"))
					   {
						   insertQuery = getInsertQuery(targetArchiveTable,archiveCriteriaTableName,sq, archiveCriteriaColumnName);
					   }
					   else
					   {
						   // Example: columns A and B give INSERT INTO Arc_X (A,B) SELECT .... The
						   // list follows the columnIndex attributes, which is the same order
						   // getArchiveSelectQuery uses, so the names line up with the selected
						   // values.
						   insertQuery = "INSERT INTO "+targetArchiveTable + " " + cols2insertStr.toString()+ " " + selectQuery;
					   }
				   }
				logger.log(Level.FINE,"INSERT QUERY : {0}",insertQuery);
				// Goes through executeUpdateQuery, which rethrows any SQL error and so fails the
				// whole batch.
				executeUpdateQuery(insertQuery);
				if("Arc_WorkOrder".equals(targetArchiveTable))
				{
					// EMAIL_CC is copied only after the INSERT, because it updates the
					// Arc_WorkOrder rows that were just created for this segment.
					archiveEmailCCData(idSubArray);
				}
				int woLen = parentWorkOrderArray.length;
				// Adds each request in the batch to the search index, using its archived row
				// joined to the requester and technician user names under separate aliases.
				if("Arc_WorkOrder".equals(targetArchiveTable))
				{
					for (int i = 0; i < woLen; i++)
					{
						Long woId = parentWorkOrderArray[i];
						SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
						Join join = new Join("Arc_WorkOrder", "SDUser", new String[] {"REQUESTERID"}, new String[] {"USERID"}, "Arc_WorkOrder", "Requester", 1);
						sql.addJoin(join);
						join = new Join("SDUser", "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, "Requester", "ArcRequester", 1);
						sql.addJoin(join);
						join = new Join("Arc_WorkOrder", "SDUser", new String[] {"OWNERID"}, new String[] {"USERID"}, "Arc_WorkOrder", "Technician", 1);
						sql.addJoin(join);
						join = new Join("SDUser", "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, "Technician", "ArcTechnician", 1);
						sql.addJoin(join);
						sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
						sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "TITLE"));
						sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "DESCRIPTION"));
						sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "MODENAME"));
						sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "CATEGORYNAME"));
						sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "SUBCATEGORYNAME"));
						sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "ITEMNAME"));
						sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "QUEUENAME"));
						sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "STATUSNAME"));
						sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "PRIORITYNAME"));
						sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "LEVELNAME"));
						sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "IMPACTNAME"));
						sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "URGENCYNAME"));
						sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "REQUESTTYPE"));
						sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "REQUESTERID"));
						sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "OWNERID"));
						sql.addSelectColumn(Column.getColumn("Requester", "USERID"));
						sql.addSelectColumn(Column.getColumn("ArcRequester", "USER_ID"));
						sql.addSelectColumn(Column.getColumn("ArcRequester", "FIRST_NAME"));
						sql.addSelectColumn(Column.getColumn("Technician", "USERID"));
						sql.addSelectColumn(Column.getColumn("ArcTechnician", "USER_ID"));
						sql.addSelectColumn(Column.getColumn("ArcTechnician", "FIRST_NAME"));
						Criteria crit = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woId, 0);
						sql.setCriteria(crit);
						DataObject indexDobj = DataAccessUtil.getInstance().get(sql);
						LuceneIndexUtil.getInstance().addToIndexRecord(indexDobj);
					}
				}
				  // Non-system notifications of the batch are added to the search index as
				  // Arc_Notification records that carry only their IDs.
				  if("Arc_Notification".equals(targetArchiveTable) )
					{
					    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
					    Join join = new Join("Notify_WorkOrder", "RequestNotification", new String[] { "NOTIFICATIONID" }, new String[] { "NOTIFICATIONID" }, 1);
					    sql.addJoin(join);
					    
					    Criteria crit = new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), parentWorkOrderArray, 8);                    
					    crit = crit.and(new Criteria(Column.getColumn("RequestNotification", "IS_SYSTEM_NOTIFICATION"), false, 0));
					    sql.setCriteria(crit);
					    sql.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONID"));
					    DataObject userTechConvDObj = ResourcesUtil.getInstance().get(sql);
					    Iterator itr = userTechConvDObj.getRows("RequestNotification");
					    DataObject arcConvDobj = DataAccessUtil.getInstance().constructDataObject();
					    while(itr.hasNext())
					    {
					        Row row = (Row)itr.next();
					        Long convId = row.getLong("NOTIFICATIONID");
					        Row arcConvRow = new Row("Arc_Notification");
					        arcConvRow.set("NOTIFICATIONID", convId);
					        arcConvDobj.addRow(arcConvRow);
					    }
					    LuceneIndexUtil.getInstance().addToIndexRecord(arcConvDobj);

					}
				if(imageTableEntityMap.containsKey(targetArchiveTable)){
					// Request and notification images only need their MediaDetails module changed.
					// That is done with one UPDATE whose IN list is a subquery on the archive
					// images table for this segment; for Arc_WorkOrderImages the module becomes
					// archive_request.
					if("Arc_WorkOrderImages".equals(targetArchiveTable)  || "Arc_NotificationImages".equals(targetArchiveTable) )
                    {
                    	SelectQuery arcImages = new SelectQueryImpl(Table.getTable(targetArchiveTable));
                    	arcImages.addSelectColumn(Column.getColumn(targetArchiveTable, "MEDIAID"));
                    	arcImages.setCriteria(new Criteria(Column.getColumn(targetArchiveTable, archiveCriteriaColumnName), idSubArray, 8));
                    	String imagesSelectQuery = RelationalAPI.getInstance().getSelectSQL(arcImages);
                    	String updateQuery = "UPDATE MediaDetails SET MODULE='"+imageTableEntityMap.get(targetArchiveTable)+"' WHERE mediaid IN ("+imagesSelectQuery+")";
                    	logger.log(Level.FINE,"UPDATE QUERY : {0}; for MediaDetails table wrt request inline images",updateQuery);
						executeUpdateQuery(updateQuery);
                    }
					else if("Arc_NotesImages".equals(targetArchiveTable))
					{
						// Notes, task, worklog and task comment images also need the links in the
						// archived HTML rewritten, which updateImageDetails does together with the
						// module change.
						updateImageDetails("Arc_WorkOrder_Notes","NOTESID",targetArchiveTable,"NOTESTEXT",idSubArray);
					}
					else if("Arc_TaskImages".equals(targetArchiveTable)){
						updateImageDetails("Arc_TaskDetails","TASKID",targetArchiveTable,"DESCRIPTION",idSubArray);
					}
					else if("Arc_ChargesImages".equals(targetArchiveTable)){
						updateImageDetails("Arc_ChargesTable","CHARGEID",targetArchiveTable,"DESCRIPTION",idSubArray);
					}
					else if("Arc_CommentImages".equals(targetArchiveTable)){
						updateImageDetails("Arc_TaskComments","COMMENTID",targetArchiveTable,"COMMENT",idSubArray);
					}
				}
		   }
		  logger.log(Level.FINE,"End Archive For : {0}",targetArchiveTable);
		  }
		else
		{
		   logger.log(Level.FINE,"idArray is NULL for : {0}",targetArchiveTable);
		}
	  }
  }

  /**
   * Looks up attributeJSON[apiName][option]["cost"]. JSONObject.NULL.equals is true for a null
   * argument, so each check also covers a missing level. Example: {"f": {"42": {"cost": 7.5}}}
   * with apiName f and option 42 gives 7.5; any missing level gives null.
   */
  private Double getCostFromJSON(JSONObject attributeJSON, String apiName, Long option) throws Exception {
	 if(!JSONObject.NULL.equals(attributeJSON)) {
		 JSONObject apiObject = attributeJSON.optJSONObject(apiName);
		 if(!JSONObject.NULL.equals(apiObject)) {
			 JSONObject optionObj = apiObject.optJSONObject(option.toString());
			 if(!JSONObject.NULL.equals(optionObj) && optionObj.has("cost")) {
				return optionObj.optDouble("cost");
			 }
		 }
	 }
	return null;
  }

  /**
   * @param idArray (long array)
   * @param tableName
   * @param columnName
   * @return workOrderIdsCriteria
   * @throws Exception
   */
  public Criteria getCriteria(Long[] idArray,String tableName,String columnName) throws Exception
  {
	  // Returns null for a null array, which callers use to skip the query or delete. Otherwise it
	  // returns a single criterion that takes the whole ID array on tableName.columnName.
	  Criteria returnCriteria = null;
	  if(idArray != null)
	  {
		  Column criteriaColumn = new Column(tableName,columnName);
	      returnCriteria = new Criteria(criteriaColumn, idArray, 8);
	  }
	  return returnCriteria;
  }
  
  /**
   * Parses conf/SDPArchive.xml under the product root with the DocumentBuilder from SecurityUtil.
   * A missing file throws before parsing starts, and in every other case the stream is closed in
   * finally.
   */
  public Document getDocument() throws Exception
  {
	 Document  returnDoc = null;
	 String rootDir =  SDDataManager.getInstance().getRootDir();
	 String fileName = rootDir+File.separator+"conf"+File.separator+"SDPArchive.xml";
	 File file = new File(fileName);
	 FileInputStream xmlFileStream = new FileInputStream(file);
	 try
	 {
		 DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
		 returnDoc = docBuilder.parse(xmlFileStream);
	 }
	 catch(Exception e)
	 {
		 e.printStackTrace();
		 throw e;
	 }
	 finally
	 {
		 if(xmlFileStream != null)
		 {
			 xmlFileStream.close();
		 }
	 }	 
	 return returnDoc;
  }
  
  /**
   * Turns a criteria element into the distinct IDs of its CriteriaMainSelectColumn for the batch.
   * The query selects every column of that table plus any CriteriaOtherSelectColumn, adds the
   * joins from the first JoinList, and filters on Parent_WorkOrder.WORKORDERID, so those joins
   * must bring in a table under that name. It returns null when there is no main column element,
   * the table is not in tablesList, or nothing matches; a null batch throws.
   */
  public Long[] getIdArrayForCriteria(Element criteriaElement, Long[] parentWorkOrderArray) throws Exception
  {
	  if(parentWorkOrderArray == null)
	  {
		  Exception e = new Exception("Parent WorkOrder Array is NULL");
		  throw e;
	  }
	  Long[] resultLongArray =null;
	  NodeList mainSelectColumnList = criteriaElement.getElementsByTagName("CriteriaMainSelectColumn");
	  if(mainSelectColumnList.getLength()>0)
	  {
		 Element mainSelectColumnElement = (Element)mainSelectColumnList.item(0);
		 String selectTableName = MDHSettings.getInstance().getDynamicTableName(mainSelectColumnElement.getAttribute("tableName"));
		 
		 if(!tablesList.contains(selectTableName.trim())){
			 logger.log(Level.WARNING,"Archive : Table not found : "+selectTableName);
			 return null;
		 }
		 
		 String selectColumnName = mainSelectColumnElement.getAttribute("columnName");
		 mainSelectColumnElement.getAttribute("isParent");
		 SelectQueryImpl sq = new SelectQueryImpl(new Table(selectTableName));
		 sq.addSelectColumn(new Column(selectTableName,"*"));
		 NodeList otherSelectColumnList = criteriaElement.getElementsByTagName("CriteriaOtherSelectColumn");
		 for(int otherSelectColIdx = 0; otherSelectColIdx< otherSelectColumnList.getLength(); otherSelectColIdx++)
		 {
			 Element otherSelectColumnElement = (Element)otherSelectColumnList.item(otherSelectColIdx);
			 // These table names are used as written, without the dynamic name mapping that the
			 // main table gets.
			 String otherSelectTableName = otherSelectColumnElement.getAttribute("tableName");
			 String otherSelectColumnName = otherSelectColumnElement.getAttribute("columnName");
			 String otherSelectColumnAlias = otherSelectColumnElement.getAttribute("columnAlias");
			 sq.addSelectColumn(new Column(otherSelectTableName,otherSelectColumnName,otherSelectColumnAlias));
		 }
		 NodeList joinList = criteriaElement.getElementsByTagName("JoinList");
		 if(joinList.getLength() >0)
		 {
			 Element joinListElement = (Element)joinList.item(0);
			 addJoinToSelectQuery(joinListElement,sq);
		 }
		 // WorkOrderID Criteria
		 Criteria parentCriteria = new Criteria(new Column("Parent_WorkOrder","WORKORDERID"),parentWorkOrderArray,8);
		 // draft="true" also requires RequestNotification.IS_DRAFT to be false, so the element's
		 // joins must include RequestNotification.
		 String draft = criteriaElement.getAttribute("draft");
		 if(draft != null && "true".equals(draft)){
			 Criteria draftCrit = new Criteria(Column.getColumn("RequestNotification", "IS_DRAFT"), false, 0);
			 parentCriteria = parentCriteria.and(draftCrit);
		 }
		 sq.setCriteria(parentCriteria);
		 String selectQuery = RelationalAPI.getInstance().getSelectSQL(sq);
		 logger.log(Level.FINE,"SELECT QUERY IN GET CRITERIA : {0}",selectQuery);
		 DataObject dataObject = ResourcesUtil.getInstance().get(sq);
		 logger.log(Level.FINE,"DATAOBJECT : {0}",dataObject);
		 // De-duplicates through getLongArrayFromDataObject, since joins can repeat one ID across
		 // several rows.
		 resultLongArray = getLongArrayFromDataObject(dataObject,selectTableName,selectColumnName);
	  }
	  return resultLongArray;
  }
  
  /**
   * Builds the select for an archiveTable element. The first SelectTable is the base table, every
   * SelectColumn is placed by its columnIndex attribute, and each SelectTable's JoinTable elements
   * are added. Indexes must run from 0 to n-1 with no gaps or repeats across all SelectTables, or
   * a slot stays null. Columns marked nullable="false" each add a null-based criterion, ANDed
   * together. Returns null when there are no SelectColumn elements.
   */
  public SelectQueryImpl getArchiveSelectQuery(Element archiveTableElement) throws Exception
  {
	  SelectQueryImpl sq = null;
	  Column[] selectColumnArray;
	  Criteria criteria=null;
	  // getElementsByTagName searches every descendant, so this count covers the SelectColumn
	  // elements under all SelectTable elements.
	  int totalSelectColumnCount = archiveTableElement.getElementsByTagName("SelectColumn").getLength();
	  if(totalSelectColumnCount > 0)
	  {
		  selectColumnArray = new Column[totalSelectColumnCount];
		  NodeList selectTableList = archiveTableElement.getElementsByTagName("SelectTable");
		  for(int selectTableIdx = 0; selectTableIdx < selectTableList.getLength(); selectTableIdx++)
		  {
			  Element selectTableElement = (Element)selectTableList.item(selectTableIdx);
			  String tableName = MDHSettings.getInstance().getDynamicTableName(selectTableElement.getAttribute("tableName"));
			  if(sq == null)
			  {
				  sq = new SelectQueryImpl(new Table(tableName));
			  }
			  NodeList selectColumnList = selectTableElement.getElementsByTagName("SelectColumn");
			  for(int selectColumnIdx = 0; selectColumnIdx < selectColumnList.getLength(); selectColumnIdx++)
			  {
				  Element selectColumnElement = (Element)selectColumnList.item(selectColumnIdx);
				  String columnName = selectColumnElement.getAttribute("columnName");
				  String columnAlias = selectColumnElement.getAttribute("columnAlias");
				  String columnIndexStr = selectColumnElement.getAttribute("columnIndex");
				  String nullable = selectColumnElement.getAttribute("nullable");
				  if("false".equals(nullable)){
					  Criteria c=new Criteria(new Column(tableName, columnName), null, 1);
						if(criteria==null){
							criteria=c;
						}else{
							criteria=criteria.and(c);
						}
				  }
				  // A missing or non-numeric columnIndex throws NumberFormatException, and an
				  // index at or above the total count throws ArrayIndexOutOfBoundsException.
				  int columnIndex = Integer.parseInt(columnIndexStr);
				  Column column = null;
				  if(columnAlias == null || (columnAlias != null && "".equals(columnAlias.trim())))
				  {
					  column = new Column(tableName,columnName);
				  }
				  else
				  {
					  column = new Column(tableName,columnName,columnAlias);
				  }
				  selectColumnArray[columnIndex] = column;
			  }
			  addJoinToSelectQuery(selectTableElement,sq);
		  }
		  for(int columnIndex = 0; columnIndex < totalSelectColumnCount ; columnIndex++)
		  {
			  sq.addSelectColumn(selectColumnArray[columnIndex],columnIndex);
		  }
	  }
	  if(criteria!=null){
		  sq.setCriteria(criteria);
	  }
	  return sq;
  }
  
  
  /**
   * Builds the same column list, in the same columnIndex order, as getArchiveSelectQuery, without
   * joins or criteria, so the INSERT column list lines up with the SELECT. Returns an empty list
   * when there are no SelectColumn elements.
   */
  public ArrayList getColumnsToInsert(Element archiveTableElement) throws Exception
  {
	  ArrayList columnToInsert = new ArrayList();
	  Column[] selectColumnArray;
	  int totalSelectColumnCount = archiveTableElement.getElementsByTagName("SelectColumn").getLength();
	  if(totalSelectColumnCount > 0)
	  {
		  selectColumnArray = new Column[totalSelectColumnCount];
		  NodeList selectTableList = archiveTableElement.getElementsByTagName("SelectTable");
		  for(int selectTableIdx = 0; selectTableIdx < selectTableList.getLength(); selectTableIdx++)
		  {
			  Element selectTableElement = (Element)selectTableList.item(selectTableIdx);
			  String tableName = MDHSettings.getInstance().getDynamicTableName(selectTableElement.getAttribute("tableName"));
			  NodeList selectColumnList = selectTableElement.getElementsByTagName("SelectColumn");
			  for(int selectColumnIdx = 0; selectColumnIdx < selectColumnList.getLength(); selectColumnIdx++)
			  {
				  Element selectColumnElement = (Element)selectColumnList.item(selectColumnIdx);
				  String columnName = selectColumnElement.getAttribute("columnName");
				  String columnAlias = selectColumnElement.getAttribute("columnAlias");
				  String columnIndexStr = selectColumnElement.getAttribute("columnIndex");
				  int columnIndex = Integer.parseInt(columnIndexStr);
				  Column column = null;
				  if(columnAlias == null || (columnAlias != null && "".equals(columnAlias.trim())))
				  {
					  column = new Column(tableName,columnName);
				  }
				  else
				  {
					  column = new Column(tableName,columnName,columnAlias);
				  }
				  selectColumnArray[columnIndex] = column;
			  }
		  }
		  for(int columnIndex = 0; columnIndex < totalSelectColumnCount ; columnIndex++)
		  {
			  columnToInsert.add(selectColumnArray[columnIndex]);
		  }
	  }
	  return columnToInsert;
  }
  
  
  /**
   * Adds one join per JoinTable element under selectElement, pairing JoinColumn base and
   * referenced columns by position. Aliases are used only when both are non-blank. The base name
   * and alias pass through dynamic name mapping, but the referenced table does not. A missing or
   * non-numeric joinType throws NumberFormatException.
   */
  public void addJoinToSelectQuery(Element selectElement,SelectQueryImpl sq) 
  { 
	  NodeList joinList = selectElement.getElementsByTagName("JoinTable");
	  for(int joinIdx = 0; joinIdx < joinList.getLength(); joinIdx++)
	  {
		  Element joinElement = (Element)joinList.item(joinIdx);
		  String joinTypeStr = joinElement.getAttribute("joinType");
		  int joinType = Integer.parseInt(joinTypeStr);
		  String baseTableName = MDHSettings.getInstance().getDynamicTableName(joinElement.getAttribute("baseTableName"));
		  String baseTableAlias = MDHSettings.getInstance().getDynamicTableName(joinElement.getAttribute("baseTableAlias"));
		  String referencedTableName = joinElement.getAttribute("referencedTableName");
		  String referencedTableAlias = joinElement.getAttribute("referencedTableAlias");
		  boolean validBaseTableAlias = baseTableAlias != null && !"".equals(baseTableAlias.trim());
		  boolean validReferencedTableAlias = referencedTableAlias != null && !"".equals(referencedTableAlias.trim());
		  NodeList joinColumnList = joinElement.getElementsByTagName("JoinColumn");
		  String[] baseColumns = new String[joinColumnList.getLength()];
		  String[] referencedColumns = new String[joinColumnList.getLength()];
		  for(int joinColumnIdx =0;joinColumnIdx<joinColumnList.getLength();joinColumnIdx++)
		  {
			  Element joinColumnElement = (Element)joinColumnList.item(joinColumnIdx);
			  String baseTableColumn  = joinColumnElement.getAttribute("baseTableColumn");
			  String referencedTableColumn = joinColumnElement.getAttribute("referencedTableColumn");
			  baseColumns[joinColumnIdx] = baseTableColumn;
			  referencedColumns[joinColumnIdx] = referencedTableColumn;
		  }
		  Join tableJoin= null;
		  if(validBaseTableAlias && validReferencedTableAlias)
		  {
			  tableJoin = new Join(baseTableName,referencedTableName,baseColumns,referencedColumns,baseTableAlias,referencedTableAlias,joinType);
		  }
		  else
		  {
			  tableJoin = new Join(baseTableName,referencedTableName,baseColumns,referencedColumns,joinType);
		  }
		  if(tableJoin != null)
		  {
			  sq.addJoin(tableJoin);
		  }
	  }
  }
  
  /* Delete Active Requests - START */
  
  public Long[] getWorkOrderId(SelectQuery sq) throws Exception
  {
	  // Returns the distinct WorkOrder IDs of the page in first-seen order, or null when nothing
	  // matched.
	  Long[] parentWorkOrderIdArray = null;
	  DataObject workOrderDO = ResourcesUtil.getInstance().get(sq);
	  parentWorkOrderIdArray = getLongArrayFromDataObject(workOrderDO, "WorkOrder", "WORKORDERID");
	  return parentWorkOrderIdArray;
  }
  
  /**
   * Form with no exception type, so the IS_ACCOUNT_ACTIVE condition in the full form is never
   * added for these callers.
   */
  public Long[] handleToCcException(Long[] workOrderIdArray, Boolean isArchive) throws Exception {
      return handleToCcException(workOrderIdArray, isArchive, null);
  }
  
  /**
   * Builds one criterion per To/CC rule on the recipient email column, each ANDed with TO or CC,
   * and ORs them together. It finds the batch requests that have a matching recipient and queries
   * the batch again, returning the requests that remain. When isArchive is true it uses the
   * archive recipient and request tables. It returns the input unchanged for a null or empty
   * batch, no rules, or no match.
   */
  public Long[] handleToCcException(Long[] workOrderIdArray, Boolean isArchive, String type) throws Exception {
      if(workOrderIdArray != null && workOrderIdArray.length>0 && !emailFilterDataObj.isEmpty()){
          String tableName = "WorkOrder_Recipients";
              String joinTableName = "WorkOrder";
              if(isArchive){
                  tableName = "Arc_WorkOrder_Recipients";
                  joinTableName = "Arc_WorkOrder";
              }
              Criteria mainCriteria = null;              
              Iterator itr = emailFilterDataObj.getRows("Archive_Exceptions");
              while(itr.hasNext()){
                  Row row = (Row)itr.next();
                  String ruleStr = (String)row.get("RULE_STRING");
                  String condVal = (String)row.get("CONDITION_STRING");
                  String data = (String)row.get("VALUE");
                  logger.log(Level.FINE,"ruleStr Length @ handleToCcException : {0}", ruleStr);
                  logger.log(Level.FINE,"condVal Length @ handleToCcException : {0}", condVal);
                  logger.log(Level.FINE,"data Length @ handleToCcException : {0}", data); 
                  int comparator = -1;
                 // CONTAIN, BEGINS and ENDS share one comparator, and getStringCriteria also
                 // receives the condition name. An unknown condition keeps -1.
                 if(condVal.equals("CONTAIN") || condVal.equals("BEGINS") || condVal.equals("ENDS")){
                     comparator = 3;
                 }
                 else if(condVal.equals("D_N_CONTAIN")){
                     comparator = 2;
                 }
                 else if(condVal.equals("IS")){
                     comparator = 1;
                 }
                 else if(condVal.equals("IS_NOT")){
                     comparator = 0;
                 }
                 StringUtil strUtil = new StringUtil();
                 // A rule's VALUE is a comma-separated list, so a value with two entries gives a
                 // two-element vector and one criterion covering both.
                 Vector dataVector = strUtil.makeVector(data, COMMA);
                 Column column = Column.getColumn(tableName, "RECIPIENT_EMAIL");
                 Criteria criteria = SDArchiveRuleUtil.getInstance().getStringCriteria(column, dataVector, condVal, comparator);
                // Rows of any other rule string keep only the email condition, with no TO or CC
                // restriction.
                if("TO_EMAIL".equals(ruleStr)){
                    Criteria toCriteria = new Criteria(Column.getColumn(tableName, "TO_CC_BCC"), "TO", 0);
                    criteria = criteria.and(toCriteria);
                }
                else if("CC_EMAIL".equals(ruleStr)){
                    Criteria ccCriteria = new Criteria(Column.getColumn(tableName, "TO_CC_BCC"), "CC", 0);
                    criteria = criteria.and(ccCriteria);
                }
           	logger.log(Level.FINE,"criteria @ handleToCcException : {0}",criteria);
                if(mainCriteria == null){
                    mainCriteria = criteria;
                }
                else{
                    mainCriteria = mainCriteria.or(criteria);
                   }
           }
           if(mainCriteria != null){
            logger.log(Level.FINE,"mainCriteria @ handleToCcException : {0}",mainCriteria);
            Criteria woIdCriteria = new Criteria(Column.getColumn(tableName, "WORKORDERID"), workOrderIdArray, 8);
            mainCriteria = mainCriteria.and(woIdCriteria);
            logger.log(Level.FINE,"mainCriteria after applying woId criteria @ handleToCcException : {0}",mainCriteria);
            DataObject doNotArchiveDataObj = DataAccessUtil.getInstance().get(tableName, mainCriteria);
            if(!doNotArchiveDataObj.isEmpty()){
                Long[] doNotArchiveIds = getLongArrayFromDataObject(doNotArchiveDataObj, tableName, "WORKORDERID");
                logger.log(Level.INFO,"doNotArchiveIds length @ handleToCcException : {0}",doNotArchiveIds.length);
                if(doNotArchiveIds != null && doNotArchiveIds.length>0){
                    Criteria c1 = new Criteria(Column.getColumn(joinTableName, "WORKORDERID"), workOrderIdArray, 8);
                    Criteria c2 = new Criteria(Column.getColumn(joinTableName, "WORKORDERID"), doNotArchiveIds, 9);
	                // The extra account condition applies only to the archive phase under
	                // isMSPLicense, because the deletion phase calls the two-argument form.
	                if (ServiceDeskUtil.isMSPLicense() && SDArchiveConfigUtil.archiveExceptionType.equals(type)) {
	                    c2 = c2.or(new Criteria(Column.getColumn(joinTableName, "IS_ACCOUNT_ACTIVE"), false, 0));
	                }
                    DataObject archiveDataObj = DataAccessUtil.getInstance().get(joinTableName, c1.and(c2));
                    // An empty result becomes an empty array, not null. The caller then counts the
                    // whole page as held back and moves its window past it.
                    workOrderIdArray = archiveDataObj.isEmpty() ? new Long[0] : getLongArrayFromDataObject(archiveDataObj, joinTableName, "WORKORDERID");
                }
            }
          }
      }
     return workOrderIdArray;
  }
  
  /* Delete Active Requests - END */
  
  /**
   * This method returns the Long (object) array from DataObject by taking table and corresponding column name as parameters 
   * @param dataObject
   * @param tableName
   * @param columnName
   * @return Long[]
   * @throws Exception{@link Exception}
   */
  public Long[] getLongArrayFromDataObject(DataObject dataObject,String tableName,String columnName) throws Exception {
	  // Keeps first-seen order and drops duplicates with a list scan. Example: values 5, 7, 5 give
	  // [5, 7]. Returns null when the object is empty or lacks the table.
	  if((!dataObject.isEmpty())&&(dataObject.containsTable(tableName))){
		  ArrayList<Long> array = new ArrayList<Long>(); 
		  Iterator itr = dataObject.get(tableName,columnName);
		  Long idValue = null;
		  while(itr.hasNext())
		  {
			  idValue = (Long) itr.next();
			  if(!array.contains(idValue))
			  {
			  array.add(idValue); 
			  }
			  }
		  return array.toArray(new Long[array.size()]);  
	  }
	  return null;
  }
  
  /**
   * This method is used to execute Update Query
   * @param updateQuery - {@link String}
   * @throws Exception
   */
  public void executeUpdateQuery(String updateQuery)throws Exception
  {
	  // Runs raw SQL on its own connection from DBUtilities. The statement and connection are
	  // released in finally, and failures are logged with the query text and rethrown.
	  Connection conn = null;
	  Statement stmt = null;
	  try{
		conn  = DBUtilities.getInstance().getConnection("SDArchiveUtil update query");
		stmt = conn.createStatement();
		 stmt.executeUpdate(updateQuery);
	  }
	  catch(Exception e)
	  {
		  logger.log(Level.SEVERE,"Exception while executeUpdateQuery in SDArchiveUtil QUERY : {0}",updateQuery);
		  logger.log(Level.SEVERE,"Exception while executeUpdateQuery in SDArchiveUtil EXCEPTION MESSAGE : {0}",e.getMessage());
		  e.printStackTrace();
		  throw e;
	  }
	  finally
	  {
		  if(stmt != null )
		  {
			  stmt.close(); 
		  }
		  if(conn != null)
		  {
			  DBUtilities.getInstance().closeConnection(conn);
		  }
	  }
  }
  
  /**
   * Folder name for a group of WO_GROUP_COUNT IDs. Example: ID 2500 gives 2500/1001 = 2, so
   * firstID is 2001, lastID is 3000 and the folder is 2001_3000.
   */
  public String getDescFolder(Long workOrderId) throws Exception
  {
  	Long firstID = ((workOrderId/(WO_GROUP_COUNT+1)) * WO_GROUP_COUNT) + 1;
  	Long lastID = firstID + WO_GROUP_COUNT - 1;
  	String subDir = firstID + "_" + lastID; //NO I18N
  	return subDir;
  }
  
  /*handles work order description archive*/
  private void handleDescription( DataObject dataObj,ArrayList createdFilesList,ArrayList<Long> contentAttachments)throws Exception
  {
	  // When a description is held in an attachment, its text replaces FULLDESCRIPTION in the data
	  // object, and the attachment ID is queued for deletion after the batch succeeds. An empty
	  // attachment leaves the stored value in place. A second pass then writes every row to a
	  // file.
	  logger.log(Level.FINE,"Starting Description Movement.");
    if(!dataObj.isEmpty() && dataObj.containsTable("WorkOrderToDescription")){
	 Iterator rowItr = dataObj.getRows("WorkOrderToDescription");
	 while(rowItr.hasNext())
	  {
		Row tmpRow = (Row)rowItr.next();
		Long attachID = (Long) tmpRow.get("ATTACHMENTID");
		if(attachID!=null)
		{
			String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
			if(content.length()>0)
			{
				tmpRow.set("FULLDESCRIPTION", content);
				dataObj.updateRow(tmpRow);
			}
			// Queued even when the attachment was empty, so it is deleted once the batch
			// completes.
			contentAttachments.add(attachID);
		}
	}
    rowItr = dataObj.getRows("WorkOrderToDescription");
    while(rowItr.hasNext()){
		Row woDescriptionRow = (Row)rowItr.next(); 
		moveDescriptionToFile(woDescriptionRow,createdFilesList); 
	}
  }
  }
  
  /**
   * Same two passes as handleDescription for RequestResolution rows: attachment text replaces
   * RESOLUTION, the attachment is queued for deletion, and then each row is written to a file.
   */
  private void handleResolution(DataObject resDO,ArrayList createdFilesList,ArrayList<Long> contentAttachments)throws Exception
  {
    logger.log(Level.FINE,"Handling resolution html file handling");
    Iterator rowItr = resDO.getRows("RequestResolution");
    while(rowItr.hasNext())
	{
		Row resRow = (Row)rowItr.next();
		Long attachId = (Long) resRow.get("ATTACHMENTID");
		if(attachId!=null)
		{
	        String resoContent = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachId);
	        if(resoContent.length()>0)
	        {
	        	resRow.set("RESOLUTION", resoContent);
	        	resDO.updateRow(resRow);
	        }
	        contentAttachments.add(attachId);
		}
	}
    rowItr = resDO.getRows("RequestResolution");
    while(rowItr.hasNext()){
		Row resolutionRow = (Row)rowItr.next();  
		moveResolutionToFile(resolutionRow,createdFilesList);
	}
  }
  
  /**
   * Writes to <baseDirForReso>/<group>/<REQUESTID>.html, storing placeholder text when the
   * resolution is null. The table name passed to modifyContentValue matches none of its branches,
   * so only the common request-URL prefix is rewritten.
   */
  private void moveResolutionToFile(Row resRow,ArrayList createdFilesList) throws Exception
  {
    logger.log(Level.FINE,"moveResolutionToFile : {0}",resRow);
    Long requestId = (Long)resRow.get("REQUESTID");
    String resolution = (String)resRow.get("RESOLUTION");
    if(resolution==null)
    {
  	  resolution = "No Resolution available.";
    }
	resolution = modifyContentValue(null, resolution, "ARC_REQUESTRESOLUTION");
    String subDir = getInstance().getDescFolder(requestId);
    String targetFolderName = null;
    targetFolderName = baseDirForReso + File.separator + subDir;
    logger.log(Level.FINE,"targetFolderName in  moveResolutionToFile : {0}",targetFolderName);
    writeToFile(targetFolderName,requestId,resolution,createdFilesList);   
  }
  
  /**
   * Same two passes for notification descriptions. The rows may include ones that
   * handleOldNotificationTable added from older tables.
   */
  private void handleNotificationDesc(DataObject dataObj,ArrayList createdFilesList,ArrayList<Long> contentAttachments) throws Exception
  {
		  if(!dataObj.isEmpty() && dataObj.containsTable("RequestNotificationToDesc")){
		  Iterator rowItr = dataObj.getRows("RequestNotificationToDesc");
		  while(rowItr.hasNext())
		  {
		 		Row tmpRow = (Row)rowItr.next();
		 		Long attachID = (Long) tmpRow.get("ATTACHMENTID");
				if(attachID!=null)
				{
					String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
					if(content.length()>0)
					{
						tmpRow.set("DESCRIPTION", content);
						dataObj.updateRow(tmpRow);
					}
					contentAttachments.add(attachID);
				}
		}
		  rowItr = dataObj.getRows("RequestNotificationToDesc");
		   while(rowItr.hasNext()){
				Row notificationRow = (Row)rowItr.next();  
				moveNotificationToFile(notificationRow,createdFilesList);
			}
		  }
  }
  
  /**
   * Handles each request in turn. Its description rows, resolution rows and notification
   * descriptions, including those in older tables, are written as HTML files, and its history
   * folder is moved. The three query objects are reused with a new criterion for each request. Any
   * failure is logged with the request ID and rethrown, which fails the whole batch; a null or
   * empty array is only logged.
   */
  public void moveContentsToFile(Long[] parentIdArray,ArrayList createdFilesList,ArrayList<Long> contentAttachments) throws Exception
  {	  
	  if(parentIdArray!=null && parentIdArray.length>0)
	  {
		  SelectQuery descSQ = SDArchiveQueryUtil.getInstance().getSelectQueryForDescriptionArchive();
		  SelectQuery resoSQ = new SelectQueryImpl(Table.getTable("RequestResolution"));
		  resoSQ.addSelectColumn(new Column("RequestResolution","*"));
		  SelectQuery notifyDescSQ = SDArchiveQueryUtil.getInstance().getSelectQueryForNotificationArchive();
		  SelectQueryImpl woThrdSQ = new SelectQueryImpl(new Table("WorkOrder"));
		  woThrdSQ.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));  
		  Criteria desCriteria = null;
		  Criteria notifyCriteria = null;
		  Criteria resCrit = null;
		  int i=0;
		  while(i<parentIdArray.length)
		  {
			  Long workOrderId = parentIdArray[i];
			  try{
	    				   desCriteria = new Criteria(new Column("WorkOrderToDescription", "WORKORDERID"), workOrderId, 0);
	    				   descSQ.setCriteria(desCriteria);
	    					DataObject descDataObject = DataAccessUtil.getInstance().get(descSQ);
	    					if(!descDataObject.isEmpty() && descDataObject.containsTable("WorkOrderToDescription")){ 
	    						handleDescription(descDataObject,createdFilesList,contentAttachments);
	    					}
	    					
	    				resCrit = new Criteria(Column.getColumn("RequestResolution", "REQUESTID"), workOrderId, 0);
	    				resoSQ.setCriteria(resCrit);
	    			  
	    				DataObject resDO = DataAccessUtil.getInstance().get(resoSQ);
	    				if(!resDO.isEmpty() && resDO.containsTable("RequestResolution")){
	    					handleResolution(resDO,createdFilesList,contentAttachments);    		
	    				}
	    				
	    				notifyCriteria = new Criteria(new Column("WorkOrder", "WORKORDERID"), workOrderId, 0);
	    				notifyDescSQ.setCriteria(notifyCriteria);
	    				DataObject notifyDataObject = DataAccessUtil.getInstance().get(notifyDescSQ);
	    				// Adds RequestNotificationToDesc rows for notifications whose text is
	    				// still in the older tables, so the check below also sees them.
	    				notifyDataObject = handleOldNotificationTable(notifyDataObject);
						if(!notifyDataObject.isEmpty() && notifyDataObject.containsTable("RequestNotificationToDesc")){
	    					handleNotificationDesc( notifyDataObject,createdFilesList,contentAttachments);
	    				}
						// Moves the request's history files on disk; this is not covered by
						// createdFilesList or by the rollback in archiveAndRemoveData.
						handleDescHistory(workOrderId);
						 i++;
	    		  }
			catch(Exception e)
			{
					logger.log(Level.SEVERE,"Exception @ moveContentsToFile(...) for parentId :{0}",workOrderId);
				e.printStackTrace();
				throw e;
			}
		}
	}
	else
	{
		logger.log(Level.SEVERE,"workOrderIdArray is NULL @ moveContentsToFile(...)");
	}	
 }
  
  /**
   * Writes to <baseDirForDesc>/<group>/<WORKORDERID>.html, using placeholder text for a null
   * description. Image links are rewritten with the Arc_WorkOrder target, which changes only the
   * request-URL prefix.
   */
  private void moveDescriptionToFile(Row woDescriptionRow,ArrayList createdFilesList) throws Exception
  {
    logger.log(Level.FINE,"moveDescriptionToFile : {0}",woDescriptionRow);
    Long workOrderId = (Long)woDescriptionRow.get("WORKORDERID");
    String description = (String)woDescriptionRow.get("FULLDESCRIPTION");
    logger.log(Level.FINE,"Going to move Description to File For WorkOrder : {0}",workOrderId);
    logger.log(Level.FINE,"Going to move Description to File For WorkOrder : {0}",description);
    
    if(description==null)
    {
    	description = "No Description available.";
    }
    description = modifyContentValue(null, description, "Arc_WorkOrder");
    String subDir = getInstance().getDescFolder(workOrderId);
    String targetFolderName = null;
    targetFolderName = baseDirForDesc + File.separator + subDir;
    logger.log(Level.FINE,"targetFolderName in  moveDescriptionToFile : {0}",targetFolderName);
    writeToFile(targetFolderName,workOrderId,description,createdFilesList);
  }
  
  /**
   * The file name and the folder group both come from the notification ID. The content has its
   * links rewritten to archive notification paths and is then cleaned with getCleanHTML.
   */
  private void moveNotificationToFile(Row notificationRow, ArrayList createdFilesList) throws Exception {
      Long notificationId = (Long) notificationRow.get("NOTIFICATIONID");
    logger.log(Level.FINE,"Going to move Description to File For Notification : {0}",notificationId);
    String subDir = getInstance().getDescFolder(notificationId);
    String targetFolderName = baseDirForNotification + File.separator + subDir;
    String description = (String) notificationRow.get("DESCRIPTION");
    description = modifyContentValue(null, description, "Arc_Notification");
    description = StringUtil.getInstance().getCleanHTML(description);
    writeToFile(targetFolderName,notificationId,description,createdFilesList);
  }
  
  /**
   * Creates the folder if needed and writes the content to <folder>/<id>.html, replacing any
   * existing file; String.getBytes() uses the platform default charset. The path is recorded only
   * after the write succeeds, so a rollback through deleteFiles removes it.
   */
  private void writeToFile(String targetFolderName,Long id, String content,ArrayList createdFilesList) throws Exception
  {
    File file = new File(targetFolderName);   
    file.mkdirs();
    FileOutputStream fos = null;
    try{
      String targetFileName = targetFolderName + File.separator + id.toString() + ".html";
      logger.log(Level.FINE,"targetFileName in writeToFile : {0}",targetFileName);
      fos = new FileOutputStream(targetFileName);
      byte[] bufr = content.getBytes();
      fos.write(bufr);
      logger.log(Level.FINE,"Write To File Completed : {0}",id);
      if(createdFilesList == null)
      {
    	  createdFilesList = new ArrayList();
      }
      createdFilesList.add(targetFileName);
    }
    catch(Exception e)
    {
      logger.log(Level.SEVERE, "Exception occured in writeTofile : {0}",e.getMessage());
      e.printStackTrace();
      throw e;
    }
    finally
    {
      if(fos!=null)
      {
        fos.close();
        logger.log(Level.FINE,"Closing FOS in writeTofile : {0}",id);
      }
      
    }
  }
  
  /**
   * Best effort: each listed file that still exists is deleted and the result logged; a failed
   * delete is neither retried nor reported to the caller.
   */
  private void deleteFiles(ArrayList filesList) throws Exception {
	if(filesList != null && filesList.size()>0)  
	{
		for(int i=0;i<filesList.size(); i++)
		{
			String fileName = (String)filesList.get(i);
			File fileObject = new File(fileName);
			if(fileObject.exists())
			{
				 boolean isDeleted = fileObject.delete();
			     logger.log(Level.FINE,"Delete {0} : " + isDeleted,  fileName);//NO I18N
			}
		}
	}
 }
  
  /**
   * Adds one ErrorLog row under Admin / Data Deletion/Archiving with the current time, and a null
   * owner becomes 1. Failures are logged and swallowed, so a logging problem never stops a run.
   */
  public void addArchiveLog(Long ownerId, String logMessage, String probCause, String logType, String logAction) {
    DataObject dataObject = null;
    try{
      if(ownerId == null){
        ownerId  = 1L;
      }
      Row errorLogRow = new Row("ErrorLog");
      errorLogRow.set("OCCURREDTIME", new Long(System.currentTimeMillis()));
      errorLogRow.set("MESSAGE", logMessage);
      errorLogRow.set("ERRORMODULE", "Admin");
      errorLogRow.set("SUBERRORMODULE", "Data Deletion/Archiving");
      errorLogRow.set("OWNERID",ownerId);
      errorLogRow.set("PROBABLECAUSE", probCause);
      errorLogRow.set("TYPE", logType);
      errorLogRow.set("ACTION", logAction);
      dataObject = ResourcesUtil.getInstance().constructDataObject();
      dataObject.addRow(errorLogRow);
      ResourcesUtil.getInstance().add(dataObject);
    }
    catch(Exception e){
      logger.log(Level.SEVERE,"Exception occured when adding archive log");
      logger.log(Level.SEVERE,"DataObject : {0}",dataObject);
      e.printStackTrace();
    }
  }
  
  /**
   * Builds INSERT INTO target (cols) SELECT ... FROM source [LEFT JOINs] WHERE criteria. The
   * columns are the ColumnAliases entries for the source table that have no FIELD_GROUP, with
   * primaryCol added last. Plain columns are copied as source.column. UDF columns of dynamic UDF
   * tables with a selectable type are replaced by the referenced record's name, reached through a
   * LEFT JOIN aliased <column>_alias. The WHERE text is the string form of the segment criteria.
   */
  private String getInsertQuery(String targetArchiveTable, String sourceTableName, SelectQueryImpl sq, String primaryCol) throws Exception {
	  DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(sourceTableName);
	  Criteria tableCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), sourceTableName, 0);
	  Criteria questionSkipCriteria = new Criteria(Column.getColumn("ColumnAliases", "FIELD_GROUP"), null, 0);
	  Criteria queryCrit = sq.getCriteria();
	  Vector columnsVec = DBUtilities.getInstance().getResultVector("ColumnAliases", tableCrit.and(questionSkipCriteria), "COLUMNNAME");
	  columnsVec.add(primaryCol);
	  String columnName = "";
	  StringBuffer colsToInsertStr = new StringBuffer("INSERT INTO ");
	  StringBuffer colsFromInsertStr = new StringBuffer(" SELECT ");
	  StringBuffer joinStr = new StringBuffer(" ");
	  colsToInsertStr.append(targetArchiveTable).append(" (");
	  for(int colindex = 0; colindex<columnsVec.size(); colindex++) {
		  if(colindex > 0) {				
			  colsToInsertStr.append(COMMA);
			  colsFromInsertStr.append(COMMA);
		  }
		  columnName = (String) columnsVec.get(colindex);
		  colsToInsertStr.append(columnName);
		  ArrayList<String> dynamicTables = RequestUDFUtil.getInstance().getUDFTableList(true, false, true, false);
		  if(columnName.startsWith("UDF_") && dynamicTables.contains(sourceTableName)) {
			  Criteria fieldCrit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 0);
			  String fieldType = (String) udfDO.getValue("ColumnAliases", "FIELD_TYPE", fieldCrit);
			  if(AdditionalFieldConstants.SELECTABLE_FIELD_TYPES.contains(fieldType)) {
		 			Long referEntityID = (Long) udfDO.getValue("ColumnAliases", "REFERENCE_ENTITY_ID", fieldCrit);
		 			// A field with no reference entity points at request options; otherwise the
		 			// entity comes from the custom module name for that ID.
		 			Entity referEntity = referEntityID == null ? Entity.getByName("request_option") : Entity.getByName(CustomModuleUtil.getEntityName(referEntityID));
		 			String aliasName = columnName+"_alias";
		 			String referFieldTableName = referEntity.getFieldByName("name").getTableName();
		 			String referFieldIDColumn = referEntity.getIdentifierField().getColumnName();	
		 			// SDOrganization rows are keyed by ORG_ID, so that column replaces the
		 			// entity's identifier column in the join.
		 			if(referFieldTableName.equalsIgnoreCase("SDOrganization")){
		 				referFieldIDColumn = "ORG_ID";
		 			}
		 			String referFieldNameColumn = referEntity.getFieldByName("name").getColumnName();
		 			// Example: column UDF_X gives LEFT JOIN <refTable> UDF_X_alias ON
		 			// <source>.UDF_X= UDF_X_alias.<idColumn>, and UDF_X_alias.<nameColumn> is
		 			// selected.
		 			String joinString = "LEFT JOIN "+referFieldTableName+" "+aliasName+" ON "+sourceTableName+"."+columnName+"= "+aliasName+"."+referFieldIDColumn+" ";
		 			String selectColumnString = aliasName+"."+referFieldNameColumn;
		 			// Department values also carry their site: concat_ws joins the department name
		 			// and the site name from SDOrganization with a comma.
		 			if(RequestUDFUtil.getInstance().isDependentReferEntity(referEntity) && referEntity.getName().equals("department")){
		 				joinString += "LEFT JOIN "+"SDOrganization"+" "+aliasName+"_Site ON "+aliasName+"."+"SITEID"+"= "+aliasName+"_Site."+"ORG_ID"+" ";
		 				selectColumnString = "concat_ws ( ',' , "+aliasName+"."+referFieldNameColumn+" ,  "+aliasName+"_Site."+"NAME"+" ) ";
		 			}
		 		// Pick List and Radio hold one value, so the joined name is selected directly.
		 		if(fieldType.equals("Pick List") || fieldType.equals("Radio")){
		 				colsFromInsertStr.append(selectColumnString);
		 				joinStr.append(joinString);
		 			}else if(fieldType.equals("MultiSelect") || fieldType.equals("CheckBox")){
		 				// Multi-value fields are joined with ';'. Outside SQL Server this uses
		 				// array_agg and array_to_string, which relies on the GROUP BY added below.
		 				// On SQL Server a correlated STUFF ... FOR XML PATH subquery gathers the
		 				// values for each request.
		 				if(!ConnectionUtil.getActiveDBServer().equals("mssql")){
		 					colsFromInsertStr.append(" array_to_string(array_agg("+ selectColumnString +"),';') ");
		 					joinStr.append(joinString);  
		 				}else{
		 					if(!RequestUDFUtil.getInstance().isDependentReferEntity(referEntity))
		 					    colsFromInsertStr.append(" STUFF((SELECT ';' + "+aliasName+"."+referFieldNameColumn+" FROM "+sourceTableName+"  as rmf  LEFT JOIN "+referFieldTableName+" AS "+aliasName+" ON rmf."+columnName+" = "+aliasName+"."+referFieldIDColumn+" where "+queryCrit+" AND rmf.WORKORDERID = "+sourceTableName+".WORKORDERID FOR XML PATH ('')), 1, 1, '') AS "+columnName+" ");
		 					else {
		 						if(referEntity.getName().equals("department")){
		 							colsFromInsertStr.append(" STUFF((SELECT ';' + "+selectColumnString+" FROM "+sourceTableName+"  as rmf  LEFT JOIN "+referFieldTableName+" AS "+aliasName+" ON rmf."+columnName+" = "+aliasName+"."+referFieldIDColumn+" LEFT JOIN "+"SDOrganization"+" "+aliasName+"_Site ON "+aliasName+"."+"SITEID"+"= "+aliasName+"_Site."+"ORG_ID"+"  where "+queryCrit+" AND rmf.WORKORDERID = "+sourceTableName+".WORKORDERID AND "+selectColumnString+" <> ''  FOR XML PATH ('')), 1, 1, '') AS "+columnName+" ");
		 						}
		 					}
		 				}
		 			}
		 	}else{
		 			colsFromInsertStr.append(sourceTableName).append(".").append(columnName);
		 	}
		  }else{
			  colsFromInsertStr.append(sourceTableName).append(".").append(columnName);
		  }
	  }
	  colsToInsertStr.append(")");
	  colsFromInsertStr.append(" from ").append(sourceTableName);
	  colsFromInsertStr.append(joinStr);
	  colsFromInsertStr.append(" where ").append(queryCrit); 
	  colsToInsertStr.append(colsFromInsertStr.toString());
      // Multi-select tables hold one row per chosen value, so their rows are grouped by
      // workorderid to give one archived row per request.
      ArrayList<String> multiSelectTables = RequestUDFUtil.getInstance().getTablesforConfig("current_multi_select_tables", true, false);
      if(multiSelectTables.contains(sourceTableName)) {
          colsToInsertStr.append(" group by workorderid");
      }
	  return colsToInsertStr.toString();
  }
  
  /**
   * Moves the request's history folder from
   * fileAttachments/[helpdesk/]History/Request/<range>/<id> to
   * archive/[helpdesk/]arcHistory/Request/<range>/, then rewrites the image links in every file
   * found there. The helpdesk segment is empty for the default helpdesk.
   */
  private void handleDescHistory(Long woID) throws Exception 
  {
	  String fileRange = AttachmentUtil.getInstance().getFolderNameForID(woID); //handles the dir segregation.
	  Long helpDeskID  = MDHThreadLocal.getHelpdesk();
	  String portalBasedPath = MDHSettings.getInstance().getDefaultHelpdeskId().equals(helpDeskID)? "" : helpDeskID + File.separator;
	  File src = new File(SDDataManager.getInstance().getRootDir() +File.separator + "fileAttachments" + File.separator + portalBasedPath +
			  "History"+ File.separator + "Request"+ File.separator + fileRange + File.separator + woID); 
	  File dest = new File(SDDataManager.getInstance().getRootDir() + File.separator + "archive" +File.separator + portalBasedPath + "arcHistory" +
			  File.separator +"Request"+ File.separator + fileRange);
	  if(src.exists() && src.isDirectory())
	  {
		  // The folder is copied and then the source deleted, so the files sit in both places
		  // until the delete completes.
		  FileUtils.copyDirectoryToDirectory(src, dest);
		  FileUtils.deleteDirectory(src);
	  }
	  // Files are rewritten whenever the destination folder exists, even if no source folder was
	  // moved in this call.
	  File destFolder = new File(dest.getAbsolutePath() + File.separator + woID);
	  File[] destFiles = destFolder.listFiles();
	  if(destFiles != null)
	  {
		  for(int i = 0; i < destFiles.length; i++)
		  {
			  if( destFiles[i].isFile() )
			  {
				  FileInputStream inputStream = new FileInputStream(destFiles[i]);
				  InputStreamReader streamReader = new InputStreamReader(inputStream, "UTF-8");
				  FileOutputStream outputStream = null;
				  BufferedReader nbr = null;
				  try
				  {
					  nbr = new BufferedReader(streamReader);
					  StringBuilder oldContent = new StringBuilder();
					  String line = null;
					  // readLine drops line breaks, so the rewritten file has its lines joined.
					  while ((line = nbr.readLine()) != null) 
					  {
						  oldContent.append(line);
					  }	  
					  String modifiedContent = modifyContentValue(null, oldContent.toString(), "Arc_WorkOrder");
					  // open for writing only after reading, since opening truncates the file
					  outputStream = new FileOutputStream(destFiles[i]);
					  outputStream.write(modifiedContent.getBytes("UTF-8"));
				  }
				  catch( Exception e)
				  {
					  // A failure on one file is logged, and the remaining files are still
					  // processed.
					  logger.log(Level.SEVERE,"Exception while archiving request history",e);
				  }
				  finally 
				  {
					  if (nbr != null) 
					  {
						  nbr.close();
					  }
					  inputStream.close();
					  if (outputStream != null)
					  {
						  outputStream.close();
					  }
				  }
			  }
		  }
	  }
  }
  
  /**
   * Rewrites inline image and video links in HTML from request API paths to archive API paths.
   * Only values starting with /api/v3/requests are changed, and only when a target table is given.
   * The prefix becomes /api/v3/archive_requests, and the target table (plus the column, for
   * history diffs) chooses further segment renames. Returns null for null input, otherwise the
   * body HTML re-serialised by jsoup.
   */
  public String modifyContentValue(String columnName, String value, String targetArchiveTable) throws Exception
  {
	  if(value == null)
	  {
		  return value;
	  }
	  org.jsoup.nodes.Document htmlDoc = Jsoup.parse(value);
		Elements imageElements = htmlDoc.getElementsByTag("img");
		for(org.jsoup.nodes.Element img : imageElements)
		{
			String imageSrc = img.attr("src");
			if(imageSrc.startsWith("/api/v3/requests") && targetArchiveTable != null) {
				// Example: with Arc_NotesImages, /api/v3/requests/5/notes/9/x becomes
				// /api/v3/archive_requests/5/archive_notes/9/x. replaceAll treats the text as a
				// regular expression and changes every occurrence.
				imageSrc = imageSrc.replaceAll("/api/v3/requests", "/api/v3/archive_requests");
				if("Arc_NotesImages".equals(targetArchiveTable))
				{
					imageSrc = imageSrc.replaceAll("/notes", "/archive_notes");
				}
				else if("Arc_ChargesImages".equals(targetArchiveTable)){
					// A worklog under a task becomes archive_task/.../archive_worklogs, while a
					// request-level worklog becomes archive_worklog.
					if(imageSrc.contains("/tasks")){
						imageSrc = imageSrc.replaceAll("/tasks", "/archive_task");
						imageSrc = imageSrc.replaceAll("/worklogs", "/archive_worklogs");
					}else {
						imageSrc = imageSrc.replaceAll("/worklogs", "/archive_worklog");
					}
				}
				else if("Arc_TaskImages".equals(targetArchiveTable))
				{
					imageSrc = imageSrc.replaceAll("/tasks", "/archive_task");
				}
				else if("Arc_CommentImages".equals(targetArchiveTable))
				{
					imageSrc = imageSrc.replaceAll("/tasks", "/archive_task");
					imageSrc = imageSrc.replaceAll("/comments", "/archive_task_comment");
				}
				else if("Arc_TaskDetailsHistoryDiff".equals(targetArchiveTable) && columnName != null)
				{
					if("Comments".equals(columnName)){
						imageSrc = imageSrc.replaceAll("/tasks", "/archive_task");
						imageSrc = imageSrc.replaceAll("/comments", "/archive_task_comment");
					}
					else if("Description".equals(columnName))
					{
						imageSrc = imageSrc.replaceAll("/tasks", "/archive_task");
						imageSrc = (imageSrc.contains("/worklogs")) ? imageSrc.replaceAll("/worklogs", "/archive_worklogs") : imageSrc;
					}
				}
			    else if("Arc_WorkOrderHistoryDiff".equals(targetArchiveTable) && columnName != null){
			    	if("NOTE".equals(columnName))
			    	{
			    		imageSrc = imageSrc.replaceAll("/notes", "/archive_notes");
			    	}
			    	else if("Description".equals(columnName))
			    	{
			    		imageSrc = imageSrc.replaceAll("/worklogs", "/archive_worklog");
			    	}
			    }
				else if("Arc_Notification".equals(targetArchiveTable)){
					imageSrc = imageSrc.replaceAll("/notifications", "/archive_notification");
				}
				img.attr("src",imageSrc);
			}
			// jsoup's attr returns an empty string for a missing attribute, which then fails the
			// prefix test below.
			if( img.attr("data-video-id") != null)
			{
				String videoSrc = img.attr("data-video-id");
				if (videoSrc.startsWith("/api/v3/requests") && targetArchiveTable != null) {
					videoSrc = RegExUtils.replaceAll(videoSrc, "/api/v3/requests", "/api/v3/archive_requests");
					if("Arc_Notification".equals(targetArchiveTable)){
						videoSrc = RegExUtils.replaceAll(videoSrc,"/notifications", "/archive_notification");
					}
					img.attr("data-video-id", videoSrc);
				}
			}
		}
		// Only the body's inner HTML is returned, so the html and body wrappers the parser adds
		// around a fragment are dropped.
		htmlDoc = StringUtil.getInstance().getStringBasedOnJSOUPPrettyPrint(htmlDoc, false);
			 value = htmlDoc.body().html();
	  return value;
  }
  
  /**
   * For the segment's archived rows of baseTableName joined to their images and MediaDetails,
   * rewrites the HTML in descColumn and sets every MediaDetails row's MODULE to the mapped name,
   * then saves the result. Example: Arc_TaskImages with Arc_TaskDetails.DESCRIPTION sets MODULE to
   * archive_task.
   */
  private void updateImageDetails(String baseTableName, String baseTableColumn, String imagesTable, String descColumn, Long[] idSubArray) throws Exception 
  {
			    SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
			    query.addJoin(new Join(baseTableName,imagesTable,new String[]{baseTableColumn},new String[]{baseTableColumn},1));
			    query.addJoin(new Join(imagesTable,"MediaDetails",new String[]{"MEDIAID"},new String[]{"MEDIAID"},1));
			    query.addSelectColumn(Column.getColumn(baseTableName, baseTableColumn));
			    query.addSelectColumn(Column.getColumn(baseTableName, descColumn));
			    query.addSelectColumn(Column.getColumn("MediaDetails", "*"));
			    query.setCriteria(new Criteria(Column.getColumn(baseTableName, baseTableColumn),idSubArray,8));
			    DataObject dobj = ResourcesUtil.getInstance().get(query);
			    if(!dobj.isEmpty())
			    {
			    	// Edits are made on a clone of the fetched data object, and the clone is what
			    	// is passed to update.
			    	DataObject arcDO = (DataObject) dobj.clone();
			    	Iterator doIter = dobj.getRows(baseTableName);
			    	while (doIter.hasNext()) 
					{
						Row baseRow = (Row) doIter.next();
						String content = baseRow.getString(descColumn);
						content = modifyContentValue(null,content,imagesTable);
						baseRow.set(descColumn, content);
						arcDO.updateRow(baseRow);
					}
			    	arcDO.set("MediaDetails", "MODULE", imageTableEntityMap.get(imagesTable)); 
                    ResourcesUtil.getInstance().update(arcDO);
			    }
  }
  
  /**
   * Copies non-null EMAIL_CC from WorkOrderStates onto the segment's matching Arc_WorkOrder rows.
   * It needs those rows to exist, so it runs right after the Arc_WorkOrder INSERT. Nothing is
   * updated when either side has no rows.
   */
  private void archiveEmailCCData(Long[] idSubArray) throws Exception 
  {
	 SelectQueryImpl woSql = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
	 woSql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
	 woSql.addSelectColumn(Column.getColumn("WorkOrderStates", "EMAIL_CC"));
	 woSql.setCriteria(getCriteria(idSubArray, "WorkOrderStates", "WORKORDERID"));
	 DataObject woDO = ResourcesUtil.getInstance().get(woSql);
	 SelectQueryImpl arcWoSql = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
	 arcWoSql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
	 arcWoSql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "EMAIL_CC"));
	 arcWoSql.setCriteria(getCriteria(idSubArray, "Arc_WorkOrder", "WORKORDERID"));
	 DataObject arcWODO = ResourcesUtil.getInstance().get(arcWoSql);
	 if(!woDO.isEmpty() && woDO.containsTable("WorkOrderStates") && !arcWODO.isEmpty() && arcWODO.containsTable("Arc_WorkOrder"))
	 {
	   Iterator woItr = woDO.getRows("WorkOrderStates");
	   while(woItr.hasNext())
	   {
		 Row woStatesRow = (Row) woItr.next();
		 String email_cc = woStatesRow.getString("EMAIL_CC");
		 if(email_cc != null)
		 {
			 Row arcWoRow = arcWODO.getRow("Arc_WorkOrder", new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woStatesRow.get("WORKORDERID"), 0));
			 arcWoRow.set("EMAIL_CC", email_cc);
			 arcWODO.updateRow(arcWoRow);
		 }
	   }
       ResourcesUtil.getInstance().update(arcWODO);
	  }
}
  
  /**
   * Fills in descriptions for the request's notifications that have no RequestNotificationToDesc
   * row by reading older storage: conversations through OLD_CONV_ID in ConversationDescription,
   * and others through NotificationToDesc by the same ID. The text and attachment found are added
   * as RequestNotificationToDesc rows under the current notification ID, so handleNotificationDesc
   * writes them like the rest.
   */
  public DataObject handleOldNotificationTable(DataObject notifyDataObject) throws Exception {
		ArrayList<Long> notify_workorderIds = getIds(notifyDataObject, "Notify_WorkOrder", "NOTIFICATIONID");
		ArrayList<Long> requestNotificationDescIds =  getIds(notifyDataObject, "RequestNotificationToDesc", "NOTIFICATIONID");
		// What remains are notification IDs linked to the request that have no description row in
		// the current table.
		notify_workorderIds.removeAll(requestNotificationDescIds);
		ArrayList<Long> deleteIds =new ArrayList<Long>();
			for(Long id: notify_workorderIds) {
				Long oldId = id;
				String tableName = "NotificationToDesc";
				String columnName = "NOTIFICATIONID";
				Criteria notificationCriteria = new Criteria(Column.getColumn("RequestNotification","NOTIFICATIONID"),id, 0);
				Row currentNotificationRow = notifyDataObject.getRow("RequestNotification", notificationCriteria);
				String notificationType = currentNotificationRow.getString("NOTIFICATIONTYPE");
				if(notificationType.equalsIgnoreCase("conversation")){
					oldId = currentNotificationRow.getLong("OLD_CONV_ID");
					tableName = "ConversationDescription";
					columnName = "CONVERSATIONID";
				}else {
					// Only non-conversation IDs are queued for the WoNotification insert.
					deleteIds.add(oldId);
				}
				Criteria notifCriteria = new Criteria(Column.getColumn(tableName, columnName), oldId, 0);
				DataObject dObj= ResourcesUtil.getInstance().get(tableName,notifCriteria);
				if( !dObj.isEmpty()) {
					Row row = dObj.getRow(tableName);
					String desc = (String)row.get("DESCRIPTION");
					Long attachmentId = (Long)row.get("ATTACHMENTID");
					Row tempRow = new Row("RequestNotificationToDesc");
					tempRow.set("NOTIFICATIONID", id);
					tempRow.set("DESCRIPTION", desc);
					tempRow.set("ATTACHMENTID", attachmentId);
					notifyDataObject.addRow(tempRow);				
				}
			}
		// Those IDs are recorded in WoNotification only while the conversation data deletion is
		// not marked complete, with a missing setting counting as false. Insert errors are logged
		// and ignored.
		boolean isDeletionDone = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED", "Request_Conversation_Data_Deletion", "false"));
		if(isDeletionDone == false && !deleteIds.isEmpty()){
			try {
				String insertQuery = queryBuilder(deleteIds);
				SDQueryExecutor.execUpdate(insertQuery);
			}catch(Exception e) {
				logger.log(Level.INFO, "Exception occurred in inserting data to temp delete table during archive", e);
			}
		}
		return notifyDataObject;
  }

  /**
   * Returns the column's non-null values in row order, keeping duplicates.
   */
  public ArrayList<Long> getIds(DataObject dataObject, String tablename, String columnName) throws Exception{
		ArrayList<Long> Ids =new ArrayList<Long>();
		Iterator iterator =  dataObject.getRows(tablename);
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				if(row.getLong(columnName) != null) {
					Ids.add(row.getLong(columnName));
				}
			}
		return Ids;
  }
  
  /**
   * Example: IDs 7 and 9 give INSERT INTO WoNotification (NOTIFICATIONID) VALUES (7), (9). The
   * only caller passes a non-empty list, since an empty one would end in VALUES with nothing after
   * it.
   */
  public String queryBuilder(ArrayList<Long> notificationIds) {
	  StringBuilder queryBuilder = new StringBuilder();
	  queryBuilder.append("INSERT INTO WoNotification (NOTIFICATIONID) VALUES ");
	  for(int i=0; i<notificationIds.size(); i++) {
		queryBuilder.append("(").append(notificationIds.get(i)).append(")");
		if(i<notificationIds.size()-1) {
			queryBuilder.append(", ");
			}
		}
		return queryBuilder.toString();
  }
  
  /**
   * Only the exact text true enables the archive phase; any other value, or a missing one, turns
   * it off.
   */
  protected boolean isArchivingEnabled()
	     throws Exception
	   {
	     String isArchive = GlobalConfigUtil.getInstance().getGlobalConfigValue(SDArchiveConfigUtil.scheduleArchiveParameter, SDArchiveConfigUtil.archiveCategory);

	     return "true".equals(isArchive);
	   }
	   
	   /**
	    * Same rule for the deletion phase: only the exact text true enables it.
	    */
	   protected boolean isDeletionEnabled()
	     throws Exception
	   {
	     String isDeletionEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue(SDArchiveConfigUtil.scheduleDeletionParameter, SDArchiveConfigUtil.deletionCategory);

	     return "true".equals(isDeletionEnabled);
	   }
}

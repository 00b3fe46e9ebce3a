/*
 * Turns incoming request mail into request data. It finds the request that a reply belongs to and
 * decides whether a reply to a closed request stays threaded. It also parses delimiter-wrapped
 * email commands into a WorkOrder bean, and posts threaded replies as request notifications
 * through the internal add API. removeExtraFieldsInBean is the main validation pass. In a fixed
 * order it calls the template choice, the user resolvers, handleAllowedValues, the site and group
 * checks and the subclass hooks, and all of them share one toFill list of missing mandatory
 * fields. getInstance may hand out a configured subclass that overrides the hook methods used in
 * the mode tested by ServiceDeskUtil.isMSPOrSCP.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.servlet.util.APIUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no instance fields. Per-mail state travels in the arguments, in the WorkOrder and
 * notification beans, and in SDPThreadLocal.
 */
public class RequestMailUtil {

	//class to hold the single instance of this class
    private static class ObjectHolder
    {
        public static RequestMailUtil instance;
        /**
         * Runs once, when getInstance first touches ObjectHolder. A class registered under
         * REQUEST_MAIL_UTIL is preferred, and the base class is used when that lookup gives null.
         * A failure is only logged, which leaves instance null, so getInstance then returns null.
         */
        static
        {
            try
            {
                ServiceDeskUtil.getInstance();
                ObjectHolder.instance = (RequestMailUtil)ServiceDeskUtil.getUtilClassInstance("REQUEST_MAIL_UTIL",null);
                if(instance == null) {
                    ObjectHolder.instance = new RequestMailUtil();
                }
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE, "Unable to instantiate class for RequestMailUtil:", e);
            }
        }
    }

	private static Logger logger = Logger.getLogger(RequestMailUtil.class.getName());
	private static int bl = 1024;

	/**
	 * Protected so that subclasses can be created through the registered lookup, while other
	 * callers go through getInstance.
	 */
	protected RequestMailUtil() {

	}

	public static RequestMailUtil getInstance()
    {
        return RequestMailUtil.ObjectHolder.instance;
    }

	/**
     * Method to get workorder DO with status and queue table information along with
     * workorder details for the parent id
     * @param woId
     * @return
     * @throws Exception
     */
    @SuppressWarnings("deprecation")
	public DataObject getWODOFromParentID(Long woId, IncomingMail im) throws Exception {
    	// The mail argument is not used, so the result depends only on the id.
    	return getWODOFromParentID(woId);
    }

	/**
	 * Method to get workorder DO with status and queue table information along with
	 * workorder details for the parent id
	 *
	 * @param woId
	 * @return
	 * @throws Exception
	 */
	public DataObject getWODOFromParentID(Long woId) throws Exception {
		// The INNER join on WorkOrderStates leaves out a request that has no state row, which
		// gives an empty DataObject. The LEFT join on WorkOrder_Queue still returns a request that
		// has no queue row.
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
		Join j3 = new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" },
		new String[] { "WORKORDERID" }, Join.INNER_JOIN);
		sqImpl.addJoin(j3);
		Join j4 = new Join("WorkOrder", "WorkOrder_Queue", new String[] { "WORKORDERID" },
		new String[] { "WORKORDERID" }, Join.LEFT_JOIN);
		sqImpl.addJoin(j4);
		sqImpl.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		sqImpl.addSelectColumn(new Column("WorkOrder_Queue", "*"));

		DataObject dataO = DataAccessUtil.getInstance().get(sqImpl);
		logger.log(Level.FINE," getWODO4ThreadedRequest dataO for woId : {0}",dataO);
		return dataO;
	}

    /***
     * Method to fetch workorder DO if found based on the reply, message and reference ids in header
     */
    public DataObject getWODOFromHeader(IncomingMail incomingMail) throws Exception {
		// Collects up to three notification ids, one for each header id the mail resolved (reply,
		// message and reference). Any of them may point to a notification already tied to a
		// request.
		ArrayList<Long> idList = new ArrayList<Long>();

        DataObject dataO;
        if(incomingMail.notificationIdForReplyId != null){
            idList.add(incomingMail.notificationIdForReplyId);
		}
        if(incomingMail.notificationIdForMessageId != null){
            idList.add(incomingMail.notificationIdForMessageId);
        }
        if(incomingMail.notificationIdForReferenceId != null){
            idList.add(incomingMail.notificationIdForReferenceId);
        }
		// With no ids the query is skipped and an empty writable DataObject is returned, so
		// callers can test isEmpty instead of null.
		if (!idList.isEmpty()) {
            // Starts from Notify_WorkOrder, so only notifications linked to a request count. The
            // IN criteria can match several notifications, and all their rows come back in one
            // DataObject.
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
            Join j2 = new Join("Notify_WorkOrder", "WorkOrder", new String[] { "WORKORDERID" },
                    new String[] { "WORKORDERID" }, Join.LEFT_JOIN);
			sqImpl.addJoin(j2);
            Join j3 = new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" },
                    new String[] { "WORKORDERID" }, Join.INNER_JOIN);
			sqImpl.addJoin(j3);
            Join j4 = new Join("WorkOrder", "WorkOrder_Queue", new String[] { "WORKORDERID" },
                    new String[] { "WORKORDERID" }, Join.LEFT_JOIN);
            sqImpl.addJoin(j4);
			sqImpl.setCriteria(new Criteria(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"), idList.toArray(),
					QueryConstants.IN));
			sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*"));
			sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
            sqImpl.addSelectColumn(Column.getColumn("Notify_WorkOrder", "*"));
            sqImpl.addSelectColumn(new Column("WorkOrder_Queue", "*"));

			dataO = DataAccessUtil.getInstance().get(sqImpl);
		}
		else {
			dataO = new WritableDataObject();
		}
		logger.log(Level.FINE, " getWODO4ThreadedRequest dataO using both message and replyid based : {0}", dataO);
		return dataO;
	}

	/**
	 * Method to check whether the mail stays threaded to a closed request based on the ticket reopen configuration
	 *
	 * @param isThreadedReq
	 * @param parentId
	 * @param ziaPrediction
	 * @return
	 * @throws Exception
	 */
	public boolean checkRequestReopenOption(boolean isThreadedReq, Long parentId, String ziaPrediction) throws Exception {
		// The incoming threaded flag is only ever lowered here, never raised. It becomes false
		// when the parent is Closed and the global option is New, or when the option is TimePeriod
		// and the closure is old enough. A prediction of Retain Closure keeps the flag and instead
		// puts reopenprediction=nonewticket into SDPThreadLocal.
		String globalReqOption = ServiceDeskUtil.getInstance().getGlobalReqReOpenOption();
        HashMap<String, List<String>> reqTablesList = new HashMap<String, List<String>>();
        reqTablesList.put("WorkOrder", Arrays.asList("COMPLETEDTIME"));
        reqTablesList.put("WorkOrderStates", Arrays.asList("STATUSID"));
        // Only COMPLETEDTIME and STATUSID are fetched. An unknown parent gives an empty
        // DataObject, and the flag is returned unchanged.
        DataObject parentWODO = WorkOrderUtil.getInstance().getWorkOrderDO(parentId, reqTablesList);
        if (!parentWODO.isEmpty()) {
            // A null or empty global option means no reopen rule applies, so the flag passes
            // through.
            if (globalReqOption != null && !"".equals(globalReqOption)) {
                Row woRow = parentWODO.getFirstRow("WorkOrder");
				Row wosRow = parentWODO.getRow("WorkOrderStates");
				Long statusID = (Long) wosRow.get("STATUSID");
				Long closedID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
				logger.log(Level.INFO, "ziaprediction::{0}", ziaPrediction);
				if (globalReqOption.equals("New") && statusID.equals(closedID)) {
					if ("Retain Closure".equalsIgnoreCase(ziaPrediction)) {
						HashMap reopenMap = new HashMap();
						reopenMap.put("reopenprediction", "nonewticket");
						SDPThreadLocal.set(reopenMap);
					}
					else {
						isThreadedReq = false;
					}
				} else if (globalReqOption.equals("TimePeriod") && statusID.equals(closedID)) {
					String varReOpenDays = ServiceDeskUtil.getInstance().getReOpenAgingConf();
                    long coTime = (Long) woRow.get("COMPLETEDTIME");
					long varsysTime = new Long(System.currentTimeMillis());
					// Whole days since completion, using integer division. A request completed 36
					// hours ago gives 129600 seconds / 86400 = 1 day. With varReOpenDays set to 7,
					// a request closed 7 or more whole days ago no longer stays threaded.
					long diffTime = ((varsysTime / 1000) - (coTime / 1000)) / 60 / 60 / 24;
					logger.log(Level.INFO, "Completed Time {0}:::::::::Sys Time {1}:::::::::: {2}", new Object[] { coTime, varsysTime,
							diffTime });
					logger.log(Level.INFO, "varReOpenDays{0}", varReOpenDays);
					// varReOpenDays must be numeric text. Otherwise new Long throws
					// NumberFormatException, and it reaches the caller.
					if (diffTime >= new Long(varReOpenDays)) {
						if ("Retain Closure".equalsIgnoreCase(ziaPrediction)) {
							HashMap reopenMap = new HashMap();
							reopenMap.put("reopenprediction", "nonewticket");
							SDPThreadLocal.set(reopenMap);
						}
						else {
							isThreadedReq = false;
						}
					}
				}
            }
        }
        logger.log(Level.INFO, "isThreadedReq (after GlobalReqReOpenOption check) :::{0} ", isThreadedReq);
        return isThreadedReq;
    }

    /**
     * Method to add To, CC and BCC address of the ticket to the db table
     *
     * @param toAddress
     * @param ccAddress
     * @param bccAddress
     * @param dataObj
     * @throws Exception
     */
    public void addWorkOrder_RecipientsEntries(String toAddress,String ccAddress, String bccAddress, DataObject dataObj) throws Exception{

		// dataObj must already hold the WorkOrder row, because each recipient row copies its
		// WORKORDERID. Rows are only added to dataObj; nothing is written to the database here.
		Row woRow = dataObj.getRow("WorkOrder");

        // Not Provided is treated like a missing list. Each comma-separated address is lowercased
        // and gets its own row tagged TO, and the CC and BCC blocks below repeat this with their
        // own tag. A failure on one address is printed and the loop goes on, so the remaining
        // addresses are still added.
        if ((toAddress != null) && (!toAddress.equalsIgnoreCase("Not Provided"))) {
			logger.log(Level.FINE, "Inside 'To' address parsing... : {0}", toAddress);
			String[] list = toAddress.split(",");

			for (String address : list) {
				try{
					address = address.toLowerCase();
					logger.log(Level.FINE,"eachAdd lower case: {0}",address);
					Row wo_rec = new Row("WorkOrder_Recipients");
					wo_rec.set("WORKORDERID", woRow.get("WORKORDERID"));
					wo_rec.set("RECIPIENT_EMAIL", address);
					wo_rec.set("TO_CC_BCC", "TO");
					logger.log(Level.FINE, "Adding address...");
					dataObj.addRow(wo_rec);
				}
                catch(Exception e){
					e.printStackTrace();
				}
			}
		}

		if ((ccAddress != null) && (!ccAddress.equalsIgnoreCase("Not Provided"))) {
			logger.log(Level.FINE,"Inside 'CC' address parsing : {0} ...",ccAddress);
			String[] list = ccAddress.split(",");

			for (String address : list) {
				try {
					address = address.toLowerCase();
					logger.log(Level.FINE, "eachAdd lower case: {0}", address);
					Row wo_rec = new Row("WorkOrder_Recipients");
					wo_rec.set("WORKORDERID", woRow.get("WORKORDERID"));
					wo_rec.set("RECIPIENT_EMAIL", address);
					wo_rec.set("TO_CC_BCC", "CC");
					logger.log(Level.FINE, "Adding address...");
					dataObj.addRow(wo_rec);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if ((bccAddress != null) && (!bccAddress.equalsIgnoreCase("Not Provided"))) {
			logger.log(Level.FINE, "Inside 'BCC' parsing .. : {0}", bccAddress);
			String[] list = bccAddress.split(",");

			for (String address : list) {
				try {
					address = address.toLowerCase();
					logger.log(Level.FINE, "eachAdd lower case: {0}", address);
					Row wo_rec = new Row("WorkOrder_Recipients");
					wo_rec.set("WORKORDERID", woRow.get("WORKORDERID"));
					wo_rec.set("RECIPIENT_EMAIL", address);
					wo_rec.set("TO_CC_BCC", "BCC");
					logger.log(Level.FINE, "Adding address...");
					dataObj.addRow(wo_rec);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}




    /**
     * Reads the bounce flags that another step left in SDPThreadLocal. Returns null when there is
     * no thread-local map or no isBouncedMail entry. Otherwise both values are converted with
     * String.valueOf, so a missing subject becomes the text "null".
     */
    public HashMap getBouncedMailVariables(){
    	HashMap bouncedMailMap = new HashMap();
    	HashMap threadLocalMap = SDPThreadLocal.get();
    	if(threadLocalMap != null && threadLocalMap.get("isBouncedMail") != null){
    		bouncedMailMap.put("isBouncedMail", String.valueOf(threadLocalMap.get("isBouncedMail")));
        	bouncedMailMap.put("bouncedMailSubject", String.valueOf(threadLocalMap.get("bouncedMailSubject")));
        	return bouncedMailMap;
    	}
    	return null;
    }

    public void getEntityBeanObjectForWorkOrder(String contentStr,WorkOrder woBean,Long userID) throws Exception {

        if(woBean == null) {
			woBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
		}

        // All index positions below refer to this trimmed string.
        contentStr = contentStr.trim();
		String parseId = MailAPI.getInstance().getParseString();

        // Without a delimiter no command can be located, so the bean is left as it came in.
        if(MailUtilities.isNullOrEmptyString(parseId)) {
            logger.log(Level.INFO, "Passed command delimiter is empty. So, couldn't extract email command properties from content");
            return;
        }

        String EQUAL="=";
        int parseIdLen = parseId.length();
        int index = contentStr.indexOf(parseId);

		int equalIndex=-1;

		EntityBeanObject requester = null;
		EntityBeanObject technician = null;
		JSONObject closureInfo = null;
		EntityBeanObject editor = null;
		EntityBeanObject additionalFields = null;

		// In this mode the technician and requester beans exist from the start, so
		// handleForOtherFields can fill them. They are attached after the loop only if something
		// was put into them.
		if(ServiceDeskUtil.isMSPOrSCP()) {
			technician = EntityBeanObject.getNewBeanObject(Entity.getByName("technician"));
			requester = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
		}

		// Fields in these two lists keep their line breaks, and every other field has its newlines
		// stripped. Names of multi-line additional fields are added below in lowercase, so they
		// match a command field in any case.
		ArrayList<String> multiLineFieldsName = new ArrayList<>(Arrays.asList("impactdetails","closecomment","update_reason"));
        ArrayList<String> htmlFieldsName = new ArrayList<>(Arrays.asList("resolution","description"));

		// Selects Multi Line UDFs whose table name matches the request or Service patterns. They
		// are read from the cached request UDF DataObject, not queried again.
		Criteria udfMultiLineCriteria = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Boolean.TRUE ,QueryConstants.EQUAL);
		udfMultiLineCriteria = udfMultiLineCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), "Multi Line",QueryConstants.EQUAL));
		Criteria udfRequestFields = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_*Fields*",QueryConstants.LIKE);
		udfRequestFields = udfRequestFields.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Service*",QueryConstants.LIKE));

		udfMultiLineCriteria = udfMultiLineCriteria.and(udfRequestFields);
		DataObject udfDo = RequestTemplateCacheUtil.getInstance().getAllRequestUDFDOFromCache();
		DataObject dob = udfDo.getDataObject("ColumnAliases",udfMultiLineCriteria);

		if( dob.containsTable("ColumnAliases") && dob.size("ColumnAliases") >0 ) {
			Iterator woItr = dob.getRows("ColumnAliases");
			while(woItr.hasNext()) {
				Row row = (Row)woItr.next();
				String udfFieldDisplayName = (String)row.get("ALIASNAME");
				multiLineFieldsName.add(udfFieldDisplayName.toLowerCase());
			}
		}

		// At each pass, index points at a delimiter that may open a command. The loop ends when no
		// delimiter, no later '=' or no closing delimiter remains.
		while(index  != -1) {
			equalIndex =  contentStr.indexOf(EQUAL ,index+parseIdLen);
			if(equalIndex  == -1){
				break;
			}
			// If another delimiter comes before the '=', the current one cannot open a command, so
			// scanning restarts at that later delimiter. If there is none, nextParseIndex is -1,
			// which is below equalIndex, so index becomes -1 and the loop ends.
			int nextParseIndex =  contentStr.indexOf(parseId ,index+parseIdLen);
			if(nextParseIndex < equalIndex){
				index  = nextParseIndex ;
				continue;
			}

			int endIndex = -1;
			// Holds for every pass, since equalIndex was searched from index + parseIdLen; an
			// empty name between them is skipped below.
			if(equalIndex  >= (index  + parseIdLen)) {

				String field = contentStr.substring(index  + parseIdLen,equalIndex);

				if(field != null){
					field = field.trim();
				}

				// An empty field name, as in @@=x@@, is skipped, and the scan restarts at the next
				// delimiter after this one.
				if(field.equals("")){
					endIndex = index;
					index=contentStr.indexOf(parseId,endIndex+parseIdLen);
					continue;
				}

                field = field.replaceAll("\\n", "");

				// The value runs from just after '=' to the next delimiter. Without a closing
				// delimiter, the rest of the text is ignored and parsing stops.
				endIndex =  contentStr.indexOf(parseId ,equalIndex);

				if(endIndex  == -1){
					break;
				}

				String value = contentStr.substring(equalIndex  + 1,endIndex );

                if (value != null) {
                    value = value.trim();
                }

                // A command with a blank value is ignored and never clears a field. The literals
                // NULL and 0 are what the later validation treats as clearing values.
                if (value.equals("")) {
                    index = contentStr.indexOf(parseId, endIndex + parseIdLen);
                    continue;
                }

                // Every value goes through StringUtil's un-HTML trim with a limit of 3500 before
                // any field-specific handling.
                value = StringUtil.getInstance().getUnHTMLTrimmedString(value, 3500);

				// Resolution and description turn newlines into <br /> tags, and multi-line fields
				// keep their newlines. Every other field loses them, so a subject wrapped over two
				// lines becomes one line.
				if(multiLineFieldsName.contains(field.toLowerCase()) || htmlFieldsName.contains(field.toLowerCase())) { 
			    	//Convert the input string if the field is one among the multi line or html field lists
					if(htmlFieldsName.contains(field.toLowerCase())){
                     	value = value.replaceAll("\\n", "<br />");
					}
				} else {
					value = value.replaceAll("\\n", "");
				}

				// The number is passed through checkParentRequest and stored as text in
				// workOrderID. A non-numeric value, a failed lookup or a null result leaves
				// workOrderID unset, and only failures are logged.
				if(field.equalsIgnoreCase("REQUESTID")) {
					try{
						Long woId = new Long(value);
						woId = WorkOrderUtil.getInstance().checkParentRequest(woId);
						if(woId != null) {
							woBean.put("workOrderID",woId.toString());
						}
					}
					catch(Exception e){
						logger.log(Level.SEVERE, "Exception while trying to get parent id for the request id", e);
					}
				}
				else if(field.equalsIgnoreCase("OPERATION")) {
					woBean.put("operation",value);
				}
				else if(field.equalsIgnoreCase("subject")) {
					// A subject longer than 250 characters is cut to its first 250, not rejected.
					if(value.length() > 250)
						woBean.setSubject(value.substring(0, 250));
					else
						woBean.setSubject(value);
				}
				else if(field.equalsIgnoreCase("duebytime") || field.equalsIgnoreCase("duebydate")) {
					// NULL and 0 leave the due-by time untouched. Other values go through
					// convertDateToLong and must then parse as a long; a bad date is only logged.
					if(value != null && !value.equals("NULL") && !value.equals("") && !value.equals("0")) {
						try {
							value = APIUtil.getInstance().convertDateToLong(value);
							woBean.setDueByTime(Long.parseLong(value));
						}
						catch(Exception ex) {
							logger.log(Level.SEVERE, "Exception while converting date value for field : {0}. ", field);
							ex.printStackTrace();
                    	}
					}
				}
				else if(field.equalsIgnoreCase("frduebytime") || field.equalsIgnoreCase("Response DueBy Time")) {
					if(value != null && !value.equals("NULL") && !value.equals("") && !value.equals("0")) {
						try {
							value = APIUtil.getInstance().convertDateToLong(value);
							woBean.setFRDueByTime(Long.parseLong(value));
						}
						catch(Exception ex) {
                        	logger.log(Level.SEVERE, "Exception while converting date value for field : {0}. ", field);
	                        ex.printStackTrace();
						}
					}
				}
				else if(field.equalsIgnoreCase("callbackurl")) {
					if(value != null && !value.equals("NULL") && !value.equals("")) {
						// The callback URL is cut to its first 50 characters.
						if(value.length() > 50)
							woBean.setCallBackURL(value.substring(0, 50));
						else
							woBean.setCallBackURL(value);
					}
				}
				else if(field.equalsIgnoreCase("description")) {
					value = StringUtil.getInstance().getCleanHTML(value);
					woBean.setDescription(value);
				}
				else if(field.equalsIgnoreCase("category")) {
					// Lookup fields are sent by name only. Resolving names and checking them
					// against allowed values happens later in handleAllowedValues.
					EntityBeanObject category = EntityBeanObject.getNewBeanObject(Entity.getByName("category"));
					category.put("name",value);
					woBean.put("category",category);
				}
				else if(field.equalsIgnoreCase("subcategory")) {
					EntityBeanObject subcategory = EntityBeanObject.getNewBeanObject(Entity.getByName("subcategory"));
					subcategory.put("name",value);
					woBean.put("subcategory",subcategory);
				}
				else if(field.equalsIgnoreCase("item")) {
					EntityBeanObject item = EntityBeanObject.getNewBeanObject(Entity.getByName("item"));
					item.put("name",value);
					woBean.put("item",item);
				}
				else if(field.equalsIgnoreCase("status")) {
					EntityBeanObject status = EntityBeanObject.getNewBeanObject(Entity.getByName("status"));
					status.put("name",value);
					woBean.put("status",status);
				}
				else if(field.equalsIgnoreCase("level")) {
					EntityBeanObject level = EntityBeanObject.getNewBeanObject(Entity.getByName("level"));
					level.put("name",value);
					woBean.put("level",level);
				}
				else if(field.equalsIgnoreCase("mode")) {
					EntityBeanObject modeJson = EntityBeanObject.getNewBeanObject(Entity.getByName("mode"));
					modeJson.put("name",value);
					woBean.put("mode",modeJson);
				}
				else if(field.equalsIgnoreCase("priority")) {
					EntityBeanObject priority = EntityBeanObject.getNewBeanObject(Entity.getByName("priority"));
					priority.put("name",value);
					woBean.put("priority",priority);
				}
				else if(field.equalsIgnoreCase("urgency")) {
					EntityBeanObject urgency = EntityBeanObject.getNewBeanObject(Entity.getByName("urgency"));
					urgency.put("name",value);
					woBean.put("urgency",urgency);
				}
				else if(field.equalsIgnoreCase("impact")) {
					EntityBeanObject impact = EntityBeanObject.getNewBeanObject(Entity.getByName("impact"));
					impact.put("name",value);
					woBean.put("impact",impact);
				}
				else if(field.equalsIgnoreCase("IMPACTDETAILS")) {
					woBean.put("impact_details",value);
				}
				else if(field.equalsIgnoreCase("group")) {
					EntityBeanObject group = EntityBeanObject.getNewBeanObject(Entity.getByName("support_group"));
					group.put("name",value);
					woBean.put("group",group);
					logger.log(Level.INFO,"Request Group details given in Mail: {0}",group);
				}
				else if(field.equalsIgnoreCase("technician")) { //No I18N
					// Name and email commands for the technician merge into one bean, whatever
					// their order. The bean is attached to woBean only after the loop.
					if(technician == null) {
						technician = EntityBeanObject.getNewBeanObject(Entity.getByName("technician"));
					}
					technician.put("name",value);
				}
				else if(field.equalsIgnoreCase("TECHNICIANEMAIL")) {
					if(technician == null) {
						technician = EntityBeanObject.getNewBeanObject(Entity.getByName("technician"));
					}
					technician.put("email_id",value);
				}
				else if(field.equalsIgnoreCase("requester"))
				{
					// Like the technician, the requester and editor beans collect name and email
					// from separate commands.
					if(requester == null) {
						requester = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
					}
					requester.put("name",value);
				}
				else if(field.equalsIgnoreCase("REQUESTEREMAIL"))
				{
					if(requester == null) {
						requester = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
					}
					requester.put("email_id",value);
				}
				else if(field.equalsIgnoreCase("REQUESTTEMPLATE")) {
					EntityBeanObject requesttemplate = EntityBeanObject.getNewBeanObject(Entity.getByName("request_template"));
					requesttemplate.put("name",value);
					woBean.put("template",requesttemplate);
				}
				else if(field.equalsIgnoreCase("REQUESTTYPE")) {
					EntityBeanObject requesttype = EntityBeanObject.getNewBeanObject(Entity.getByName("request_type"));
					requesttype.put("name",value);
					woBean.put("request_type",requesttype);
				}
				else if(field.equalsIgnoreCase("site")) {
					EntityBeanObject site = EntityBeanObject.getNewBeanObject(Entity.getByName("site"));
					site.put("name",value);
					woBean.put("site",site);
					logger.log(Level.INFO,"Request Site details given in Mail: {0}",site);
				}
				else if(field.equalsIgnoreCase("ASSET") && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {

					// Only a name that resolves to an asset id sets assets, as a one-element list
					// that replaces any earlier one. An unknown name is dropped.
					Long assetId = getAssetIdFromAssetName(userID, value);
					if(assetId != null){
						EntityBeanObject asset = EntityBeanUtil.getTempObject(Entity.getByName("asset"),assetId);
						asset.put("id",assetId);
						JSONArray assetArray = new JSONArray();
						assetArray.put(asset);
						woBean.setAssets(assetArray);
					}
				}
				else if(field.equalsIgnoreCase("resolution")) {

					// Only &lt; and &gt; are unescaped here.
					String resolution = value;
					resolution  = resolution.replaceAll("&lt;", "<");
					resolution  = resolution.replaceAll("&gt;", ">");
					woBean.setResolutionContent(resolution);
				}
				else if(field.equalsIgnoreCase("UPDATE_REASON")) {
					woBean.put("update_reason",value);
				}
				else if(field.equalsIgnoreCase("MEMO")) {
					woBean.put("memo",value);
				}
				else if(field.equalsIgnoreCase("CLOSECOMMENT")) {

					// closureInfo gathers the CLOSECOMMENT, closeAccepted and closurecode commands
					// into one closure_info object, attached after the loop.
					if(closureInfo == null) {
						closureInfo = new JSONObject();
					}

					closureInfo.put("closure_comments",value);
				}
				else if(field.equalsIgnoreCase("closeAccepted")) {
					if(closureInfo == null) {
						closureInfo = new JSONObject();
					}
					closureInfo.put("requester_ack_resolution",value);
				}
				else if(field.equalsIgnoreCase("editor")) { //No I18N
					if(editor == null) {
						editor = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
					}
					editor.put("name",value);
				}
				else if(field.equalsIgnoreCase("EDITOREMAIL")) {
					if(editor == null) {
						editor = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
					}

					editor.put("email_id",value);
				}
				else if(field.equalsIgnoreCase("closurecode")) {
					// A closure code that getClosureCodeId cannot resolve is ignored.
					if(WorkOrderUtil.getInstance().getClosureCodeId(value)!=null){
						if(closureInfo == null) {
							closureInfo = new JSONObject();
						}
						EntityBeanObject closureCode = Entity.getByName("request_closure_code").getNewBeanObject();
						closureCode.put("name",value);
						closureInfo.put("closure_code",closureCode);
					}
				}
				else if(field.equalsIgnoreCase("FCR")) {
					woBean.put("is_fcr",value);
				}
				else if(field.equalsIgnoreCase("interestedParty")) {
					// After removeHTMLInMailAddress, the list is split on commas with one array
					// entry per piece. No address check happens here.
					value = MailAPI.getInstance().removeHTMLInMailAddress(value);
					String[] emailCC = value.split(",");
					JSONArray emailArray = new JSONArray();
					for(String email : emailCC) {
						emailArray.put(email);
					}
					woBean.put("email_ids_to_notify",emailArray);
				}
				else if(!ServiceDeskUtil.isMSPOrSCP() || !handleForOtherFields(field, value,woBean,technician,requester)) {
					// A question field such as res_12.qstn_text_3 is renamed. The part after the
					// dot goes through getTransformedQstnAPIKey, and when a dynamic field exists
					// for the new key, its display value becomes the name. Other names are stored
					// lowercased, and handleAllowedValues later matches them to labels ignoring
					// case.
					String pattern = "^res\\_\\d+\\.qstn\\_(select|text|check|radio)\\_\\d+$";
					field = field.toLowerCase();
					if(field.matches(pattern)){
						String questionKey = field.split("\\.")[1];
						String newQuestionKey = WorkOrderAPIUtil.getInstance().getTransformedQstnAPIKey(questionKey);
						if(newQuestionKey != null){
							DynamicField dynamicField = (DynamicField)APIFrameworkUtil.getDynamicField(newQuestionKey,Entity.getByName("request"));
							field = (dynamicField != null) ? dynamicField.getDisplayValue() : field;
						}
					}
					if(additionalFields == null) {
						additionalFields = Entity.getByName("udf_field").getNewBeanObject();
					}
					additionalFields.put(field,value); // UDF_*
				}
			}
			// Resumes after this command's closing delimiter, so the next command needs its own
			// opening delimiter.
			index =  contentStr.indexOf(parseId ,endIndex+parseIdLen);
		}

		// Composite beans are attached only when at least one key was set, so empty pre-created
		// beans never reach woBean.
		if(requester != null && requester.length() > 0) {
			woBean.put("requester",requester);
		}

		if(technician != null && technician.length() > 0) {
			woBean.put("technician",technician);
		}

		if(closureInfo != null && closureInfo.length() > 0) {
			woBean.put("closure_info",closureInfo);
		}

		if(additionalFields != null && additionalFields.length() > 0) {
			woBean.put("udf_fields",additionalFields);
		}

		if(editor != null && editor.length() > 0) {
			woBean.put("editor",editor);
		}

		logger.log(Level.FINE,"Fields parsed from Email : {0}",woBean);
	}

	//Hook for subclasses
	public boolean handleForOtherFields(String field, String value, WorkOrder woBean, JSONObject technician, JSONObject requester) throws Exception {
		// The base class claims no field, so every unmatched command becomes an additional field.
		// A subclass returning true prevents that.
		return false;
	}

	/**
	 * Checks each field the template exposes against the allowed values for templateId, dropping
	 * invalid entries and rebuilding udf_fields keyed by template field name. Keys whose values
	 * are removed, cleared or missing go into toFill when the template marks them mandatory. Any
	 * exception is printed and not rethrown, and the bean keeps the changes made before it.
	 */
	public void handleAllowedValues(WorkOrder woBean,JSONObject templateFields,Long templateId,Long userID,String operation,ArrayList toFill) throws Exception {

		try {
			logger.log(Level.INFO, "Going to validate email command fields based on allowed values");

			ArrayList<Long> tempIdList= new ArrayList<Long>();
			tempIdList.add(templateId);
			String userType = ServiceDeskUtil.getInstance().getUserType();
			// Allowed values for all template fields are fetched once up front. A key missing from
			// this map is not checked by value in the first branch.
			JSONObject allValues = WorkOrderAPIUtil.getInstance().getAllAllowedValues(tempIdList,true,null);
			JSONObject allAllowedValues = allValues.getJSONObject("allowed_values");

			// Caps on how many options a multi-select or checkbox field may keep. Both config
			// values must be numeric; otherwise parsing throws and the whole check ends in the
			// catch.
			int maxOptions4MultiSelect = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_SELECTED", "Multi_Select_Additional_Field"));
			int maxOptions4CheckBox = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_SELECTED", "CheckBox_Additional_Field"));

			JSONObject udfFieldsJSON = null;
			JSONObject updatedUDFJSON = new JSONObject();

			if(woBean.has("udf_fields")){
				udfFieldsJSON =  woBean.optJSONObject("udf_fields");
			}

			Iterator it = templateFields.keys();
			while (it.hasNext()) {
					String key = it.next().toString();
					// Non-UDF keys take this branch. So does every key when the mail gave no
					// udf_fields, in which case a UDF key only gets its mandatory check.
					if((key.indexOf("UDF_") < 0 && key.indexOf("udf_") < 0) || udfFieldsJSON == null){

						if(woBean.has(key) && allAllowedValues.has(key)){
							JSONArray allowedValues = allAllowedValues.getJSONArray(key);
							JSONObject field = woBean.getJSONObject(key);

							// A technician without the AssigningTechnician role may not set
							// technician or group by mail. The value is dropped, and the key is
							// checked as mandatory.
							if("technician".equalsIgnoreCase(key) || "group".equalsIgnoreCase(key)){
								if("Technician".equalsIgnoreCase(userType) && !ServiceDeskUtil.getInstance().isUserContainsRole("AssigningTechnician")){
									woBean.remove(key);
									includeMandatoryFieldsInList(key, toFill, templateFields);
									continue;
								}
							}

                            // An id is checked against the allowed ids, otherwise a name against
                            // the allowed names, ignoring case. A name of NULL or 0 sets the field
                            // to JSON null instead, and an entry with neither id nor name is
                            // removed.
                            if (field.has("id") && field.opt("id") != null) {
                                if (!checkAllowedValueInJSONArray(key, allowedValues, field.getString("id"), "id")) {
                                    woBean.remove(key);
                                    includeMandatoryFieldsInList(key, toFill, templateFields);
                                }
                            } else if(field.has("name") && field.optString("name") != null) {
								String fieldValue      = field.optString("name");
								if(!fieldValue.equals("NULL") && !fieldValue.equals("0") && !checkAllowedValueInJSONArray(key,allowedValues,fieldValue, "name")) {
									woBean.remove(key);
									includeMandatoryFieldsInList(key, toFill, templateFields);
								}
								else{
									if(fieldValue.equals("NULL") || fieldValue.equals("0")) {
										woBean.put(key, JSONObject.NULL);
										includeMandatoryFieldsInList(key, toFill, templateFields);
									}
								}
							}
							else{
								woBean.remove(key);
								includeMandatoryFieldsInList(key, toFill, templateFields);
							}
						}
						else if(templateFields.has(key)){
							if(woBean.has(key)){
								if(key.equalsIgnoreCase("impact_details")){
									String impactDetails = woBean.getImpactDetails();
									if(impactDetails != null && (impactDetails.equals("NULL") || impactDetails.equals("0"))){
										woBean.setImpactDetails(null);
										includeMandatoryFieldsInList(key, toFill, templateFields);
									}
								}
								else if(key.equalsIgnoreCase("resolution")){
									// A resolution sent by a technician without the
									// ModifyResolution role is dropped.
									if("Technician".equalsIgnoreCase(userType) && !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyResolution")){
										woBean.remove(key);
										includeMandatoryFieldsInList(key, toFill, templateFields);
									}
									else{
										String resolution = woBean.getResolution();
										if(resolution != null && (resolution.equals("NULL") || resolution.equals("0"))){
											woBean.setResolutionContent(null);
											includeMandatoryFieldsInList(key, toFill, templateFields);
										}
									}
								}
							}
							else{
								includeMandatoryFieldsInList(key, toFill, templateFields);
							}
						}
					}
					else {
						// UDF branch. The value is found by the field's label, ignoring case,
						// because email commands store additional fields under lowercased names.
						JSONObject fieldJson = templateFields.getJSONObject(key);
						String fieldType     = fieldJson .getString("display_type");

						// Pick-list and multi-select fields with no preloaded allowed values get
						// them fetched now, limited to the names in the mail, so the checks below
						// can run.
						if((key.contains("udf_pick_") || key.contains("udf_multiselect_")) && !allAllowedValues.has(key) && udfFieldsJSON.has(fieldJson.getString("label").toLowerCase())) {
							appendAllowedValuesForReferAdditionalFields(udfFieldsJSON, key, fieldJson.getString("label"), allAllowedValues);
						}

						String udfValue        = getUDFValueForKey(udfFieldsJSON,fieldJson.getString("label"));
						if(udfValue == null){
							continue;
						}
						else if(udfValue.equals("NULL") || udfValue.equals("0")) {
							if(fieldType.equalsIgnoreCase("multi_select") || fieldType.equalsIgnoreCase("check_box")) {
								updatedUDFJSON.put(key,new JSONArray());
							}
							else {
								updatedUDFJSON.put(key,JSONObject.NULL);
							}
							includeMandatoryFieldsInList(key,toFill,templateFields);
							continue;
						}

						if(fieldType.equalsIgnoreCase("multi_select") || fieldType.equalsIgnoreCase("check_box")) {
							int maxOptions = fieldJson.getString("display_type").equalsIgnoreCase("multi_select") ? maxOptions4MultiSelect : maxOptions4CheckBox;
							JSONArray allowedValues = allAllowedValues.getJSONArray(key);
							JSONArray values= null;
							JSONArray valueBuffer=null;

							// Values come as a JSON array or, failing that, a comma list. Take
							// Red,Blue,Green with Red and Green allowed and a cap of 2: the result
							// is [{name:Red},{name:Green}], and options after the cap is reached
							// are not looked at. If none is allowed, valueBuffer stays null, and
							// org.json's put with a null value leaves the key out.
							if(!udfValue.equals(""))
							{
								try {
									values = new JSONArray(udfValue);
								}
								catch(Exception e) {
									values = new JSONArray(udfValue.split(","));
								}

								int validOptionCount = 0;
								for(int i=0; i < values.length() && validOptionCount < maxOptions; i++) {
									if(checkAllowedValueInJSONArray(key, allowedValues, values.getString(i), "name")) {
										if(valueBuffer==null) {
											valueBuffer=new JSONArray();
										}
										valueBuffer.put(new JSONObject().put("name",values.getString(i)));
										validOptionCount++;
									}
								}
								updatedUDFJSON.put(key,valueBuffer);
								continue;
							}
						}

						// A single-choice value that is not in the allowed list is discarded, and
						// the field is flagged if mandatory.
						if(fieldType.equalsIgnoreCase("pick_list") || fieldType.equalsIgnoreCase("radio")) {
							JSONArray allowedValues = allAllowedValues.getJSONArray(key);
							if(!checkAllowedValueInJSONArray(key, allowedValues, udfValue, "name")){
								udfValue = null;
								includeMandatoryFieldsInList(key, toFill, templateFields);
							}
						}


						// The type comes from the key name. Date values become long text through
						// convertDateToLong, long values must parse, and decimals are reformatted
						// through CommonUtil.getDoubleAsString with the field's decimal places.
						// Any failure blanks the value, so it is skipped below.
						if(udfValue != null && !udfValue.equals("")){
							if((key.indexOf("UDF_DATE") >= 0 || key.indexOf("udf_date") >= 0)){
								try {
									udfValue = APIUtil.getInstance().convertDateToLong(udfValue);
								}
								catch(Exception ex) {
									logger.log(Level.SEVERE, "Exception while setting {0}. ", key);
									udfValue = "";
								}
							}
							else if((key.indexOf("UDF_LONG") >= 0 || key.indexOf("udf_long") >= 0)){
								try {
									Long.parseLong(udfValue);
								}
								catch(Exception ex) {
									logger.log(Level.SEVERE, "Invalid input passed for long udf via mail");
									udfValue = "";
								}
							}
							else if((key.indexOf("UDF_DECIMAL") >= 0 || key.indexOf("udf_decimal") >= 0)) {
								try {
									Field fieldObj = EntityFields.getFieldByName(Entity.getByName("request"), key);
									if(fieldObj != null) {
										udfValue = CommonUtil.getDoubleAsString(Double.parseDouble(udfValue), Integer.parseInt(fieldObj.getDecimal()));
									}
								}
								catch(Exception ex) {
									logger.log(Level.SEVERE, "Invalid input passed for decimal udf via mail");
									udfValue = "";
								}
							}
						}

						if(udfValue == null || "".equals(udfValue)) {
							continue;
						}
						else if(fieldType.equalsIgnoreCase("pick_list") || fieldType.equalsIgnoreCase("radio")) {
							updatedUDFJSON.put(key,new JSONObject().put("name",udfValue));
						}
						else{
							 updatedUDFJSON.put(key,udfValue);
						}
					}
			}

			// udf_fields is replaced by the validated map keyed by template key, or removed when
			// nothing survived, so raw label keys do not stay in the bean.
			if(updatedUDFJSON.length() > 0) {
				woBean.put("udf_fields",updatedUDFJSON);
            }
      		else{
				woBean.remove("udf_fields");
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Adds key to toFill only when its template entry has is_mandatory true, and at most once.
	 * Subject and description are never listed. A key absent from templateFields gives null, which
	 * JSONObject.NULL.equals treats as equal, so nothing is added.
	 */
	public void includeMandatoryFieldsInList(String key,ArrayList toFill,JSONObject templateFields) throws Exception{

    	JSONObject  otherFields  = templateFields.optJSONObject(key);

        if("subject".equalsIgnoreCase(key) || "description".equalsIgnoreCase(key)){
            return;
        }

        if(!JSONObject.NULL.equals(otherFields)) {
            if(otherFields.has("is_mandatory") && otherFields.opt("is_mandatory") != null && otherFields.optBoolean("is_mandatory"))
            {
                if(!toFill.contains(key)) {
                    toFill.add(key);
                }
            }
        }
	}

	/**
	 * Matches field against the keyToCheck property of each allowed entry, ignoring case, and
	 * returns at the first hit. Status is the exception: it is checked through
	 * validateStatusAllowedValues instead of the array. A null field is never allowed.
	 */
	public Boolean checkAllowedValueInJSONArray(String key,JSONArray allowedValues,String field,String keyToCheck) throws Exception{

		if(field == null){
			return false;
		}

		Boolean containsFlag = false;
		if(!"status".equalsIgnoreCase(key)) {
			for(int i=0; i < allowedValues.length() ; i++){
				JSONObject tempJson = allowedValues.getJSONObject(i);
				// optString returns an empty string, not null, for a missing property, so an entry
				// without keyToCheck can only match an empty field.
				String allowedValue = tempJson.optString(keyToCheck);
				if(allowedValue != null) {
					if(field.equalsIgnoreCase(allowedValue)) {
						containsFlag =  true;
						return containsFlag;
					}
				}
			}
		}
		else{
			containsFlag = validateStatusAllowedValues(key,field,keyToCheck);
		}
		return containsFlag;
	}

	/**
	 * Returns, as text, the value whose key equals udfMappingKey ignoring case; the label Cost
	 * Center finds the key cost center. A null map, a null key or no match gives null. An array
	 * value comes back as JSON text, which handleAllowedValues parses again.
	 */
	public String getUDFValueForKey(JSONObject inputUdfJson, String udfMappingKey) throws Exception{
		if(!JSONObject.NULL.equals(inputUdfJson)) {
			if(udfMappingKey == null) {
				return null;
			}

			Iterator itr = inputUdfJson.keySet().iterator();
			while (itr.hasNext()) {
				String key = (String)itr.next();
				if(udfMappingKey.equalsIgnoreCase(key) && inputUdfJson.opt(key)!=null) {
					return inputUdfJson.opt(key).toString();
				}
			}
		}
		return null;
	}

	/**
	 * Asks the status list API, in allowed_values mode, for statuses whose keyToCheck field is the
	 * given value; any result means allowed. Exceptions are logged and give false.
	 */
	public Boolean validateStatusAllowedValues(String key, Object value, String keyToCheck) throws Exception {

		try{
			if("status".equalsIgnoreCase(key) && value != null) {
				String urlPath="/requests/status";
				NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);

				JSONObject listInfo = new JSONObject();
				JSONObject searchCrit = new JSONObject();
				JSONArray searchCriteriaArr = new JSONArray();
				searchCrit.put("field", keyToCheck);
				searchCrit.put("condition", "is");
				searchCrit.put("value", value);
				searchCrit.put("logical_operator", "and");
				searchCriteriaArr.put(searchCrit);
				listInfo.put("search_criteria", searchCriteriaArr);
				APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("status", new JSONObject().put("list_info", listInfo),navInfo,null, null, null, false, false, "allowed_values", null, null, false);
				JSONObject allowedValues = ((AllowedValues) (Object) apiRequest.result.er).getAllowedValuesAsJSON();

				if(allowedValues != null && allowedValues.has(key) && allowedValues.optJSONArray(key) != null){
					JSONArray response = allowedValues.optJSONArray(key);
					if(response.length() > 0){
						return true;
					}
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while checking status allowed values");
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Looks up an asset by exact name through the list API and takes the id of the first match.
	 * optLong gives 0 for a missing id, which becomes null; no match or an exception also gives
	 * null. userId is not used.
	 */
	public Long getAssetIdFromAssetName(Long userId, String assetName) throws Exception {

		Long assetId = null;
		try{
			String urlPath="/requests/assets";
			NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);

			JSONObject listInfo        = new JSONObject();
			JSONObject searchCrit      = new JSONObject();
			JSONArray searchCriteriaArr= new JSONArray();
			searchCrit.put("field","name");
			searchCrit.put("condition","is");
			searchCrit.put("value",assetName);
			searchCrit.put("logical_operator","and");
			searchCriteriaArr.put(searchCrit);
			listInfo.put("search_criteria", searchCriteriaArr);

			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("asset", new JSONObject().put("list_info", listInfo),navInfo,null, null, null, false, false, "allowed_values", null, null, false);
			JSONObject allowedValues = ((AllowedValues) (Object) apiRequest.result.er).getAllowedValuesAsJSON();
			if(allowedValues != null && allowedValues.has("assets") && allowedValues.optJSONArray("assets") != null){
				JSONArray response = allowedValues.optJSONArray("assets");
				if(response.length() > 0){
					JSONObject assetObj = response.optJSONObject(0);
					assetId = assetObj.optLong("id");
					if(assetId == 0){
						assetId = null;
					}
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while checking asset allowed values");
			e.printStackTrace();
		}
		return assetId;
	}


	/**
	 * Main validation pass on a parsed email-command bean. In order, it picks the template, drops
	 * keys the template does not expose, and resolves technician, requester and editor. Then it
	 * checks allowed values, settles site and group, runs the CSI and subclass checks, and logs
	 * missing mandatory fields. operation is AddRequest or EditRequest; for EditRequest,
	 * workOrderID names the existing request.
	 */
	public void removeExtraFieldsInBean(WorkOrder woBean, String operation, Long userID) throws Exception {

		logger.log(Level.INFO, "Removing extra fields in bean based on user/template scopt - Allowed values validation");
		String userType = ServiceDeskUtil.getInstance().getUserType(userID);
		Long templateID = null, templateSite=null;

		String operationType="add";
		String woID = null;

		// An edit starts from the template the request already uses. workOrderID may be a String
		// or a Long and is removed, so it is not later treated as a field.
		if("EditRequest".equalsIgnoreCase(operation)) {
			operationType="edit";
			Object woIdObj = woBean.opt("workOrderID");
			if(woIdObj != null) {
				if(woIdObj instanceof String){
					woID = (String)woIdObj;
				}
				else if(woIdObj instanceof Long){
					woID = ((Long)woIdObj).toString();
				}
				templateID = WOTemplateUtil.getInstance().getTemplateForWorkOrder(woID);
			}
			woBean.remove("workOrderID");
		}

		// The template key is always removed. A template named in the mail replaces the current
		// one only if the name resolves and checkTemplateAvailability passes. On an edit,
		// switching into a catalog template, or from a catalog template to a non-catalog one, is
		// refused and the old template stays.
		if(woBean.has("template") && !JSONObject.NULL.equals(woBean.optJSONObject("template"))) {

			JSONObject templateObj = (JSONObject)woBean.remove("template");
			String templateName = templateObj.optString("name");
			Long newTemplateID = WOTemplateUtil.getInstance().getTemplateId(templateName);

			if(newTemplateID != null && checkTemplateAvailability(newTemplateID,woBean)) {
				if("EditRequest".equalsIgnoreCase(operation) && templateID != null) {
					if(ServiceCatalogUtil.getInstance().isCatalogTemplate(newTemplateID) || (ServiceCatalogUtil.getInstance().isCatalogTemplate(templateID) && ! ServiceCatalogUtil.getInstance().isCatalogTemplate(newTemplateID))) {
						logger.log(Level.INFO, "Incident to service conversion / service - service conversion /service - incident (request update) is not supported in mail flow for now");
					}
					else {
						templateID = newTemplateID;
					}
				}
				else {
					templateID = newTemplateID;
				}
			}
		}

		// Falls back to the default template when neither the request nor the mail gave one.
		if(templateID == null) {
			templateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
		}

		if(templateID != null) {
			woBean.setTemplateID(templateID);
			templateSite = WorkOrderAPIUtil.getInstance().getTemplateSite(templateID);
		}

		// Fields the template exposes for this operation and user type. If this is null, all the
		// pruning and validation below is skipped.
		JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSONForOperation(templateID,ServiceCatalogUtil.getInstance().isCatalogTemplate(templateID),operationType,userType);

		List<String> extraFields = new ArrayList<String>();
		if(templateFields != null) {
			// Keys kept even though the template does not list them. In MSP/SCP mode, subclasses
			// may add more through modifySkipFields.
			HashSet<String> skipFields = new HashSet<String>();
			skipFields.add("requester");
			skipFields.add("udf_fields");
			skipFields.add("email_to");
			skipFields.add("email_cc");
			skipFields.add("closure_info");
			if(ServiceDeskUtil.isMSPOrSCP()) {
				modifySkipFields(skipFields);
			}
			skipFields.add("callback_url");

			// Extra keys are collected first and removed in a second loop, so the bean's key
			// iterator is not changed while it is in use.
			Iterator<String> it = woBean.keys();

			while(it.hasNext())	{
				String field = it.next();
				if(!skipFields.contains(field.toLowerCase())) {
					if(!templateFields.has(field)) {
						extraFields.add(field);
					}
				}
			}

			it=extraFields.iterator();
			while(it.hasNext())	{
				String field = it.next();
				woBean.remove(field);
			}

			if(woBean.has("technician")) {
				validateAndSetTechAndRequesterInBean(woBean,"technician");
			}

			if(woBean.has("requester")) {
				// On an edit, a requester name of NULL or 0 means leave the requester unchanged,
				// so the entry is dropped instead of resolved.
				if("EditRequest".equalsIgnoreCase(operation)) {
					JSONObject requesterJson = woBean.optJSONObject("requester");
					if(!JSONObject.NULL.equals(requesterJson) && requesterJson.optString("name") != null) {
						if("NULL".equals(requesterJson.optString("name")) || "0".equals(requesterJson.optString("name"))) {
							woBean.remove("requester");
						}
					}
				}

				if(woBean.has("requester")) {

					validateAndSetTechAndRequesterInBean(woBean,"requester");
					validateUsersBasedOnScope(woBean, "requester");
				}

			}

			if(woBean.has("editor")) {
				validateAndSetTechAndRequesterInBean(woBean,"editor");
				validateUsersBasedOnScope(woBean, "editor");
			}

			// toFill collects missing mandatory keys from every check below and is only written to
			// the system log at the end.
			ArrayList toFill = new ArrayList();
			handleAllowedValues(woBean,templateFields,templateID,userID,operation,toFill);

			// The input site id, taken from the id or resolved from the name. It stays null when
			// the mail gave no site or an unknown name.
			Long siteIdFromInput = null;
			if(woBean.has("site") && !JSONObject.NULL.equals(woBean.optJSONObject("site"))) {
				JSONObject siteJson = woBean.optJSONObject("site");
				if(siteJson.has("id") && siteJson.opt("id") != null){
					siteIdFromInput = siteJson.optLong("id");
				}
				else if(siteJson.has("name") && siteJson.opt("name") != null){
					siteIdFromInput = ServiceDeskUtil.getInstance().getSiteId(siteJson.optString("name"));
				}
			}

			// For a new request, the site is settled unless a non-requester supplied one. A
			// template site wins and replaces a different requester-given site. Otherwise the
			// requester's site is used, taken from the bean's requester or from the mail user, and
			// a differing input site is dropped. With no site found, site is flagged as mandatory.
			if("AddRequest".equalsIgnoreCase(operation)) {
				if(!woBean.has("site") || "Requester".equals(userType)) {
					Long requesterSite = -1L;
					if(templateSite != null) {
						if(woBean.has("site") && "Requester".equals(userType) && !templateSite.equals(siteIdFromInput)) {
							woBean.remove("site");
						}
						woBean.setSiteID(templateSite);
					}
					else {
						// compareRequesterSiteWithInputSite returns true in this class, so the
						// requester site is always applied unless a subclass says otherwise under
						// an MSP license.
						if(!ServiceDeskUtil.isMSPLicense() || compareRequesterSiteWithInputSite(userID,siteIdFromInput)) {
							if(woBean.has("requester") && !JSONObject.NULL.equals(woBean.optJSONObject("requester"))) {
								JSONObject requesterJson = woBean.optJSONObject("requester");
								if(requesterJson.has("id") && requesterJson.opt("id") != null){
									requesterSite = ServiceDeskUtil.getInstance().getUserSite(requesterJson.optLong("id"));
								}
								else if(requesterJson.has("name") && requesterJson.opt("name") != null){
									Long requesterId = ServiceDeskUtil.getInstance().getUserID(requesterJson.optString("name"));
									if(requesterId != null) {
										requesterSite = ServiceDeskUtil.getInstance().getUserSite(requesterId);
									}

								}
							}
							else {
								requesterSite = ServiceDeskUtil.getInstance().getUserSite(userID);
							}
							// -1 marks that no requester site was found and becomes null. For
							// example, requester site 5 and input site 7 differ, so site is
							// removed and 5 is set.
							requesterSite = requesterSite.equals(-1L) ? null : requesterSite;
							if((requesterSite == null && siteIdFromInput != null) || (requesterSite != null && !requesterSite.equals(siteIdFromInput))) {
								woBean.remove("site");
							}

							if(requesterSite != null) {
								woBean.setSiteID(requesterSite);
							}
							else {
								includeMandatoryFieldsInList("site",toFill,templateFields);
							}
						}
					}
				}
			}
			else if("EditRequest".equalsIgnoreCase(operation)) {
				if(!woBean.has("site")) {
					// An edit without a site keeps the request's current site in the bean.
					Long requestSiteId = WorkOrderUtil.getInstance().getWorkorderSiteId(new Long(woID));
					if(requestSiteId != null) {
						woBean.setSiteID(requestSiteId);
					}
				}
			}

			if(ServiceDeskUtil.isMSPOrSCP()) {
				validateAndSetRequesterAccount(woBean, userID);
			}

			validateGroupCompatibility(woBean, operation, woID, toFill, templateFields);

			WorkOrderAPIUtil.getInstance().validateCSI(woBean, toFill, templateFields);

			if(ServiceDeskUtil.isMSPOrSCP()){
				validateOtherFields(woBean, operation, woID, toFill, templateFields);
			}

			// Keys are joined newest first, so toFill [site, group] gives "group , site". The list
			// only goes to the system log; nothing is blocked here.
			if(toFill.size() > 0) {
				String msg = "";
				for(int i = 0;i < toFill.size(); i++ ){

					if(i == 0) {
						msg = (String)toFill.get(i);
					}
					else {
						msg = (String)toFill.get(i) + " , "+msg;
					}
				}

				if("AddRequest".equalsIgnoreCase(operation)) {
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request", "Mandatory Fields not filled during Add Request is  :"+msg, "", 3, 1);
				}
				else {
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request", "Mandatory Fields not filled during Update Request is  :"+msg, "", 3, 2);
				}
			}
		}
	}

	/**
	 * Resolves the user under userType (technician, requester or editor) from its name and email.
	 * A match writes the id and the stored user name back. An unknown requester is created or
	 * associated when the mail user has the CreateRequester role, and removed if that gives no id;
	 * without the role it is left for validateUsersBasedOnScope. An unknown technician or editor
	 * is removed.
	 */
	public void validateAndSetTechAndRequesterInBean(WorkOrder requestMailPropertyBean,String userType) throws Exception {


		if(requestMailPropertyBean.has(userType) && requestMailPropertyBean.opt(userType) != null) {

			JSONObject reqJson = requestMailPropertyBean.getJSONObject(userType);
			String reqEmail = reqJson.optString("email_id",null);
			String reqName = reqJson.optString("name",null);

			HashMap userMap = new HashMap();
			userMap.put("name",reqName);
			userMap.put("email",reqEmail);
			// isTech makes valiateAndGetUserId use the technician query and the portal-technician
			// check.
			userMap.put("isTech",("technician".equalsIgnoreCase(userType)));

			if(ServiceDeskUtil.isMSPOrSCP()) {
				modifySearchUserMap(userMap,requestMailPropertyBean,userType);
			}

			Long userID = valiateAndGetUserId(userMap);
			if(userID != null) {
				String objectId = String.valueOf(userID);
				reqJson.put("id",userID);
				reqJson.put("name",ServiceDeskUtil.getInstance().getUserName(Long.valueOf(objectId)));
				requestMailPropertyBean.put(userType,reqJson);
			}
			else {
				logger.log(Level.INFO,"Invalid email passed.");
				if("requester".equals(userType)) {
					Long newUserId = null;
					if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester")) {
						JSONObject userInputJSON = new JSONObject();
						if(reqName != null) {
							userInputJSON.put("name",reqName);
						}

						if(reqEmail != null) {
							userInputJSON.put("email_id",reqEmail);
						}

						if(ServiceDeskUtil.isMSPOrSCP()) {
							modifyUserInputJSON(userInputJSON,requestMailPropertyBean);
						}


						newUserId = UserAPIUtil.getInstance().addOrAssociateUserIntoInstance(userInputJSON,true);
						if(newUserId != null) {
							requestMailPropertyBean.setRequesterID(newUserId);
						}
						else {
							requestMailPropertyBean.remove(userType);
						}
					}
				}
				else {
					requestMailPropertyBean.remove(userType);
				}
			}
		}
	}


	/**
	 * Keeps a group only if it is among the queues of the effective site. That site is the input
	 * site, or the request's current site when none is given, mapped through getReferedSiteID; for
	 * AddRequest without a site, null is passed. An id must be a queue key, and a name must equal
	 * a queue name, ignoring case. Any other outcome removes the group and flags it if mandatory.
	 */
	private void validateGroupCompatibility(WorkOrder woBean, String operation, String woID, ArrayList toFill,
			JSONObject templateFields) throws Exception {

		if(woBean.has("group") && !JSONObject.NULL.equals(woBean.optJSONObject("group"))) {

			JSONObject groupJson = woBean.optJSONObject("group");
			Long siteId = null;
			if(woBean.has("site")) {
				JSONObject siteJson = woBean.optJSONObject("site");
				if(siteJson.has("id") && siteJson.opt("id") != null) {
					siteId = siteJson.optLong("id");
					siteId = AdminOperationalUtil.getInstance().getReferedSiteID(siteId, 4);
				}
				else if(siteJson.has("name") && siteJson.opt("name") != null) {
					siteId = ServiceDeskUtil.getInstance().getSiteId(siteJson.optString("name"));
					if(siteId != null) {
						siteId = AdminOperationalUtil.getInstance().getReferedSiteID(siteId, 4);
					}
				}
			}
			else {
				Long requestSiteId = null;
				if(!"AddRequest".equalsIgnoreCase(operation)) {
					requestSiteId = WorkOrderUtil.getInstance().getWorkorderSiteId(new Long(woID));
				}

				siteId = AdminOperationalUtil.getInstance().getReferedSiteID(requestSiteId, 4);
			}

			Hashtable queueHash = QueueUtil.getInstance().getAllQueues(siteId);
			if(queueHash != null && queueHash.size() != 0) {
				if(groupJson.has("id") && groupJson.opt("id") != null) {
					Long groupId = groupJson.optLong("id",0);
					if(!queueHash.containsKey(groupId)) {
						woBean.remove("group");
						includeMandatoryFieldsInList("group",toFill,templateFields);
					}
				}
				else if(groupJson.has("name") && groupJson.optString("name") != null) {

					String groupName = groupJson.optString("name");
					Boolean isValidGroup = false;
					Iterator<String> itr = queueHash.keySet().iterator();
					while (itr.hasNext()) {
						String value = (String)queueHash.get(itr.next());
						if(value.equalsIgnoreCase(groupName)) {
							isValidGroup = true;
							break;
						}
					}
					if(!isValidGroup) {
						woBean.remove("group");
						includeMandatoryFieldsInList("group",toFill,templateFields);
					}
				}
				else{
					woBean.remove("group");
					includeMandatoryFieldsInList("group",toFill,templateFields);
				}
			}
			else {
				woBean.remove("group");
				includeMandatoryFieldsInList("group",toFill,templateFields);
			}
		}
	}

	/**
	 * Confirms the editor or requester is listed by the request's user allowed-values API,
	 * searching by exact name. For a requester, the transient object also lets a technician count.
	 * A failed call, a missing key or an empty result removes the entry.
	 */
	private void validateUsersBasedOnScope(WorkOrder woBean, String referEntity) throws Exception {

		if((("editor".equals(referEntity)) || ("requester".equals(referEntity))) && woBean.has(referEntity) ){
			String urlPath="/requests/" + referEntity;
			NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
			JSONObject listInfo=new JSONObject();
			JSONObject referEntityJson = woBean.optJSONObject(referEntity);
			JSONObject searchCrit=new JSONObject();
			JSONArray searchCriteriaArr=new JSONArray();

			searchCrit.put("field","name");
			searchCrit.put("condition","is");
			searchCrit.put("value",referEntityJson.optString("name"));
			searchCrit.put("logical_operator","and");
			searchCriteriaArr.put(searchCrit);   
			listInfo.put("search_criteria",searchCriteriaArr);
			HashMap transientMap=null;
			if("requester".equals(referEntity)){
				transientMap=new HashMap();
				WorkOrderTransientObject woTrans = new WorkOrderTransientObject();
				woTrans.setCanIncludeTechnicianAsRequester(true);
				transientMap.put("WORKORDER_TRANSIENT_OBJECT",woTrans);
			}
			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("user", new JSONObject().put("list_info", listInfo),navInfo,null, null, null, false, false, "allowed_values", null, transientMap, false);

			if(apiRequest != null && apiRequest.er.getFinalStatus() == MessageType.SUCCESS){
				JSONObject allowedValues = ((AllowedValues) (Object) apiRequest.result.er).getAllowedValuesAsJSON();
				if(allowedValues != null && allowedValues.has(referEntity)){
					if(allowedValues != null && allowedValues.has(referEntity) && allowedValues.optJSONArray(referEntity) != null){
						JSONArray response = allowedValues.optJSONArray(referEntity);
						if(response.length() == 0){
							woBean.remove(referEntity);
						}
					}
					else{
						woBean.remove(referEntity);
					}
				}
				else {
					woBean.remove(referEntity);
				}
			}
			else{
				woBean.remove(referEntity);
			}
		}
	}

	/**
	 * Stores the template's default task ids in woTransObj. The template comes from the bean by id
	 * or name, or else the default. operation here uses add and edit, not AddRequest. On edit with
	 * an unchanged template, nothing is added. Errors are logged and do not reach the caller.
	 */
	public void appendDefaultTaskIdsFromTemplateInTransObject(WorkOrder woBean, WorkOrderTransientObject woTransObj, String operation, Long workOrderID) throws Exception {

		try {
			logger.log(Level.INFO, "Appending TaskIds from template in Transient Object -- API Flow");

			Long templateID = null;

			if(woTransObj == null) {
				woTransObj = new WorkOrderTransientObject();
			}

			if(woBean.has("template") && !JSONObject.NULL.equals(woBean.optJSONObject("template"))) {

				JSONObject templateObject = woBean.optJSONObject("template");
				if(templateObject.has("id") && templateObject.opt("id") != null) {
					templateID = templateObject.optLong("id");
				}
				else if(templateObject.has("name") && templateObject.optString("name")!=null) {
					String templateName = templateObject.optString("name");
					templateID = WOTemplateUtil.getInstance().getTemplateId(templateName);
				}
			}

			if(templateID == null) {
				templateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
			}

			// A null or blank operation is handled as add.
			if(operation == null || operation.trim().equals("")) {
				operation="add";
			}

			if("edit".equals(operation) && workOrderID != null) {
				Long oldTemplateId = WOTemplateUtil.getInstance().getTemplateForWorkOrder(workOrderID.toString());
				if(oldTemplateId != null && templateID != null && oldTemplateId.equals(templateID)) {
					logger.log(Level.INFO, "Old template Id and new templateId is equal here in edit - Email command. Hence not adding task in bean");
					return;
				}
			}

			ArrayList templateTaskList =new ArrayList();
			String[] templTasks = TemplateTaskReqUtils.getInstance().getTemplateTasksAsString(templateID.toString());

			if(templTasks != null && templTasks.length > 0) {
				templateTaskList.addAll(Arrays.asList(templTasks));
				woTransObj.setTemplateTaskList(templateTaskList);
				logger.log(Level.INFO, "Default Task Ids : {0} for template : {1}", new Object[]{templateTaskList,templateID});
			}
			else {
				logger.log(Level.INFO, "No default tasks available for the template :{0} to add during request", new Object[]{templateID});
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception while setting TaskIds in Transient Object");
			e.printStackTrace();
		}
	}

	/**
	 * Sets transition flags on woTrans. AddRequest enables resetting RLC on invalid transitions,
	 * skipping RLC mandatory validation and ignoring new values for invalid transitions;
	 * EditRequest enables only the last. A null or blank operation counts as AddRequest, and other
	 * operations set nothing.
	 */
	public void setRLCConfigurationsBasedOnOperation(String operation,WorkOrderTransientObject woTrans) {

		if(operation == null || "".equals(operation.trim())) {
			operation = "AddRequest";
		}

		if(woTrans == null) {
			woTrans = new WorkOrderTransientObject();
		}

		if("AddRequest".equals(operation)) {
			woTrans.setCanResetRLCForInvalidTransition(true);
			woTrans.setSkipRLCMandatoryValidation(true);
			woTrans.setIgnoreNewValueForInvalidTransition(true);
		} else if("EditRequest".equals(operation)) {
			woTrans.setIgnoreNewValueForInvalidTransition(true);
		}
	}

	//Hook for subclasses
	protected void modifySearchUserMap(HashMap userMap, WorkOrder requestMailPropertyBean, String userType) {

	}

	//Hook for subclasses
	protected void modifyUserInputJSON(JSONObject userInputJSON, WorkOrder requestMailPropertyBean) throws Exception{

	}

	//Hook for subclasses
	public void modifySkipFields(HashSet<String> skipFields) {
	}

	//Hook for subclasses
	public void validateOtherFields(WorkOrder woBean, String operation, String woIDStr, ArrayList toFill, JSONObject templateFields) throws Exception{

	}

	//Hook for subclasses
	protected void validateAndSetRequesterAccount(WorkOrder woBean, Long mailUserID) throws Exception{

	}

	//Hook for subclasses
	protected void setAdditionalPropertiesInWOBean(WorkOrder woBean, IncomingMail incomingMail){

	}

	//Hook for subclasses
	protected boolean checkTemplateAvailability(Long templateId, WorkOrder woBean) throws Exception{
		// By default, the template must be available to the current user according to
		// ServiceCatalogUtil.
		return ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateId);
	}

	//Hook for subclasses
	protected boolean handledAccountForNormalMail(WorkOrder woBean, IncomingMail incomingMail) {
		return false;
	}

	//Hook for subclasses
	protected boolean compareRequesterSiteWithInputSite(Long userID,Long siteID) throws Exception{
		return true;
	}

	//Hook for subclasses
	protected Long getSiteFromGroup(Long groupID, WorkOrder woBean) throws Exception{
		return HdServiceDeskUtil.getInstance().getSiteForGroup(groupID);
	}

    /**
     * Works out two flags for a threaded reply. isPublic is true when a requester sent it not as a
     * BCC recipient, or when the requester's or OBO user's email appears in To, From or CC.
     * Otherwise the requester's secondary emails are checked against all those addresses.
     * reOpenValue is false when a technician or BCC recipient sent it and the sender is neither
     * the requester nor the OBO user.
     */
    private HashMap<String, Boolean> getDetailsMap(Long requesterId, Long oboId, IncomingMail incomingMail) throws Exception {
        HashMap<String, Boolean> convDetails = new HashMap<String, Boolean>();
        Boolean isPublic = Boolean.FALSE;

        String ownerEmailId = NotificationFactory.getInstance().getNotifyToAddress(requesterId, "E-Mail");
        String oboEmailId = null;
        // An OBO id of 0 or -1 is treated like no OBO user.
        if(oboId != null && oboId != 0l && oboId != -1l ){
            oboEmailId = NotificationFactory.getInstance().getNotifyToAddress(oboId, "E-Mail");
        }
        ownerEmailId = ownerEmailId != null ? ownerEmailId.toLowerCase() : null;
        String toAddress = incomingMail.getToAddress();
        String ccAddress = incomingMail.getCcAddress();
        Long fromAddrOwnerID = ServiceDeskUtil.getInstance().getUserIdForMail(incomingMail.getFromAddress());
        String mailAddressList = incomingMail.getFromAddress();
        toAddress = toAddress != null ? toAddress.toLowerCase() : null;
        ccAddress = ccAddress != null ? ccAddress.toLowerCase() : null;
        oboEmailId = oboEmailId != null ? oboEmailId.toLowerCase() : null;
        mailAddressList = toAddress + "," + ccAddress;
        StringUtil.getInstance().makeVector(mailAddressList, ",");

        // Address tests use contains on the lowercased To, CC and From text, so an address that
        // appears inside a longer address also matches.
        if (((ServiceDeskUtil.getInstance().getUserType(fromAddrOwnerID).equalsIgnoreCase("Requester")) && !incomingMail.isMailFromBCCRecipient)
		|| ((!StringUtil.getInstance().isNullOrEmpty(ownerEmailId)) && ((toAddress.contains(ownerEmailId)) || (incomingMail.getFromAddress().toLowerCase().contains(ownerEmailId)) || (ccAddress != null && ccAddress.contains(ownerEmailId))))
        || (oboId != null && !StringUtil.getInstance().isNullOrEmpty(oboEmailId) && ((toAddress.contains(oboEmailId)) || (incomingMail.getFromAddress().toLowerCase().contains(oboEmailId)) || (ccAddress != null && ccAddress.contains(oboEmailId)))))
		{
            isPublic = Boolean.TRUE;
        }

        if ((ownerEmailId != null) && !isPublic) {
            String[] mailArray = (toAddress + "," + ccAddress + "," + incomingMail.getFromAddress()).split(",");
			isPublic = UserAdminUtil.getInstance().checkSecondaryReqEmail(requesterId, mailArray);
		}
		convDetails.put("isPublic", isPublic);

		// reOpenValue defaults to true and is lowered only by the sender test below.
		Boolean reOpenValue = Boolean.TRUE;
        try {
            if (((ServiceDeskUtil.getInstance().getUserType(fromAddrOwnerID).equalsIgnoreCase("Technician"))
			|| incomingMail.isMailFromBCCRecipient) && (ownerEmailId == null || "".equals(ownerEmailId.trim()) || (!incomingMail.getFromAddress().toLowerCase().contains(ownerEmailId)))
			&& (oboId == null || oboEmailId == null || "".equals(oboEmailId.trim()) || (!incomingMail.getFromAddress().toLowerCase().contains(oboEmailId)))) {
				reOpenValue = Boolean.FALSE;
			}
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
		convDetails.put("reOpenValue", reOpenValue);
		return convDetails;
	}

	public void addConversationViaAPI(IncomingMail incomingMail) throws Exception{
		addConversationViaAPI(incomingMail, false);
	}

	/**
	 * Adds the mail as a notification on its parent request through the internal add API, acting
	 * as the mail's user. requestMail.parentId must already be set. The transient flags skip
	 * sending, visibility-mode setting and base validation, and the reopen flag comes from
	 * getDetailsMap. On success, the new conversation id is recorded in requestMail.
	 */
	public void addConversationViaAPI(IncomingMail incomingMail, Boolean isTriggerCanBeInvoked) throws Exception{

		NotificationBean notifyBean = (NotificationBean) (Object) EntityBeanObject.getNewBeanObject(Entity.getByName("request_notification"));
		RequestMail requestMail = (RequestMail)incomingMail.moduleBean;
		WorkOrder woBean = WorkOrderAPIUtil.getInstance().getWorkOrderBean(requestMail.parentId);
		HashMap<String, Boolean> basicDetails = getDetailsMap(woBean.getRequesterID(), woBean.getOBOUserId(), incomingMail);
		boolean isPublic = basicDetails.get("isPublic");
		notifyBean.setSubject(incomingMail.subject);
		String mailDescription =  incomingMail.htmlContent;

		if((mailDescription != null) && !("".equals(mailDescription)))
		{
			mailDescription = StringUtil.getInstance().getCleanHTML(mailDescription);
			notifyBean.setDescription(mailDescription);
		}

		Long userId = incomingMail.userId;
		String toAddress = incomingMail.getToAddress();
		String ccAddress = incomingMail.getCcAddress();
		String bccAddress = incomingMail.getBccAddress();

		if((toAddress != null) && (!"Not Provided".equalsIgnoreCase(toAddress))){
			notifyBean.setEmailTO(RequestNotificationAPIUtil.getInstance().emailIdsFormatter(toAddress));
		}
		if((ccAddress != null) && (!"Not Provided".equalsIgnoreCase(ccAddress))){
			notifyBean.setEmailCC(RequestNotificationAPIUtil.getInstance().emailIdsFormatter(ccAddress));
		}
		if((bccAddress != null) && (!"Not Provided".equalsIgnoreCase(bccAddress))){
			notifyBean.setEmailBCC(RequestNotificationAPIUtil.getInstance().emailIdsFormatter(bccAddress));
		}
		// Approver replies take priority. A technician's mail becomes a conversation or a reply
		// depending on checkForPossiblityOfConvType with the request's requester and technician.
		// Any other sender adds a conversation.
		if(incomingMail.isApproverReply){
			notifyBean.setNotificationType("approver_reply");
		}
		else if(userId != null && ServiceDeskUtil.getInstance().isTechnicianCheck(userId)){
			if(RequestNotificationAPIUtil.getInstance().checkForPossiblityOfConvType(userId, woBean.getRequesterID(), woBean.getTechnicianID())){
				notifyBean.setNotificationType("conversation");
			}
			else{
				notifyBean.setNotificationType("reply");
			}
		}
		else{
			notifyBean.setNotificationType("conversation");
		}
		notifyBean.setValue("is_public", isPublic);
		notifyBean.setMode("E-Mail");
		notifyBean.setMessageID(incomingMail.getMessageId());
		String urlPath = "/requests/"+requestMail.parentId+"/notifications";
		HashMap transientMap = new HashMap();
		HashMap bouncedMailMap = getBouncedMailVariables();
		Boolean isBouncedMail = false;
		boolean isBCCReply = incomingMail.isMailFromBCCRecipient;
		notifyBean.setIsBCCReply(isBCCReply);
		String bouncedMailSubject = null;
		// Bounce state from SDPThreadLocal only adds a system log entry here; the notification is
		// still added.
		if(bouncedMailMap != null) {
			String isBouncedStr = String.valueOf(bouncedMailMap.get("isBouncedMail"));
			if(isBouncedStr != null && "true".equals(isBouncedStr)) {
				isBouncedMail = true;
				bouncedMailSubject = String.valueOf(bouncedMailMap.get("bouncedMailSubject"));
			}
		}

		if(isBouncedMail){
			logger.log(Level.INFO, "Notifications for this request will not be sent. Because, it is either an automated mail or a bounced mail");
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Mail Notification","Notifications for the conversation with subject -> "+ bouncedMailSubject +" will not be sent" , "It is either an automated mail or a bounced mail", 2, 2);
		}

		NotificationTransientObject notifyTrans = new NotificationTransientObject();
		notifyTrans.setIsFromConversationMail(true);
		notifyTrans.setSkipSendNotification(true);
		notifyTrans.setSkipSetVisibilityMode(true);
		notifyTrans.setIsModuleHistoryNeeded(true);
		notifyTrans.setCanSkipNotifyBaseValidation(true);
		notifyTrans.setFromUserId(userId);
		notifyTrans.setReOpenFlag(basicDetails.get("reOpenValue"));
		notifyTrans.setIsTriggerCanBeInvoked(isTriggerCanBeInvoked);
		notifyTrans.setThreaded_reason(((RequestMail) incomingMail.moduleBean).threadedReason.toString());
		// Attachments already saved for the mail are moved to the notification module, then
		// referenced by id.
		if(incomingMail.attachmentIdList != null && incomingMail.attachmentIdList.size() > 0){
			JSONArray attachList = new JSONArray();
			AttachmentAPIUtil.getInstance().updateAttachmentModule(incomingMail.attachmentIdList, "notification", userId);
			for(Long attachID:incomingMail.attachmentIdList){
				attachList.put(new JSONObject().put("id",attachID));
			}
			notifyBean.setAttachments(attachList);
		}
		// With inline images, the description is rebuilt from the raw HTML through
		// updateInlineMediaModule for this notification URL. It replaces the description set
		// above.
		if(incomingMail.hasInline){
            String notifDescription = incomingMail.htmlContent;
            notifDescription = InlineImageUtil.getInstance().updateInlineMediaModule(notifDescription, urlPath, userId);
            notifDescription = StringUtil.getInstance().getCleanHTML(notifDescription);
            notifyBean.setDescription(notifDescription);
		}
		HashMap mailProperties = new HashMap();
		mailProperties.put("incomingMail", incomingMail);
		notifyTrans.setRequestMailProperties(mailProperties);
		transientMap.put("notification_transient_object",notifyTrans);

		InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request_notification"),notifyBean).setAPIURL(urlPath).setUserId(userId).setTransientObj(transientMap).buildAndInvoke();
		JSONObject resultJson = internalAPICallResult.getResultJSON();
		// On failure, the error is logged. With a status code, a FetcherException is thrown. For
		// code 4510 or LIFE_CYCLE_NEGATE, handleAPINegateResponse runs first and the exception
		// gets two false flags.
		if(!internalAPICallResult.isAPICallSuccessfull()) {
			JSONObject errMsg=WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(internalAPICallResult.getApiRequest());
			String error = "Add request conversation through internal API failed. Reason :" + errMsg;
			HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", error, errMsg.optString("message"));
			logger.log(Level.SEVERE, error);
			if(errMsg.has("status_code")){
				int errorCode = Integer.parseInt(errMsg.optString("status_code"));
				if((errorCode==4510) || errorCode==APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode()){
					RequestMailHandler.getInstance().handleAPINegateResponse("MAIL_FETCHING", errMsg,"Add Notification Via Mail","ADD");
					throw new FetcherException(error, null, false, false);
				}
				throw new FetcherException(error, null);
			}
		}
		// The id comes back as text and must parse as a long for addInAddedRequestList.
		String conversationId = resultJson.optJSONObject("notification").optString("id");
		requestMail.addInAddedRequestList(requestMail.parentId, Long.parseLong(conversationId), incomingMail);
	}

	//Hook for subclasses
	public void setRequestAccountReason(JSONObject requestAccountReason) {
	}


	//Hook for subclasses
	public JSONObject getRequestAccountReason() {
		return null;
	}

	/**
	 * Fetches allowed values for an additional field that had none, limited to the names the mail
	 * gave, and stores them under key in allAllowedValues. For the value a,b, the search is name
	 * is [a, b], ANDed with any criteria defined on the dynamic field. Each result keeps only id
	 * and name. A failed call stores an empty array, so every value is then rejected.
	 */
	private void appendAllowedValuesForReferAdditionalFields(JSONObject udfObj, String key, String fieldLabel, JSONObject allAllowedValues) {

		String value = udfObj.optString(fieldLabel.toLowerCase());
		if (value != "" && value != null) {
			String[] udfValues = value.contains(",")
					? value.split(",")
					: new String[]{value};
			int arrLength = udfValues.length;
			JSONArray criteriaValues = new JSONArray();
			for (int index = 0; index < arrLength; index++) {
				criteriaValues.put(udfValues[index]);
			}
			JSONArray searchCriteriaArr = new JSONArray().put(new JSONObject().put("field", "name").put("condition", "is").put("logical_operator", "and").put("values", criteriaValues));
			Field field = EntityFields.getFieldByName(Entity.getByName("request"), key);
			// The field's own criteria may be one object or an array. Each entry without a
			// logical_operator gets and, so it combines with the name search.
			if (field.isDynamicField() && ((DynamicField) field).getCriteria() != null) {
				DynamicField dynamicField = (DynamicField) field;
				JSONArray fieldCriteriaArr = (dynamicField.getCriteria() instanceof JSONObject)
						? new JSONArray().put((Object) dynamicField.getCriteria())
						: (JSONArray) dynamicField.getCriteria();
				int arrayLength = fieldCriteriaArr.length();
				for (int index = 0; index < arrayLength; index++) {
					if (!fieldCriteriaArr.getJSONObject(index).has("logical_operator")) {
						fieldCriteriaArr.getJSONObject(index).put("logical_operator", "and");
					}
					searchCriteriaArr.put((fieldCriteriaArr.getJSONObject(index)));
				}
			}
			JSONObject listInfo = new JSONObject();
			listInfo.put("list_info", new JSONObject().put("search_criteria", searchCriteriaArr));

			APIRequest internalApiRequest = null;
			JSONArray valueArr = new JSONArray();
			try {
				URIParseResult url = EntityLocator.getURIParseResult("/requests/" + key);
				internalApiRequest = SDPAPIUtil.invokeAPICall(url.entity.getName(), null, EntityOperation.GET, listInfo, url.navigationInfo, null, true, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), false, null);
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception while getting allowed values for the field {0}", new String[]{key});
				e.printStackTrace();
				allAllowedValues.put(key, valueArr);
				return;
			}
			// getJSONArray throws when the response lacks the key, which ends handleAllowedValues
			// through its catch.
			JSONObject apiResponse = internalApiRequest.er.getResultJSON(EntityOperation.GET);
			JSONArray valuesPresent = apiResponse.getJSONArray(key);
			arrLength = valuesPresent.length();
			for (int index = 0; index < arrLength; index++) {
				JSONObject valueJSON = new JSONObject();
				valueJSON.put("id", valuesPresent.getJSONObject(index).optString("id"));
				valueJSON.put("name", valuesPresent.getJSONObject(index).optString("name"));
				valueArr.put(valueJSON);
			}
			allAllowedValues.put(key, valueArr);
		}
	}


	/**
	 * With both name and email, takes the first active match of the combined query. If that finds
	 * nothing, or only one is given, it looks up by email alone, and by name alone only when no
	 * email was given. The id is returned only for a portal technician or portal user, as isTech
	 * asks. Lookup errors are logged and give null; isTech must be present in the map.
	 */
	Long valiateAndGetUserId(HashMap userMap) {
		String reqEmail = (String)userMap.get("email");
		String reqName = (String)userMap.get("name");
		boolean isTechnician = (boolean)userMap.get("isTech");
		Long userID = null;
		try {
			if(reqEmail!=null && reqName!=null) {
				SelectQuery sql = getUserSQL(userMap);
				DataObject userDO = DataAccessUtil.getInstance().get(sql);
				if(userDO!=null && userDO.containsTable("AaaUser")){
					// getRow gives the first AaaUser row, which is the first by FIRST_NAME order
					// set in getUserSQL.
					userID = (Long)userDO.getRow("AaaUser").get("USER_ID");
				}
			}
			if(userID==null && reqEmail!=null) {
				userID = ServiceDeskUtil.getInstance().getUserIdForMail(reqEmail);
			}
			else if(userID==null && reqName != null)
			{
				userID = ServiceDeskUtil.getInstance().getUserIdForName(reqName);
			}
		} catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while trying to fetch user id for the Username and E-Mail");
			ex.printStackTrace();
		}

		if(userID!=null && ( isTechnician ? MDHUsers.getInstance().isPortalTechnician(userID) : MDHUsers.getInstance().isPortalUser(userID)) ) {
			return userID;
		}
		else {
			return null;
		}
	}

	/**
	 * Builds a query for active users matching the given name and/or email.
	 * Returns null when neither a name nor an email is given.
	 */
	SelectQuery getUserSQL(HashMap userMap) throws Exception {
        // name, email and isTech come from the map built in validateAndSetTechAndRequesterInBean;
        // isTech is unboxed, so it must be present.
        String name = (String)userMap.get("name");
        String email = (String)userMap.get("email");
		boolean isTech = (boolean)userMap.get("isTech");
		SelectQuery sq=null;

		try {
			Criteria c1 = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);

			Criteria criteria1 = null;
			Criteria criteria2 = null;
			Criteria criteria = null;

			if (name != null && !name.equals("")) {
            	criteria1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name, QueryConstants.EQUAL, false);
			}

			if (email != null && !email.equals("")) {
				criteria2 = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email, QueryConstants.EQUAL,false);
			}

			if (criteria1 != null && criteria2 != null) {
				criteria = criteria1.and(criteria2);
			} else if(criteria1 != null) {
				criteria = criteria1;
			}
			else if(criteria2 != null) {
				criteria = criteria2;
            }

			if( criteria == null) {
				return null;
			}

			if (criteria != null) {
				c1 = c1.and(criteria);
			}


			String[] joinCol1 = {"USER_ID"};
			String[] joinCol2 = {"USERID"};
			String[] joinCol3 = {"USER_ID"};
			String[] joinCol4 = {"CONTACTINFO_ID"};
			String[] joinCol5 = {"CONTACTINFO_ID"};
			sq = new SelectQueryImpl(Table.getTable("AaaUser"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
			sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
			sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
			sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
			Join j = new Join("AaaUser", "SDUser", joinCol1, joinCol2, Join.INNER_JOIN);
			sq.addJoin(j);

			// For technicians, the query joins through PortalUsers to PortalTechnicians and
			// requires an ACTIVE portal entry. For others, the user criteria from MDHSettings is
			// added.
			if(isTech) {
				Join j4 = new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
				sq.addJoin(j4);
				Join j5 = new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"},new String[]{"ID"}, Join.INNER_JOIN);
				sq.addJoin(j5);
				c1 = c1.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
			}
			else {
				c1 = c1.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
			}

			Join j1 = new Join("AaaUser", "AaaUserContactInfo", joinCol1, joinCol3, Join.INNER_JOIN);
			sq.addJoin(j1);
			Join j2 = new Join("AaaUserContactInfo", "AaaContactInfo", joinCol4, joinCol5, Join.INNER_JOIN);
			sq.addJoin(j2);
			sq.setCriteria(c1);
			// Ascending by first name, so with several matches valiateAndGetUserId takes the
			// alphabetically first.
			sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return sq;
	}
}

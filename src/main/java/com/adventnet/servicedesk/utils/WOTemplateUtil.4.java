package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Builds the field descriptions used by work-order templates: user-defined
 * fields read from the database and cached, the default field lists, and the
 * extra fields chosen by mode and user type.
 */
public class WOTemplateUtil {

	private static java.util.logging.Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

	/**
	 * Builds the UDF field list for '<code>udfTable</code>'. Entries are read
	 * from the cache when available, otherwise from the database, and the
	 * result is returned as clones of the cached entries.
	 */
	protected ArrayList getUDFFields(String udfTable, Boolean isFAFR) throws Exception {
		logger.log(Level.FINE, "in WOTemplateUtil.getUDFFields for table {0}", udfTable);
		// Dynamic field metadata is keyed by api key and is read only when the list is rebuilt.
		Map<String, Field> udfFieldDetails = UDFValueHandler.getDynamicFields(EntityFields.getFieldByName(Entity.getByName("request"), "udf_fields"));
		ArrayList tableNames = new ArrayList();
		tableNames.add("ColumnAliases");
		tableNames.add("Request_UDF_PickListValues");
		String fafrCacheName = "";
		if (isFAFR) {
			fafrCacheName = "_FAFR";
		}
		// The cache key is the table name plus "_FAFR" when isFAFR is true, so FAFR and non-FAFR
		// lists are cached apart; they differ in the refer flag set below. Both tables are passed
		// as the tables this entry depends on. isFAFR must be non-null, since it is unboxed above.
		ArrayList ufl = (ArrayList)CacheManager.getCacheRepository().getFromCache("UDF_FIELD_DETAILS_"+udfTable+fafrCacheName, tableNames, true);
		logger.log(Level.FINE, "From UDF_FIELD_DETAILS_"+udfTable+fafrCacheName+" CACHE:"+ufl);
		if (ufl == null) {
			// The product entity id is looked up once per rebuild and compared against each row's
			// REFERENCE_ENTITY_ID below.
			Long productReferId = CustomModuleUtil.getEntityID("product");
			ufl = new ArrayList();
			Criteria fieldCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), udfTable, 0);
			DataObject udfDO = DataAccessUtil.getInstance().get("ColumnAliases", fieldCriteria);
			Iterator rows = udfDO.getRows("ColumnAliases");
			while (rows.hasNext()) {
				Row urow = (Row) rows.next();
                Long refEntityID = (Long) urow.get("REFERENCE_ENTITY_ID");
                // A non-null REFERENCE_ENTITY_ID marks a reference field. It decides the href, the
                // refer flag and whether options are loaded.
                Boolean isRefField = refEntityID != null;
				String colName = (String) urow.get("COLUMNNAME");
				String tableName = (String) urow.get("TABLENAME");
				String name = (String) urow.get("ALIASNAME");
				String type = (String) urow.get("FIELD_TYPE");
				String default_val = (String) urow.get("DEFAULT_VALUE");
				Boolean is_common = (Boolean) urow.get("IS_COMMON");
				String fieldGroup = (String) urow.get("FIELD_GROUP");
				// A field counts as active only when STATUS equals the "published" status id.
				// STATUS must be non-null, since it is unboxed.
				Boolean isActiveField = (((Long)urow.get("STATUS")).longValue() == AdditionalFieldUtil.getFieldStatusId("published"));
				Boolean is_pii = (Boolean) urow.get("IS_PII");
				
				Long columnAliasId = (Long) urow.get("COLUMNALIASESID");
				CustomModuleConstants.CustomFieldType cusFieldType = CustomModuleConstants.CustomFieldType.getFieldType(type);

				// This key is used as the field name, the form name, the href suffix and the
				// lookup key into udfFieldDetails. It must therefore match the keys that map uses.
				// For example, an api name "X" and column alias id 42 give "X_42".
				String apiKey = cusFieldType.getApiName()+ "_" + columnAliasId;

				FieldDetail fd = null;

				fd = new FieldDetail(apiKey, name, type);
				fd.setIsUDF(true);
				fd.setFormName(apiKey);
				fd.setColspan(1);
				fd.setDefaultValue(default_val);
				fd.setIs_common_udf(is_common);
				fd.setIsPIIField(is_pii);
				fd.setIsActiveField(isActiveField);
				if (fieldGroup != null && "resources".equalsIgnoreCase(fieldGroup)) {
					fd.setIsResource(Boolean.TRUE);
					String configStr = (String) urow.get("CONFIG_JSON");
					if (configStr != null && ! "".equals(configStr)) {
						JSONObject configJson = new JSONObject(configStr);
						// Each flag is applied only when its key is present, so absent keys leave
						// FieldDetail's own defaults in place.
						if (configJson.has("enable_cost")) {
							fd.setIsOptionHasCost(configJson.optBoolean("enable_cost"));
						}
						if (configJson.has("enable_image")) {
							fd.setIsOptionsHasImage(configJson.optBoolean("enable_image"));
						}
					}
					// A resource field that references the product entity is named "product". Any
					// other referenced entity is treated as "software".
					if(refEntityID != null)
					{
						if(refEntityID.equals(productReferId))
						{
							fd.setReferEntityName("product");
						}
						else
						{
							fd.setReferEntityName("software");	
						}
					}
				}
				
				// These are final because the anonymous transformer below fills them. The
				// LinkedHashMap keeps VALUE_INDEX order. If two options share a VALUE, both stay
				// in the list, but the map keeps only the later PickListID.
				final ArrayList pickListValues = new ArrayList();
				final HashMap listVlaues = new LinkedHashMap();
				// Options are loaded only for the four choice types, compared case-sensitively,
				// and only when the field is not a reference. Reference fields and all other types
				// get empty lists.
				if ((type.equals("Pick List") || type.equals("MultiSelect") || type.equals("CheckBox") || type.equals("Radio")) && refEntityID == null) {
					SelectQuery pickSQL = new SelectQueryImpl(Table.getTable("Request_UDF_PickListValues"));
					pickSQL.addSelectColumn(Column.getColumn("Request_UDF_PickListValues", "PickListID"));
					pickSQL.addSelectColumn(Column.getColumn("Request_UDF_PickListValues", "VALUE"));
					Criteria plCR = new Criteria(Column.getColumn("Request_UDF_PickListValues", "FIELD_ID"), columnAliasId, 0);
					// Options flagged IS_DELETED are left out.
					plCR = plCR.and(new Criteria(new Column("Request_UDF_PickListValues", "IS_DELETED"), Boolean.FALSE, 0));
					pickSQL.setCriteria(plCR);
					pickSQL.addSortColumn(new SortColumn("Request_UDF_PickListValues", "VALUE_INDEX", true));
					SDQueryExecutor.execQuery(pickSQL, new SDQueryExecutor.SDDataSetTransformer<Object>() {
						@Override
						public Object transform(DataSet ds) throws SQLException {
							while (ds.next()) {
								String val = ds.getAsString("VALUE");
								Long optionID = ds.getAsLong("PickListID");
								pickListValues.add(val);
								listVlaues.put(val, optionID);
							}
							return null;
						}
					});
				}
                fd.setAllowedValues(pickListValues);
                fd.setListValues(listVlaues);
				fd.setColumnAliasId(columnAliasId);
                if (isRefField) {
                    fd.setHrefURL("/requests/" + apiKey);
                    // In FAFR mode only the href is set and the refer flag is left untouched. This
                    // difference is why the FAFR list has its own cache key.
                    if(!isFAFR)
                    {
                    	fd.setIsReferField(true);
                    }
                } else {
                    fd.setIsReferField(false);
                }
				fd.setUDFColName(colName);
				fd.setUDFTableName(tableName);
				// Constraints are attached only when the dynamic field metadata has an entry under
				// the same api key.
				if(udfFieldDetails.get(apiKey) != null){
					fd.setUdfConstraintsJson(udfFieldDetails.get(apiKey).getConstraintsForMetaInfo());
				}
				ufl.add(fd);
			}
			logger.log(Level.FINE, "adding to chache UDF_FIELD_DETAILS :{0}\n{1}", new Object[] {Integer.valueOf(ufl.size()), ufl});
			// A shallow copy of the list is cached, so later changes to ufl's membership do not
			// reach the cache. The entries themselves are shared with ufl.
			CacheManager.getCacheRepository().addToCache("UDF_FIELD_DETAILS_"+udfTable+fafrCacheName, ufl.clone(), tableNames);
		}
		// Callers get objects from FieldDetail.clone, never the cached FieldDetail instances. This
		// holds on both a cache hit and a fresh build.
		ArrayList clonedFields = new ArrayList(ufl.size());
		Iterator fdIter = ufl.iterator();
		while (fdIter.hasNext()) {
			FieldDetail fd = (FieldDetail) fdIter.next();
			FieldDetail fdCloned = (FieldDetail) fd.clone();
			clonedFields.add(fdCloned);
		}
		return clonedFields;
	}

	/**
	 * Returns the list of default (base request) fields. The site field is left
	 * out when no sites are in use, and the space field is added when the Space
	 * module is enabled for the facility portal.
	 */
	public ArrayList getDefaultFields() throws Exception {
		ArrayList fldList = null;
		String[] baseFLId = { "STATUSID", "MODEID", "LEVELID", "PRIORITYID", "TECHNICIANID", "GROUPID", "CATEGORYID",
				"SUBCATEGORYID", "ITEMID", "TITLE", "SITEID", "DESCRIPTION", "REQUESTERDETAILS", "RESOLUTION", "EMAILCC", "REQUESTTYPEID", "REQUESTER_NAME", "IMPACTID", "IMPACTDETAILS", "URGENCYID" };
		String[] itilFLId = { "SERVICE" };
		String[] spaceFLId = { "SPACEID" };
		String[] baseFLName = { "sdp.requests.common.status", "sdp.requests.common.mode", "sdp.requests.common.level", "sdp.requests.common.priority", "sdp.requests.common.technician", "sdp.requests.common.queue",
				"sdp.requests.common.category", "sdp.common.subcategory", "sdp.common.item", "sdp.requests.common.title", "sdp.requests.common.site", "sdp.requests.common.desc", "sdp.requests.viewrequest.requesterdetails",
				"sdp.requests.viewrequest.resolution", "sdp.requests.newrequest.emailcc" , "sdp.requests.common.requesttype" ,  "sdp.requests.newrequest.name",  "sdp.problem.impact",  "sdp.problem.impactdetails",  "sdp.itil.common.urgency"};
		String[] itilFLName = { "sdp.request.serviceaffected" };
		String[] spaceFLName = { "space.field" };
		String[] baseFLType = { "status", "mode", "level", "priority", "technician", "group", "category", "subCategory",
				"item", "Subject", "site", "Description", "RequesterDetails", "resolution", "emailcc" , "requestType", "requester_name", "impact", "Multi Line", "urgency" };
		String[] itilFLType = { "service" };
		String[] spaceFLType = { "space" };
		String[] baseFLForm = { "status", "modeID", "level", "priority", "technician", "group", "category", "subCategory",
				"item", "title", "siteID", "description", "noProperty", "resolution", "emailCC" , "requestType" , "requester_name", "impact" , "impactDetails" , "urgency" };
		String[] itilFLForm = { "incidentService" };
		String[] spaceFLForm = { "space" };
		// With no sites, or on MSP/SCP with sites disabled, SITEID is dropped from all four
		// arrays. That gives 19 entries instead of 20. The arrays are parallel by index, so any
		// field change must be made in both sets at the same position.
		if ((HdServiceDeskUtil.getInstance().getAllSite().size() <= 0) ||
				(ServiceDeskUtil.isMSPOrSCP() && !ServiceDeskUtil.getInstance().isSiteEnabled())) {
			baseFLId = new String[] { "STATUSID", "MODEID", "LEVELID", "PRIORITYID", "TECHNICIANID", "GROUPID",
					"CATEGORYID", "SUBCATEGORYID", "ITEMID", "TITLE", "DESCRIPTION", "REQUESTERDETAILS", "RESOLUTION", "EMAILCC", "REQUESTTYPEID", "REQUESTER_NAME", "IMPACTID", "IMPACTDETAILS", "URGENCYID" };
			baseFLName = new String[] { "sdp.requests.common.status", "sdp.requests.common.mode", "sdp.requests.common.level", "sdp.requests.common.priority", "sdp.requests.common.technician", "sdp.requests.common.queue",
					"sdp.requests.common.category", "sdp.common.subcategory", "sdp.common.item", "sdp.requests.common.title", "sdp.requests.common.desc", "sdp.requests.viewrequest.requesterdetails",
					"sdp.requests.viewrequest.resolution", "sdp.requests.newrequest.emailcc" , "sdp.requests.common.requesttype" ,  "sdp.requests.newrequest.name",  "sdp.problem.impact",  "sdp.problem.impactdetails",  "sdp.itil.common.urgency"};
			baseFLType = new String[] { "status", "mode", "level", "priority", "technician", "group", "category", "subCategory",
					"item", "Subject", "Description", "RequesterDetails", "resolution", "emailcc" , "requestType", "requester_name", "impact", "Multi Line", "urgency" };
			baseFLForm = new String[] { "status", "modeID", "level", "priority", "technician", "group", "category", "subCategory",
					"item", "title", "description", "noProperty", "resolution", "emailCC" , "requestType", "requester_name", "impact", "impactDetails", "urgency" };
		}
		fldList = new ArrayList();
		int i = 0;
		// The four base arrays must have the same length and order. A shorter name, type or form
		// array throws ArrayIndexOutOfBoundsException.
		for (int len = baseFLId.length; i < len; i++) {
			FieldDetail fd = new FieldDetail(baseFLId[i], baseFLName[i], baseFLType[i]);
			String fieldName = fd.getName();
			// These wide text fields span two columns; every other base field spans one.
			if (("TITLE".equals(fieldName)) || ("DESCRIPTION".equals(fieldName)) || ("REQUESTERDETAILS".equals(fieldName)) || ("RESOLUTION".equals(fieldName)) || ("REQUESTER_NAME".equals(fieldName)))
				fd.setColspan(2);
			else {
				fd.setColspan(1);
			}
			fd.setFormName(baseFLForm[i]);

			// Only these choice fields get allowed values. The rest keep whatever FieldDetail
			// holds by default.
			if ("LEVELID".equals(fieldName))
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition()));
			else if ("STATUSID".equals(fieldName))
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinition()));
			else if ("MODEID".equals(fieldName))
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition()));
			else if ("CATEGORYID".equals(fieldName))
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition()));
			else if ("PRIORITYID".equals(fieldName))
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition()));
			else if ("REQUESTTYPEID".equals(fieldName))
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition()));
			else if ("URGENCYID".equals(fieldName))
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition()));
			else if ("IMPACTID".equals(fieldName))
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition()));

			fldList.add(fd);
		}
		int k = 0;

		for (int len1 = itilFLId.length; k < len1; k++) {
			FieldDetail fd = new FieldDetail(itilFLId[k], itilFLName[k], itilFLType[k]);
			String fieldName = fd.getName();
			fd.setColspan(1);

			fd.setFormName(itilFLForm[k]);

			if ("SERVICE".equals(fieldName)) {
				fd.setAllowedValues(HdServiceDeskUtil
						.getAsArrayList(ServiceCatalogUtil.getInstance().getActiveServiceMap()));
			}
			fldList.add(fd);
		}
		// The space field is added only when the Space module is enabled and the helpdesk portal
		// is "facility". It gets no colspan or allowed values here.
		if ((HdServiceDeskUtil.getInstance().isModuleEnabled("Space"))&&
			("facility".equals(MDHSettings.getInstance().getPortalShortNameForHelpdesk()))) {
			int l = 0;
			for (int len = spaceFLId.length; l < len; l++) {
				FieldDetail fd = new FieldDetail(spaceFLId[l], spaceFLName[l], spaceFLType[l]);
				fd.setFormName(spaceFLForm[l]);
				fldList.add(fd);
			}
		}
		logger.log(Level.FINE, "returnning default fields DEFAULT_FIELD_DETAILS {0}\n{1}", new Object[] {Integer.valueOf(fldList.size()), fldList});
		return fldList;
	}

	/**
	 * Returns the mode-specific extra fields (add/edit/view) for '<code>mode</code>'
	 * and '<code>userType</code>', positioned from '<code>startPos</code>' rounded
	 * up to an even number. Attachment and reason fields span two columns.
	 */
	protected ArrayList getWOExtraFields(String mode, String userType, Integer startPos) throws Exception {
		logger.log(Level.FINE, "in getWOExtraFields >> mode: {0}, userType:{1} startPos:{2}", new Object[] { mode, userType, startPos });
		// Odd start positions are rounded up to the next even number, e.g. 5 becomes 6 while 6
		// stays 6. startPos must be non-null.
		if (startPos.intValue() % 2 != 0)
			startPos = Integer.valueOf(startPos.intValue() + 1);
		String[] baseFLId = null;
		String[] baseFLName = null;
		String[] baseFLType = null;
		String[] baseFLForm = null;
		// mode must be "add", "edit" or "view". Any other value leaves baseFLId null and fails in
		// the loop below. For edit and view, userType must be non-null. It is compared to
		// "technician" ignoring case.
		if ("add".equals(mode)) {
			baseFLId = new String[] { "ATTACHMENT" };
			baseFLName = new String[] { "sdp.common.attachments" };
			baseFLType = new String[] { "attachment" };
			baseFLForm = new String[] { "attachments" };
		}
		else if ("edit".equals(mode)) {
			if (userType.toLowerCase().equals("technician")) {
				baseFLId = new String[] { "CREATEDDATE", "RESPONDEDDATE", "DUEBYDATE", "SCHEDULEDSTARTTIME", "SCHEDULEDENDTIME",
						"RESOLVEDDATE", "COMPLETEDDATE", "FR_DUETIME", "ATTACHMENT", "REASON" };
				baseFLName = new String[] { "sdp.requests.common.createddate", "sdp.requests.viewrequest.respondeddate",
						"sdp.requests.newrequest.duebydate", "sdp.common.scheduledstarttime", "sdp.change.scheduledendtime", 
						"sdp.requests.viewrequest.resolveddate", "sdp.requests.viewrequest.completeddate", "sdp.request.details.responsetime", "sdp.common.attachments",
						"sdp.request.edit.reason" };
				baseFLType = new String[] { "createddate", "respondeddate", "duebydate", "scheduled_start_time", "scheduled_end_time", 
						"resolveddate", "completeddate", "frduebydate", "attachment", "reason" };
				baseFLForm = new String[] { "createdTime", "respondedTime", "dueByDate", "scheduled_start_time", "scheduled_end_time", "resolvedTime",
						"completedTime", "frDueByDate", "attachments", "memo" };
			} else {
				baseFLId = new String[] { "ATTACHMENT", "REASON" };
				baseFLName = new String[] { "sdp.common.attachments", "sdp.request.edit.reason" };
				baseFLType = new String[] { "attachment", "reason" };
				baseFLForm = new String[] { "attachments", "memo" };
			}
		} else if ("view".equals(mode)) {
			if (userType.toLowerCase().equals("technician")) {
				baseFLId = new String[] { "CIID", "CREATEDBYID", "DEPTID", "SLAID", "TEMPLATEID", "CREATEDTIME" , "RESPONDEDTIME", "DUEBYTIME", "SCHEDULEDSTARTTIME", "SCHEDULEDENDTIME", "RESOLVEDTIME",
						"COMPLETEDTIME", "TIMESPENTONREQ", "FR_DUETIME" , "CLOSURECODEID", "CLOSURECOMMENTS", "LAST_TECH_UPDATE" };
				baseFLName = new String[] { "sdp.helpdesk.common.cis", "sdp.requests.viewrequest.createdby", "sdp.requests.common.dept", "sdp.admin.sla.title", "sdp.admin.requesttemplate.template",
						"sdp.requests.common.createddate", "sdp.requests.newrequest.respondeddate", "sdp.requests.newrequest.duebydate", "sdp.common.scheduledstarttime", "sdp.change.scheduledendtime", "sdp.requests.viewrequest.resolveddate", "sdp.requests.viewrequest.completeddate", "sdp.reportcols.mod1.timespent", "sdp.request.details.responsetime" , "sdp.request.closurecode", "sdp.request.closurecomments", "sdp.requests.common.lastUpdateTime"};
				baseFLType = new String[] { "workstationid", "createdby", "department", "sla", "templateName", "createddate", "respondedtime", "duebydate", "scheduled_start_time", "scheduled_end_time", "resolvedtime",
						"completedtime", "timespenttoreq", "frduebydate" , "closurecode", "closurecomments", "lasttechupdate"};
				baseFLForm = new String[] { "workstationID", "createdByID", "department", "sla", "templateName", "createdTime", "respondedTime", "dueByDate", "scheduled_start_time", "scheduled_end_time",
						"resolvedTime", "completedTime", "timeSpentToReq", "frDueByDate", "closureCode", "closureComments", "lastTechUpdate"};
			} else {
				baseFLId = new String[] { "CIID", "CREATEDBYID", "DEPTID", "TEMPLATEID", "CREATEDTIME", "RESPONDEDTIME", "DUEBYTIME", "RESOLVEDTIME", "COMPLETEDTIME", "TIMESPENTONREQ", "LAST_TECH_UPDATE" };
				baseFLName = new String[] { "sdp.helpdesk.common.cis", "sdp.requests.viewrequest.createdby", "sdp.requests.common.dept", "sdp.admin.requesttemplate.template", "sdp.requests.common.createddate", "sdp.requests.newrequest.respondeddate", "sdp.requests.newrequest.duebydate", "sdp.requests.viewrequest.resolveddate", "sdp.requests.viewrequest.completeddate", "sdp.reportcols.mod1.timespent", "sdp.requests.common.lastUpdateTime"};
				baseFLType = new String[] { "workstationid", "createdby", "department", "templateName", "createddate", "respondedtime", "duebydate", "resolvedtime", "completedtime", "timespenttoreq", "lasttechupdate" };
				baseFLForm = new String[] { "workstationID", "createdByID", "department", "templateName", "createdTime", "respondedTime", "dueByDate", "resolvedTime",
						"completedTime", "timeSpentToReq", "lastTechUpdate" };
			}
		}
		ArrayList fldList = new ArrayList();
		int i = 0;
		for (int len = baseFLId.length; i < len; i++) {
			// Under an SCP license DEPTID is skipped. A skipped field does not take a position, so
			// positions stay consecutive.
			if ((!ServiceDeskUtil.isSCPLicense()) || (!"DEPTID".equals(baseFLId[i])))
			{

				FieldDetail fd = new FieldDetail(baseFLId[i], baseFLName[i], baseFLType[i]);
				// Reason and attachment span two columns; all other extra fields span one.
				if ((fd.getName().equals("REASON")) || (fd.getName().equals("ATTACHMENT")))
					fd.setColspan(2);
				else {
					fd.setColspan(1);
				}

				fd.setFormName(baseFLForm[i]);

				// Fields get consecutive positions from the even start. For example, edit mode for
				// a technician with startPos 5 places the ten fields at 6 through 15.
				fd.setPosition(startPos);
				startPos = Integer.valueOf(startPos.intValue() + 1);
				// Every extra field starts with an empty allowed list. Only CLOSURECODEID is then
				// filled with the closure codes.
				fd.setAllowedValues(new ArrayList());
				if(fd.getName().equals("CLOSURECODEID"))
				{
					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().requestClosureCodes()));
				}
				fldList.add(fd);
			}
		}
		return fldList;
	}
}

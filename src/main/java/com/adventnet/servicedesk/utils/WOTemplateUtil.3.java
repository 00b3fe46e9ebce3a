package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.FieldDetail;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WOTemplateUtil{

	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());
	
	protected static ArrayList<String> requestTemplateTableNames = new ArrayList<String>(19);
	private static WorkOrderUtil woUtil = null;

	public ArrayList getTemplateFieldDetails(HttpServletRequest request, Object requestTemplate, String user,String from, boolean fromFAFR) throws Exception{
		long d1=0,d2=0;
		d1 = System.nanoTime();
		String reqTemplate="";
		Long requestTemplateID = null;
		Boolean isFAFR =false;
		if (request != null && ( (request.getRequestURI() !=null && request.getRequestURI().contains("FieldFormRule")) || "getFieldJson".equalsIgnoreCase(request.getParameter("action")))){
			isFAFR=true;
		}
		logger.log(Level.FINE,"in getTemplateFieldDetails >> requestTemplate:{0} userType:{1}",new Object[]{requestTemplate,user});
		if (fromFAFR){
			isFAFR = true;
		}
		if(requestTemplate!=null && !requestTemplate.equals("")) {
			try{
				requestTemplateID = new Long(requestTemplate.toString());
				boolean isServiceTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(requestTemplateID);
				// The template named "Default Service Item" counts as a service template even when
				// the catalog check says otherwise.
				if ("Default Service Item".equals(getTemplateName(requestTemplateID))) {
					isServiceTemplate = true;
				}
				if (-1 != requestTemplateID) {
					// Dispatch compares exact class names, so a subclass not listed here never
					// switches between the request and service template builders; each branch
					// calls the other builder, which returns at once for its own kind.
					if (isServiceTemplate && (this.getClass().getName().equals("com.adventnet.servicedesk.utils.WOTemplateUtil") || (ServiceDeskUtil.isMSPOrSCP() && this.getClass().getName().equals("com.adventnet.servicedesk.utils.MSPWOTemplateUtil")))) {
						return ServiceTemplateUtil.getInstance().getTemplateFieldDetails(request, requestTemplate, user, from);
					}
					if (!isServiceTemplate && (this.getClass().getName().equals("com.calvodex.servicedesk.utils.ServiceTemplateUtil") || (ServiceDeskUtil.isMSPOrSCP() && this.getClass().getName().equals("com.calvodex.servicedesk.utils.MSPServiceTemplateUtil")))) {
						return getInstance().getTemplateFieldDetails(request, requestTemplate, user, from);
					}
				}
				reqTemplate = getTemplateName(requestTemplateID);
				if(requestTemplateID == -1){
					reqTemplate = "global_fafr";
				}
			}catch(NumberFormatException nfe){
				// A non-numeric value is taken as a template name; its ID is resolved by name
				// further down.
				reqTemplate = requestTemplate.toString();
			}catch(Exception ue){
				logger.log(Level.SEVERE,"UnKnown exception in getTemplateFieldDetails :{0}  {1}",new Object[]{requestTemplate,ue});
			}
		}
		else{
			reqTemplate = "Default Request";
		}
		logger.log(Level.FINE,"reqTemplate is {0}",reqTemplate);
		
		if(requestTemplateID==null){
			requestTemplateID = getTemplateId(reqTemplate);
		}
		
		String usr = "_TCH";
		if ("requester".equalsIgnoreCase(user)) {
			usr = "_REQ";
		}
		
		// The cache key is template ID plus user kind plus an optional "_FAFR" suffix, e.g.
		// template 5 for a requester gives "REQUEST_TEMPLATE_FIELD_DETAILS_5_REQ".
		String cacheName = "REQUEST_TEMPLATE_FIELD_DETAILS_"+requestTemplateID.toString()+usr;
		// Template -1 has no single template, so the key uses the request's "module" parameter
		// instead, or "SERVICE" without a request.
		if(requestTemplateID==-1){
			if(request!=null){
				cacheName = "REQUEST_TEMPLATE_FIELD_DETAILS_"+request.getParameter("module")+usr;
			}else{
				cacheName = "REQUEST_TEMPLATE_FIELD_DETAILS_SERVICE"+usr;
			}
		}
		if(isFAFR){
			cacheName = cacheName+"_FAFR";
		}
		logger.log(Level.FINE,"getting templateFieldDetails from cache {0}",cacheName);

		Long serviceId = null;
		try {
			if (request != null) {
				String serviceIdStr = request.getParameter("serviceId");
				if (serviceIdStr != null) {
					serviceId = new Long(serviceIdStr);
				}
			}
			if(serviceId == null && requestTemplateID != -1){
				serviceId = getParentService(requestTemplateID);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception @ getTemplateFieldDetails(...) - {0}",e);
		}
		// The thread-local SERVICEID is set before the field list is built; for template -1 it is
		// set even when the service ID is null.
		if(serviceId != null || requestTemplateID == -1){
			HashMap locals = new HashMap();
			locals.put("SERVICEID",serviceId);
			SDPThreadLocal.set(locals);
		}
		ArrayList fields = (ArrayList) CacheManager.getCacheRepository().getFromCache(cacheName, requestTemplateTableNames, false);
		
		// Rebuild when nothing is cached or for the default service item
		if(fields==null || fields.size()==0 || "Default Service Item".equals(reqTemplate)){
			logger.log(Level.FINE,"Creating {0} Cache form scratch for template {1}",new Object[]{cacheName,requestTemplateID});
			fields = new ArrayList(25);
			fields.addAll(getDefaultFields());
			logger.log(Level.FINE,"getTemplateFieldDetails >>  default field size {0} fields are :{1}",new Object[]{fields.size(),fields});
					
			if(isFAFR){
				fields.addAll(getUDFFields(RequestUDFUtil.getInstance().getUDFTableList(true, false,true, false), true));
			}else{
				fields.addAll(getUDFFields());
			}
			logger.log(Level.FINE,"getTemplateFieldDetails >>  total field size {0}",new Object[]{fields.size()});
			
			// "global_fafr" only labels the global template; the customizer lookup gets an empty
			// name for it.
			if(requestTemplateID==-1 && reqTemplate.equals("global_fafr")){
				reqTemplate="";
			}
			// Fetched once and passed to the three steps below so they share one customizer
			// snapshot; each step refetches only if it lacks the Form_Customizer table.
			DataObject fcDO =  getCustomizerDataForTemplate(reqTemplate);
			this.setTemplateDefaultValues(fields,reqTemplate,fcDO);
			this.setFieldConstraints(fields,reqTemplate,user,fcDO);
			if("requester".equalsIgnoreCase(user)){
				fields = this.removeUnWantedFields(fields,reqTemplate,user,fcDO);
			}
			logger.log(Level.FINE,"adding templateFieldDetails to cache {0}",cacheName);
			// The list is stored as a copy, so the later reassignment from removeUnWantedFields
			// does not replace the cached list.
			CacheManager.getCacheRepository().addToCache(cacheName, fields.clone(),requestTemplateTableNames);
		}
		// Per-request changes are made on clones of each FieldDetail, not on the objects held in
		// the cache.
		ArrayList clonedFields = new ArrayList(fields.size());
		FieldDetail fd = null;
		FieldDetail fdCloned = null;
		Iterator fdIter = fields.iterator();
		while(fdIter.hasNext()){
			fd = (FieldDetail)fdIter.next();
			fdCloned = (FieldDetail)fd.clone();
			if(fdCloned.getName().equals("STATUSID")){
				// Without a request, STATUSID keeps the allowed values from the cached copy.
				if (request != null) {
					fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(woUtil.getInstance().statusDefinitionFGA(request, HdServiceDeskUtil.getInstance().getStatusID("Open"))));
				}
			} else if (fdCloned.getName().equals("SITEID") || fdCloned.getName().equals("TECHNICIANID") || fdCloned.getName().equals("GROUPID")) {
				this.addSGTAllowedValuesForFeildDetails(fdCloned);
			}
			// MSP changes are skipped for template -1 and for requesters.
			if (ServiceDeskUtil.isMSPOrSCP() && requestTemplateID!=-1 && !"requester".equalsIgnoreCase(user)) {
				this.modifyFieldDetails(fdCloned);
			}
			clonedFields.add(fdCloned);
		}
		return clonedFields;
	}
	
	protected void setTemplateDefaultValues(ArrayList fields, String reqTemplate,DataObject fcDO) throws Exception{
		String[] s = RequestUDFUtil.getInstance().getUDFTableList(false, false,true, false).toArray(new String[0]);
		Criteria gdcr = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), s, 8);
		this.setTemplateDefaultValues(fields, reqTemplate,fcDO,gdcr);
	}	

	protected void setTemplateDefaultValues(ArrayList fields, String reqTemplate,DataObject fcDO,Criteria udfTableCrit) throws Exception{

		Object defValue = null;
		DataObject rtDO = null; // RequestTemplateDO
		if(fcDO==null || !fcDO.containsTable("Form_Customizer")){
			fcDO =  getCustomizerDataForTemplate(reqTemplate);
		}
		// Reuses the customizer data when it already holds RequestTemplate_Fields, avoiding a
		// second query.
		if(fcDO.containsTable("RequestTemplate_Fields")){
			rtDO = fcDO;
		}else{
			SelectQuery sql = getRequestTemplateSQL(reqTemplate);
			rtDO = DataAccessUtil.getInstance().get(sql);
		}
		
		// Fetching default value for UDF Fields
		DataObject gdDO = DataAccessUtil.getInstance().get("ColumnAliases",udfTableCrit);
		logger.log(Level.FINE,"rtDO : {0}",rtDO);
		FieldDetail fd = null;
		Iterator fldIter = fields.iterator();
		while(fldIter.hasNext()){
			fd = (FieldDetail)fldIter.next();
			String fldName = fd.getName();

			Long udf_id = fd.getColumnAliasId();
			String defValTable = null;
			String columnName = null;
			if (fd.getIsUDF()) {
				columnName = fd.getName();
				fldName = fd.getDisplayName();
			} else {
				defValTable = "RequestTemplate_Fields";
				columnName = fd.getName();
				fldName = fd.getName().toLowerCase();
				// The name is cut at the first "id", so "STATUSID" becomes "status"; an "id"
				// earlier in a name cuts there too.
				int idx = fldName.indexOf("id");
				fldName = idx >= 0 ? fldName.substring(0,idx) : fldName;
			}
			try{
				if(fd.getIsUDF()){
					String api_key = getDynamicFieldName(fd.getType(),udf_id);
					Criteria fldCrit = new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"), api_key, 0);
					defValue = fcDO.getValue("Form_Customizer","DEFAULT_VALUE",fldCrit);
				} else {
					if("SERVICE".equals(columnName)){
						defValue = rtDO.getValue(defValTable,"SERVICEID",(Criteria)null);
					}else if("STATUSID".equals(columnName)){ // Fall back to the Open status when the stored status is not defined
						defValue = rtDO.getValue(defValTable,columnName,(Criteria)null);
						if(!WorkOrderUtil.getInstance().statusDefinition().containsKey(defValue)){
							defValue = HdServiceDeskUtil.getInstance().getStatusID("Open");
						}
					}else if("APPROVERS".equals(columnName)){
						defValue="";
					} else {
						defValue = rtDO.getValue(defValTable,columnName,(Criteria)null);
					}
				}
				logger.log(Level.FINE,"setTemplateDefaultValues >>> fieldName: {0} default value: {1}",new Object[]{fldName,defValue});
				// UDF dates 0 and -1 are left as they are; any other value must parse as a Long
				// and is turned into its decimal string, and a parse failure falls to the catch
				// below.
				if(defValue != null && !defValue.equals("") && columnName.indexOf("UDF_DATE") >= 0 && !defValue.equals(new Long("0")) && !defValue.equals(new Long("-1"))){
					Long date = new Long(defValue.toString());
					defValue = date + "";
				}
				// A template value takes precedence; the column's own default is used only when
				// the template stores none.
				if(defValue == null && fd.getIsUDF() ){ // Fall back to the UDF default value from the ColumnAliases table
					Criteria newCR = udfTableCrit.and(new Criteria(Column.getColumn("ColumnAliases","COLUMNALIASESID"),udf_id,0));
					logger.log(Level.FINE,"setTemplateDefaultValues >>> new Crieria is {0}",newCR);
					defValue = gdDO.getValue("ColumnAliases","DEFAULT_VALUE",newCR);
				}
				fd.setValue(defValue);
				fd.setDefaultValue(defValue);
			}catch(Exception er){
				// Failures for these three columns are not logged, and the field keeps no value or
				// default from this pass.
				if(!(columnName.equals("REQUESTERDETAILS") || columnName.equals("REQUESTER_NAME") || columnName.equals("SPACEID"))){
					logger.log(Level.SEVERE,"Exception fetching default value for "+columnName,er);
				}
			}
		}
	}
		
	protected void setFieldConstraints(ArrayList fields, String reqTemplate, String user) throws Exception{
		this.setFieldConstraints(fields, reqTemplate, user, null);
	}
	
	protected void setFieldConstraints(ArrayList fields, String reqTemplate, String user,DataObject fcDO) throws Exception{
		if(fcDO==null || !fcDO.containsTable("Form_Customizer")){
			fcDO =  getCustomizerDataForTemplate(reqTemplate);
		}

		FieldDetail fd = null;
		Iterator fldIter = fields.iterator();
		while(fldIter.hasNext()){
			fd = (FieldDetail)fldIter.next();
			String confTable = "Form_Customizer";
			String fieldName = null;
			if (fd.getIsUDF()) {
				fieldName = getDynamicFieldName(fd.getType(), fd.getColumnAliasId());
			}else{
				fieldName = fd.getName().toLowerCase();
				// Same "id" cut as in setTemplateDefaultValues, so the name matches
				// Form_Customizer.FIELD_NAME.
				int idx = fieldName.indexOf("id");
				if(idx >= 0){
					fieldName = fieldName.substring(0,idx);
				}
			}
			Criteria fldcr = new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"), fieldName,0,false);
			Row mevRow = fcDO.getRow("Form_Customizer",fldcr);
			
			// Defaults when no customizer row exists: optional, editable, viewable, position -1.
			Boolean mand=false,edit = true,view=true;
			Integer pos = -1,rid=-1,cid=-1;
			if(mevRow!=null){
				mand = (Boolean)mevRow.get("MANDATORY");
				edit = (Boolean)mevRow.get("EDIT");
				view = (Boolean)mevRow.get("VIEWABLE");
				
				if(user !=null && user.toLowerCase().equals("requester")){
					pos =  (Integer)mevRow.get("INDEX_REQ");
				}else{
					pos =  (Integer)mevRow.get("INDEX_TECH");
				}
			} else {
				logger.log(Level.SEVERE,"FORM_CUSTOMIZER entry is null for the field :: {0}",fieldName);
				// Title, description and status still get shown at position 10, with only title
				// and status mandatory.
				if(fieldName.equals("title") || fieldName.equals("description") || fieldName.equals("status")) {
					mand= true;
					edit = true;
					view = true;
					pos = 10;
					if(fieldName.equals("description")) {
						mand =false;
					}
				}
			}
			// A null column in the customizer row falls back to the same defaults.
			if(mand!=null){ fd.setMandatory(mand); }else{ fd.setMandatory(false);}
			if(edit!=null){ fd.setEditable(edit);}else{ fd.setEditable(true);}
			if(view!=null){ fd.setViewable(view);}else{ fd.setViewable(true);}
			if(pos!=null){ fd.setPosition(pos);}else{ fd.setPosition(-1);}
			
			if(rid!=null){ fd.setRowIndex(rid);;}else{ fd.setRowIndex(-1);}
			if(cid!=null){ fd.setColumnIndex(cid);}else{ fd.setColumnIndex(-1);}			
			
		}
	}

	protected ArrayList removeUnWantedFields(ArrayList fields, String reqTemplate, String user, DataObject fcDO) throws Exception{
		if(fcDO==null || !fcDO.containsTable("Form_Customizer")){
			fcDO =  getCustomizerDataForTemplate(reqTemplate);
		}

		FieldDetail fd = null;
		// Removals go to a copy while the original is iterated, which avoids a
		// ConcurrentModificationException.
		ArrayList posFields = (ArrayList) fields.clone();
		Iterator fldIter = fields.iterator();
		while(fldIter.hasNext()){
			fd = (FieldDetail)fldIter.next();
			String confTable = "Form_Customizer";
			String fieldName = null;
			if (fd.getIsUDF()) {
				fieldName = getDynamicFieldName(fd.getType(), fd.getColumnAliasId());
			}else{
				fieldName = fd.getName().toLowerCase();
				int idx = fieldName.indexOf("id");
				if(idx >= 0){
					fieldName = fieldName.substring(0,idx);
				}
			}
			Criteria fldcr = new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"), fieldName,0,false);
			Row mevRow = fcDO.getRow("Form_Customizer",fldcr);
			
			Integer pos = -1;
			if(mevRow!=null){
					pos =  (Integer)mevRow.get("INDEX_TECH");
			}
			// A field is kept only with a non-null position of 0 or more; a field without a
			// customizer row gets -1 and is dropped.
			if(pos!=null && pos>=0){}else{ // Removing the field when position is negative
				posFields.remove(fd);
			}
		}
		return posFields;
	}

	/**
	 * Returns the technician template fields without the ones that are not viewable.
	 * 
	 * @param request
	 * @param reqTemplate
	 * @return ArrayList
	 * @throws Exception
	 */
	public ArrayList getRequesterTemplateFields(HttpServletRequest request,String reqTemplate) throws Exception{
		ArrayList fields = getTemplateFieldDetails(request,reqTemplate,"technician");
		// Removals go to a copy while the original is iterated, as above.
		ArrayList reqFields = (ArrayList) fields.clone();
		FieldDetail fd = null;
		Iterator fldIter = fields.iterator();
		while(fldIter.hasNext()){
			fd = (FieldDetail)fldIter.next();
			if(fd.getViewable()==false){
				reqFields.remove(fd);
			}
		}
		logger.log(Level.FINE,"reqFields : {0}",reqFields);
		return reqFields;
	}
	
	/**
	 * Returns the UDF fields of the request UDF tables through getUDFFields(ArrayList, Boolean).
	 * @return
	 * @throws Exception
	 */
	public ArrayList getUDFFields() throws Exception {
		return getUDFFields(RequestUDFUtil.getInstance().getUDFTableList(true, false,true, false),false);
	}
	
	public ArrayList getUDFFields(ArrayList<String> udfTables, Boolean isFAFR) throws Exception {
		ArrayList udfFields = new ArrayList();
		for (String tableName : udfTables) {
			udfFields.addAll(getUDFFields(tableName, isFAFR));
		}
		return udfFields;
	}

	public ArrayList getTemplateSpecificQuestionFieldDetails(Long templateId) throws Exception {
        DataObject templateDO = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO(templateId, true);
        ArrayList associatedResourceFieldDetails = new ArrayList();
        Iterator columnAliasesIterator = templateDO.getRows("ColumnAliases");
        // Tracks tables already added so that each table's UDF fields are added once, even when
        // several ColumnAliases rows share a table.
        ArrayList<String> uniqueTables = new ArrayList();
        while (columnAliasesIterator.hasNext()) {
            Row columnAliasesRow = (Row) columnAliasesIterator.next();
            String tableName = (String) columnAliasesRow.getString("TABLENAME");
            if (!uniqueTables.contains(tableName)) {
                associatedResourceFieldDetails.addAll(getUDFFields(tableName, false));
                uniqueTables.add(tableName);
            }
        }
        return associatedResourceFieldDetails;
    }
}

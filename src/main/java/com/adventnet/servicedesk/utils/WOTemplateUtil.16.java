package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds field, requester, login and approval definitions as JSON for
 * template forms.
 */
public class WOTemplateUtil {

	
    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

   

    /**
     * Builds one entry per published, non-deleted question of the template's non-fixed,
     * non-deleted resources, keyed by the question's field name. With optionsAsArray the allowed
     * values are a JSON array of id/name objects, otherwise an id-to-name object. Any failure is
     * logged and whatever was collected up to that point is returned.
     */
    public JSONObject getTemplateResourcesJSON(Long templateId, boolean optionsAsArray)
    {
        JSONObject resourceJson=new JSONObject();
        try{
            ServiceCatalogUtil sCatalogUtil = ServiceCatalogUtil.getInstance();
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);

            // A locale entry in the thread-local replaces the user's bundle; the value stored
            // under "locale" is cast to HttpServletRequest, so it must hold a request.
            if (SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")) {
                bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
            }
            SelectQuery sql=new SelectQueryImpl(Table.getTable("CatalogResource"));
            Join resTemplate =new Join("CatalogResource","ResourceTemplateMapping",new String[]{"UID"},new String[]{"RESOURCEID"},1);
            sql.addJoin(resTemplate);
            Criteria crit=new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"),templateId,0);
            Criteria inactiveAsscnCrit=new Criteria(Column.getColumn("ResourceTemplateMapping","ISDELETED"),false,0);
            Criteria inactiveResCrit=new Criteria(Column.getColumn("CatalogResource","ISDELETED"),false,0);
            sql.setCriteria(crit.and(inactiveAsscnCrit).and(inactiveResCrit));
            sql.addSelectColumn(Column.getColumn("CatalogResource","UID"));
            sql.addSelectColumn(Column.getColumn("CatalogResource","TITLE"));
            sql.addSelectColumn(Column.getColumn("CatalogResource","FIXED"));
            DataObject crDO=DataAccessUtil.getInstance().get(sql);
            if(crDO.containsTable("CatalogResource")){
                // An image token is issued only when at least one question carries images
                boolean isImageEnableForAnyQstn =false ;
                Iterator iter=crDO.getRows("CatalogResource");
                while(iter.hasNext()){
                    Row resRow=(Row)iter.next();
                    Long resourceId=(Long)resRow.get("UID");
                    String resourceTitle=(String)resRow.get("TITLE");
                    Boolean fixed=(Boolean)resRow.get("FIXED");
                    // Fixed resources contribute no questions at all.
                    if(!fixed){
                        SelectQuery sql2=new SelectQueryImpl(Table.getTable("Resource_Question"));
                        sql2.addSelectColumn(Column.getColumn("Resource_Question", "UID"));
                        sql2.addSelectColumn(Column.getColumn("Resource_Question", "CatResID"));
                        sql2.addSelectColumn(Column.getColumn("Resource_Question", "QUESTIONID"));
                        // Join type 1 together with the STATUS criterion below keeps only
                        // questions whose column alias is published.
                        Join questionjoin =new Join("Resource_Question","ColumnAliases",new String[]{"QUESTIONID"},new String[]{"COLUMNALIASESID"},1);
                        sql2.addJoin(questionjoin);
                        Criteria cri= new Criteria(Column.getColumn("Resource_Question", "CatResID"), resourceId, 0);
                        cri = cri.and(new Criteria(Column.getColumn("Resource_Question", "IS_DELETED"), false, 0));
                        cri = cri.and(new Criteria(Column.getColumn("ColumnAliases", "STATUS"), Long.valueOf(AdditionalFieldUtil.getFieldStatusId("published")), 0));
                        sql2.setCriteria(cri);
                        
                        DataObject qDO=DataAccessUtil.getInstance().get(sql2); 
                        Iterator qiter=qDO.getRows("Resource_Question");
                        while(qiter.hasNext()){
                            Row qR=(Row)qiter.next();
                            Long qid=(Long)qR.get("QUESTIONID");

                            JSONObject question=sCatalogUtil.getQuestionDetails(qid, true);
                            // Once any question reports images the flag stays true for the rest of
                            // the loop.
                            isImageEnableForAnyQstn = isImageEnableForAnyQstn || question.optBoolean("hasImages",false);

                            String questionTitle = question.get("question").toString();
                            String answerType = question.get("answerType").toString();
                            // Any answer type not matched below is offered as multiselect.
                            String questionType = "multiselect";

                            // matches() must match the whole string, and these literals have no
                            // regex special characters, so this acts as an exact comparison.
                            if(answerType.matches("Single Line"))
                            {
                                questionType="text";
                            }
                            else if(answerType.matches("Radio"))
                            {
                                questionType="radio";
                            }
                            else if(answerType.equals("CheckBox"))
                            {
                                questionType="multicheckbox";
                            }
                            JSONArray options=question.getJSONArray("options");

                            JSONObject allowedValues=null;
                            JSONArray allowedValuesArray = null;

                            if(optionsAsArray){
                                allowedValuesArray = new JSONArray();
                                // The "not specified" choice with id "0" goes first in the array,
                                // and only when the question has options; a question without
                                // options gets an empty array.
                                if(options.length()!=0){
                                    allowedValuesArray.put(new JSONObject().put("id", "0").put("name", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified")));
                                }
                                allowedValuesArray = getResourceAllowedValuesAsArray(options,"0".equals(question.get("referenceBy").toString()), allowedValuesArray);
                            }else{
                                allowedValues = getResourceAllowedValues(options,"0".equals(question.get("referenceBy").toString()));
                                if(options.length()!=0){
                                    // Written after the options, so under key "0" it replaces any
                                    // option already mapped to "0".
                                    allowedValues.put("0", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"));
                                }
                            }

                            // Later entries with the same field name overwrite earlier ones in
                            // resourceJson, including ones from another resource.
                            String resourceQuestionId=question.optString("fieldName");

                            JSONObject updatedResource = new JSONObject();
                            updatedResource.put("VALUE",resourceQuestionId);
                            updatedResource.put("TITLE",questionTitle);
                            updatedResource.put("TYPE",questionType);
                            updatedResource.put("CATEGORY",resourceTitle);
                            // Prefixed with the resource id, e.g. resource 42 gives "RES_42".
                            updatedResource.put("ResourceID","RES_"+resourceId);
                            updatedResource.put("AllowedValues",(optionsAsArray ? allowedValuesArray:allowedValues));

                            resourceJson.put(resourceQuestionId,updatedResource);

                        }
                    }
                }

                // A token is requested only if a question has images and at least one question
                // entry was added.
                if(isImageEnableForAnyQstn && !resourceJson.isEmpty()){
                    String imageToken = InlineImageUtil.getInstance().getImageToken("request",null, HdServiceDeskUtil.getInstance().getUserIdFromAPIContext());
                    resourceJson.put("IMAGE_TOKEN", imageToken);
                }

            }
        }catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return resourceJson;
    }
    /**
     * Returns {"allowedValues": {id: {name, info}}, "rallowedValues": {name: id}}. Both keys are
     * added only after the loop, so a failure yields an empty object.
     */
    public JSONObject getApproverAllowedValues()
    {
    	   
    	    JSONObject allowedValues = new JSONObject();
            JSONObject rallowedValues = new JSONObject();
            JSONObject allowedValuesObject = new JSONObject();
        try{
            Map serviceApproverList = ServiceTemplateUtil.getInstance().getServiceApproverDetails();
            Set<Map.Entry<String,HashMap>> entrySet = serviceApproverList.entrySet();
            for(Map.Entry<String,HashMap> entry:entrySet)
            {
                JSONObject approverDetails = new JSONObject();
                String apprverId = entry.getKey();                
                HashMap apprverDetails = entry.getValue();
                String apprverName = (String) apprverDetails.get("NAME");
                approverDetails.put("name", apprverName);
                String details = (String) apprverDetails.get("EMAIL");
                approverDetails.put("info", details);
                allowedValues.put(apprverId, approverDetails);
                // Reverse lookup by name; approvers sharing a name leave only the last id. A
                // missing NAME throws here and ends the loop.
                rallowedValues.put(entry.getValue().get("NAME").toString(), apprverId);
            }
             allowedValuesObject.put("allowedValues", allowedValues);
             allowedValuesObject.put("rallowedValues", rallowedValues);
        }catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return allowedValuesObject;
    } 

    /**
     * Adds an APPROVALSTATUS field to both given objects; it returns nothing and leaves them
     * unchanged on failure.
     */
    public void getApprovalDetails(JSONObject fieldObject,JSONObject reversefieldObject)
    {
    	JSONObject allowedValuesAppr = new JSONObject();
    	  try{
              ApprovalUtil.getInstance();
              HashMap statusMap = ApprovalUtil.getApprStatusMap();
              Long userId = ServiceDeskUtil.getInstance().getUserId();
              SDResourceBundle bnd = new SDResourceBundle(userId);

              if (SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")) {
                  bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
              }
              Set<Map.Entry<Long,String>> entrySet = statusMap.entrySet();
              for(Map.Entry<Long,String> entry:entrySet)
              {
            	  // Status ids become string keys because JSON object keys are strings.
            	  allowedValuesAppr.put(entry.getKey().toString(), entry.getValue());
              }          
              // title and approval are walked in step, so both must have the same length and
              // order; a shorter title list makes next() throw.
              ArrayList<String> title=new ArrayList<String>();
              title.add(bnd.getString("sdp.requests.fieldFormRules.actions.approval.ApprovalStatus"));
      
         
              ArrayList<String> approval=new ArrayList<String>();
              approval.add("APPROVALSTATUS");
      
              Iterator itrApproval=approval.iterator();
              Iterator itrTitle=title.iterator();
            
              String category=bnd.getString("sdp.requests.fieldFormRules.scriptpopup.systemFields");
              while(itrApproval.hasNext())
              {
                    JSONObject obj=new JSONObject();
					String value=(String) itrApproval.next();
					String tit=(String) itrTitle.next();
					if(value=="APPROVALSTATUS"){
						obj.put("AllowedValues", allowedValuesAppr);
						obj.put("TYPE", "multiselect");
					}
					
					
					obj.put("VALUE",value);
					obj.put("TITLE",tit);
					obj.put("CATEGORY",category);
					// The same object instance is stored in both maps, so a later change through
					// one shows in the other.
					fieldObject.put(value, obj);
					reversefieldObject.put(value, obj);
              }
              
          }catch(Exception e){
              logger.log(Level.SEVERE, "Exception Inside Field Form Rules Action -->> Approval Details", e);
          }
    	
    }
    
    /**
     * Returns the requester fields keyed by value and also adds each one to reversefieldObject.
     */
    public JSONObject getRequesterDetails(JSONObject reversefieldObject,String module)
    {
    	JSONObject allowedValues = new JSONObject();  	
    	JSONObject requesterDetails = new JSONObject();
    	  try{
              
              Long userId = ServiceDeskUtil.getInstance().getUserId();
              SDResourceBundle bnd = new SDResourceBundle(userId);

              if (SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")) {
                  bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
              }
              
              // requester and title below are paired by position; each conditional add here must
              // be repeated with the same condition in the title list.
              ArrayList<String> requester=new ArrayList<String>();
              requester.add("REQUESTER");
              requester.add("REQUESTER.JOBTITLE");
             
              // Department is left out under the SCP license, in both lists.
              if(!ServiceDeskUtil.isSCPLicense())
              {
                  requester.add("REQUESTER.DEPARTMENT");
              }
              requester.add("REQUESTER.EMAILID");
              
              // Assets appear unless the edition is MSP or SCP, and then only when the Assets
              // module is enabled.
              if(!ServiceDeskUtil.isMSPOrSCP() || ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))
              {
                  requester.add("REQUESTER.ASSETS");
              }
             
              ArrayList<String> title=new ArrayList<String>();
              title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.name"));
              title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.jobtitle"));
              if(!ServiceDeskUtil.isSCPLicense())
              {
                  title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.department"));
              }
              title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.emailid"));
              if(!ServiceDeskUtil.isMSPOrSCP() || ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))
              {
                  title.add(bnd.getString("sdp.helpdesk.common.cis"));
              }
                          
              String category=bnd.getString("sdp.requests.fieldFormRules.actions.requester_details");
              
              Boolean showOBOUserField = false;
              // A failed config read leaves the on-behalf-of field hidden without failing the
              // whole method.
              try {
                  String showOBO = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
                  showOBOUserField = Boolean.valueOf(showOBO);
              } catch (Exception e) {
                  logger.log(Level.SEVERE, "Exception in getting showOBO inside Field Form Rules Action -->> Requester Details", e);
              }
              // Added last to both lists at once so the positional pairing still holds.
              if(showOBOUserField){
                  requester.add("REQUESTER.OBO");
                  title.add(bnd.getString("sdp.request.view.details.onbehalfof"));
              }
              
              Iterator itrValue=requester.iterator();
              Iterator itrTitle=title.iterator();
              
              while(itrValue.hasNext())
              {
            	    JSONObject obj=new JSONObject();
					String value=(String) itrValue.next();
					String tit=(String) itrTitle.next();
					obj.put("VALUE",value);
					obj.put("TITLE",tit);
					obj.put("TYPE","text");
						
					// Every entry shares this one empty object.
					obj.put("AllowedValues", allowedValues);
					
					
					
					obj.put("CATEGORY",category);
					// These two override the text type set above.
					if(value.equals("REQUESTER") ||value.equals("REQUESTER.OBO")){
						obj.put("TYPE", "text_notEmpty");
					}
					
					requesterDetails.put(value, obj);
					reversefieldObject.put(value, obj);
              }
            
              
          }catch(Exception e){
              logger.log(Level.SEVERE, "Exception Inside Field Form Rules Action -->> Requester Details", e);
          }
    	return requesterDetails;
    	
    }
    
    /**
     * Returns the login fields keyed by value and also adds each one to reversefieldObject. Only
     * ROLES carries real allowed values.
     */
    public JSONObject getLoginDetails(JSONObject reversefieldObject)
    {
    	JSONObject allowedValues = new JSONObject();  
    	JSONObject loginDetails = new JSONObject();
    	  try{
              JSONObject rolesList = getRoleList();
              
              Long userId = ServiceDeskUtil.getInstance().getUserId();
              SDResourceBundle bnd = new SDResourceBundle(userId);

              if (SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")) {
                  bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
              } 
              
              // Paired by position with the title list below; keep both in the same order.
              ArrayList<String> loginValue=new ArrayList<String>();

              loginValue.add("LOGGEDIN_USERID");
              loginValue.add("USERNAME");
              loginValue.add("LOGINNAME");
              loginValue.add("ROLES");
         
              ArrayList<String> title=new ArrayList<String>();
              title.add(bnd.getString("sdp.requests.fieldFormRules.actions.userId"));
              title.add(bnd.getString("sdp.requests.fieldFormRules.actions.userName"));
              title.add(bnd.getString("sdp.requests.fieldFormRules.actions.loginname"));
              title.add(bnd.getString("common.roles"));
              String category=bnd.getString("sdp.requests.fieldFormRules.actions.login_details");
              
              
              Iterator itrVal=loginValue.iterator();
              Iterator itrTit=title.iterator();
            
              
              while(itrVal.hasNext())
              {
            	    String value=(String) itrVal.next();   
                    String tit=(String) itrTit.next();
                    JSONObject obj=new JSONObject();
                    obj.put("VALUE",value);
                    obj.put("TITLE",tit);
                
                    if(value.equals("ROLES")){
                		obj.put("TYPE", "multiselect_notEmpty");
                		obj.put("AllowedValues", rolesList);
                    }else if(value.equals("LOGGEDIN_USERID")){
                    	obj.put("TYPE", "number_notEmpty");
                    	obj.put("AllowedValues", allowedValues);
                    }else{
                    	obj.put("TYPE", "text_notEmpty");
                    	obj.put("AllowedValues", allowedValues);
                    }
                    
                    obj.put("CATEGORY",category);
                    loginDetails.put(value, obj);
                    reversefieldObject.put(value, obj);
              }
            
         
             
          }catch(Exception e){
              logger.log(Level.SEVERE, "Exception Inside Field Form Rules Action -->> login Details", e);
          }
    	return loginDetails;
    	
    }
    
    
    
    public JSONObject getFieldJsonAction(HttpServletRequest request){
        JSONObject fieldJson = new JSONObject();
        // Outside the try: a missing or non-numeric templateId throws NumberFormatException to the
        // caller instead of returning an empty object.
        Long templateId = Long.parseLong(request.getParameter("templateId"));
        String module = request.getParameter("module");
        try{
             // Only the REVFIELDOBJECT part is returned; any failure leaves the empty object.
             fieldJson=getFieldJSON(module,templateId,request).getJSONObject("REVFIELDOBJECT");
        }catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return fieldJson;
    }
    
    public JSONObject getFieldJSON(String module, Long templateId, HttpServletRequest request)
    {
    	// Defaults the extra flag to false.
    	return getFieldJSON(module,templateId,request,Boolean.FALSE);
    }
}

package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class WOTemplateUtil {
    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    /**
     * Copies the given rules from one template to another, remapping field names that differ
     * between the two forms. Returns one message object per copied or failed rule. Any exception
     * is logged and the array built so far is returned, so callers can get an empty array.
     */
    public JSONArray copySelectedRulesToTemplate(JSONArray rulesToCopy, Long oldTemplateId, Long newTemplateId, String module, String toModule) {
        ArrayList successfull = new ArrayList();
        ArrayList failed1 = new ArrayList();
        ArrayList failed2 = new ArrayList();
        ArrayList failed3 = new ArrayList();
        JSONArray result = new JSONArray();
        String logMessage = "";
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            if(SDPThreadLocal.get()!=null && SDPThreadLocal.get().containsKey("locale")) {
            	bnd = new SDResourceBundle((HttpServletRequest)SDPThreadLocal.get().get("locale"));
            }
            // Holds the rows of every rule that copies. All of them are stored in one transaction
            // after the loop, so a storage failure stores none of them.
            DataObject newRulesDO = ResourcesUtil.getInstance().constructDataObject();

            Map<String, ArrayList> ruleMissingFields = new HashMap<String, ArrayList>();
            try {
                DataObject fieldFormDO = DataAccessUtil.getInstance().get("RuleFormField", (Criteria) null);
                DataObject ruleEventTypeDO = null;
                // Rule event types are cached under this key and registered against the
                // RuleEventTypes table. The first call loads and caches them.
                ruleEventTypeDO = (DataObject) CacheUtil.getFromCache("FAFR_RULEEVENT_TYPE");
                if (ruleEventTypeDO == null) {
                    ruleEventTypeDO = DataAccessUtil.getInstance().get("RuleEventTypes", (Criteria) null);
                    CacheUtil.addToCache("FAFR_RULEEVENT_TYPE", ruleEventTypeDO, Arrays.asList(new String[] { "RuleEventTypes" }));
                }

                DataObject ruleActionTypeDO = DataAccessUtil.getInstance().get("RuleActionTypes", (Criteria) null);
                // Login and requester fields are merged into both field maps below. Rules that use
                // them then resolve in either template.
                JSONObject loginDetails = getFieldJSON(toModule, newTemplateId, null).getJSONObject("LOGINDETAILS");
				JSONObject requesterDetails = getFieldJSON(toModule, newTemplateId, null).getJSONObject("REQUESTERDETAILS");
				JSONObject oldfieldJson = getFieldJSON(module, oldTemplateId, null, Boolean.TRUE).getJSONObject("FIELDOBJECT");
				JSONObject oldResourceJson = new JSONObject();
				if(module.equals("SERVICE"))
				{
					oldResourceJson = getOldResourceFields(oldTemplateId);
				}
                JSONObject fieldJson = getFieldJSON(toModule, newTemplateId, null, Boolean.TRUE).getJSONObject("FIELDOBJECT");
                JSONObject newTaskJson = getTemplateTaskJSON(newTemplateId);
                JSONObject oldTaskJson = getTemplateTaskJSON(oldTemplateId);
                JSONObject taskJson = new JSONObject();
				JSONObject newTask = new JSONObject();
                // The new template's task map is inverted to value -> "templateTask"+key. The old
                // one is kept as "templateTask"+key -> value. For example, old {"5":"X"} and new
                // {"9":"X"} map templateTask5 to templateTask9. If two new tasks share a value,
                // the later key wins.
                Iterator keyTaskItr = newTaskJson.keys();
                while (keyTaskItr.hasNext()) {
                    String relEntity = (String) keyTaskItr.next();
                    String value = (String) newTaskJson.get(relEntity);
					newTask.put(value, "templateTask"+relEntity);
                }
				Iterator oldTaskItr = oldTaskJson.keys();
                while (oldTaskItr.hasNext()) {
                    String relEntity = (String) oldTaskItr.next();
                    String value = (String) oldTaskJson.get(relEntity);
					taskJson.put("templateTask"+relEntity, value);
                }
				Iterator<String> keyItr = (Iterator<String>) loginDetails.keys();
                while (keyItr.hasNext()) {
                    String relEntity = keyItr.next();
                    JSONObject value = (JSONObject) loginDetails.get(relEntity);
                    fieldJson.put(relEntity, value);
                    oldfieldJson.put(relEntity, value);
                }


                Iterator<String> keysItr = (Iterator<String>) requesterDetails.keys();
                while (keysItr.hasNext()) {
                    String relEntity = keysItr.next();
                    JSONObject value = (JSONObject) requesterDetails.get(relEntity);
                    fieldJson.put(relEntity, value);
                    oldfieldJson.put(relEntity, value);
                }
				JSONObject resourceJson = new JSONObject();
				if(module.equals("SERVICE"))
				{
					resourceJson = getNewResourceFields(newTemplateId);
				}
				
				// When the two service templates have different PARENT_SERVICE values, a field
				// with the same name is only copied if its TITLE also matches in both templates.
				Boolean isDifferCategory = false;
				if(module.equals("SERVICE"))
				{
		            Criteria originalTemplateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), oldTemplateId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL));
		            Criteria newTemplateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), newTemplateId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL));
					Long oldServiceCategory = (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List", originalTemplateCrit, "PARENT_SERVICE");
					Long newServiceCategory = (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List", newTemplateCrit, "PARENT_SERVICE");
					if(!(oldServiceCategory.equals(newServiceCategory)))
					{
						isDifferCategory = true;
					}
				}
                // Each rule's rows go into their own data object. They are merged into newRulesDO
                // only if at least one action or criterion survives the remapping.
                for (int i = 0; i < rulesToCopy.length(); i++) {
                    DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
                    ArrayList fieldsNotFoundList = new ArrayList();
                    boolean error = false;
                    JSONObject ruleData = rulesToCopy.getJSONObject(i);
                    String ruleName = ruleData.getString("RULENAME");
                    String newRuleName = "";
                    // The rule type id comes from the cached event types, matched on EVENTTYPE.
                    Criteria ruleTypeCrit = new Criteria(Column.getColumn("RuleEventTypes", "RULETYPE"), ruleData.get("EVENTTYPE").toString(), QueryConstants.EQUAL);
                    Long ruleTypeID = (Long) ruleEventTypeDO.getValue("RuleEventTypes", "RULETYPEID", ruleTypeCrit);
                    String fieldName = null;
                    String listener = null;
                    // Only onfield_change rules carry a trigger field. For all other rules
                    // fieldName stays null and no trigger check is done.
                    if (ruleData.has("FIELDID") && "onfield_change".equals(ruleData.getString("EVENTTYPE"))) {
                        fieldName = ruleData.get("FIELDID").toString();
                    }
                    Long fieldId = null;
                    // A name clash in the target template gets a successive name. An empty
                    // newRuleName means the original name is kept.
                    if (IsRuleExistWithSameName(newTemplateId, toModule, ruleName, ruleTypeID, null)) {
                        newRuleName = getSuccessiveName(newTemplateId, module, ruleName, ruleTypeID, null);
                    }
                    Boolean isResource = false;
					if (!error) {
                        if (fieldName != null) {
							if(oldResourceJson.has(fieldName))
							{
								isResource = true;
							}
							if(isResource)
						    {
								// Resource trigger fields are matched across templates by their
								// title. The listener is read with the old field name before
								// fieldName is replaced.
								String oldResourceTitle = oldResourceJson.get(fieldName).toString();
								if(resourceJson.has(oldResourceTitle))
								{
									listener = (String) fieldFormDO.getValue("RuleFormField", "LISTENER", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldName, QueryConstants.EQUAL));
									fieldName = resourceJson.get(oldResourceTitle).toString();
								}
								else
								{
									fieldsNotFoundList.add(oldResourceTitle);
									error = true;
								}
						    }
							else if (!fieldJson.has(fieldName)) {
								// A trigger field absent from the target form fails the whole
								// rule. It is recorded by its old title and reported later under
								// failed2.
								fieldsNotFoundList.add(oldfieldJson.getJSONObject(fieldName).get("TITLE").toString());
                                error = true;
                            }
							else
							{
								if(isDifferCategory == true)
		                        {
									String fieldTitle1 = fieldJson.getJSONObject(fieldName).get("TITLE").toString();
									String fieldTitle2 = oldfieldJson.getJSONObject(fieldName).get("TITLE").toString();
									if(!(fieldTitle1.equals(fieldTitle2)))
									{
										error = true;
										fieldsNotFoundList.add(oldfieldJson.getJSONObject(fieldName).get("TITLE").toString());
									}
		                        }
							}
		                    // A rule that fails here adds no rows at all and skips the action and
		                    // criteria copying below.
		                    if(error)
		                    {
		                        failed2.add(ruleName);
		                    }
		                    else
		                    {
		                        fieldId = (Long) fieldFormDO.getValue("RuleFormField", "FIELDID", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldName, QueryConstants.EQUAL));
		                    }
                        }
                    }
                    if (!error) {
                        String jsCode = null;
                        if (ruleData.has("JSCODE")) {
                            jsCode = ruleData.get("JSCODE").toString();
                        }
                        Row newRuleDataRow = new Row("RuleData");
                        if ("".equals(newRuleName)) {
                            newRuleDataRow.set("RULENAME", ruleName);
                        } else {
                            newRuleDataRow.set("RULENAME", newRuleName);
                        }
                        newRuleDataRow.set("MODULE", toModule);
                        newRuleDataRow.set("JSCODE", jsCode);
                        newRuleDataRow.set("USERTYPE", ruleData.get("USERTYPE").toString());
                        newRuleDataRow.set("ISENABLED", ruleData.getBoolean("ISENABLED"));
                        newRuleDataRow.set("FORMTYPE", ruleData.get("OPERATIONTYPE").toString());
                        newRuleDataRow.set("RULETYPE", ruleData.get("RULETYPE").toString());
                        newRuleDataRow.set("RULETYPEID", ruleTypeID);
						// Looks for a RuleFormField row for the remapped resource field in three
						// places: stored rows, this rule's rows, then earlier copied rules. A new
						// row is created only when none is found, so the same field name is not
						// added twice.
						if(isResource)
						{
							Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldName, QueryConstants.EQUAL);
							Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
	                    	if (fieldFormRow == null) {
	                        	fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
	                        	if (fieldFormRow == null) {
	                            	fieldFormRow = newRulesDO.getRow("RuleFormField", fieldTypeCriteria);
	                            	if (fieldFormRow == null) {
		                                fieldFormRow = new Row("RuleFormField");
		                                fieldFormRow.set("FIELDNAME", fieldName);
		                                fieldFormRow.set("LISTENER", listener);
		                                dobj.addRow(fieldFormRow);
                            		}
                        		}
                    		}
                    		// The rule takes FIELDID from whichever row was found or created.
                    		newRuleDataRow.set("FIELDID", fieldFormRow.get("FIELDID"));
						}
						else
						{
							newRuleDataRow.set("FIELDID", fieldId);
						}
                        dobj.addRow(newRuleDataRow);
                        Row newRuleTemplatesMapRow = new Row("RuleTemplatesMap");
                        // The map row links to the new rule through the RULEID the new row carries
                        // before it is stored. The same applies to RULEACTIONID and RULECRITERIAID
                        // below.
                        newRuleTemplatesMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
                        newRuleTemplatesMapRow.set("TEMPLATEID", newTemplateId);
                        dobj.addRow(newRuleTemplatesMapRow);

                        int ruleActionAdded = 0;
                        int ruleCriteriasAdded = 0;
						// Resource fields of the target template, keyed like oldResourceJson. A
						// resource field is copied only if its name exists in both templates. The
						// new name is then taken through resourceJson by title.
						JSONObject newResourceJson = getOldResourceFields(newTemplateId);
                        JSONArray actionsArray = ruleData.getJSONArray("ACTIONS");
                        for (int j = 0; j < actionsArray.length(); j++) {
                            JSONObject actionObj = actionsArray.getJSONObject(j);
                            String actionType = actionObj.get("ACTIONTYPE").toString();
                            Criteria actionTypeCrit = new Criteria(Column.getColumn("RuleActionTypes", "ACTIONNAME"), actionType, QueryConstants.EQUAL);
                            Long actionTypeId = (Long) ruleActionTypeDO.getValue("RuleActionTypes", "RULEACTIONTYPEID", actionTypeCrit);
                            Row newRuleActionMapRow = new Row("RuleActionsMap");
                            newRuleActionMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
                            newRuleActionMapRow.set("RULEACTIONTYPEID", actionTypeId);
                            JSONArray fields = actionObj.getJSONArray("FIELDS");
                            int fieldsAddedToAction = 0;
							// Script actions carry no fields. They count as one added field so
							// their action row is still kept.
							if(!actionType.equals("execute_script_action"))
							{
	                            for (int k = 0; k < fields.length(); k++) {
	                                JSONObject fieldDetails = fields.getJSONObject(k);
	                                String actionfieldName = fieldDetails.get("FIELDID").toString();
	                                boolean canCopy = true;
									Boolean isResourceField = false;
									Boolean isTaskField = false;
									// A "RES_" prefix marks a resource field even when the old map
									// lacks it. The check below then fails, and the field is
									// recorded under its raw name.
									if(oldResourceJson.has(actionfieldName) || actionfieldName.startsWith("RES_"))
									{
										isResourceField = true;
									}
									else if(taskJson.has(actionfieldName))
									{
										isTaskField = true;
									}
									if(isTaskField)
								    {
										// Task fields go through the two task maps: old key ->
										// value -> new key. An unmatched task is recorded by its
										// value and skipped.
										String oldTaskTitle = taskJson.get(actionfieldName).toString();
										if(newTask.has(oldTaskTitle))
										{
											// listener is shared across the rule. It holds the
											// value from the last lookup, which copyTaskResource
											// receives.
											listener = (String) fieldFormDO.getValue("RuleFormField", "LISTENER", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), actionfieldName, QueryConstants.EQUAL));
											actionfieldName = newTask.get(oldTaskTitle).toString();
										}
										else
										{
											fieldsNotFoundList.add(oldTaskTitle);
											canCopy = false;
										}
										if(canCopy == true)
				                        {
											copyTaskResource(actionfieldName, fieldFormDO, dobj, newRulesDO, listener, fieldDetails, newRuleActionMapRow);
				                            fieldsAddedToAction++;
										}
								    }
									else if(isResourceField)
							    	{
										if(oldResourceJson.has(actionfieldName) && newResourceJson.has(actionfieldName))
										{
											String oldResourceTitle = oldResourceJson.get(actionfieldName).toString();
											listener = (String) fieldFormDO.getValue("RuleFormField", "LISTENER", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), actionfieldName, QueryConstants.EQUAL));
											actionfieldName = resourceJson.get(oldResourceTitle).toString();
										}
										else
										{
											fieldsNotFoundList.add(actionfieldName);
											canCopy = false;
										}
										if(canCopy == true)
				                        {
											copyTaskResource(actionfieldName, fieldFormDO, dobj, newRulesDO, listener, fieldDetails, newRuleActionMapRow);
				                            fieldsAddedToAction++;
										}
							    	}
									else if (fieldJson.has(actionfieldName)) {
				                        if(isDifferCategory == true)
				                        {
											String fieldTitle1 = fieldJson.getJSONObject(actionfieldName).get("TITLE").toString();
											String fieldTitle2 = oldfieldJson.getJSONObject(actionfieldName).get("TITLE").toString();
											if(!(fieldTitle1.equals(fieldTitle2)))
											{
												fieldsNotFoundList.add(oldfieldJson.getJSONObject(actionfieldName).get("TITLE").toString());
												canCopy = false;
											}
				                        }
				                        if(canCopy == true)
				                        {
		                                    Long actionFieldId = (Long) fieldFormDO.getValue("RuleFormField", "FIELDID", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), actionfieldName, QueryConstants.EQUAL));
		                                    Row newRuleActionFieldsRow = new Row("RuleActionFieldsMap");
		                                    newRuleActionFieldsRow.set("RULEACTIONID", newRuleActionMapRow.get("RULEACTIONID"));
		                                    newRuleActionFieldsRow.set("FIELDID", actionFieldId);
		                                    // FIELDVALUE is set only when the source field has
		                                    // VALUES. Otherwise the column is left unset.
		                                    if (fieldDetails.has("VALUES")) {
		                                        newRuleActionFieldsRow.set("FIELDVALUE", fieldDetails.get("VALUES").toString());
		                                    }
		                                    dobj.addRow(newRuleActionFieldsRow);
		                                    fieldsAddedToAction++;
				                        }
		                            }
		                            else if(oldfieldJson.has(actionfieldName))
		                     		{
										fieldsNotFoundList.add(oldfieldJson.getJSONObject(actionfieldName).get("TITLE").toString());
									}
									else
									{
										fieldsNotFoundList.add(actionfieldName);
									}
								}
							}
							else
							{
								fieldsAddedToAction++;
							}
                            // An action whose fields were all dropped is not stored and does not
                            // count toward ruleActionAdded.
                            if (fieldsAddedToAction != 0) {
                                dobj.addRow(newRuleActionMapRow);
                                ruleActionAdded++;
                            }

                        }

                        JSONArray criteriasArray = ruleData.getJSONArray("CRITERIAS");
                        for (int j = 0; j < criteriasArray.length(); j++) {
                            JSONObject criteriaObj = criteriasArray.getJSONObject(j);
                            String criteriaField = criteriaObj.get("FIELDID").toString();
                            boolean canCopy = true;
							Boolean isResourceField = false;
                            // Criteria follow the same resource rules as actions: a "RES_" prefix
                            // or an old resource entry, with the name required in both templates.
                            if(oldResourceJson.has(criteriaField) || criteriaField.startsWith("RES_"))
                            {
                                isResourceField = true;
                            }
							if(isResourceField)
	                        {
								if(oldResourceJson.has(criteriaField) && newResourceJson.has(criteriaField))
								{
									String oldResourceTitle = oldResourceJson.get(criteriaField).toString();
									listener = (String) fieldFormDO.getValue("RuleFormField", "LISTENER", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), criteriaField, QueryConstants.EQUAL));
									criteriaField = resourceJson.get(oldResourceTitle).toString();
								}
								else
								{
									fieldsNotFoundList.add(criteriaField);
									canCopy = false;
								}
								if(canCopy == true)
		                        {
		                            // The same three-place lookup as for the trigger field, so
		                            // criteria sharing a resource field reuse one RuleFormField
		                            // row.
		                            Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), criteriaField, QueryConstants.EQUAL);
		                            Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
		                            if (fieldFormRow == null) {
		                                fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
		                                if (fieldFormRow == null) {
		                                    fieldFormRow = newRulesDO.getRow("RuleFormField", fieldTypeCriteria);
		                                    if (fieldFormRow == null) {
		                                        fieldFormRow = new Row("RuleFormField");
		                                        fieldFormRow.set("FIELDNAME", criteriaField);
		                                        fieldFormRow.set("LISTENER", listener);
		                                        dobj.addRow(fieldFormRow);
		                                    }
		                                }
		                            }
		                            Row newRuleCriteriaMapRow = new Row("RuleCriteriaMap");
		                            newRuleCriteriaMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
		                            newRuleCriteriaMapRow.set("FIELDID", fieldFormRow.get("FIELDID"));
		                            newRuleCriteriaMapRow.set("OPERATOR_STRING", criteriaObj.get("OPERATOR").toString());
		                            newRuleCriteriaMapRow.set("CONDITION_STRING", criteriaObj.get("CONDITION").toString());
		                            JSONArray fieldValues = criteriaObj.getJSONArray("VALUES");
		                            // Resource criterion values are stored as their string form,
		                            // one RuleCriteriaFieldValues row each.
		                            for (int k = 0; k < fieldValues.length(); k++) {
		                                String value = fieldValues.get(k).toString();
		                                Row newCriteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
		                                newCriteriaFieldValuesRow.set("RULECRITERIAID", newRuleCriteriaMapRow.get("RULECRITERIAID"));
		                                newCriteriaFieldValuesRow.set("FIELDVALUE", value);
		                                dobj.addRow(newCriteriaFieldValuesRow);
		                            }
		                            dobj.addRow(newRuleCriteriaMapRow);
		                            ruleCriteriasAdded++;
		                        }
							}
	                        else if (fieldJson.has(criteriaField)) {
	                            if(isDifferCategory == true)
	                            {
									String fieldTitle1 = fieldJson.getJSONObject(criteriaField).get("TITLE").toString();
									String fieldTitle2 = oldfieldJson.getJSONObject(criteriaField).get("TITLE").toString();
									if(!(fieldTitle1.equals(fieldTitle2)))
									{
										canCopy = false;
										fieldsNotFoundList.add(oldfieldJson.getJSONObject(criteriaField).get("TITLE").toString());
									}
	                            }
	                            if(canCopy == true)
	                            {
		                            Long critFieldId = (Long) fieldFormDO.getValue("RuleFormField", "FIELDID", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), criteriaField, QueryConstants.EQUAL));
		                            Row newRuleCriteriaMapRow = new Row("RuleCriteriaMap");
		                            newRuleCriteriaMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
		                            newRuleCriteriaMapRow.set("FIELDID", critFieldId);
		                            newRuleCriteriaMapRow.set("OPERATOR_STRING", criteriaObj.get("OPERATOR").toString());
		                            newRuleCriteriaMapRow.set("CONDITION_STRING", criteriaObj.get("CONDITION").toString());
		                            JSONArray fieldValues = criteriaObj.getJSONArray("VALUES");
		                            for (int k = 0; k < fieldValues.length(); k++) {
		                                String value = "";
		                                // Object values, such as picked lookup entries, are stored
		                                // by their "id". Plain values are stored by their string
		                                // form.
		                                if (fieldValues.get(k) instanceof JSONObject) {
		                                    value = fieldValues.getJSONObject(k).get("id").toString();
		                                } else {
		                                    value = fieldValues.get(k).toString();
		                                }
		                                Row newCriteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
		                                newCriteriaFieldValuesRow.set("RULECRITERIAID", newRuleCriteriaMapRow.get("RULECRITERIAID"));
		                                newCriteriaFieldValuesRow.set("FIELDVALUE", value);
		                                dobj.addRow(newCriteriaFieldValuesRow);
		                            }
		                            dobj.addRow(newRuleCriteriaMapRow);
		                            ruleCriteriasAdded++;
	                            }
	                        }
	                        else
	                        {
	                            fieldsNotFoundList.add(oldfieldJson.getJSONObject(criteriaField).get("TITLE").toString());
	                        }
                        }
                        // A rule left with neither criteria nor actions is reported under failed3
                        // and its rows are discarded. A rule that keeps at least one is reported
                        // as successful, even if some fields were dropped.
                        if (ruleCriteriasAdded == 0 && ruleActionAdded == 0) {
                            failed3.add(ruleName);
                        } else {
                            newRulesDO.merge(dobj);
                            successfull.add(ruleName);
                        }
                    }
                    // Missing fields are recorded for every rule, including failures. The report
                    // below reads them by rule name, so two rules with the same name share the
                    // last list.
                    ruleMissingFields.put(ruleName, fieldsNotFoundList);
                }
                // One transaction stores all copied rules together. A DataAccessException rolls it
                // back and is logged, and reporting still runs.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                ResourcesUtil.getInstance().add(newRulesDO);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            } catch (DataAccessException dae) {
                ResourcesUtil.getInstance().getUserTransaction().rollback();
                logger.log(Level.SEVERE, dae.getMessage(), dae);
            }

            if (!successfull.isEmpty()) {
                for (int i = 0; i < successfull.size(); i++) {
                    String rule_name = (String) successfull.get(i);
                    ArrayList fieldList = (ArrayList) ruleMissingFields.get(rule_name);
                    // A successful rule gets the plain message when nothing was dropped, and the
                    // message listing dropped fields otherwise.
                    if (fieldList.isEmpty()) {
                        // The message is spliced into JSON text. Rule and field names are
                        // HTML-encoded for display, while the log text uses them unencoded.
                        result.put(new JSONObject("{\"type\":\"success\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.disp", new Object[] {XSSEncoder.getInstance().encodeHTML(rule_name)})+"\"}"));
                        logMessage = logMessage+bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.log", new Object[] {rule_name});
                    } else {
                        result.put(new JSONObject("{\"type\":\"success\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.fields.disp", new Object[] {XSSEncoder.getInstance().encodeHTML(rule_name),XSSEncoder.getInstance().encodeHTML(fieldList.toString())})+"\"}"));
                        logMessage = logMessage+bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.fields.log", new Object[] {rule_name, fieldList.toString()});
                    }

                }
            }
            if (!failed1.isEmpty()) {
                result.put(new JSONObject("{\"type\":\"failure\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed1.disp", new Object[] {XSSEncoder.getInstance().encodeHTML(failed1.toString())})+"\"}"));
                logMessage = logMessage+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed1.log", new Object[] {failed1.toString()});
            }
            if (!failed2.isEmpty()) {
                for (int i = 0; i < failed2.size(); i++) {
                    String rule_name = (String) failed2.get(i);
                    // Only the first missing field is shown, because a failed2 rule stops at its
                    // trigger field.
                    result.put(new JSONObject("{\"type\":\"failure\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed2.disp", new Object[] {XSSEncoder.getInstance().encodeHTML(rule_name), XSSEncoder.getInstance().encodeHTML((String) ruleMissingFields.get(rule_name).get(0))})+"\"}"));
                    logMessage = logMessage+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed2.log", new Object[] {rule_name,ruleMissingFields.get(rule_name).get(0)});
                }
            }
            if (!failed3.isEmpty()) {
                for (int i = 0; i < failed3.size(); i++) {
                    String rule_name = (String) failed3.get(i);
                    // Every missing field of a failed3 rule is encoded and passed as one list
                    // argument.
                    ArrayList encodedValList = new ArrayList();
                    for(int ecount = 0; ecount<ruleMissingFields.get(rule_name).size(); ecount++){
                        String encodeVal = XSSEncoder.getInstance().encodeHTML((String) ruleMissingFields.get(rule_name).get(ecount));
                        encodedValList.add(encodeVal);
                    }
                    result.put(new JSONObject("{\"type\":\"failure\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed3.disp", new Object[] {XSSEncoder.getInstance().encodeHTML(rule_name),encodedValList})+"\"}"));
                    logMessage = logMessage+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed3.log", new Object[] {rule_name,ruleMissingFields.get(rule_name)});
                }
            }

            // One system log entry covers the whole copy. Its cause names the source template.
            JSONObject oldTemplateDetails = getSubModuleDetails(module, oldTemplateId);
            String oldTemplateName = oldTemplateDetails.get("templateName").toString();
            String cause = "Rule copied from template: "+oldTemplateName;
            populateFieldFormRuleSystemLog(toModule, newTemplateId, logMessage, 2, 1, cause, null, null);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in copying selected rules from template Id ::{0} to template Id ::{1} of module ::{2}", new Object[] { oldTemplateId, newTemplateId, module });
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return result;
    }

}

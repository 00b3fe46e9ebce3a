package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WOTemplateUtil
{

	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

	public Long saveRuleData(JSONObject ruleObject, String tempId, String module, String jsCode, String ruleId)
	{
		Long ruleid = null;
		try
		{
			// On update, the old action, criteria and template links are deleted in their own
			// transaction and then rebuilt from ruleObject below. If that delete fails, it is
			// rolled back and the save still goes on.
			if (ruleId != null)
			{
				Criteria ruleActionsCriteria = new Criteria(Column.getColumn("RuleActionsMap", "RULEID"), new Long(ruleId), 0);
				Criteria ruleConditionsCriteria = new Criteria(Column.getColumn("RuleCriteriaMap", "RULEID"), new Long(ruleId), 0);
				Criteria ruleTemplatesCriteria = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), new Long(ruleId), 0);
				try
				{
					ResourcesUtil.getInstance().getUserTransaction().begin();
					ResourcesUtil.getInstance().delete(ruleActionsCriteria);
					ResourcesUtil.getInstance().delete(ruleConditionsCriteria);
					ResourcesUtil.getInstance().delete(ruleTemplatesCriteria);
					ResourcesUtil.getInstance().getUserTransaction().commit();
				}
				catch (Exception e)
				{
					ResourcesUtil.getInstance().getUserTransaction().rollback();
				}
			}
			String ruleName = ruleObject.get("RULENAME").toString();
			// Rule names are capped at 250 characters. A 300-character name keeps its first 250,
			// and a 40-character name is kept whole.
			int maxLength = (ruleName.length() < 250 ? ruleName.length() : 250);
			ruleName = ruleName.substring(0, maxLength);

			boolean result = true;

			// All RuleFormField rows are loaded once, so field names are matched in memory. New
			// field rows go into dobj and are stored together with the rule.
			DataObject fieldFormDO = DataAccessUtil.getInstance().get("RuleFormField", (Criteria) null);

			DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
			if (ruleId != null)
			{
				Criteria ruleCriteria = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleId), 0);
				dobj = DataAccessUtil.getInstance().get("RuleData", ruleCriteria);
			}
			try
			{

				String fieldIdName = null;
				String listener = null;
				if(ruleObject.has("FIELDID")){
					fieldIdName = ruleObject.get("FIELDID").toString();
					listener = ruleObject.get("LISTENER").toString();
				}
				String ruleEvent = ruleObject.get("RuleEvent").toString();
				JSONArray ruleCriterias = new JSONArray(ruleObject.get("CRITERIAS").toString());
				JSONArray ruleActions = new JSONArray(ruleObject.get("ACTIONS").toString());
				Boolean isEnabled = ruleObject.getBoolean("ISENABLED");
				String userType = ruleObject.get("USERTYPE").toString();
				String operationType = ruleObject.get("OPERATIONTYPE").toString();
				JSONArray tempIds = new JSONArray(ruleObject.get("TEMPLATEIDS").toString());

				Integer ruleType = ruleObject.getInt("RULETYPE");

				Row ruleDataRow = new Row("RuleData");

				if (ruleId != null)
				{
					ruleDataRow = dobj.getRow("RuleData");
				}
				
				ruleDataRow.set("RULENAME", ruleName);
				ruleDataRow.set("USERTYPE", userType);
				ruleDataRow.set("JSCODE", jsCode);
				ruleDataRow.set("ISENABLED", isEnabled);
				ruleDataRow.set("FORMTYPE", operationType);
				ruleDataRow.set("RULETYPE", ruleType);
				// FIELDID is cleared first, so an update whose ruleObject has no FIELDID drops the
				// rule's earlier field link.
				ruleDataRow.set("FIELDID", null);

				if(fieldIdName != null){

					Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldIdName, 0, true);
					Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);

					if (fieldFormRow == null)
					{
						fieldFormRow = new Row("RuleFormField");
						fieldFormRow.set("FIELDNAME", fieldIdName);
						fieldFormRow.set("LISTENER", listener);
						dobj.addRow(fieldFormRow);
					}

					ruleDataRow.set("FIELDID", fieldFormRow.get("FIELDID"));
				
				}

                Criteria ruleTypeCriteria = new Criteria(Column.getColumn("RuleEventTypes", "RULETYPE"), ruleEvent, 0);
                // Event types are cached under one key, tied to the RuleEventTypes table, so the
                // table is not read on every save.
                DataObject ruleEventTypeDO = (DataObject)CacheUtil.getFromCache("FAFR_RULEEVENT_TYPE");
                if(ruleEventTypeDO == null){
                    ruleEventTypeDO = DataAccessUtil.getInstance().get("RuleEventTypes", (Criteria) null);
                    CacheUtil.addToCache("FAFR_RULEEVENT_TYPE",ruleEventTypeDO,Arrays.asList("RuleEventTypes"));
                }
                // An event name with no RuleEventTypes row yields no row here. The exception is
                // caught below, the transaction is rolled back, and the save is logged as a
                // failure.
                Long ruleTypeId = (Long) ruleEventTypeDO.getRow("RuleEventTypes", ruleTypeCriteria).get("RULETYPEID");
				ruleDataRow.set("RULETYPEID", ruleTypeId);
				ruleDataRow.set("MODULE", module);

				if (ruleId != null)
				{
					dobj.updateRow(ruleDataRow);
				}
				else
				{
					dobj.addRow(ruleDataRow);
				}
				DataObject actionRowDO = DBUtilities.getInstance().getRows("RuleActionTypes", null, "RULEACTIONTYPEID", true, -1);
				if(ruleActions.length() != 0)
				{
					for (int i = 0; i < ruleActions.length(); i++)
					{
						JSONObject fieldAct = ruleActions.getJSONObject(i);
						String actionType = fieldAct.get("ACTIONTYPE").toString();

						Criteria crit1 = new Criteria(Column.getColumn("RuleActionTypes", "ACTIONNAME"), actionType, 0);
						Iterator itr = actionRowDO.getRows("RuleActionTypes", crit1);
						// An ACTIONTYPE with no matching RuleActionTypes row makes next() throw,
						// which fails the whole save.
						Row row = (Row) itr.next();
						String actionTypeId = row.get("RULEACTIONTYPEID").toString();

						Row ruleActionMapRow = new Row("RuleActionsMap");
						// The generated RULEID is read before dobj is persisted. Child rows are
						// linked to the rule through this value.
						ruleActionMapRow.set("RULEID", ruleDataRow.get("RULEID"));
						ruleActionMapRow.set("RULEACTIONTYPEID", new Long(actionTypeId));
						dobj.addRow(ruleActionMapRow);
						// Actions of type id 7 carry no field list. Every other action must supply
						// a FIELDS array.
						if(!actionTypeId.equals("7"))
						{
							JSONArray fieldArray = fieldAct.getJSONArray("FIELDS");
							for (int j = 0; j < fieldArray.length(); j++)
							{
								JSONObject fieldDet = fieldArray.getJSONObject(j);

								String fieldId = fieldDet.get("FIELDID").toString();
								String listen = fieldDet.get("LISTENER").toString();
								Row ruleActionFieldsRow = new Row("RuleActionFieldsMap");
								ruleActionFieldsRow.set("RULEACTIONID", ruleActionMapRow.get("RULEACTIONID"));
								Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldId, 0, true);
								Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
								if (fieldFormRow == null)
								{
									// The field may already have been added to dobj earlier in
									// this save. Checking dobj adds each new field name only once.
									fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
									if (fieldFormRow == null)
									{
										fieldFormRow = new Row("RuleFormField");
										fieldFormRow.set("FIELDNAME", fieldId);
										fieldFormRow.set("LISTENER", listen);
										dobj.addRow(fieldFormRow);
									}
								}
								ruleActionFieldsRow.set("FIELDID", fieldFormRow.get("FIELDID"));
								if (fieldDet.has("VALUES"))
								{
									String values = fieldDet.get("VALUES").toString();
									JSONArray valuesArray = new JSONArray(values);
									// VALUES must parse as a JSON array. It is stored in its
									// serialized array form.
									ruleActionFieldsRow.set("FIELDVALUE", valuesArray.toString());
								}
								dobj.addRow(ruleActionFieldsRow);
							}
						}
					}
				}
				if(ruleCriterias.length() != 0)
				{
					for (int i = 0; i < ruleCriterias.length(); i++)
					{
						JSONObject ruleCriteria = ruleCriterias.getJSONObject(i);
						Row ruleCriteriaMapRow = new Row("RuleCriteriaMap");
						ruleCriteriaMapRow.set("RULEID", ruleDataRow.get("RULEID"));
						String operator = ruleCriteria.get("OPERATOR").toString();
						String condition = ruleCriteria.get("CONDITION").toString();
						String critField = ruleCriteria.get("FIELDID").toString();
						String critListener = ruleCriteria.get("LISTENER").toString();
						Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), critField, 0, true);
						Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
						if (fieldFormRow == null)
						{
							fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
							if (fieldFormRow == null)
							{
								fieldFormRow = new Row("RuleFormField");
								fieldFormRow.set("FIELDNAME", critField);
								fieldFormRow.set("LISTENER", critListener);
								dobj.addRow(fieldFormRow);
							}
						}
						ruleCriteriaMapRow.set("FIELDID", fieldFormRow.get("FIELDID"));
						ruleCriteriaMapRow.set("OPERATOR_STRING", operator);
						ruleCriteriaMapRow.set("CONDITION_STRING", condition);
						JSONArray valuesArray = ruleCriteria.getJSONArray("VALUES");
						if(valuesArray.length() != 0 )
						{
							for(int j = 0; j < valuesArray.length(); j++)
							{
								Row criteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
								String fieldVal = valuesArray.get(j).toString();
								criteriaFieldValuesRow.set("RULECRITERIAID", ruleCriteriaMapRow.get("RULECRITERIAID"));
								criteriaFieldValuesRow.set("FIELDVALUE", fieldVal);
								dobj.addRow(criteriaFieldValuesRow);
							}
						}
						// The criteria row is added after its value rows. Those value rows already
						// took RULECRITERIAID from it.
						dobj.addRow(ruleCriteriaMapRow);
					}
				}
				// Rules with RULETYPE 3 get no template links, even when TEMPLATEIDS is not empty.
				if(tempIds.length() != 0 && ruleType.intValue() != 3)
				{
					for (int i = 0; i < tempIds.length(); i++)
					{
						Row ruleTemplatesMapRow = new Row("RuleTemplatesMap");
						ruleTemplatesMapRow.set("RULEID", ruleDataRow.get("RULEID"));
						ruleTemplatesMapRow.set("TEMPLATEID", tempIds.get(i));
						dobj.addRow(ruleTemplatesMapRow);
					}
				}
				// All rows built above are written in one transaction: update for an existing
				// rule, add for a new one.
				ResourcesUtil.getInstance().getUserTransaction().begin();
				if (ruleId != null)
				{
					ResourcesUtil.getInstance().update(dobj);
				}
				else
				{
					ResourcesUtil.getInstance().add(dobj);
				}
				ResourcesUtil.getInstance().getUserTransaction().commit();
				ruleid = (Long) ruleDataRow.get("RULEID");
				// Page-script files are regenerated only after the commit, so they include this
				// rule.
				if(module.equals("PAGESCRIPT")){
					constructPSJSfile();
				}
			}
			catch (Exception e)
			{
				result = false;
				logger.log(Level.SEVERE, e.getMessage(), e);
				ResourcesUtil.getInstance().getUserTransaction().rollback();
			}
			//Populate the system log
			String cause = null;
			String msg = null;
			int infotype;
			// infotype is 2 on success and 1 on failure. action is 1 for create and 2 for update.
			if (result){
				infotype = 2;
				if (ruleId == null){
					msg = "Rule is successfully created";
				} else {
					msg = "Rule is successfully updated";
				}
			} else {
				infotype = 1;
				msg = "Error in creation/updation  rule";
				cause = "Exception thrown";
			}
			int action;
			if (ruleId == null){
				action = 1;
			} else {
				action = 2;
			}
			ruleObject.put("jsCode",jsCode);
			if(module.equals("CHANGE")){
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(dobj,dobj,AdminAuditHistoryUtil.getParamMapForAdminAudit("edit","change_template",Long.valueOf(tempId),null));
			}
			if(ruleid != null){
				ruleObject.put("RULEID",ruleid);
			}
			// The system log uses the first template id. An empty TEMPLATEIDS throws here, and the
			// outer catch then skips the log entry.
			populateFieldFormRuleSystemLog(module,ruleObject.getJSONArray("TEMPLATEIDS").getLong(0),msg,infotype,action,cause,ruleName,ruleObject);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Exception in saving or updating rule data of template Id :: {0} and module :: {1}",new Object[]{tempId,module});
		}
		// Null when the save failed or threw.
		return ruleid;
	}

	/**
	 * Enabled PAGESCRIPT rules are grouped by OPERATIONTYPE. Only the three keys in mapFileName
	 * are written, and rules with any other operation are left out of every file.
	 */
	public Boolean constructPSJSfile(){
		try{
			JSONObject commonRules = new JSONObject();
			JSONObject mapFileName = new JSONObject();
			mapFileName.put("rdp_page","ps_request_details");
			mapFileName.put("rlv_page","ps_request_listview");
			mapFileName.put("all_page","CustomScripts");
			String fileData = "";
			try
			{
				// If reading the rules fails, the error is logged and each file is still written,
				// holding an empty array.
				JSONObject rulesObject = getRulesObject("PAGESCRIPT", "-1", "get_rules", "all");
				Iterator<String> eventTypeItr = rulesObject.keys();
				while (eventTypeItr.hasNext())
				{
					String event = eventTypeItr.next();
					JSONArray rulesArray = rulesObject.getJSONArray(event);
					for (int i = 0; i < rulesArray.length(); i++){
						JSONObject ruleJson = rulesArray.getJSONObject(i);
						Boolean isEnabled = ruleJson.getBoolean("ISENABLED");
						String operation= ruleJson.get("OPERATIONTYPE").toString();
						JSONArray tempArray = new JSONArray();

						if(isEnabled)
						{
							if(commonRules.has(operation))
							{
								tempArray = (JSONArray)commonRules.get(operation);
							}
							tempArray.put(ruleJson);
							commonRules.put(operation,tempArray);
						}
					}
				}
			}
			catch (Exception e)
			{
				logger.log(java.util.logging.Level.SEVERE, "Exception while writing rule", e);
			}
			Iterator<String> eventTypeItr = mapFileName.keys();
			while (eventTypeItr.hasNext())
			{
				String operation = eventTypeItr.next();
				JSONArray rulesArray = new JSONArray();
				if (commonRules.has(operation))
				{
					rulesArray = commonRules.getJSONArray(operation);
				}
				// Each file holds one variable, for example "var rdp_page=[...]".
				fileData = "var "+operation + "="+rulesArray.toString();

				// The path is per helpdesk, for example
				// "../custom/scripts/ps_request_details_PORTALID_" followed by the helpdesk value
				// and ".js". The writer then replaces the file's whole content.
				String filename = "../custom/scripts/" + mapFileName.get(operation) + "_PORTALID_" + MDHThreadLocal.getHelpdesk() + ".js";
				File file = new File(filename);
				if (!file.exists())
				{
					file.createNewFile();
				}
				FileWriter fr = new FileWriter(file.getAbsoluteFile());
				BufferedWriter br = new BufferedWriter(fr);
				fr.write(fileData);
				fr.close();
			}
			// The pagescript timestamp is changed only after all three files are written.
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("timestamp", "pagescript", "" + System.currentTimeMillis());
		}
		catch(Exception e){
			// Any write failure returns false without logging.
			return false;
		}
		return true;
	}

	/**
	 * Builds one FIELDID equality test per id, joined with OR. An empty vector returns null, and
	 * every element must be a Long.
	 */
	public Criteria getFieldsCriteria(Vector fieldIds, String tableName){
		Criteria resultFieldCriteria = (Criteria)null;
		try{
			for(int i=0;i<fieldIds.size();i++){
				Long fieldId = (Long)fieldIds.get(i);
				if (resultFieldCriteria == null){
					resultFieldCriteria = new Criteria(Column.getColumn(tableName, "FIELDID"), fieldId, 0);
				}
				else{
					resultFieldCriteria = resultFieldCriteria.or(new Criteria(Column.getColumn(tableName, "FIELDID"), fieldId, 0));
				}
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,e.getMessage(),e);
		}
		return resultFieldCriteria;
	}

    public void deleteRowsFromTableWithRowIds(String tableName, String primaryKeyName, ArrayList primaryKeysList) throws Exception
    {
        // An empty list deletes nothing. Delete failures are logged, not thrown.
        if (!primaryKeysList.isEmpty()) {
            // All rows whose key is in the given list are matched in a single delete.
            Criteria removedRows = new Criteria(Column.getColumn(tableName, primaryKeyName), primaryKeysList.toArray(), 8);
            try {
                ResourcesUtil.getInstance().delete(removedRows);
            }
            catch (Exception e) {
                logger.log(java.util.logging.Level.SEVERE, "Exception in deleting rows from table with a given list pf primary key ids ::", e);
            }
        }
    }

    public void handleRulesForRemovedQuestions(Long templateId, Long resourceId, ArrayList questionIds) throws Exception {
        ArrayList fieldList = new ArrayList();
        if (!questionIds.isEmpty()) {
            for (int i=0; i<questionIds.size(); i++) {
                // Field names take the form RES_<resourceId>_QUS_<questionId>. For example,
                // resource 5 and question 12 give "RES_5_QUS_12".
                fieldList.add("RES_"+resourceId+"_QUS_"+questionIds.get(i));
            }
            deleteRuleDetailsForRemovedField(templateId.toString(), "SERVICE", fieldList, false);
        }
    }
}

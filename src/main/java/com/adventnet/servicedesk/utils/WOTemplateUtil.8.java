package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WOTemplateUtil {
	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

	/**
	 * Returns the first field whose name matches, or null when there is none. fieldToCheck must
	 * not be null.
	 */
	protected FieldDetail getFieldDetailObject(List<FieldDetail> fieldList, String fieldToCheck) {
		Iterator<FieldDetail> fIter = fieldList.iterator();
		while (fIter.hasNext()) {
			FieldDetail fd = fIter.next();
			if (fieldToCheck.equals(fd.getName())) {
				return fd;
			}
		}
		return null;
	}

	protected ArrayList getCreateOnlyFields(Long templateId, DataObject woDO) {
		return null;
	}

	/**
	 * Returns a shallow copy with the removals applied, leaving fields unchanged. fieldsToRemove
	 * holds field names, not FieldDetail objects.
	 */
	protected ArrayList removeFields(ArrayList fields, ArrayList fieldsToRemove) {
		ArrayList posFields = (ArrayList) fields.clone();
		Iterator fdIter = fields.iterator();
		while (fdIter.hasNext()) {
			FieldDetail fd = (FieldDetail) fdIter.next();
			String fieldName = fd.getName();
			if (fieldsToRemove.contains(fieldName)) {
				posFields.remove(fd);
			}
		}
		return posFields;
	}

	/**
	 * Only SITEID, TECHNICIANID and GROUPID get allowed values. A null field or any other name is
	 * left as it is.
	 */
	private void addSGTAllowedValuesForFeildDetails(FieldDetail fd) throws Exception {
		if (fd == null) {
			return;
		}

		String fieldName = fd.getName();
		if ("SITEID".equals(fieldName)) {
			Map sites = HdServiceDeskUtil.getInstance().getAllSite();
			fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(sites));
			// Non-technicians get no site values unless an MSP account manager
			if (!ServiceDeskUtil.getInstance().isTechnician()) {
				if (!ServiceDeskUtil.isMSPLicense() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
					fd.setAllowedValues(new ArrayList());
				}
			}
		} else if ("TECHNICIANID".equals(fieldName)) {
			TreeMap techHash = HdServiceDeskUtil.getInstance().getAllTechnicianAsTree();
			fd.setAllowedValues(HdServiceDeskUtil.getAsArrayListTM(techHash));
		} else if ("GROUPID".equals(fieldName)) {
			Map groupHash = QueueUtil.getInstance().getAllQueues();
			fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(groupHash));
		}
	}

	/**
	 * Returns false when no row exists or ISDELETED is null.
	 */
	public Boolean isTemplateDeleted(Long templateId) throws Exception {
		Boolean isDeleted = false;
		SelectQuery sqlimpl = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
		sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
		sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "ISDELETED"));
		sqlimpl.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0));
		DataObject stdo = DataAccessUtil.getInstance().get(sqlimpl);
		if ((stdo != null) && (stdo.containsTable("RequestTemplate_List"))) {
			isDeleted = (Boolean) stdo.getFirstValue("RequestTemplate_List", "ISDELETED");
			isDeleted = isDeleted == null ? false : isDeleted;
		}
		return isDeleted;
	}

	/**
	 * Any status other than "ACTIVE" counts as disabled. A missing row or a null status counts as
	 * enabled.
	 */
	public Boolean isTemplateDisabled(Long templateId) throws Exception {
		Boolean isDisabled = false;
		SelectQuery sqlimpl = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
		sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
		sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "STATUS"));
		sqlimpl.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0));
		DataObject stdo = DataAccessUtil.getInstance().get(sqlimpl);
		if ((stdo != null) && (stdo.containsTable("RequestTemplate_List"))) {
			String status = (String) stdo.getFirstValue("RequestTemplate_List", "STATUS");
			if (status != null) {
				if (status.equals("ACTIVE")) {
					isDisabled = false;
				} else {
					isDisabled = true;
				}
			}

		}
		return isDisabled;
	}

	public void populateFieldFormRuleSystemLog(String module, Long templateId, String message, int type, int action, String cause,
			String ruleName, JSONObject ruleObject) {
		// Every failure below is logged and swallowed, so writing this log or history never breaks
		// the rule operation that called it.
		try {
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			SDResourceBundle resourceBundle = new SDResourceBundle(userId);
			// Maps criteria and action FIELDIDs to localized labels. An id missing here is shown
			// as it is.
			JSONObject fieldNames = new JSONObject();
			fieldNames.put("ROLES", resourceBundle.getString("fafrsyslog.loginuserroles"));
			fieldNames.put("USERNAME", resourceBundle.getString("fafrsyslog.loginusername"));
			fieldNames.put("REQUESTER.JOBTITLE", resourceBundle.getString("fafrsyslog.requesterjobtitle"));
			fieldNames.put("REQUESTER.EMAILID", resourceBundle.getString("fafrsyslog.requesteremailaddress"));
			fieldNames.put("EMAILCC", resourceBundle.getString("ae.contract.multiNotification.mailsToNotify"));
			fieldNames.put("TECHNICIAN", resourceBundle.getString("sdp.common.technician"));
			fieldNames.put("APPROVALSTATUS", resourceBundle.getString("sdp.approve.apprstatus"));
			fieldNames.put("CREATEDDATE", resourceBundle.getString("sdp.leave.apply.createddate"));
			fieldNames.put("DUEBYDATE", resourceBundle.getString("sdp.change.details.duebydate"));
			fieldNames.put("GROUP", resourceBundle.getString("sdp.inventory.creategroups.group"));
			fieldNames.put("IMPACTDETAILS", resourceBundle.getString("sdp.problem.impactdetails"));
			fieldNames.put("LOGINNAME", resourceBundle.getString("sdp.admin.network.listview.loginname"));
			fieldNames.put("LOGGEDIN_USERID", resourceBundle.getString("sdp.requests.fieldFormRules.actions.userId"));
			fieldNames.put("REQUESTER.DEPARTMENT",
					resourceBundle.getString("sdp.admin.notificationrules.customize.notify.template.department"));
			fieldNames.put("REQUESTER", resourceBundle.getString("sdp.requests.MergeReq.requester"));
			fieldNames.put("IMPACT", resourceBundle.getString("sdp.problem.impact"));
			fieldNames.put("CATEGORY", resourceBundle.getString("sdp.admin.leftpanel.helpdesk.category"));
			fieldNames.put("ITEM", resourceBundle.getString("sdp.common.item"));
			fieldNames.put("LEVEL", resourceBundle.getString("sdp.admin.leftpanel.helpdesk.level"));
			fieldNames.put("MODE", resourceBundle.getString("sdp.requests.common.mode"));
			fieldNames.put("PRIORITY", resourceBundle.getString("sdp.reports.priority"));
			fieldNames.put("REASON", resourceBundle.getString("sdp.request.edit.reason"));
			fieldNames.put("REQUESTTYPE", resourceBundle.getString("sdp.requests.common.requesttype"));
			fieldNames.put("SERVICECATEGORY", resourceBundle.getString("sdp.itil.common.service.category"));
			fieldNames.put("STATUS", resourceBundle.getString("sdp.itil.common.service.item.status"));
			fieldNames.put("SUBCATEGORY", resourceBundle.getString("sdp.common.subcategory"));
			fieldNames.put("SUBJECT", resourceBundle.getString("sdp.puchase.POStatusChange.subject"));
			fieldNames.put("URGENCY", resourceBundle.getString("sdp.admin.leftpanel.helpdesk.urgency"));
			String msg;
			String moduleName;
			// -1 and 0 both mean global rules with no template, so no template details are looked
			// up.
			if (templateId.equals(-1L) || templateId.equals(0L)) {
				msg = "Global FAFR \n";
				if ("PAGESCRIPT".equals(module)) {
					msg = "PAGE SCRIPT \n";
				}
				moduleName = module + " - FAFR";
			} else {
				JSONObject templateDetails = getSubModuleDetails(module, templateId);
				moduleName = templateDetails.get("module").toString() + " - FAFR";
				String templateName = templateDetails.get("templateName").toString();
				String templateComment = templateDetails.get("templateComment").toString();
				msg = "Template Name: " + templateName + "\nComment: " + templateComment + "\n";
			}
			if (ruleName != null) {
				msg = msg + "Rule Name: " + ruleName + "\n";
			}
			// Script rules log only their code, with newlines stripped. Conditions and actions are
			// then not written.
			if ((ruleObject != null) && (ruleObject.has("type")) && (ruleObject.get("type").toString().equals("SCRIPT_UPDATE"))) {
				msg = msg + "Script: " + ruleObject.get("jsCode").toString().replaceAll("\n", "") + "\n";
			} else if (ruleObject != null) {
				if (ruleObject.has("USERTYPE")) {
					msg = msg + MessageFormat.format("Applies to: {0}", new Object[] { ruleObject.get("USERTYPE").toString().replace("_", " ") })
							+ "\n";
				}
				if (ruleObject.has("OPERATIONTYPE")) {
					msg = msg + MessageFormat.format("Rule Execution: {0}",
							new Object[] { ruleObject.get("OPERATIONTYPE").toString().replace("_", " ").toUpperCase() }) + "\n";
				}
				if (ruleObject.has("RuleEvent")) {
					if (ruleObject.has("FIELDID")) {
						msg = msg + MessageFormat.format("Event: {0}, {1}",
								new Object[] { ruleObject.get("RuleEvent").toString().replace("_", " "), ruleObject.get("FIELDID").toString() }) + "\n\n";
					} else {
						msg = msg + MessageFormat.format("Event: {0}", new Object[] { ruleObject.get("RuleEvent").toString().replace("_", " ") })
								+ "\n\n";
					}
				}
				if (ruleObject.has("CRITERIAS")) {
					JSONArray criteria = new JSONArray(ruleObject.get("CRITERIAS").toString());
					String criteriaMsg = "";
					for (int c = 0; c < criteria.length(); c++) {
						JSONObject node = criteria.getJSONObject(c);
						String fieldName = node.get("FIELDID").toString();
						// Criteria nodes that lack any of these four keys add nothing to the
						// conditions text.
						if ((node.has("FIELDID")) && (node.has("CONDITION")) && (node.has("OPERATOR")) && (node.has("VALUES"))) {
							JSONArray values = node.getJSONArray("VALUES");
							String valueNames = getValueNames(fieldName, values);
							if (fieldNames.has(fieldName)) {
								fieldName = fieldNames.get(fieldName).toString();
							}
							criteriaMsg = criteriaMsg
									+ MessageFormat.format("{0} {1} {2} {3} ", new Object[] { node.get("OPERATOR").toString(), fieldName,
											node.get("CONDITION").toString(), valueNames })
									+ "\n";
						}
					}
					msg = msg + MessageFormat.format("Conditions: {0}", new Object[] { criteriaMsg }) + "\n";
				}
				if (ruleObject.has("ACTIONS")) {
					JSONArray actions = new JSONArray(ruleObject.get("ACTIONS").toString());
					String actionMsg = "";
					for (int a = 0; a < actions.length(); a++) {
						JSONObject node = actions.getJSONObject(a);
						if ((node.has("ACTIONTYPE")) && (node.has("FIELDS"))) {
							// Example: "execute_script_action" becomes "execute script ", since
							// underscores become spaces and then "action" is removed.
							actionMsg = actionMsg + node.get("ACTIONTYPE").toString().replaceAll("_", " ").replace("action", "");
							JSONArray fields = node.getJSONArray("FIELDS");
							for (int f = 0; f < fields.length(); f++) {

								JSONObject fieldNode = fields.getJSONObject(f);
								String fieldName = fieldNode.get("FIELDID").toString();
								if (fieldNode.has("VALUES")) {
									String valueNames = getValueNames(fieldName, fieldNode.getJSONArray("VALUES"));
									if (fieldNames.has(fieldName)) {
										fieldName = fieldNames.get(fieldName).toString();
									}
									actionMsg = actionMsg + MessageFormat.format(" {0} = {1}", new Object[] { fieldName, valueNames });
									// Fields with values are joined by " and ". Bare field names
									// are joined by ",".
									if (f < fields.length() - 1) {
										actionMsg = actionMsg + " and ";
									}
								} else {
									if (fieldNames.has(fieldName)) {
										fieldName = fieldNames.get(fieldName).toString();
									}
									actionMsg = actionMsg + " " + fieldName;
									if (f < fields.length() - 1) {
										actionMsg = actionMsg + ",";
									}
								}
							}
							if (node.get("ACTIONTYPE").toString().equals("execute_script_action")) {
								// This action type takes its code from the rule's own jsCode, so
								// the rule must carry that key.
								actionMsg = actionMsg + ": " + ruleObject.get("jsCode").toString().replaceAll("\n", " ");
							}
							if (a < actions.length() - 1) {
								actionMsg = actionMsg + "\nand ";
							}
						}
					}
					msg = msg + MessageFormat.format("Actions: {0}", new Object[] { actionMsg }) + "\n\n";
				}
			}
			if (message != null) {
				msg = msg + MessageFormat.format("Result: {0}", new Object[] { message });
			}
			// The system log is written before the history. A failure in history still leaves the
			// system log entry.
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, msg, cause, type, action);
			populateHistory(new JSONObject().put("module", module).put("templateId", templateId).put("action", action)
					.put("ruleObject", ruleObject).put("ruleName", ruleName));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in adding system error log of Field & Form Rules for template Id ::" + templateId + " of module :: " + module, e);
		}
	}

	private void populateHistory(JSONObject data) throws Exception {

		JSONObject ruleObject = data.optJSONObject("ruleObject");
		int action = data.getInt("action");
		String submodule = "";
		Long templateId = data.optLong("templateId");
		String module = data.optString("module");

		// Template id 0 is looked up as "-1", the same key the global rules use.
		JSONObject itrRules = getRulesObject(module, (templateId == 0) ? "-1" : templateId.toString(), "", "");
		Iterator<String> keys = itrRules.keys();
		JSONObject rules = new JSONObject();
		// Flattens every rule list into one map keyed by RULEID, so ids from any event can be
		// found. A later duplicate RULEID replaces an earlier one.
		while (keys.hasNext()) {
			String key = keys.next();
			JSONArray ruleList = itrRules.optJSONArray(key);
			for (int i = 0; i < ruleList.length(); i++) {
				rules.put(ruleList.getJSONObject(i).get("RULEID").toString(), ruleList.getJSONObject(i));
			}

		}

		if (ruleObject != null) {
			String ruleId = ruleObject.optString("RULEID");
			ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList();
			JSONArray actionMap = new JSONArray();
			actionMap.put("add");
			actionMap.put("edit");
			actionMap.put("delete");
			Map paramap = new HashMap();
			paramap.put("module", "ffr");
			// action is 1-based: 1 gives "add", 2 gives "edit", 3 gives "delete"; any other value
			// makes getString throw, and the caller logs and swallows that exception.
			paramap.put("operation", actionMap.getString(action - 1));
			paramap.put("previousValue", "");
			// Template ids 0 and -1 both mean global rules, whose audit module name has no
			// template id part.
			if ((templateId == 0) || (templateId == -1)) {
				submodule = module + "_";
			} else {
				submodule = module + "_" + templateId + "_";
			}
			if (ruleObject.has("ruleIds")) {
				// "ruleIds" must hold a real String[] placed into the JSONObject, not a JSONArray,
				// or this cast throws. Each id must also be a key in rules, or getJSONObject
				// throws.
				String[] ruleIds = (String[]) ruleObject.get("ruleIds");
				for (int i = 0; i < ruleIds.length; i++) {
					// A fresh list per rule, so one rule's diffs are not sent again with the next
					// rule's audit entry.
					fieldDiffArrayList = new ArrayList();
					// paramap is reused across iterations, so moduleName, currentValue and
					// entityId are overwritten for every rule. For example, module "REQUEST",
					// template 5 and EVENTTYPE "onLoad" give "request_5_onload".
					paramap.put("moduleName", (submodule + rules.getJSONObject(ruleIds[i]).optString("EVENTTYPE")).toLowerCase());
					String ruleName = rules.getJSONObject(ruleIds[i]).optString("RULENAME");
					paramap.put("currentValue", ruleName);
					paramap.put("entityId", new Long(ruleIds[i]));
					// A delete records the name as the previous value with no current value. The
					// remove runs on each pass because the put above restores currentValue.
					if ("delete".equals(paramap.get("operation"))) {
						paramap.remove("currentValue");
						paramap.put("previousValue", ruleName);
					}
					if ("edit".equals(paramap.get("operation")) && ruleObject.has("enable")) {
						// The old value is taken as the opposite of the new flag, so enable=true
						// is recorded as false -> true.
						fieldDiffArrayList.add(new FieldDiff("is_enabled", !(ruleObject.getBoolean("enable")), ruleObject.getBoolean("enable")));
					}
					fieldDiffArrayList.add(new FieldDiff("name", null, ruleName));
					AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramap);
				}
			} else {
				submodule = submodule + rules.getJSONObject(ruleId).optString("EVENTTYPE");
				paramap.put("moduleName", submodule.toLowerCase());
				String ruleName = rules.getJSONObject(ruleId).optString("RULENAME");
				paramap.put("currentValue", ruleName);
				paramap.put("entityId", new Long(ruleId));
				fieldDiffArrayList.add(new FieldDiff("name", null, ruleName));
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramap);
			}
		}
	}

	private String getValueNames(String fieldName, JSONArray values) {
		String NOT_SPECIFIED = "Not Specified";
		// This raw text is also what gets returned when any lookup below throws part way through
		// the loop.
		String finalValues = values.toString();
		try {
			JSONArray valueNames = new JSONArray();
			for (int v = 0; v < values.length(); v++) {
				// Quotes are stripped because numeric ids may arrive quoted, and parseLong rejects
				// quotes.
				String value = values.get(v).toString().replaceAll("\"", "");
				if (fieldName.equals("MODE")) {
					Long.parseLong(value);
					String modeName = SDUtil.getModeName(Long.parseLong(value), NOT_SPECIFIED);
					valueNames.put(modeName);
				} else if ((value != "") && ((fieldName.equals("DUEBYDATE")) || (fieldName.equals("CREATEDDATE")))) {
					Date date = new Date(Long.parseLong(value));
					valueNames.put(date.toString());
				} else if (fieldName.equals("CATEGORY")) {
					String categoryName = SDUtil.getCategoryName(Long.parseLong(value), NOT_SPECIFIED);
					valueNames.put(categoryName);
				} else if (fieldName.equals("IMPACT")) {
					long impactId = Long.parseLong(value);
					if (impactId == 0L) {
						valueNames.put(NOT_SPECIFIED);
					} else {
						// The id is used both to fetch the definition map and as the key within
						// it. For an unknown id this can yield null.
						String impactName = (String) SDUtil.impactDefinition(impactId).get(impactId);
						valueNames.put(impactName);
					}
				} else if (fieldName.equals("ITEM")) {
					long itemId = Long.parseLong(value);
					if (itemId == 0L) {
						valueNames.put(NOT_SPECIFIED);
					} else {
						// Rendered as item>>subcategory>>category. The subcategory and category
						// parts become empty when not found.
						String itemName = SDUtil.getItemName(itemId, value);
						Long subCategoryId = SDUtil.getSubCategoryId(itemId);
						String subCategoryName = SDUtil.getSubCategoryName(subCategoryId, "");
						Long categoryId = SDUtil.getCategoryId(subCategoryId);
						String categoryName = SDUtil.getCategoryName(categoryId, "");
						valueNames.put(MessageFormat.format("{0}>>{1}>>{2}", new Object[] { itemName, subCategoryName, categoryName }));
					}
				} else if (fieldName.equals("LEVEL")) {
					String levelName = SDUtil.getLevelName(Long.parseLong(value), NOT_SPECIFIED);
					valueNames.put(levelName);
				} else if (fieldName.equals("PRIORITY")) {
					String priorityName = SDUtil.getPriorityName(Long.parseLong(value), NOT_SPECIFIED);
					valueNames.put(priorityName);
				} else if (fieldName.equals("REQUESTTYPE")) {
					String requestTypeName = SDUtil.getRequestTypeName(Long.parseLong(value), NOT_SPECIFIED);
					valueNames.put(requestTypeName);
				} else if (fieldName.equals("SERVICECATEGORY")) {
					long sericeId = Long.parseLong(value);
					if (sericeId == 0L) {
						valueNames.put(NOT_SPECIFIED);
					} else {
						String sericeName = (String) SDUtil.serviceDefinition(sericeId).get(sericeId);
						valueNames.put(sericeName);
					}
				} else if (fieldName.equals("STATUS")) {
					String statusName = SDUtil.getStatusName(Long.parseLong(value), value);
					valueNames.put(statusName);
				} else if (fieldName.equals("SUBCATEGORY")) {
					Long subCategoryId = Long.parseLong(value);
					if (subCategoryId == 0L) {
						valueNames.put(NOT_SPECIFIED);
					} else {
						String subCategoryName = SDUtil.getSubCategoryName(subCategoryId, "");
						Long categoryId = SDUtil.getCategoryId(subCategoryId);
						String categoryName = SDUtil.getCategoryName(categoryId, "");
						valueNames.put(MessageFormat.format("{0}>>{1}", new Object[] { subCategoryName, categoryName }));
					}
				} else if (fieldName.equals("TECHNICIAN")) {
					String techName = SDUtil.getTechName(Long.parseLong(value), NOT_SPECIFIED);
					valueNames.put(techName);
				} else if (fieldName.equals("URGENCY")) {
					String urgencyName = SDUtil.getUrgencyName(Long.parseLong(value), NOT_SPECIFIED);
					valueNames.put(urgencyName);
				} else if (fieldName.equals("APPROVALSTATUS")) {
					ApprovalUtil.getInstance();
					String approvalStatus = ApprovalUtil.getApprStatusName(Long.parseLong(value), "-");
					valueNames.put(approvalStatus);
				}
			}
			if (valueNames.length() > 0) {
				// Example: ["Low","High"] becomes [Low, High]. The brackets stay and the quotes
				// go. If no value was mapped, the raw JSON text of values is returned instead.
				finalValues = valueNames.toString().replaceAll("\",\"", ", ").replaceAll("\"", "");
			}
		} catch (Exception e) {
			logger.log(java.util.logging.Level.INFO,
					"Exception in getNames & adding system error log of Field & Form Rules for template Id ::{0} of module :: {1}", values);
			logger.log(java.util.logging.Level.SEVERE, e.getMessage(), e);
		}
		return finalValues;
	}
}

/*
 * Tests the request-template helper through a started test context. Rows are seeded with
 * SDPTestContext.add and the template and question builders, and results are read back through the
 * helper or with raw SQL through value. The tests cover template lookup, the per-role form field
 * lists and their JSON, filling fields from live and archived requests, clearing fields a newly
 * chosen template lacks, template tasks and additional-field names. The form-rule features are
 * saving, reading in run order, copying, converting to global rules, deleting, page-script files
 * and audit logs. Names come from unique so rows from separate tests never match, while seeded
 * rows such as template 1 are shared.
 */
package com.adventnet.servicedesk.utils;

import static com.calvodex.servicedesk.server.SDPTestContext.add;
import static com.calvodex.servicedesk.server.SDPTestContext.request;
import static com.calvodex.servicedesk.server.SDPTestContext.unique;
import static com.calvodex.servicedesk.server.SDPTestContext.value;
import static com.calvodex.servicedesk.utils.CatalogTestRows.question;
import static com.calvodex.servicedesk.utils.CatalogTestRows.template;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.servicedesk.server.SDPTestContext;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The request-template helper, called as the request pages, the v3 API and the rule editor call it. */
class WOTemplateUtilTest {

    private static WOTemplateUtil util;

    @BeforeAll
    static void start() throws Exception {
        SDPTestContext.start();
        // One singleton is shared by every test, so each test sets up its own templates and rules.
        util = WOTemplateUtil.getInstance();
    }

    @Test
    void looksUpTemplatesByNameIdAndRequest() throws Exception {
        String name = unique("Printer Jam");
        Long id = template(name, false, null);
        // Looking up the upper-cased name still finds the id, so the name match ignores case.
        assertEquals(id, util.getTemplateId(name.toUpperCase()));
        assertEquals(name, util.getTemplateName(id));
        // The id is written as a JSON string, not a number.
        assertEquals("{\"name\":\"" + name + "\",\"id\":\"" + id + "\"}", util.getTemplateNameAsJSON(id).toString());
        assertEquals(1L, util.getDefaultTemplateID());
        // An unknown name gives null rather than an exception.
        assertNull(util.getTemplateId("no such template"));
        Long wo = add("WorkOrder", "TITLE", "Jam", "TEMPLATEID", id).getLong("WORKORDERID");
        // The work order id is passed as text.
        assertEquals(id, util.getTemplateForWorkOrder(wo.toString()));

        // Seeded template 2 has parent service 801.
        assertEquals(801L, util.getParentService(2L));
        assertTrue(util.isCatalogTemplate("New Hire Onboarding"));
        assertFalse(util.isTemplateDisabled(id));
        // A TemplateActions row named "Software Install" turns isSwInstallEnabled on; with no
        // script action row, isRunScriptEnabled stays false.
        add("TemplateActions", "TEMPLATEID", id, "ACTIONNAME", "Software Install");
        assertTrue(util.isSwInstallEnabled(id));
        assertFalse(util.isRunScriptEnabled(id));

        // A template both deleted and inactive, which counts as deleted and as disabled.
        Long gone = add("RequestTemplate_List", "TEMPLATENAME", unique("Old form"), "ISDELETED", true, "STATUS", "INACTIVE").getLong("TEMPLATEID");
        assertTrue(util.isTemplateDeleted(gone));
        assertTrue(util.isTemplateDisabled(gone));
        // With a null first argument, deleted templates are left out of the map.
        assertFalse(util.getTemplatesHash(null, false).containsKey(gone));
        assertTrue(util.getTemplatesHash(gone, false).containsKey(gone), "a request's own deleted template is still listed");
        assertEquals(id, util.getRequestTemplateId(name, null));
    }

    @Test
    void buildsATemplatesFormFieldsForTechniciansAndRequesters() throws Exception {
        // The technician add form of "Default Request", with no request and the other arguments
        // null.
        List<FieldDetail> fields = util.getWorkOrderFieldDetails(null, "Default Request", "Technician", null, "add", null);
        Map<String, FieldDetail> byName = fields.stream().collect(Collectors.toMap(FieldDetail::getName, f -> f));
        // Fields are ordered by position, and fields the form lacks carry -1, so they lead the
        // list.
        assertEquals(List.of("RESOLUTION", "REQUESTER_NAME", "udf_pick_3", "REQUESTERDETAILS", "STATUSID", "MODEID"), names(fields).subList(0, 6),
                "by position, those the form lacks (-1) first");
        assertEquals(1L, byName.get("STATUSID").getValue(), "the template's default status");
        assertEquals(2L, byName.get("PRIORITYID").getValue());
        // LEVELID is on the list but not viewable on this form.
        assertFalse(byName.get("LEVELID").getViewable());
        assertTrue(byName.get("TITLE").getEditable());
        // Pick-list values come with their ids: "Building B" maps to 2.
        assertEquals(List.of("Building A", "Building B"), byName.get("udf_pick_2").getAllowedValues());
        assertEquals(2L, byName.get("udf_pick_2").getListValues().get("Building B"));
        // Choices are sorted by name (High, Low, Medium, Urgent), not by id.
        assertEquals(List.of("High", "Low", "Medium", "Urgent"), choices(byName.get("PRIORITYID")));
        FieldDetail attachment = fields.get(fields.size() - 1);
        assertEquals("ATTACHMENT", attachment.getName());
        // ATTACHMENT is always appended last: the highest position is 23, so it takes the next
        // even slot, 24.
        assertEquals(24, attachment.getPosition(), "after udf_pick_2 at 23, rounded up to even");

        // The template id is given as text here, with the role as the second argument.
        List<String> requester = names(util.getTemplateFieldDetails("1", "Requester"));
        assertTrue(requester.containsAll(List.of("STATUSID", "TITLE", "udf_sline_1")));
        assertFalse(requester.contains("RESOLUTION"), "no form row, so not on the form");
        // Requester lists leave out fields requesters can't view.
        assertFalse(names(util.getRequesterTemplateFields(null, "1")).contains("LEVELID"), "not viewable by requesters");
    }

    @Test
    void fillsTheFieldsWithARequestsStoredValuesLiveOrArchived() throws Exception {
        // CREATEDTIME is epoch milliseconds, and it is read back as the text "1700000000000".
        Long wo = add("WorkOrder", "TITLE", "Screen flickers", "TEMPLATEID", 1L, "REQUESTERID", 2L, "CREATEDTIME", 1700000000000L).getLong("WORKORDERID");
        // Status and priority are kept apart from the request row, in WorkOrderStates.
        add("WorkOrderStates", "WORKORDERID", wo, "STATUSID", 1L, "PRIORITYID", 3L);
        // Column UDF_CHAR1 appears as field udf_sline_1.
        add("WorkOrder_Fields", "WORKORDERID", wo, "UDF_CHAR1", "TAG-9");
        Map<String, FieldDetail> live = byName(util.getWOFieldDetails(null, wo.toString(), "edit"));
        assertEquals(3L, live.get("PRIORITYID").getValue());
        assertEquals("Screen flickers", live.get("TITLE").getValue());
        assertEquals("TAG-9", live.get("udf_sline_1").getValue());
        assertEquals("1700000000000", live.get("CREATEDDATE").getValue(), "times as text");
        // Only an open request offers Cancelled, and only to a user allowed to cancel.
        assertTrue(choices(live.get("STATUSID")).contains("Cancelled"), "an open request may be cancelled by one who may cancel");
        WorkOrderForm form = new WorkOrderForm();
        // Copies the field values onto a Struts-style form bean; a raw list is passed.
        util.setWorkorderFormValues(form, new ArrayList(live.values()));
        assertEquals("Screen flickers", form.getTitle());

        // Archived ids start at 2,000,000,000 plus up to 999,999,999 taken from the clock, so each
        // run gets a fresh id apart from live work orders.
        Long archived = 2_000_000_000L + System.nanoTime() % 1_000_000_000L;
        // Archived rows keep names instead of ids. TIMESPENTONREQ of 5,400,000 ms is 90 minutes,
        // shown as "1 hrs 30 min", and COMPLETEDTIME 0 means the field is left out.
        add("Arc_WorkOrder", "WORKORDERID", archived, "TITLE", "Old printer", "TEMPLATEID", 1L, "STATUSNAME", "Closed", "PRIORITYNAME", "High",
                "TIMESPENTONREQ", 5400000L, "COMPLETEDTIME", 0L);
        add("Arc_WorkOrder_Fields", "WORKORDERID", archived, "UDF_CHAR1", "TAG-1");
        // The archived asset's name becomes the CIID value.
        add("Arc_WorkOrderToAsset", "WORKORDERID", archived, "RESOURCEID", 7L, "RESOURCENAME", "PC-7");
        // The trailing true makes the lookup read the Arc_ tables.
        Map<String, FieldDetail> view = byName(util.getWOFieldDetails(null, archived.toString(), "view", true));
        assertEquals("High", view.get("PRIORITYID").getDisplayValue());
        assertEquals("TAG-1", view.get("udf_sline_1").getValue());
        assertEquals("PC-7", view.get("CIID").getValue());
        assertEquals("1 hrs 30 min", view.get("TIMESPENTONREQ").getDisplayValue());
        assertFalse(view.containsKey("TITLE"), "the view shows the subject apart");
        assertFalse(view.containsKey("COMPLETEDTIME"), "never completed");
    }

    @Test
    void clearsTheFieldsANewlyChosenTemplateLacks() throws Exception {
        // Wide has category, priority and udf_sline_1 on its form, while narrow has only priority.
        Long wide = template(unique("Wide"), false, null, "category", 1, 1, "priority", 2, 2, "udf_sline_1", 3, 3);
        Long narrow = template(unique("Narrow"), false, null, "priority", 1, 1);
        // Returns the fields of the first template missing from the second; their order isn't
        // fixed, so the check sorts them.
        List<String> removed = util.getRemovedTemplateFields(wide, narrow);
        assertEquals(List.of("category", "udf_sline_1"), removed.stream().sorted().collect(Collectors.toList()));
        // The column name UDF_CHAR1 is matched to udf_sline_1 on the template's form.
        assertTrue(util.templateColRenderable(wide.toString(), "UDF_CHAR1", "Technician"));
        assertFalse(util.templateColRenderable(narrow.toString(), "UDF_CHAR1", "Technician"));
        assertTrue(util.templateColRenderable(narrow.toString(), "PRIORITYID", "Technician"));

        Long[] moved = new Long[3];
        for (int i = 0; i < moved.length; i++) {
            moved[i] = add("WorkOrder", "TITLE", "Moved " + i, "TEMPLATEID", narrow).getLong("WORKORDERID");
            add("WorkOrderStates", "WORKORDERID", moved[i], "CATEGORYID", 9L, "PRIORITYID", 3L);
            // UDF_CHAR2 is udf_pick_2, which is not in the removed list, so its value must
            // survive.
            add("WorkOrder_Fields", "WORKORDERID", moved[i], "UDF_CHAR1", "TAG", "UDF_CHAR2", "Building A");
        }
        Long untouched = add("WorkOrder", "TITLE", "Stays", "TEMPLATEID", wide).getLong("WORKORDERID");
        add("WorkOrderStates", "WORKORDERID", untouched, "CATEGORYID", 9L);
        // Clears the removed fields on every request using narrow; the request on wide keeps
        // CATEGORYID 9.
        util.batchResetRemovedFields(narrow.toString(), new ArrayList(removed));
        for (Long id : moved) {
            // COALESCE prints "null", so the cleared column and the kept one are checked in one
            // string: "null/3".
            assertEquals("null/3", value("SELECT COALESCE(CAST(CATEGORYID AS VARCHAR), 'null') || '/' || PRIORITYID FROM WorkOrderStates WHERE WORKORDERID = ?", id));
            assertEquals("null/Building A", value("SELECT COALESCE(UDF_CHAR1, 'null') || '/' || UDF_CHAR2 FROM WorkOrder_Fields WHERE WORKORDERID = ?", id));
        }
        assertEquals(9L, value("SELECT CATEGORYID FROM WorkOrderStates WHERE WORKORDERID = ?", untouched));
    }

    @Test
    void listsATemplatesTasksOnTheRequest() throws Exception {
        Long templateId = template(unique("Laptop setup"), false, null);
        // A task belongs to a template through REQUESTTEMPLATEID; the generated TEMPLATEID is the
        // task's own id.
        Long image = add("TaskTemplateDetails", "TITLE", "Image the disk", "REQUESTTEMPLATEID", templateId).getLong("TEMPLATEID");
        Long ship = add("TaskTemplateDetails", "TITLE", "Ship it", "REQUESTTEMPLATEID", templateId).getLong("TEMPLATEID");
        Long wo = add("WorkOrder", "TITLE", "New laptop", "TEMPLATEID", templateId).getLong("WORKORDERID");
        // Marks "Ship it" as already added to this request.
        add("WO_Template_Tasks", "WORKORDERID", wo, "WO_TEMPLATEID", templateId, "TEMPLATE_TASKID", ship);
        Map<String, Object> attributes = new HashMap<>();
        // The request helper records setAttribute calls in the given map.
        util.setTemplateTasks(templateId.toString(), true, wo.toString(), request(Map.of(), attributes));
        assertEquals("true", attributes.get("TemplateTasksPresent"));
        assertEquals(templateId.toString(), attributes.get("tasksForTemplate"));
        // Each entry is id, title and "true" or "false" for whether the request has that task, so
        // image is "false" and ship is "true".
        assertEquals(List.of(List.of(image, "Image the disk", "false"), List.of(ship, "Ship it", "true")), attributes.get("TaskList"));
        assertEquals("true", attributes.get("ShowTemplateTasks"));
        // Maps each task id, as text, to its title.
        assertEquals(Map.of(image.toString(), "Image the disk", ship.toString(), "Ship it"), util.getTemplateTaskJSON(templateId).toMap());

        attributes.clear();
        util.setTemplateTasks("1", true, null, request(Map.of(), attributes));
        // Template 1 has no tasks, so no attribute is set at all.
        assertTrue(attributes.isEmpty(), "a template without tasks sets nothing");
    }

    @Test
    void givesATemplatesFormAsJson() throws Exception {
        // Fields are keyed by their API names (status, mode, level, udf_sline_1) rather than
        // column names.
        JSONObject technician = util.getTemplateFieldsJSON(1L, "edit", "Technician");
        assertEquals(true, technician.getJSONObject("status").get("is_mandatory"));
        assertEquals(0, technician.getJSONObject("status").get("position"), "INDEX_TECH 2, the first even slot");
        assertEquals(1, technician.getJSONObject("mode").get("position"), "INDEX_TECH 3, the first odd slot");
        // Level, the next field in INDEX_TECH order, takes slot 2.
        assertEquals(2, technician.getJSONObject("level").get("position"));
        // Description has no position on the grid.
        assertFalse(technician.getJSONObject("description").has("position"));
        assertEquals("single_line", technician.getJSONObject("udf_sline_1").get("display_type"));
        assertTrue(technician.has("sla") && technician.has("closure_code"), "technicians' extra fields");

        // Another overload, with a second id before the operation.
        JSONObject requester = util.getTemplateFieldsJSON(1L, 2L, "add", "Requester");
        assertFalse(requester.has("status"), "not on the requester form");
        assertEquals(0, requester.getJSONObject("category").get("position"));
        assertEquals(1, requester.getJSONObject("subcategory").get("position"));
        assertEquals("Category", requester.getJSONObject("category").get("label"), "labels in the user's language");
        assertFalse(requester.has("sla"));

        assertTrue(util.getTemplateFieldsJSON(2L, "edit", "Technician").has("udf_pick_3"), "the service template's resource question");
        // An ISDELETED mapping of resource 1 to template 2, at order and column -1, marks that
        // resource section as removed.
        add("ResourceTemplateMapping", "RESOURCEID", 1L, "TEMPLATEID", 2L, "RESOURCE_ORDER", -1, "RESOURCE_COLUMN", -1, "ISDELETED", true);
        assertFalse(util.getTemplateFieldsJSONForOperation(2L, true, "edit", "Technician").has("udf_pick_3"), "its section was removed");
        // Removes every ISDELETED mapping row so no other test sees it.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ResourceTemplateMapping", "ISDELETED"), Boolean.TRUE, QueryConstants.EQUAL));
    }

    @Test
    void namesAdditionalFieldsAndClearsTheFormsOfRemovedOnes() throws Exception {
        // The prefix comes from the field type: Numeric gives udf_long_, Radio gives udf_pick_,
        // and a Select resource question gives qstn_select_, each followed by the id.
        assertEquals("udf_long_301", util.getDynamicFieldName("Numeric", 301L));
        assertEquals("udf_pick_12", util.getDynamicFieldName("Radio", 12L));
        assertEquals("qstn_select_12", util.getResourceQuestionKey("Select", 12L));
        // Seed data: WorkOrder_Fields.UDF_CHAR2 is alias 2, labelled "Location".
        assertEquals(2L, util.getColumnAliasId("WorkOrder_Fields", "UDF_CHAR2"));
        assertEquals("udf_pick_2", util.getDynamicFieldNameFromColumnAliasName("UDF_CHAR2", "WorkOrder_Fields"));
        assertEquals("WorkOrder_Fields.UDF_CHAR2", util.getColumnNameForColumnAliasId(2L));
        assertEquals("Location", util.getDisplayNameForUdfName("udf_pick_2"));
        // An unknown udf name is returned as it was given.
        assertEquals("udf_nothing", util.getDisplayNameForUdfName("udf_nothing"));

        // A new alias on UDF_CHAR4, whose field name is udf_sline_<alias id>.
        Long alias = add("ColumnAliases", "TABLENAME", "WorkOrder_Fields", "COLUMNNAME", "UDF_CHAR4", "ALIASNAME", "Seat", "FIELD_TYPE", "Single Line")
                .getLong("COLUMNALIASESID");
        template(unique("Desk move"), false, null, "udf_sline_" + alias, 4, 4, "title", 1, 1);
        // Given alias ids with their field types, removes that field from every template's
        // Form_Customizer rows and keeps other fields such as title.
        util.deleteTemplateInfoForRemovedUDFFromAllTemplates(new ArrayList(List.of(alias)), new ArrayList(List.of("Single Line")));
        assertEquals(0L, value("SELECT COUNT(*) FROM Form_Customizer WHERE FIELD_NAME = ?", "udf_sline_" + alias));
        // Form rows are named "WorkOrder_" followed by the template name.
        assertEquals(1L, value("SELECT COUNT(*) FROM Form_Customizer WHERE FIELD_NAME = 'title' AND FORM_NAME LIKE 'WorkOrder_Desk move%'"));
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), alias, QueryConstants.EQUAL));
    }

    @Test
    void savesUpdatesAndSwitchesRules() throws Exception {
        Long templateId = template(unique("Rules form"), false, null, "priority", 1, 1, "title", 2, 2);
        String name = unique("High priority needs a subject");
        // A new field-change rule of type 1, fired by PRIORITY.
        Long id = save(rule(name, "onfield_change", "PRIORITY", 1, "technician", "new", templateId), templateId);
        // The rule row holds type 1, and its event row holds onfield_change.
        assertEquals(name + "/1/onfield_change", value("SELECT r.RULENAME || '/' || r.RULETYPE || '/' || e.RULETYPE FROM RuleData r "
                + "JOIN RuleEventTypes e ON e.RULETYPEID = r.RULETYPEID WHERE r.RULEID = ?", id));
        // The criterion is stored as field, condition string and value: "PRIORITY is 3".
        assertEquals("PRIORITY is 3", value("SELECT f.FIELDNAME || ' ' || c.CONDITION_STRING || ' ' || v.FIELDVALUE FROM RuleCriteriaMap c "
                + "JOIN RuleFormField f ON f.FIELDID = c.FIELDID JOIN RuleCriteriaFieldValues v ON v.RULECRITERIAID = c.RULECRITERIAID WHERE c.RULEID = ?", id));
        assertEquals(templateId, value("SELECT TEMPLATEID FROM RuleTemplatesMap WHERE RULEID = ?", id));
        assertTrue(util.IsRuleExistWithSameName(templateId, "INCIDENT", name, null, null));
        // The rule id in the last argument is left out of the name check, so a rule doesn't clash
        // with itself.
        assertFalse(util.IsRuleExistWithSameName(templateId, "INCIDENT", name, null, id.toString()), "the rule itself");
        // A taken name gets " (1)" added.
        assertEquals(name + " (1)", util.getSuccessiveName(templateId, "INCIDENT", name, null, null));

        // The edit changes the event to onform_load with no trigger field, for all users and every
        // operation.
        JSONObject edited = rule(name + " v2", "onform_load", null, 1, "all_users", "all", templateId);
        // A second action, so the edited rule has two: mandate and set field.
        edited.getJSONArray("ACTIONS").put(new JSONObject().put("ACTIONTYPE", "set_field_action").put("FIELDS", new JSONArray()
                .put(new JSONObject().put("FIELDID", "IMPACTDETAILS").put("LISTENER", "change").put("VALUES", new JSONArray().put("Printer down")))));
        // Passing the rule id updates that rule in place, returns the same id and stores the
        // script.
        assertEquals(id, util.saveRuleData(edited, templateId.toString(), "INCIDENT", "console.log(1)", id.toString()));
        // FIELDID IS NULL because a form-load rule has no trigger field.
        assertEquals(name + " v2/all_users/console.log(1)", value("SELECT RULENAME || '/' || USERTYPE || '/' || JSCODE FROM RuleData WHERE RULEID = ? AND FIELDID IS NULL", id));
        assertEquals(2L, value("SELECT COUNT(*) FROM RuleActionsMap WHERE RULEID = ?", id));
        // The set-field values are stored as JSON array text.
        assertEquals("[\"Printer down\"]", value("SELECT CAST(f.FIELDVALUE AS VARCHAR) FROM RuleActionsMap a JOIN RuleActionFieldsMap f ON f.RULEACTIONID = a.RULEACTIONID "
                + "WHERE a.RULEID = ? AND a.RULEACTIONTYPEID = 10", id));

        // The false flag disables every rule id listed.
        util.changeStatusRulesArray(new String[] {id.toString()}, false);
        assertEquals(false, value("SELECT ISENABLED FROM RuleData WHERE RULEID = ?", id));
        // Replaces the rule's JSCODE and returns true.
        assertTrue(util.updateRuleScript(id, "alert(1)"));
        assertEquals("alert(1)", value("SELECT CAST(JSCODE AS VARCHAR) FROM RuleData WHERE RULEID = ?", id));
    }

    @Test
    void dropsRulesWhoseFieldsOrTemplatesGoAndMakesRulesGlobal() throws Exception {
        Long templateId = template(unique("Shrinking form"), false, null, "priority", 1, 1, "title", 2, 2);
        Long other = template(unique("Other form"), false, null, "priority", 1, 1, "title", 2, 2);
        Long onPriority = save(rule(unique("On priority"), "onfield_change", "PRIORITY", 1, "technician", "new", templateId), templateId);
        String loadName = unique("On load");
        Long onLoad = save(rule(loadName, "onform_load", null, 1, "technician", "new", templateId), templateId);
        // With PRIORITY removed from the form, the rule fired by PRIORITY is deleted, while the
        // load rule only loses its PRIORITY criterion because it still has its mandate action.
        util.deleteRuleDetailsForRemovedField(templateId.toString(), "INCIDENT", new ArrayList(List.of("PRIORITY")), false);
        assertEquals(0L, value("SELECT COUNT(*) FROM RuleData WHERE RULEID = ?", onPriority), "its trigger field is gone");
        assertEquals(1L, value("SELECT COUNT(*) FROM RuleData WHERE RULEID = ?", onLoad), "it still has an action");
        assertEquals(0L, value("SELECT COUNT(*) FROM RuleCriteriaMap WHERE RULEID = ?", onLoad));

        // Converts the listed rules to type "2", moving them from the source template to the
        // target templates, and returns a message naming each converted rule.
        JSONObject converted = util.changeRuleType(new String[] {other.toString()}, "INCIDENT", new String[] {onLoad.toString()}, "2", templateId.toString());
        assertEquals("Converted to a global rule<br> - " + loadName, converted.get("message"));
        // The load rule is now type 2 and mapped to the other template.
        assertEquals("2/" + other, value("SELECT r.RULETYPE || '/' || m.TEMPLATEID FROM RuleData r JOIN RuleTemplatesMap m ON m.RULEID = r.RULEID WHERE r.RULEID = ?", onLoad));

        Long own = save(rule(unique("Own"), "onform_submit", null, 1, "technician", "new", templateId), templateId);
        // Deletes the template's own rules; the converted rule, now on the other template,
        // survives.
        util.deleteTemplateRules(templateId.toString(), "INCIDENT");
        assertEquals(0L, value("SELECT COUNT(*) FROM RuleData WHERE RULEID = ?", own));
        assertEquals(1L, value("SELECT COUNT(*) FROM RuleData WHERE RULEID = ?", onLoad), "a global rule of another template stays");
    }

    @Test
    void readsATemplatesRulesByEventInRunOrder() throws Exception {
        Long templateId = template(unique("Read form"), false, null, "priority", 1, 1, "title", 2, 2);
        // The four rules cover rule types 1, 2 and 3 with different users and operations, and one
        // of them is disabled below.
        Long own = save(rule("Own", "onform_load", null, 1, "technician", "new", templateId), templateId);
        save(rule("Linked", "onform_load", null, 2, "all_users", "all", templateId), templateId);
        Long everywhere = save(rule("Everywhere", "onform_load", null, 3, "technician", "all", templateId), templateId);
        Long off = save(rule("Off", "onform_submit", null, 1, "technician", "new", templateId), templateId);
        util.changeStatusRulesArray(new String[] {off.toString()}, false);
        try {
            // getRulesObject groups rules by event, including empty groups such as onfield_change.
            JSONObject rules = util.getRulesObject("INCIDENT", templateId.toString(), "get_rules", "all");
            // Within an event, rules run by type from highest to lowest: 3, 2, 1.
            assertEquals(List.of("Everywhere", "Linked", "Own"), ruleNames(rules.getJSONArray("onform_load")), "rule types 3, 2, 1");
            assertEquals(0, rules.getJSONArray("onfield_change").length());
            JSONObject ownRule = rules.getJSONArray("onform_load").getJSONObject(2);
            assertEquals(own.longValue(), ownRule.getLong("RULEID"));
            // Criterion values come back as a JSON array of strings.
            assertEquals("PRIORITY is [\"3\"]", crit(ownRule.getJSONArray("CRITERIAS").getJSONObject(0)));
            assertEquals("mandate_action SUBJECT", ownRule.getJSONArray("ACTIONS").getJSONObject(0).get("ACTIONTYPE") + " "
                    + ownRule.getJSONArray("ACTIONS").getJSONObject(0).getJSONArray("FIELDS").getJSONObject(0).get("FIELDID"));
            assertEquals(List.of(templateId.toString()), rules.getJSONArray("onform_load").getJSONObject(1).getJSONArray("TEMPLATEIDS").toList());

            // The technician "new" form gets all three load rules; disabled rules are left out
            // entirely.
            JSONObject run = util.getTemplateRules(templateId, "INCIDENT", "technician", "new", "all");
            assertEquals(List.of("Everywhere", "Linked", "Own"), ruleNames(run.getJSONArray("onform_load")));
            assertFalse(run.has("onform_submit"), "disabled");
            // A requester editing gets only the rule for all users and all operations.
            assertEquals(List.of("Linked"), ruleNames(util.getTemplateRules(templateId, "INCIDENT", "requester", "edit", "all").getJSONArray("onform_load")));
            // Counts cover enabled rules only: three load rules, and zero for submit because the
            // submit rule is disabled.
            assertEquals(Map.of("total_count", 3, "on_form_load", 3, "on_form_change", 0, "on_form_submit", 0), util.getNoOfTemplateRules(templateId, "INCIDENT").toMap());
            assertEquals("onform_load", util.getValidEventType(templateId, "INCIDENT"));
        } finally {
            // Runs even when an assertion fails, so the type 3 rule is always deleted.
            util.deleteRowsFromTableWithRowIds("RuleData", "RULEID", new ArrayList(List.of(everywhere)));
        }
    }

    @Test
    void copiesRulesToATemplateThatHasTheirFields() throws Exception {
        String fromName = unique("Copy from");
        Long from = template(fromName, false, null, "priority", 1, 1, "title", 2, 2, "category", 3, 3);
        Long to = template(unique("Copy to"), false, null, "priority", 1, 1, "title", 2, 2);
        // Fired by PRIORITY, which the target also has.
        save(rule("Subject when urgent", "onfield_change", "PRIORITY", 1, "technician", "new", from), from);
        // Fired by CATEGORY, which the target lacks.
        save(rule("On category", "onfield_change", "CATEGORY", 1, "technician", "new", from), from);
        Long linked = save(rule(unique("Linked"), "onform_load", null, 2, "technician", "new", from), from);

        // Returns one success or failure entry per type 1 rule, in order, and names the missing
        // field on failure.
        JSONArray result = util.CopyAllRulesToTemplates(from, to, "INCIDENT");
        assertEquals(List.of(Map.of("type", "success", "message", "Rule Subject when urgent copied successfully."),
                Map.of("type", "failure", "message", "Rule On category could not be copied, as field Category is missing in the template.")), result.toList());
        // The copied rule is mapped to the target and keeps PRIORITY as its trigger.
        assertEquals("Subject when urgent/PRIORITY", value("SELECT r.RULENAME || '/' || f.FIELDNAME FROM RuleData r JOIN RuleTemplatesMap m ON m.RULEID = r.RULEID "
                + "JOIN RuleFormField f ON f.FIELDID = r.FIELDID WHERE m.TEMPLATEID = ? AND r.RULETYPE = 1", to));
        assertEquals(1L, value("SELECT COUNT(*) FROM RuleActionsMap a JOIN RuleTemplatesMap m ON m.RULEID = a.RULEID JOIN RuleData r ON r.RULEID = a.RULEID "
                + "WHERE m.TEMPLATEID = ? AND r.RULETYPE = 1", to));
        // The type 2 rule is linked to the target rather than copied.
        assertEquals(1L, value("SELECT COUNT(*) FROM RuleTemplatesMap WHERE RULEID = ? AND TEMPLATEID = ?", linked, to), "the global rule is linked");
        // The copy is logged in ErrorLog with a cause naming the source template.
        assertEquals(1L, value("SELECT COUNT(*) FROM ErrorLog WHERE PROBABLECAUSE = ?", "Rule copied from template: " + fromName));
    }

    @Test
    void describesWhatTheRuleEditorOffers() throws Exception {
        Long templateId = template(unique("Editor form"), false, null, "priority", 1, 1, "title", 2, 2);
        JSONObject details = util.getRuleDetailsJSON("INCIDENT", templateId);
        List<Object> actions = new ArrayList<>();
        details.getJSONObject("actionData").getJSONObject("columnData").getJSONArray("dataList").forEach(a -> actions.add(((JSONObject) a).get("VALUE")));
        // The editor offers these actions, in this order.
        assertEquals(List.of("enable_action", "disable_action", "show_action", "hide_action", "mandate_action", "non_mandate_action", "add_options_action",
                "remove_options_action", "set_field_action", "clear_field_action", "set_task_action", "unset_task_action", "show_task_action",
                "hide_task_action", "execute_script_action"), actions);
        assertEquals(true, details.get("showToRequester"));
        // For CHANGE, column WFSTAGEID is offered as the field STAGE.
        assertEquals("STAGE", util.getFieldMapForModule("CHANGE").get("WFSTAGEID"));

        JSONObject fields = util.getFieldJSON("INCIDENT", templateId, null);
        // Priority ids map to names, with "0" added for Not Specified.
        assertEquals(Map.of("1", "Low", "2", "Medium", "3", "High", "4", "Urgent", "0", "Not Specified"),
                fields.getJSONObject("FIELDOBJECT").getJSONObject("PRIORITY").getJSONObject("AllowedValues").toMap());
        assertEquals("text", fields.getJSONObject("FIELDOBJECT").getJSONObject("SUBJECT").get("TYPE"));
        // Fields missing from the template's form are not offered.
        assertFalse(fields.getJSONObject("FIELDOBJECT").has("CATEGORY"), "not on the form");
        assertTrue(fields.getJSONObject("LOGINDETAILS").getJSONObject("ROLES").getJSONObject("AllowedValues").has("SDAdmin"));
        assertTrue(fields.getJSONObject("REQUESTERDETAILS").has("REQUESTER.JOBTITLE"));
        assertEquals("administrator", util.getApproverAllowedValues().getJSONObject("allowedValues").getJSONObject("2").get("name"));
        assertTrue(util.getAllTemplatesOfModule("INCIDENT", templateId.toString()).getJSONObject(0).getJSONArray("TEMPLATES").toList().stream()
                .anyMatch(t -> templateId.equals(((Map) t).get("VALUE"))));

        // The question is an alias on UDF_CHAR4, so its key is udf_sline_<question id>.
        Long question = question("Monitor size", "Single Line", "UDF_CHAR4");
        Long monitor = add("CatalogResource", "TITLE", "Monitor").getLong("UID");
        add("ResourceTemplateMapping", "RESOURCEID", monitor, "TEMPLATEID", templateId, "RESOURCE_ORDER", 1, "RESOURCE_COLUMN", 1);
        add("Resource_Question", "CatResID", monitor, "QUESTIONID", question, "QUESTION_ORDER", 1, "QUESTION_COLUMN", 1);
        JSONObject resource = util.getTemplateResourcesJSON(templateId).getJSONObject("udf_sline_" + question);
        // A resource question reports its title, type "text", the resource title as category, and
        // "RES_" plus the resource uid.
        assertEquals(List.of("Monitor size", "text", "Monitor", "RES_" + monitor), List.of(resource.get("TITLE"), resource.get("TYPE"), resource.get("CATEGORY"),
                resource.get("ResourceID")));
        // Deletes the question's alias so later tests don't see it.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), question, QueryConstants.EQUAL));
    }

    @Test
    void writesThePageScriptFilesOfEnabledScriptRules() throws Exception {
        // Script files are written to ../custom/scripts, so the folder must exist first.
        File scripts = new File("../custom/scripts");
        scripts.mkdirs();
        // A page-script rule for the request details page (rdp_page) on template -1 with one
        // script action.
        JSONObject script = new JSONObject().put("RULENAME", unique("Banner")).put("RuleEvent", "onform_load").put("ISENABLED", true).put("USERTYPE", "all_users")
                .put("OPERATIONTYPE", "rdp_page").put("RULETYPE", 3).put("TEMPLATEIDS", new JSONArray().put(-1)).put("CRITERIAS", new JSONArray())
                .put("ACTIONS", new JSONArray().put(new JSONObject().put("ACTIONTYPE", "execute_script_action")));
        // Saving a PAGESCRIPT rule rewrites all three portal 1 script files, each one a "var
        // <page>=[...]" array of its enabled rules.
        Long id = util.saveRuleData(script, "-1", "PAGESCRIPT", "showBanner()", null);
        String details = Files.readString(new File(scripts, "ps_request_details_PORTALID_1.js").toPath());
        assertTrue(details.startsWith("var rdp_page=[{") && details.contains("\"JSCODE\":\"showBanner()\""), details);
        assertEquals("var rlv_page=[]", Files.readString(new File(scripts, "ps_request_listview_PORTALID_1.js").toPath()));
        assertEquals("var all_page=[]", Files.readString(new File(scripts, "CustomScripts_PORTALID_1.js").toPath()));
        // Saving also sets a pagescript timestamp in the global config.
        assertTrue(GlobalConfigUtil.getInstance().getGlobalConfigValue("timestamp", "pagescript") != null);

        util.changeStatusRulesArray(new String[] {id.toString()}, false);
        // Disabling the rule rewrites the details file as an empty array.
        assertEquals("var rdp_page=[]", Files.readString(new File(scripts, "ps_request_details_PORTALID_1.js").toPath()), "disabled scripts are left out");
    }

    @Test
    void logsAndAuditsRuleChanges() throws Exception {
        String templateName = unique("Audited form");
        Long templateId = template(templateName, false, null, "priority", 1, 1, "title", 2, 2);
        String name = unique("Audit me");
        Long id = save(rule(name, "onfield_change", "PRIORITY", 1, "technician", "new", templateId), templateId);
        // Each rule save writes an Info ErrorLog row whose message is built line by line:
        // template, rule, users, run mode, event, conditions, actions and result.
        String log = (String) value("SELECT CAST(MESSAGE AS VARCHAR) FROM ErrorLog WHERE SUBERRORMODULE = 'Request Template - FAFR' AND TYPE = 'Info' "
                + "AND ACTION = 'Add' AND MESSAGE LIKE ?", "%Rule Name: " + name + "%");
        assertTrue(log.startsWith("Template Name: " + templateName + "\n"), log);
        assertTrue(log.contains("Applies to: technician\nRule Execution: NEW\nEvent: onfield change, PRIORITY\n"), log);
        // Condition values are shown by name, so 3 appears as [High].
        assertTrue(log.contains("Conditions: AND Priority is [High] \n"), log);
        assertTrue(log.contains("Actions: mandate  Subject\n"), log);
        assertTrue(log.endsWith("Result: Rule is successfully created"), log);
        // The audit row is keyed by rule id; its module name joins the module, template id and
        // event.
        assertEquals("ffr/add/incident_" + templateId + "_onfield_change/" + name, value("SELECT MODULE || '/' || OPERATION || '/' || MODULENAME || '/' "
                + "|| CAST(CURRENTVALUE AS VARCHAR) FROM AdminAuditHistory WHERE ENTITYID = ?", id));

        util.changeStatusRulesArray(new String[] {id.toString()}, false);
        // Disabling adds an "edit" audit row with a JSON diff.
        JSONArray diff = new JSONArray((String) value("SELECT CAST(DIFF AS VARCHAR) FROM AdminAuditHistory WHERE ENTITYID = ? AND OPERATION = 'edit'", id));
        // Null entries are removed before comparing: is_enabled went from true to false, and name
        // appears only as the new value.
        assertEquals(List.of(Map.of("field", "is_enabled", "old", true, "new", false), Map.of("field", "name", "new", name)),
                diff.toList().stream().map(d -> ((Map<String, Object>) d).entrySet().stream().filter(e -> e.getValue() != null)
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))).collect(Collectors.toList()));
    }

    @Test
    void findsTheLifeCyclesRulesAndTimersThatUseAField() throws Exception {
        // The clock makes the field name unique, so rows from earlier runs never match.
        String field = "udf_sline_" + System.nanoTime();
        String quoted = "{\"fields\":[\"" + field + "\"]}";
        // An enabled life cycle asks for the field, and a disabled one asks for it too.
        Long mandatory = lifecycle(true, quoted, null);
        lifecycle(false, quoted, null);
        Long rule = add("WFRule", "NAME", "Notify", "RULE_TYPE", "business_rules", "MODULEID", 1L).getLong("RULEID");
        // A third life cycle asks for no fields but runs the rule before its transition.
        Long byRule = lifecycle(true, "[]", rule);
        // Without rule ids only the enabled one that names the field is found, mapped to its name
        // "Flow".
        assertEquals(Map.of(mandatory, "Flow"), util.getLifeCyclesHavingField(field, new ArrayList<>()));
        // Passing the rule's id also finds the life cycle that runs it.
        assertEquals(Set.of(mandatory, byRule), util.getLifeCyclesHavingField(field, new ArrayList<>(List.of(rule))).keySet());

        Long direct = add("WFRule", "NAME", "Direct", "RULE_TYPE", "business_rules", "MODULEID", 1L, "CRITERIAJSON", quoted).getLong("RULEID");
        // A sub rule whose criteria name the field is reported through the rule that calls it, not
        // by itself.
        Long sub = add("WFRule", "NAME", "Sub", "RULE_TYPE", "business_rules", "MODULEID", 1L, "IS_SUBRULE", true, "CRITERIAJSON", quoted).getLong("RULEID");
        Long caller = add("WFRule", "NAME", "Caller", "RULE_TYPE", "custom_triggers", "MODULEID", 1L).getLong("RULEID");
        Long action = add("WFAction", "NAME", "Run sub rule").getLong("ACTIONID");
        add("WFRule_Action_Map", "RULEID", caller, "ACTIONID", action);
        add("WFActionSubRule", "ACTIONID", action, "SUBRULEID", sub);
        Long updater = add("WFRule", "NAME", "Updater", "RULE_TYPE", "custom_triggers", "MODULEID", 2L).getLong("RULEID");
        Long update = add("WFAction", "NAME", "Set field").getLong("ACTIONID");
        add("WFRule_Action_Map", "RULEID", updater, "ACTIONID", update);
        // A field update action naming the field makes the updater count.
        add("WFFieldUpdateAction", "ACTIONID", update, "FIELD_NAME", field);
        // Results are grouped by RULE_TYPE, then rule id to name; sub is absent and its caller
        // stands in for it.
        assertEquals(Map.of("business_rules", Map.of(direct, "Direct"), "custom_triggers", Map.of(caller, "Caller", updater, "Updater")),
                util.getRulesUsingThisField(field));

        // Escalate's start criteria name the field directly.
        Long timer = add("TimerAction", "NAME", "Escalate", "INIT_CRITERIA", quoted).getLong("TIMERID");
        add("TimerStages", "TIMERID", timer);
        Long ruleTimer = add("TimerAction", "NAME", "Remind", "INIT_CRITERIA", "{}").getLong("TIMERID");
        Long stage = add("TimerStages", "TIMERID", ruleTimer).getLong("ID");
        // Remind's stage runs during the rule, so it is found only when the rule id is passed.
        add("TimerStageDuringRuleMap", "STAGEID", stage, "RULEID", rule);
        assertEquals(Map.of(timer, "Escalate"), util.getTimerActionsHavingField(field, new ArrayList<>()));
        assertEquals(Map.of(timer, "Escalate", ruleTimer, "Remind"), util.getTimerActionsHavingField(field, new ArrayList<>(List.of(rule))));
    }

    @Test
    void unmapsTemplatesFromADeletedGroup() throws Exception {
        String gone = unique("Desk side");
        String kept = unique("Network");
        Long onlyGone = add("RequestTemplate_List", "TEMPLATENAME", unique("Desk move"), "HAS_GROUP", true).getLong("TEMPLATEID");
        Long both = add("RequestTemplate_List", "TEMPLATENAME", unique("Cabling"), "HAS_GROUP", true).getLong("TEMPLATEID");
        add("TemplateToGroupMapping", "TEMPLATEID", onlyGone, "QUEUENAME", gone);
        add("TemplateToGroupMapping", "TEMPLATEID", both, "QUEUENAME", gone);
        add("TemplateToGroupMapping", "TEMPLATEID", both, "QUEUENAME", kept);
        add("QueueDefinition", "QUEUENAME", kept);
        // The group still exists in QueueDefinition, so nothing is unmapped.
        util.deleteFromTemplateGroupMapping(kept);
        assertEquals(3L, value("SELECT COUNT(*) FROM TemplateToGroupMapping WHERE TEMPLATEID IN (?, ?)", onlyGone, both), "the group still exists");

        // Gone has no queue definition, so its mapping rows go.
        util.deleteFromTemplateGroupMapping(gone);
        assertEquals(0L, value("SELECT COUNT(*) FROM TemplateToGroupMapping WHERE QUEUENAME = ?", gone));
        // A template left with no group has HAS_GROUP cleared, while the one still mapped to kept
        // stays true.
        assertEquals(false, value("SELECT HAS_GROUP FROM RequestTemplate_List WHERE TEMPLATEID = ?", onlyGone));
        assertEquals(true, value("SELECT HAS_GROUP FROM RequestTemplate_List WHERE TEMPLATEID = ?", both));
    }

    /** A life cycle "Flow" with one transition, which asks for the given fields or runs the given rule. */
    private static Long lifecycle(boolean enabled, String mandatoryFields, Long rule) throws Exception {
        Long lifecycle = add("Lifecycle", "NAME", "Flow", "ISENABLED", enabled).getLong("LIFECYCLEID");
        // A transition from status 1 to 3, linked to the life cycle below.
        Long transition = add("Transition", "NAME", "Approve", "FROM_STATUSID", 1L, "TO_STATUSID", 3L).getLong("TRANSITIONID");
        add("Lifecycle_Transition_Map", "LIFECYCLEID", lifecycle, "TRANSITIONID", transition);
        // MANDATORY_FIELDS holds JSON text such as {"fields":[...]}.
        add("Transition_Mandatefields", "TRANSITIONID", transition, "MANDATORY_FIELDS", mandatoryFields);
        if (rule != null) {
            add("Transition_PreRule", "TRANSITIONID", transition, "RULEID", rule);
        }
        return lifecycle;
    }

    private static Long save(JSONObject rule, Long templateId) {
        // Saves an INCIDENT rule with no script and no rule id, so a new rule is created.
        return util.saveRuleData(rule, templateId.toString(), "INCIDENT", null, null);
    }

    /** A rule on the template: if PRIORITY is 3, the subject is mandatory. */
    private static JSONObject rule(String name, String event, String trigger, int type, String userType, String operation, Long templateId) {
        // The criterion is PRIORITY is "3", and the action mandates SUBJECT.
        JSONObject rule = new JSONObject().put("RULENAME", name).put("RuleEvent", event).put("ISENABLED", true).put("USERTYPE", userType)
                .put("OPERATIONTYPE", operation).put("RULETYPE", type).put("TEMPLATEIDS", new JSONArray().put(templateId))
                .put("CRITERIAS", new JSONArray().put(new JSONObject().put("FIELDID", "PRIORITY").put("LISTENER", "change").put("OPERATOR", "AND")
                        .put("CONDITION", "is").put("VALUES", new JSONArray().put("3"))))
                .put("ACTIONS", new JSONArray().put(new JSONObject().put("ACTIONTYPE", "mandate_action")
                        .put("FIELDS", new JSONArray().put(new JSONObject().put("FIELDID", "SUBJECT").put("LISTENER", "change")))));
        // Only a field-change rule gets a trigger FIELDID and listener.
        return trigger == null ? rule : rule.put("FIELDID", trigger).put("LISTENER", "change");
    }

    private static List<Object> ruleNames(JSONArray rules) {
        List<Object> names = new ArrayList<>();
        // Keeps the array's order, which the run-order checks rely on.
        rules.forEach(rule -> names.add(((JSONObject) rule).get("RULENAME")));
        return names;
    }

    private static String crit(JSONObject criteria) {
        // Gives text such as PRIORITY is ["3"].
        return criteria.get("FIELDID") + " " + criteria.get("CONDITION") + " " + criteria.get("VALUES");
    }

    private static Map<String, FieldDetail> byName(List fields) {
        // If two fields share a name, the first one is kept.
        return ((List<FieldDetail>) fields).stream().collect(Collectors.toMap(FieldDetail::getName, f -> f, (a, b) -> a));
    }

    private static List<String> names(List fields) {
        return ((List<FieldDetail>) fields).stream().map(FieldDetail::getName).collect(Collectors.toList());
    }

    private static List<String> choices(FieldDetail field) {
        // Allowed values here are CommonListForm items; their display names are returned in list
        // order.
        return ((List<CommonListForm>) field.getAllowedValues()).stream().map(CommonListForm::getName).collect(Collectors.toList());
    }
}

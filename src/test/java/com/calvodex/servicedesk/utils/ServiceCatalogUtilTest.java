/*
 * Runs ServiceCatalogUtil against the database that SDPTestContext starts. Each test inserts the
 * rows it needs with add and then checks the util's answers, sometimes through raw SQL via value.
 * All tests share the data, so names built with unique or System.nanoTime keep one test's rows
 * from matching another's assertions. Global config switches changed by a test are set back in a
 * finally block. AfterEach restores the administrator as the acting user, because some tests act
 * as a requester.
 */
package com.calvodex.servicedesk.utils;

import static com.calvodex.servicedesk.server.SDPTestContext.add;
import static com.calvodex.servicedesk.server.SDPTestContext.unique;
import static com.calvodex.servicedesk.server.SDPTestContext.value;
import static com.calvodex.servicedesk.utils.CatalogTestRows.question;
import static com.calvodex.servicedesk.utils.CatalogTestRows.template;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.server.SDPTestContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The service catalog, called as the request pages, the catalog admin and the v3 API call it. */
class ServiceCatalogUtilTest {

    /**
     * One instance is fetched once and shared by every test in the class.
     */
    private static ServiceCatalogUtil util;

    @BeforeAll
    static void start() throws Exception {
        // The context is started first, and the instance is fetched only after that.
        SDPTestContext.start();
        util = ServiceCatalogUtil.getInstance();
    }

    @AfterEach
    void signInAsTheAdministratorAgain() {
        // Tests that call MDHThreadLocal.setUserId with a requester would otherwise leave that
        // requester as the acting user for later tests on the same thread.
        MDHThreadLocal.setUserId(SDPTestContext.ADMIN_USER_ID);
    }

    @Test
    void looksUpServiceCategories() throws Exception {
        String name = unique("Facilities");
        Long active = category(name, "ACTIVE", false);
        String oldName = unique("Old facilities");
        Long inactive = category(oldName, "INACTIVE", false);
        // This category is ACTIVE but flagged deleted, so the deleted flag alone must keep it out
        // of the active ids.
        Long deleted = category(unique("Gone"), "ACTIVE", true);
        assertEquals(name, util.getActiveServiceMap().get(active));
        assertFalse(util.getActiveServiceMap().containsKey(inactive));
        assertFalse(util.getActiveServiceIds().contains(deleted));
        // The full service map keeps inactive and deleted categories that the active map drops.
        assertTrue(util.getServiceMap().keySet().containsAll(List.of(active, inactive, deleted)));
        assertEquals(util.getServiceMap().size(), util.getAllServices().size());
        // The name lookup searches all categories, while the description lookup at the next
        // assertion answers only for active ones.
        assertEquals(oldName, util.getServiceName(inactive), "found among all");
        assertEquals("Rooms and desks", util.getServiceDescription(active));
        assertNull(util.getServiceDescription(inactive), "only active categories");
        // The returned DataObject holds ServiceDefinition rows, and the criteria on SERVICEID
        // picks this test's category out of it.
        assertEquals(name, util.getServiceDefinitionDetails().getValue("ServiceDefinition", "NAME",
                new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), active, QueryConstants.EQUAL)));
    }

    @Test
    void readsATemplatesFlags() throws Exception {
        String name = unique("Approved laptop");
        // A catalog template with auto approval and technician assignment on approval both
        // switched on.
        Long templateId = add("RequestTemplate_List", "TEMPLATENAME", name, "IS_CATALOG_TEMPLATE", true, "PARENT_SERVICE", 801L, "AUTOAPPROVAL", true,
                "ASSIGNTECHIFAPPROVED", true).getLong("TEMPLATEID");
        assertTrue(util.isCatalogTemplate(templateId));
        assertEquals(name, util.getServiceTemplateName(templateId));
        // The second argument may be null, and the flag still comes from the template.
        assertTrue(util.autoSendApprovalNotification(templateId, null));
        assertTrue(util.isAssignTechIfApprovedEnabled(templateId, 2L));
        // A WorkOrder marked with IS_CATALOG_TEMPLATE is what makes the request count as a service
        // request here.
        Long request = add("WorkOrder", "TITLE", "Laptop please", "TEMPLATEID", templateId, "IS_CATALOG_TEMPLATE", true).getLong("WORKORDERID");
        assertTrue(util.isServiceRequest(request));
        // No licence is held in the test context, so the module reports as disabled.
        assertFalse(util.isServiceCatalogModuleEnabled(), "the catalog is a licensed module, and no licence is held");
    }

    @Test
    void buildsTheCatalogEachUserMayUse() throws Exception {
        Catalog catalog = new Catalog();
        JSONObject requesterView = util.getUserServiceTemplates(catalog.requester, catalog.category, "incident").getJSONObject("service_category");
        // The requester sees only the "Everyone" template. "Tech only" is hidden from requesters,
        // "Group laptop" needs group membership, and the service template is not an incident
        // template.
        assertEquals(List.of(catalog.everyone), ids(requesterView));
        // User 2 sees all three incident templates in name order: Everyone, Group laptop, Tech
        // only, which all share the same unique prefix.
        assertEquals(List.of(catalog.everyone, catalog.groupOnly, catalog.techOnly), ids(util.getUserServiceTemplates(2L, catalog.category, "incident")
                .getJSONObject("service_category")));
        // Once the requester is a member of the template's user group, the group-only template
        // joins the requester's list.
        add("UserGroupMember", "USERGROUPID", catalog.group, "USERID", catalog.requester);
        assertEquals(List.of(catalog.everyone, catalog.groupOnly), ids(util.getUserServiceTemplates(catalog.requester, catalog.category, "incident")
                .getJSONObject("service_category")), "the group's template too");

        // The category with id "-1" (a string) is the group for templates that have no category.
        JSONObject others = util.constructTemplatesJSON(catalog.requester).getJSONArray("service_categories").toList().stream()
                .map(c -> new JSONObject((Map) c)).filter(c -> "-1".equals(c.get("id"))).findFirst().get();
        assertEquals("General", others.get("name"));
        // Template 1 is the Default Request, which belongs to no category and so lands in the "-1"
        // group.
        assertTrue(ids(others).contains(1L), "Default Request has no category");
        assertTrue(util.isTemplatesAvailable(catalog.requester, "incident", null));
        assertFalse(util.isServiceTemplatesAvailable(), "no catalog module");

        JSONObject newRequest = util.getUserTemplatesJSON(null, catalog.requester);
        assertEquals(1L, newRequest.get("default_template_id"));
        assertEquals(false, newRequest.get("is_service_catalog_enabled"));
        assertEquals(0, newRequest.getJSONObject("servicetemplates").getJSONArray("service_categories").length());
        // The group-only name appears because the requester joined the group earlier in this test.
        assertTrue(newRequest.getJSONObject("incidenttemplates").toString().contains(catalog.groupName));

        // The list is built straight from the cached template DataObject, filtered by category.
        // With true as the third argument only the service template comes back, even though the
        // module is not licensed.
        JSONArray services = util.constructTemplatesJSONArray(RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache(),
                new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), catalog.category, QueryConstants.EQUAL), true);
        // The array is wrapped under "request_templates" so the ids helper can read it.
        assertEquals(List.of(catalog.service), ids(new JSONObject().put("request_templates", services)), "service templates, behind the licence check");
    }

    @Test
    void checksWhichTemplatesAUserMayUse() throws Exception {
        Catalog catalog = new Catalog();
        assertTrue(util.checkTemplateAvailability4User(catalog.everyone, catalog.requester));
        assertFalse(util.checkTemplateAvailability4User(catalog.techOnly, catalog.requester));
        assertTrue(util.checkTemplateAvailability4User(catalog.techOnly, 2L));
        // A null category with template 1 is accepted, matching the Default Request having no
        // category.
        assertTrue(util.checkServiceAvailability4User(null, 1L), "Default Request, in the group without category");
        assertTrue(util.checkTemplateAvailability4User(1L, catalog.requester));
        // Disabling the default template for SSP hides template 1 from the requester. The finally
        // block turns it back on so later tests still see it.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("DISABLE_DEFAULT_REQUEST_TEMPLATE", "SSP", "true");
        try {
            assertFalse(util.checkTemplateAvailability4User(1L, catalog.requester));
        } finally {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("DISABLE_DEFAULT_REQUEST_TEMPLATE", "SSP", "false");
        }

        Long request = add("WorkOrder", "TITLE", "Broken chair", "TEMPLATEID", 1L, "REQUESTERID", catalog.requester).getLong("WORKORDERID");
        // The request also gets a WorkOrderStates row, so it has a status as well as a WorkOrder
        // row.
        add("WorkOrderStates", "WORKORDERID", request, "STATUSID", 1L);
        DataObject requestDO = DataAccessUtil.getInstance().get("WorkOrder",
                new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), request, QueryConstants.EQUAL));
        // A template is recommended only if the request's requester may use it and it is not the
        // template the request already has; the next two assertions each break one of these.
        assertTrue(util.checkRecommendTemplateAllowed(request, catalog.everyone, requestDO));
        assertFalse(util.checkRecommendTemplateAllowed(request, catalog.techOnly, requestDO), "the requester may not use it");
        assertFalse(util.checkRecommendTemplateAllowed(request, 1L, requestDO), "the request's own template");
    }

    @Test
    void offersTheTemplatesARequestCanSwitchTo() throws Exception {
        Catalog catalog = new Catalog();
        JSONObject choices = util.getTemplateListForRequest(catalog.everyone, "all");
        // Without the catalog module, service templates come back as an empty array, not as a
        // missing key.
        assertEquals(0, choices.getJSONArray("service_templates").length(), "no catalog module: incident templates only");
        assertEquals(List.of(catalog.everyone, catalog.groupOnly, catalog.techOnly), ids(group(choices, catalog.category)), "by name");

        // From here the requester is the acting user; AfterEach switches back to the
        // administrator.
        MDHThreadLocal.setUserId(catalog.requester);
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("DISABLE_DEFAULT_REQUEST_TEMPLATE", "SSP", "true");
        try {
            JSONObject requesterChoices = util.getTemplateListForRequest(catalog.everyone, "incident");
            assertEquals(List.of(catalog.everyone), ids(group(requesterChoices, catalog.category)), "only what the requester may use");
            // Group -1 is the no-category group, where the disabled default template would
            // otherwise appear.
            assertFalse(ids(group(requesterChoices, -1L)).contains(1L), "the disabled default template");
        } finally {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("DISABLE_DEFAULT_REQUEST_TEMPLATE", "SSP", "false");
        }
    }

    @Test
    void pagesTheAdminListOfTemplates() throws Exception {
        String prefix = unique("Paged");
        Long first = template(prefix + " A", false, null);
        template(prefix + " B", false, null);
        // The checklist row gives the first template a checklist count of 1.
        add("RequestTemplate_Checklist", "TEMPLATEID", first, "CHECKLISTID", 1L);
        // Pagination starts at 1. An empty sort_field is dropped from listInfo by the call, as the
        // map compared later shows.
        JSONObject listInfo = new JSONObject().put("start_index", 1).put("row_count", 1).put("sort_order", "A").put("sort_field", "")
                .put("search_fields", new JSONObject().put("name", prefix));
        JSONArray page = util.getRequestTemplates(2L, "incident", listInfo).getJSONArray("request_templates");
        assertEquals(1, page.length());
        JSONObject template = page.getJSONObject(0);
        assertEquals(List.of(first, prefix + " A", "administrator", true, 1, "/custom/templateicons/incident-default.svg"), List.of(template.getLong("id"),
                template.get("name"), template.getJSONObject("created_by").get("name"), template.get("is_enabled"), template.get("checklists"),
                template.getJSONObject("icon").get("content-url")));
        // listInfo is updated in place. With 2 matches, start 1 and row count 1, end_index is 1
        // and has_more_rows is true.
        assertEquals(Map.of("start_index", 1, "row_count", 1, "end_index", 1, "total_count", 2, "has_more_rows", true, "sort_order", "A",
                "search_fields", Map.of("name", prefix)), listInfo.toMap());

        // The second page of one row ends at index 2 of 2, so has_more_rows turns false.
        listInfo.put("start_index", 2).put("row_count", 1);
        assertEquals(prefix + " B", util.getRequestTemplates(2L, "incident", listInfo).getJSONArray("request_templates").getJSONObject(0).get("name"));
        assertEquals(false, listInfo.get("has_more_rows"));

        MDHThreadLocal.setUserId(new Catalog().requester);
        // As a requester the call is refused with a ServiceDeskException, whatever listInfo holds.
        ServiceDeskException denied = assertThrows(ServiceDeskException.class, () -> util.getRequestTemplates(2L, "incident", new JSONObject()));
        assertEquals("You are not authorized to perform this operation.", denied.getMessage());
    }

    @Test
    void browsesAndSearchesTheCatalog() throws Exception {
        Catalog catalog = new Catalog();
        // The search term is copied into a mutable HashMap. Its mixed case still matches "...
        // Group laptop", so matching here ignores case.
        HashMap search = new HashMap(Map.of("name", "group LAPTOP"));
        JSONArray found = util.getTemplatesForCategory(catalog.category, null, true, search, null);
        assertEquals(List.of(catalog.groupOnly), ids(new JSONObject().put("request_templates", found)));
        // A template with no description gives an empty string, and an incident template gets the
        // default incident icon.
        assertEquals(Map.of("id", catalog.groupOnly, "name", catalog.groupName, "description", "", "is_service_template", false, "inactive", false,
                "is_enabled", true, "icon", Map.of("content-url", "/custom/templateicons/incident-default.svg")), found.getJSONObject(0).toMap());
        assertTrue(util.getServiceCategoryIdsWithActiveTemplate("hasIncidentTemplates").contains(catalog.category));
        // The unique word appears in the category's name and in its templates' names, so this
        // category is the only match.
        assertEquals(List.of(catalog.category), util.getMatchedServiceCategoryIds(catalog.word, null, true, null));
        // Only templates without a category count here. "Default" matches the Default Request,
        // while every template named with the unique word has a category.
        assertTrue(util.hasIncidentTemplateWithoutServiceCategory("Default"));
        assertFalse(util.hasIncidentTemplateWithoutServiceCategory(catalog.word));
    }

    @Test
    void reordersCategoriesAndTemplates() throws Exception {
        Long category = category(unique("Order"), "ACTIVE", false);
        Long first = template(unique("Order 1"), false, category);
        Long second = template(unique("Order 2"), false, category);
        Long third = template(unique("Order 3"), false, category);
        try {
            // Only two of the three templates get explicit positions.
            util.reorderTemplates(category, new JSONObject().put(third.toString(), 1).put(first.toString(), 2));
            assertTrue(util.isReorderEnabled(), "the first reorder numbers the catalog");
            // Third takes 1 and first takes 2, as given. Second was left out and receives the
            // remaining index, 3.
            assertEquals(List.of(1L, 2L, 3L), List.of(util.getSortIndexForId(third, "RequestTemplate_List"), util.getSortIndexForId(first, "RequestTemplate_List"),
                    util.getSortIndexForId(second, "RequestTemplate_List")), "the left-out template takes the free index");
            assertEquals(3L, util.getMaximumSortIndex("RequestTemplate_List", category, false));

            // Moving third to the end shifts the templates after its old position up by one: first
            // 1, second 2, third 3.
            util.moveTemplateToLastIndex(third, category, null, false, false);
            assertEquals(List.of(1L, 2L, 3L), List.of(util.getSortIndexForId(first, "RequestTemplate_List"), util.getSortIndexForId(second, "RequestTemplate_List"),
                    util.getSortIndexForId(third, "RequestTemplate_List")));

            // A null id stands for the "-1" no-category group in ServiceDefinitionSort.
            Long before = util.getSortIndexForId(category, "ServiceDefinitionSort");
            Long others = util.getSortIndexForId(null, "ServiceDefinitionSort");
            // The "-1" key addresses the no-category group, so this swaps its index with the
            // category's index.
            util.reorderServiceCategories(new JSONObject().put(category.toString(), others).put("-1", before));
            assertEquals(List.of(others, before), List.of(util.getSortIndexForId(category, "ServiceDefinitionSort"), util.getSortIndexForId(null, "ServiceDefinitionSort")));
            // Index 99 lies outside positions 1 to 3, so the reorder is rejected.
            ServiceDeskException invalid = assertThrows(ServiceDeskException.class,
                    () -> util.reorderTemplates(category, new JSONObject().put(first.toString(), 99)));
            assertEquals("Invalid parameters passed for sorting", invalid.getMessage());
            // The rejection also writes an ErrorLog row under the Reorder Request Catalog module.
            assertTrue((Long) value("SELECT COUNT(*) FROM ErrorLog WHERE SUBERRORMODULE = 'Reorder Request Catalog' AND TYPE = 'Error' "
                    + "AND PROBABLECAUSE LIKE '%Invalid parameters passed for sorting'") > 0, "the failure is logged");

            // The reset empties ServiceDefinitionSort and sets template sort indexes back to 0.
            util.resetReorderData();
            assertEquals(0L, value("SELECT COUNT(*) FROM ServiceDefinitionSort"));
            assertEquals(0L, value("SELECT SORTINDEX FROM RequestTemplate_List WHERE TEMPLATEID = ?", first));
        } finally {
            // Custom sorting is switched off and the data reset even if an assertion fails, so
            // other tests see the catalog unsorted.
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("Custom_Sort_Enabled", "Request_Catalog", "false");
            util.resetReorderData();
        }
    }

    @Test
    void readsATemplatesResourcesAndTheirQuestions() throws Exception {
        Long templateId = template(unique("Workstation"), true, 801L);
        Long monitor = resource("Monitor", templateId, 1, false);
        Long desk = resource("Desk", templateId, 2, false);
        // Chair is fixed and sits third by RESOURCE_ORDER.
        Long fixed = resource("Chair", templateId, 3, true);
        Long size = question("Monitor size", "Single Line", "UDF_CHAR4");
        Long height = question("Desk height", "Numeric", "UDF_LONG2");
        // The Resource_Question row places the question at column 1, order 1 of the resource. Its
        // UID is compared later with what getResourceQuestionsDO returns.
        Long sizeUse = add("Resource_Question", "CatResID", monitor, "QUESTIONID", size, "QUESTION_ORDER", 1, "QUESTION_COLUMN", 1).getLong("UID");
        add("Resource_Question", "CatResID", desk, "QUESTIONID", height, "QUESTION_ORDER", 1, "QUESTION_COLUMN", 1);
        // The fixed chair also links the height question, yet the chair lists no questions in the
        // assertion below.
        add("Resource_Question", "CatResID", fixed, "QUESTIONID", height, "QUESTION_ORDER", 1, "QUESTION_COLUMN", 1);

        JSONArray resources = util.getServiceResources(templateId).getJSONArray("resources");
        // Resources come back in RESOURCE_ORDER.
        assertEquals(List.of("Monitor", "Desk", "Chair"), List.of(resources.getJSONObject(0).get("title"), resources.getJSONObject(1).get("title"),
                resources.getJSONObject(2).get("title")));
        assertEquals(List.of("Monitor size"), questions(resources.getJSONObject(0)), "each resource asks its own questions");
        assertEquals(List.of("Desk height"), questions(resources.getJSONObject(1)));
        assertEquals(List.of(), questions(resources.getJSONObject(2)), "a fixed resource asks nothing");
        // fieldName is the API name that question stored. referenceBy and the boolean flags show
        // the values a plain single-line question gets.
        assertEquals(Map.of("qid", size.toString(), "question", "Monitor size", "answerType", "Single Line", "referenceBy", "0",
                "fieldName", "udf_sline_" + size, "isPII", false, "isCostEnabled", false, "hasImages", false), util.getQuestionDetails(size).toMap());
        // One entry per question link: height appears twice because both the desk and the fixed
        // chair link it, and duplicates are kept.
        assertEquals(List.of("udf_sline_" + size, "udf_long_" + height, "udf_long_" + height), util.getTemplateResourceQuestionsList(templateId, false));
        // Both the desk and the chair link height, and the desk is what comes back.
        assertEquals(desk, util.getResourceId(templateId, height));
        assertEquals(sizeUse, util.getResourceQuestionsDO(monitor).getFirstValue("Resource_Question", "UID"));

        // Position -1/-1 marks the link as taken off the resource, and such links are what the
        // removed-questions list reports.
        add("Resource_Question", "CatResID", monitor, "QUESTIONID", height, "QUESTION_ORDER", -1, "QUESTION_COLUMN", -1);
        assertEquals(List.of("udf_long_" + height), util.getRemovedTemplateSectionQuestions(templateId), "a question taken off its resource");
        assertTrue(util.checkSystemDefaultFieldNames("Priority"));
        assertFalse(util.checkSystemDefaultFieldNames("Monitor size"));
    }

    @Test
    void keepsTheQuestionLayoutAndFindsAnswersInUse() throws Exception {
        Long templateId = template(unique("Phone"), true, 801L);
        Long handset = resource("Handset", templateId, 1, false);
        // Colour and Model both use column UDF_CHAR4, which the previous test also uses.
        Long colour = question("Colour", "Single Line", "UDF_CHAR4");
        Long model = question("Model", "Single Line", "UDF_CHAR4");
        Long colourUse = add("Resource_Question", "CatResID", handset, "QUESTIONID", colour, "QUESTION_ORDER", 1, "QUESTION_COLUMN", 1).getLong("UID");
        Long modelUse = add("Resource_Question", "CatResID", handset, "QUESTIONID", model, "QUESTION_ORDER", 2, "QUESTION_COLUMN", 1).getLong("UID");
        // The asserted pair is 1 and 3 for a resource whose questions all sit in column 1.
        assertEquals(List.of(1, 3), util.getQuestionOrderColumn(handset), "a resource that does not span two columns fills the first");

        Object[] templates = {templateId};
        // No request exists yet for this template, so no answer is found.
        assertFalse(util.isResourceQuestionUsedInRequest("WorkOrder_Fields", "UDF_CHAR4", "Single Line", templates));
        Long request = add("WorkOrder", "TITLE", "Phone please", "TEMPLATEID", templateId).getLong("WORKORDERID");
        add("WorkOrder_Fields", "WORKORDERID", request, "UDF_CHAR4", "");
        // An empty string in the column does not count as an answer.
        assertFalse(util.isResourceSectionUsedInRequest(handset, templates), "an empty answer is no answer");
        Long answered = add("WorkOrder", "TITLE", "Blue phone", "TEMPLATEID", templateId).getLong("WORKORDERID");
        add("WorkOrder_Fields", "WORKORDERID", answered, "UDF_CHAR4", "Blue");
        // "Blue" is a real answer for a template in the list, so both the question and the
        // resource section count as used.
        assertTrue(util.isResourceQuestionUsedInRequest("WorkOrder_Fields", "UDF_CHAR4", "Single Line", templates));
        assertTrue(util.isResourceSectionUsedInRequest(handset, templates));

        Long scheduled = add("SWorkOrder", "TITLE", "Monthly phone", "TEMPLATEID", templateId).getLong("WORKORDERID");
        add("SWorkOrder_Fields", "WORKORDERID", scheduled, "UDF_CHAR4", "Red");
        // Maintenance clears the resource's answers from scheduled requests (SWorkOrder_Fields).
        util.deleteResourceDataInMaintenance(handset, templates, null);
        assertNull(value("SELECT UDF_CHAR4 FROM SWorkOrder_Fields WHERE WORKORDERID = ?", scheduled), "scheduled requests no longer answer it");

        // The question is still in use, so its link is parked at -1/-1 rather than deleted, and
        // Model moves up from 1/2 to 1/1.
        util.updateQuestionOrder(handset, colour, colourUse, 1, 1, true, false);
        // Each part reads QUESTION_COLUMN/QUESTION_ORDER, first for colour's link and then for
        // model's.
        assertEquals("-1/-1 1/1", value("SELECT (SELECT QUESTION_COLUMN || '/' || QUESTION_ORDER FROM Resource_Question WHERE UID = ?) || ' ' "
                + "|| (SELECT QUESTION_COLUMN || '/' || QUESTION_ORDER FROM Resource_Question WHERE UID = ?)", colourUse, modelUse), "in use: parked, the next moves up");
        // The reset puts colour back after model, at column 1, order 2.
        util.resetTheQuestionPositionInResourceAsso(new Long[] {colour});
        assertEquals("1/2", value("SELECT QUESTION_COLUMN || '/' || QUESTION_ORDER FROM Resource_Question WHERE UID = ?", colourUse), "placed again at the end");

        Long bag = resource("Bag", templateId, 2, false);
        Long bagUse = add("Resource_Question", "CatResID", bag, "QUESTIONID", model, "QUESTION_ORDER", 1, "QUESTION_COLUMN", 1).getLong("UID");
        // Not in use, so the link goes. It was the bag's only question, so the CatalogResource row
        // is removed as well.
        util.updateQuestionOrder(bag, model, bagUse, 1, 1, false, false);
        assertEquals(0L, value("SELECT COUNT(*) FROM CatalogResource WHERE UID = ?", bag), "its last question gone, the resource is deleted");
    }

    @Test
    void listsTheItemsAServiceRequestAsksFor() throws Exception {
        Long request = add("WorkOrder", "TITLE", "New hire kit", "TEMPLATEID", 2L, "IS_CATALOG_TEMPLATE", true).getLong("WORKORDERID");
        // Even with no items, the result holds one assetDetails entry with an empty item list.
        assertEquals("{\"assetDetails\":[{\"requestedItemDetails\":[]}]}", util.getRequestedAssetDetails(request).toString(),
                "the request entity has no additional fields (udf_fields) to read items from");
    }

    @Test
    void readsTheCatalogDataOfArchivedRequests() throws Exception {
        // A high id from the clock, so runs rarely collide; for example a nanoTime of
        // 12_345_678_901 gives 3_345_678_901.
        Long archived = 3_000_000_000L + System.nanoTime() % 1_000_000_000L;
        Long laptop = System.nanoTime();
        add("Arc_WorkOrder", "WORKORDERID", archived, "TITLE", "Old laptop", "TEMPLATEID", 2L, "SERVICE_COST", 320.5);
        add("Arc_WorkOrder_CatResources", "WORKORDERID", archived, "RESOURCEID", laptop, "TITLE", "Laptop", "DESCRIPTION", "The laptop");
        add("Arc_WorkOrder_CatResQuestions", "WORKORDERID", archived, "RESOURCEID", laptop, "QUESTION", "Model", "ANSWER", "Standard", "ANSWERCOST", 0.0);
        add("Arc_WorkOrder_CatResQuestions", "WORKORDERID", archived, "RESOURCEID", laptop, "QUESTION", "Extras", "ANSWER", "Dock", "ANSWERCOST", 50.0);
        // A second answer to the same question, so "Extras" collects two answers.
        add("Arc_WorkOrder_CatResQuestions", "WORKORDERID", archived, "RESOURCEID", laptop, "QUESTION", "Extras", "ANSWER", "Bag", "ANSWERCOST", 20.0);
        // Rows are grouped by resource id and then by question, keeping insertion order. Costs
        // become text with two decimals, for example 50.0 becomes "50.00".
        assertEquals(Map.of(laptop.toString(), Map.of("resourceid", laptop, "workorderid", archived, "title", "Laptop", "description", "The laptop",
                "questions", List.of(Map.of("question", "Model", "answers", List.of(Map.of("name", "Standard", "cost", "0.00"))),
                        Map.of("question", "Extras", "answers", List.of(Map.of("name", "Dock", "cost", "50.00"), Map.of("name", "Bag", "cost", "20.00")))))),
                util.getArchivedWorkOrderResources(archived).toMap());
        // The request's SERVICE_COST comes back as the stored double, while the template cost
        // comes back as formatted text.
        assertEquals(List.of(320.5, "250.00"), util.getTemplateCostInfoForArchiveReq(archived), "the request's cost, the template's cost");
        // An archived id with no rows gives null rather than an empty object.
        assertNull(util.getArchivedWorkOrderResources(archived + 1));
    }

    @Test
    void findsServiceSlasAndTheRulesThatSetThem() throws Exception {
        Long serviceSla = add("SLADefinition", "SLANAME", "Hardware in 2 days", "ISSERVICESLA", true).getLong("SLAID");
        Long otherSla = add("SLADefinition", "SLANAME", "Reply in 4 hours").getLong("SLAID");
        assertTrue(util.isServiceSLA(serviceSla));
        assertFalse(util.isServiceSLA(otherSla));

        Long group = add("WFGroup", "NAME", "Hardware rules").getLong("ID");
        Long direct = rule("Set SLA", false, group);
        add("RequestWFSLAUpdateAction", "ACTIONID", action(direct), "SLAID", serviceSla);
        // A sub rule that sets the service SLA; it is reached through the caller rule below.
        Long sub = rule("Sub rule", true, group);
        add("RequestWFSLAUpdateAction", "ACTIONID", action(sub), "SLAID", serviceSla);
        Long caller = rule("Calls the sub rule", false, group);
        add("WFActionSubRule", "ACTIONID", action(caller), "SUBRULEID", sub);
        add("RequestWFSLAUpdateAction", "ACTIONID", action(rule("Other SLA", false, group)), "SLAID", otherSla);
        // Three rules reach the service SLA (direct, sub and its caller), and the count is 2. The
        // rule that sets the other SLA is never counted.
        assertEquals(2, util.getAssociatedRulesCount(serviceSla));
        // A null SLA id gives 0.
        assertEquals(0, util.getAssociatedRulesCount(null));

        assertFalse(util.isUserSLAEnabled());
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("USER_SELECTION_ENABLED", "SERVICE_SLA", "true");
        try {
            assertTrue(util.isUserSLAEnabled());
        } finally {
            // The switch is turned back off even if the assertion fails.
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("USER_SELECTION_ENABLED", "SERVICE_SLA", "false");
        }
        assertFalse(util.isUserHasAccessForServiceBR(), "service business rules need the catalog module");
    }

    private static Long rule(String name, boolean subRule, Long group) throws Exception {
        // Every rule is a business rule of module 1, placed in the given group.
        return add("WFRule", "NAME", name, "RULE_TYPE", "business_rules", "MODULEID", 1L, "IS_SUBRULE", subRule, "GROUPID", group).getLong("RULEID");
    }

    private static Long action(Long rule) throws Exception {
        // The action's name carries the rule id only to tell actions apart.
        Long action = add("WFAction", "NAME", "Action of " + rule).getLong("ACTIONID");
        add("WFRule_Action_Map", "RULEID", rule, "ACTIONID", action);
        return action;
    }

    private static List<Object> questions(JSONObject resource) {
        List<Object> questions = new ArrayList<>();
        // Only the question text of each entry is collected, in array order.
        resource.getJSONArray("questions").forEach(q -> questions.add(((JSONObject) q).get("question")));
        return questions;
    }

    private static Long resource(String title, Long templateId, int order, boolean fixed) throws Exception {
        // The CatalogResource UID doubles as the resource id in ResourceTemplateMapping and
        // Resource_Question.
        Long resource = add("CatalogResource", "TITLE", title, "FIXED", fixed).getLong("UID");
        // Every resource goes in column 1, and order sets its place within the template.
        add("ResourceTemplateMapping", "RESOURCEID", resource, "TEMPLATEID", templateId, "RESOURCE_ORDER", order, "RESOURCE_COLUMN", 1);
        return resource;
    }

    /** The incident templates of a category among a request's choices. */
    private static JSONObject group(JSONObject choices, Long category) {
        // Categories are matched by numeric id. A category missing from the choices makes
        // Optional.get throw NoSuchElementException.
        return choices.getJSONArray("incident_templates").toList().stream().map(c -> new JSONObject((Map) c))
                .filter(c -> category.equals(c.getLong("id"))).findFirst().get();
    }

    private static List<Long> ids(JSONObject category) {
        List<Long> ids = new ArrayList<>();
        // Ids are kept in the order the JSON lists them, so assertions also check sorting.
        category.getJSONArray("request_templates").forEach(t -> ids.add(((JSONObject) t).getLong("id")));
        return ids;
    }

    private static Long category(String name, String status, boolean deleted) throws Exception {
        // Every category gets the description "Rooms and desks", which looksUpServiceCategories
        // asserts.
        return add("ServiceDefinition", "NAME", name, "DESCRIPTION", "Rooms and desks", "STATUS", status, "ISDELETED", deleted).getLong("SERVICEID");
    }

    /**
     * A category with a template for everyone, one hidden from requesters, one for a user group only, and a service template;
     * and a requester who may create requests.
     */
    private static final class Catalog {
        /**
         * The nanoTime suffix makes each Catalog's names distinct, and searches on the word match
         * only its own rows.
         */
        final String word = "Catalog" + System.nanoTime();
        /**
         * Mixed case here and in the browse test's search term show that search ignores case.
         */
        final String groupName = word + " Group laptop";
        final Long category;
        final Long everyone;
        final Long techOnly;
        final Long groupOnly;
        final Long service;
        /**
         * The group id comes from the clock; it is used in TemplateUGMapping and in the membership
         * row a test adds.
         */
        final Long group = System.nanoTime();
        final Long requester;

        Catalog() throws Exception {
            category = category(word + " Hardware", "ACTIVE", false);
            everyone = add("RequestTemplate_List", "TEMPLATENAME", word + " Everyone", "PARENT_SERVICE", category).getLong("TEMPLATEID");
            // SHOWTOREQUESTER false hides the template from requesters but not from user 2.
            techOnly = add("RequestTemplate_List", "TEMPLATENAME", word + " Tech only", "PARENT_SERVICE", category, "SHOWTOREQUESTER", false).getLong("TEMPLATEID");
            // HAS_USER_GROUP limits the template to the groups mapped in TemplateUGMapping.
            groupOnly = add("RequestTemplate_List", "TEMPLATENAME", groupName, "PARENT_SERVICE", category, "HAS_USER_GROUP", true).getLong("TEMPLATEID");
            service = add("RequestTemplate_List", "TEMPLATENAME", word + " Service", "PARENT_SERVICE", category, "IS_CATALOG_TEMPLATE", true).getLong("TEMPLATEID");
            add("TemplateUGMapping", "TEMPLATEID", groupOnly, "USERGROUPID", group);
            requester = add("AaaUser", "FIRST_NAME", word + " Requester").getLong("USER_ID");
            // The requester becomes an active portal user of help desk 1 and gets role 6.
            add("PortalUsers", "USERID", requester, "HELPDESKID", 1L, "STATUS", "ACTIVE");
            add("SDAuthorizedRole", "USERID", requester, "ROLE_ID", 6L);
        }
    }
}

/*
 * Runs HdAdminUtil's admin list operations against a test context started once for the class, then
 * checks the resulting rows with SQL through SDPTestContext.value. Each test makes its own names
 * with unique, or its own ids from System.nanoTime, so tests and repeated runs do not collide with
 * rows left behind. The add helper maps a list key through getConfModelDetails to its table and id
 * column, and the edit and delete tests build on it. Together the tests pin down the audit log
 * text, the soft delete of entries still in use, the paging attributes and the repointing of
 * status and category references.
 */
package com.adventnet.servicedesk.admin.util;

import static com.calvodex.servicedesk.server.SDPTestContext.request;
import static com.calvodex.servicedesk.server.SDPTestContext.unique;
import static com.calvodex.servicedesk.server.SDPTestContext.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.server.SDPTestContext;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The admin lookup lists, called as an admin page would call them. */
class HdAdminUtilTest {

    private static HdAdminUtil util;
    /**
     * Edit forms take their display labels from this bundle, built for the admin user.
     */
    private static final SDResourceBundle BUNDLE = new SDResourceBundle(SDPTestContext.ADMIN_USER_ID);

    @BeforeAll
    static void start() throws Exception {
        SDPTestContext.start();
        util = HdAdminUtil.getInstance();
    }

    @Test
    void addsAnEntryFromTheFormAndLogsIt() throws Exception {
        String name = unique("Critical");
        // Added through a form request; the audit row must record Info/Add with the name and
        // description quoted.
        util.addAdminConfiguration("urgency", request(Map.of("NAME", name, "DESCRIPTION", "Stops work"), new HashMap<>()));
        assertEquals("Stops work", value("SELECT DESCRIPTION FROM UrgencyDefinition WHERE NAME = ?", name));
        assertEquals("Info/Add", value("SELECT TYPE || '/' || ACTION FROM ErrorLog WHERE SUBERRORMODULE = 'IT urgency' AND MESSAGE = ?",
                "Name: \"" + name + "\", Description: \"Stops work\""));
    }

    @Test
    void updatesAnEntryOrRefusesAMissingOne() throws Exception {
        Long id = add("level", unique("Tier"));
        String name = unique("Tier X");
        // An ISDELETED of true in the form must reach the table as TRUE, and exactly one Update
        // log row must name the id.
        util.updateAdminConfiguration("level", id.toString(), request(Map.of("NAME", name, "DESCRIPTION", "Experts", "ISDELETED", "true"), new HashMap<>()));
        assertEquals(name + "/Experts/TRUE", value("SELECT LEVELNAME || '/' || LEVELDESCRIPTION || '/' || ISDELETED FROM LevelDefinition WHERE LEVELID = ?", id));
        assertEquals(1L, value("SELECT COUNT(*) FROM ErrorLog WHERE SUBERRORMODULE = 'IT level' AND ACTION = 'Update' AND MESSAGE LIKE ?", "%Id: \"" + id + "\"%"));
        // The five-argument overload with id 999999, taken to be absent, must fail with the
        // message ALREADY_DELETED.
        Exception missing = assertThrows(Exception.class, () -> util.updateAdminConfiguration("level", "999999", "a", "b", null));
        assertEquals("ALREADY_DELETED", missing.getMessage());
    }

    @Test
    void givesTheFormDataForEditAndAdd() throws Exception {
        String name = unique("Walk-in");
        Long id = add("mode", name);
        HashMap edit = util.editAdminConfiguration("mode", id.toString(), BUNDLE);
        assertEquals(name, edit.get("NAME"));
        assertEquals(false, edit.get("ISDELETED"));
        // In the edit form, DISPLAY is "Update - " plus the name, and DISPLAYNAME is the
        // translated list title.
        assertEquals("Update - " + name, edit.get("DISPLAY"));
        assertEquals("Mode", edit.get("DISPLAYNAME"));
        // A null id asks for the add form: an empty NAME, and a DISPLAY of "Add - " plus the
        // title.
        HashMap add = util.editAdminConfiguration("impact", null, BUNDLE);
        assertEquals("Add - Impact", add.get("DISPLAY"));
        assertEquals("", add.get("NAME"));
    }

    @Test
    void deletesEntriesButKeepsProtectedStagesAndFlagsEntriesInUse() throws Exception {
        Long stage = add("stage", unique("Review"));
        // Stage 1 must survive the bulk delete while the new stage goes, leaving one log row that
        // names only the deleted id.
        util.deleteBulkAdminConfiguration(new String[] {"1", stage.toString()}, "stage");
        assertEquals(0L, value("SELECT COUNT(*) FROM StageDefinition WHERE STAGEID = ?", stage));
        assertEquals("Requested", value("SELECT NAME FROM StageDefinition WHERE STAGEID = 1"));
        assertEquals(1L, value("SELECT COUNT(*) FROM ErrorLog WHERE SUBERRORMODULE = 'IT STAGE' AND MESSAGE = ?", "Id: \"" + stage + "\""));

        Long urgency = add("urgency", unique("Blocking"));
        // A request row that uses the urgency makes the delete a soft one: the row stays, with
        // ISDELETED true.
        SDPTestContext.add("SWorkOrderStates", "WORKORDERID", urgency, "URGENCYID", urgency);
        util.deleteBulkAdminConfiguration(new String[] {urgency.toString()}, "urgency");
        assertEquals(true, value("SELECT ISDELETED FROM UrgencyDefinition WHERE URGENCYID = ?", urgency));
    }

    @Test
    void setsTheListViewModelOfAListOnTheRequest() throws Exception {
        String name = unique("Tier 0");
        add("level", name);
        Map<String, Object> attributes = new HashMap<>();
        // A VIEW_LENGTH of 2 must give rows 1 to 2 out of all records, plus the fixed page-size
        // choices.
        util.setCVToRequest("level", request(Map.of("VIEW_LENGTH", "2"), attributes));
        CVTableModelImpl model = (CVTableModelImpl) attributes.get("levelModel");
        int row = 0;
        // Column 1 of the model holds the name; the scan stops at the new level or runs off the
        // end.
        while (row < model.getRowCount() && !name.equals(model.getValueAt(row, 1))) {
            row++;
        }
        assertTrue(row < model.getRowCount(), "the new level is listed");
        assertEquals(Arrays.asList(1, 2, model.getRowCount()), Arrays.asList(attributes.get("FROM_INDEX"), attributes.get("TO_INDEX"), attributes.get("TOTAL_RECORDS")));
        assertEquals(List.of(10, 25, 50, 100), attributes.get("VIEW_OPTIONS"));

        attributes.clear();
        // An unknown list sets no model but still gets the view options.
        util.setCVToRequest("nosuchlist", request(Map.of(), attributes));
        assertNull(attributes.get("nosuchlistModel"));
        assertTrue(attributes.containsKey("VIEW_OPTIONS"));
    }

    @Test
    void everyConfiguredListMapsToItsTableAndColumns() throws Exception {
        // Each configured list must accept an add and give the name back in its edit form, which
        // exercises its table and column mapping.
        for (Object key : util.getConfModelDetails().keySet()) {
            String name = unique(key.toString());
            Long id = add(key.toString(), name);
            assertEquals(name, util.editAdminConfiguration(key.toString(), id.toString(), BUNDLE).get("NAME"), key.toString());
        }
    }

    @Test
    void repointsStatusAndCategoryReferences() throws Exception {
        long base = System.nanoTime();
        // These rows share status 77, category 5 and subcategory 50. SWorkOrderStates and Problem
        // use item 500, while WorkOrderStates uses item 501.
        SDPTestContext.add("SWorkOrderStates", "WORKORDERID", base, "STATUSID", 77L, "CATEGORYID", 5L, "SUBCATEGORYID", 50L, "ITEMID", 500L);
        SDPTestContext.add("RequestTemplate_Fields", "TEMPLATEID", base, "STATUSID", 77L);
        SDPTestContext.add("WorkOrderStates", "WORKORDERID", base, "CATEGORYID", 5L, "SUBCATEGORYID", 50L, "ITEMID", 501L);
        SDPTestContext.add("Problem", "PROBLEMID", base, "CATEGORYID", 5L, "SUBCATEGORYID", 50L, "ITEMID", 500L);
        SDPTestContext.add("SubCategoryDefinition", "SUBCATEGORYID", base, "CATEGORYID", 6L, "NAME", "Laptops");

        // Deleting status 77 must move both the request and the template to status 1.
        util.updateDefaultStatusForDeletedStatus(77L);
        assertEquals(1L, value("SELECT STATUSID FROM SWorkOrderStates WHERE WORKORDERID = ?", base));
        assertEquals(1L, value("SELECT STATUSID FROM RequestTemplate_Fields WHERE TEMPLATEID = ?", base));

        // Moving item 500 of subcategory 50 under subcategory base takes category 6 from base's
        // SubCategoryDefinition row. The row with item 501 is left untouched.
        util.updateNewSubCategory(50L, base, 500L);
        assertEquals("6/" + base, value("SELECT CATEGORYID || '/' || SUBCATEGORYID FROM SWorkOrderStates WHERE WORKORDERID = ?", base));
        assertEquals("6/" + base, value("SELECT CATEGORYID || '/' || SUBCATEGORYID FROM Problem WHERE PROBLEMID = ?", base));
        assertEquals("5/50", value("SELECT CATEGORYID || '/' || SUBCATEGORYID FROM WorkOrderStates WHERE WORKORDERID = ?", base), "another item stays");

        // Category 5 becomes 7 only where subcategory 50 remains, so WorkOrderStates moves while
        // Problem, already on 6, does not.
        util.updateNewCategory(5L, 7L, 50L);
        assertEquals(7L, value("SELECT CATEGORYID FROM WorkOrderStates WHERE WORKORDERID = ?", base));
        assertEquals(6L, value("SELECT CATEGORYID FROM Problem WHERE PROBLEMID = ?", base), "another subcategory stays");
    }

    private static Long add(String list, String name) throws Exception {
        // details[0] is the list's table and details[1] its id column, read from the DataObject
        // the add returns.
        String[] details = (String[]) util.getConfModelDetails().get(list);
        return (Long) util.addAdminConfiguration(list, name, "").getFirstValue(details[0], details[1]);
    }
}

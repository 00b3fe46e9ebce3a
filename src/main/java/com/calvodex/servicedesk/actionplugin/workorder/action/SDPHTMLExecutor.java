/*
 * Renders a configured custom menu as HTML, either for one request record or for one integration
 * without a record. execute reads the menuId and requestId parameters and loads the menu's JSON
 * through RequestActionExecutionUtil. When the record checks pass, it stores the file text, the
 * menu id and the record's v3 JSON as servlet request attributes for the "default" forward, and
 * writes a WorkOrderHistory row. getHTMLContent picks the file from the menu's SERVICEID and
 * HTML_LOAD (or DC_TOOLS) keys, and fetchV3EntityAsJSON supplies the record data.
 */
package com.calvodex.servicedesk.actionplugin.workorder.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SDPHTMLExecutor {

    private static Logger logger = Logger.getLogger(SDPHTMLExecutor.class.getName());

    /**
     * Returns "default" whenever menuId is present and nothing throws, even when the menu is not
     * allowed for the record; in that case no attributes are set. It returns "AuthError" when
     * menuId is absent, when either record check fails, or when any step throws, such as parsing a
     * non-numeric id, because the catch falls through to the last line.
     */
    public ActionForward execute (ActionMapping mapping
            , ActionForm form
            , HttpServletRequest request
            , HttpServletResponse response) throws Exception {
        try {
            String menuId = request.getParameter("menuId"); //NO I18N
            if (menuId != null) {
                menuId = menuId.trim();
                String itemId = request.getParameter("requestId"); //NO I18N
                JSONObject requestMenuJson = new JSONObject();
                logger.log(Level.FINE, "Menu Invoked, menu Id: {0} and request Id: {1}", new Object[]{menuId, itemId});
                // Both branches below read SERVICEID and HTML_LOAD from this JSON, so it is loaded
                // before requestId is examined; the empty object built above is simply replaced.
                requestMenuJson = RequestActionExecutionUtil.getInstance().getMenuDetails(new Long(menuId));
                if (itemId != null) {
                    itemId = itemId.trim();
                    // Both WorkOrderUtil checks must return true for the parsed id; otherwise the
                    // caller gets "AuthError" without any menu content.
                    if ((WorkOrderUtil.getInstance().checkTrash(Long.parseLong(itemId)) && WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(Long.parseLong(itemId))))) {
                        if (RequestActionExecutionUtil.getInstance().isAllowedMenu(requestMenuJson, itemId)) {
                            request.setAttribute("htmldata", getHTMLContent(requestMenuJson));
                            request.setAttribute("menuID", menuId);
                            // fetchV3EntityAsJSON returns null when the API call fails, so SDPJson
                            // can be null here.
                            JSONObject entityJSONObject = fetchV3EntityAsJSON(new Long(itemId));
                            request.setAttribute("SDPJson", entityJSONObject);
                            // The menu name is HTML-encoded before it goes between the bold tags,
                            // since the history description is stored as markup.
                            String invokeMsg = "Menu Invoked is  :<b>" + 
								XSSEncoder.getInstance().encodeHTML(requestMenuJson.get("NAME").toString())+"</b>" ;
                            // The history row records the current user as operation owner and the
                            // current time in milliseconds, and is saved at once through a fresh
                            // DataObject.
                            Long technicianID = ServiceDeskUtil.getInstance().getUserId();
                            Row historyRow = new Row("WorkOrderHistory");
                            historyRow.set("WORKORDERID", new Long(itemId));
                            historyRow.set("OPERATIONOWNERID", technicianID);
                            historyRow.set("OPERATION", "ACTION RESULT");
                            historyRow.set("DESCRIPTION", invokeMsg);
                            historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                            DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
                            historyDO.addRow(historyRow);
                            ResourcesUtil.getInstance().add(historyDO);
                        }
                    } else {
                        return mapping.findForward("AuthError");
                    }
                } else {
                    // Without a requestId, content is set only for a menu whose SERVICEID equals
                    // the id looked up for one specific integration service name, with an empty
                    // SDPJson since no record exists; any other menu gets "default" with no
                    // attributes.
                    if(requestMenuJson.has("SERVICEID")){
                        Long menuServiceID = requestMenuJson.getLong("SERVICEID");
                        Long serviceID = IntegrationUtil.getInstance().getIntegrationServiceID("ADManager Plus");
                        if(menuServiceID.equals(serviceID)){
                            request.setAttribute("htmldata", getHTMLContent(requestMenuJson));
                            request.setAttribute("SDPJson", new JSONObject());
                            request.setAttribute("menuID", menuId);
                        }
                    }
                }
                return mapping.findForward("default");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward("AuthError");
    }

    /**
     * Returns the file text with the system line separator after every line, the last included, or
     * an empty string when any step throws, such as a missing HTML_LOAD key or an unreadable path.
     */
    protected String getHTMLContent(JSONObject requestMenuJson){
        try {
            String htmlFilePath = SDDataManager.getInstance().getRootDir() + File.separator + "integration";           
            // Each integration's service id is looked up by name on every call and compared with
            // the menu's SERVICEID; a SERVICEID matching none of them leaves the path at the base
            // folder.
            if(requestMenuJson.has("SERVICEID")){
                Long menuServiceID = requestMenuJson.getLong("SERVICEID");
                Long admpServiceID = IntegrationUtil.getInstance().getIntegrationServiceID("ADManager Plus");
                Long dcserviceID = IntegrationUtil.getInstance().getIntegrationServiceID("UEM Products");
                Long pmpServiceID = IntegrationUtil.getInstance().getIntegrationServiceID("Password Manager Pro");
                Long pam360ServiceID = IntegrationUtil.getInstance().getIntegrationServiceID("PAM360");
                Long mdmServiceID = IntegrationUtil.getInstance().getIntegrationServiceID("Mobile Device Manager Plus");
                Long site24x7ServiceID = IntegrationUtil.getInstance().getIntegrationServiceID("Site24x7 Integration");
                Long kmpServiceId = IntegrationUtil.getInstance().getIntegrationServiceID("Key Manager Plus");
                if(menuServiceID.equals(admpServiceID)){
                    htmlFilePath = htmlFilePath+File.separator+"resources"+File.separator+"admp"+File.separator+requestMenuJson.get("HTML_LOAD").toString();
                }
                else if(menuServiceID.equals(dcserviceID)){
                    // For the "dc" subfolder, a DC_TOOLS value takes precedence over HTML_LOAD as
                    // the file name.
                    if(requestMenuJson.has("DC_TOOLS")) {
                        htmlFilePath = htmlFilePath+File.separator+"resources"+File.separator+"dc"+File.separator+requestMenuJson.get("DC_TOOLS").toString();
                    } else{
                        htmlFilePath = htmlFilePath+File.separator+"resources"+File.separator+"dc"+File.separator+requestMenuJson.get("HTML_LOAD").toString();
                    }
                }
                else if(menuServiceID.equals(pmpServiceID)){
                    htmlFilePath = htmlFilePath+File.separator+"resources"+File.separator+"pmp"+File.separator+requestMenuJson.get("HTML_LOAD").toString();
                }
                else if (menuServiceID.equals(pam360ServiceID)){
                    StringBuilder htmlFilePathBuilder = new StringBuilder(htmlFilePath);
                    htmlFilePathBuilder.append(File.separator).append("resources")//No I18N
                            .append(File.separator).append("pam360") //No I18N
                            .append(File.separator).append(requestMenuJson.get("HTML_LOAD").toString()); //NO I18N
                    htmlFilePath = htmlFilePathBuilder.toString();
                }
                else if (menuServiceID.equals(mdmServiceID)){
                    htmlFilePath = htmlFilePath+File.separator+"resources"+File.separator+"mdmp"+File.separator+requestMenuJson.get("HTML_LOAD").toString();
                }
                else if(menuServiceID.equals(site24x7ServiceID)){
                    htmlFilePath = htmlFilePath+File.separator+"resources"+File.separator+"site24x7"+File.separator+requestMenuJson.getString("HTML_LOAD");
                }
                else if(menuServiceID.equals(kmpServiceId)){
                    htmlFilePath = htmlFilePath+File.separator+"resources"+File.separator+"kmp"+File.separator+requestMenuJson.getString("HTML_LOAD");
                }
            }
            else {
                // Menus without a SERVICEID read straight from resources; for example, root
                // "/opt/sd" and HTML_LOAD "menu.html" give
                // "/opt/sd/integration/resources/menu.html" where the separator is "/".
                htmlFilePath = htmlFilePath+File.separator+"resources"+File.separator+requestMenuJson.get("HTML_LOAD").toString();
            }
            logger.log(Level.FINE, "Html file path is: {0}", htmlFilePath);
            try (BufferedReader reader = new BufferedReader(new FileReader(htmlFilePath))) {
                String         line = null;
                StringBuilder stringBuilder = new StringBuilder();
                String         ls = System.getProperty("line.separator");

                while((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                    stringBuilder.append(ls);
                }
                return stringBuilder.toString();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A failed call, or a result without a "request" key, is printed and yields null, which
     * execute stores as SDPJson unchanged.
     */
    protected JSONObject fetchV3EntityAsJSON(Long entityId) {
        JSONObject request_json = null;
        /*
         * Returns the "request" object from the GET response of the entity with the given id
        */
        try{
            request_json = SDPAPIUtil.invokeGetAPI("request",entityId, null, null, true, true, false, null).result.getResultJSON(EntityOperation.GET).getJSONObject("request");
        }catch (Exception e){
            e.printStackTrace();
        }
        return request_json;
    }
}

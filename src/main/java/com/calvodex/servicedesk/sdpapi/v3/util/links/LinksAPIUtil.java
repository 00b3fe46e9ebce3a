/*
 * Builds the {name, href} link objects that go with request responses: a self link for the list,
 * and self plus view links for a single request. Only the request id goes into the hrefs.
 */
package com.calvodex.servicedesk.sdpapi.v3.util.links;

import com.adventnet.persistence.DataObject;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The links that the request API returns with requests: the resource and the page of a request.
 */
public class LinksAPIUtil {

    private static LinksAPIUtil linksAPIUtil = null;

    public static synchronized LinksAPIUtil getInstance() {
        if (linksAPIUtil == null) {
            linksAPIUtil = new LinksAPIUtil();
        }
        return linksAPIUtil;
    }

    /** The links of the request list: the list itself. */
    public JSONArray getRequestLinksDetails(Long userId) {
        // userId does not change the result; every caller gets the same single self link.
        return new JSONArray().put(link("self", "/api/v3/requests"));
    }

    /** The links of a request: its API resource and its page. */
    public JSONArray getRequestLinksDetails(Long woId, boolean isTechnician, Long userId, DataObject woDO, Object unused) {
        // Only woId is used. For woId 42 this gives "/api/v3/requests/42" and
        // "/WorkOrder.do?woMode=viewWO&woID=42"; the other parameters play no part.
        return new JSONArray().put(link("self", "/api/v3/requests/" + woId)).put(link("view", "/WorkOrder.do?woMode=viewWO&woID=" + woId));
    }

    private static JSONObject link(String name, String href) {
        return new JSONObject().put("name", name).put("href", href);
    }
}

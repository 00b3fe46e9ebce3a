/*
 * Stores and serves per-user, per-view widget layouts for customizable pages such as the
 * self-service views, the technician home page and dashboards. Each layout is split in two: one
 * JSON blob per user and view in WidgetDimensionDetail, and one ExternalWidgetDetail row per
 * external widget whose URLINFO holds title, url and type. A save runs checkExternalURL, then
 * updateAttachURLs, then removeWidgetInfo, then persistWidgetInfo. persistWidgetInfo writes the
 * rows, maps client keys to generated EXTWIDGETID values and reads the result back through
 * getWidgetsInfo. Reads filter cached DataObjects in memory, and Editor or Attach widgets also own
 * HTML files under ../custom/widgets, with a helpdesk suffix outside the default helpdesk.
 */
package com.adventnet.servicedesk.home.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.reports.utils.WidgetUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reached through getInstance as one shared instance; the instance methods keep no per-call
 * fields, so everything shared between callers lives in the static fields.
 */
public class SelfServiceUtil {
	
	/**
	 * Created lazily inside the synchronized getInstance, so concurrent first calls still produce
	 * a single instance.
	 */
	private static SelfServiceUtil ssUtil = null;
    private static Logger logger = Logger.getLogger(SelfServiceUtil.class.getName());
    
    /**
     * Used by the overloads of getWidgetsInfo and saveConfiguration that take no user, so those
     * read and write the layout stored under this user id. It is set to 0 when the instance is
     * created and not changed anywhere in this class.
     */
    private static long defaultWidgetUserID;
    
    /**
     * Maps an upload's unique id to an already stored file path. addWidgetEntryZC and
     * updateWidgetEntryZC read it with getString, so an unregistered id throws, and they remove
     * the entry once it is used. It is public and static, so every request shares it.
     */
    public static JSONObject fileWidgetAccessIds = new JSONObject();
    
    /**
     * Returns the DIMINFO text for the user and view, or "" when no row matches. Callers treat ""
     * as meaning no layout and otherwise parse the string as one JSON object.
     */
    public String getDimensionInfo(long userid, String view) throws Exception {
		// A dashboard view whose id has a name in defaultDashboardIds is read from the layout
		// stored under that name with user 0, so built-in dashboards share one layout. Example:
		// "DashboardView_5" with 5 mapped to "X" becomes view "X" and user 0. An unmapped id gives
		// "" from optString, and the view and user are kept.
		if(view.startsWith("DashboardView_")){
			String dashboardId = StringUtils.replace(view, "DashboardView_", "");
			String dashboardName = ManagerialDashBoardUtil.getInstance().defaultDashboardIds.optString(dashboardId);
			if(!"".equals(dashboardName)){
				view = dashboardName;
				userid = 0l;
			}
		}
		// Rows are filtered from the cached dimension DataObject rather than queried, so this sees
		// whatever snapshot that cache currently holds.
		DataObject dobj = WidgetUtil.getInstance().getWidgetDimensionDObjFromCache();
		Criteria useridCriteria = new Criteria(new Column("WidgetDimensionDetail", "USERID"), userid,QueryConstants.EQUAL);
		Criteria viewCriteria = new Criteria(new Column("WidgetDimensionDetail", "VIEWNAME"), view,QueryConstants.EQUAL);
		Iterator it = dobj.getRows("WidgetDimensionDetail", useridCriteria.and(viewCriteria));
		// For tech_published the user criterion is dropped, so matching rows of every user are
		// read.
		if(view.equals("tech_published")) {
        	it = dobj.getRows("WidgetDimensionDetail", viewCriteria);
        }
        String dimensionInfoString = "";
        // Matching rows are joined end to end, so callers that parse the result depend on at most
        // one row matching.
        while(it.hasNext()) {
            Row dimensionInfoRow = (Row)it.next();
            dimensionInfoString += (String)dimensionInfoRow.get("DIMINFO");
        }
        return dimensionInfoString;
    }

    /**
     * Builds an array of {id, name, url} objects, plus type when stored, from the cached
     * ExternalWidgetDetail rows of one user and view. name comes from the stored title, and id is
     * the row's generated EXTWIDGETID.
     */
    public JSONArray getUrlInfoForDashboard(long userId, String view) throws Exception {
		DataObject dobj = getSSPDataObjectFromCache();    		
		Criteria useridCriteria = new Criteria(new Column("ExternalWidgetDetail", "USERID"), userId, QueryConstants.EQUAL);
	    Criteria viewCriteria = new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), view, QueryConstants.EQUAL, false);
	    Iterator itr = dobj.getRows("ExternalWidgetDetail", useridCriteria.and(viewCriteria));
	    JSONArray resultJsonArr = new JSONArray();
	    String idKey = "id";
	    String nameKey = "name";
	    String urlKey = "url";
	    
	    while (itr.hasNext()) {
	        Row r = (Row) itr.next();
	        String urlInfo = (String) r.get("URLINFO");
	        // A row whose URLINFO does not parse is printed and skipped, so the array can be
	        // shorter than the number of rows. getExternalWidgetCount returns this length.
	        try {
				JSONObject urlInfoJson = new JSONObject(urlInfo);
				JSONObject detailJson = new JSONObject();
				detailJson.put(idKey, (Long) r.get("EXTWIDGETID"));
				detailJson.put(nameKey, urlInfoJson.optString("title"));
				detailJson.put(urlKey, urlInfoJson.optString("url"));
				// Rows saved without a type produce no type key here, unlike getUrlInfo, which
				// reports them as "URL".
				if (urlInfoJson.has("type")) {
					detailJson.put("type", urlInfoJson.optString("type"));
				}
				resultJsonArr.put(detailJson);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	    
		return resultJsonArr;
	}

    /**
     * Turns each JSON object in the array into a new ExternalWidgetDetail row in the caller's
     * DataObject; non-object entries are skipped. Nothing is persisted here, so the caller must
     * add dobj itself. When removePrevDetails is set, the user's stored rows for the view and its
     * "_rm" companion are deleted from the database at once, before the caller's add runs.
     */
    public void putUrlInfoIntoDataObject(HttpServletRequest request, DataObject dobj, long userId, Object viewNameOrUVH, JSONArray extUrlJsonArr, boolean removePrevDetails) throws Exception {
		if (removePrevDetails) {
			removeUrlInfo(userId, viewNameOrUVH.toString());			
		}
		int len = extUrlJsonArr.length();
		for (int i = 0; i < len; i++) {
			JSONObject detailJson = extUrlJsonArr.optJSONObject(i);
			if (detailJson != null) {
				String name = detailJson.optString("name");
				String url = detailJson.optString("url");
				String type = detailJson.optString("type");
				JSONObject input = new JSONObject();
				input.put("title", name);
				input.put("url", url);
				input.put("type", type);
				// Editor content is written to a file through SaveContent, with the view name as
				// module, and the returned relative path replaces the url. A detail without
				// "content" makes getString throw, after earlier rows were already added to dobj.
				if (type.equals("Editor")) {
					input.put("url", SaveContent(request, detailJson.getString("content"), viewNameOrUVH.toString(), "Editor.html"));
				}

				// VIEWNAME gets the object as passed, while removal and the file module use its
				// toString form.
				Row r = new Row("ExternalWidgetDetail");
				r.set("USERID", userId);
				r.set("VIEWNAME", viewNameOrUVH);
				r.set("URLINFO", input.toString());
				dobj.addRow(r);
			}
		}
	}
    
	/**
	 * Renames the view of one user's external widget rows with a direct update. Only rows whose
	 * VIEWNAME equals oldViewName change. Exceptions are printed and not rethrown, so the caller
	 * cannot tell whether the update ran.
	 */
	public void updateExternalUrlInfoViewName(Long userId, String oldViewName, String newViewName) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("ExternalWidgetDetail");
			Criteria updateCrit = new Criteria(Column.getColumn("ExternalWidgetDetail", "USERID"), userId, QueryConstants.EQUAL);
			updateCrit = updateCrit.and(new Criteria(Column.getColumn("ExternalWidgetDetail", "VIEWNAME"), oldViewName, QueryConstants.EQUAL));
			updateQuery.setCriteria(updateCrit);
			updateQuery.setUpdateColumn("VIEWNAME", newViewName);
			ResourcesUtil.getInstance().update(updateQuery);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	
	/**
	 * Returns {ExtUrlInfo: id to info, NewExtUrlInfo: {}, RemovedExtUrlInfo: [info...]}, the same
	 * shape that persistWidgetInfo expects back under "urlinfo". Rows stored under view + "_rm" go
	 * into RemovedExtUrlInfo; all other matching rows are keyed by their EXTWIDGETID.
	 */
	public JSONObject getUrlInfo(long userid, String view) throws Exception {
	    DataObject dobj = getSSPDataObjectFromCache();    		
		Criteria useridCriteria = new Criteria(new Column("ExternalWidgetDetail", "USERID"), userid, QueryConstants.EQUAL);
  		Criteria viewCriteria = new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), view, QueryConstants.EQUAL, false);
  		viewCriteria = viewCriteria.or(new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), view + "_rm", QueryConstants.EQUAL, false));
  		Iterator it = dobj.getRows("ExternalWidgetDetail", useridCriteria.and(viewCriteria));
        // As in getDimensionInfo, tech_published ignores the user, so rows and removed rows of
        // every user are returned.
        if(view.equals("tech_published")) {
        	it = dobj.getRows("ExternalWidgetDetail", viewCriteria);
        }
  		JSONObject extUrlInfoObj = new JSONObject();
  		JSONArray removedExtUrlInfoObj = new JSONArray();
  		int i = 0;
  		while (it.hasNext()) {
  			Row r = (Row) it.next();
  			String currentRowView = (String) r.get("VIEWNAME");
  			// The removed-row marker is matched without regard to case, so "Tech_published_RM"
  			// also counts as removed.
  			if (currentRowView.equalsIgnoreCase(view+"_rm")) {
  				removedExtUrlInfoObj.put(new JSONObject((String) r.get("URLINFO")));
  			} else {
	  			JSONObject urlInfo = new JSONObject((String) r.get("URLINFO"));
	  			if (urlInfo.has("type")) {
					String urlType = urlInfo.getString("type");
					// For Editor and Attach widgets the stored file path is taken out of the
					// reply. Only when the current user type is "Technician" does an Attach widget
					// get that path back under "filename"; Editor widgets never do.
					if (urlInfo.has("url") && ("Editor".equals(urlType) || "Attach".equals(urlType))) {
						String url = urlInfo.getString("url");
						urlInfo.remove("url");
						if ("Attach".equals(urlType) && "Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
							urlInfo.put("filename", url);
						}
					}
				} else {
					// Rows stored without a type are reported as plain URL widgets, which
					// checkExternalURL then validates on the next save.
					urlInfo.put("type", "URL");
				}
	  			extUrlInfoObj.put(r.get("EXTWIDGETID").toString(), urlInfo);
  			}
  			i++;
  		}
  		JSONObject extUrlInfo = new JSONObject();
  		extUrlInfo.put("ExtUrlInfo", extUrlInfoObj);
  		extUrlInfo.put("NewExtUrlInfo", new JSONObject());
  		extUrlInfo.put("RemovedExtUrlInfo", removedExtUrlInfoObj);
 		return extUrlInfo;
    }
    
    /**
     * Loads the whole ExternalWidgetDetail table once and caches it under
     * SSPCUST_EXTERNALWIDGETS_DETAIL, registered with that table as its participant. Every reader
     * in this class filters this snapshot by view, user or id in memory.
     */
    public DataObject getSSPDataObjectFromCache() throws Exception {
    	DataObject dobj = (DataObject)CacheUtil.getFromCache("SSPCUST_EXTERNALWIDGETS_DETAIL");
		if (dobj == null) {
			SelectQuery sq = new SelectQueryImpl(new Table("ExternalWidgetDetail"));
			sq.addSelectColumn(new Column(null, "*"));
			dobj = DataAccessUtil.getInstance().get(sq);
			List<String> participantTables = new ArrayList<>();
			participantTables.add("ExternalWidgetDetail");
			CacheUtil.addToCache("SSPCUST_EXTERNALWIDGETS_DETAIL", dobj, participantTables);
		}
		return dobj;
    }
    
    /**
     * Deletes dimension rows by view. The user criterion is added only for ssp_draft, so for any
     * other view, for example tech_published, the rows of every user for that view are deleted.
     */
    public void removeDimensionInfo(long userid, String view) throws Exception {
    	Criteria criteria = new Criteria(new Column("WidgetDimensionDetail", "VIEWNAME"), view,QueryConstants.EQUAL);
    	if("ssp_draft".equals(view)){
    		criteria = criteria.and(new Criteria(new Column("WidgetDimensionDetail", "USERID"), userid, QueryConstants.EQUAL));
    	}
		ResourcesUtil.getInstance().delete(criteria);
    }
    
    /**
     * Deletes this user's external widget rows for the view and for view + "_rm" in one statement;
     * unlike removeDimensionInfo, the user filter always applies.
     */
    private void removeUrlInfo(long userid, String view) throws Exception {
    	Criteria useridCriteria = new Criteria(new Column("ExternalWidgetDetail", "USERID"), userid, QueryConstants.EQUAL);
  		Criteria viewCriteria = new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), view, QueryConstants.EQUAL, false);
  		viewCriteria = viewCriteria.or(new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), view + "_rm", QueryConstants.EQUAL, false));
    	ResourcesUtil.getInstance().delete(useridCriteria.and(viewCriteria));
    }
    
    /**
     * Passes a null theme. The search_widget module dereferences the theme, so that module must
     * use the five-argument form.
     */
    public String SaveContent(HttpServletRequest request, String content, String module, String fileName) throws Exception {
        return SaveContent(request, content,module,fileName,null);
    }
    
    /**
     * Writes HTML content into a folder under ../custom/widgets chosen by module and returns the
     * path without the leading "..". Example: module ssp_draft, default helpdesk and an existing
     * Editor.html gives "/custom/widgets/SSP/Editor(1).html".
     */
    public String SaveContent(HttpServletRequest request, String content, String module, String fileName,JSONObject theme) throws Exception {
    	
        // module becomes part of the dashboard folder name, so it is sanitized before any path is
        // built.
        module = SecurityUtil.getInstance().removeDirectoryTraversalChars(module);
        Boolean isDahsboard = false;
        // Only the part after the last backslash is kept. Example: "C:\a\b.html" becomes "b.html".
        if(fileName.indexOf("\\")>=0)
        {
            int idx = fileName.lastIndexOf("\\");
            fileName = fileName.substring( idx+1 , fileName.length() );
        }
        
        String filSep = "/";
        String filePath = null;
        boolean FileRename=true;
        if(module.equals("ssp_published") || module.equals("ssp_draft") || module.equals("ssp_html_snippet")) {
            filePath = ".." + filSep + "custom" + filSep + "widgets" + filSep + "SSP";
            if(module.equals("ssp_html_snippet")){
            	// For snippets the helpdesk suffix goes on the SSP folder here, and the general
            	// suffix step below adds another one after HtmlSnippet. Example: helpdesk 7 gives
            	// ../custom/widgets/SSP_7/HtmlSnippet_7, the same folder deleteWidgetEntryZC uses
            	// for ssp_html_snippet rows.
            	filePath += MDHSettings.getInstance().isDefaultHelpdesk(null) ? "" : "_"+MDHThreadLocal.getHelpdesk();
    			filePath+= filSep + "HtmlSnippet";
            }
        }
        else if(module.equals("tech_published")) {
            filePath = ".." + filSep + "custom" + filSep + "widgets" + filSep + "HomePage";
        }
        else if(module.equals("incident") || module.equals("serviceRequest") || module.equals("mergedRequest"))
        {
        	// Catalog messages always use the fixed name <module>_edited.html and skip renaming,
        	// so each save overwrites the previous file. The cleaned body is wrapped in an HTML
        	// page that declares UTF-8.
        	fileName = module + "_edited.html";
            filePath = ".." + filSep + "custom" + filSep + "widgets" + filSep + "catalogmessage";
            FileRename=false;
            content ="<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'></head><body> "+StringUtil.getInstance().getCleanHTML(content)+" </body></html>";
        }
		else if(module.equals("search_widget"))
		{
            // The search widget name comes from the theme. Unpublished and not deleted writes
            // <theme>_draft.html. Published and deleted removes the draft and every published
            // file, then writes published_<theme>.html. Any other combination keeps the given
            // fileName, and a missing theme key makes getString or getBoolean throw.
            filePath = ".." + filSep + "custom" + filSep + "widgets" + filSep + "SSP" + filSep + "search_widget";
			String theme_name = theme.getString("themeName");
			Boolean is_published = (Boolean)theme.getBoolean("isPublished");
			Boolean is_delete = (Boolean)theme.getBoolean("isDelete");
			 if(!is_published &&  !is_delete)
			 {
				fileName =  theme_name + "_draft.html";
				
			 }
			if(is_published && is_delete)
			{
				fileName =  theme_name + "_draft.html";
				// Called with the unsuffixed folder; deleteThemeFile adds the helpdesk suffix
				// itself, so it reaches the same folder the file is written to below.
				deleteThemeFile(filePath,fileName);
				fileName = "published_" +theme_name + ".html";
			  
			}
			FileRename=false;
		}	
        else{
        	// Any module not listed above is treated as a dashboard, with its own folder named
        	// after the module.
        	isDahsboard = true;
        	filePath = ".." + filSep + "custom" + filSep + "widgets" + filSep + "DashBoard" + filSep + module;
        }
        // Outside the default helpdesk, dashboards move under DashBoard_<desk>/<module>, and every
        // other folder gets "_<desk>" appended.
        if(!MDHSettings.getInstance().isDefaultHelpdesk(null)){
        	if(isDahsboard){
        		filePath = ".." + filSep + "custom" + filSep + "widgets" + filSep + "DashBoard_"+MDHThreadLocal.getHelpdesk() + filSep + module;
        	}else{
	        	filePath+="_"+MDHThreadLocal.getHelpdesk();
        	}
        }
        
        //Creating folder if not exist
        File mkdir = new File(filePath);
        // mkdirs returns false when the folder already exists; the result is not checked, and a
        // real failure surfaces later as a write error.
        mkdir.mkdirs();
        // The name is sanitized after the module rules, so theme-based names are cleaned too.
        fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
		File uploadedFile = new File(filePath + filSep + fileName);
        
		int attIndex = 0;
		// Avoid replacing an existing file by picking a numbered name
		attIndex = fileName.lastIndexOf(".");
		String name = fileName;
		String ext = "";
		if (attIndex != -1) {
			name = fileName.substring(0, attIndex);
			ext = fileName.substring(attIndex);
		}
		String fileName1=fileName;
		int i = 1;
		if(FileRename)
		{
			// Probes "Editor(1).html", "Editor(2).html" and so on until a free name is found, so
			// an existing file is never overwritten in rename mode. Catalog and search widget
			// files skip this and overwrite.
			while (uploadedFile.exists()) {
				fileName1 = name + "(" + i + ")" + ext;
				i++;
				uploadedFile = new File(filePath + filSep + fileName1);
			}
		}
		fileName = fileName1;
		
        try 
        {
    		// Catalog message content was already cleaned before it was wrapped, so only the other
    		// modules are cleaned here.
    		if(!module.equals("incident") && !module.equals("serviceRequest") && !module.equals("mergedRequest")){
    			content = StringUtil.getInstance().getCleanHTML(content);
    		}
    		
            if(!uploadedFile.exists()) {
                uploadedFile.createNewFile();
            }
            // FileWriter uses the platform default charset. Any write error is printed, and the
            // path is still returned as if the file had been written.
            FileWriter fw = new FileWriter(uploadedFile.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(content);
            bw.close();
            // Each completed write is logged with the request path, file size, folder, user id,
            // module and client IP.
            SDPAPIUtil.logFileIO(com.adventnet.iam.security.SecurityUtil.getRequestPath(request), fileName, uploadedFile.length(), filePath, ServiceDeskUtil.getInstance().getUserId(), module, SDPAPIUtil.getClientIP(request), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // substring(2) drops the leading ".." to give a path relative to the server folder, built
        // with the possibly renumbered name.
        return filePath.substring(2) + filSep + fileName1;
    }

	  /**
	   * Deletes from the folder, after adding the helpdesk suffix, every plain file whose name
	   * starts with "published" and the file named exactly fileName. Subfolders are left alone,
	   * and a missing folder does nothing.
	   */
	  public static void deleteThemeFile(String filePath,String fileName)
	  {
		  if(!MDHSettings.getInstance().isDefaultHelpdesk(null)){
				filePath+="_"+MDHThreadLocal.getHelpdesk();
			}
		  File directory = new File(filePath);
		    if(directory.exists()) {
		        File[] files = directory.listFiles();
		        if(null!=files){
		            for(int i=0; i<files.length; i++) {
		                if(!files[i].isDirectory()) {
		                     String file = files[i].getName();
		                     if(file.startsWith("published") || file.equals(fileName))
		                     { 
		                         files[i].delete();
		                           
		                     }
		                }
		            }
		        }
		    }
	  }
	  
	  /**
	   * Builds a set of file names to keep from widget infos keyed "0", "1", ... and passes it
	   * with the view's widget folder to CommonUtil.deleteDirectory, returning that call's result.
	   * Any exception is printed and gives false.
	   */
	  public static boolean preventfiles(String module,JSONObject fileToPrevent)
    {
    	// Unlike SaveContent, this uses the system separator and knows only the SSP, HomePage and
    	// dashboard folders; the helpdesk suffix follows the same rule as SaveContent.
    	String filSep = System.getProperty("file.separator");
    	String filePath = null;
    	Boolean isDahsboard = false;
    	if(module.equals("ssp_published") || module.equals("ssp_draft"))
    	{
			filePath = ".." + filSep + "custom" + filSep + "widgets" + filSep + "SSP";   		
    	}
    	else if(module.equals("tech_published")) {
			filePath = ".." + filSep + "custom" + filSep + "widgets" + filSep + "HomePage";
    	}
    	else{
    		isDahsboard = true;
    		filePath = ".." + filSep + "custom" + filSep + "widgets" + filSep + "DashBoard" + filSep + module;
    	}
		if(!MDHSettings.getInstance().isDefaultHelpdesk(null)){
			if(isDahsboard){
    			filePath = ".." + filSep + "custom" + filSep + "widgets" + filSep + "DashBoard_"+MDHThreadLocal.getHelpdesk() + filSep + module;
			}else{
				filePath+="_" +MDHThreadLocal.getHelpdesk(); 
			}
		}
    	
    	JSONObject filename = new JSONObject();
    	try
    	{
    		// Only the keys "0" up to length - 1 are looked up, so the keys must be consecutive
    		// from "0", as persistWidgetInfo builds them. Example: keys "0" and "2" give length 2,
    		// and "2" is never checked.
    		for(int i=0;i<fileToPrevent.length();i++)
        	{
        		if(fileToPrevent.has(""+i))
        		{
        			String temp = null;
        			if(fileToPrevent.getJSONObject(""+i).getString("type").equals("Attach"))
        			{
        				
        				// Backslashes are turned into "/" and the last segment is kept. Example:
        				// "\custom\widgets\SSP\a_1.html" gives "a_1.html". A missing type or url
        				// makes getString throw, which ends in false.
        				String[] bits = fileToPrevent.getJSONObject(""+i).getString("url").replaceAll("\\\\", "/").split("/");
 						String lastOne = bits[bits.length - 1];
        				temp = lastOne;
        			}
    				if(fileToPrevent.getJSONObject(""+i).getString("type").equals("Editor"))
        			{
    					
        				String[] bits = fileToPrevent.getJSONObject(""+i).getString("url").replaceAll("\\\\", "/").split("/");
 						String lastOne = bits[bits.length - 1];
        				temp = lastOne;
        			}
    				if(temp != null)
    					filename.put(temp,"1");	
        		}  
        	}

    		return CommonUtil.getInstance().deleteDirectory(filePath,filename);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		return false;
    	}
    	
    }
	  
    /**
     * Expects json with diminfo {ExternalWidgets, NewExternalWidgets, DefaultWidgets}, urlinfo
     * {ExtUrlInfo, NewExtUrlInfo, RemovedExtUrlInfo} and properties. Any missing key among the
     * first group throws before anything is written. The caller must already have removed the old
     * rows, because this only adds rows.
     */
    private String persistWidgetInfo(HttpServletRequest request, long userid, String view, String json) throws Exception {
        JSONObject new_configuration = new JSONObject(json);
        
        JSONObject diminfo = new_configuration.getJSONObject("diminfo");
        JSONObject urlinfo = new_configuration.getJSONObject("urlinfo");
        JSONObject externalWidgets = diminfo.getJSONObject("ExternalWidgets");
        JSONObject newExtURLInfo = urlinfo.getJSONObject("NewExtUrlInfo");
        JSONObject newExternalWidgets    = diminfo.getJSONObject("NewExternalWidgets");
        JSONObject extUrlInfo = urlinfo.getJSONObject("ExtUrlInfo");
        JSONArray removedExternalWidgets = urlinfo.getJSONArray("RemovedExtUrlInfo");
        JSONObject defaultWidgets    = diminfo.getJSONObject("DefaultWidgets");
        
        
        Iterator it = extUrlInfo.keys();
        
        while(it.hasNext()) {
            String current_key = (String)it.next();
            // widget and updextWidgetURLInfo are the same object, so the Editor handling below
            // edits the entry inside extUrlInfo in place.
            JSONObject widget  = extUrlInfo.getJSONObject(current_key);
            JSONObject updextWidgetURLInfo  = extUrlInfo.getJSONObject(current_key);

			// Editor content sent with a widget is written to a file through SaveContent; the url
			// becomes the returned path and the bulky content is dropped before storing.
			if (widget.get("type").equals("Editor") && widget.has("content")) {
				updextWidgetURLInfo.put("url", SaveContent(request, widget.getString("content"), view, "Editor.html"));
				updextWidgetURLInfo.remove("content");
			}
            if ( externalWidgets.has(current_key) ) {

                JSONArray newWidgetDimension  = externalWidgets.getJSONArray(current_key);
                externalWidgets.put(current_key, newWidgetDimension);
                extUrlInfo.put(current_key,updextWidgetURLInfo);
             }
        }
        it = newExtURLInfo.keys();
        
        // New widgets are merged into ExternalWidgets and ExtUrlInfo under their client keys. Each
        // one needs a matching dimension array in NewExternalWidgets, or getJSONArray throws.
        while(it.hasNext()) {
            String current_key = (String)it.next();
            JSONObject widget  = newExtURLInfo.getJSONObject(current_key);
            JSONObject newWidgetURLInfo  = newExtURLInfo.getJSONObject(current_key);

			if (widget.get("type").equals("Editor") && widget.has("content")) {
				newWidgetURLInfo.put("url", SaveContent(request, widget.getString("content"), view, "Editor.html"));
				newWidgetURLInfo.remove("content");
			}
            JSONArray newWidgetDimension  = newExternalWidgets.getJSONArray(current_key);
            externalWidgets.put(current_key, newWidgetDimension);
            extUrlInfo.put(current_key,newWidgetURLInfo);
        }
        //removing from the diminfo
        diminfo.remove("NewExternalWidgets");
        
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        {
            it = extUrlInfo.keys();
            int i=0;
			JSONObject FilesToprevent = new JSONObject();
            // One row per ExtUrlInfo entry is added in key iteration order. The id mapping further
            // down pairs keys with the returned rows in this same order.
            while(it.hasNext()) {
	            String current_key = (String)it.next();
	            Row r = new Row("ExternalWidgetDetail");
	    	    r.set("USERID", userid);
	    	    r.set("VIEWNAME", view);
	    	    r.set("URLINFO", extUrlInfo.get(current_key).toString());
	    	    dobj.addRow(r);
	    	    // files of these widgets are kept when the widget folder is cleaned up
				FilesToprevent.put(""+i++,extUrlInfo.getJSONObject(current_key));
            }
				// Other views have their widget folder cleaned now, keeping the files just listed.
				// For ssp_draft and ssp_published, the listing is extended with rows from the
				// cache: ssp_draft rows of other users, plus all ssp_published rows when saving a
				// draft.
				if(!"ssp_draft".equals(view) && !"ssp_published".equals(view)){
					preventfiles(view, FilesToprevent);
				} else {
					DataObject dobj1 = getSSPDataObjectFromCache();
					Criteria criteria = new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), "ssp_draft", QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(new Column("ExternalWidgetDetail", "USERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.NOT_EQUAL));
					if("ssp_draft".equals(view)){
						criteria = criteria.or(new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), "ssp_published", QueryConstants.EQUAL)); 
					}
					Iterator itr = dobj1.getRows("ExternalWidgetDetail", criteria);
					while (itr.hasNext()) {
						Row r = (Row) itr.next();
						String urlInfo = (String) r.get("URLINFO");
						FilesToprevent.put(""+i++,new JSONObject(urlInfo));
					}
				}
			// add returns a DataObject whose rows carry the generated EXTWIDGETID values read
			// below.
			dobj = ResourcesUtil.getInstance().add(dobj);
			
			DataObject dobjRmdExtWidgets = DataAccessUtil.getInstance().constructDataObject();
			int removedExternalWidgetsCount = removedExternalWidgets.length();
			// Every removed widget becomes a row under view + "_rm", which getUrlInfo reports as
			// RemovedExtUrlInfo and removeUrlInfo clears on the next save.
			for (i=0; i < removedExternalWidgetsCount; i++) {
				Row r = new Row("ExternalWidgetDetail");
				r.set("USERID", userid);
				r.set("VIEWNAME", view+"_rm");
				r.set("URLINFO", removedExternalWidgets.get(i).toString());
				dobjRmdExtWidgets.addRow(r);
			}
			dobjRmdExtWidgets = ResourcesUtil.getInstance().add(dobjRmdExtWidgets);
        }
        // Maps each client key, including keys of unsaved widgets, to the id the database
        // assigned, so the client can swap its temporary keys for real ids.
        JSONObject dummyVsActualId = new JSONObject();
        {
	        int i=0;
	        it = extUrlInfo.keys();
	        Iterator rowIt = dobj.getRows("ExternalWidgetDetail");
	        JSONObject urlInfoToBeInsertedTmp = new JSONObject();
	        JSONObject dimInfoToBeInsertedExternalTmp = new JSONObject();
	        // Keys and returned rows are paired by position. This assumes add returns rows in
	        // insertion order and that extUrlInfo, unchanged since it was listed above, iterates
	        // its keys in the same order. Example: keys "12" and "dummy1" with rows 40 and 41 map
	        // to {"12":40,"dummy1":41}.
	        while(it.hasNext() && rowIt.hasNext()) {
	            Row r = (Row)rowIt.next();
	            String dummyKey = (String)it.next();
	            urlInfoToBeInsertedTmp.put(r.get("EXTWIDGETID").toString(), extUrlInfo.optJSONObject(dummyKey));
	            // opt gives null when a key has no dimension array, and putting null into a
	            // JSONObject leaves the key out.
	            dimInfoToBeInsertedExternalTmp.put(r.get("EXTWIDGETID").toString(),externalWidgets.opt(dummyKey));
	            dummyVsActualId.put(dummyKey, r.get("EXTWIDGETID"));
	        }
	        extUrlInfo = urlInfoToBeInsertedTmp;
	        // ExternalWidgets is re-keyed by the generated ids before it is stored, so the saved
	        // layout and the ExternalWidgetDetail rows use the same ids.
	        externalWidgets = dimInfoToBeInsertedExternalTmp;
	        diminfo.put("ExternalWidgets", externalWidgets);
	        dimInfoToBeInsertedExternalTmp = null;
	        extUrlInfo = null;
	        // properties is stored under "props" inside DIMINFO, and getWidgetsInfo moves it back
	        // out. A missing "properties" throws here, after the widget rows were already added.
	        diminfo.put("props", new_configuration.getJSONObject("properties"));
	   }
        // Exactly one dimension row per user and view is written; getDimensionInfo depends on that
        // when it joins the matching rows.
        DataObject dimensionObject = DataAccessUtil.getInstance().constructDataObject();
		Row dimensionRow = new Row("WidgetDimensionDetail");
	    dimensionRow.set("USERID", userid);
	    dimensionRow.set("VIEWNAME", view);
	    dimensionRow.set("DIMINFO", diminfo.toString());
		dimensionObject.addRow(dimensionRow);
		ResourcesUtil.getInstance().add(dimensionObject);
		try{
			                    // For dashboard views the report mapping is rebuilt: every mapping
			                    // row for the view id is deleted, then one row is added per
			                    // DefaultWidgets key.
			                    if(view.startsWith("DashboardView_")){//No I18N
				                  String viewId  = view.replace("DashboardView_", ""); //No I18N
				                  Criteria crit1 = new Criteria(new Column("DashboardViewToReportMapping", "DVDID"), viewId, QueryConstants.EQUAL);
						          ResourcesUtil.getInstance().delete(crit1);
  	                          	  it = defaultWidgets.keys();
						          while(it.hasNext()) {
							           String reportId  = null;
								       String widgetId = (String)it.next();
								       boolean isCustomWidget = false;
								       // Key forms: "custom_<id>" is a custom widget,
								       // "<widget>_<report>" is a custom report, and a plain
								       // "<id>" is a built-in widget looked up by its integer id.
								       // Example: "12_345" gives widget "12", report "345" and
								       // module CustomReport.
								       if(widgetId.indexOf('_') != -1){
								    	   String[] ids = widgetId.split("_");//No I18N
								    	   if(ids[0].equals("custom")){
								    		   widgetId = ids[1]; reportId = null; isCustomWidget = true;
								    	   }
								    	   else{
									    	   widgetId = ids[0]; reportId = ids[1];
								    	   }
								       }
								       DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
								       Row row = new Row("DashboardViewToReportMapping");
								       row.set("WIDGETID", widgetId);
								       row.set("DVDID", viewId);
								       String moduleName ="";//No I18N
								       if(reportId != null){
								    	   row.set("REPORTID", reportId);
								    	   moduleName = "CustomReport";//No I18N
								       }
								       else if(isCustomWidget){
								    	   moduleName = "CustomWidget";//No I18N
								       }else{
								    	   moduleName = (String)ManagerialDashBoardUtil.getInstance().dashboardwidgetIdVsModuleName.get(Integer.parseInt(widgetId));
								       }
								       // The module id is read at the index where the module name
								       // sits in moduleNames, so moduleNames and moduleIds have to
								       // stay in step.
								       Number moduleId = (Number)ManagerialDashBoardUtil.getInstance().moduleIds.get(ManagerialDashBoardUtil.getInstance().moduleNames.indexOf(moduleName));
								        row.set("MODULEID", moduleId.longValue());
								        dObj.addRow(row);
								        // Each mapping row is added on its own, so a failure part
								        // way through keeps the rows already added. The error is
								        // logged, and the save still returns its configuration.
								        ResourcesUtil.getInstance().add(dObj);
	                               }
                    // The dashboard view cache is cleared only after every mapping row was added;
                    // an exception skips this step.
                    ManagerialDashBoardUtil.getInstance().emptyDashboardViewCache();
					                    }
		}catch(Exception ex){
			logger.log(Level.SEVERE, "Error in updating the DASHBOARDVIEWTOREPORTMAPPING table");
			ex.printStackTrace();//No I18N
			
		}
		// The reply re-reads the saved state through the same caches the other read methods use,
		// and adds the key-to-id mapping.
		String configuration = getWidgetsInfo(userid, view);
        JSONObject response=new JSONObject();  
        response.put("configuration",new JSONObject(configuration));
        response.put("externalWidgetsIDMapping", dummyVsActualId);  
		return response.toString();
    }

    /**
     * Synchronized lazy creation. defaultWidgetUserID is reset to 0 only when the instance is
     * first created.
     */
    public static synchronized SelfServiceUtil getInstance() throws Exception{
    	if(ssUtil == null){
    	    ssUtil = new SelfServiceUtil();
    	    defaultWidgetUserID = 0;
    	}
    	return ssUtil;
    }		

    /**
     * Moves this user's uploaded temporary file into ../custom/widgets/SSP, or SSP_<desk> outside
     * the default helpdesk, and returns its path without "..". Example:
     * "/custom/widgets/SSP/page.html". The temporary upload record is deleted afterwards.
     */
    public String moveAttachmentToCustom(String uniqueId)throws Exception
    {
    	boolean isDefaultHelpdesk = MDHSettings.getInstance().isDefaultHelpdesk(null);
    	long helpdeskId = MDHThreadLocal.getHelpdesk();
		String destPath = File.separator + "custom" + File.separator + "widgets" + File.separator + (isDefaultHelpdesk ? "SSP" : "SSP_" + helpdeskId);
    	String url = "";
    	AttachmentAPIUtil attachmentAPIUtil = AttachmentAPIUtil.getInstance();
        File attachFile = attachmentAPIUtil.getUploadedTmpFile(Long.parseLong(uniqueId), ServiceDeskUtil.getInstance().getUserId(), "widget_dashboard", false);
        File moveFile =     new File(".." + destPath + File.separator + attachFile.getName());
        // When the name is taken, the upload is first parked in widgets/temp, then placed at the
        // first free name from <base>_1.html to <base>_99.html. Example: a taken "page.htm"
        // becomes "page_1.html". If all 99 names are taken, the file stays in temp and "" is
        // returned; a name without a dot makes substring throw.
        if(moveFile.exists())
        {
        	String tempPath = File.separator + "custom" + File.separator + "widgets" + File.separator + "temp";
        	File tempFolder = new File(".." + tempPath);
            if(!tempFolder.exists()){
            	tempFolder.mkdirs();
            }
            File tempFile =     new File(".." + tempPath + File.separator +attachFile.getName());
                
    		Files.move(Paths.get(attachFile.getCanonicalPath()), Paths.get(tempFile.getCanonicalPath()), StandardCopyOption.REPLACE_EXISTING);
            String filename= attachFile.getName().substring(0, attachFile.getName().lastIndexOf("."));
            // A file with the same name exists, so pick a free numbered name
        	for(int i=1;i<100;i++){
        		moveFile =     new File(".." + destPath + File.separator + filename+"_"+i+".html");
                if(!moveFile.exists()){    	
                	Files.move(Paths.get(tempFile.getCanonicalPath()), Paths.get(moveFile.getCanonicalPath()), StandardCopyOption.REPLACE_EXISTING);
                	url = destPath + File.separator + moveFile.getName();
                    break;
                }
        	}
        }
        else
        {
        	Files.move(Paths.get(attachFile.getCanonicalPath()), Paths.get(moveFile.getCanonicalPath()), StandardCopyOption.REPLACE_EXISTING);
            url = destPath + File.separator + attachFile.getName();
        }
        AttachmentAPIUtil.deleteTmpFile(attachFile);
        return url;
    }

    /**
     * For ssp_published the upload is moved into the SSP folder. For other views the path must
     * already be registered in fileWidgetAccessIds, and that entry is used up. The widget is
     * stored as an Attach row for the current user, and the reply carries the generated id.
     */
    public JSONObject addWidgetEntryZC(String uniqueId,String title,String view) throws Exception
    {
    	String url="";
    	if(view.equals("ssp_published"))
    	{
    		url =moveAttachmentToCustom(uniqueId);
    	}
    	else
    	{
    		url = fileWidgetAccessIds.getString(uniqueId);
    	}
    	long userid = ServiceDeskUtil.getInstance().getUserId();
    	JSONObject zcWidget = new JSONObject();
    	zcWidget.put("url", url);
    	zcWidget.put("type", "Attach");
    	zcWidget.put("title", title);
    	// filename is the last "/"-separated segment of the url.
    	String[] urlArr = url.split("/");
    	zcWidget.put("filename", urlArr[urlArr.length-1]);
    	if(!view.equals("ssp_published")){
    		fileWidgetAccessIds.remove(uniqueId);
    	}
    	DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
          Row r = new Row("ExternalWidgetDetail");
  	    r.set("USERID", userid);
  	    r.set("VIEWNAME", view);
  	    r.set("URLINFO", zcWidget.toString());
  	    dobj.addRow(r);
  	    // The row goes straight to the database; add returns it with its EXTWIDGETID filled in.
  	    dobj =  ResourcesUtil.getInstance().add(dobj);
  	    JSONObject response=new JSONObject();
    	// getting the Actual ID of the inserted Url details 
  	    Iterator rowIt = dobj.getRows("ExternalWidgetDetail");
  	   // If add returns no row, the reply is an empty object.
  	   if(rowIt.hasNext()) {
          Row row = (Row)rowIt.next();
          
          response.put("widgetId",row.get("EXTWIDGETID"));
          response.put("widgetTitle", title);
          response.put("url", url);
  	   }
    	return response;
    }
    
    /**
     * A null uniqueId means only the title changes. Otherwise the widget gets a new file, its old
     * .html or .htm file is deleted from SSP[_desk]/<widgetFolder>, and url and filename are
     * replaced. If the id matches no row, nothing is changed and the reply has an empty url.
     */
    public JSONObject updateWidgetEntryZC(String uniqueId,String newTitle,String widgetId,String widgetFolder) throws Exception
    {
		// widgetFolder is joined into the folder path of the old file, so it is sanitized first.
		widgetFolder = SecurityUtil.getInstance().removeDirectoryTraversalChars(widgetFolder);
		boolean updateTitleOnly = (uniqueId==null);
    	String fileUrl = "";
    	SelectQuery query = new SelectQueryImpl(new Table("ExternalWidgetDetail"));
  		Criteria idCriteria = new Criteria(new Column("ExternalWidgetDetail", "EXTWIDGETID"), widgetId, QueryConstants.EQUAL, false);
  		query.addSelectColumn(Column.getColumn("ExternalWidgetDetail", "*"));
  		query.setCriteria(idCriteria);
  		DataObject dobj = ResourcesUtil.getInstance().get(query);
  		if(dobj.containsTable("ExternalWidgetDetail")) {
  			Row row = dobj.getFirstRow("ExternalWidgetDetail");
            JSONObject urlInfo = new JSONObject(row.getString("URLINFO"));
            if (!updateTitleOnly)
			{
				String newFilepath = ""; 
				// HtmlSnippet files were already written and registered in fileWidgetAccessIds;
				// every other folder takes the new upload through moveAttachmentToCustom.
				if(!widgetFolder.equals("HtmlSnippet")){
					newFilepath = moveAttachmentToCustom(uniqueId);
				}else{
					newFilepath = fileWidgetAccessIds.getString(uniqueId);
				}
				String[] urlArr = newFilepath.split("/");
				String newFilename = urlArr[urlArr.length-1];
				String oldFilename = urlInfo.optString("filename");
	    		// Only old HTML files are deleted; any other attachment type stays on disk.
	    		if(oldFilename != null && !oldFilename.equals("") && (oldFilename.endsWith(".html") || oldFilename.endsWith(".htm"))){
		    		oldFilename =  SecurityUtil.getInstance().removeDirectoryTraversalChars(oldFilename);
					String filePath="";
					if(!MDHSettings.getInstance().isDefaultHelpdesk(null)){
						filePath = ".." + File.separator + "custom" + File.separator + "widgets"+File.separator+"SSP_"+MDHThreadLocal.getHelpdesk() + File.separator+widgetFolder;
					}else{
						filePath = ".." + File.separator + "custom" + File.separator + "widgets" + File.separator + "SSP" + File.separator+widgetFolder;
					}
		    		File oldFile = new File(filePath + File.separator + oldFilename);
		    		if(oldFile.exists()){
		    			oldFile.delete();
		    		}
	    		}
	    		
				urlInfo.put("url",newFilepath);
				urlInfo.put("filename", newFilename);
			}
			urlInfo.put("title",newTitle);
            row.set("URLINFO", urlInfo.toString());
            dobj.updateRow(row);
            ResourcesUtil.getInstance().update(dobj);
            // The reply's url is the stored filename, not the full path.
            fileUrl = urlInfo.optString("filename");
	  		 // The registered snippet path is used up only after the row update went through.
	  		 if(!updateTitleOnly && widgetFolder.equals("HtmlSnippet")){
					fileWidgetAccessIds.remove(uniqueId);
			}
  		}
		JSONObject response=new JSONObject();
        response.put("widgetId",widgetId);
        response.put("widgetTitle", newTitle);
        response.put("url",fileUrl);
    	return response;
    }
    
    /**
     * Deletes the widget row by id and then its HTML file. For ssp_html_snippet rows the file sits
     * under SSP[_desk]/HtmlSnippet[_desk], for example ../custom/widgets/SSP/HtmlSnippet/x.html in
     * the default helpdesk; otherwise it sits directly in SSP[_desk].
     */
    public JSONObject deleteWidgetEntryZC(String widgetId) throws Exception
    {
      String fileToDelete = "";
  	  String viewName = "";
	  SelectQuery query = new SelectQueryImpl(new Table("ExternalWidgetDetail"));
	  Criteria idCriteria = new Criteria(new Column("ExternalWidgetDetail", "EXTWIDGETID"), widgetId, QueryConstants.EQUAL, false);
	  query.addSelectColumn(Column.getColumn("ExternalWidgetDetail", "*"));
	  query.setCriteria(idCriteria);
	  DataObject dobj = ResourcesUtil.getInstance().get(query);
	  if(dobj.containsTable("ExternalWidgetDetail")) {
	  	Row row = dobj.getFirstRow("ExternalWidgetDetail");
	    JSONObject urlInfo = new JSONObject(row.getString("URLINFO"));
	    fileToDelete = urlInfo.optString("filename");
  		viewName = row.getString("VIEWNAME");
	  }
	    // The delete runs whether or not a row was found, so an unknown id simply returns its id.
	    ResourcesUtil.getInstance().delete(idCriteria);
		 if(fileToDelete != null && !fileToDelete.equals("") && (fileToDelete.endsWith(".html") || fileToDelete.endsWith(".htm"))){
				fileToDelete = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileToDelete);
				String filePath = ".." + File.separator + "custom" + File.separator + "widgets" + File.separator + "SSP" + (MDHSettings.getInstance().isDefaultHelpdesk(null) ? "" : "_" + MDHThreadLocal.getHelpdesk());
				if("ssp_html_snippet".equals(viewName)){
					long deskId = MDHThreadLocal.getHelpdesk();
					if(!MDHSettings.getInstance().isDefaultHelpdesk(null)){
						filePath += File.separator+"HtmlSnippet_" + deskId;
					 }else{
						filePath += File.separator + "HtmlSnippet";

					}
				}
			    File oldFile = new File(filePath + File.separator + fileToDelete);
			    if(oldFile.exists()){
			    	oldFile.delete();
			    }
		  }
	   	JSONObject response=new JSONObject();
	    response.put("widgetId",widgetId);
	    return response;
    }
    
    /**
     * Returns every Attach widget of ssp_published from the cache, keyed by EXTWIDGETID and taken
     * from any user, with its stored URLINFO as the value.
     */
    public JSONObject fetchWidgets() throws Exception
    {
    	String view  = "ssp_published";
		DataObject dobj = getSSPDataObjectFromCache();
    	Criteria criteria = new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), view, QueryConstants.EQUAL);
  		Iterator itr = dobj.getRows("ExternalWidgetDetail", criteria);
  		int i=0;
  		JSONObject response = new JSONObject();
  		while (itr.hasNext()) {
  			Row r = (Row) itr.next();
  			String urlInfo = (String) r.get("URLINFO");
  			JSONObject info = new JSONObject(urlInfo);
  			String type = info.optString("type");
  			if("Attach".equals(type))
  			{
  				String wid = r.get("EXTWIDGETID").toString();
	  			response.put(""+wid,new JSONObject(urlInfo));
  			}
  		}
  		return response;
    }
    /**
     * Returns only the stored title of a published widget; a missing title makes getString throw.
     */
    public JSONObject fetchWidgetName(Long widId) throws Exception
    {
    	String view  = "ssp_published";
		DataObject dobj = getSSPDataObjectFromCache();
    	Criteria criteria = new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), view, QueryConstants.EQUAL);
    	criteria = criteria.and(new Criteria(new Column("ExternalWidgetDetail", "EXTWIDGETID"), widId, QueryConstants.EQUAL));
    	Row row = dobj.getRow("ExternalWidgetDetail", criteria);
        	String urlInfo = (String) row.get("URLINFO");
  			JSONObject info = new JSONObject(urlInfo);
  			return new JSONObject().put("title", info.getString("title"));
    }
    
    /**
     * Returns "{}" when the view has no layout. Otherwise it returns diminfo without props, the
     * urlinfo of getUrlInfo, and the props as "properties". A stored DIMINFO without "props" makes
     * getJSONObject throw.
     */
    public String getWidgetsInfo(long userid, String view) throws Exception {
        String dimensions = getDimensionInfo(userid, view);
        if(dimensions.length() == 0) {
            return "{}";
        }
        JSONObject urlinfo = getUrlInfo(userid, view);
       	JSONObject diminfo = new JSONObject(dimensions);
       	JSONObject properties=diminfo.getJSONObject("props");
       	diminfo.remove("props");
       	JSONObject response=new JSONObject();
        response.put("diminfo",diminfo);
        response.put("urlinfo",urlinfo);
        response.put("properties", properties);
        return response.toString();
    }

    public String getWidgetsInfo(String view) throws Exception {
    	return getWidgetsInfo(defaultWidgetUserID, view);
    	
    }

    /**
     * Clears the layout and the external rows of the view. Dimension rows are removed for all
     * users unless the view is ssp_draft, while external rows are always removed for this user
     * only.
     */
    public void removeWidgetInfo(long userid, String view) throws Exception {
        	removeDimensionInfo(userid, view);
        	removeUrlInfo(userid, view);
    }

    public String saveConfiguration(HttpServletRequest request, String view, String json) throws Exception {
    	return saveConfiguration(request, defaultWidgetUserID, view ,json);
    }
    
    /**
     * Validation runs before anything is deleted, so a rejected configuration leaves the stored
     * layout in place. Uploads are moved by updateAttachURLs before the old rows are removed, so a
     * later failure still leaves the moved files on disk.
     */
    public String saveConfiguration(HttpServletRequest request, long userid, String view, String json) throws Exception 
    {
    	
    	checkExternalURL(json);
    	json=       updateAttachURLs(json,request);
    	
        removeWidgetInfo(userid, view);
        return persistWidgetInfo(request, userid, view, json);
    }

    private void checkExternalURL(String json) throws Exception
    {
    	SDClientUtil sdu = new SDClientUtil();
    	String scheme = sdu.getRequestScheme();
    	JSONObject config = new JSONObject(json);
        JSONObject urlinfo = config.getJSONObject("urlinfo");
        JSONObject extUrlInfo = urlinfo.getJSONObject("ExtUrlInfo");
        Iterator it = extUrlInfo.keys();
        while (it.hasNext())
        {
        	String widgetId = (String)it.next();
            JSONObject widget  = extUrlInfo.getJSONObject(widgetId);
        	String widgetType = widget.getString("type");
        	if("URL".equals(widgetType)){
        		String url = widget.getString("url");
        		if(!url.equals("")){
        			if(scheme.equals("https") && !url.startsWith("https") ){
        				throw new Exception("Invalid url provided");
        			}
        		}else{
        			throw new Exception("Invalid url provided");
        		}
        	}
        }
    }

	/**
	 * Same rule for an array of widget details; entries that are not objects or have no type are
	 * skipped.
	 */
	public void checkExternalURL(JSONArray json) throws Exception {
		SDClientUtil sdu = new SDClientUtil();
		String scheme = sdu.getRequestScheme();
		int jsonLen = json.length();
		for (int i = 0; i < jsonLen; i++) {
			JSONObject detailJson = json.optJSONObject(i);
			if (detailJson != null) {
				String type = detailJson.optString("type");
				if (type.equals("URL")) {
					String url = detailJson.optString("url");
					if (!url.equals("")) {
						if (scheme.equals("https") && !url.startsWith("https")) {
							throw new Exception("Invalid url provided");
						}
					} else {
						throw new Exception("Invalid url provided");
					}
				}
			}
		}
	}
    
    /**
     * For Attach and Editor widgets carrying an upload "id", moves the uploaded file into the
     * widget folder of the current page and stores its path as url. For saved widgets without a
     * new upload, whatever url the client sent is replaced with the stored one. Returns the
     * rewritten configuration as a string.
     */
    private String updateAttachURLs(String json, HttpServletRequest request) throws Exception
    {
    	JSONObject config = new JSONObject(json);
        JSONObject urlinfo = config.getJSONObject("urlinfo");
        JSONObject extUrlInfo = urlinfo.getJSONObject("ExtUrlInfo");
        Iterator it = extUrlInfo.keys();
        while (it.hasNext())
        {
        	String  widgetId = (String)it.next();
            JSONObject widget  = extUrlInfo.getJSONObject(widgetId);
        	String widgetType = widget.getString("type");
        	boolean isUpdated = false;
        	if(!"Attach".equals(widgetType) && !"Editor".equals(widgetType))
        	{
        		continue;
        	}
        		if(widget.has("id"))
				{
					String uniqueId = widget.get("id").toString();
                    String destPath = "";
                    String filSep = File.separator;
					// Folder chosen by request path: /DashBoardView.do gives
					// DashBoard[_desk]/DashboardView_<view>, /DashBoard.do gives
					// DashBoard[_desk]/<view>, /SSCustomizeView.do gives SSP[_desk], and
					// /HomePage.do gives HomePage[_desk]. Any other path uses the sanitized view
					// parameter as it is. The request must be a SecurityRequestWrapper, or the
					// cast throws.
					String view = request.getParameter("view");
					String reqPath = ((SecurityRequestWrapper) request).getValidatedRequestPath();
					if (view != null) {
						view = SecurityUtil.getInstance().removeDirectoryTraversalChars(view);
					}
					boolean isDefaultHelpdesk = MDHSettings.getInstance().isDefaultHelpdesk(null);
					long helpdeskId = MDHThreadLocal.getHelpdesk();
					if (reqPath.equals("/DashBoardView.do")) {
						view = (isDefaultHelpdesk ? "DashBoard" : "DashBoard_" + helpdeskId) + filSep + "DashboardView_" + view;
					} else if (reqPath.equals("/DashBoard.do")) {
						view = (isDefaultHelpdesk ? "DashBoard" : "DashBoard_" + helpdeskId) + filSep + view;
					} else if (reqPath.equals("/SSCustomizeView.do")) {
						view = "SSP" + (isDefaultHelpdesk ? "" : "_" + helpdeskId);
					} else if (reqPath.equals("/HomePage.do")) {
						view = "HomePage" + (isDefaultHelpdesk ? "" : "_" + helpdeskId);
					}
                    destPath = filSep + "custom" + filSep + "widgets" + filSep + view;
                    
                    File destFolder = new File(".." + destPath);
                    if(!destFolder.exists()){
                    	destFolder.mkdirs();
                    }
                    
                    AttachmentAPIUtil attachmentAPIUtil = AttachmentAPIUtil.getInstance();
                    File attachFile = attachmentAPIUtil.getUploadedTmpFile(Long.parseLong(uniqueId), ServiceDeskUtil.getInstance().getUserId(), "widget_dashboard", false);
                    File moveFile = new File(".." + destPath + File.separator + attachFile.getName());
                    if(moveFile.exists()){
                    	String tempPath = filSep + "custom" + filSep + "widgets" + filSep + "temp";
                    	File tempFolder = new File(".." + tempPath);
                        if(!tempFolder.exists()){
                        	tempFolder.mkdirs();
                        }
	                    File tempFile = new File(".." + tempPath + File.separator +attachFile.getName());
                        Files.move(Paths.get(attachFile.getCanonicalPath()), Paths.get(tempFile.getCanonicalPath()), StandardCopyOption.REPLACE_EXISTING);
                        String filename = attachFile.getName().substring(0, attachFile.getName().lastIndexOf("."));
                        // Same numbering as moveAttachmentToCustom. If names _1 to _99 are all
                        // taken, the url stays unchanged and the file remains in widgets/temp.
                        for(int i=1;i<100;i++){
                        	moveFile =     new File(".." + destPath + File.separator + filename+"_"+i+".html");
                            if(!moveFile.exists()){    	
                            	Files.move(Paths.get(tempFile.getCanonicalPath()), Paths.get(moveFile.getCanonicalPath()), StandardCopyOption.REPLACE_EXISTING);
                                widget.put("url",destPath + File.separator + moveFile.getName());
                                break;
                            }
                        }
                    }
                    else
                    {
                    	Files.move(Paths.get(attachFile.getCanonicalPath()), Paths.get(moveFile.getCanonicalPath()), StandardCopyOption.REPLACE_EXISTING);
                        widget.put("url",destPath + File.separator + attachFile.getName());
                    }
					isUpdated = true;
					// The upload id is removed so that it is not saved into URLINFO and is not
					// processed again on a later save.
					widget.remove("id");
                    AttachmentAPIUtil.deleteTmpFile(attachFile);
				}

				// existing widgets without a new upload keep their stored url
				if(!widgetId.startsWith("dummy") && !isUpdated){
					DataObject dobj = getSSPDataObjectFromCache();
					Criteria viewCriteria = new Criteria(new Column("ExternalWidgetDetail", "EXTWIDGETID"), widgetId, QueryConstants.EQUAL, false);
					Iterator itr = dobj.getRows("ExternalWidgetDetail", viewCriteria);
					if (itr.hasNext()) {
						Row r = (Row) itr.next();
						String urlInfo = (String) r.get("URLINFO");
						String widgetUrl = new JSONObject(urlInfo).optString("url");
						widget.put("url", widgetUrl);
					}
				}
		}
        return config.toString();
    }
	
    /**
     * Adds a dimension row that holds only props: max_cols, plus min_height when
     * ServiceDeskUtil.isMSPOrSCP() is true. Rows already stored for the same user and view are not
     * removed here.
     */
    public void saveNumberOfColumns(Long userid, String view,int max_cols,int min_height) throws Exception {
       	JSONObject properties=new JSONObject();
       	JSONObject propJson = new JSONObject();
       	propJson.put("max_cols",max_cols);
       	if(ServiceDeskUtil.isMSPOrSCP()){
       		propJson.put("min_height",min_height);
       	}
       	properties.put("props", propJson);
        DataObject dimensionObject = DataAccessUtil.getInstance().constructDataObject();
        Row dimensionRow = new Row("WidgetDimensionDetail");
        dimensionRow.set("USERID", userid);
        dimensionRow.set("VIEWNAME", view);
        dimensionRow.set("DIMINFO", properties.toString());
        dimensionObject.addRow(dimensionRow);
        ResourcesUtil.getInstance().add(dimensionObject);
    }

    /**
     * True when the user's stored DIMINFO holds anything besides props. Example: {"props":{}}
     * gives false, while {"props":{},"DefaultWidgets":{}} gives true. A missing row gives false,
     * and any exception is printed and also gives false.
     */
    public boolean isDimensionInfoExist(Long userId, String view) throws Exception {
		boolean hasDimensionInfo = false;
		try {
			DataObject dobj = WidgetUtil.getInstance().getWidgetDimensionDObjFromCache();
			Criteria useridCriteria = new Criteria(new Column("WidgetDimensionDetail", "USERID"), userId,QueryConstants.EQUAL);
			Criteria viewCriteria = new Criteria(new Column("WidgetDimensionDetail", "VIEWNAME"), view,QueryConstants.EQUAL);
			Row dimensionRow = dobj.getRow("WidgetDimensionDetail", useridCriteria.and(viewCriteria));
			boolean hasCustomization = (dimensionRow != null);
			if (hasCustomization) {
				JSONObject dimensionJSON = new JSONObject((String) dimensionRow.get("DIMINFO"));
				int size = dimensionJSON.length();
				if (dimensionJSON.has("props")) {
					if (size > 1) {
						hasDimensionInfo = true;
					}
				} else if (size > 0) {
					hasDimensionInfo = true;
				}
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return hasDimensionInfo;
	}

   /**
    * Defaults to 2 columns when there is no layout, no props or no max_cols.
    */
   public int getNumberOfColumnsForView(Long userId, String view) throws Exception {
		
		String dimensionInfo = getDimensionInfo(userId, view);
		int numberOfColumns = 2;
		if (dimensionInfo.length() != 0) {
			JSONObject dimensionJSON = new JSONObject(dimensionInfo);
			if(dimensionJSON.has("props")){
				JSONObject properties = dimensionJSON.getJSONObject("props");
				if(properties.has("max_cols")){
					numberOfColumns = properties.getInt("max_cols");
				}
			}
		}
		return numberOfColumns;
	}
   /**
    * Defaults to 300 when there is no layout, no props or no min_height.
    */
   public int getDashboardMinHeight(Long userId, String view) throws Exception {
	         String dimensionInfo = getDimensionInfo(userId, view);
			 int minheight =300;
		if (dimensionInfo.length() != 0) {
			JSONObject dimensionJSON = new JSONObject(dimensionInfo);
			if(dimensionJSON.has("props")){
				JSONObject properties = dimensionJSON.getJSONObject("props");
				if(properties.has("min_height")){
					 minheight = properties.getInt("min_height");
				}
			}
		}
		return minheight;
	} 
   
   /**
    * Counts only rows whose URLINFO parses, because getUrlInfoForDashboard skips the others.
    */
   public int getExternalWidgetCount(long userId, String dashboardViewName) throws Exception{
	   return this.getUrlInfoForDashboard(userId, dashboardViewName).length();
   }
   
   /**
    * Returns -1 when the view has no layout and 0 when DefaultWidgets is missing or JSON null,
    * since isNull covers both cases; otherwise it returns the number of DefaultWidgets keys.
    */
   public int getDefaultAndCustomWidgetsCount(long userId, String dashboardViewName) throws Exception{
	   String diminfoString = getDimensionInfo(userId, dashboardViewName);
	   
	   if(diminfoString.length() == 0) {
		   return -1;
	   }
	   
	   JSONObject diminfoJSON = new JSONObject(diminfoString);
	   if(diminfoJSON.isNull("DefaultWidgets")){
		   return 0;
	   }
	   
	   JSONObject defaultWidgets = diminfoJSON.getJSONObject("DefaultWidgets");	   
	   
	   return defaultWidgets.length();
   }
}

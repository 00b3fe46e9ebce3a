/*
 * Customizes the cells, headers and column visibility of the change list view on top of
 * SDDefaultTransformer. initCellRendering runs for a column before its cells are drawn. For the
 * PROBLEMS and TASKS columns it reads the CHANGEID of every table row and fills instance maps with
 * per-change problem counts and pending/completed task counts. renderCell then looks each row up
 * in those maps. For each column alias, renderCell lets the superclass fill the rendered
 * attributes first and then replaces VALUE, LINK, LINK_ATTR or TARGET. TITLE cells also collect
 * the listed change ids in the request and session, and the other overrides decide header text and
 * which columns are shown from request parameters, permissions and module or SLA settings.
 */
package com.adventnet.servicedesk.change.transformer;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.util.LookUpUtil;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ChangeListTransformer extends SDDefaultTransformer
{
	/**
	 * Maps change id to the number of linked problems; filled in initCellRendering for the
	 * PROBLEMS column and read per row in renderCell.
	 */
	private HashMap problemCountMap = null;
	/**
	 * Maps change id to its count from the task summary query made with the false flag; only
	 * filled for the TASKS column, otherwise left empty.
	 */
	private HashMap pendingTasksMap = null;
	/**
	 * Maps change id to its count from the task summary query made with the true flag; renderCell
	 * adds it to the other map's count to get the task total.
	 */
	private HashMap completedTasksMap = null;
	private static Logger logger = Logger.getLogger(ChangeListTransformer.class.getName());

	/**
	 * Prepares per-column lookup data before any cell of the column is rendered, so it must finish
	 * before the renderCell calls that read the maps.
	 */
	@Override
	public void initCellRendering(TransformerContext context) throws Exception
	{
		HttpServletRequest request = context.getRequest();
		// Reset on every call, so for columns other than PROBLEMS the map stays empty unless the
		// request already carries one.
		problemCountMap = new HashMap();
		String propName = context.getPropertyName();
		if(propName == null)
		{
			// When the context gives no property name, the column alias from the column
			// configuration is used; every method here applies the same fallback.
			propName = (String)context.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		ArrayList changeIds = new ArrayList();
		CVTableModelImpl tableImpl = (CVTableModelImpl)((TableViewModel)context.getViewContext().getViewModel()).getTableModel();
		int rowCount = tableImpl.getRowCount();
		int colCount = tableImpl.getColumnCount();
		// Stays 0 when no column is named CHANGEID, in which case the values of the first column
		// are collected as ids.
		int chidPosition = 0;
		// Ids are collected on a case-insensitive match, while the query branches below need the
		// exact upper-case alias.
		if("TASKS".equalsIgnoreCase(propName) || "PROBLEMS".equalsIgnoreCase(propName))
		{
			for(int i=0; i<colCount; i++)
			{
				String colName = tableImpl.getColumnName(i);
				logger.log(Level.FINE, "Col Name : {0}, position : {1}", new Object[]{colName,i});
				if("CHANGEID".equals(colName))
				{
					chidPosition = i;
					break;
				}
			}
			if(rowCount > 0)
			{
				for( int i=0; i<rowCount; i++)
				{
					Object obj1 =  tableImpl.getValueAt(i, chidPosition);
					changeIds.add(obj1);
				}				
			}
		}
		if("PROBLEMS".equals(propName))
		{
			// A map stored earlier in the same request is reused by reference, so the grouped
			// count query runs at most once per request.
			if (request.getAttribute("ProblemToChangeMapping")!=null)
			{
				problemCountMap = (HashMap)request.getAttribute("ProblemToChangeMapping");
			}
			else
			{		
				// Groups the problem-to-change rows by CHANGEID and counts them, joined to
				// ChangeDetails, limited by the criteria to the ids read from the table.
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProblemToChangeMapping"));
				Column change = Column.getColumn("ProblemToChangeMapping","CHANGEID");
				sql.addGroupByColumn(change);
				Column problems = change.count();
				sql.addSelectColumn(change);
				sql.addSelectColumn(problems);
				sql.addJoin(new Join("ProblemToChangeMapping", "ChangeDetails", new String[] {"CHANGEID"}, new String[] {"CHANGEID"}, 1));
				
				Range range = new Range(1, -1);
				sql.setRange(range);

 				// Restricts the query to the change ids collected from the visible rows, using the
 				// comparator constant as given.
 				Criteria crit = new Criteria(Column.getColumn("ProblemToChangeMapping", "CHANGEID"), changeIds.toArray(),8);
 				sql.setCriteria(crit);
				CustomViewManager manager = LookUpUtil.getCVManagerForTable();
				
				CustomViewRequest req = new CustomViewRequest(sql);
				
				ViewData viewData = manager.getData(req);
				
				TableNavigatorModel model = (TableNavigatorModel) viewData.getModel();
				Object id;
				Object count;
				// Column 0 of each result row is the change id and column 1 the count; e.g. a row
				// (42, 3) stores 42 -> 3. Changes with no linked problems get no entry.
				for( int i=0; i< model.getTotalRecordsCount(); i++)
				{
					id = model.getValueAt( i, 0);
					count = model.getValueAt( i, 1);
					problemCountMap.put(id, count);
				}
				// Caches the counts in the request for later columns or transformers in the same
				// request.
				request.setAttribute("ProblemToChangeMapping", problemCountMap);
			}		
		}
		// Both task maps are recreated per column, so counts from an earlier column never carry
		// over.
		pendingTasksMap = new HashMap();
		completedTasksMap = new HashMap();
		if("TASKS".equals(propName))
		{
			// The same id list is queried twice, once per flag value, giving the two counts the
			// progress bar combines.
			pendingTasksMap =  TaskSummaryUtils.getInstance().getTaskDataCount(changeIds, "change",false); 
			completedTasksMap =  TaskSummaryUtils.getInstance().getTaskDataCount(changeIds, "change",true);			  
		}

		// The superclass setup runs only after the maps are ready.
		super.initCellRendering(context);
	}
	
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception
	{
		String propName = tableContext.getPropertyName(); 
		HashMap columnProperties = tableContext.getRenderedAttributes();
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		SDResourceBundle bnd = new SDResourceBundle(request);
		String from = tableContext.getViewContext().getRequest().getParameter("FROM");
		
		if(propName == null)
		{
			propName = (String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		// The superclass fills the default attributes (for example CSSCLASS and LINK) first; the
		// branches below overwrite or read them, so this call must stay before them.
		super.renderCell(tableContext);

		if (propName.equals("Notes"))
		{
			// The element id is "N_" plus the change id, e.g. "N_42"; the same pattern is used for
			// the Resolution link target.
			String hrefId = "N_"+tableContext.getAssociatedPropertyValue("CHANGEID").toString();

			// NOTESPRESENT only selects the CSS class (tc-notes or tc-nonotes); the title and link
			// are the same either way.
			Boolean hasNotes = (Boolean)tableContext.getAssociatedPropertyValue("NOTESPRESENT");
			String addNotesTitle = bnd.getString("sdp.requests.notes.addnotes.title");
			if(hasNotes){
				columnProperties.put("LINK_ATTR","title ='"+ XSSEncoder.getInstance().encodeHTMLAttribute(addNotesTitle) +" ' class='tc-notes' rel='uitip' id="+ hrefId);
			}
			else{
				columnProperties.put("LINK_ATTR", "title ='"+ XSSEncoder.getInstance().encodeHTMLAttribute(addNotesTitle) +" ' class='tc-nonotes' rel='uitip' id="+ hrefId);
			}
			// The change id is parsed from its string form, so a non-numeric value throws
			// NumberFormatException here.
			long chId = Long.valueOf(tableContext.getAssociatedPropertyValue("CHANGEID").toString());
			columnProperties.put( "LINK" , "javascript:showConversationInDialog('/common/ViewConversationsFromList.jsp?mode=view&currentView=Open_System&module=changes&id="+ chId + "&view=notes','"+chId+"');");
		}
		if(propName.equals("Edit"))
		{
			String editTitle = bnd.getString("sdp.change.actions.edittext");
			Object id = tableContext.getAssociatedPropertyValue("CHANGEID");
			columnProperties.put("LINK_ATTR","title='"+editTitle+"' class='tc-edit' rel='uitip'");
			columnProperties.put( "LINK", "/ui/changes?mode=edit&entity_id="+id.toString());
		}
		
		if(propName.equals("Resolution")) 
		{
			// Passes the resolution page URL and the element id of this cell to addNotes.
			String hrefId = "N_"+tableContext.getAssociatedPropertyValue("CHANGEID").toString();			columnProperties.put( "LINK" , "javascript:addNotes('/common/ViewResolution.jsp?MODULE=Change&TYPE=RESOLUTION&ID="+tableContext.getAssociatedPropertyValue("CHANGEID").toString()+"','"+hrefId+"');");				
			columnProperties.put("LINK_ATTR"," id="+hrefId);
		}
		// The type is drawn as a colored box next to the encoded name; ACTUAL_VALUE is removed so
		// only the composed HTML is used.
		if(propName.equals("CHANGETYPE")){
			String changeType = (String)tableContext.getPropertyValue();
			columnProperties.remove("ACTUAL_VALUE");
			// Grey is kept when the change has no type, and the type text then becomes the
			// localized "not available" string.
			String colorCode ="#cccccc";
			if(changeType != null){
				colorCode = (String)tableContext.getAssociatedPropertyValue("COLORCODE");
			}
			else{
				changeType = bnd.getString("sdp.common.na");	
			}
			String chgTypeColor = "<span style='background:"+colorCode+";' class='ctypebox'>";
            String content = encodeText(changeType);

            StringBuilder changeTypeHtml = new StringBuilder("<table border='0' cellspacing='0' cellpadding='0' id='statusfixtable'><tr><td>");
            changeTypeHtml.append(chgTypeColor);//No i18n
            // Reuses the CSS class chosen by the superclass so the text cell keeps the column's
            // styling.
            changeTypeHtml.append("</td><td nowrap class='").append(columnProperties.get("CSSCLASS")).append("'>&nbsp;").append(content).append("</td></tr></table>"); //No I18N
			columnProperties.put("VALUE", changeTypeHtml.toString());
		}
		if (propName.equals("TITLE"))
		{
			// When listed for project association, the title is shown as plain trimmed text with
			// no link.
			if("projectChangeAssociation".equals(from))
			{
				String value = XSSEncoder.getInstance().decodeHTML((String)tableContext.getPropertyValue());
				// Decodes first so the trim counts visible characters, then re-encodes the trimmed
				// value for output.
				value = StringUtil.getInstance().getTrimmedString(value, getTrimLengthForScreenWidth(tableContext));
				String returnStr = "<div ts-name>"+ XSSEncoder.getInstance().encodeHTML(value) + "</div>";
				columnProperties.put("VALUE",returnStr);
				columnProperties.remove("LINK");
			}
			else
			{
				// Called once per TITLE cell, so the collected list follows the row order of the
				// page.
				setChangeListToSession(tableContext);
				String desc = (String)tableContext.getAssociatedPropertyValue("RESOLUTION");
				String title = encodeText((String)tableContext.getPropertyValue());
				String ownerName = (String)tableContext.getAssociatedPropertyValue("OWNERNAME");
				Object id = tableContext.getAssociatedPropertyValue("CHANGEID");
				String viewlink = (String)tableContext.getViewContext().getStateParameter("viewlink");
				if("Filter".equals(from))
				{
					columnProperties.put("LINK","/PrintChange.cc?CHANGEID="+id.toString());
				}
				if (ownerName == null)
				{
					ownerName = "UnAssigned";
				}
				if (desc==null) 
				{
					desc = "";
				}
				// Builds the tooltip HTML: id, deleted time when present, encoded title, encoded
				// change type, urgency and cleaned description.
				StringBuilder hoverContent = new StringBuilder();
                hoverContent.append("<b>");
                hoverContent.append(bnd.getString("sdp.change.changeId"));
                hoverContent.append(" : </b>");
                hoverContent.append(id.toString());
                hoverContent.append("<br><b>");
                // Deleted time appears only for changes that carry a DELETEDTIME value.
                if(tableContext.getAssociatedPropertyValue("DELETEDTIME") != null){
                    hoverContent.append(bnd.getString("change.deletedtime"));
                    hoverContent.append(" : </b>");
                    hoverContent.append(ChangeManagementUtil.getInstance().getTimeAsString(null,(Long)tableContext.getAssociatedPropertyValue("DELETEDTIME")));
                    hoverContent.append("<br><b>");
                }
				hoverContent.append(bnd.getString("sdp.common.title"));
                hoverContent.append(" : </b>");
                hoverContent.append(title);
                hoverContent.append("<br><b>");
				hoverContent.append(bnd.getString("sdp.itil.common.changetype"));
                hoverContent.append(" : </b>");
                if (tableContext.getAssociatedPropertyValue("CHANGETYPE") == null)
                {
                    hoverContent.append(bnd.getString("sdp.common.na"));
                }
                else
                {
                    hoverContent.append(encodeText(String.valueOf(tableContext.getAssociatedPropertyValue("CHANGETYPE"))));
                }                
				hoverContent.append("<br><b>");
				hoverContent.append(bnd.getString("sdp.itil.common.urgency"));
                hoverContent.append(" : </b>");
                if (tableContext.getAssociatedPropertyValue("URGENCY") == null)
                {
                    hoverContent.append(bnd.getString("sdp.common.na"));
                }
                else
                {
                    hoverContent.append(tableContext.getAssociatedPropertyValue("URGENCY"));
                }
				hoverContent.append("<br><b>");
				hoverContent.append(bnd.getString("sdp.common.description"));
				hoverContent.append(" : </b>");
				String description=(String)tableContext.getAssociatedPropertyValue("DESCRIPTION");
				// A null description is shown as "-".
				description=description==null?"-":description;
				hoverContent.append(StringUtil.getInstance().getCleanHTML(description));
				
		 		String dispTitle = hoverContent.toString();
		
				// Key made of reference id, row and column, e.g. reference 7, row 3, column 2
				// gives "r7r3c2".
				String key = "r"+tableContext.getViewContext().getReferenceId()+"r"+tableContext.getRowIndex()+"c"+tableContext.getColumnIndex();
				StringBuffer buffer = new StringBuffer();
				buffer.append(" id='");
				buffer.append(key+"_A' ");
				buffer.append("onMouseOver=\"parent.showDetailsInDialog('");
				buffer.append(key+"_A')\"");
				buffer.append(" onMouseOut='parent.closeDialog();' ");
				// The tooltip HTML is attribute-encoded into title, with mode_html set so the tip
				// renders it as HTML; the unencoded HTML is also stored as COMP_MESSAGE.
				columnProperties.put("LINK_ATTR", "rel=\"uitip\" mode_html=\"true\" title='"+XSSEncoder.getInstance().encodeHTMLAttribute(dispTitle)+"'");
				columnProperties.put("COMP_MESSAGE", dispTitle);
				columnProperties.put("VALUE",title);
				String link = (String)columnProperties.get("LINK");
				link += "fromListView=true";
				// The default link opens the change detail page; the Filter and customFunction
				// sources switch it to the print page in PreviewFrame.
				link = "/ui/changes?entity_id="+id.toString()+"&mode=detail";
				if("Filter".equals(from))
				{
					link = "/ui/print?externalframe=true&module=change&entity_id="+id.toString();
					columnProperties.put("TARGET", "PreviewFrame");	
				}
				if("customFunction".equals(from))
				{
					link = "/ui/print?externalframe=true&module=change&entity_id="+id.toString();
					columnProperties.put("TARGET", "PreviewFrame");	
				}
				columnProperties.put("LINK",link);

				// A "print" viewlink state parameter takes precedence over every link chosen
				// above.
				if("print".equals(viewlink)){
					columnProperties.put("LINK","/ui/print?externalframe=true&module=change&entity_id="+id.toString());
					columnProperties.put("TARGET", "PreviewFrame");	
				}
			}
			
			// Asset change views open the link in a new window and make sure the link starts with
			// "/".
			if(tableContext.getViewContext().getUniqueId() != null && tableContext.getViewContext().getUniqueId().startsWith("ChangesForAsset"))
			{
				columnProperties.put("TARGET","_blank");	
				String link = (String)columnProperties.get("LINK");
				if(link.charAt(0)!='/')
				{
					link = "/"+link;
					columnProperties.put("LINK",link);
				}
			}
		}
		else if (propName.equals("PROBLEMS"))
		{ 
			Object id = tableContext.getAssociatedPropertyValue("CHANGEID");
			// Changes without linked problems have no map entry, so VALUE becomes null.
			columnProperties.put("VALUE", problemCountMap.get(id));
		}
		else if(propName.equals("TASKS"))
		{
			Object id = tableContext.getAssociatedPropertyValue("CHANGEID");
			// A missing entry counts as 0 for both maps.
			Long pendingCount = (pendingTasksMap.get(id) != null) ? (Long) pendingTasksMap.get(id) : 0L;
			Long completedCount = (completedTasksMap.get(id) != null) ? (Long) completedTasksMap.get(id) : 0L;
			// Completed share as a whole percent, floored by integer division: pending 3 and
			// completed 1 give 100/4 = 25 and the text "1/4"; a total of 0 gives 0 instead of
			// dividing by zero.
			Long per = ((pendingCount+completedCount)>0L) ? (((completedCount)*100L)/(pendingCount+completedCount)) : 0L;
			String valueStr = "<div class='progress'><span><b style='width:"+per+"%'>&nbsp;</b></span><em>"+completedCount+"/"+(pendingCount+completedCount)+"</em></div>";
			columnProperties.put("VALUE", valueStr);
		}
		else if (propName.equals("PRIORITYNAME") || propName.equals("PRIORITY")){

			String priName = (String)tableContext.getPropertyValue();

                        if(columnProperties.get("ACTUAL_VALUE")!=null)
                        {
                              columnProperties.remove("ACTUAL_VALUE");
                        }
		   	String priColor = (String)tableContext.getAssociatedPropertyValue("PRIORITYCOLOR");
   	      		String pri_col = "<span class='arrowBG' style='background:"+priColor+"'><span class='transArrow'></span></span>"; 
	      		// A missing priority or "-" is shown as "-" with a borderless box and no arrow.
	      		if(priName == null || priName.equals("-"))
	      		{
	           		priName = "-";
	      			pri_col = "<span class='arrowBG' style='background:"+priColor+";border:none;'></span>"; 
	      		}
      			// A null or empty color also falls back to the borderless box without an arrow.
      			if(priColor == null || priColor.equals(""))
      			{
           			pri_col = "<span class='arrowBG' style='background:"+priColor+";border:none;'></span>"; 
      			}

      			StringBuilder tableFix = new StringBuilder("<table border='0' cellspacing='0' cellpadding='0' id='statusfixtable'><tr><td>");
                        tableFix.append(pri_col);//No I18N
                        tableFix.append("</td><td nowrap class='").append(columnProperties.get("CSSCLASS")).append("'>&nbsp;").append(priName).append("</td></tr></table>");
      			columnProperties.put("VALUE",tableFix);
		}
		if(propName.equals("INITIATOR"))
	 	{	
		        // Under an MSP license the name gets the account manager icon; the VIP icon step
		        // runs under every license.
		        if(ServiceDeskUtil.isMSPLicense())
                        {	
		               Long userId = (Long) tableContext.getAssociatedPropertyValue("USER_ID");
                               String reqName = (String) tableContext.getRenderedAttributes().get("VALUE");
                               reqName = UserAdminUtil.getInstance().getAccMgrNameWithIcon(reqName,userId);
                               tableContext.getRenderedAttributes().put("VALUE",reqName);
                        }
                        UserAdminUtil.getInstance().setVIPIconWithName(tableContext);
		}

   		// Null shows the localized "not available" text, true shows "yes" with an overdue icon
   		// whose title is localized, and false shows "no".
   		if(propName.equals("ISOVERDUE")) {
			Boolean value = (Boolean) tableContext.getPropertyValue();
			String displayVal = null;
			if (value == null) {
				displayVal = bnd.getString("sdp.common.na");
			} else if (value) {
				displayVal = bnd.getString("sdp.change.submission.yes") + "<img align='absmiddle' class='overdue-icon2' src='/images/spacer.gif' hspace='2' title='"+bnd.getString("sdp.change.overdueflag.title")+"'>";
			}
			else {
				displayVal = bnd.getString("sdp.change.submission.no");
			}
			columnProperties.put("VALUE",displayVal);
		}  
	}
 
	/**
	 * Adjusts header text after the superclass renders it; any exception is logged and swallowed,
	 * so the header keeps the superclass values.
	 */
	@Override
	public void renderHeader(TransformerContext transCtx)
	{
		super.renderHeader(transCtx);
		try
		{
			HashMap renAttr = transCtx.getRenderedAttributes();
			DataObject colDO = transCtx.getColumnConfiguration();
			String propName = transCtx.getPropertyName();
			if(propName == null)
			{
				propName = (String)colDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
			}
			if(propName.equals("TASKS"))
			{
				// Appends a 25-pixel spacer image to widen the TASKS header.
				renAttr.put("VALUE",renAttr.get("VALUE").toString()+"<img src=\"/images/spacer.gif\" width=\"25\" height=\"1\">");
			}
			HashMap CMCRCODispNames = ChangeManagementUtil.getInstance().getCMCOCRDisplayNames();
    		String displayName = (String) CMCRCODispNames.get(propName);
    		// TECHNICIAN matches case-sensitively, the other two case-insensitively; the header
    		// text is replaced with the name from the display-name map.
    		if("TECHNICIAN".equals(propName) || "INITIATOR".equalsIgnoreCase(propName) || "CHANGEMANAGER".equalsIgnoreCase(propName))
    		{
    			((DefaultTransformerContext)transCtx).setDisplayName(displayName);
    			renAttr.put("VALUE", displayName);
    		}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, " Exception occurs while rendering headers of listview : {0}", ex.getMessage());
		}
	}
	/**
	 * Starts from the superclass decision and only narrows it, except ISOVERDUE, whose result is
	 * set to whether any SLA is active, replacing the superclass decision. On an exception the
	 * value reached so far is returned.
	 */
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext transCtx) throws Exception {
		boolean showColumn = super.checkIfColumnRendererable(transCtx);
		try
		{
			HttpServletRequest request = transCtx.getViewContext().getRequest();
			String propName = transCtx.getPropertyName();
			DataObject colDO = transCtx.getColumnConfiguration();
			if(propName == null)
			{
				propName = (String)colDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
			}

			if("Edit".equals(propName))
			{
				// A trash listing is recognized by trashView=true or the trashed_changes filter
				// id; Edit is then hidden regardless of permissions.
				boolean trash = "true".equals(request.getParameter("trashView")) || "trashed_changes".equals(request.getParameter("FILTERID"));
				if(trash)
				{
					return false;
				}
				if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyChanges"))
				{
					showColumn = false;
				}
				if("Filter".equals(request.getParameter("FROM")) || "projectChangeAssociation".equals(request.getParameter("FROM")) || "customFunction".equals(request.getParameter("FROM")))
				{
					showColumn = false;
				}

			}
			if("Notes".equals(propName) && ("projectChangeAssociation".equals(request.getParameter("FROM"))|| "customFunction".equals(request.getParameter("FROM"))))
			{
				showColumn = false;
			}
			if("Notes".equals(propName) && ("true".equals(request.getParameter("trashView")) || "trashed_changes".equals(request.getParameter("FILTERID"))))
			{
				showColumn = false;
			}
			// PROBLEMS is hidden outright when the Problem module is disabled.
			if("PROBLEMS".equalsIgnoreCase(propName) && !ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule"))
			{
				return false;
			}
			
			if(propName.equalsIgnoreCase("ISOVERDUE")){	
				showColumn= ChangeSLAUtil.getInstance().isAtleastOneSLAActive();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return showColumn;
	}
	
	// Writes stored text as HTML text, whether it is stored encoded or not
	private static String encodeText(String text)
	{
		// Null passes through, so callers may put a null VALUE.
		if (text == null)
		{
			return null;
		}
		// Decoding first keeps stored text from being encoded twice: a stored "&amp;" decodes to
		// "&" and encodes back to "&amp;", not "&amp;amp;".
		XSSEncoder encoder = XSSEncoder.getInstance();
		return encoder.encodeHTML(encoder.decodeHTML(text));
	}

	// Collects the listed change ids in the request and in the session under the portal's view name
	private void setChangeListToSession(TransformerContext tableContext) throws Exception
	{
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		ArrayList chIdList = (ArrayList) request.getAttribute("CHID_LIST");
		// The list is restarted on row 0 when fromListView is present; otherwise ids are appended
		// to the list already in the request.
		if (chIdList == null || (request.getParameter("fromListView") != null && tableContext.getRowIndex() == 0))
		 {
			 chIdList = new ArrayList();
		 }
		 // CHANGEID is cast to Long, so any other type throws ClassCastException.
		 chIdList.add((Long) tableContext.getAssociatedPropertyValue("CHANGEID"));
		 request.setAttribute("CHID_LIST", chIdList);
		 // The session holds the same list object as the request, under the portal view name of
		 // "CHID_LIST".
		 request.getSession().setAttribute(MDHSettings.getInstance().getPortalViewName("CHID_LIST"), chIdList);
	}
			
}

package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

/**
 * Clears work order fields that a request template no longer has and lists the fields available
 * for bulk edit.
 */
public class WOTemplateUtil 
{	
	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());
	private static SDAuthorizationUtil sdAuthUtil = null ;	
	
	
	/** 
	 * Null the specific fields based on list of wo ids passed as first parameter.<br>
	 * On the basis of removed Field Names passed as second parameter the relevant workorder table fields will be resetted  
	 * @param woIDs The Long[] containing list of work order ids for which the fields specified in fieldNames will be resetted
	 * @param fieldNames The arraylist containing the names of all fields that will be resetted in work order table
	 * @param dobj The dataobject containing all related tables for all workorder ids passed in the array
	 */	
	public void resetRemovedTemplateFields(Long[] woIDs , ArrayList fieldNames,DataObject dobj) throws Exception 
	{
		logger.log(Level.INFO, "In resetRemovedTemplateFields for fields {0}", fieldNames);
		if(fieldNames == null || fieldNames.size() == 0) 
		{
			return;
		}
		// A missing table is only logged; the getRow calls below still run against this data
		// object.
		if(dobj != null)
		{
			if(!dobj.containsTable("WorkOrder") || !dobj.containsTable("WorkOrderStates"))
			{
				logger.log(Level.WARNING, "resetRemovedTemplateFields >> Data object does not contain all required tables {0}",dobj);
			}
		}
    	// Group is cleared by deleting the WorkOrder_Queue rows rather than by nulling a column.
    	if(fieldNames.contains("group"))
    	{
			if(dobj == null)
			{
	    		Criteria getWOs = new Criteria(Column.getColumn("WorkOrder_Queue","WORKORDERID"), woIDs, 8);
		    	ResourcesUtil.getInstance().delete(getWOs);
			}
			else
			{
		    	// With a data object, only the first row of each table is changed, and woIDs is
		    	// not used to pick rows.
		    	Row groupRow = dobj.getRow("WorkOrder_Queue");
		    	if(groupRow != null)
		    	{
		    		dobj.deleteRow(groupRow);
		    	}
	    	}
    	}    	
			if(fieldNames.contains("mode"))
	    	{
				if(dobj == null)
				{
		    	    Criteria getWOs = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), woIDs, 8);
		    	    UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrder");
		    	    updateQuery.setCriteria(getWOs);
		    	    updateQuery.setUpdateColumn("MODEID",null);
		        	ResourcesUtil.getInstance().update( updateQuery);
				}
				else
				{
		    	    Row woRow = dobj.getRow("WorkOrder");
		    	    woRow.set("MODEID", null);
		    	    dobj.updateRow(woRow);					
				}
	    	}    
		// All the WorkOrderStates columns to clear go into one update, so a work order is written
		// once however many of these fields were removed.
		if(fieldNames.contains("category") || fieldNames.contains("subcategory") || fieldNames.contains("item") 
				|| fieldNames.contains("priority") || fieldNames.contains("level") || fieldNames.contains("technician") 
				|| fieldNames.contains("impact") || fieldNames.contains("impactdetails") || fieldNames.contains("urgency") 
				|| fieldNames.contains("requesttype"))
    	{
				if(dobj == null)
				{
			    	Criteria getWOs = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"), woIDs , 8);
			    	UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrderStates");
			    	updateQuery.setCriteria(getWOs);
			    	if(fieldNames.contains("category"))
			    	{
			    		updateQuery.setUpdateColumn("CATEGORYID",null);
			    	}
			    	if(fieldNames.contains("subcategory"))
			    	{
			    		updateQuery.setUpdateColumn("SUBCATEGORYID",null);
			    	}
			    	if(fieldNames.contains("item"))
			    	{
			    		updateQuery.setUpdateColumn("ITEMID",null);
			    	}
			    	if(fieldNames.contains("priority"))
			    	{
			    		updateQuery.setUpdateColumn("PRIORITYID",null);
			    	}
			    	if(fieldNames.contains("level"))
			    	{
			    		updateQuery.setUpdateColumn("LEVELID",null);
			    	}
			    	if(fieldNames.contains("technician"))
			    	{
			    		updateQuery.setUpdateColumn("OWNERID",null);
			    	}
			    	if(fieldNames.contains("impact"))
			    	{
			    		updateQuery.setUpdateColumn("IMPACTID",null);
			    	}
			    	if(fieldNames.contains("impactdetails"))
			    	{
			    		updateQuery.setUpdateColumn("IMPACTDETAILS",null);
			    	}
			    	if(fieldNames.contains("urgency"))
			    	{
			    		updateQuery.setUpdateColumn("URGENCYID",null);
			    	}
			    	if(fieldNames.contains("requesttype"))
			    	{
			    		updateQuery.setUpdateColumn("REQUESTTYPEID",null);
			    	}
					logger.log(Level.FINE, "resetRemovedTemplateFields >> update query for WORKORDERSTATES {0}", updateQuery);  
			        DataAccessUtil.getInstance().update( updateQuery);
				}
				else
				{
	        		Row wosRow = dobj.getRow("WorkOrderStates");
	        		if(fieldNames.contains("category"))
	        		{
	        			wosRow.set("CATEGORYID", null);
	        		}
	        		if(fieldNames.contains("subcategory"))
	        		{
	        			wosRow.set("SUBCATEGORYID", null);
	        		}
	        		if(fieldNames.contains("item"))
	        		{
	        			wosRow.set("ITEMID", null);
	        		}
	        		if(fieldNames.contains("priority"))
	        		{
	        			wosRow.set("PRIORITYID", null);
	        		}
	        		if(fieldNames.contains("level"))
	        		{
	        			wosRow.set("LEVELID", null);
	        		}
	        		if(fieldNames.contains("technician"))
	        		{
	        			wosRow.set("OWNERID", null);
	        		}
	        		if(fieldNames.contains("impact"))
	        		{
	        			wosRow.set("IMPACTID", null);
	        		}
	        		if(fieldNames.contains("impactdetails"))
	        		{
	        			wosRow.set("IMPACTDETAILS", null);
	        		}
	        		if(fieldNames.contains("urgency"))
	        		{
	        			wosRow.set("URGENCYID", null);
	        		}
	        		if(fieldNames.contains("requesttype"))
	        		{
	        			wosRow.set("REQUESTTYPEID", null);
	        		}    	
	        		logger.log(Level.FINE, "resetRemovedTemplateFields >> updated row for WORKORDERSTATES {0}", wosRow);
	        		dobj.updateRow(wosRow);						
				}
    	}
    	
		// UDF names are cleared after the standard fields. The empty-list return above skips this
		// step too.
		resetUDFFields(woIDs,fieldNames, dobj);
	}
	
	/**
	 * Method to null the udf fields for the removed field names
	 */
	
	protected void resetUDFFields(Long[] woIDs,ArrayList fieldNames,DataObject dobj) throws Exception
	{
		logger.log(Level.FINE, "in resetUDFFields for fields : {0}",fieldNames);
		Iterator fnIter = fieldNames.iterator();
		
		if(dobj == null)
		{
			// One UpdateQuery per UDF table, so several columns in the same table are nulled in a
			// single statement.
			Map<String,UpdateQuery> updateQueryMap = new HashMap<String, UpdateQuery>();
			UpdateQuery updateQuery = null;
			while(fnIter.hasNext())
			{
				String fName = (String)fnIter.next();
				if(fName.indexOf("udf_") >= 0)
				{
					String[] arr = fName.split("_");
					Long columnAliasId = new Long(arr[2]);
							
					logger.log(Level.FINE, "Checking UDF field {0}",columnAliasId);
					JSONObject udfObj = RequestTemplateCacheUtil.getInstance().getUDFDetails(columnAliasId);

					// Alias ids with no cached details are skipped without error.
					if(udfObj !=null)
					{
						String tableName = udfObj.get("table_name").toString();
						String colName = udfObj.get("column_name").toString();
						// The result is discarded, but JSONObject.get throws when alias_name is
						// absent, so a UDF entry without it aborts the reset.
						udfObj.get("alias_name").toString();
						
						updateQuery = updateQueryMap.get(tableName);
						if(updateQuery == null)
						{
							Criteria cri = new Criteria(Column.getColumn(tableName,"WORKORDERID"), woIDs , 8);	
							updateQuery = new UpdateQueryImpl(tableName);
							updateQuery.setCriteria(cri);
							updateQueryMap.put(tableName,updateQuery);
						}
						updateQuery.setUpdateColumn(colName,null);
					}
				}
			}
			Iterator updateQueryIter = updateQueryMap.keySet().iterator();
			while(updateQueryIter.hasNext())
			{
				String key = (String)updateQueryIter.next();
				ResourcesUtil.getInstance().update( updateQueryMap.get(key));
			}
		}
		else
		{
			Map<String,Row> updateUDFRowMap = new HashMap<String, Row>();
			Row udfRow = null;
	    	while(fnIter.hasNext())
			{
				String fName = (String)fnIter.next();
				if(fName.indexOf("udf_") >= 0)
				{
					String[] arr = fName.split("_");
					Long columnAliasId = new Long(arr[2]);
							
					logger.log(Level.FINE, "Checking UDF field {0}",columnAliasId);
					JSONObject udfObj = RequestTemplateCacheUtil.getInstance().getUDFDetails(columnAliasId);

					if(udfObj !=null)
					{
						String tableName = udfObj.get("table_name").toString();
						String colName = udfObj.get("column_name").toString();
						udfObj.get("alias_name").toString();
						
						// one row per UDF table
						udfRow = updateUDFRowMap.get(tableName);
						// UDF tables absent from the data object are skipped silently.
						if(udfRow == null && dobj.containsTable(tableName))
						{
							udfRow = dobj.getRow(tableName);
							updateUDFRowMap.put(tableName,udfRow);
						}
						if(udfRow != null)
						{
							udfRow.set(colName, null);
						}
					}
				}
			}	
			Iterator updateRowIter = updateUDFRowMap.keySet().iterator();
			while(updateRowIter.hasNext())
			{
				String key = (String)updateRowIter.next();
				dobj.updateRow(updateUDFRowMap.get(key));
			}
		}
    }
	
	public void batchResetRemovedFields(String templateID,ArrayList removedFields) throws Exception
	{
		logger.log(Level.FINE,"in batchResetRemovedFields >>>  removedFields : {0}",removedFields);
		ArrayList<Long> woIDs = getWoidsToChange(templateID, removedFields);
		// Holds one batch. The batch is sent as soon as it reaches 100 ids.
		ArrayList<Long> processList = new ArrayList<Long>(101);
		int cnt=0;
		int size = woIDs.size();
		int loops=0;
		long t1 = System.currentTimeMillis(); 

		logger.log(Level.INFO,"batchResetRemovedFields >> fetched {0} items ",size);
		// Each pass re-reads from offset 0 rather than advancing, so it only makes progress while
		// the rows just reset drop out of the query built by getOptimizedFetchListquery. The loop
		// ends when a fetch returns 0 ids or a count not divisible by 100.
		while(size > 0)
		{
			for(;cnt<size;cnt++)
			{
				Long woID = woIDs.get(cnt);
				processList.add(woID);
				if(processList.size() == 100)
				{
					logger.log(Level.FINE,"processList size is {0} processList first is {1}",new Object[]{processList.size(),processList.get(0)});
					long t2=System.currentTimeMillis();
					// Passing a null data object makes the reset run as bulk queries keyed on
					// these 100 work order ids.
					resetRemovedTemplateFields(processList.toArray(new Long[0]), removedFields, null);
					logger.log(Level.FINE,"resetRemovedTemplateFields took {0}",(System.currentTimeMillis() - t2));
					processList.clear();
					loops++;
				}
			}
			// A count divisible by 100 leaves nothing pending, so another lot is fetched. For
			// example, 50000 ids give 500 full batches and then a refetch, while 250 ids give two
			// batches of 100 plus a final batch of 50.
			if(size%100 == 0)
			{
				logger.log(Level.FINE,"batchResetRemovedFields :: get next lot of data");
				woIDs = getWoidsToChange(templateID, removedFields);
				size = woIDs.size();
				logger.log(Level.INFO,"batchResetRemovedFields >> fetched {0} items ",size);
				// cnt is reset only here, because the next pass walks a freshly fetched list from
				// its start.
				cnt=0;
			}
			else
			{
				logger.log(Level.FINE,"batchResetRemovedFields >> not divisible by 100");
				if(processList.size() > 0)
				{
					resetRemovedTemplateFields(processList.toArray(new Long[0]), removedFields, null);
				}
				logger.log(Level.INFO,"batchResetRemovedFields >> Exiting. All data processed");
				break;
			}
		}//while
		logger.log(Level.INFO,"batchResetRemovedFields took {0} in {1} loops",new Object[]{(System.currentTimeMillis()-t1),loops});
		logger.log(Level.FINE,"batchResetRemovedFields >> processList last batch size is {0}",processList.size());
		woIDs = null;
	}


	private ArrayList<Long> getWoidsToChange(String templateID,ArrayList removedFields) throws Exception
	{
		long t1 = System.currentTimeMillis(); 
		int FETCH_SIZE=50000;
		ArrayList<Long> woIDs = null;

			SelectQuery woSql = getOptimizedFetchListquery(templateID, removedFields);
			// Only one window of at most 50000 rows is read per call, so loop stays 0 and
			// allFetched is not used to fetch again.
			Range range =new Range(0,FETCH_SIZE);
			woSql.setRange(range);

			CVTableModel mdl = HdAdminSelectQueryUtil.getInstance().getCVModel(woSql); 
			long t4=System.currentTimeMillis();
			long totalCnt = mdl.getTotalRecordsCount();
			boolean allFetched = false;
			int loop=0;
			woIDs = new ArrayList<Long>(new Integer(FETCH_SIZE));
			int cnt;
			logger.log(Level.FINE,"range is {0}",range);
			long t2=System.currentTimeMillis();
			for(cnt=0;cnt<FETCH_SIZE;cnt++)
			{
				Long id = (Long)mdl.getValueAt(cnt,0);
				// A null id ends the read, so a short result stops the list before FETCH_SIZE.
				if(id == null)
				{
					logger.log(Level.INFO,"id is null breaking loop at {0}",cnt);
					break;
				}
				woIDs.add(id);
			}
			
			logger.log(Level.INFO,"added {0} wo till now to list in {1} ms",new Object[]{(loop*FETCH_SIZE)+cnt,(System.currentTimeMillis()-t2)});
			allFetched = ((loop*FETCH_SIZE)+cnt >= totalCnt);
		logger.log(Level.FINE, "time taken set list of length :{0} time: {1}",new Object[]{((loop*FETCH_SIZE)+cnt),(System.currentTimeMillis() - t1)});
		logger.log(Level.FINE, "first data set fetched in {0} ms",(t4-t1));
		logger.log(Level.FINE, " all data fetched in {0} loops. ",loop);
		logger.log(Level.INFO, " woids to change {0}",woIDs.size());
		return woIDs;
	}

	private SelectQuery getOptimizedFetchListquery(String templateID,ArrayList removedFields) throws Exception
	{
		SelectQuery woSql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		woSql.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));		
		Criteria crit = null;
		Join joinWos = new Join("WorkOrder", "WorkOrderStates", new String [] { "WORKORDERID" },new String []{ "WORKORDERID" }, 2);
		Join joinWOQ_inner = new Join("WorkOrder", "WorkOrder_Queue", new String [] { "WORKORDERID" },new String []{ "WORKORDERID" }, 2);
		Join joinWOQ_left = new Join("WorkOrder", "WorkOrder_Queue", new String [] { "WORKORDERID" },new String []{ "WORKORDERID" }, 1);
		// With exactly one removed field the query joins only the table that field needs. With a
		// UDF or unlisted name, crit stays null and only the template filter applies.
		if(removedFields.size() == 1)//One field changed
		{
			//Workorder will join only with the removed field's associated table.
			if(removedFields.contains("category") || removedFields.contains("subcategory") || removedFields.contains("item") 
				|| removedFields.contains("priority") || removedFields.contains("level") || removedFields.contains("technician") 
				|| removedFields.contains("impact") || removedFields.contains("impactdetails") || removedFields.contains("urgency") 
				|| removedFields.contains("requesttype"))
			{
				woSql.addJoin(joinWos);
				String colName = null;
				
				if(removedFields.contains("category"))
				{
					colName = "CATEGORYID";
				}
				if(removedFields.contains("subcategory"))
				{
					colName = "SUBCATEGORYID";
				}
				if(removedFields.contains("item"))
				{
					colName = "ITEMID";
				}
				if(removedFields.contains("priority"))
				{
					colName = "PRIORITYID";
				}
				if(removedFields.contains("level"))
				{
					colName = "LEVELID";
				}
				if(removedFields.contains("technician"))
				{
					colName = "OWNERID";
				}
				if(removedFields.contains("impact"))
				{
					colName = "IMPACTID";
				}
				if(removedFields.contains("impactdetails"))
				{
					colName = "IMPACTDETAILS";
				}
				if(removedFields.contains("urgency"))
				{
					colName = "URGENCYID";
				}
				if(removedFields.contains("requesttype"))
				{
					colName = "REQUESTTYPEID";
				}
				crit = new Criteria(Column.getColumn("WorkOrderStates",colName), null,1);	
			}
			else
			{
				 if(removedFields.contains("mode"))
				 {
					 crit = new Criteria(Column.getColumn("WorkOrder", "MODEID"), null, 1);		 					
				 }
				 else if(removedFields.contains("group"))
				 {
					// For a single removed group no column criterion is added, so the join alone
					// limits the rows.
					woSql.addJoin(joinWOQ_inner);
				 }
			}			
		}
		else
		{
			
		// Several removed fields OR their criteria together, so a work order matching any one of
		// them is fetched.
		woSql.addJoin(joinWos);
		if(removedFields.contains("group"))
		{
			woSql.addJoin(joinWOQ_left);
			if(crit == null)
			{
				crit = new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"), null, 1);		
			}
			else
			{
				crit = crit.or(Column.getColumn("WorkOrder_Queue", "QUEUEID"),null, 1);
			}
		}

		 if(removedFields.contains("mode"))
		 {
    		 if(crit == null)
    		 {
    			 crit = new Criteria(Column.getColumn("WorkOrder", "MODEID"), null, 1);		 	}
    		 else
    		 {
    			 crit =  crit.or(Column.getColumn("WorkOrder", "MODEID"),null, 1);
    		 }
		 }

		Iterator iter = removedFields.iterator();
		while(iter.hasNext())
		{
			String fldName = (String)iter.next();
			String colName="";
			if(fldName.equals("category"))
			{
			 colName="CATEGORYID";
			}
			if(fldName.equals("subcategory"))
			{
				colName="SUBCATEGORYID";
			}
			if(fldName.equals("item"))
			{
				colName="ITEMID";
			}
			if(fldName.equals("priority"))
			{
				colName="PRIORITYID";
			}
			if(fldName.equals("level"))
			{
				colName="LEVELID";
			}
			if(fldName.equals("technician"))
			{
				colName="OWNERID";
			}
			if(fldName.equals("impact"))
			{
				colName="IMPACTID";
			}
			if(fldName.equals("impactdetails"))
			{
				colName="IMPACTDETAILS";
			}
			if(fldName.equals("urgency"))
			{
				colName="URGENCYID";
			}
			if(fldName.equals("requesttype"))
			{
				colName="REQUESTTYPEID";
			}
			logger.log(Level.FINE,"getOptimizedFetchListquery >> fldName : {0} colName : {1}",new Object[]{fldName,colName});
			// An empty colName skips a field here. Group and mode were already added above, and
			// UDF names add nothing.
			if(!colName.equals(""))//colname is "" if the removedfield is other than category etc(GROUP is handled above)
			{
				if(crit == null)
				{
					crit = new Criteria(Column.getColumn("WorkOrderStates", colName), null, 1);
				} 
				else
				{
					crit = crit.or(Column.getColumn("WorkOrderStates",colName), null, 1);
				}
			}
		}
		}
		// new Long throws NumberFormatException when templateID is null or not numeric.
		Criteria finalCrit = new Criteria(Column.getColumn("WorkOrder", "TEMPLATEID"), new Long(templateID), 0);		

		if(crit != null)
		{
			logger.log(Level.FINE,"1112224344 criteria is {0}",crit);
			finalCrit = finalCrit.and(crit);
		}
		
		woSql.setCriteria(finalCrit);

		// The generated SQL is only logged. The SelectQuery object is what is returned.
		String query = RelationalAPI.getInstance().getSelectSQL(woSql);
		logger.log(Level.FINE,"optimized select obj {0}",woSql);
		logger.log(Level.FINE,"getOptimizedFetchListquery >> optimized select query {0}",query);
		return woSql;
	}
	
	/**
	 * Method to get all the standard fields allowed for bulk edit in workorders
	 * Default fields, SDP based fields and UDF based fields
	 * Field positions are also added here
	 */
	public ArrayList getWOBulkEditFields() throws Exception
	{
		 // Delegates with a null request, which is then passed on to the permission check and to
		 // the status definition lookup.
		 return this.getWOBulkEditFields(null);
	}
	
	
	/**
	 * The index of each id in the returned array becomes that field's bulk edit position. When any
	 * site exists, SITEID and SERVICE are included and GROUPID moves after SITEID. With Assets
	 * enabled only SERVICE is added, and otherwise neither is.
	 */
	protected String[] getBaseFLId() throws Exception
	{	 
		String[] baseFLId = null;		 
		 //if multisite is enabled
		 if (HdServiceDeskUtil.getInstance().getAllSite().size() > 0){
			 baseFLId = new String[]{"REQUESTTYPEID",
									"STATUSID",								
									"IMPACTID",
									"IMPACTDETAILS",
									"URGENCYID",
									"MODEID",
									"PRIORITYID",
									"LEVELID",
									"CATEGORYID",
									"SITEID",
									"SUBCATEGORYID",
									"GROUPID",
									"ITEMID",
									"TECHNICIANID",						
									"SERVICE"};
		 }
		 else {
			 //if assets enabled
			 if(HdServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
				 baseFLId = new String[]{"REQUESTTYPEID",
											"STATUSID",					
											"IMPACTID",
											"IMPACTDETAILS",
											"URGENCYID",
											"MODEID",
											"PRIORITYID",
											"LEVELID",
											"CATEGORYID",
											"GROUPID",
											"SUBCATEGORYID",
											"TECHNICIANID",
											"ITEMID",						
											"SERVICE"};
			 }
			 else {
				 baseFLId = new String[]{"REQUESTTYPEID",
											"STATUSID",					
											"IMPACTID",
											"IMPACTDETAILS",
											"URGENCYID",
											"MODEID",
											"PRIORITYID",
											"LEVELID",
											"CATEGORYID",
											"GROUPID",
											"SUBCATEGORYID",
											"TECHNICIANID",
											"ITEMID"};
			 }
		 }
		 return baseFLId;
	}
	
	public ArrayList getWOBulkEditFields(HttpServletRequest request) throws Exception
	{	
		ArrayList fields = getDefaultFields();
		String[] baseFLId = this.getBaseFLId();
		
		sdAuthUtil.isUserPermitted(request, "AssigningTechnician");
		 HashMap hash = new HashMap();
		 for(int i=0; i<baseFLId.length; i++){
			 hash.put(baseFLId[i], i);
		 }
		 // Removals go to this clone while fields is being iterated, which avoids a
		 // ConcurrentModificationException from the iterator.
		 ArrayList posFields = (ArrayList)fields.clone();
		 Iterator fdIter=fields.iterator();
		 int strLength = baseFLId.length;
		 while(fdIter.hasNext())
		 {
		 	FieldDetail fd =(FieldDetail)fdIter.next();
		 	if( fd.getName().equals("STATUSID") )
			{
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinitionFGA(request)));
			}
			String fieldName = fd.getName();
			if("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || 
					"RESOLUTION".equals(fieldName) || "REQUESTERDETAILS".equals(fieldName) || 
					"EMAILCC".equals(fieldName) || "REQUESTER_NAME".equals(fieldName))
			{
				posFields.remove(fd);
			} 
			else
			{
				
				// Positions come from the map built from getBaseFLId, so a field missing from that
				// array gets a null position.
				fd.setPosition((Integer)hash.get(fieldName));
			}
			//if assets not enabled then service field will not be visible.
			if("SERVICE".equals(fieldName) && !HdServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
				posFields.remove(fd);
			}
			if(fd.getName().equals("SITEID"))
			{
			 	Map sites = WorkOrderUtil.getInstance().siteDefinition();
			 	fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(sites));
			}	

            // Only technician and group get allowed values; group is skipped under an MSP licence without SCP
            if (ServiceDeskUtil.getInstance().isMSPLicense() && !ServiceDeskUtil.getInstance().isSCPLicense() && (fd.getName().equals("GROUPID")) ||
                ( !fd.getName().equals("TECHNICIANID") && !fd.getName().equals("GROUPID"))) {
                continue;
            }
			addSGTAllowedValuesForFeildDetails(fd);
		 }
		 // Standard fields are ordered by their base positions before the UDF fields are appended.
		 Collections.sort(posFields, FieldDetail.FIELD_POSITION_ASC);
		 
		 fields = getUDFFields();
		 ArrayList posFields1 = (ArrayList)fields.clone();		
		 Iterator fdIter1=fields.iterator();
		 while(fdIter1.hasNext())
		 {
		 	FieldDetail fd =(FieldDetail)fdIter1.next();
			// UDF positions continue after the base ids. With 13 base ids, the first UDF field
			// gets 14.
			strLength++;
			fd.setPosition(strLength);
		 }
		 // The UDF list is ordered by field type, not by the positions just assigned.
		 Collections.sort(posFields1, FieldDetail.UDF_FIELD_TYPE_ASC);
		 posFields.addAll(posFields1);
		 return posFields;
	}
}

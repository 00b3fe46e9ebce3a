/*
 * Adjusts descriptive-field records created by a sub-request of a change bulk-close request before
 * they are written to the database. It works only when the parent request carries the
 * "fromChangeBulkClose" transient value. The request path is then rewritten to the parent's
 * descriptive_fields collection, attachments are checked and optionally copied, and inline image
 * URLs in the description are redirected. Attachment handling runs first, then inline images, and
 * the inline step overwrites the request path again with the entity id appended. The parent
 * request's transient map is shared state: it carries the copy flags and caches rewritten image
 * URLs across sibling sub-requests.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.HtmlParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeDescriptiveFieldListener implements EntityListener{
	
	private static final Logger LOGGER = Logger.getLogger(ChangeDescriptiveFieldListener.class.getName());
	
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		
		APIRequest apiRequest = APIContext.getAPIRequest();
		try {
			if (apiRequest.isSubRequest()) {
				APIRequest parentReq = ((APIRequest.SubApiRequest)apiRequest).getParentRequest(); // Parent api of add or update descriptive fields sub action
				// Sub-requests without a parent, or whose parent is not a bulk close, pass through
				// unchanged.
				if(parentReq != null && parentReq.getTransientValue("fromChangeBulkClose") != null) {
					NavigationInfo nav = apiRequest.navigationInfo;
					// The sub-request path is replaced so later handling sees the parent entity's
					// collection, e.g. /<plural>/<parentId>/descriptive_fields.
					String path = "/"+nav.getParentEntity().getPluralName()+"/"+nav.getParentId()+"/"+ "descriptive_fields";
					apiRequest.reqPath = path;
					//Handle attachment copy
					handleAttachmentCopy(event, parentReq, apiRequest);
					
					//Handle Inline Image copy
					handleInlineImages(event, parentReq, apiRequest);
				}
			}
		} catch (Exception exp) {
			throw exp;
		}
	
	}
	
	private void handleAttachmentCopy(EntityEvent event, APIRequest parentReq, APIRequest apiRequest) throws Exception{
		try {
			// Only acts when the attachments list is among the changed values; the old and new
			// values are assumed to be JSON arrays.
			if(event.differingValues.containsKey("attachments")) {
				
				JSONArray oldAttachmentsInDiff = (JSONArray)event.differingValues.get("attachments").getOldValue();
				JSONArray newAttachmentsInDiff = (JSONArray)event.differingValues.get("attachments").getNewValue();
				
				// The limit comes from the first tuple property of the attachments field of
				// change_descriptive_field.
				Long maxAttachmentLimt = EntityFields.getFieldByName(Entity.getByName("change_descriptive_field"), "attachments").getTuplePropertyList().get(0).getMaximumLimit();
				// Old and new entries are counted together, since both end up in the stored list:
				// with 2 old, 3 new and a limit of 4, the sum 5 exceeds 4 and the update is
				// rejected.
				if(oldAttachmentsInDiff.length()+newAttachmentsInDiff.length() > maxAttachmentLimt ) {
					throw new SDPAPIException("sdp.attachment.max.file.length",maxAttachmentLimt,(apiRequest.entity.getErrorCode("tuple_properties")),"attachments");
				}
				
				// Without the parent's copyAttachments flag the new attachment ids are kept as
				// they are.
				if (parentReq.getTransientValue("copyAttachments") != null) {
					LOGGER.log(Level.INFO, "Copying Bulk Close Change Operation for Status name");
					
					ArrayList<Long> attachmentIds = new ArrayList<Long> ();
					for(Object attachmentObj : newAttachmentsInDiff) {
						JSONObject att = (JSONObject) attachmentObj;
						attachmentIds.add(att.getLong("id"));	
					}
	
					APIResult copyAttachments = AttachmentUtil.getInstance().handleAttachments(
							attachmentIds, event.getNavigationInfo(), event.getEntity(), null, APIContext.getLoggedInUserId(),
							"attachments");

					// A failed copy is only logged; the original ids stay in the new list.
					if (copyAttachments.er.getFinalStatus() == MessageType.FAILED) {
						LOGGER.log(Level.SEVERE, "Error while copying attachments to change:close details: "
								+ copyAttachments.er.getResultJSON(EntityOperation.ADD).get("response_status"));
					} 
					else {
						JSONArray newAttachments = new JSONArray();
						if (copyAttachments.er.getData() != null) {
							// A single copied attachment comes back as one object and is wrapped
							// so both cases become an array.
							JSONArray copiedAttachments = (copyAttachments.er.getData() instanceof JSONObject)
									? new JSONArray().put((Object) copyAttachments.er.getData())
									: new JSONArray((Object) copyAttachments.er.getData());
							newAttachments.putAll(copiedAttachments);
						}
						
						// Copied ids are mapped by position: the i-th result replaces the id of
						// the i-th new attachment.
						for (int attIdx = 0; attIdx < newAttachments.length(); attIdx++) {
							Long newAttId = ((JSONObject) newAttachments.get(attIdx)).getLong("id");
							((JSONObject)newAttachmentsInDiff.get(attIdx)).put("id", newAttId);	
							
						}
					}
				}
				
				// Old attachments are appended to the new array, so the value written keeps both
				// sets.
				for(Object attachmentObj : oldAttachmentsInDiff) {
					JSONObject att = (JSONObject) attachmentObj;
					newAttachmentsInDiff.put(att);	
				}
			}	
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while handling Attachment in Change Bulk Close", ex);
			throw ex;
		}
		
	}
	
	private void handleInlineImages(EntityEvent event, APIRequest parentReq, APIRequest apiRequest) throws Exception{
		
		try {
			if(event.differingValues.containsKey("description")) {
				NavigationInfo nav = apiRequest.navigationInfo;
				// This path adds the entity id and also replaces the one set in beforeDBEvent.
				String path = "/"+nav.getParentEntity().getPluralName()+"/"+nav.getParentId()+"/"+ "descriptive_fields"+"/"+apiRequest.entityId;
				apiRequest.reqPath = path;

				String content = (String)event.differingValues.get("description").getNewValue();
				Map<String, String> inlineURLs = new HashMap<String, String> ();
				HtmlParser.getInstance().processInlineMediaUrls(content, inlineURLs);									
				
				for (Map.Entry<String, String> URLs : inlineURLs.entrySet()){
					String imageUrl = URLs.getKey();
					// The media id is the text after the last slash, e.g. ".../images/42" gives
					// 42; a non-numeric tail throws and is logged and rethrown below.
					Long mediaId = Long.valueOf(imageUrl.substring(imageUrl.lastIndexOf("/")+1));
					// The first sub-request to meet a media id stores its rewritten URL on the
					// parent, and later siblings reuse that URL instead of pointing at their own
					// path.
					if (parentReq.getTransientValue("copyInlineImageUrl_" + mediaId) != null) {
						content = StringUtils.replace(content, imageUrl, (String) parentReq.getTransientValue("copyInlineImageUrl_" + mediaId));
					} 	//replace with new one, if image already copied
					else{
						content = StringUtils.replace(content, imageUrl, "/api/v3"+path+"/images/"+mediaId);
						parentReq.setTransientValue("copyInlineImageUrl_" + mediaId,"/api/v3"+path+"/images/"+mediaId);
					}
					// Rewritten each pass, so the final stored description carries every
					// replacement.
					event.new_beanobj.put("description", content);
				}				
			}									
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while handling Inlineimage in Change Bulk Close", ex);
			throw ex;
		}
		
	}

	/**
	 * Nothing is done after the database write.
	 */
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		
		
	}

}

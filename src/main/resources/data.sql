-- Rows the program needs at start.
INSERT INTO HelpdeskDetails (HELPDESKID, NAME, SHORTNAME, STATUSID) VALUES (1, 'Default Helpdesk', 'itdesk', 1);

-- Sign-in: the system user (no password: it cannot sign in) and the administrator (login administrator,
-- password Helpdesk-Admin1), both users of the default helpdesk; the administrator is its technician and
-- holds every role below but the site-admin and account-manager ones.
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'System'), (2, 'administrator');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (1, 1, 'system'), (2, 2, 'administrator');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (2, 2);
INSERT INTO AaaPassword (ACCOUNT_ID, SALT, PASSWORD) VALUES (2, 'b7225eb66d1fec1b48abdb5c51d1e0d5', '04f955d816e51c0731cea45a4d8fecefbd94c6a0b5b2adc39229eefecc7c62f1');
INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID, MOBILE) VALUES (2, 'administrator@localhost', '15550100002');
INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (2, 2);
INSERT INTO SDUser (USERID, STATUS) VALUES (1, 'ACTIVE'), (2, 'ACTIVE');
INSERT INTO PortalUsers (ID, USERID, HELPDESKID, STATUS) VALUES (1, 1, 1, 'ACTIVE'), (2, 2, 1, 'ACTIVE');
INSERT INTO PortalTechnicians (ID) VALUES (2);
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (1, 'SDAdmin'), (2, 'SDSiteAdmin'), (3, 'SDAccountManager'), (4, 'SDReleaseManager'),
    (5, 'ViewRequests'), (6, 'CreateRequests'), (7, 'ModifyRequests'), (8, 'DeleteRequests'), (9, 'ClosingRequest'),
    (10, 'ResolvingRequest'), (11, 'CancelRequest'), (12, 'AssigningTechnician'), (13, 'EditClosedRequest'), (14, 'ModifyResolution'),
    (15, 'ShareRequest'), (16, 'CreateRequester'), (17, 'ViewRequestsNotInAnySite'), (18, 'ViewRequestMaintenances'),
    (19, 'IncidentRequestConfig'), (20, 'ServiceRequestConfig'), (21, 'ViewChanges'), (22, 'ViewReleases'), (23, 'ViewPR'),
    (24, 'ViewPurchaseOrder'), (25, 'ZiaVerifier');
INSERT INTO SDAuthorizedRole (USERID, ROLE_ID) SELECT 2, ROLE_ID FROM AaaRole WHERE NAME NOT IN ('SDSiteAdmin', 'SDAccountManager');

-- Admin lookup lists and request statuses (HdAdminUtil); the stages Requested, Completed and
-- Rejected cannot be deleted
INSERT INTO StageDefinition (STAGEID, NAME, DESCRIPTION) VALUES (1, 'Requested', 'The request is raised'), (2, 'Completed', 'The request is fulfilled'),
    (3, 'Rejected', 'The request is turned down');
INSERT INTO ImpactDefinition (IMPACTID, NAME, DESCRIPTION) VALUES (1, 'Affects User', 'One user'), (2, 'Affects Group', 'A group of users'),
    (3, 'Affects Department', 'A whole department'), (4, 'Affects Business', 'The whole business');
INSERT INTO UrgencyDefinition (URGENCYID, NAME, DESCRIPTION) VALUES (1, 'Low', ''), (2, 'Normal', ''), (3, 'High', ''), (4, 'Urgent', '');
INSERT INTO RequestTypeDefinition (REQUESTTYPEID, NAME, DESCRIPTION) VALUES (1, 'Incident', 'Something is broken'), (2, 'Service Request', 'Something is asked for');
INSERT INTO ModeDefinition (MODEID, MODENAME, MODEDESCRIPTION) VALUES (1, 'E-Mail', 'Raised by mail'), (2, 'Phone Call', 'Raised by phone'), (3, 'Web Form', 'Raised on the web');
INSERT INTO LevelDefinition (LEVELID, LEVELNAME, LEVELDESCRIPTION) VALUES (1, 'Tier 1', ''), (2, 'Tier 2', ''), (3, 'Tier 3', ''), (4, 'Tier 4', '');
INSERT INTO RequestClosureCode (CLOSURECODEID, NAME, DESCRIPTION) VALUES (1, 'Success', ''), (2, 'Failed', ''), (3, 'Canceled', '');
INSERT INTO WorkLogTypeDefinition (WORKLOGTYPEID, NAME, DESCRIPTION) VALUES (1, 'Installation', ''), (2, 'Maintenance', '');
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, ISPENDING, INTERNALNAME) VALUES (1, 'Open', TRUE, 'Open'), (2, 'Closed', FALSE, 'Closed'),
    (3, 'On Hold', TRUE, 'Onhold'), (4, 'Resolved', FALSE, 'Resolved'), (5, 'Cancelled', FALSE, 'Cancelled');

-- Change list view (ChangeListTransformer): the change roles, the ModifyChanges permission (held by
-- the administrator), the task statuses, and the columns of the view ChangeListView with their display-name
-- keys and transformer
INSERT INTO ChangeRoles (ID, NAME, DISPLAYNAME) VALUES (1, 'ChangeManager', 'Change Manager'), (2, 'ChangeOwner', 'Change Owner'), (3, 'ChangeRequester', 'Change Requester');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (26, 'ModifyChanges');
INSERT INTO SDAuthorizedRole (USERID, ROLE_ID) VALUES (2, 26);
INSERT INTO ACColumnConfigurationList (NAME_NO, NAME) VALUES (1, 'ChangeListView');
INSERT INTO ACColumnConfiguration (CONFIGNAME, COLUMNALIAS, COLUMNINDEX, DISPLAYNAME, CSSCLASS, TRANSFORMER) VALUES
    (1, 'Notes', 1, NULL, NULL, 'com.adventnet.servicedesk.change.transformer.ChangeListTransformer'),
    (1, 'Edit', 2, NULL, NULL, 'com.adventnet.servicedesk.change.transformer.ChangeListTransformer'),
    (1, 'CHANGEID', 3, 'sdp.change.changeId', NULL, 'com.adventnet.servicedesk.change.transformer.ChangeListTransformer'),
    (1, 'TITLE', 4, 'sdp.common.title', 'listtext', 'com.adventnet.servicedesk.change.transformer.ChangeListTransformer'),
    (1, 'CHANGETYPE', 5, 'sdp.itil.common.changetype', 'listtext', 'com.adventnet.servicedesk.change.transformer.ChangeListTransformer'),
    (1, 'PRIORITYNAME', 6, 'sdp.reports.priority', 'listtext', 'com.adventnet.servicedesk.change.transformer.ChangeListTransformer'),
    (1, 'INITIATOR', 7, NULL, 'listtext', 'com.adventnet.servicedesk.change.transformer.ChangeListTransformer'),
    (1, 'TECHNICIAN', 8, NULL, 'listtext', 'com.adventnet.servicedesk.change.transformer.ChangeListTransformer'),
    (1, 'CHANGEMANAGER', 9, NULL, 'listtext', 'com.adventnet.servicedesk.change.transformer.ChangeListTransformer'),
    (1, 'TASKS', 10, 'sdp.change.tasks', NULL, 'com.adventnet.servicedesk.change.transformer.ChangeListTransformer'),
    (1, 'PROBLEMS', 11, 'sdp.change.problems', NULL, 'com.adventnet.servicedesk.change.transformer.ChangeListTransformer'),
    (1, 'ISOVERDUE', 12, 'sdp.change.overdueflag.title', NULL, 'com.adventnet.servicedesk.change.transformer.ChangeListTransformer'),
    (1, 'Resolution', 13, 'sdp.requests.viewrequest.resolution', NULL, 'com.adventnet.servicedesk.change.transformer.ChangeListTransformer');

-- The integration services whose request menus have a folder under integration/resources (SDPHTMLExecutor)
INSERT INTO IntegrationService (SERVICEID, NAME) VALUES (1, 'ADManager Plus'), (2, 'UEM Products'), (3, 'Password Manager Pro'), (4, 'PAM360'),
    (5, 'Mobile Device Manager Plus'), (6, 'Site24x7 Integration'), (7, 'Key Manager Plus');

-- Dashboard modules, built-in widgets and a default dashboard (SelfServiceUtil)
INSERT INTO DashboardModule (MODULEID, MODULENAME) VALUES (1, 'Request'), (2, 'Problem'), (3, 'Change'), (4, 'CustomReport'), (5, 'CustomWidget');
INSERT INTO DashboardWidget (WIDGETID, MODULEID) VALUES (1, 1), (2, 1), (3, 3);
INSERT INTO DashboardViewDetails (DVDID, NAME, ISDEFAULT) VALUES (1, 'Helpdesk Overview', TRUE);

-- Approvals (ApprovalUtil): the approval statuses and stages; the Close stage of changes and of
-- releases with their end statuses; the end statuses of purchase orders; the helpdesk statuses; the
-- acknowledgements of an approver's mail reply; the settings: approving takes no login, only the approvals
-- of pending requests are listed, notifications are HTML
INSERT INTO ApprovalStatusDefinition (STATUSID, STATUSNAME) VALUES (1, 'To Be Sent'), (2, 'Pending Approval'), (3, 'Approved'), (4, 'Denied'),
    (5, 'Pending Clarification');
INSERT INTO ApprovalStageDefinition (STAGEID, STAGENAME) VALUES (1, 'Stage 1'), (2, 'Stage 2'), (3, 'Stage 3'), (4, 'Stage 4'), (5, 'Stage 5');
INSERT INTO Change_StageDefinition (WFSTAGEID, NAME) VALUES (1, 'Close');
INSERT INTO Change_StatusDefinition (WFSTATUSID, WFSTAGEID, NAME) VALUES (1, 1, 'Completed'), (2, 1, 'Canceled');
INSERT INTO ReleaseStageDefinition (STAGEID, INTERNALNAME, NAME) VALUES (1, 'close', 'Close');
INSERT INTO ReleaseStageBasedStatus (STATUSID, STAGEID, INTERNALNAME, NAME, STATUSTYPE) VALUES (1, 1, 'completed', 'Completed', 'Success'),
    (2, 1, 'cancelled', 'Cancelled', 'Cancelled');
INSERT INTO POStatusDefinition (STATUSID, STATUSNAME) VALUES (1, 'closed'), (2, 'canceled');
INSERT INTO HelpdeskStatusDefinition (STATUSID, STATUSNAME) VALUES (1, 'Active'), (2, 'Retired');
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, SUBJECT, CONTENT) VALUES
    (701, 'ZiaAcknowledgement_ApprovalAction', 'Your reply on $Module $EntityID is recorded', 'Dear $FullName,<br/><br/>$ApproveStatus: $ApproveComments<br/><br/>$HelpdeskUrl'),
    (702, 'ZiaAcknowledgement_AlreadyApproved', 'No action taken on $Module $EntityID', 'Dear $FullName,<br/><br/>This approval is already $ApproveStatus.<br/><br/>$ApprovalLink'),
    (703, 'ZiaAcknowledgement_InconclusiveAction', 'No action taken on $Module $EntityID', 'Dear $FullName,<br/><br/>Your reply could not be read as an approval or a rejection.<br/><br/>$ApprovalLink');
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE, HELPDESKID) VALUES (701, 'ApprovalAction', 'RequiresLogin', 'false', 1),
    (702, 'ApprovalAction', 'ShowAllPendingApprovals', 'false', 1), (703, 'Notification', 'HtmlEnabled', 'true', 1);

-- Request templates and the service catalog (WOTemplateUtil, ServiceCatalogUtil): the statuses a
-- request moves through (by internal name) and the priorities; the "Default Request" template with its form
-- (Form_Customizer: technician and requester positions, -1 when not shown) and default values; two additional
-- fields and their choices; a service category with a service template, whose catalog resource "Laptop"
-- asks one question; the status ids of additional fields, the entities fields can refer to, the events and
-- actions of field and form rules, the workflow rule modules, and the catalog's settings
INSERT INTO PriorityDefinition (PRIORITYID, PRIORITYNAME, PRIORITYCOLOR) VALUES (1, 'Low', '#666666'), (2, 'Medium', '#006600'), (3, 'High', '#ff6600'),
    (4, 'Urgent', '#ff0000');
INSERT INTO RequestTemplate_List (TEMPLATEID, TEMPLATENAME, COMMENTS, STATUS, CREATEDBY, HELPDESKID) VALUES (1, 'Default Request', 'The form of any request', 'ACTIVE', 2, 1);
INSERT INTO RequestTemplate_Fields (TEMPLATEID, STATUSID, PRIORITYID) VALUES (1, 1, 2);
INSERT INTO Form_Customizer (ID, FORM_NAME, FIELD_NAME, MANDATORY, EDIT, VIEWABLE, INDEX_TECH, INDEX_REQ) VALUES
    (1, 'WorkOrder_Default Request', 'requesterdetails', TRUE, TRUE, TRUE, 0, -1), (2, 'WorkOrder_Default Request', 'status', TRUE, FALSE, TRUE, 2, -1),
    (3, 'WorkOrder_Default Request', 'mode', FALSE, FALSE, TRUE, 3, -1), (4, 'WorkOrder_Default Request', 'level', FALSE, FALSE, FALSE, 4, -1),
    (5, 'WorkOrder_Default Request', 'priority', FALSE, FALSE, TRUE, 5, -1), (6, 'WorkOrder_Default Request', 'technician', FALSE, FALSE, TRUE, 6, -1),
    (7, 'WorkOrder_Default Request', 'group', FALSE, FALSE, TRUE, 7, -1), (8, 'WorkOrder_Default Request', 'category', FALSE, TRUE, TRUE, 8, 2),
    (9, 'WorkOrder_Default Request', 'subcategory', FALSE, TRUE, TRUE, 9, 3), (10, 'WorkOrder_Default Request', 'item', FALSE, TRUE, TRUE, 10, 4),
    (11, 'WorkOrder_Default Request', 'requesttype', FALSE, FALSE, TRUE, 11, -1), (12, 'WorkOrder_Default Request', 'impact', FALSE, FALSE, TRUE, 12, -1),
    (13, 'WorkOrder_Default Request', 'urgency', FALSE, TRUE, TRUE, 13, 5), (14, 'WorkOrder_Default Request', 'impactdetails', FALSE, FALSE, TRUE, 14, -1),
    (15, 'WorkOrder_Default Request', 'service', FALSE, FALSE, TRUE, 15, -1), (16, 'WorkOrder_Default Request', 'emailcc', FALSE, TRUE, TRUE, 16, 6),
    (17, 'WorkOrder_Default Request', 'title', TRUE, TRUE, TRUE, 18, 8), (18, 'WorkOrder_Default Request', 'description', FALSE, TRUE, TRUE, 20, 10),
    (19, 'WorkOrder_Default Request', 'udf_sline_1', FALSE, TRUE, TRUE, 22, 12), (20, 'WorkOrder_Default Request', 'udf_pick_2', FALSE, TRUE, TRUE, 23, 13),
    (21, 'WorkOrder_New Hire Onboarding', 'requesterdetails', TRUE, TRUE, TRUE, 0, -1), (22, 'WorkOrder_New Hire Onboarding', 'status', TRUE, FALSE, TRUE, 2, -1),
    (23, 'WorkOrder_New Hire Onboarding', 'priority', FALSE, FALSE, TRUE, 3, -1), (24, 'WorkOrder_New Hire Onboarding', 'title', TRUE, TRUE, TRUE, 4, 0),
    (25, 'WorkOrder_New Hire Onboarding', 'description', FALSE, TRUE, TRUE, 6, 2);
INSERT INTO AdditionalFieldStatus (STATUSID, NAME) VALUES (1, 'published'), (2, 'draft');
INSERT INTO EntityDefinition (ENTITYID, ENTITYNAME, ISCUSTOMMODULE) VALUES (1, 'product', FALSE), (2, 'software', FALSE);
INSERT INTO ColumnAliases (COLUMNALIASESID, TABLENAME, COLUMNNAME, ALIASNAME, API_NAME, FIELD_TYPE, FIELD_GROUP, STATUS) VALUES
    (1, 'WorkOrder_Fields', 'UDF_CHAR1', 'Asset Tag', 'udf_sline_1', 'Single Line', NULL, 1),
    (2, 'WorkOrder_Fields', 'UDF_CHAR2', 'Location', 'udf_pick_2', 'Pick List', NULL, 1),
    (3, 'WorkOrder_Fields', 'UDF_CHAR3', 'Laptop model', 'udf_pick_3', 'Pick List', 'resources', 1);
INSERT INTO Request_UDF_PickListValues (PickListID, FIELD_ID, TABLENAME, COLUMNNAME, VALUE, VALUE_INDEX) VALUES
    (1, 2, 'WorkOrder_Fields', 'UDF_CHAR2', 'Building A', 1), (2, 2, 'WorkOrder_Fields', 'UDF_CHAR2', 'Building B', 2),
    (3, 3, 'WorkOrder_Fields', 'UDF_CHAR3', 'Standard', 1), (4, 3, 'WorkOrder_Fields', 'UDF_CHAR3', 'Performance', 2);
INSERT INTO ServiceDefinition (SERVICEID, NAME, DESCRIPTION, STATUS, OWNERID) VALUES (801, 'User Management', 'Accounts and access for staff', 'ACTIVE', 2);
INSERT INTO RequestTemplate_List (TEMPLATEID, TEMPLATENAME, COMMENTS, STATUS, IS_CATALOG_TEMPLATE, PARENT_SERVICE, TOTAL_COST, CREATEDBY, HELPDESKID)
    VALUES (2, 'New Hire Onboarding', 'Accounts and a laptop for a new employee', 'ACTIVE', TRUE, 801, 250.0, 2, 1);
INSERT INTO RequestTemplate_Fields (TEMPLATEID, STATUSID, PRIORITYID, SERVICEID) VALUES (2, 1, 2, 801);
INSERT INTO CatalogResource (UID, TITLE, DESCRIPTION) VALUES (1, 'Laptop', 'The laptop the new employee gets');
INSERT INTO ResourceTemplateMapping (MAPPINGID, RESOURCEID, TEMPLATEID, RESOURCE_ORDER, RESOURCE_COLUMN) VALUES (1, 1, 2, 1, 1);
INSERT INTO Resource_Question (UID, CatResID, QUESTIONID, QUESTION_ORDER, QUESTION_COLUMN) VALUES (1, 1, 3, 1, 1);
INSERT INTO RuleEventTypes (RULETYPEID, RULETYPE) VALUES (1, 'onform_load'), (2, 'onfield_change'), (3, 'onform_submit');
INSERT INTO RuleActionTypes (RULEACTIONTYPEID, ACTIONNAME) VALUES (1, 'enable_action'), (2, 'disable_action'), (3, 'show_action'), (4, 'hide_action'),
    (5, 'mandate_action'), (6, 'non_mandate_action'), (7, 'execute_script_action'), (8, 'add_options_action'), (9, 'remove_options_action'),
    (10, 'set_field_action'), (11, 'clear_field_action'), (12, 'set_task_action'), (13, 'unset_task_action'), (14, 'show_resource_action'),
    (15, 'hide_resource_action'), (16, 'show_task_action'), (17, 'hide_task_action');
INSERT INTO WFModule (MODULEID, NAME) VALUES (1, 'request'), (2, 'request_note'), (3, 'request_notification'), (4, 'request_approval'), (5, 'request_approval_level');
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE, HELPDESKID) VALUES
    (801, 'Others_Category_Default_Value', 'Name', 'General', 1), (802, 'Others_Category_Default_Value', 'Image', 'scat-ico-file.gif', 1),
    (803, 'Others_Category_Default_Value', 'Description', 'Requests that belong to no service category', 1),
    (804, 'Request_Catalog', 'Custom_Sort_Enabled', 'false', 1), (805, 'Request_Catalog', 'Incident_Service_Merged', 'false', 1),
    (806, 'SSP', 'DISABLE_DEFAULT_REQUEST_TEMPLATE', 'false', 1), (807, 'SERVICE_SLA', 'USER_SELECTION_ENABLED', 'false', 1),
    (808, 'RequesterFeatures', 'ON_BEHALF_OF_USERFIELD', 'false', 1), (809, 'Request_Closure', 'Aging_Enabled', 'false', 1),
    (810, 'Cost', 'Decimal_Places', '2', 1);

-- Request operations. The approval and review mails of a request and a reply template ($field: the
-- request's value; $ApprovalLink: the approve and reject buttons of the mail to each approver)
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, SUBJECT, CONTENT) VALUES
    (1201, 'RequestApproval', 'Approval required for request $id: $subject', 'Dear approver,<br/><br/>The request $id "$subject" needs your approval.<br/><br/>$ApprovalLink'),
    (1202, 'RequestReview', 'Review of request $id: $subject', 'Please review the request $id "$subject".');
INSERT INTO ReplyTemplate (TEMPLATEID, NAME, SUBJECT, CONTENT) VALUES
    (1211, 'Acknowledgement', 'Re: $subject', 'We have received your request $id and are working on it.');

-- The schedules of the tasks the start-up service registers (a template runs only once a
-- TaskEngine_Task row binds it to a class), the operational hours, and the one-time fix a new database needs not.
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME) VALUES
    (9101, 'SLAEscalationSchedule'), (9102, 'AntisamySchedule'), (9103, 'ChangeMigrationSchedule'), (9104, 'PendingApprovalsSchedule'),
    (9105, 'MailFetchCheckerSchedule'), (9106, 'RecurringHolidaysUpdaterSchedule'), (9107, 'CleanupSchedule'), (9108, 'ErrorlogCleanupSchedule'),
    (9109, 'Site24x7CleanUpSchedule'), (9110, 'StatisticsCollectionSchedule'), (9111, 'ChangeSLAEscalationSchedule'),
    (9112, 'TaskEscalationSchedule'), (9113, 'SolutionEscalationSchedule'), (9114, 'SurveySchedule'), (9115, 'RequestAgingSchedule'),
    (9116, 'CleanupAuditSchedule'), (9117, 'TaskWorklogDescEncode'), (9118, 'WorklogShortDescUpdate'),
    (9119, 'RequestConversationMigration'), (9120, 'ConversationMigrationSchedule');
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME) VALUES
    (9101, 15, 'Minutes'), (9102, 1, 'Days'), (9103, 1, 'Days'), (9104, 1, 'Days'), (9105, 5, 'Minutes'), (9106, 1, 'Days'),
    (9107, 1, 'Days'), (9108, 1, 'Days'), (9109, 1, 'Days'), (9110, 1, 'Days'), (9111, 15, 'Minutes'), (9112, 15, 'Minutes'),
    (9113, 15, 'Minutes'), (9114, 1, 'Hours'), (9115, 1, 'Days'), (9116, 1, 'Days'), (9117, 1, 'Days'), (9118, 1, 'Days'),
    (9119, 1, 'Days'), (9120, 12, 'Hours');
INSERT INTO OperationalHoursDef (HELPDESKID, STARTTIME, ENDTIME) VALUES (1, '09:00:00', '18:00:00');
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE, HELPDESKID) VALUES (9101, 'CREATEDTIME_UPDATE', 'isCreatedTimeUpdated', 'true', 1);
-- The request API. The list limits of fields and searches, the old additional-field format off,
-- the request list's saved filter; the system error mail goes to the administrator. The additional-field
-- migration is pending: one request of the old schema (its fields in Request_Additional_Fields_1), the
-- mapping of its old columns to the new ones, and the old tables that the clean-up drops.
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE, HELPDESKID) VALUES
    (1201, 'Request_GETALL_fields_required', 'request_max_limit', '50', 1), (1202, 'Request_GETALL_Search_fields', 'request_max_limit', '10', 1),
    (1203, 'REQUEST_BACKWARD_COMPATIBILITY', 'IS_REQUIRED', 'false', 1), (1204, 'RequestUDFMigration', 'IS_COMPLETED_FOR_PORTAL', 'false', 1),
    (1205, 'RequestUDFMigration', 'IS_COMPLETED', 'false', 1), (1206, 'SystemErrorNotification', 'EmailSystemError', 'on', 1),
    (1207, 'SystemErrorNotification', 'ESCALATETOID', '2', 1);
INSERT INTO CustomFilter (FILTERID, MODULE, INTERNALNAME) VALUES (1201, 'request', 'Open_Requests');
INSERT INTO WorkOrder (WORKORDERID, TITLE, REQUESTERID, CREATEDBYID, CREATEDTIME, TEMPLATEID, HELPDESKID) VALUES
    (1201, 'VPN access for the branch office', 2, 2, 1700000000000, 1, 1);
INSERT INTO WorkOrderStates (WORKORDERID, STATUSID, PRIORITYID) VALUES (1201, 1, 2);
INSERT INTO WorkOrderToDescription (WORKORDERID, FULLDESCRIPTION) VALUES (1201, 'The branch office needs VPN access to the file server.');
INSERT INTO RequestUDFMigration (WORKORDERID, TEMPLATEID, IS_MIGRATED) VALUES (1201, 1, FALSE);
INSERT INTO Request_Additional_Fields_1 (WORKORDERID, UDF_CHAR1, UDF_CHAR2) VALUES (1201, 'TAG-0042', 'Building B');
INSERT INTO RequestUDFMigrationMapping (ID, COLUMNALIASESID, OLDTABLENAME, OLDCOLUMNNAME, NEWTABLENAME, NEWCOLUMNNAME, FIELD_TYPE, HELPDESKID) VALUES
    (1201, 1, 'WorkOrder_Fields', 'UDF_CHAR1', 'WorkOrder_Fields', 'UDF_CHAR1', 'Single Line', 1),
    (1202, 2, 'WorkOrder_Fields', 'UDF_CHAR2', 'WorkOrder_Fields', 'UDF_CHAR2', 'Pick List', 1);
INSERT INTO TableDetails (TABLE_ID, TABLE_NAME) VALUES (1201, 'WorkOrder_Multi_Fields'), (1202, 'ServiceCatalog_Fields');
INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES
    (1201, 'RequestConversationMigrationTemplate', 'com.calvodex.servicedesk.helpdesk.task.RequestConversationMigrationTask');

-- The chat integration (WhatsAppHandler): the service, its settings (the app secret is Base64 of
-- "local-app-secret"), its sendMessage action, and the chat and approval-comment settings the bot reads
INSERT INTO IntegrationService (SERVICEID, NAME, ISENABLED, CONFIGURATION, HANDLER) VALUES (19, 'whatsapp', TRUE,
    '{"botCommands": true, "hostedDomain": "http://127.0.0.1:8080", "chat": true, "emailOTP": false, "notifications": true, "appSecret": "bG9jYWwtYXBwLXNlY3JldA=="}',
    'com.calvodex.servicedesk.integrations.WhatsAppHandler');
INSERT INTO IntegrationServiceAction (ACTIONID, SERVICEID, NAME, REQUEST_CONFIGS) VALUES (19, 19, 'sendMessage',
    '{"request_headers": {"Content-Type": "application/json"}}');
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE, HELPDESKID) VALUES
    (1901, 'ApprovalAction', 'MandateComments', 'false', 1), (1902, 'ApprovalAction', 'ActionNameForMandateComments', 'reject', 1),
    (1903, 'Chat', 'RequesterChatEnabled', 'true', 1), (1904, 'Chat', 'SupportGroupMandate', 'false', 1),
    (1905, 'Chat', 'NewRequestChatEnabled', 'true', 1);
-- Request archiving. The clean-up's settings, off: the deletion and the archiving each take the
-- requests in the statuses named whose date column is older than the duration in days; the archiving's
-- segment size and time limit in hours. Its task runs daily (SDArchiveTemplate on SDArchiveSchedule), and
-- once at start.
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE, HELPDESKID) VALUES
    (1351, 'Deletion', 'ScheduleDeletion', 'false', 1), (1352, 'Deletion', 'DateColumn', 'COMPLETEDTIME', 1),
    (1353, 'Deletion', 'Duration', '365', 1), (1354, 'Deletion', 'Statuses', 'Closed', 1),
    (1355, 'Archive', 'ScheduleArchive', 'false', 1), (1356, 'Archive', 'DateColumn', 'COMPLETEDTIME', 1),
    (1357, 'Archive', 'Duration', '90', 1), (1358, 'Archive', 'Statuses', 'Closed', 1),
    (1359, 'Archive', 'SegmentMaxCount', '100', 1), (1360, 'Archive', 'TimeLimitHours', '5', 1);
INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES (9135, 'SDArchiveTemplate', 'com.adventnet.servicedesk.archive.util.SDArchiveTask');
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME) VALUES (9135, 'SDArchiveSchedule');
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME) VALUES (9135, 1, 'Days');
INSERT INTO Task_Input (INSTANCE_ID, TASK_ID, SCHEDULE_ID, ADMIN_STATUS, POOL_NAME) VALUES (9135, 9135, 9135, 3, 'CommonActivities');

-- The request pages (WorkOrderAction): the purchase permissions (held by the administrator) and
-- the purchase priorities, named as the request priorities
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (1401, 'CreatePR'), (1402, 'ModifyPR'), (1403, 'ModifyPurchaseOrder');
INSERT INTO SDAuthorizedRole (USERID, ROLE_ID) VALUES (2, 1401), (2, 1402), (2, 1403);
INSERT INTO PurchasePriority (PRIORITYID, NAME) VALUES (1401, 'Low'), (1402, 'Medium'), (1403, 'High'), (1404, 'Urgent');

-- AI suggestions (AIUtil, AIQueryUtil): the AI actions of the default helpdesk (all off until
-- trained and switched on), the AI properties, the approval actions, the platform AI use cases (off),
-- and the two AI schedules with the task that runs them (due at the start, then daily)
INSERT INTO AI_Module (MODULEID, MODULENAME, ACTIONNAME, DISPLAYNAME, ACTION_ENABLED, TRAINING_ENABLED, IS_DEFAULT_TRAINING, HELPDESKID) VALUES
    (1501, 'request', 'categoryprediction', 'Category Prediction', FALSE, TRUE, FALSE, 1),
    (1502, 'request', 'templateprediction', 'Template Prediction', FALSE, TRUE, FALSE, 1),
    (1503, 'request', 'reopenprediction', 'Reopen Prediction', FALSE, TRUE, TRUE, 1),
    (1504, 'general', 'approvalprediction', 'Approval Prediction', FALSE, TRUE, TRUE, 1);
INSERT INTO AI_Properties (PROPNAME, PROPVALUE) VALUES ('low_accuracy_rate', '60'), ('preferred_schedule_time', '02:00'),
    ('cumulative_accuracy_duration', '30'), ('min_limit_create', '10'), ('min_limit_update', '10'), ('category_algorithm', 'FASTTEXT'),
    ('template_algorithm', 'FASTTEXT'), ('show_unverified_notifications', 'true');
INSERT INTO ZIA_ApprovalAction (ID, ACTION_NAME) VALUES (1, 'Approve'), (2, 'Reject'), (3, 'Need Clarification');
INSERT INTO PlatformAI_UseCase (USECASE, VENDOR_ID, ENABLED) VALUES ('approval_prediction', 1, FALSE), ('reopen_prediction', 1, FALSE);
INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES (1501, 'AIScheduleTask', 'com.calvodex.servicedesk.sdpai.tasks.AIScheduleTask');
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME) VALUES (1501, 'AIUpdateSchedule'), (1502, 'AIDailyUpdateSchedule');
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME) VALUES (1501, 1, 'Days'), (1502, 1, 'Days');
INSERT INTO Task_Input (INSTANCE_ID, TASK_ID, SCHEDULE_ID, EXECUTION_START_TIME) VALUES
    (1501, 1501, 1501, TIMESTAMP '2026-01-01 02:00:00'), (1502, 1501, 1502, TIMESTAMP '2026-01-01 02:00:00');

-- Releases (ReleaseUtil, ReleaseListener): the stages in order (Close last) and their statuses; the
-- release roles (the release manager is one user holding SDReleaseManager, the engineer a technician of
-- the release's site and group); the default template and an emergency one with the standard workflow,
-- which allows the stages but Review; the notifications of a release
UPDATE ReleaseStageDefinition SET STAGEINDEX = 5 WHERE STAGEID = 1;
INSERT INTO ReleaseStageDefinition (STAGEID, INTERNALNAME, NAME, STAGEINDEX) VALUES (2, 'submission', 'Submission', 1),
    (3, 'planning', 'Planning', 2), (4, 'deployment', 'Deployment', 3), (5, 'review', 'Review', 4);
INSERT INTO ReleaseStageBasedStatus (STATUSID, STAGEID, INTERNALNAME, NAME, STATUSTYPE) VALUES (3, 2, 'requested', 'Requested', 'Open'),
    (4, 2, 'in_progress', 'In Progress', 'InProgress'), (5, 3, 'planning', 'Planning', 'InProgress'), (6, 4, 'deploying', 'Deploying', 'InProgress'),
    (7, 5, 'reviewing', 'Reviewing', 'InProgress'), (8, 1, 'failed', 'Failed', 'Failed');
INSERT INTO ReleaseRoleDefinition (ROLEID, NAME, INTERNALNAME, USERTYPE, PROMINENT) VALUES (1, 'Release Requester', 'release_requester', 'ALL', FALSE),
    (2, 'Release Manager', 'release_manager', 'SDRM', TRUE), (3, 'Release Engineer', 'release_engineer', 'SGT', FALSE),
    (4, 'Reviewer', 'reviewer', 'ST', FALSE);
INSERT INTO Workflow (WORKFLOWID, NAME, ALLOWED_STAGES_CONFIG) VALUES (1, 'Standard Release', 'ONLY_WF_STAGES');
INSERT INTO WorkflowStageStatus (ID, WORKFLOWID, STAGEID, STATUSID) VALUES (1, 1, 2, 3), (2, 1, 2, 4), (3, 1, 3, 5), (4, 1, 4, 6), (5, 1, 1, 1),
    (6, 1, 1, 2), (7, 1, 1, 8);
INSERT INTO ReleaseTemplate (TEMPLATEID, NAME, STAGEID, STATUSID, WORKFLOWID, ISEMERGENCY, ISDEFAULT) VALUES
    (1, 'Default Release', 2, 3, NULL, FALSE, TRUE), (2, 'Emergency Release', 2, 3, 1, TRUE, FALSE);
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, SUBJECT, CONTENT) VALUES
    (1601, 'Release_Updated', 'Release ${id} updated: ${title}', 'Release ${title} is now in stage ${stage.name}, status ${status.name}.<br/>${release_link}'),
    (1602, 'Release_RoleAssigned', 'You are ${release_role.name} of release ${id}', 'You hold the role ${release_role.name} in release ${title}.<br/>${release_link}');
-- Change stages and statuses, the default status notification, closure rules, roles and their stage permissions
UPDATE Change_StageDefinition SET DISPLAYNAME = 'Close', STAGEINDEX = 8 WHERE WFSTAGEID = 1;
UPDATE Change_StatusDefinition SET DISPLAYNAME = NAME WHERE WFSTAGEID = 1;
INSERT INTO Change_StageDefinition (WFSTAGEID, NAME, DISPLAYNAME, STAGEINDEX) VALUES (2, 'Submission', 'Submission', 1), (3, 'Planning', 'Planning', 2),
    (4, 'Approval', 'CAB Evaluation', 3), (5, 'Implementation', 'Implementation', 4), (6, 'UAT', 'UAT', 5), (7, 'Release', 'Release', 6), (8, 'Review', 'Review', 7);
INSERT INTO Change_StatusDefinition (WFSTATUSID, WFSTAGEID, NAME, DISPLAYNAME, ISPROMINENT, ACTIONNAME) VALUES
    (3, 2, 'Requested', 'Requested', FALSE, NULL), (4, 3, 'In Progress', 'In Progress', FALSE, NULL), (5, 4, 'Approved', 'Approved', TRUE, 'Approve'),
    (6, 4, 'Rejected', 'Rejected', TRUE, 'Reject'), (7, 5, 'In Progress', 'In Progress', FALSE, NULL), (8, 8, 'In Progress', 'In Progress', FALSE, NULL);
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, SUBJECT, CONTENT, ISENABLED, MODULE) VALUES
    (1701, 'Change_Status_Default', 'Change $ChangeID is $Status', 'The change $ChangeID ($Title) moved to the status $Status.', TRUE, 'change'),
    (1702, 'ChangeAssigned', 'You are the $RoleName of change $ChangeID: $Title', 'The change $ChangeID ($Title) is in the status $Status.<br/>$ChangeLink', TRUE, 'change');
INSERT INTO ChangeClosureRules (ID, COLUMNNAME, DISPLAYNAME, MANDATORY, WFSTAGEID) VALUES (1701, 'categoryid', 'Category', FALSE, 1),
    (1702, 'subcategoryid', 'Subcategory', FALSE, 1), (1703, 'itemid', 'Item', FALSE, 1), (1704, 'assets', 'Assets', FALSE, 1), (1705, 'close_details', 'Closure Comments', FALSE, 1);
INSERT INTO ChangeRoles (ID, NAME, DISPLAYNAME) VALUES (4, 'CAB', 'CAB');
INSERT INTO ChangeRolePermissions (ROLEID, WFSTAGEID, CANVIEW, CANEDIT, CANAPPROVE) SELECT 1, WFSTAGEID, TRUE, TRUE, TRUE FROM Change_StageDefinition;
INSERT INTO ChangeRolePermissions (ROLEID, WFSTAGEID, CANVIEW, CANEDIT, CANAPPROVE) SELECT 2, WFSTAGEID, TRUE, TRUE, FALSE FROM Change_StageDefinition;
INSERT INTO ChangeRolePermissions (ROLEID, WFSTAGEID, CANVIEW, CANEDIT, CANAPPROVE) SELECT 3, WFSTAGEID, TRUE, WFSTAGEID = 2, FALSE FROM Change_StageDefinition;
INSERT INTO ChangeConfigurations (CONFIG_ID, CATEGORY, PARAMETER, PARAMVALUE, HELPDESKID) VALUES (1701, 'ChangeClosure', 'AllowBulkClose', 'true', 1);
INSERT INTO ChangeTemplate (TEMPLATEID, NAME, COMMENTS) VALUES (1701, 'General Change', 'The template of changes made without one');
INSERT INTO ChangeTemplateStageFields (TEMPLATEID, STAGENAME, FIELDNAME) VALUES (NULL, 'Planning', 'scheduled_start_time'), (NULL, 'Planning', 'scheduled_end_time');

-- Mail: the mail fetch task; acknowledgements of approval replies are mailed; e-mail commands are
-- written between @@; the most options a multi-select or check-box additional field takes from a mail.
INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES (1805, 'MailFetchCheckerTemplate', 'com.calvodex.servicedesk.mailutils.MailFetchTask');
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE, HELPDESKID) VALUES
    (1801, 'ApprovalEmailReplyAction', 'EnableAcknowledgeMentNotification', 'true', 1), (1802, 'EmailCommand', 'Delimiter', '@@', 1),
    (1803, 'Multi_Select_Additional_Field', 'MAX_OPTIONS_SELECTED', '10', 1), (1804, 'CheckBox_Additional_Field', 'MAX_OPTIONS_SELECTED', '10', 1);
-- A mail replying to a closed request: Always reopens it, New makes a new request, TimePeriod reopens within
-- ReOpenAging days of closing and then makes a new request
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE, HELPDESKID) VALUES
    (2401, 'RequesterFeatures', 'ReOpenOption', 'Always', 1), (2402, 'RequesterFeatures', 'ReOpenAging', '30', 1);

-- Whether the program runs under another brand (RebrandUtil; off: the AI features stay available)
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE, HELPDESKID) VALUES (1906, 'Rebrand', 'IS_REBRANDED', 'false', 1);

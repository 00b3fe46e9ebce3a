/*
 * Runs the service desk's server startup housekeeping as a managed service. create checks that the
 * license suits the instance type and subscribes this object to startup notifications; start then
 * does one-time data fixes, registers recurring task-engine schedules, queues integration jobs and
 * starts background threads. Most start steps sit in their own try block, so a failure is logged
 * (often also through populateErrorLog) and the next step still runs. The scheduling helpers call
 * checkTaskExists first, which looks for a Task_Input row joined to the named task, and create a
 * task only when none is found; migration schedules are resumed instead when their task already
 * exists. GlobalConfig flags mark one-time work as done across restarts.
 */
package com.adventnet.servicedesk.helpdesk.sla.internal;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.task.LicenseExpire;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.LongSequenceGenerator;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.mail.core.util.ErrorMailUtil;
import com.calvodex.servicedesk.notification.realtimenotification.ExpiredMessagesDeleteThread;
import com.calvodex.servicedesk.notification.realtimenotification.NotificationConfig;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.stats.TemplateUsageCounter;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;
import com.calvodex.servicedesk.utils.AdmpIntegUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lifecycle order matters here: create runs first and subscribes this instance to the
 * startupNotification topic, so onMessage can later reset default passwords; start does the bulk
 * of the boot work; stop flushes template statistics and destroy just logs. The same instance is
 * also the message listener and the owner of the crashed flag that its inner ErrorHandler reads
 * and sets.
 */
public class SLAAuditService implements SLAAuditServiceMBean, MessageListener {

    private static Logger logger = Logger.getLogger(SLAAuditService.class.getName());
    /**
     * Set by ErrorHandler the first time an OutOfMemoryError reaches it, so the console crash
     * marker is printed once per instance while later uncaught errors still print their exit line.
     */
    private boolean crashed = false;

    public SLAAuditService() {
        logger.log(Level.INFO, "Inside SLAAuditService constructor ");
    }

    /**
     * Called from start only when isMSPLicense is true. Builds three column-config filters, each a
     * config id plus a column alias: Site in the portal's RequestsView, Account in CABList and
     * Site in WorkstationView, with each config id looked up by name in ACColumnConfigurationList.
     * They are ORed so a single read fetches every matching ACColumnConfiguration row; each is
     * flagged VISIBLE in memory and one update writes them back. Running it again just sets the
     * same flag to true again.
     */
    private void updateDB() throws Exception {
        // The id variable is reused, so each lookup result is captured into its criterion before
        // the next lookup overwrites it.
        Long id = ServiceDeskUtil.getInstance().getIDFromParentTable("ACColumnConfigurationList", "NAME", "NAME_NO", MDHSettings.getInstance().getPortalViewName("RequestsView"));
        Criteria crit = new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), id, 0);
        crit = crit.and(new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"), "Site", 0));
        id = ServiceDeskUtil.getInstance().getIDFromParentTable("ACColumnConfigurationList", "NAME", "NAME_NO", "CABList");
        Criteria crit1 = new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), id, 0);
        crit1 = crit1.and(new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"), "Account", 0));
        id = ServiceDeskUtil.getInstance().getIDFromParentTable("ACColumnConfigurationList", "NAME", "NAME_NO", "WorkstationView");
        Criteria crit3 = new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), id, 0);
        crit3 = crit3.and(new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"), "Site", 0));
        crit = crit.or(crit1);
        crit = crit.or(crit3);
        DataObject dobj = DataAccessUtil.getInstance().get("ACColumnConfiguration", crit);
        Iterator dbrows = dobj.getRows("ACColumnConfiguration");

        while (dbrows.hasNext()) {

            Row row = (Row) dbrows.next();
            row.set("VISIBLE", Boolean.TRUE);
            dobj.updateRow(row);

        }
        DataAccessUtil.getInstance().update(dobj);

    }

    /**
     * Boot sequence. Steps run in a fixed order and each is wrapped so that one failure does not
     * stop the rest. Scheduling failures arrive as ServiceDeskException, which the callers log and
     * also record through populateErrorLog under the Helpdesk module. Several steps are guarded by
     * GlobalConfig flags or existing-task checks so that restarts do not repeat them.
     */
    public void start() {
        logger.log(Level.INFO, "Inside startService");
        try {
            // One-time backfill of CREATEDTIME. The GlobalConfig row with category
            // CREATEDTIME_UPDATE and parameter isCreatedTimeUpdated is the done marker. A missing
            // row leaves isCreatedTimeUpdated null, which the check below treats the same as
            // false, so the backfill runs.
            Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "isCreatedTimeUpdated", 0);
            cri = cri.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "CREATEDTIME_UPDATE", 0));

            DataObject dObj = DataAccessUtil.getInstance().get("GlobalConfig", cri);
            Boolean isCreatedTimeUpdated = null;
            if (dObj.containsTable("GlobalConfig")) {
                isCreatedTimeUpdated = Boolean.valueOf((String) dObj.getFirstRow("GlobalConfig").get("PARAMVALUE"));
            }

            if (!Boolean.TRUE.equals(isCreatedTimeUpdated)) {
                Map<String, String> tableNames = MDHSettings.getInstance().getAutoPopulateDateColumnDetails();
                Row rowObj = null;
                // dObj already holds any GlobalConfig row read above. Each listed table is merged
                // into it in full, since the null criteria reads every row, and every row gets the
                // current time. All backfilled rows therefore carry this run's time rather than
                // their real creation time.
                for (String tablename : tableNames.keySet()) {

                    dObj.merge(DataAccessUtil.getInstance().get(tablename, (Criteria) null));
                    Iterator it = dObj.getRows(tablename);
                    while (it.hasNext()) {
                        rowObj = (Row) it.next();
                        rowObj.set("CREATEDTIME", System.currentTimeMillis());
                        dObj.updateRow(rowObj);
                    }
                }
                // The old marker is deleted from the database before a fresh one with PARAMVALUE
                // true is added, and the single update at the end writes the stamped rows and the
                // new marker together. On the next start the flag reads true and the loop is
                // skipped.
                DataAccessUtil.getInstance().delete(cri);
                rowObj = new Row("GlobalConfig");
                rowObj.set("CATEGORY", "CREATEDTIME_UPDATE");
                rowObj.set("PARAMETER", "isCreatedTimeUpdated");
                rowObj.set("PARAMVALUE", true);
                dObj.addRow(rowObj);
                DataAccessUtil.getInstance().update(dObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Syncs the timezone entity with the JVM's zone list early in start; the method catches
        // its own exceptions, so it needs no wrapper here.
        checkTimeZoneEntry();
        try {
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                updateDB();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying setting account to visible in RequestsView");
        }

        try {
            logger.log(Level.INFO, "Going to check if default request UDF columns handling are done");
            // Populates API names for the default request UDF columns on every boot until
            // GlobalConfig Request_UDF_Default_Column_Handling/IS_COMPLETED reads true; nothing in
            // this class sets that flag.
            if (!HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Request_UDF_Default_Column_Handling", "IS_COMPLETED")) {
                logger.log(Level.INFO, "Going to populate columns");
                WorkOrderAPIUtil.getInstance().updateAPINameForDefaultUDFColumns();
            }
            logger.log(Level.INFO, "Default columns API name updated");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to populate api name for default columns for request UDF", e);
        }

        // The helpdesk id is a thread-local that getDynamicTableName reads, so the loop switches
        // it per helpdesk to resolve each configured multi-select table for that helpdesk and adds
        // the name with an .ID suffix. The finally block restores the caller's helpdesk even if
        // resolution fails. Example: two helpdesks and three configured tables give six entries,
        // handed to reloadSequenceEnabledTableList in one call.
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        try {
            ArrayList<String> requestMultiSelectTables = new ArrayList<>();
            Map helpdeskMap = MDHSettings.getInstance().getAllHelpdeskNames();
            JSONArray multiSelectTablesFromConfig = (JSONArray) AdditionalFieldUtil.getConfig("request", "current_multi_select_tables");

            for (Object object : helpdeskMap.keySet()) {
                Long helpdeskID = (Long) object;
                MDHThreadLocal.setHelpdeskId(helpdeskID);
                multiSelectTablesFromConfig.forEach(tableName -> {
                    requestMultiSelectTables.add(MDHSettings.getInstance().getDynamicTableName((String) tableName) + ".ID");
                });
            }
            LongSequenceGenerator.reloadSequenceEnabledTableList(requestMultiSelectTables);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while adding the Request Additional Fields for the sequence enabled table list with exception {0}", new Object[]{e.getMessage()});
        } finally {
            MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
        }

        try {
            // Each scheduleTask call below does nothing when a task for the template already
            // exists; otherwise it creates the periodic task in the named thread pool. A failure
            // loses only that one schedule, which is logged and copied to the error log.
            scheduleTask("SLAEscalationTemplate", "SLAEscalationSchedule", "ServiceDeskCommon");
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to schedule task SLAEscalationTask ");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }

        try {
            scheduleTask("AntisamyTemplate", "AntisamySchedule", "ServiceDeskCommon");
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to schedule task  AntisamyTask ");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }

        try {
            scheduleTask("ChangeMigrationTemplate", "ChangeMigrationSchedule", "ServiceDeskCommon");
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to schedule task  Change Migration task");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }

        try {
            scheduleTask("PendingApprovalsTemplate", "PendingApprovalsSchedule", "Helpdesk");
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to schedule task ---> Pending Approvals task");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }

        try {
            logger.log(Level.INFO, "Setting mail checker ");
            scheduleTask("MailFetchCheckerTemplate", "MailFetchCheckerSchedule", "ServiceDeskCommon");
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to mail checker task ");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }

        try {
            logger.log(Level.FINE, "Setting recurring holidays");
            scheduleTask("RecurringHolidaysUpdaterTemplate", "RecurringHolidaysUpdaterSchedule", "CommonActivities");
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to recurring holidays task " + sde);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }

        // Starts the optional memory watcher, which runs only when the sdp.java.gc system property
        // is true, and then installs the process-wide uncaught exception handler.
        scheduleRecoveryMechanism();
        registerErrorHandling();
        try {
            // Records this boot's wall-clock time through HdServiceDeskUtil; the catch message
            // names GlobalConfig as its store.
            setServerStartTime(new Long(System.currentTimeMillis()));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding server start up time in GlobalConfig table.", e);
        }

        logger.log(Level.INFO, "Going to resume all the stopped but enabled schedules");
        try {
            logger.log(Level.INFO, "Setting Cleanup schedule");
            setCleanupSchedule();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while trying cleanup  task ", ex);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", ex.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }
        try {
            logger.log(Level.INFO, "Setting Errorlog Cleanup schedule");
            scheduleTask("ErrorlogCleanupTemplate", "ErrorlogCleanupSchedule", "CommonActivities");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while trying errorlog cleanup  task ", ex);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", ex.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }
        // Site24x7 Clean up Schedule
        try {
            logger.log(Level.INFO, "SLAAuditService : Site24x7 Cleanup schedule");
            scheduleTask("Site24x7CleanUpScheduleTemplate", "Site24x7CleanUpSchedule", "IntegrationActivities");
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "SLAAuditService : Exception while executing Site24x7 Cleanup  task " + ex);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", ex.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "SLAAuditService : Site24x7 Cleanup schedule : Exception while trying to populateErrorLog");
            }
        }
        // Clean up schedule End..
        try {
            logger.log(Level.INFO, "Setting StatisticsCollection thread");
            scheduleTask("StatisticsCollectionTemplate", "StatisticsCollectionSchedule", "CommonActivities");
        } catch (ServiceDeskException tsce) {
            logger.log(Level.SEVERE, "Exception while starting Template Statistics Collection task " + tsce);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", tsce.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }
        try {
            logger.log(Level.FINE, "Setting Change SLA escalation ");
            scheduleTask("ChangeSLAEscalationTemplate", "ChangeSLAEscalationSchedule", "ServiceDeskCommon");
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to schedule Change SLA escalation task ");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }

        try {
            logger.log(Level.INFO, "Setting task escalation ");
            scheduleTask("TaskEscalationTemplate", "TaskEscalationSchedule", "ServiceDeskCommon");
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to task escalation task ");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }

        try {
            logger.log(Level.INFO, "Setting solution escalation ");
            scheduleTask("SolutionEscalationTemplate", "SolutionEscalationSchedule", "ServiceDeskCommon");
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to solution escalation task ");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog in solution escalation task ");
            }
        }

        try {
            logger.log(Level.INFO, "starting SurveySchedule");
            // The survey schedule is registered first, then SurveyUtil starts sending mail. The
            // survey migration starts only when GlobalConfig MigrateSurveyComplete under category
            // Survey holds exactly the string "1"; null or any other value skips it. Exceptions
            // other than ServiceDeskException are logged without going to the error log.
            scheduleTask("SurveyTemplate", "SurveySchedule", "ServiceDeskCommon");
            SurveyUtil.getInstance().startSendingMail();
            boolean needMigration = "1".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("MigrateSurveyComplete", "Survey"));
            if (needMigration) {
                SurveyUtil.getInstance().startSurveyMigration();
            }
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to SurveySchedule task ");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Unknown Exception while trying to SurveySchedule task ");
        }

        try {
            logger.log(Level.INFO, "Setting timeout for schedules");
            // Runs after the schedules above exist, so for templates whose task is already present
            // it can look up their schedule ids and set the transaction time.
            setScheduleTimeOut();
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to set time out " + ex);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", ex.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }
        try {
            logger.log(Level.INFO, "Setting ACTIVE sessions in AaaAccSession to CLOSED state to show the logged in technicians count");
            // Sessions still ACTIVE in AaaAccSession were left over from before this boot; marking
            // them CLOSED keeps the logged-in technician count from including them.
            closeSessionStatus();
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to close session status " + e);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", "Exception when closing session status - " + e.getMessage(), "");
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog - " + ex.getMessage());
            }
        }

        try {
            checkAndEnableTelephony();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to register telephony - " + e.getMessage());
        }

        try {
            // Two one-time jobs go onto the job queue for the external action executor: action
            // initPlugin for the plugin service and action initPdf for the pdf service. Each is
            // queued in its own try, so one failing to enqueue does not stop the other, and both
            // run asynchronously after enqueueing.
            JSONObject jobInputJson = new JSONObject();
            jobInputJson.put("EXECUTORTYPE", "external_integration");
            jobInputJson.put("action", "initPlugin");
            jobInputJson.put("service", "plugin");
            JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to invoke plugin action - " + e.getMessage());
        }

        try {
            JSONObject initpdf = new JSONObject();
            initpdf.put("EXECUTORTYPE", "external_integration");
            initpdf.put("action", "initPdf");
            initpdf.put("service", "pdf");
            JobQueue.addOneTimeJobToQueue(new JobInput(initpdf), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while initalizing " + e.getMessage());
        }
        
        try {
            TechnicianAvailabilityUtil.getInstance().deleteTechAvailabilityStatus(new Long(0));
        } catch(Exception ex){
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to delete technicianstatustable.");
        }

        // A single-thread scheduled executor runs ExpiredMessagesDeleteThread at once and then
        // every getExpiryDelMesgThread() seconds at a fixed rate; nothing in this class keeps a
        // reference to it or shuts it down.
        NotificationConfig notifConfig = NotificationConfig.getInstance();
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        scheduler.scheduleAtFixedRate(new ExpiredMessagesDeleteThread(), 0, notifConfig.getExpiryDelMesgThread(), TimeUnit.SECONDS);
        
        
        try{
            // Chat cleanup after restart, in this order: unpicked chats dropped, transferred chats
            // dropped, collaborator chats finished. An exception in one call skips the calls after
            // it.
            ChatUtil.getInstance().dropUnpickedChats();
            ChatUtil.getInstance().dropTransferedChats();
            ChatUtil.getInstance().finishCollaboratorsChats();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        
        try {
            // The UDF form rewrite runs only when GlobalConfig ISFIRSTLOGIN under Server_StartUp
            // is the literal string "true".
            String isFirsLoginFromGC = GlobalConfigUtil.getInstance().getGlobalConfigValue("ISFIRSTLOGIN","Server_StartUp");
            logger.log(Level.INFO,"isFirsLoginFromGC :::  "+isFirsLoginFromGC);
            if("true".equals(isFirsLoginFromGC))
            {
                replaceUdfValuesForForm();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while replacing  udf names with ids for customization on product startup: {0}", e.getMessage());
            e.printStackTrace();
        }

        try {
            // Reads the first ServerStatus row; the dashboard view preferences are rewritten only
            // when its STATUS equals 7, and with no row the step is skipped.
            SelectQuery sql = new SelectQueryImpl(new Table("ServerStatus"));
            sql.addSelectColumn(Column.getColumn("ServerStatus", "*"));
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            if(dob.containsTable("ServerStatus"))
            {
                Row row =dob.getFirstRow("ServerStatus");
                int status = (Integer) row.get("STATUS");
                if(status == 7)
                {
                    updateProjectDashboardPersonalizedView();
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Error occured while updating project dashboard personalized view");
            e.printStackTrace();
        }
        try {
            // Both worklog schedulers create their task once, with a start time taken from a fixed
            // clock string, and catch their own exceptions.
            scheduleTaskWorklogDescEncodeTask();
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to schedule task TaskWorklogDescEncode");
        }
        
        try {
            ErrorMailUtil.getInstance().populateErrorMailPassword();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        
        try {
            updateWorklogShortDescription();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to schedule task WorklogShortDescUpdate", e);
        }
        try {
            logger.log(Level.INFO, "Going to check migration status for RequestConversationMigration");
            // Request conversation migration is scheduled only while
            // Request_Conversation_Migration/IS_COMPLETED is not true; failures go to the error
            // log under the RequestConversationMigration module.
            if (!HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Request_Conversation_Migration", "IS_COMPLETED")) {
                logger.log(Level.INFO, "Request Conversation/Notification description Migration started");
                scheduleRequestConversationMigration("RequestConversationMigrationTemplate", "RequestConversationMigration");
            }
        } catch (Exception sde) {
            logger.log(Level.SEVERE, "Exception while trying to migrate data from ConversationDesc to NotificationDesc");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("RequestConversationMigration", sde.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }
        
        try{
            logger.log(Level.INFO, "Going to check schedule status for ArcApprovalMigration");
            // While ArcApprovalMigration/IS_COMPLETED is not true, the template's task class is
            // handed to the task engine for asynchronous execution on every boot, with no
            // existing-task check.
            if(!HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ArcApprovalMigration", "IS_COMPLETED")){
                logger.log( Level.INFO, "ArcApprovalMigration Migration started");
                ResourcesUtil rUtil = ResourcesUtil.getInstance();
                Scheduler sc = rUtil.getTaskEngine();
                sc.executeAsynchronously(rUtil.getTaskClassName("ArcApprovalMigrationTemplate"), 10L, null, null, new Integer(-1).intValue(), null);
            }
            
        }catch(Exception e){
            logger.log(Level.INFO, "Exception in ArcApprovalMigrationTask",e);
        }
        
        try{
            // The build number is refreshed only when getAdmpURL returns a non-null URL.
            String admpURL  = AdmpIntegUtil.getInstance().getAdmpURL();
            if(admpURL != null)
            IntegrationUtil.getInstance().updateADMPBuildNumber();
        }catch(Exception e){
                logger.log(Level.INFO, "Exception while updating ADMP build number",e);
        }
        
        try {
            logger.log(Level.INFO, "Going to check migration status for RequestConversationMigration");
            // Runs when either the conversation flag or RequestUDFMigration/IS_COMPLETED is not
            // true. If the earlier block already created the task during this boot,
            // checkTaskExists now finds it and scheduleRequestConversationMigration takes its
            // resume branch instead of scheduling again.
            if (!HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Request_Conversation_Migration", "IS_COMPLETED") || !HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequestUDFMigration", "IS_COMPLETED")) {
                logger.log(Level.INFO, "Request Conversation/Notification description Migration started");
                scheduleRequestConversationMigration("RequestConversationMigrationTemplate", "RequestConversationMigration");
            }
        } catch (Exception sde) {
            logger.log(Level.SEVERE, "Exception while trying to migrate data from ConversationDesc to NotificationDesc");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("RequestConversationMigration", sde.getMessage(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }
        
        
        
    }

    /**
     * Receives messages for the topic subscribed in registerForDeploymentNotification. The message
     * must be a Properties object carrying TopicName; for startupNotification it resets the
     * default passwords. A missing TopicName or a message of another type throws inside the try
     * and is only logged.
     */
    @Override
    public void onMessage(Object message) {
        try {
            Properties props = (Properties) message;
            if(props.getProperty("TopicName").equals("startupNotification")) {
                changeDefaultPassword();
            }
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception while changing the default password for AWS {0}", ex);
        }
    }
    
    private void registerForDeploymentNotification() throws Exception {
        // Subscribes this object as the listener for startupNotification; it is called from
        // create, so the subscription exists before start runs.
        Messenger.subscribe("startupNotification",this,true,null);
    }
        /**
         * Registers the telephony service only when Telephony is enabled and loadTelephony holds.
         * loadTelephony is true for every service name except the one special-cased by name, which
         * additionally needs its jar to be present. Exceptions are rethrown to start, which logs
         * them.
         */
        private void checkAndEnableTelephony() throws Exception {
        try{
            Boolean isAvayaJarPresent = IntegrationUtil.getInstance().isAvayaJarPresent();
            String service = IntegrationUtil.getInstance().getTelephonyServiceName();
            Boolean loadTelephony = !("Avaya".equals(service)) || ("Avaya".equals(service) && isAvayaJarPresent);
            if (IntegrationUtil.getInstance().isServiceEnabled("Telephony") && loadTelephony) {
                TelephonyUtil.getInstance().registerService();
            }
        }catch (Exception ee) {
            throw ee;
        }
    }
    /**
     * Issues one UpdateQuery that sets STATUS to CLOSED on every AaaAccSession row matching
     * ACTIVE, without loading the rows; zero matches is a no-op.
     */
    private void closeSessionStatus() throws Exception {
        Criteria cr = new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", 0, false);
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("AaaAccSession");
        updateQuery.setCriteria(cr);
        updateQuery.setUpdateColumn("STATUS", "CLOSED");
        logger.log(Level.INFO,"Update query to close session info "+updateQuery);
        DataAccessUtil.getInstance().update(updateQuery);
    }

    /**
     * Flushes the in-memory template usage counters before shutdown; if flushing fails those
     * counts are lost, as the log message states.
     */
    public void stop() {
        logger.log(Level.INFO, "Inside stopService");
        try {
            logger.log(Level.FINE, "flushing counter for template statistics");
            TemplateUsageCounter.getInstance().flushCounter();
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while flushing the template statistics counter. Some counts will be lost.", exp);
        }
    }

    /**
     * Runs before start. A license mismatch sets licenseMsg: a non-pay-as-you-go instance whose
     * license properties contain HostedType, or a pay-as-you-go instance whose license lacks it.
     * Subscription to startup notifications follows in a separate try, so it runs whatever the
     * license check did.
     */
    public void create(DataObject d) throws Exception {
        logger.log(Level.INFO, "Inside createService");
        
        try {
            String licenseMsg = "";
            if (!ServiceDeskUtil.getInstance().isAwsPAYGInstance() && ServiceDeskUtil.getInstance().getLicenseProperties().containsKey("HostedType")) {
                licenseMsg = "AWS Pay-as-you-go license applicable only for AWS PAYG Instance.";
            }
            if (ServiceDeskUtil.getInstance().isAwsPAYGInstance() && !ServiceDeskUtil.getInstance().getLicenseProperties().containsKey("HostedType")) {
                licenseMsg = "AWS Pay-as-you-go license is required, hence server cannot be started.";
            }
            // A non-empty message writes the startup failure record, calls
            // LicenseExpire.invokeShutDown and throws. The throw is caught by the catch just
            // below, which only logs, so create still goes on to register the notification
            // listener.
            if (!"".equals(licenseMsg)) {
                try {
                    ServiceDeskUtil.getInstance().populateStartupFailure("SERVER SHUTDOWN - " + licenseMsg);
                } catch (Exception e) {
                    logger.log(Level.INFO, "Error while writing startupfailure file");
                }
                LicenseExpire.getInstance().invokeShutDown();
                throw new IllegalStateException();

            }
        } catch (Exception err) {
            logger.log(Level.SEVERE, "Exception is getting while checking the AWS-PAYG");
            err.printStackTrace();
        }
        
         try {
             registerForDeploymentNotification();
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception is getting while register For DeploymentNotification {0}",ex);
        }
    }

    public void destroy() {
        logger.log(Level.INFO, "Inside destoryService");
    }

    /**
     * Creates a periodic task for templateName under scheduleName unless checkTaskExists already
     * finds one, which keeps repeated boots from adding duplicates. The task input is a blank
     * Task_Input row, and a null threadPool falls back to Helpdesk.
     * updatePeriodicSchedule(scheduleName) is called before the task engine schedules it. Any
     * failure, including one from checkTaskExists, becomes a ServiceDeskException with error code
     * 18005 whose message names both the schedule and the template.
     */
    private void scheduleTask(String templateName, String scheduleName, String threadPool) throws ServiceDeskException {
        try {
            boolean taskExists = checkTaskExists(templateName);
            if (!taskExists) {
                logger.log(Level.INFO, "Going to schedule template : {0} with schedule name : {1}", new Object[]{templateName, scheduleName});
                DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
                Row taskInputRow = new Row("Task_Input");
                spTaskInput.addRow(taskInputRow);
                logger.log(Level.FINE, "Task Input added : " + spTaskInput);

                threadPool = threadPool != null ? threadPool : "Helpdesk";
                
                Scheduler weSC = ResourcesUtil.getInstance().getTaskEngine();
                logger.log(Level.INFO, "Going to invoke schedule task : ");
                ServiceDeskUtil.getInstance().updatePeriodicSchedule(scheduleName);
                
                spTaskInput = weSC.scheduleTask(scheduleName, templateName, spTaskInput, 2, 500, -1,   threadPool);
                logger.log(Level.FINE, "Task added : " + spTaskInput);
            }
        } catch (Exception dae) {
            logger.log(Level.SEVERE,"Exception while trying to schedule " + scheduleName);
            ServiceDeskException sde = new ServiceDeskException("Exception while trying to schedule " + scheduleName + ". " + templateName + " will not happen in the system.", dae);
            sde.setErrorCode(18005);
            throw sde;
        }
    }

    /**
     * Looks the task up by TASK_NAME, joined to Task_Input on TASK_ID; the task counts as existing
     * only when the first Task_Input row has a non-null TASK_ID. An empty result returns false.
     */
    private boolean checkTaskExists(String taskName) throws Exception {
        boolean exists = false;
        Criteria c = null;
        logger.log(Level.INFO, "Checking Task " + taskName);
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
            sq.addSelectColumn(Column.getColumn("TaskEngine_Task", "*"));
            sq.addSelectColumn(Column.getColumn("Task_Input", "*"));
            c = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, 0);
            sq.setCriteria(c);

            String[] column1 = {"TASK_ID"};
            String[] column2 = {"TASK_ID"};
            Join j1 = new Join("TaskEngine_Task", "Task_Input", column1, column2, 2);

            sq.addJoin(j1);

            DataObject doObject = DataAccessUtil.getInstance().get(sq);

            if (!doObject.isEmpty()) {
                Long wfID = (Long) doObject.getFirstValue("Task_Input", "TASK_ID");
                if (wfID != null) {
                    exists = true;
                    logger.log(Level.INFO, "Task for " + taskName + " exists already ");
                }
            }
        } catch (Exception e) {
            // On a lookup failure the rows matching the task-name criterion are deleted before
            // rethrowing, so the caller sees the failure and that template is not scheduled on
            // this boot; if the delete succeeds, a later boot finds no task and schedules it anew.
            logger.log(Level.FINE, "Exception while trying to check whether task " + taskName + " has been scheduled already.", e);
            try {
                ResourcesUtil.getInstance().delete(c);
            } catch (Exception se) {
                logger.log(Level.FINE, "Exception while trying to delete the task scheduled for " + taskName, se);

            }
            throw e;
        }
        return exists;
    }

    /**
     * For every zone ID the JVM knows, reads the matching timezone entity by timezone_code through
     * the internal API and updates or adds it. Exactly one match is compared on display_name and
     * on gmt_offset, the raw offset in milliseconds without DST, and is updated only when one of
     * them differs or name is null. Any other match count, including zero, takes the add branch. A
     * failure inside the per-zone try goes to the system log and the loop moves on, while a
     * failure in the entity read itself leaves the loop through the outer catch.
     */
    private void checkTimeZoneEntry() {
        TimeZone defaultZone = TimeZone.getDefault();
        String zoneId = defaultZone.getID();
        logger.log(Level.INFO, "**************************************************");
        logger.log(Level.INFO, "Default Time Zone : " + zoneId);
        try {
            String[] timeZoneIds = TimeZone.getAvailableIDs();
            for (int i = 0; i < timeZoneIds.length; i++) {
                String tzId = timeZoneIds[i];
                TimeZone tz = TimeZone.getTimeZone(tzId);
                JSONObject list_info = new JSONObject();
                JSONObject search_criteria = new JSONObject();
                search_criteria.put("field", "timezone_code");
                search_criteria.put("value", tzId);
                search_criteria.put("condition", "is");
                list_info.put("search_criteria", search_criteria);
                JSONArray result = SDPAPIUtil.getJSONArrayForEntity("timezone", list_info, null, true, true);
                JSONObject timeZone = ( result.length() == 1 ) ? result.getJSONObject(0) : new JSONObject();
                APIRequest apiRequest = null;
                try{
                    Long systemUserID = ServiceDeskUtil.getInstance().getSystemUser();
                    // Zones that observe daylight time get a trailing asterisk on their display
                    // name, so a zone that gains or loses DST changes the stored display_name and
                    // triggers an update.
                    String displayName = tz.useDaylightTime() ? (tz.getDisplayName() + "*") : tz.getDisplayName();
                    if ( result.length() == 1 ) {
                        boolean isDiff = false;
                        if( !timeZone.getString("display_name").equals(displayName) ) {
                            timeZone.put("display_name", displayName);
                            isDiff = true;
                        }
                        if(timeZone.getInt("gmt_offset") != tz.getRawOffset()) {
                            timeZone.put("gmt_offset", tz.getRawOffset());
                            isDiff = true;
                        }
                        if ( isDiff || timeZone.isNull("name") ) {
                            // The id is taken out of the JSON body and passed separately as the
                            // record to update, so the body sent is the fetched record without its
                            // id.
                            Long id = timeZone.getLong("id");
                            timeZone.remove("id");
                            int offset = tz.getRawOffset();
                            // Builds the GMT prefix from the raw offset with integer division.
                            // Example: +19800000 ms gives 19800000/3600000 = 5 hours and
                            // (19800000/60000)%60 = 30 minutes, so "(GMT+05:30) "; -12600000 gives
                            // -3 and -30, which Math.abs turns into "03:30", with the minus sign
                            // taken from the offset. The stored name is prefix, display name and
                            // the zone id in parentheses, such as "(GMT+05:30) India Standard Time
                            // (Asia/Kolkata)" for that display name.
                            String gmtString = String.format("%02d:%02d", Math.abs(offset / 3600000), Math.abs((offset / 60000) % 60));
                            gmtString = "(GMT" + (offset >= 0 ? "+" : "-" ) + gmtString + ") ";
                            timeZone.put("name", gmtString + displayName + " (" +tzId+ ")");
                            apiRequest = SDPAPIUtil.invokeAPICall("timezone", id, EntityOperation.UPDATE, timeZone, null, null, false, systemUserID, Boolean.FALSE, null);
                        }
                    } else {
                        int offset = tz.getRawOffset();
                        String gmtString = String.format("%02d:%02d", Math.abs(offset / 3600000), Math.abs((offset / 60000) % 60));
                        gmtString = "(GMT" + (offset >= 0 ? "+" : "-" ) + gmtString + ") ";
                        timeZone.put("name", gmtString + displayName + " (" +tzId+ ")");
                        timeZone.put("display_name", displayName);
                        timeZone.put("gmt_offset", offset);
                        timeZone.put("timezone_code", tzId);
                        apiRequest = SDPAPIUtil.invokeAPICall("timezone", null, EntityOperation.ADD, timeZone, null, null, true, systemUserID, Boolean.FALSE, null);
                    }
                }catch( Exception e){
                    try {
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "TimeZone", "TimeZone add/update population Exception: " + e.getMessage(), "", 1, 1);
                    } catch (Exception ee) {
                        logger.log(Level.SEVERE, "Exception in TimeZone update");
                        ee.printStackTrace();
                    }
                        e.printStackTrace();
                        logger.log(Level.INFO, "Exception in checkingTimeZoneEntry : " + e.getMessage());
                }finally{
                    // The finally block checks the API response even after a caught exception; a
                    // final status other than SUCCESS is logged with the zone id and copied to the
                    // system log. apiRequest stays null when no call was made, for example when
                    // the stored entity already matched.
                    if( apiRequest != null ){
                        List<EntityMessages> responseMsgs = Collections.singletonList(apiRequest.er.getMessages());
                        for(EntityMessages msg: responseMsgs){
                            if( MessageType.SUCCESS != msg.getFinalStatus() ){
                                String exception = "Exception in internalAPI call:, tzId: " + tzId;
                                logger.log(Level.SEVERE, exception);
                                try {
                                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "TimeZone", exception, "", 1, 1);
                                } catch (Exception ee) {
                                    logger.log(Level.SEVERE, "Exception in TimeZone update");
                                    ee.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            try {
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "TimeZone", "TimeZone add/update population Exception: " + ex.getMessage(), "", 1, 1);
            } catch (Exception ee) {
                logger.log(Level.SEVERE, "Exception in TimeZone update");
                ee.printStackTrace();
            }
            ex.printStackTrace();
            logger.log(Level.INFO, "Exception in checkingTimeZoneEntry : " + ex.getMessage());
        }
        logger.log(Level.INFO, "**************************************************");
    }

    // When sdp.java.gc is set, a watcher thread logs memory usage and forces GC under memory pressure
    private void scheduleRecoveryMechanism() {

        String toDoGC = System.getProperty("sdp.java.gc");
        if (toDoGC != null && toDoGC.equalsIgnoreCase("true")) {
            Thread cleanThem = new Thread() {
                public void run() {
                    try {
                        while (true) {
                            // Runtime figures are divided by 1,000,000, so every value here is in
                            // decimal megabytes.
                            double total = Runtime.getRuntime().totalMemory() / 1000000.0;
                            double free = Runtime.getRuntime().freeMemory() / 1000000.0;
                            double inUse = total - free;
                            double max = Runtime.getRuntime().maxMemory() / 1000000.0;
                            logger.log(Level.INFO, "Total Memory - Currently Acquired --> " + total + "MB");
                            logger.log(Level.INFO, "Free Memory Available - Based on Currently Acquired --> " + free + "MB");
                            logger.log(Level.INFO, "The JVM - Memory Consumption Details ::::: \n Total Memory In Use --> ( Total - Free ) " + inUse + "MB");
                            logger.log(Level.INFO, "Max Memory To Attempt --> " + max + "MB");
                            
                            // The threshold depends on the heap ceiling: 1000 MB when max exceeds
                            // 2000 MB, otherwise 500 MB. Because && binds tighter than ||, GC is
                            // forced when free < limit and inUse > limit, or when less than 250 MB
                            // remains between max and total. Example: max 4096, total 3000, free
                            // 700 gives limit 1000 and inUse 2300, so the first clause fires; max
                            // 1024, total 900, free 600 fails the first clause, but 1024 - 900 =
                            // 124 < 250 fires.
                            double limit;
                            if(max > 2000) {
                                limit = 1000;
                            }
                            else {
                                limit = 500;
                            }
                            if (free < limit && inUse > limit || max - total < 250) {
                                System.gc();
                                logger.log(Level.SEVERE, "GC Done <> <> <> <> <> <> <> <> <> <>  ");
                            }
                            // Sleeps 300000 ms, five minutes, between checks; an interrupt or any
                            // exception ends the loop and with it the thread.
                            Thread.sleep(300000);
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while GC operation " + e.getMessage());
                    }
                }
            };
            cleanThem.setPriority(Thread.MAX_PRIORITY);
            cleanThem.start();
        }
    }

    /**
     * Replaces the process-wide default handler, so from here on every thread without its own
     * handler reports through ErrorHandler.
     */
    private void registerErrorHandling() {
        ErrorHandler errHandler = new ErrorHandler();
        Thread.setDefaultUncaughtExceptionHandler(errHandler);
    }

    private void setServerStartTime(Long startTime) throws Exception {
        HdServiceDeskUtil.getInstance().setServerStartTime(startTime);
    }
    
    
    /**
     * Sets the administrator and guest passwords to the instance ID, but only when isAwsInstance
     * is true and ServerInfo.properties does not already record the reset. The reset flag is
     * written only after both users are changed. A null instance ID changes nothing and writes no
     * flag, so the next startup notification tries again, and a failure on the first user skips
     * the second and the flag.
     */
    private void changeDefaultPassword()
    {
        try {
             boolean isAwsInstance = ServiceDeskUtil.getInstance().isAwsInstance();
             logger.log(Level.INFO,"Amazon Instance :"+isAwsInstance);
             if(isAwsInstance && !isDefaultPwdChanged()) {
                 String[] loginNames = new String[]{"administrator","guest"};
                 String newPasswd    = getInstanceID();
                 logger.log(Level.FINE,"Instance ID retrieved : "+(newPasswd != null));
                 if(newPasswd != null) {
                     for(int i=0; i< loginNames.length; i++)
                    {
                       String loginName = loginNames[i];
                       AuthUtil.changePasswordForUser(loginName,"AdventNetServiceDesk",null,newPasswd,"-");
                     }
                     updateDefaultPassword();
                     logger.log(Level.INFO,"Password changed to Instance ID");
                 }else{
                     logger.log(Level.INFO,"Default Password not changed");
                 }

             }
        }catch(Exception exp) {
            logger.log(Level.SEVERE, "default password change exception", exp);
        }
    }
    
    
    /**
     * Reads conf/ServerInfo.properties, resolved one directory above the working directory. A
     * missing file returns false; otherwise the result is true only when Password.Reset equals
     * "true" ignoring case. A missing property or any read error ends in the catch, which also
     * returns false, and finally closes the stream on every path.
     */
    private boolean isDefaultPwdChanged()
    {
               FileInputStream fileInput = null;
           try
            {
               String serverInfoFilePath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" +  File.separator + "ServerInfo.properties";  
               File file = new File(serverInfoFilePath);
               if(!file.exists())
                   return false;
                   
               fileInput = new FileInputStream(file);     
               Properties properties = new Properties();      
               properties.load(fileInput);
               String value = properties.getProperty("Password.Reset");
               if(!value.equalsIgnoreCase("true"))
                   return false;
               else
                   return true;
           }
           catch(Exception e)
           {
            logger.log(Level.SEVERE,"Exception in checking if default password has been changed {0}",e);
            return Boolean.FALSE;
           }
           
           finally
           {
                try { if(fileInput != null){fileInput.close();} } catch (Exception ex) { ex.printStackTrace();}
           }
    }
        /**
         * Marks the reset as done by loading the existing properties, setting Password.Reset to
         * true and storing the file back with its other keys kept. When the file does not exist
         * nothing is written, so isDefaultPwdChanged keeps returning false.
         */
        private void updateDefaultPassword()
    {
               FileOutputStream fileOut = null;
           try
            {
                Properties properties = new Properties();      
                properties.setProperty("Password.Reset", "true");
                
               String serverInfoFilePath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" +  File.separator + "ServerInfo.properties";  
               File file = new File(serverInfoFilePath);
               
               if(file.exists())
                {
                    try (FileInputStream fileIn = new FileInputStream(file)) {
                        properties.load(fileIn);
                    }
                    properties.setProperty("Password.Reset", "true");
                    fileOut = new FileOutputStream(file);
                    properties.store(fileOut,"Update File");
                }    
           }
           catch(Exception e)
           {
            e.printStackTrace();
           }
           finally
           {
                try { 
                    if(fileOut != null){fileOut.close();} } catch (Exception ex) { ex.printStackTrace();}
           }
    }
    
        /**
         * Fetches the instance ID with a plain GET to the URL in the cloud.metadata.url setting.
         * Only an HTTP 200 body is read, and only its first line is returned. Any other status or
         * an exception gives null, and the connection is disconnected in every case.
         */
        private String getInstanceID() {
        String instanceID = null;
        HttpURLConnection con = null;
        try {
            String metaDataUrl = com.calvodex.servicedesk.server.SDPServer.getSetting("cloud.metadata.url");
            logger.log(Level.INFO,"MetaDataUrl : "+metaDataUrl);
            URL obj = new URL(metaDataUrl);
            con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("GET");
            int responseCode = con.getResponseCode();
            logger.log(Level.INFO,"Response code",responseCode);
            if(responseCode == 200) {
                BufferedReader metaDataReader = new BufferedReader(new InputStreamReader(con.getInputStream()));     
                instanceID = metaDataReader.readLine();             
                metaDataReader.close();
            }else{
                logger.log(Level.INFO,"Errorenous response code"+responseCode);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception in getting instance ID {0}",e);
        } finally {
            try{
                if (con != null) {
                    con.disconnect();                
                }
            }catch(Exception e) {
                logger.log(Level.SEVERE,"Exception while closing connection {0}",e);
            }
        }
        return instanceID;
      }


    /**
     * Installed as the default uncaught exception handler by registerErrorHandling. Every uncaught
     * throwable prints an exit line to stderr. The first OutOfMemoryError also prints a low-memory
     * line and the SDPCrash-OutOfMemoryError console marker, after which crashed stops the marker
     * from repeating.
     */
    class ErrorHandler implements Thread.UncaughtExceptionHandler {

        public void uncaughtException(Thread th, Throwable err) {
            if (err instanceof OutOfMemoryError && !crashed) {
                System.err.println("Low Memory detected: Thread: " + th + " Exception:: " + err);
                ConsoleOut.println("SDPCrash-OutOfMemoryError");
                crashed = true;
            }
            System.err.println("Thread " + th + " exited unexpectedly." + err);

        }
    }

    /**
     * Public entry point for re-enabling conversation migration; it returns early once
     * ConversationUtil reports the migration complete. Otherwise the Task_Input rows tied to the
     * ConversationMigrationSchedule schedule id are deleted before the template is resumed with
     * the configured interval. With no such schedule row the delete is skipped and the resume
     * still runs.
     */
    public void enableConversationMigrationSchedule() throws Exception {
        if (ConversationUtil.getInstance().isConversationMigrationCompleted()) {
            logger.log(Level.INFO, "Conversation migration is already completed hence not enabling the schedule again..");
            return;
        }
        logger.log(Level.INFO, "Going to schedule the conversation migration task");
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "ConversationMigrationSchedule", 0);
        Long taskId = (Long) DBUtilities.getInstance().getResultObject("Schedule", c, "SCHEDULE_ID");
        if (taskId != null) {
            c = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), taskId, 0);
            ResourcesUtil.getInstance().delete(c);
        }
        setConversationSchedule("ConversationMigrationTemplate");
    }

    /**
     * Interval passed to resumeTask in Hours. The cached GlobalConfig row
     * CONVERSATION_MIGRATION/WE_MIGRATION_SLEEP_TIME overrides the default when present; its
     * PARAMVALUE is parsed as a long, so "6" resumes every 6 hours, and a non-numeric value throws
     * NumberFormatException to the caller.
     */
    private void setConversationSchedule(String template) throws Exception {
        Long scheduleTime = new Long(12); //Default 12 hours
        DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria migCategoryCiteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "CONVERSATION_MIGRATION", 0);
        Criteria migParameterCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "WE_MIGRATION_SLEEP_TIME", 0);
        if (!globalConfigDO.isEmpty()) {
            Row globalConfigRow = globalConfigDO.getRow("GlobalConfig", migCategoryCiteria.and(migParameterCriteria));
            if (globalConfigRow != null) {
                scheduleTime = Long.parseLong((String) globalConfigRow.get("PARAMVALUE"));
            }
        }
        AdminUtil.getInstance().resumeTask(template, scheduleTime, "Hours");
    }

    /**
     * Same pattern as scheduleTask for CleanupTemplate on CleanupSchedule in the CommonActivities
     * pool, but without updatePeriodicSchedule, and every exception is caught and logged here
     * rather than thrown.
     */
    private void setCleanupSchedule() {
        try {
            boolean taskExists = checkTaskExists("CleanupTemplate");
            if (!taskExists) {
                logger.log(Level.INFO, "----->>>>> Going to schedule cleanup task");
                DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
                Row taskInputRow = new Row("Task_Input");
                spTaskInput.addRow(taskInputRow);
                logger.log(Level.INFO, "----->>>>> Task Input added : {0}", spTaskInput);
                new InitialContext();
                Scheduler weSC = ResourcesUtil.getInstance().getTaskEngine();
                logger.log(Level.INFO, "----->>>>> Going to schedule cleanup schedule task : ");
                spTaskInput = weSC.scheduleTask("CleanupSchedule", "CleanupTemplate", spTaskInput, 2, 500, -1, "CommonActivities");
                logger.log(Level.INFO, "----->>>>> Task added : {0}", spTaskInput);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to schedule cleanuptask!!!");
        }
    }

    /**
     * For four templates, makes sure a task exists and then sets TRANSACTION_TIME on that
     * schedule's Scheduled_Task row. Only rows still holding -1 are matched, so a value changed
     * earlier is left alone on later boots. Values written: SLAEscalationTemplate 3600,
     * WoToCITemplate 7200, RequestAgingTemplate and CleanupAudit -1. The first exception,
     * including one from checkTaskExists, aborts the remaining templates.
     */
    private void setScheduleTimeOut() {
        try {

            ArrayList tmplArray = new ArrayList(3);
            tmplArray.add("SLAEscalationTemplate");
            tmplArray.add("RequestAgingTemplate");
            tmplArray.add("CleanupAudit");
            tmplArray.add("WoToCITemplate");
            String tmplName = "";
            Long sid = null;
            for (int i = 0; i < tmplArray.size(); i++) {
                tmplName = (String) tmplArray.get(i);
                boolean taskExists = checkTaskExists(tmplName);
                sid = null;
                if (!taskExists) {
                    logger.log(Level.INFO, "----->>>>> Going to add {0}", tmplName);
                    DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
                    Row taskInputRow = new Row("Task_Input");
                    spTaskInput.addRow(taskInputRow);
                    logger.log(Level.INFO, "----->>>>> Task Input added : {0}", spTaskInput);
                    new InitialContext();
                    Scheduler weSC = ResourcesUtil.getInstance().getTaskEngine();
                    // Missing tasks are created per template: SLA escalation in ServiceDeskCommon
                    // with 3600 as its sixth scheduling argument, request aging in
                    // CommonActivities, and CleanupAudit in AssetNotification. The schedule id is
                    // then read from spTaskInput's Task_Input row, while existing tasks get it
                    // through getScheduleId.
                    if (tmplName != null && ("SLAEscalationTemplate".equals(tmplName) || "RequestAgingTemplate".equals(tmplName))) {

                        String threadPool = "SLAEscalationTemplate".equals(tmplName) ? "ServiceDeskCommon" : "CommonActivities";
                        logger.log(Level.INFO, "----->>>>> Going to schedule {0} task", tmplName);
                        if ("SLAEscalationTemplate".equals(tmplName)) {
                            weSC.scheduleTask("SLAEscalationSchedule", "SLAEscalationTemplate", spTaskInput, 2, 500, 3600, threadPool);
                        } else {
                            weSC.scheduleTask("RequestAgingSchedule", "RequestAgingTemplate", spTaskInput, 2, 500, -1, threadPool);
                        }
                    } else if (tmplName != null && "CleanupAudit".equals(tmplName)) {
                        logger.log(Level.INFO, "----->>>>> Going to schedule {0} task", tmplName);
                        weSC.scheduleTask("CleanupAuditSchedule", "CleanupAudit", spTaskInput, 2, 500, -1, "AssetNotification");
                    }
                    logger.log(Level.INFO, "----->>>>> Task added : {0}", spTaskInput);
                    sid = (Long) spTaskInput.getFirstRow("Task_Input").get("SCHEDULE_ID");
                } else {
                    sid = getScheduleId(tmplName);
                }

                // sid stays null when neither path produced an id, and then no Scheduled_Task row
                // is touched for that template.
                if (sid != null) {
                    Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), sid, 0);
                    c = c.and(new Criteria(Column.getColumn("Scheduled_Task", "TRANSACTION_TIME"), new Integer(-1), 0));

                    DataObject dobj = DataAccessUtil.getInstance().get("Scheduled_Task", c);
                    logger.log(Level.INFO, " Scheduled task is = {0}", dobj);
                    if (!dobj.isEmpty()) {
                        Row row = dobj.getRow("Scheduled_Task");
                        if (tmplName != null && "SLAEscalationTemplate".equals(tmplName)) {
                            row.set("TRANSACTION_TIME", new Integer(3600));
                        } else if (tmplName != null && "RequestAgingTemplate".equals(tmplName)) {
                            row.set("TRANSACTION_TIME", new Integer(-1));
                        } else if (tmplName != null && "WoToCITemplate".equals(tmplName)) {
                            row.set("TRANSACTION_TIME", new Integer(7200));
                        } else if (tmplName != null && "CleanupAudit".equals(tmplName)) {
                            row.set("TRANSACTION_TIME", new Integer(-1));
                        } else {
                            row.set("TRANSACTION_TIME", new Integer(1800));
                        }
                        dobj.updateRow(row);
                        ResourcesUtil.getInstance().update(dobj);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to set timout!!!");
        }
    }

    /**
     * Uses the same join as checkTaskExists but returns the first Task_Input SCHEDULE_ID. An empty
     * result, a null id or any query exception all give null, which setScheduleTimeOut treats as
     * nothing to update.
     */
    private Long getScheduleId(String taskName) throws Exception {
        Criteria c = null;
        logger.log(Level.INFO, "Checking Task {0}", taskName);
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
            sq.addSelectColumn(Column.getColumn("TaskEngine_Task", "*"));
            sq.addSelectColumn(Column.getColumn("Task_Input", "*"));
            c = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, 0);
            sq.setCriteria(c);

            String[] column1 = {"TASK_ID"};
            String[] column2 = {"TASK_ID"};
            Join j1 = new Join("TaskEngine_Task", "Task_Input", column1, column2, 2);

            sq.addJoin(j1);

            DataObject doObject = DataAccessUtil.getInstance().get(sq);
            if (doObject.isEmpty()) {
                return null;
            }
            Long scID = (Long) doObject.getFirstValue("Task_Input", "SCHEDULE_ID");
            if (scID == null) {
                return null;
            }
            logger.log(Level.INFO, "Schedule id is: {0}", scID);
            return scID;
        } catch (Exception e) {
            logger.log(Level.FINE, "Exception while getting the task's schedule id.", e);
        }
        return null;
    }

    /**
     * Rewrites name-based UDF references into id-based field names. The request column aliases are
     * loaded once into udfDO and reused for every lookup. Matching Form_Customizer field names are
     * converted first, then the CUSTOM_JSON of the request templates whose forms changed.
     */
    private void replaceUdfValuesForForm() throws Exception {
        logger.log(Level.INFO, "Inside replaceUdfValuesForForm");
        Criteria crit = new Criteria(new Column("ColumnAliases", "TABLENAME"), "Request_", 20);
        DataObject udfDO = DataAccessUtil.getInstance().get("ColumnAliases", crit);
        logger.log(Level.FINE, "udfDO :::::::: {0}" , udfDO);
        crit= new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "udf_", 10);
        crit=crit.and(new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "WorkOrder_", 10));
        DataObject fcDO = DataAccessUtil.getInstance().get("Form_Customizer", crit);
        ArrayList arr = new ArrayList();
        if(!fcDO.isEmpty())
        {
            Iterator it = fcDO.getRows("Form_Customizer");
            while(it.hasNext())
            {
               Row r = (Row) it.next();
               String field_name = (String) r.get("FIELD_NAME");
               // substring(4) drops the four-character udf_ prefix to get the alias, so
               // udf_Priority looks up alias Priority. The row changes only when the resolved name
               // is non-null and still contains udf_; an unknown alias leaves the row as it was.
               field_name = getUDFIDAsString(udfDO, field_name.substring(4));
               if(field_name != null && field_name.indexOf("udf_")>=0)
               {
                  logger.log(Level.INFO, "updated field_name :::::::: {0}" , field_name);
                  r.set("FIELD_NAME", field_name);
                  fcDO.updateRow(r);
                  String form_name = (String)r.get("FORM_NAME");
                  // substring(10) drops the ten-character WorkOrder_ prefix, so WorkOrder_Incident
                  // yields template name Incident; each name is collected only once.
                  form_name = form_name.substring(10);
                  if(!arr.contains(form_name))
                      arr.add(form_name);
               }
            }
            DataAccessUtil.getInstance().update(fcDO);
        }
        logger.log(Level.INFO, "Template names arr to be changed :::::::: {0}" , arr);
        // Only templates whose form fields changed are revisited. Their Template_Customization
        // rows, joined on TEMPLATEID, have every udf_ token in CUSTOM_JSON replaced the same way,
        // and all of them are written in one update.
        if(arr.size()>0)
        {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("RequestTemplate_List"));

            crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), arr.toArray(),8);
            sq.setCriteria(crit);
            
            Join j1 = new Join("RequestTemplate_List","Template_Customization",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},1);
            sq.addJoin(j1);
            sq.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
            sq.addSelectColumn(Column.getColumn("Template_Customization", "*"));
            
            DataObject rtlDO = DataAccessUtil.getInstance().get(sq);
            if(!rtlDO.isEmpty())
            {
                Iterator it = rtlDO.getRows("Template_Customization");
                while(it.hasNext())
                {
                    Row r = (Row) it.next();
                    String json = (String)r.get("CUSTOM_JSON");
                    r.set("CUSTOM_JSON", replaceUDF(json , udfDO));
                    rtlDO.updateRow(r);
                }
                DataAccessUtil.getInstance().update(rtlDO);
            }
        }

    }
    
    /**
     * Finds the ColumnAliases row by ALIASNAME in the preloaded udfDO, without a database call,
     * and builds the dynamic field name from its FIELD_TYPE and COLUMNALIASESID through
     * WOTemplateUtil. Returns null when the alias is absent.
     */
    private String getUDFIDAsString(DataObject udfDO , String field_name) throws Exception {
        logger.log(Level.INFO, "field_name in  getUDFIDAsString :::::::: {0}" , field_name);
        Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), field_name, 0 ,false);
        Row r = udfDO.getRow("ColumnAliases",crit);
        if(r != null){
            return WOTemplateUtil.getInstance().getDynamicFieldName((String)r.get("FIELD_TYPE"), (Long)r.get("COLUMNALIASESID"));
        }
        else
            return null;
    }
    
    /**
     * Scans the unmodified input for each udf_ token, taken as the text up to the next double
     * quote, and replaces every occurrence of that token in the output copy. Scanning the original
     * keeps the indexes stable while json changes length. Example: {"field":"udf_Priority"} gives
     * the token udf_Priority, which becomes whatever getUDFIDAsString returns for alias Priority.
     */
    private String replaceUDF(String json , DataObject udfDO) throws Exception {
        String remaining = json;
        int i = remaining.indexOf("udf_");
        while(i >=0)
        {
            String token = remaining.substring(i, remaining.indexOf("\"",i));
            json = json.replace(token, getUDFIDAsString(udfDO, token.substring(4)));
            i = remaining.indexOf("udf_", i+4);
        }
        return json;
    }

    /**
     * Creates the TaskWorklogDescEncode task only when checkTaskExists finds none. "24:00" is
     * parsed with an hh:mm pattern that has no date part, so the formatter's default date fields
     * fill in the rest. That instant becomes both the Periodic START_DATE of the
     * TaskWorklogDescEncode schedule and the SCHEDULE_TIME of the task input, and the Periodic row
     * is written before the task is scheduled.
     */
    public void scheduleTaskWorklogDescEncodeTask() {
        try {
            boolean taskExists = checkTaskExists("TaskWorklogDescEncodeTemplate");
            logger.log(Level.INFO, "----->>>>> into TaskWorklogDescEncode schedule -->> taskExists "+taskExists);
            if (!taskExists) {
                SimpleDateFormat df = new SimpleDateFormat("hh:mm");
                Date date = df.parse("24:00");
                GregorianCalendar cal = new GregorianCalendar(Locale.US);
                cal.setTime(date);

                // The chained lookup expects a Schedule row named TaskWorklogDescEncode; without
                // one getFirstRow fails, the catch logs it and nothing is scheduled.
                Long scheduleId = (Long) DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "TaskWorklogDescEncode", 0)).getFirstRow("Schedule").get("SCHEDULE_ID");
                DataObject dObject = DataAccessUtil.getInstance().get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, 0));
                if(dObject.containsTable("Periodic")){
                    Row periodicRow = dObject.getFirstRow("Periodic");
                    periodicRow.set("START_DATE", new Timestamp(cal.getTimeInMillis()));
                    dObject.updateRow(periodicRow);
                    ResourcesUtil.getInstance().update(dObject);
                }

                DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
                Row taskInputRow = new Row("Task_Input");
                taskInputRow.set("SCHEDULE_TIME", new Timestamp(cal.getTimeInMillis()));
                spTaskInput.addRow(taskInputRow);
                
                Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine(); 
                logger.log(Level.INFO, "----->>>>> Going to schedule task : ");
                scheduler.scheduleTask("TaskWorklogDescEncode", "TaskWorklogDescEncodeTemplate", spTaskInput, 2, 500, -1, "ServiceDeskCommon");
                logger.log(Level.INFO, "----->>>>> Task added : " + spTaskInput);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to schedule task TaskWorklogDescEncodeSchedule");
        }
    }
    
    /**
     * Same pattern as scheduleTaskWorklogDescEncodeTask for WorklogShortDescUpdate, with a start
     * time parsed from "3:00", but only when isMigratedSetup is true; other setups skip it
     * entirely.
     */
    public void updateWorklogShortDescription() {
        try {
            boolean taskExists = checkTaskExists("WorklogShortDescUpdateTemplate");
            logger.log(Level.INFO, "----->>>>> into WorklogShortDescUpdate schedule -->> taskExists "+taskExists);
            if (ServiceDeskUtil.getInstance().isMigratedSetup()) {
                if(!taskExists){
                    SimpleDateFormat df = new SimpleDateFormat("hh:mm");
                    Date date = df.parse("3:00");
                    GregorianCalendar cal = new GregorianCalendar(Locale.US);
                    cal.setTime(date);

                    Long scheduleId = (Long) DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "WorklogShortDescUpdate", 0)).getFirstRow("Schedule").get("SCHEDULE_ID");
                    DataObject dObject = DataAccessUtil.getInstance().get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, 0));
                    if(dObject.containsTable("Periodic")){
                        Row periodicRow = dObject.getFirstRow("Periodic");
                        periodicRow.set("START_DATE", new Timestamp(cal.getTimeInMillis()));
                        dObject.updateRow(periodicRow);
                        ResourcesUtil.getInstance().update(dObject);
                    }

                    DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
                    Row taskInputRow = new Row("Task_Input");
                    taskInputRow.set("SCHEDULE_TIME", new Timestamp(cal.getTimeInMillis()));
                    spTaskInput.addRow(taskInputRow);
                    
                    Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine(); 
                    logger.log(Level.INFO, "----->>>>> Going to schedule task : ");
                    scheduler.scheduleTask("WorklogShortDescUpdate", "WorklogShortDescUpdateTemplate", spTaskInput, 2, 500, -1, "ServiceDeskCommon");
                    logger.log(Level.INFO, "----->>>>> Task added : " + spTaskInput);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to schedule WorklogShortDescUpdate", e);
        }
    }

    
    /**
     * Removes ProjectHome from the dashboard view selections of users who may not see the projects
     * tab. Stage one reads the DASHBOARD-USER-SELECTEDVIEWS preferences, whose VALUE is a stored
     * query id, and loads each query. When its criteria is a single leaf with comparator 8 and an
     * array value, that array is the selected view list, and only lists containing ProjectHome are
     * kept, keyed by account. Stage two resolves those accounts to users and rebuilds the query
     * for each user denied the tab.
     */
    private void updateProjectDashboardPersonalizedView() throws Exception{

        Map<Long,List> userSelectViewsMap = new HashMap();
        Map<Long,Long> userQueryMap = new HashMap();

        SelectQueryImpl userPrefQuery = new SelectQueryImpl(new Table("ACUserPreference"));
        userPrefQuery.addSelectColumn(Column.getColumn("ACUserPreference", "*"));
        userPrefQuery.setCriteria(new Criteria(Column.getColumn("ACUserPreference", "PREFNAME"), "DASHBOARD-USER-SELECTEDVIEWS", 2));

        DataObject dob = DataAccessUtil.getInstance().get(userPrefQuery);
        Iterator itr = dob.getRows("ACUserPreference");
        while(itr.hasNext())
        {
            Row row = (Row) itr.next();
            Long accountID = (Long) row.get("ACCOUNT_ID");
            Long queryID = Long.valueOf((String)row.get("VALUE"));
            if(queryID!=null)
            {
                if(accountID!=null)
                {
                    // Starts as the immutable empty list and is replaced only when the criteria
                    // has the expected shape; the isEmpty check below keeps the empty list from
                    // ever being stored or modified.
                    List userSelectedViews = Collections.EMPTY_LIST;
                    SelectQuery select = QueryUtil.getSelectQuery(queryID);
                    Criteria crit = select.getCriteria();
                    if(crit!=null&&crit.getLeftCriteria()==null&&crit.getRightCriteria()==null&&crit.getComparator()==8)
                    {
                        Object valObj = crit.getValue();
                        if(valObj instanceof Object[])
                        {
                            userSelectedViews= new ArrayList<>(Arrays.asList((Object[]) valObj));
                        }
                    }
                    if(!userSelectedViews.isEmpty() && userSelectedViews.contains("ProjectHome"))
                    {
                        userSelectViewsMap.put(accountID, userSelectedViews);
                        userQueryMap.put(accountID, queryID);
                    }
                }
            }
        }

        if(!userSelectViewsMap.isEmpty()&&!userQueryMap.isEmpty())
        {
            Set<Long> accountIDs = userSelectViewsMap.keySet();
            SelectQueryImpl userQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
            Join join = new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 1);
            userQuery.addJoin(join);
            userQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            userQuery.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
            userQuery.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
            userQuery.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));

            // One query covers all candidate accounts: AaaLogin joined to AaaAccount on LOGIN_ID.
            // Each account's user id is then read from the same DataObject by login id.
            Criteria criteria = new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountIDs.toArray(new Long[accountIDs.size()]), 8);
            userQuery.setCriteria(criteria);

            DataObject userAccDO = DataAccessUtil.getInstance().get(userQuery);
            Iterator itr1 = userAccDO.getRows("AaaAccount");
            while(itr1.hasNext())
            {
                Row row = (Row) itr1.next();
                Long accountID = (Long) row.get("ACCOUNT_ID");
                Long loginID = (Long) row.get("LOGIN_ID");

                Long userId = (Long) userAccDO.getValue("AaaLogin", "USER_ID", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, 0));
                if(!ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab(userId))
                {
                    List userSelectedViews = userSelectViewsMap.get(accountID);
                    Long queryID = userQueryMap.get(accountID);
                    // For a denied user the view list loses ProjectHome, the old SelectQuery row
                    // is deleted, and a new query over DashboardViewDefinition VIEWNAME with the
                    // remaining views is stored. The preference is repointed only when the new
                    // QUERYID is non-null. Example: views [Requests, ProjectHome] become a query
                    // for [Requests].
                    userSelectedViews.remove("ProjectHome");
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryID, 0));
                    SelectQuery dashboardDefSql = new SelectQueryImpl(Table.getTable("DashboardViewDefinition"));
                    dashboardDefSql.setCriteria(new Criteria(Column.getColumn("DashboardViewDefinition","VIEWNAME"), userSelectedViews.toArray(new String[userSelectedViews.size()]), 8, false));
                    DataObject selectQueryDO = ResourcesUtil.getInstance().constructDataObject();
                    Row selectQueryRow = QueryUtil.addSelectQueryIntoDO(dashboardDefSql, selectQueryDO);
                    logger.log(Level.INFO,"selectQueryDO in updateProjectDashboardPersonalizedView==>"+selectQueryDO);
                    if(selectQueryRow != null)
                    {
                        ResourcesUtil.getInstance().add(selectQueryDO);
                        Long newQueryId = (Long)selectQueryRow.get("QUERYID");
                        if(newQueryId != null)
                        {
                            ServiceDeskUtil.getInstance().setUserPreference(accountID.longValue(), "DASHBOARD-USER-SELECTEDVIEWS", newQueryId);                          
                            logger.log(Level.INFO, "updated DASHBOARD-USER-SELECTEDVIEWS userpreference with queryid {0}", newQueryId);
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * Method to schedule the Request Notification/Conversation migration
     */
    public void scheduleRequestConversationMigration(String templateName, String scheduleName) {
        // If the template has no task yet, the Periodic START_DATE of scheduleName is set to today
        // at midnight, or to today at the default helpdesk's operational-hours ENDTIME when
        // OperationalHoursDef rows exist, and the task is then scheduled in ServiceDeskCommon.
        // Example: ENDTIME 18:30:00 gives today at 18:30:00.000, since milliseconds were already
        // zeroed. If the task already exists, its schedule is resumed instead. Every error,
        // including a missing Schedule row, is logged and swallowed.
        try {
            boolean taskExists = checkTaskExists(templateName);
            if (!taskExists) {
                Long scheduleId = (Long) DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0)).getFirstRow("Schedule").get("SCHEDULE_ID");
                DataObject dObject = DataAccessUtil.getInstance().get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, 0));
                GregorianCalendar calendar = new GregorianCalendar(Locale.US);
                calendar.set(GregorianCalendar.HOUR_OF_DAY,0);
                calendar.set(GregorianCalendar.MINUTE,0);
                calendar.set(GregorianCalendar.SECOND,0);
                calendar.set(GregorianCalendar.MILLISECOND,0);
                if (dObject.containsTable("Periodic")) {
                    DataObject dataObject = ServiceDeskUtil.getInstance().getOperationalHoursDO(null);
                    if ( dataObject.containsTable("OperationalHoursDef") ) {
                        Criteria helpDeskCrit = new Criteria(Column.getColumn("OperationalHoursDef", "HELPDESKID"), MDHSettings.getInstance().getDefaultHelpdeskId(), 0);
                        // ENDTIME must split into three colon-separated integers; fewer parts or a
                        // non-number throws, and the method stops in its catch before anything is
                        // scheduled.
                        String time = dataObject.getRow("OperationalHoursDef",helpDeskCrit).getString("ENDTIME");
                        String[] timeComponents = time.split(":");
                        int hour = Integer.parseInt(timeComponents[0]);
                        int minute = Integer.parseInt(timeComponents[1]);
                        int second = Integer.parseInt(timeComponents[2]);

                        calendar.set(GregorianCalendar.HOUR_OF_DAY,hour);
                        calendar.set(GregorianCalendar.MINUTE,minute);
                        calendar.set(GregorianCalendar.SECOND,second);
                    }
                    Row periodicRow = dObject.getFirstRow("Periodic");
                    periodicRow.set("START_DATE", new Timestamp(calendar.getTimeInMillis()));
                    dObject.updateRow(periodicRow);
                    ResourcesUtil.getInstance().update(dObject);
                }
                logger.log(Level.INFO, "Going to schedule template : {0}", new Object[]{templateName});
                DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
                Row taskInputRow = new Row("Task_Input");
                spTaskInput.addRow(taskInputRow);

                com.adventnet.taskengine.Scheduler weSC = ResourcesUtil.getInstance().getTaskEngine();
                logger.log(Level.INFO, "Going to invoke schedule task : ");
                spTaskInput = weSC.scheduleTask(scheduleName, templateName, spTaskInput,  1, 500, -1, "ServiceDeskCommon");
                logger.log(Level.FINE, "Task added : " + spTaskInput);
            }
            else{
                Long scheduleId = (Long) DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0)).getFirstRow("Schedule").get("SCHEDULE_ID");
                this.resumeSchedule(scheduleId);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to schedule Request notification/conversation schedule", e);
        }
    }
    
   
    /**
     * Looks for the schedule's Task_Input row with ADMIN_STATUS 4 and, if one exists, sets the
     * admin status of that schedule and task pair to 3 through the Scheduler bean. With no such
     * row the call is a no-op.
     */
    private void resumeSchedule(Long scheduleID) throws Exception{
        DataObject taskInputDO = null;
        Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, 0).and(new Criteria(Column.getColumn("Task_Input", "ADMIN_STATUS"), 4, 0));
        taskInputDO = ResourcesUtil.getInstance().get("Task_Input", criteria);
        if (taskInputDO != null && !taskInputDO.isEmpty()) {
            Long taskID = (Long) taskInputDO.getFirstValue("Task_Input", "TASK_ID");
            Scheduler scheduleObject = (Scheduler) BeanUtil.lookup("Scheduler");
            scheduleObject.setScheduledTaskAdminStatus(scheduleID, taskID, 3);
        }
    }
    
}

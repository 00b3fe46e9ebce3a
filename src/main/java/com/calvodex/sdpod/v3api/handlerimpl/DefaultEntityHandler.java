/*
 * Every public entry point runs its work through respond, so a failure is recorded in the response
 * instead of being thrown, and request.er and request.result are always set afterwards. Reads turn
 * rows into beans through toBean and toJSONValue; references become the referred entity's partial
 * beans, cached per call. Writes turn beans into rows through convertToDO, updateDOForEdit and
 * toDBValue. List queries AND together the navigation, search, global search, trash, filter and
 * allowed-values criteria, then sort and fetch one row past the page to tell whether more follow.
 * Add and edit both finish in afterWrite, which writes collections, history and parent history,
 * fires the after-listeners and reads the instance back.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIRequestProcessor;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.utils.HtmlParser;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The generic handler of a v3 API entity, working from the entity's definition: get one, get a list
 * (row count, start index, sort, search fields, search criteria, filter), add, update, delete and the
 * default convenience operations. Entity handlers extend it and override its protected hooks, which it
 * calls in a fixed order. Listeners' beforeDBEvent runs before the rows are written and afterDBEvent
 * after. The children a parent's collection field owns (their table is the field's table) are written
 * as sub-requests of the parent's call.
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler {

    private static Logger logger = Logger.getLogger(DefaultEntityHandler.class.getName());
    /**
     * Group 1 is the path without the dollar sign: in "$status.name," it is "status.name" and the
     * comma is not taken. A name must start with a letter or underscore, so "$5" is left alone.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)*)");

    public DefaultEntityHandler(Entity entity) {
        super(entity);
    }

    /**
     * The outermost step of a call: authorizes the operation (on an instance, once get, update or
     * delete has read it), checks the parents of the path, then
     * runs the convenience operation, get, list, add, update or delete. The response is left in
     * request.er and request.result.
     */
    public void handleAPICall(APIRequest request) throws Exception {
        // A request built without input gets an InputData for the URL's id, so the steps below
        // always find inputData set.
        if (request.inputData == null) {
            request.inputData = new InputData(null, entity, request.entityId == null ? null : new Long[] {request.entityId});
        }
        boolean isGetList = request.operation == EntityOperation.GET && request.entityId == null;
        request.authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(entity, request.operation, request.navigationInfo,
                request.convenienceOperationName, isGetList);
        // Get, update and delete of an instance are authorized later, against the bean once it has
        // been read. A list, an add or a convenience operation is checked here with no bean.
        if (request.entityId == null || request.convenienceOperationName != null) {
            checkAuthorized(request, null);
        }
        APIFrameworkUtil.validateURL(request.navigationInfo, entity, request.entityId == null ? new Long[0] : new Long[] {request.entityId});
        // The list_info is read first, so it is cached on inputData before the operation runs.
        if (request.convenienceOperationName != null) {
            getListInfo(request);
            APIResult result = handleOperation(request);
            // A null result leaves request.er and request.result as the operation set them.
            if (result != null) {
                request.result = result;
                request.er = result.er;
            }
            return;
        }
        boolean needsId = request.operation == EntityOperation.UPDATE || request.operation == EntityOperation.DELETE;
        // An add must not name an id, and an update or delete must. For example, an add on
        // /changes/5 fails with 4000.
        if ((request.operation == EntityOperation.ADD && request.entityId != null) || (needsId && request.entityId == null)) {
            throw new SDPAPIException("Invalid URL " + EntityLocator.getPath(request.navigationInfo, entity, request.entityId), 4000);
        }
        switch (request.operation) {
            case GET:
                if (request.entityId != null) {
                    getEntity(request.entityId, request);
                } else {
                    ListResponse list = getList(getListInfo(request), request);
                    request.er = list;
                    request.result = new APIResult(list);
                }
                break;
            case ADD:
                add(request);
                break;
            case UPDATE:
                edit(request);
                break;
            // DELETE lands here, with its id guaranteed by the check above.
            default:
                delete(request);
        }
    }

    // ---- Get one ----

    /** Reads one instance; afterwards request.er holds the bean, or the failure. */
    public APIResult getEntity(Long id, APIRequest apiRequest) {
        return respond(apiRequest, er -> {
            // A missing id gives 4007 before any rows are read.
            if (!isValidEntity(new Long[] {id})) {
                throw new SDPAPIException(4007);
            }
            // get also checks authorization on the bean; its 4002 is recorded in the response like
            // any other failure.
            er.setData(get(apiRequest));
            er.getMessages().setEntityID(id);
        });
    }

    /** The bean of the request's id, after the authorization check of that instance. */
    public EntityBeanObject get(APIRequest apiRequest) throws Exception {
        // Authorization follows the read, because it may depend on the instance's values.
        EntityBeanObject bean = get(apiRequest.entityId, getExistingDO(apiRequest.entityId));
        checkAuthorized(apiRequest, bean);
        return bean;
    }

    /** The bean of the instance whose DataObject (as getEntityDO reads it) is given. */
    public EntityBeanObject get(Long id, DataObject dobj) throws Exception {
        // The conversion takes the request from the thread's API context, and the bean's id comes
        // from the main row of the DataObject.
        return convertToJSON(APIContext.getAPIRequest(), dobj);
    }

    /** Whether every id is an instance of the entity. */
    public boolean isValidEntity(Long[] ids) throws Exception {
        // Duplicates are removed so that the count compares with the distinct ids. For [3, 3, 8],
        // true only when both 3 and 8 are found.
        Set<Long> distinct = new LinkedHashSet<>(Arrays.asList(ids));
        DataObject found = DataAccessUtil.getInstance().get(entity.getTableName(),
                new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), distinct.toArray(), QueryConstants.IN));
        return found.size(entity.getTableName()) == distinct.size();
    }

    /** The rows of an instance: its tables' rows and the rows of its collection fields. */
    public DataObject getEntityDO(Long id) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().get(getSelectQueryForEntityGet(id));
        // Collections are read only when the main row exists. A missing instance comes back
        // without them, and getExistingDO turns that into 4007.
        if (dobj.containsTable(entity.getTableName())) {
            for (Field field : entity.getFields()) {
                if (field.isCollection()) {
                    // Each collection field runs one query, and its rows are appended to the same
                    // DataObject that toBean reads.
                    dobj.append(getCollectionRows(field, new Long[] {id}));
                }
            }
        }
        return dobj;
    }

    /** The query of one instance: every column of the entity's tables, for the id. */
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        SelectQuery query = getSelectQueryWithoutSelectColumns();
        for (String table : entity.getAllTables()) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), id, QueryConstants.EQUAL));
        return query;
    }

    /** The bean of the instance in the DataObject. */
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        Row main = dobj.getFirstRow(entity.getTableName());
        if (main == null) {
            throw new SDPAPIException(4007);
        }
        // Each bean gets a fresh cache of referred partial beans.
        return toBean(main.getLong(entity.getIdColumn()), dobj, entity.getFields(), new HashMap<>());
    }

    /** The id and partial fields of an instance, as other entities show it; null when there is no such instance. */
    public EntityBeanObject getPartialData(Long id) throws Exception {
        List<Field> fields = getPartialFields(entity);
        SelectQuery query = getSelectQueryWithoutSelectColumns();
        for (String table : entity.getAllTables()) {
            // The join column of each table is selected so that toBean can match that table's row
            // to the id through getRow.
            query.addSelectColumn(Column.getColumn(table, entity.getJoinColumn(table)));
        }
        for (Field field : fields) {
            query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName()));
        }
        query.setCriteria(new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), id, QueryConstants.EQUAL));
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        // A missing instance gives null; toJSONValue then shows the reference as a bean holding
        // only its id.
        return dobj.containsTable(entity.getTableName()) ? toBean(id, dobj, fields, new HashMap<>()) : null;
    }

    // ---- Add, update, delete ----

    /** Adds the input bean; afterwards request.er holds the added bean as read back, or the failure. */
    public void add(APIRequest apiRequest) {
        respond(apiRequest, er -> {
            // A handler may already have set the current bean. If not, the input's bean becomes
            // current, because convertToDO reads the current bean.
            EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
            if (bean == null) {
                bean = apiRequest.inputData.getBeanObjectInInput();
                apiRequest.inputData.setCurrentBeanObject(bean);
            }
            if (bean == null) {
                // 4001, naming the entity, when no bean is given.
                throw new SDPAPIException(4001, entity.getName());
            }
            // Only unknown fields, value types and collection limits are checked here. Whether a
            // referred instance exists is checked later, in convertToDO.
            validateInput(bean);
            // The id is read from a fresh Row of the main table. It is there only when the
            // persistence layer generates that column; otherwise the add stops.
            Object newId = new Row(entity.getTableName()).get(entity.getIdColumn());
            if (newId == null) {
                throw new IllegalStateException("The id column of " + entity.getTableName() + " is not generated");
            }
            Long id = ((Number) newId).longValue();
            // convertToDO reads the id from the bean and sets it in each table's join column.
            bean.put("id", id);
            // With no old bean, every field the bean has and marks as given counts as differing.
            EntityEvent event = new EntityEvent(entity, EventType.ADD, apiRequest, bean, null, getDifferingValues(null, bean, false));
            // The listeners see the new id as the call's entity id; the handler's own steps see none until the rows are written.
            apiRequest.entityId = id;
            fireEvent(event, true);
            apiRequest.entityId = null;
            // Mandatory fields are checked after the before-listeners, so a listener may fill one
            // in.
            checkMandatoryFields(bean);
            DataObject dobj = convertToDO(apiRequest);
            // HTML is handled before the write, so copied image paths are stored with the rows.
            handleHTMLContent(bean, dobj, apiRequest, event.differingValues);
            DataAccessUtil.getInstance().add(dobj);
            // The id is set back for afterWrite and the response.
            apiRequest.entityId = id;
            afterWrite(apiRequest, er, event, "add", dobj, null);
        });
    }

    /** Updates the instance with the input bean; afterwards request.er holds it as read back, or the failure. */
    public void edit(APIRequest apiRequest) {
        respond(apiRequest, er -> {
            Long id = apiRequest.entityId;
            // 4007 when there is no such instance.
            DataObject dobj = getExistingDO(id);
            EntityBeanObject oldBean = get(id, dobj);
            // edit may be reached with no authInfo. oldBean is kept there for updateDOForEdit and
            // the handlers that override it.
            if (apiRequest.authInfo == null) {
                apiRequest.authInfo = new AuthInfo();
            }
            apiRequest.authInfo.oldBean = oldBean;
            // Authorization runs against the stored instance, before any value changes.
            checkAuthorized(apiRequest, oldBean);
            EntityBeanObject input = apiRequest.inputData.getBeanObjectInInput();
            if (input == null) {
                throw new SDPAPIException(4001, entity.getName());
            }
            // The new bean is the old one with the input merged in. Tracking marks the input's
            // keys as given, which getDifferingValues and writeCollections use to tell given
            // fields from stored ones.
            EntityBeanObject newBean = (EntityBeanObject) oldBean.clone();
            newBean.trackUserGivenJSONKeys(true);
            newBean.merge(input);
            newBean.trackUserGivenJSONKeys(false);
            // The id is restored, in case the input carried another one.
            newBean.put("id", id);
            apiRequest.inputData.setCurrentBeanObject(newBean);
            // Only the input is validated; the stored values are taken as they are.
            validateInput(input);
            // Only given fields whose stored value changes count as differing.
            EntityEvent event = new EntityEvent(entity, EventType.UPDATE, apiRequest, newBean, oldBean, getDifferingValues(oldBean, newBean, false));
            fireEvent(event, true);
            checkMandatoryFields(newBean);
            // The rows are copied before updateDOForEdit changes them, so the history can compare
            // old rows with new ones.
            DataObject oldDO = (DataObject) dobj.clone();
            // updateDOForEdit reads authInfo.oldBean, so it must run after that field is set
            // above.
            updateDOForEdit(apiRequest, dobj);
            handleHTMLContent(newBean, dobj, apiRequest, event.differingValues);
            DataAccessUtil.getInstance().update(dobj);
            afterWrite(apiRequest, er, event, "edit", dobj, oldDO);
        });
    }

    /**
     * The common end of an add and an edit: the collection fields, the history (handed on to the
     * parent), the listeners' afterDBEvent with the differing values of all fields, and the instance
     * read back into the response.
     */
    private void afterWrite(APIRequest apiRequest, EntityOrRelationshipResponse er, EntityEvent event, String operation, DataObject dobj,
            DataObject oldDO) throws Exception {
        Long id = apiRequest.entityId;
        // Collections are written after the main rows, since their link and child rows hold this
        // id.
        writeCollections(apiRequest, id, event.old_ro_beanobj, event.new_beanobj);
        // On an add, oldDO is null.
        List<FieldDiff> diffs = addHistoryForOperation(id, operation, null, dobj, oldDO, apiRequest.navigationInfo, event.old_ro_beanobj, event.new_beanobj);
        propagateToParent(apiRequest, id, operation, dobj, diffs);
        // The before-event's differing values stay as they were. Fields that differ only now, such
        // as values a before-listener set on the bean, are added for the after-listeners.
        getDifferingValues(event.old_ro_beanobj, event.new_beanobj, true).forEach(event.differingValues::putIfAbsent);
        fireEvent(event, false);
        // The response is the instance read back from the database, not the input bean.
        er.setData(get(id, getEntityDO(id)));
        er.getMessages().setEntityID(id);
    }

    /** Deletes the instance with its children; afterwards request.er holds the status. */
    public APIResult delete(APIRequest apiRequest) {
        return respond(apiRequest, er -> {
            Long id = apiRequest.entityId;
            DataObject dobj = getExistingDO(id);
            // Authorization runs against the stored instance.
            EntityBeanObject bean = get(id, dobj);
            checkAuthorized(apiRequest, bean);
            // Old and new are the same bean, and no field differs.
            EntityEvent event = new EntityEvent(entity, EventType.DELETE, apiRequest, bean, bean, new LinkedHashMap<>());
            fireEvent(event, true);
            handleDelete(dobj, apiRequest, bean);
            // The parent records the delete with no differences.
            propagateToParent(apiRequest, id, "delete", dobj, new ArrayList<>());
            fireEvent(event, false);
            er.getMessages().setEntityID(id);
        });
    }

    /** A step of a call that fills in its response. */
    private interface ResponseStep {
        void run(EntityOrRelationshipResponse er) throws Exception;
    }

    /** Runs the step into a new response of the entity, a failure recorded in it; the response becomes the request's er and result. */
    private APIResult respond(APIRequest apiRequest, ResponseStep step) {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getResponseName());
        // Any exception, SDPAPIException or not, becomes a failure message. Callers tell the
        // outcome from er.getFinalStatus().
        try {
            step.run(er);
        } catch (Exception e) {
            er.getMessages().addFailure(e);
        }
        apiRequest.er = er;
        apiRequest.result = new APIResult(er);
        return apiRequest.result;
    }

    /** The rows of an instance; 4007 when there is no such instance. */
    private DataObject getExistingDO(Long id) throws Exception {
        DataObject dobj = getEntityDO(id);
        if (!dobj.containsTable(entity.getTableName())) {
            throw new SDPAPIException(4007);
        }
        return dobj;
    }

    /**
     * 4002 unless the authorization is skipped or the caller may do the call's operation (on the bean,
     * when one is given), holding one of the roles the entity defines for it. A call under a parent
     * instance is also asked of the parent's handler, as a read of the parent: the parent's roles are
     * asked there, and the entity's own roles only of a call that has no parent instance.
     */
    private void checkAuthorized(APIRequest apiRequest, EntityBeanObject bean) throws Exception {
        NavigationInfo navigation = apiRequest.navigationInfo;
        // Under a parent instance the defined roles are null, so the generic isAuthorized passes
        // here, and the parent check below decides.
        if (!apiRequest.requestPolicy.skipAuthorization && !isAuthorized(apiRequest.authInfo, getDefinedRoles(entity, apiRequest.operation, navigation), bean, apiRequest)) {
            throw new SDPAPIException(4002);
        }
        if (!apiRequest.requestPolicy.skipAuthorization && navigation != null && navigation.getParentId() != null
                && !"allowed_values".equals(apiRequest.convenienceOperationName)) {
            DefaultEntityHandler parentHandler = navigation.getParentEntity().getHandlerInstance();
            // Without a bean in the navigation, the parent handler judges only the parent's id and
            // partial fields.
            EntityBeanObject parentBean = navigation.getParentBean() != null ? navigation.getParentBean() : parentHandler.getPartialData(navigation.getParentId());
            AuthInfo parentInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(navigation.getParentEntity(), EntityOperation.GET, navigation,
                    apiRequest.convenienceOperationName, false);
            // No second check is made when the parent's handler is this same handler object.
            if (parentHandler != this && !parentHandler.isAuthorized(parentInfo,
                    getDefinedRoles(navigation.getParentEntity(), EntityOperation.GET, navigation.getGrandParentInfo()), parentBean, apiRequest)) {
                throw new SDPAPIException(4002);
            }
        }
    }

    /** The roles the entity defines for the operation, when it is reached without a parent instance; else null. */
    private static JSONArray getDefinedRoles(Entity entity, EntityOperation operation, NavigationInfo navigation) {
        return navigation != null && navigation.getParentId() != null ? null : entity.getRoles(operation);
    }

    /**
     * The rows of a new instance from the current bean: a row of each of the entity's tables (the main
     * row gets the bean's new id), the bean's values, the row of the parent's collection field holding the
     * parent's id when the entity is added under a parent, and the helpdesk.
     */
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Map<String, Row> rows = new LinkedHashMap<>();
        // There is one row per table, keyed by the upper-cased name so that field tables match
        // whatever their case. Each row gets the id in its join column.
        Row main = new Row(entity.getTableName());
        Long id = bean.getId();
        for (String table : entity.getAllTables()) {
            Row row = table.equalsIgnoreCase(entity.getTableName()) ? main : new Row(table);
            row.set(entity.getJoinColumn(table), id);
            rows.put(table.toUpperCase(), row);
        }
        for (Field field : entity.getFields()) {
            // An additional field's value goes to the row of its own table.
            if (field.isUDFFieldHolder() && bean.optJSONObject(field.getName()) != null) {
                for (Map.Entry<Field, Object> udf : getUDFValues(field, bean.getJSONObject(field.getName())).entrySet()) {
                    rows.get(udf.getKey().getTableName().toUpperCase()).set(udf.getKey().getColumnName(), udf.getValue());
                }
            } else if (!field.isCollection() && field != entity.getIdentifierField() && field.getColumnName() != null && bean.has(field.getName())) {
                // A reference must exist here, which validateInput did not check.
                rows.get(field.getTableName().toUpperCase()).set(field.getColumnName(), toDBValue(field, bean.get(field.getName()), true));
            }
        }
        NavigationInfo navigation = apiRequest.navigationInfo;
        // When the child is added under a parent through a collection, a row of the field's table
        // links the child's id to the parent's. For an owned collection that table is one of the
        // child's own, so its existing row gets the parent column; otherwise a new link row is
        // added.
        if (navigation != null && navigation.getParentId() != null && navigation.getRefField().isCollection()) {
            Field refField = navigation.getRefField();
            Row link = rows.computeIfAbsent(refField.getTableName().toUpperCase(), table -> new Row(refField.getTableName()));
            link.set(refField.getColumnName(), id);
            link.set(refField.getParentColumn(), navigation.getParentId());
        }
        for (Row row : rows.values()) {
            // Each table with a HELPDESKID column gets the helpdesk of the thread, unless a value
            // is already set.
            if (MetaDataUtil.getColumnDefinition(row.getOriginalTableName(), "HELPDESKID") != null && row.get("HELPDESKID") == null) {
                row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            }
            dobj.addRow(row);
        }
        return dobj;
    }

    /** Sets in the instance's rows the values of the current bean that differ from the old bean (authInfo.oldBean). */
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject newBean = apiRequest.inputData.getCurrentBeanObject();
        EntityBeanObject oldBean = apiRequest.authInfo == null ? null : apiRequest.authInfo.oldBean;
        Long id = newBean.getId();
        for (Field field : entity.getFields()) {
            String name = field.getName();
            // Collections, the identifier, fields the new bean lacks, column-less fields that are
            // not holders, and unchanged values are skipped. sameValue compares stored forms, so
            // {"id": 3} and 3 count as the same.
            if (field.isCollection() || field == entity.getIdentifierField() || !newBean.has(name) || (field.getColumnName() == null && !field.isUDFFieldHolder())
                    || (oldBean != null && sameValue(field, oldBean.opt(name), newBean.opt(name)))) {
                continue;
            }
            Map<Field, Object> values = new LinkedHashMap<>();
            if (field.isUDFFieldHolder()) {
                // All additional fields given under the holder are set, not only the changed ones.
                values.putAll(getUDFValues(field, newBean.getJSONObject(name)));
            } else {
                values.put(field, toDBValue(field, newBean.get(name), true));
            }
            for (Map.Entry<Field, Object> value : values.entrySet()) {
                String table = value.getKey().getTableName();
                // A table with no row yet for this instance gets a new row holding the join
                // column.
                Row row = getRow(table, id, dobj);
                if (row == null) {
                    row = new Row(table);
                    row.set(entity.getJoinColumn(table), id);
                    dobj.addRow(row);
                }
                row.set(value.getKey().getColumnName(), value.getValue());
                dobj.updateRow(row);
            }
        }
    }

    /** The additional fields given under the holder with their values (JSON null as null). */
    private Map<Field, Object> getUDFValues(Field holder, JSONObject given) throws Exception {
        Map<String, Field> udfs = getDynamicFields(holder);
        Map<Field, Object> values = new LinkedHashMap<>();
        for (String name : given.keySet()) {
            // validateInput has already rejected unknown names.
            Field udf = udfs.get(name);
            // A reference value is converted to an id whose instance must exist; any other value
            // is stored as given.
            values.put(udf, given.isNull(name) ? null : udf.getRefEntityName() != null ? toDBValue(udf, given.get(name), true) : given.get(name));
        }
        return values;
    }

    /** Deletes the instance: its owned children (as sub-requests), then its rows and its collection rows. */
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        Long id = entityJSON.getId();
        Set<String> childTables = new LinkedHashSet<>();
        for (Field field : entity.getFields()) {
            // Owned children are deleted through sub-requests, so that their own handlers,
            // listeners and authorization run.
            if (isOwnedCollection(field)) {
                childTables.add(field.getTableName().toUpperCase());
                Iterator rows = entityDO.getRows(field.getTableName());
                while (rows.hasNext()) {
                    // The child's id is read from the field's column in each collection row.
                    Long childId = ((Row) rows.next()).getLong(field.getColumnName());
                    invokeSubRequest(apiRequest, field, id, new JSONObject().put("id", childId), EntityOperation.DELETE);
                }
            }
        }
        // The tables of owned children are left to their sub-requests. The rows of every other
        // table, including the link rows of reference collections, are deleted.
        for (String table : entityDO.getTableNames()) {
            if (!childTables.contains(table.toUpperCase())) {
                entityDO.deleteRows(table, null);
            }
        }
        DataAccessUtil.getInstance().update(entityDO);
    }

    /**
     * Called before the rows of an add or update are written: in each HTML field given, an inline image
     * of another path (/api/v3/<path>/images/<media id>) is copied to the instance's path, when
     * canCopyInlineMedia allows it; the others stay as given.
     */
    protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> differingValues)
            throws Exception {
        String destination = EntityLocator.getPath(apiRequest.navigationInfo, entity, entityJSON.getId());
        for (Field field : entity.getFields()) {
            // Only HTML fields that differ and hold a string are processed.
            if (field.getFieldType() != FieldType.HTML || !differingValues.containsKey(field.getName()) || !(entityJSON.opt(field.getName()) instanceof String)) {
                continue;
            }
            String content = entityJSON.getString(field.getName());
            Map<String, String> imgSrcVsToken = new HashMap<>();
            // The parser fills the map, keyed by the URL of each inline image.
            HtmlParser.getInstance().processInlineMediaUrls(content, imgSrcVsToken);
            for (String imageUrl : imgSrcVsToken.keySet()) {
                // The source path lies between "/api/v3" and the last "/images/". For
                // ".../api/v3/requests/12/images/345", the source is "/requests/12" and the media
                // id is 345.
                String source = imageUrl.substring(imageUrl.indexOf("/api/v3") + 7, imageUrl.lastIndexOf("/images/"));
                Long mediaId = Long.valueOf(imageUrl.substring(imageUrl.lastIndexOf('/') + 1));
                // No copy is made for an image already under this path, or one whose path is not
                // an entity path.
                URIParseResult media = source.equals(destination) || Entity.getByPath(source) == null ? null : EntityLocator.getURIParseResult(source);
                if (media != null && media.entityId != null && canCopyInlineMedia(imageUrl, destination, mediaId, imgSrcVsToken,
                        new NavigationInfo(media.entity, media.entityId, null, media.navigationInfo), apiRequest.userId)) {
                    // The URL becomes the same media id under this instance's path.
                    content = content.replace(imageUrl, "/api/v3" + destination + "/images/" + mediaId);
                }
            }
            Row row = getRow(field.getTableName(), entityJSON.getId(), dobj);
            // Bean and row are written only when some URL was replaced.
            if (row != null && !content.equals(entityJSON.getString(field.getName()))) {
                entityJSON.put(field.getName(), content);
                row.set(field.getColumnName(), content);
                dobj.updateRow(row);
            }
        }
    }

    /** Whether a failed sub-request's message names the child entity it came from. */
    public boolean isSubReqErrorMsgNeeded() {
        return false;
    }

    // ---- Convenience operations ----

    /**
     * The default convenience operations: allowed_values, allowed_values_for_fields, metainfo,
     * _total_count, _links (the links of the instance, or of the entity), move_to_trash and
     * restore_from_trash. Any other name fails with 4000.
     */
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        // An unknown name gives 4000.
        DefaultOperations operation = DefaultOperations.getOperation(apiRequest.convenienceOperationName);
        if (operation == null) {
            throw new SDPAPIException("Unknown operation " + apiRequest.convenienceOperationName, 4000);
        }
        EntityOrRelationshipResponse er;
        switch (operation) {
            case METAINFO:
                er = new EntityOrRelationshipResponse("metainfo");
                er.setData(getMetaInfoFor(apiRequest));
                break;
            case TOTAL_COUNT:
                er = new EntityOrRelationshipResponse("_total_count");
                // The count uses the list query with no range.
                er.setData(new JSONObject().put(entity.getPluralName(), getTotalCount(getListQuery(getListInfo(apiRequest), apiRequest))));
                break;
            case ALLOWED_VALUES:
                NavigationInfo navigation = apiRequest.navigationInfo;
                if (navigation == null) {
                    throw new SDPAPIException(4001, "allowed_values");
                }
                ListInfo listInfo = getListInfo(apiRequest);
                // Without fields_required, the list shows the partial fields, as a reference shows
                // them.
                if (listInfo.getRequiredFields() == null) {
                    List<String> partialNames = new ArrayList<>();
                    getPartialFields(entity).forEach(field -> partialNames.add(field.getName()));
                    listInfo.setFieldsRequired(partialNames);
                }
                // allowedValuesInfo makes getList add the allowed-values criteria and answer as
                // AllowedValues named after the referring field. The id is left out when there is
                // no referring instance, as on an add form.
                listInfo.setAllowedValuesInfo(new JSONObject().put("field", navigation.getRefField().getName())
                        .put("entity", navigation.getParentEntity().getName()).putOpt("id", navigation.getParentId()));
                er = getList(listInfo, apiRequest);
                break;
            case LINKS:
                er = new EntityOrRelationshipResponse("_links");
                // Without an id, the links of the entity itself are given.
                EntityBeanObject bean = apiRequest.entityId == null ? null : get(apiRequest.entityId, getEntityDO(apiRequest.entityId));
                er.setData(new JSONObject().put("links", getLinks(apiRequest.entityId, apiRequest, bean, false, null)));
                break;
            case ALLOWED_VALUES_FOR_FIELDS:
                er = new EntityOrRelationshipResponse("allowed_values_for_fields");
                er.setData(getAllowedValuesForFields(apiRequest));
                break;
            case MOVE_TO_TRASH:
                // The trash operations fill request.result through respond.
                moveToTrash(apiRequest);
                return apiRequest.result;
            // restore_from_trash.
            default:
                restoreFromTrash(apiRequest);
                return apiRequest.result;
        }
        return new APIResult(er);
    }

    private JSONObject getAllowedValuesForFields(APIRequest apiRequest) throws Exception {
        EntityBeanObject bean = apiRequest.entityId == null ? null : get(apiRequest.entityId, getEntityDO(apiRequest.entityId));
        JSONObject values = new JSONObject();
        for (Field field : getFieldListToGenerateAllowedValues(bean, apiRequest.userId)) {
            // Each field gets an internal allowed_values request against the referred entity,
            // whose navigation names this entity, this instance and the field.
            APIRequest fieldRequest = new APIRequest();
            fieldRequest.entity = field.getRefEntity();
            fieldRequest.operation = EntityOperation.GET;
            fieldRequest.userId = apiRequest.userId;
            fieldRequest.requestPolicy = apiRequest.requestPolicy;
            fieldRequest.isInternalReq = true;
            fieldRequest.navigationInfo = new NavigationInfo(entity, apiRequest.entityId, field, apiRequest.navigationInfo);
            fieldRequest.convenienceOperationName = "allowed_values";
            APIRequestProcessor.process(fieldRequest);
            if (fieldRequest.er.getFinalStatus() == MessageType.FAILED) {
                // The first failing field fails the whole response.
                throw toSubRequestFailure(fieldRequest, field);
            }
            values.put(field.getName(), fieldRequest.er.getData());
        }
        return values;
    }

    protected void moveToTrash(APIRequest request) {
        changeTrashState(request, true);
    }

    protected void restoreFromTrash(APIRequest request) {
        changeTrashState(request, false);
    }

    private void changeTrashState(APIRequest request, boolean moveToTrash) {
        respond(request, er -> {
            // An entity without a trash, or a call without an id, answers as an unknown operation
            // (4000).
            if (!isTrashable() || request.entityId == null) {
                throw new SDPAPIException("Unknown operation " + request.convenienceOperationName, 4000);
            }
            Long id = request.entityId;
            DataObject dobj = getExistingDO(id);
            EntityBeanObject bean = get(id, dobj);
            checkAuthorized(request, bean);
            // The new bean starts as a copy and is replaced by the instance read back after the
            // move.
            EntityEvent event = new EntityEvent(entity, EventType.UPDATE, request, (EntityBeanObject) bean.clone(), bean, new LinkedHashMap<>());
            fireEvent(event, true);
            Map<Long, Pair<EntityBeanObject, DataObject>> entityData = new LinkedHashMap<>();
            entityData.put(id, Pair.of(bean, dobj));
            Map<Long, EntityMessages> messages = new LinkedHashMap<>();
            // handleTrash reports into this response's messages, keyed by id.
            messages.put(id, er.getMessages());
            er.getMessages().setEntityID(id);
            handleTrash(entityData, messages, request, moveToTrash);
            event.new_beanobj = get(id, getEntityDO(id));
            fireEvent(event, false);
            er.setData(event.new_beanobj);
        });
    }

    /** Moves the entities to the trash, or back; an entity without a trash has nothing to do. */
    protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entityMessages,
            APIRequest apiRequest, boolean moveToTrash) throws Exception {
        // Nothing is moved; the call still returns the instance unchanged.
        logger.log(Level.FINE, "{0} has no trash", entity.getName());
    }

    protected boolean isTrashable() {
        return false;
    }

    /** The name of the list filter that shows the trash, or null. */
    public String getTrashFilterName() {
        return null;
    }

    /** The criteria of the instances outside the trash (or, given false, of all); null for no restriction. */
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
        return null;
    }

    /** The criteria of the instances in the trash; null for no restriction. */
    protected Criteria getCriteriaForTrashFilter() {
        return null;
    }

    // ---- Lists ----

    /** The list_info of the request, read once from its input with its search_criteria as a rule. */
    public ListInfo getListInfo(APIRequest apiRequest) throws SDPAPIException {
        InputData inputData = apiRequest.inputData;
        // The ListInfo is cached on inputData. Later calls get the same object, including any
        // change a caller made to it, such as setFieldsRequired in allowed_values.
        if (inputData.listInfoObj == null) {
            JSONObject json = inputData.getInputJSON().optJSONObject("list_info");
            ListInfo listInfo = new ListInfo(json == null ? new JSONObject() : json);
            Object criteria = listInfo.getListInfo().opt("search_criteria");
            // search_criteria becomes the search rule only as an object or an array; any other
            // value is ignored.
            if (criteria instanceof JSONObject || criteria instanceof JSONArray) {
                listInfo.setSearchRule(getRule(criteria));
            }
            inputData.listInfoObj = listInfo;
        }
        return inputData.listInfoObj;
    }

    /** A page of the instances that match the list_info, under the parent of the path if any. */
    public ListResponse getList(ListInfo listInfo, APIRequest apiRequest) throws Exception {
        SelectQuery query = getListQuery(listInfo, apiRequest);
        if (listInfo.isGetTotalCount()) {
            // The count is taken before sorting and paging are added.
            listInfo.setTotalCount(getTotalCount(query));
        }
        handleSortField(listInfo, query);
        query.setRange(getRange(listInfo, true));
        JSONArray rows = converToJSONArray(apiRequest, query, listInfo);
        // With row_count 10, eleven rows are fetched. If eleven come back, more follow, and the
        // eleventh is dropped.
        boolean hasMoreRows = rows.length() > listInfo.getRowCount();
        if (hasMoreRows) {
            rows.remove(rows.length() - 1);
        }
        if (listInfo.getAllowedValuesInfo() != null) {
            return new AllowedValues(listInfo.getAllowedValuesInfo().getString("field"), rows, listInfo, new EntityMessages(), rows.length(), hasMoreRows);
        }
        // A list under a parent is named as the parent's field, such as "statuses" of /release_stages/2/statuses.
        String name = apiRequest.navigationInfo != null && apiRequest.navigationInfo.getRefField() != null
                ? apiRequest.navigationInfo.getRefField().getName() : entity.getPluralName();
        return new ListResponse(name, rows, listInfo, new EntityMessages(), rows.length(), hasMoreRows);
    }

    private SelectQuery getListQuery(ListInfo listInfo, APIRequest apiRequest) throws Exception {
        SelectQuery query = getSelectQueryWithoutSelectColumns();
        addSelectColumnsToSelectQuery(query, listInfo);
        // and() drops null parts, so any part may be absent.
        Criteria criteria = and(getNavigationCriteria(apiRequest.navigationInfo), getSearchCriteria(listInfo, query));
        criteria = and(criteria, getGlobalSearchCriteria(listInfo, query));
        // The trash filter applies only to a trashable entity whose trash filter name equals the
        // filter name, ignoring case.
        boolean trashFilter = isTrashable() && getTrashFilterName() != null && getTrashFilterName().equalsIgnoreCase(listInfo.getFilterName());
        if (isTrashable()) {
            // A trashable entity lists either its trash or everything outside it.
            criteria = and(criteria, trashFilter ? getCriteriaForTrashFilter() : getCriteriaForTrashEntities(true));
        }
        // A named filter applies unless it is the trash filter.
        if (listInfo.getFilterBy() != null && !trashFilter) {
            Object filter = getCriteriaForFilter(new JSONObject(listInfo.getFilterBy()), entity.getName());
            if (filter != null) {
                // The filter's criteria are parsed as a rule, converted, and then mended by
                // handleOldFormat.
                criteria = and(criteria, handleOldFormat(getCriteria(getRule(filter), query)));
            }
        }
        if (listInfo.getAllowedValuesInfo() != null) {
            criteria = and(criteria, getAllowedValuesCriteria(apiRequest));
        }
        query.setCriteria(criteria);
        // Scoping runs after the generic criteria are set, and modifyListQuery has the last word.
        applyScopingRulesForSelectQuery(query, apiRequest);
        return modifyListQuery(listInfo, query, apiRequest);
    }

    /** The rule of search criteria given as a JSON object or array, its fields checked against the entity's. */
    private Rule getRule(Object criteria) throws SDPAPIException {
        EntityRuleValidator validator = new EntityRuleValidator(entity, null);
        return criteria instanceof JSONArray ? RuleParser.getRule((JSONArray) criteria, validator) : RuleParser.getRule((JSONObject) criteria, validator);
    }

    /** The rows of the page: 1-based start index and row count, one more row when asked, to tell if more follow. */
    public Range getRange(ListInfo listInfo, boolean fetchOneMore) {
        return new Range(listInfo.getStartIndex(), listInfo.getRowCount() + (fetchOneMore ? 1 : 0));
    }

    /** The number of instances the query matches. */
    public long getTotalCount(SelectQuery query) throws SDPAPIException {
        // Joined tables can repeat an instance's row, so the count is of distinct ids.
        SelectQuery count = SDPMetaDataUtil.removeSelectColumns((SelectQuery) query.clone());
        count.addSelectColumn(Column.getColumn(entity.getTableName(), entity.getIdColumn()).distinct().count());
        // Range and sorts are removed, so the count covers every match, not the page.
        count.setRange(null);
        for (SortColumn sort : new ArrayList<>(count.getSortColumns())) {
            count.removeSortColumn(sort);
        }
        try {
            return DButilities.getInstance().executeAndGetCountFromDB(count, 1);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Count of " + entity.getName() + " failed", e);
            // A database failure is logged and answered with 4004.
            throw new SDPAPIException(4004);
        }
    }

    /** Selects the id, the tables' key columns and the columns of the required fields (or of the list view's), joining a table the query lacks. */
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo listInfo) throws Exception {
        List<Column> columns = new ArrayList<>();
        for (String table : entity.getAllTables()) {
            // Each table's join column is selected so that its rows can be matched to the id.
            columns.add(Column.getColumn(table, entity.getJoinColumn(table)));
        }
        for (Field field : getListFields(listInfo)) {
            if (field.isUDFFieldHolder()) {
                // A holder selects every additional field's column.
                getDynamicFields(field).values().forEach(udf -> columns.add(Column.getColumn(udf.getTableName(), udf.getColumnName())));
            } else if (!field.isCollection()) {
                columns.add(Column.getColumn(field.getTableName(), field.getColumnName()));
            }
        }
        Set<String> tables = new HashSet<>();
        // The aliases already in the query, upper-cased, tell which tables still need a join.
        query.getTableList().forEach(table -> tables.add(table.getTableAlias().toUpperCase()));
        for (Column column : columns) {
            // A new table is left-joined on the main id, so instances without a row in it are
            // still listed.
            if (tables.add(column.getTableAlias().toUpperCase())) {
                query.addJoin(new Join(entity.getTableName(), column.getTableAlias(), new String[] {entity.getIdColumn()},
                        new String[] {entity.getJoinColumn(column.getTableAlias())}, Join.LEFT_JOIN));
            }
            // No column is selected twice.
            if (!query.getSelectColumns().contains(column)) {
                query.addSelectColumn(column);
            }
        }
    }

    /** The list query after the generic criteria; handlers may rework it. */
    protected SelectQuery modifyListQuery(ListInfo listInfo, SelectQuery origQuery, APIRequest apiRequest) throws Exception {
        return origQuery;
    }

    /** Narrows the list query to what the caller may see; the generic handler sees all. */
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
    }

    /** Sorts by sort_fields, or sort_field and sort_order, then by id. */
    protected void handleSortField(ListInfo listInfo, SelectQuery query) throws Exception {
        for (Object[] sort : getSorts(listInfo)) {
            // An unknown or collection field gives 4001 for sort_field.
            Column column = getColumn((String) sort[0], query);
            if (column == null) {
                throw new SDPAPIException(4001, "sort_field");
            }
            query.addSortColumn(new SortColumn(column, (Boolean) sort[1]));
        }
        // The id comes last and ascending, so instances with equal sort values page in a fixed
        // order.
        query.addSortColumn(new SortColumn(Column.getColumn(entity.getTableName(), entity.getIdColumn()), true));
    }

    /** The sorts the list_info asks for, {field name, ascending} each: its sort_fields, else its sort_field and sort_order. */
    static List<Object[]> getSorts(ListInfo listInfo) {
        JSONArray sortFields = listInfo.getSortFields();
        List<Object[]> sorts = new ArrayList<>();
        if (sortFields != null) {
            for (int i = 0; i < sortFields.length(); i++) {
                JSONObject sort = sortFields.getJSONObject(i);
                // Any order but "desc" (ignoring case), including a missing one, is ascending.
                // {"field": "name", "order": "DESC"} gives {"name", false}.
                sorts.add(new Object[] {sort.getString("field"), !"desc".equalsIgnoreCase(sort.optString("order"))});
            }
        } else if (listInfo.getSortField() != null) {
            sorts.add(new Object[] {listInfo.getSortField(), listInfo.isAscending()});
        }
        return sorts;
    }

    /** The beans of the query's rows, with the required fields (or the list view's). */
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        List<Field> fields = getListFields(listInfo);
        List<Long> ids = new ArrayList<>();
        Iterator rows = dobj.getRows(entity.getTableName());
        while (rows.hasNext()) {
            ids.add(((Row) rows.next()).getLong(entity.getIdColumn()));
        }
        for (Field field : fields) {
            // Collection rows are read once for all listed ids.
            if (field.isCollection() && !ids.isEmpty()) {
                dobj.append(getCollectionRows(field, ids.toArray(new Long[0])));
            }
        }
        // The cache is shared by the page, so a reference repeated in twenty rows is read only
        // once.
        Map<String, Object> partials = new HashMap<>();
        JSONArray beans = new JSONArray();
        for (Long id : ids) {
            beans.put(toBean(id, dobj, fields, partials));
        }
        return beans;
    }

    /** The search_fields (text fields contain the value, others equal it) and the search_criteria rule, all AND-ed. */
    protected Criteria getSearchCriteria(ListInfo listInfo, SelectQuery query) throws Exception {
        Expression searchFields = new Expression(null);
        for (ListInfo.SearchInput input : listInfo.getSearchInput()) {
            // The field is looked up by the first part of a dotted name.
            Field field = entity.getFieldByName(input.getFieldName().split("\\.")[0]);
            if (field == null) {
                throw new SDPAPIException(4001, input.getFieldName());
            }
            JSONObject refSearch = input.getRefEntitySearch();
            // A search on a referred entity makes one condition per key: "id" must be equal, any
            // other key must be contained.
            if (refSearch != null) {
                for (String key : refSearch.keySet()) {
                    String path = input.getFieldName() + "." + key;
                    searchFields.getChildren().add(new Operation(path, "id".equals(key) ? "==" : "contains", refSearch.get(key), null));
                }
            } else {
                // A dotted name on a reference uses the referred field's type. "status.name" is
                // text, so it is a contains search.
                Field target = input.getFieldName().contains(".") && field.getRefEntity() != null
                        ? field.getRefEntity().getFieldByName(input.getFieldName().split("\\.", 2)[1]) : field;
                searchFields.getChildren().add(new Operation(input.getFieldName(), isText(target) ? "contains" : "==", input.getFieldValue(), null));
            }
        }
        // The operations carry no logical operator, so all of them are AND-ed. No search fields
        // give null.
        Criteria criteria = getCriteria(new Rule(searchFields), query);
        if (listInfo.getSearchRule() != null) {
            criteria = and(criteria, getCriteria(listInfo.getSearchRule(), query));
        }
        return criteria;
    }

    /** global_search ("text" or "scope::text"): any text field of the list view contains the text. */
    protected Criteria getGlobalSearchCriteria(ListInfo listInfo, SelectQuery query) throws Exception {
        String search = listInfo.getGlobalSearchString();
        if (search == null || search.isEmpty()) {
            return null;
        }
        // The text after the first "::" is used: "subject::printer" searches "printer".
        String text = search.contains("::") ? search.substring(search.indexOf("::") + 2) : search;
        Criteria criteria = null;
        for (Field field : EntityFields.getDefaultFieldsForListView(entity)) {
            if (isText(field)) {
                Criteria match = getCriteriaForField(field, text, QueryConstants.CONTAINS);
                // The text fields are OR-ed, and null matches are skipped. Null is returned when
                // the list view has no text field.
                criteria = criteria == null ? match : match == null ? criteria : criteria.or(match);
            }
        }
        return criteria;
    }

    /** The search criteria (a JSON object or array) of the filter_by's named filter of the entity; 4001 for an unknown one. */
    protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
        Object criteria = entity.getFilterCriteria(filterBy.optString("name", null));
        if (criteria == null) {
            throw new SDPAPIException(4001, "filter_by");
        }
        return criteria;
    }

    /** Criteria written in an older form are mended here; the generic handler has none. */
    protected Criteria handleOldFormat(Criteria criteria) throws Exception {
        return criteria;
    }

    /** The entity's tables joined, without select columns. */
    protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity, entity.getListviewPersonalityName());
    }

    /** The query of a referred entity used as a sub-query, without select columns. */
    protected SelectQuery getSubQueryForRefEntity(Entity refEntity) throws Exception {
        return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(refEntity, null);
    }

    /** The column of a field path of the query: "subject", "status" or "status.id", or "status.name" (joining the referred table). */
    public Column getColumn(String fieldName, SelectQuery query) {
        // The name is split at the first dot only.
        String[] parts = fieldName.split("\\.", 2);
        Field field = entity.getFieldByName(parts[0]);
        if (field == null || field.isCollection()) {
            return null;
        }
        // "status.id" maps to the same column as "status": the stored reference.
        if (parts.length == 1 || ("id".equals(parts[1]) && field.getRefEntityName() != null)) {
            return getCriteriaColumnForField(field);
        }
        Entity refEntity = field.getRefEntity();
        Field subField = refEntity == null ? null : refEntity.getFieldByName(parts[1]);
        // Only the referred entity's main table is joined, so the sub-field must be in it.
        if (subField == null || subField.isCollection() || !refEntity.getTableName().equalsIgnoreCase(subField.getTableName())) {
            return null;
        }
        addPartialDataColumnsForRefEntity(query, refEntity, field);
        // The alias joins the referred table under this field's own name.
        return Column.getColumn(getRefAlias(refEntity, field), subField.getColumnName());
    }

    /** Joins the referred entity's table to the query through the field, selecting its partial fields. */
    protected void addPartialDataColumnsForRefEntity(SelectQuery query, Entity refEntity, Field field) {
        String alias = getRefAlias(refEntity, field);
        // Nothing is done when the alias is already joined.
        for (Join join : query.getJoins()) {
            if (join.getReferencedTableAlias().equalsIgnoreCase(alias)) {
                return;
            }
        }
        // A left join keeps the rows that have no reference.
        query.addJoin(new Join(field.getTableName(), refEntity.getTableName(), new String[] {field.getColumnName()},
                new String[] {refEntity.getIdColumn()}, field.getTableName(), alias, Join.LEFT_JOIN));
        for (Field partial : getPartialFields(refEntity)) {
            // The partial columns are selected from the joined main table, so every partial field
            // must be in it.
            if (!refEntity.getTableName().equalsIgnoreCase(partial.getTableName())) {
                throw new IllegalArgumentException("The partial field " + partial + " is not in " + refEntity.getTableName());
            }
            query.addSelectColumn(Column.getColumn(alias, partial.getColumnName()));
        }
    }

    private static String getRefAlias(Entity refEntity, Field field) {
        // The alias includes the field's name, so two fields that refer to one entity join its
        // table separately.
        return refEntity.getTableName() + "_" + field.getName();
    }

    /** The criteria of a rule: each condition on its field, joined as the rule joins them. */
    public Criteria getCriteria(Rule rule, SelectQuery query) throws Exception {
        return toCriteria(rule.getRoot(), query);
    }

    private Criteria toCriteria(Expression expression, SelectQuery query) throws Exception {
        // An Operation node is itself a condition. Its children are joined one at a time in order:
        // OR when the child says so, AND otherwise.
        Criteria criteria = expression instanceof Operation ? toCriteria((Operation) expression, query) : null;
        for (Expression child : expression.getChildren()) {
            Criteria next = toCriteria(child, query);
            if (next != null) {
                criteria = criteria == null ? next : "OR".equals(child.getLogicalOperator()) ? criteria.or(next) : criteria.and(next);
            }
        }
        return criteria;
    }

    private Criteria toCriteria(Operation operation, SelectQuery query) throws Exception {
        String path = operation.getLeftOperand();
        String[] parts = path.split("\\.", 2);
        Field field = entity.getFieldByName(parts[0]);
        if (field == null) {
            throw new SDPAPIException(4001, path);
        }
        // A path such as "status.name" becomes the ids of the statuses whose name matches, and
        // then "status IN those ids".
        if (parts.length > 1 && !"id".equals(parts[1])) {
            // A field of the referred entity matches the instances referring to those it selects.
            Field subField = field.getRefEntity() == null || field.isCollection() ? null : field.getRefEntity().getFieldByName(parts[1]);
            if (subField == null || subField.isCollection()) {
                throw new SDPAPIException(4001, path);
            }
            Criteria referred = new Criteria(Column.getColumn(subField.getTableName(), subField.getColumnName()),
                    toSearchValue(subField, operation.getRightOperand()), operation.getComparator(), !isText(subField));
            return getCriteriaForField(field, referred, QueryConstants.IN);
        }
        return getCriteriaForField(field, toSearchValue(field, operation.getRightOperand()), operation.getComparator());
    }

    /**
     * The criteria of a field compared with a value: text compares ignore case; a collection matches
     * the owners holding such a value; a Criteria given with IN matches the referred instances it
     * selects. A null return leaves the field out.
     */
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        // The Criteria is applied to a sub-query of the referred entity's ids.
        if (val instanceof Criteria && comparator == QueryConstants.IN) {
            Entity refEntity = field.getRefEntity();
            SelectQuery subQuery = getSubQueryForRefEntity(refEntity);
            subQuery.addSelectColumn(Column.getColumn(refEntity.getTableName(), refEntity.getIdColumn()));
            subQuery.setCriteria((Criteria) val);
            return new Criteria(getCriteriaColumnForField(field), new DerivedColumn(field.getName(), subQuery), QueryConstants.IN);
        }
        // For a collection, a value such as "tags is 5" becomes the ids of the owners whose
        // collection rows hold 5.
        if (field.isCollection()) {
            SelectQuery owners = new SelectQueryImpl(Table.getTable(field.getTableName()));
            owners.addSelectColumn(Column.getColumn(field.getTableName(), field.getParentColumn()));
            owners.setCriteria(new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), val, comparator));
            return new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), new DerivedColumn(field.getName(), owners), QueryConstants.IN);
        }
        return new Criteria(getCriteriaColumnForField(field), val, comparator, !isText(field));
    }

    /** The column a field is compared on: its own column (for a reference, the referred id). */
    public Column getCriteriaColumnForField(Field field) {
        return Column.getColumn(field.getTableName(), field.getColumnName());
    }

    private Criteria getNavigationCriteria(NavigationInfo navigation) {
        // Only a link through a collection restricts the list; other navigations list everything.
        if (navigation == null || navigation.getParentId() == null || !navigation.getRefField().isCollection()) {
            return null;
        }
        Field field = navigation.getRefField();
        // An owned child's own table holds the parent column, so a plain equality is enough.
        if (isOwnedCollection(field)) {
            return new Criteria(Column.getColumn(field.getTableName(), field.getParentColumn()), navigation.getParentId(), QueryConstants.EQUAL);
        }
        // A referenced child is found through the link table's rows for the parent.
        SelectQuery held = new SelectQueryImpl(Table.getTable(field.getTableName()));
        held.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName()));
        held.setCriteria(new Criteria(Column.getColumn(field.getTableName(), field.getParentColumn()), navigation.getParentId(), QueryConstants.EQUAL));
        return new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), new DerivedColumn(field.getName(), held), QueryConstants.IN);
    }

    // ---- Allowed values ----

    private Criteria getAllowedValuesCriteria(APIRequest apiRequest) throws Exception {
        NavigationInfo navigation = apiRequest.navigationInfo;
        Entity referringEntity = navigation.getParentEntity();
        Field referringField = navigation.getRefField();
        Long referringId = navigation.getParentId();
        ArrayList<Long> current = new ArrayList<>();
        // With a referring instance, its current values are read: from the link rows for a
        // collection, or from the referring row of the field's table otherwise.
        if (referringId != null) {
            DataObject held = referringField.isCollection()
                    ? DataAccessUtil.getInstance().get(referringField.getTableName(), new Criteria(
                            Column.getColumn(referringField.getTableName(), referringField.getParentColumn()), referringId, QueryConstants.EQUAL))
                    : DataAccessUtil.getInstance().get(referringField.getTableName(), new Criteria(Column.getColumn(referringField.getTableName(),
                            referringEntity.getJoinColumn(referringField.getTableName())), referringId, QueryConstants.EQUAL));
            Iterator values = held.get(referringField.getTableName(), referringField.getColumnName());
            while (values.hasNext()) {
                Object value = values.next();
                // Values that are not numbers are ignored.
                if (value instanceof Number) {
                    current.add(((Number) value).longValue());
                }
            }
        }
        // The referred entity's own restriction is AND-ed with the dynamic field's option
        // criteria.
        Criteria criteria = and(getCriteriaForAllowedValues(referringEntity, referringField, referringId, null, current, apiRequest), getRefCriteria(referringField));
        // The referring entity's JSON in the input (the values now on the form) is passed on to
        // the referring handler.
        JSONObject referringJSON = apiRequest.inputData.getInputJSON().optJSONObject(referringEntity.getName());
        Criteria modified = referringEntity.getHandlerInstance().modifyCriteriaForReferEntityAllowedValues(criteria, entity, referringId,
                referringField, referringJSON, current, apiRequest);
        // A null return from the referring handler keeps the base criteria.
        return modified == null ? criteria : modified;
    }

    /** The criteria of the instances a referring field may take; null for all. */
    protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData,
            ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        return null;
    }

    /** Narrows the allowed values of one of this entity's fields; a null return means no restriction. */
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField,
            JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        return baseCrit;
    }

    /** The fields allowed_values_for_fields answers for: the fields referring to a defined entity. */
    protected List<Field> getFieldListToGenerateAllowedValues(EntityBeanObject bean, Long userId) {
        List<Field> fields = new ArrayList<>();
        for (Field field : entity.getFields()) {
            // Owned collections hold children, not choices, so they have no allowed values.
            if (field.getRefEntity() != null && !isOwnedCollection(field)) {
                fields.add(field);
            }
        }
        return fields;
    }

    // ---- Metainfo ----

    /** {"fields": {"<name>": {name, display_name, type, mandatory, sortable, multi_value, ...}}} */
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject fields = new JSONObject();
        for (Field field : entity.getFields()) {
            if (!includeFieldInMetainfo(field, apiRequest.inputData, apiRequest.navigationInfo)) {
                continue;
            }
            JSONObject meta = new JSONObject().put("name", field.getName()).put("display_name", field.getDisplayName())
                    .put("type", field.getFieldType().name().toLowerCase()).put("mandatory", field.isMandatory())
                    .put("sortable", !field.isCollection()).put("multi_value", field.isCollection());
            for (TupleProperty tuple : field.getTuplePropertyList()) {
                // Of several tuple properties, the last one with a limit wins; putOpt skips a null
                // limit.
                meta.putOpt("maximum_limit", tuple.getMaximumLimit());
            }
            Entity refEntity = field.getRefEntity();
            if (refEntity != null) {
                meta.put("ref_entity", refEntity.getName());
                JSONObject subFields = new JSONObject();
                for (Field child : getPartialFields(refEntity)) {
                    if (includeChildFields(field, child, apiRequest.inputData)) {
                        subFields.put(child.getName(), new JSONObject().put("display_name", child.getDisplayName())
                                .put("type", child.getFieldType().name().toLowerCase()));
                    }
                }
                meta.put("fields", subFields);
            }
            JSONObject custom = getCustomAttributesForField(field, true, apiRequest, apiRequest.navigationInfo);
            // A custom attribute overrides a generic key of the same name.
            for (String key : custom.keySet()) {
                meta.put(key, custom.get(key));
            }
            fields.put(field.getName(), meta);
        }
        return new JSONObject().put("fields", fields);
    }

    protected boolean includeFieldInMetainfo(Field field, InputData input, NavigationInfo parentInfo) {
        return !field.isInternal();
    }

    protected boolean includeChildFields(Field field, Field childField, InputData input) {
        return true;
    }

    /** Attributes a handler adds to a field's metainfo. */
    protected JSONObject getCustomAttributesForField(Field field, boolean includeSubFields, APIRequest apiRequest, NavigationInfo parentInfo) {
        return new JSONObject();
    }

    /** Whether two columns of a criteria stand for one field. */
    protected boolean isMergedField(Column leftColumn, Column rightColumn) {
        return false;
    }

    /** The field of a column of a criteria, or null. */
    protected Field getFieldForColumn(Column leftColumn, Object rightValue) {
        for (Field field : entity.getFields()) {
            // The column is matched by table alias and column name, ignoring case.
            if (!field.isCollection() && field.getTableName().equalsIgnoreCase(leftColumn.getTableAlias())
                    && field.getColumnName().equalsIgnoreCase(leftColumn.getColumnName())) {
                return field;
            }
        }
        return null;
    }

    // ---- Authorization ----

    /** Whether the caller may do the operation (on the bean, when one is given): he holds one of the defined roles, if any are. */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // One held role is enough.
        for (int i = 0; definedRoles != null && i < definedRoles.length(); i++) {
            if (ServiceDeskUtil.getInstance().isUserContainsRole(definedRoles.getString(i), apiRequest.userId)) {
                return true;
            }
        }
        // When no roles are defined (null or empty), every caller passes. When roles are defined
        // and none is held, the caller is refused.
        return definedRoles == null || definedRoles.isEmpty();
    }

    // ---- Additional fields, media and links ----

    /**
     * The additional fields under a field holder: the additional-field definitions (ColumnAliases) of
     * the holder's udf_tables, each named as forms name it (udf_sline_<id>, ...).
     */
    public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
        Map<String, Field> fields = new LinkedHashMap<>();
        JSONArray tables = udfHolder == null ? null : udfHolder.getUDFTables();
        for (int i = 0; tables != null && i < tables.length(); i++) {
            // Each udf table contributes the ColumnAliases rows of its additional-field
            // definitions.
            Iterator rows = ServiceDeskUtil.getInstance().getUDFDO(tables.getString(i)).getRows("ColumnAliases");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                String name = WOTemplateUtil.getInstance().getDynamicFieldName(row.getString("FIELD_TYPE"), row.getLong("COLUMNALIASESID"));
                // A pick list or radio field holds the id of one of its own options (request_option).
                boolean option = Arrays.asList("Pick List", "Radio").contains(row.getString("FIELD_TYPE")) && row.get("REFERENCE_ENTITY_ID") == null;
                JSONObject definition = new JSONObject().put("name", name).put("type", "string").put("display_name", row.getString("ALIASNAME"))
                        .putOpt("ref_entity", option ? "request_option" : null).putOpt("criteria", option
                                ? new JSONObject().put("field", "field_id").put("condition", "is").put("value", row.getLong("COLUMNALIASESID")) : null)
                        .put("display_type", row.getString("FIELD_TYPE")).putOpt("field_group", row.get("FIELD_GROUP"))
                        .put("relational_mapping", row.getString("TABLENAME") + "." + row.getString("COLUMNNAME"));
                fields.put(name, new DynamicField(udfHolder, definition, row.getLong("COLUMNALIASESID")));
            }
        }
        return fields;
    }

    /** Whether an inline image may be copied to another path; the generic handler copies none. */
    public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken,
            NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
        return false;
    }

    /** The links shown with an instance; the generic handler shows none. */
    public JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
        return new JSONArray();
    }

    // ---- History ----

    /** Records the history of an add or edit; the generic handler keeps none and returns the differing values. */
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo,
            NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        return new ArrayList<>(getDifferingValues(oldBean, newBean, true).values());
    }

    /** Records on the parent the add or delete of a child (its values, as its rows give them); the generic handler keeps no history. */
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String opDetails, String opName, EntityBeanObject parentBean,
            DataObject childDO, Map<String, Long> nameVsIdMap) throws Exception {
        EntityBeanObject child = childDO.containsTable(childEntity.getTableName())
                ? childEntity.getHandlerInstance().get(nameVsIdMap.get(childEntity.getName()), childDO) : childEntity.getNewBeanObject();
        logger.log(Level.FINE, "{0} of {1}: {2}", new Object[] {opDetails, parentId, getHistoryDiffValuesForChildOperation(childEntity, child, childDO)});
    }

    /** Records on the parent the update of a child; the generic handler keeps no history. */
    protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues,
            DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        logger.log(Level.FINE, "{0} of a {1} of {2}: {3}", new Object[] {operationName, childEntity.getName(), parentId, differingValues});
    }

    /** Hands a child's add, update or delete to the parent's handler, to record on the parent. */
    protected void propagateHistoryToParent(Object parentId, String opDetails, String opName, DataObject childDO, NavigationInfo info,
            List<FieldDiff> differingValues, EntityBeanObject parentBean, Map<String, Long> nameVsIdMap, JSONObject oldRequestFieldValues) throws Exception {
        DefaultEntityHandler parentHandler = info.getParentEntity().getHandlerInstance();
        if ("edit".equals(opName)) {
            parentHandler.addHistoryForChildUpdate((Long) parentId, entity, opName, opDetails, differingValues, childDO, nameVsIdMap, oldRequestFieldValues);
        } else {
            parentHandler.addHistoryForChildOperation((Long) parentId, entity, opDetails, opName, parentBean, childDO, nameVsIdMap);
        }
    }

    private void propagateToParent(APIRequest apiRequest, Long id, String operation, DataObject dobj, List<FieldDiff> diffs) throws Exception {
        NavigationInfo navigation = apiRequest.navigationInfo;
        if (navigation != null && navigation.getParentId() != null) {
            Map<String, Long> ids = new LinkedHashMap<>();
            ids.put(navigation.getParentEntity().getName(), navigation.getParentId());
            ids.put(entity.getName(), id);
            propagateHistoryToParent(navigation.getParentId(), entity.getName() + "_" + operation, operation, dobj, navigation, diffs,
                    navigation.getParentBean(), ids, null);
        }
    }

    public String getColumnNameForHistoryDiff(Field field) {
        return field.getColumnName();
    }

    protected String getOperationNameForHistory(Entity childEntity, String operation, Map<String, Long> entityIDMap) {
        return operation.toUpperCase();
    }

    /** The values of a child as history differences (none before, each value after). */
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity childEntity, EntityBeanObject partialObj, DataObject childDO) throws Exception {
        List<FieldDiff> diffs = new ArrayList<>();
        if (partialObj != null) {
            for (String key : partialObj.keySet()) {
                if (!"id".equals(key)) {
                    diffs.add(new FieldDiff(key, null, partialObj.get(key)));
                }
            }
        }
        return diffs;
    }

    // ---- Template variables ----

    /** The text with each $field or $field.sub_field replaced by the instance's value; unknown variables stay. */
    public String replaceVariables(Long eid, String toReplace, EntityBeanObject entityObj, boolean encode) throws Exception {
        if (toReplace == null) {
            return null;
        }
        // The bean is read when none is given.
        EntityBeanObject bean = entityObj != null ? entityObj : get(eid, getEntityDO(eid));
        Matcher matcher = VARIABLE.matcher(toReplace);
        StringBuffer replaced = new StringBuffer();
        while (matcher.find()) {
            String value = getValueToReplace(matcher.group(1), bean, encode);
            // quoteReplacement keeps "$" and "\" in values literal. An unknown variable keeps its
            // text, so "Re: $subject $nope" with the subject "Printer jam" gives "Re: Printer jam
            // $nope".
            matcher.appendReplacement(replaced, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(replaced);
        return replaced.toString();
    }

    /** The text of a variable: a field path's value shown as text, or the instance's link for "link"; null if unknown. */
    protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception {
        String[] path = colName.split("\\.");
        Field field = entity.getFieldByName(path[0]);
        // A field path is tried first. "link" applies only when no field has that name.
        Object value = field != null ? traverse(path, 0, field, entityObj)
                : "link".equals(colName) ? generateLink(entityObj.getId(), colName, entityObj) : null;
        if (value == null) {
            return null;
        }
        String text = toDisplayText(value);
        // The text is HTML-encoded when asked.
        return encode ? APIFrameworkUtil.encodeHTML(text) : text;
    }

    /** The value at a field path in the JSON, from position pos; a list collects the values of each element. */
    protected Object traverse(String[] path, int pos, Field field, JSONObject obj) {
        Object value = obj == null ? null : obj.opt(path[pos]);
        // The walk stops at the last part or at a missing value, and a JSON null becomes null.
        if (value == null || value == JSONObject.NULL || pos == path.length - 1) {
            return value == JSONObject.NULL ? null : value;
        }
        Entity refEntity = field == null ? null : field.getRefEntity();
        Field next = refEntity == null ? null : refEntity.getFieldByName(path[pos + 1]);
        if (value instanceof JSONObject) {
            return traverse(path, pos + 1, next, (JSONObject) value);
        }
        if (value instanceof JSONArray) {
            // An array collects the value from each element and skips the missing ones.
            // "tags.name" over [{"name": "a"}, {"name": "b"}] gives ["a", "b"], which
            // toDisplayText joins as "a, b".
            JSONArray values = new JSONArray();
            for (Object item : (JSONArray) value) {
                Object found = item instanceof JSONObject ? traverse(path, pos + 1, next, (JSONObject) item) : null;
                if (found != null) {
                    values.put(found);
                }
            }
            return values;
        }
        return null;
    }

    /** The API path of an instance. */
    protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj) {
        return "/api/v3" + EntityLocator.getPath(null, entity, id);
    }

    private static String toDisplayText(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // An object is shown by its display_value, else its name, else its id.
            return object.has("display_value") ? object.optString("display_value") : object.has("name") ? object.optString("name") : object.optString("id");
        }
        if (value instanceof JSONArray) {
            List<String> texts = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                texts.add(toDisplayText(item));
            }
            return String.join(", ", texts);
        }
        return String.valueOf(value);
    }

    // ---- Beans, rows and values ----

    private void fireEvent(EntityEvent event, boolean before) throws Exception {
        for (EntityListener listener : entity.getListeners()) {
            if (before) {
                listener.beforeDBEvent(event);
            } else {
                listener.afterDBEvent(event);
            }
        }
    }

    /** Fails with 4001 on a field the entity lacks or a value its type cannot take, or past a collection's limit. */
    private void validateInput(EntityBeanObject input) throws Exception {
        for (String key : input.keySet()) {
            Field field = entity.getFieldByName(key);
            // The identifier field may be given but is never validated; edit resets it anyway.
            if (field == entity.getIdentifierField()) {
                continue;
            }
            if (field == null) {
                throw new SDPAPIException(4001, key);
            }
            Object value = input.get(key);
            if (field.isUDFFieldHolder()) {
                Map<String, Field> udfs = getDynamicFields(field);
                if (!(value instanceof JSONObject)) {
                    throw new SDPAPIException(4001, key);
                }
                for (String name : ((JSONObject) value).keySet()) {
                    if (!udfs.containsKey(name)) {
                        throw new SDPAPIException(4001, key + "." + name);
                    }
                }
            } else if (!field.isCollection()) {
                if (field.getColumnName() != null) {
                    // The conversion only checks the value; whether a referred instance exists is
                    // not checked here.
                    toDBValue(field, value, false);
                }
            } else if (value != JSONObject.NULL) {
                // A collection must be an array or JSON null.
                if (!(value instanceof JSONArray)) {
                    throw new SDPAPIException(4001, key);
                }
                // An owned collection counts its elements. A reference collection counts the ids,
                // and every element must convert.
                int count = isOwnedCollection(field) ? ((JSONArray) value).length() : toIds(field, value, false).size();
                for (TupleProperty tuple : field.getTuplePropertyList()) {
                    if (tuple.getMaximumLimit() != null && count > tuple.getMaximumLimit()) {
                        throw new SDPAPIException("api.max.limit.exceeded", tuple.getMaximumLimit(), entity.getErrorCode("tuple_properties"), key);
                    }
                }
            }
        }
    }

    /** Fails with 4003, naming the fields, when a mandatory field of the bean is empty. */
    private void checkMandatoryFields(EntityBeanObject bean) throws SDPAPIException {
        List<String> missing = new ArrayList<>();
        for (Field field : entity.getFields()) {
            Object value = bean.opt(field.getName());
            // Empty means missing, JSON null, a blank string, or an empty array.
            if (field.isMandatory() && (value == null || value == JSONObject.NULL || "".equals(String.valueOf(value).trim())
                    || (value instanceof JSONArray && ((JSONArray) value).isEmpty()))) {
                missing.add(field.getName());
            }
        }
        if (!missing.isEmpty()) {
            // All missing fields are reported at once.
            throw new SDPAPIException(null, (String[]) null, 4003, missing);
        }
    }

    /** The fields whose values differ (all on add), by name; given only, or all fields, of the new bean. */
    private Map<String, FieldDiff> getDifferingValues(EntityBeanObject oldBean, EntityBeanObject newBean, boolean allFields) {
        Map<String, FieldDiff> diffs = new LinkedHashMap<>();
        for (Field field : entity.getFields()) {
            String name = field.getName();
            // Only given fields count unless allFields is set; the identifier is never compared.
            if (field == entity.getIdentifierField() || newBean == null || !newBean.has(name) || !(allFields || newBean.isUserGivenField(name))) {
                continue;
            }
            // On an add, the old value of a collection is an empty array and of any other field
            // null.
            Object oldValue = oldBean == null ? (field.isCollection() ? new JSONArray() : null) : oldBean.opt(name);
            Object newValue = newBean.opt(name);
            if (oldBean == null || !sameValue(field, oldValue, newValue)) {
                // The map is keyed by field name. The FieldDiff is named by the column, or by the
                // field name for a field without one.
                diffs.put(name, new FieldDiff(field.getColumnName() == null ? name : field.getColumnName(), oldValue, newValue));
            }
        }
        return diffs;
    }

    /** Writes the collection fields of the new bean: link rows for references, sub-requests for owned children. */
    private void writeCollections(APIRequest apiRequest, Long id, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        for (Field field : entity.getFields()) {
            String name = field.getName();
            if (!field.isCollection() || !newBean.has(name)) {
                continue;
            }
            // A JSON null is treated as an empty array.
            JSONArray values = newBean.optJSONArray(name) == null ? new JSONArray() : newBean.optJSONArray(name);
            if (isOwnedCollection(field)) {
                // An owned collection is rewritten only when the input gives it.
                if (newBean.isUserGivenField(name)) {
                    Set<String> kept = new HashSet<>();
                    for (int i = 0; i < values.length(); i++) {
                        JSONObject child = values.getJSONObject(i);
                        Long childId = child.has("id") ? Long.valueOf(child.get("id").toString()) : null;
                        // A child without an id is added; one with an id is updated.
                        invokeSubRequest(apiRequest, field, id, child, childId == null ? EntityOperation.ADD : EntityOperation.UPDATE);
                        // The kept ids are compared as strings; an added child adds "null".
                        kept.add(String.valueOf(childId));
                    }
                    // The children given replace the old ones: an old child left out is deleted.
                    JSONArray oldValues = oldBean == null ? null : oldBean.optJSONArray(name);
                    for (int i = 0; oldValues != null && i < oldValues.length(); i++) {
                        JSONObject oldChild = oldValues.getJSONObject(i);
                        if (!kept.contains(String.valueOf(oldChild.opt("id")))) {
                            invokeSubRequest(apiRequest, field, id, oldChild, EntityOperation.DELETE);
                        }
                    }
                }
                continue;
            }
            // An unchanged reference collection is not rewritten.
            if (oldBean != null && sameValue(field, oldBean.opt(name), values)) {
                continue;
            }
            // The wanted ids must exist, with the field's option criteria applied.
            Set<Long> wanted = new LinkedHashSet<>(toIds(field, values, true));
            DataObject links = DataAccessUtil.getInstance().get(field.getTableName(),
                    new Criteria(Column.getColumn(field.getTableName(), field.getParentColumn()), id, QueryConstants.EQUAL));
            Iterator rows = links.getRows(field.getTableName());
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // A stored link whose id is still wanted is kept and taken out of wanted; any
                // other link is deleted. Old [1, 2] and new [2, 3] delete 1, keep 2 and add 3.
                if (!wanted.remove(row.getLong(field.getColumnName()))) {
                    links.deleteRow(row);
                }
            }
            for (Long valueId : wanted) {
                Row row = new Row(field.getTableName());
                row.set(field.getParentColumn(), id);
                row.set(field.getColumnName(), valueId);
                links.addRow(row);
            }
            DataAccessUtil.getInstance().update(links);
        }
    }

    /** Runs the add, update or delete of a child owned by the field as a sub-request of this call; a failure fails this call. */
    private void invokeSubRequest(APIRequest parent, Field field, Long parentId, JSONObject child, EntityOperation operation) throws Exception {
        Entity childEntity = field.getRefEntity();
        APIRequest.SubApiRequest subRequest = new APIRequest.SubApiRequest(parent);
        // An update or delete takes the child's id from its "id".
        Long childId = operation == EntityOperation.ADD ? null : Long.valueOf(child.get("id").toString());
        subRequest.entity = childEntity;
        subRequest.operation = operation;
        subRequest.entityId = childId;
        subRequest.navigationInfo = new NavigationInfo(entity, parentId, field, parent.navigationInfo);
        // The path runs under this instance, for example /parent/5/children/9.
        subRequest.reqPath = EntityLocator.getPath(subRequest.navigationInfo, childEntity, childId);
        JSONObject bean = new JSONObject(child.toString());
        // The id is removed from the body; the sub-request carries it as entityId.
        bean.remove("id");
        subRequest.inputData = new InputData(new JSONObject().put(childEntity.getName(), bean), childEntity, childId == null ? null : new Long[] {childId});
        // The child's own handler flow runs, including its authorization and listeners.
        APIRequestProcessor.process(subRequest);
        if (subRequest.er.getFinalStatus() == MessageType.FAILED) {
            throw toSubRequestFailure(subRequest, field);
        }
    }

    private SDPAPIException toSubRequestFailure(APIRequest subRequest, Field field) {
        // The first message of the sub-response gives the error, and its status_code becomes the
        // code.
        JSONObject message = new JSONObject(subRequest.er.getMessages().getMessages().get(0).toString());
        if (isSubReqErrorMsgNeeded()) {
            message.put("sub_entity", field.getName());
        }
        return new SDPAPIException(message.getInt("status_code"), message);
    }

    /** The rows of a collection field's table held by the owners. */
    private DataObject getCollectionRows(Field field, Long[] ownerIds) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(field.getTableName()));
        query.addSelectColumn(Column.getColumn(field.getTableName(), "*"));
        query.setCriteria(new Criteria(Column.getColumn(field.getTableName(), field.getParentColumn()), ownerIds, QueryConstants.IN));
        // Rows are sorted by the value column, so collection arrays come out ordered by the
        // referred id.
        query.addSortColumn(new SortColumn(field.getTableName(), field.getColumnName(), true));
        return DataAccessUtil.getInstance().get(query);
    }

    /** The bean of an instance from rows read (its tables' rows and its collections' rows). */
    private EntityBeanObject toBean(Long id, DataObject dobj, Collection<Field> fields, Map<String, Object> partials) throws Exception {
        EntityBeanObject bean = entity.getNewBeanObject();
        bean.put("id", id);
        for (Field field : fields) {
            if (field == entity.getIdentifierField()) {
                continue;
            }
            if (field.isUDFFieldHolder()) {
                JSONObject values = new JSONObject();
                for (Field udf : getDynamicFields(field).values()) {
                    Row row = getRow(udf.getTableName(), id, dobj);
                    Object value = row == null ? null : row.get(udf.getColumnName());
                    // A missing row or value becomes JSON null, and a reference becomes its
                    // partial bean.
                    values.put(udf.getName(), value == null ? JSONObject.NULL : udf.getRefEntityName() != null ? toJSONValue(udf, value, partials) : value);
                }
                bean.put(field.getName(), values);
            } else if (field.isCollection()) {
                JSONArray values = new JSONArray();
                // Only this owner's rows are used, since a list's DataObject holds the collection
                // rows of every listed instance.
                Iterator rows = dobj.getRows(field.getTableName(),
                        new Criteria(Column.getColumn(field.getTableName(), field.getParentColumn()), id, QueryConstants.EQUAL));
                while (rows.hasNext()) {
                    values.put(toJSONValue(field, ((Row) rows.next()).get(field.getColumnName()), partials));
                }
                bean.put(field.getName(), values);
            } else if (field.getColumnName() != null) {
                Row row = getRow(field.getTableName(), id, dobj);
                bean.put(field.getName(), toJSONValue(field, row == null ? null : row.get(field.getColumnName()), partials));
            }
        }
        return bean;
    }

    private Row getRow(String table, Long id, DataObject dobj) throws Exception {
        return dobj.getRow(table, new Criteria(Column.getColumn(table, entity.getJoinColumn(table)), id, QueryConstants.EQUAL));
    }

    /** A column value as JSON: a reference as the referred partial data, a date as {value, display_value}. */
    private Object toJSONValue(Field field, Object value, Map<String, Object> partials) throws Exception {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (field.getRefEntityName() != null) {
            // The id may be stored as a number or as a numeric string.
            Long id = value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
            // The cache key is the entity name and id, so every field referring to the same
            // instance shares one bean.
            String key = field.getRefEntityName() + ":" + id;
            if (!partials.containsKey(key)) {
                Entity refEntity = field.getRefEntity();
                EntityBeanObject partial = refEntity == null ? null : refEntity.getHandlerInstance().getPartialData(id);
                if (partial == null) {
                    // A reference to a missing instance shows only its id.
                    partial = EntityBeanObject.getNewBeanObject(refEntity);
                    partial.put("id", id);
                }
                partials.put(key, partial);
            }
            return partials.get(key);
        }
        switch (field.getFieldType()) {
            case DATE:
            case DATETIME:
                // Dates are formatted in English in the JVM's default time zone. With UTC, DATE 0
                // shows "Jan 1, 1970".
                String pattern = field.getFieldType() == FieldType.DATE ? "MMM d, yyyy" : "MMM d, yyyy hh:mm a";
                long millis = ((Number) value).longValue();
                return new JSONObject().put("value", String.valueOf(millis))
                        .put("display_value", new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(millis)));
            case BOOLEAN:
            case LONG:
            case INTEGER:
            case DOUBLE:
                return value;
            default:
                // Other types, such as text and HTML, become strings.
                return String.valueOf(value);
        }
    }

    /**
     * A JSON value as its column stores it; a reference is given as {"id"}, {"name"} or an id. With
     * checkReference, a referred instance must exist. Fails with 4001.
     */
    private Object toDBValue(Field field, Object value, boolean checkReference) throws SDPAPIException {
        // A JSON null clears the column.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        try {
            if (field.getRefEntityName() != null) {
                return toReferenceId(field, value, checkReference);
            }
            switch (field.getFieldType()) {
                case DATE:
                case DATETIME:
                    // A date may be given as {"value": ...}, as a number, or as a numeric string.
                    Object millis = value instanceof JSONObject ? ((JSONObject) value).get("value") : value;
                    return millis instanceof Number ? ((Number) millis).longValue() : Long.valueOf(String.valueOf(millis).trim());
                case BOOLEAN:
                    // Only a Boolean or the strings true and false, ignoring case, are accepted;
                    // "yes" gives 4001.
                    if (value instanceof Boolean || "true".equalsIgnoreCase(String.valueOf(value)) || "false".equalsIgnoreCase(String.valueOf(value))) {
                        return Boolean.valueOf(String.valueOf(value));
                    }
                    throw new SDPAPIException(4001, field.getName());
                case LONG:
                    return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value).trim());
                case INTEGER:
                    return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(String.valueOf(value).trim());
                case DOUBLE:
                    return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(String.valueOf(value).trim());
                default:
                    // Text fields reject objects and arrays.
                    if (value instanceof JSONObject || value instanceof JSONArray) {
                        throw new SDPAPIException(4001, field.getName());
                    }
                    return String.valueOf(value);
            }
        } catch (NumberFormatException | JSONException | ClassCastException e) {
            throw new SDPAPIException(4001, field.getName());
        }
    }

    private Long toReferenceId(Field field, Object value, boolean checkReference) throws SDPAPIException {
        Entity refEntity = field.getRefEntity();
        // The id is read from {"id"}, or else the value itself is taken as the id.
        Object id = value instanceof JSONObject ? ((JSONObject) value).opt("id") : value;
        Criteria own = getRefCriteria(field);
        // Without an id, {"name"} is looked up in the referred entity's name column, ignoring case
        // and within the field's option criteria. {"name": "High"} gives the id of the first row
        // named High.
        if (id == null && value instanceof JSONObject && ((JSONObject) value).has("name") && refEntity != null && refEntity.getFieldByName("name") != null) {
            Field nameField = refEntity.getFieldByName("name");
            try {
                DataObject named = DataAccessUtil.getInstance().get(nameField.getTableName(), and(new Criteria(Column.getColumn(nameField.getTableName(),
                        nameField.getColumnName()), ((JSONObject) value).getString("name"), QueryConstants.EQUAL, false), own));
                Row row = named.getFirstRow(nameField.getTableName());
                id = row == null ? null : row.get(refEntity.getJoinColumn(nameField.getTableName()));
            } catch (DataAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // Neither an id nor a matching name gives 4001.
        if (id == null || id == JSONObject.NULL) {
            throw new SDPAPIException(4001, field.getName());
        }
        Long referenceId = id instanceof Number ? ((Number) id).longValue() : Long.valueOf(String.valueOf(id).trim());
        if (checkReference && refEntity != null) {
            try {
                // Existence is checked plainly, or within the option criteria, so a pick list
                // accepts only its own options.
                if (own == null ? !refEntity.getHandlerInstance().isValidEntity(new Long[] {referenceId}) : DataAccessUtil.getInstance().get(refEntity.getTableName(),
                        and(new Criteria(Column.getColumn(refEntity.getTableName(), refEntity.getIdColumn()), referenceId, QueryConstants.EQUAL), own)).isEmpty()) {
                    throw new SDPAPIException(4001, field.getName());
                }
            } catch (SDPAPIException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return referenceId;
    }

    /** The ids of a reference collection's value: [{"id"}, ...] or [id, ...]. */
    private List<Long> toIds(Field field, Object value, boolean checkReference) throws SDPAPIException {
        List<Long> ids = new ArrayList<>();
        // A value that is not an array gives no ids.
        if (value instanceof JSONArray) {
            for (Object item : (JSONArray) value) {
                ids.add(toReferenceId(field, item, checkReference));
            }
        }
        return ids;
    }

    /** A search value as its column compares it; a list of values stays a list. */
    private Object toSearchValue(Field field, Object value) throws SDPAPIException {
        // Each value in a list is converted on its own.
        if (value instanceof Collection) {
            List<Object> values = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                values.add(toSearchValue(field, item));
            }
            return values;
        }
        // A text field, or no field at all, is compared as a string.
        if (isText(field) || field == null) {
            return value == null ? null : String.valueOf(value);
        }
        return toDBValue(field, value, false);
    }

    /** Whether two JSON values of the field store the same (references and dates by their ids and times, collections by their ids). */
    private boolean sameValue(Field field, Object first, Object second) {
        // Stored forms are compared as strings. A reference {"id": 3, "name": "x"} and 3 both give
        // "3". A reference collection [{"id": 2}, {"id": 1}] and [1, 2] both give "[1, 2]".
        return String.valueOf(comparable(field, first)).equals(String.valueOf(comparable(field, second)));
    }

    private Object comparable(Field field, Object value) {
        try {
            if (field.isCollection()) {
                if (isOwnedCollection(field)) {
                    return value;
                }
                return new TreeSet<>(toIds(field, value, false));
            }
            return toDBValue(field, value, false);
        } catch (SDPAPIException e) {
            // A value that cannot convert is compared as given.
            return value;
        }
    }

    private static boolean isText(Field field) {
        return field != null && field.getRefEntityName() == null && !field.isCollection()
                && (field.getFieldType() == FieldType.STRING || field.getFieldType() == FieldType.HTML);
    }

    /** The criteria a dynamic field sets on the instances it may refer to (a pick list's own options), or null. */
    private static Criteria getRefCriteria(Field field) {
        Object criteria = field.isDynamicField() ? ((DynamicField) field).getCriteria() : null;
        if (criteria == null) {
            return null;
        }
        DefaultEntityHandler refHandler = field.getRefEntity().getHandlerInstance();
        try {
            // The criteria are parsed and converted by the referred entity's handler, so field
            // names resolve against that entity.
            return refHandler.getCriteria(refHandler.getRule(criteria), null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the field's collection is of children the entity owns: the field's table is one of their tables. */
    private static boolean isOwnedCollection(Field field) {
        Entity refEntity = field == null ? null : field.getRefEntity();
        return field != null && field.isCollection() && refEntity != null && refEntity.getJoinColumn(field.getTableName()) != null;
    }

    /** The partial fields of an entity: the id and those marked partial, else the id and name. */
    private static List<Field> getPartialFields(Entity refEntity) {
        List<Field> fields = new ArrayList<>();
        for (Field field : refEntity.getFields()) {
            if (field.isPartial()) {
                fields.add(field);
            }
        }
        // When only the id is partial, the name is added, for example [id, name] for an entity
        // whose name is not marked partial.
        if (fields.size() == 1 && refEntity.getFieldByName("name") != null) {
            fields.add(refEntity.getFieldByName("name"));
        }
        return fields;
    }

    /** The fields of the list: the id and the fields_required (unknown names left out), else the list view's. */
    private List<Field> getListFields(ListInfo listInfo) {
        List<String> required = listInfo.getRequiredFields();
        if (required == null || required.isEmpty()) {
            return EntityFields.getDefaultFieldsForListView(entity);
        }
        List<Field> fields = new ArrayList<>();
        // The identifier always comes first.
        fields.add(entity.getIdentifierField());
        for (String name : required) {
            // Dotted names count by their first part, and duplicates and unknown names are
            // dropped: ["status.name", "status", "bogus"] gives [id, status].
            Field field = entity.getFieldByName(name.split("\\.")[0]);
            if (field != null && !fields.contains(field)) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static Criteria and(Criteria first, Criteria second) {
        return first == null ? second : second == null ? first : first.and(second);
    }
}

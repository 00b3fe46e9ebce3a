/*
 * Keeps a process-wide registry of entities built from JSON definitions on the class path, and
 * answers lookups by name, plural name, main table or API path. Each Entity parses its tables and
 * fields once at construction and reads its other settings from the definition on every call. A
 * handler is created anew on each call by reflection, with the entity as its constructor argument,
 * while listeners are built once and reused. References between entities are resolved by name
 * through the registry when they are asked for, so loadDefinitions must run before any lookup
 * finds anything.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity of the v3 API as the entity definitions file describes it: its name, plural name (the
 * URL segment), main table and id column, the tables joined to it one to one, its fields, its handler
 * class and its listener classes.
 */
public class Entity {

    private static Logger logger = Logger.getLogger(Entity.class.getName());
    /**
     * Keyed by entity name; it is concurrent so lookups can run while the synchronized
     * loadDefinitions adds entries.
     */
    private static final Map<String, Entity> ENTITIES = new ConcurrentHashMap<>();
    private static final String DEFAULT_HANDLER = DefaultEntityHandler.class.getName();

    private final String name;
    private final JSONObject definition;
    /**
     * Maps each one-to-one joined table to its column holding the entity's id, taken from the
     * definition's tables object.
     */
    private final Map<String, String> joinColumns = new LinkedHashMap<>();
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private final Field identifierField;
    /**
     * Null until getListeners first succeeds.
     */
    private List<EntityListener> listeners;

    private Entity(String name, JSONObject definition) {
        this.name = name;
        // The definition is stored before the fields are built because Field's constructor calls
        // getTableName for its default table, and the id field needs getIdColumn.
        this.definition = definition;
        JSONObject tables = definition.optJSONObject("tables");
        if (tables != null) {
            for (String table : tables.keySet()) {
                joinColumns.put(table, tables.getString(table));
            }
        }
        // The id field is built from id_column as a partial long and put first, so getFields lists
        // it first. A fields entry also named id replaces the map value but keeps that first
        // position, while getIdentifierField still returns this one.
        identifierField = new Field(this, "id", new JSONObject().put("column", getIdColumn()).put("type", "long").put("partial", true));
        fields.put("id", identifierField);
        // getJSONObject throws a JSONException when fields is absent, so every definition needs
        // one, even if it is empty.
        JSONObject fieldDefinitions = definition.getJSONObject("fields");
        for (String fieldName : fieldDefinitions.keySet()) {
            fields.put(fieldName, new Field(this, fieldName, fieldDefinitions.getJSONObject(fieldName)));
        }
    }

    /** Registers the entities of a definitions file on the class path: {"<name>": {definition}, ...}. */
    public static synchronized void loadDefinitions(String resource) throws IOException {
        try (InputStream in = Entity.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("The entity definitions " + resource + " are not on the class path");
            }
            // Reads the whole resource as UTF-8 text. A name that is already registered is
            // replaced, and entities from earlier loads stay.
            JSONObject definitions = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (String entityName : definitions.keySet()) {
                ENTITIES.put(entityName, new Entity(entityName, definitions.getJSONObject(entityName)));
            }
            logger.log(Level.INFO, "{0} v3 API entities registered from {1}", new Object[] {definitions.length(), resource});
        }
    }

    public static Entity getByName(String name) {
        return name == null ? null : ENTITIES.get(name);
    }

    /** The entity whose plural name is the given URL segment (a top-level path), or null. */
    static Entity getByPluralName(String pluralName) {
        // A linear scan of the registry; if two entities share a plural name, the one returned
        // depends on the map's iteration order.
        for (Entity entity : ENTITIES.values()) {
            if (entity.getPluralName().equals(pluralName)) {
                return entity;
            }
        }
        return null;
    }

    /** The entity whose main table this is, or null. */
    public static Entity getByTableName(String tableName) {
        for (Entity entity : ENTITIES.values()) {
            // Matches ignoring case, so "Foo" and "FOO" find the same entity.
            if (entity.getTableName().equalsIgnoreCase(tableName)) {
                return entity;
            }
        }
        return null;
    }

    /** The entity a v3 API path names, such as "/changes" or "/changes/5/descriptive_fields", or null. */
    public static Entity getByPath(String path) {
        try {
            // Any parsing failure, including an unknown first segment, is logged at FINE and
            // turned into null.
            return EntityLocator.getURIParseResult(path).entity;
        } catch (Exception e) {
            logger.log(Level.FINE, "No entity for the path " + path, e);
            return null;
        }
    }

    public String getName() {
        return name;
    }

    /** The key of an instance in the API's answers: the definition's response_name, else the name. */
    public String getResponseName() {
        return definition.optString("response_name", name);
    }

    public String getPluralName() {
        // getString throws when plural_name is absent; getTableName and getIdColumn behave the
        // same for their keys.
        return definition.getString("plural_name");
    }

    /** The main table, whose rows are the entity's instances. */
    public String getTableName() {
        return definition.getString("table");
    }

    public String getIdColumn() {
        return definition.getString("id_column");
    }

    /** The column of a table of the entity that holds the entity's id, or null for another table. */
    public String getJoinColumn(String table) {
        // The main table is checked first, ignoring case, and answers with the id column; the
        // joined tables are then searched, also ignoring case.
        if (getTableName().equalsIgnoreCase(table)) {
            return getIdColumn();
        }
        for (Map.Entry<String, String> entry : joinColumns.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(table)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** The main table, then the tables joined to it one to one. */
    public List<String> getAllTables() {
        List<String> tables = new ArrayList<>();
        tables.add(getTableName());
        // The joined tables follow in the key order of the definition's tables object.
        tables.addAll(joinColumns.keySet());
        return tables;
    }

    public Field getFieldByName(String fieldName) {
        return fieldName == null ? null : fields.get(fieldName);
    }

    public Field getIdentifierField() {
        return identifierField;
    }

    /** Every field, the id first. */
    public List<Field> getFields() {
        return Collections.unmodifiableList(new ArrayList<>(fields.values()));
    }

    public String getListviewPersonalityName() {
        return definition.optString("listview_personality", null);
    }

    /** The status code of a kind of validation failure ("tuple_properties", ...); 4001 unless defined. */
    public int getErrorCode(String validationType) {
        JSONObject codes = definition.optJSONObject("error_codes");
        // Example: with no error_codes the result is 4001; with {"error_codes": {"x": 4005}} it is
        // 4005 for "x" and 4001 for any other type.
        return codes == null ? 4001 : codes.optInt(validationType, 4001);
    }

    /** The names of the entity's list filters. */
    public Set<String> getFilterNames() {
        JSONObject filters = definition.optJSONObject("filters");
        // Returns a new set on each call, so callers may change it without touching the
        // definition.
        return filters == null ? new LinkedHashSet<>() : new LinkedHashSet<>(filters.keySet());
    }

    /** The search criteria of a named filter of the entity, or null. */
    public Object getFilterCriteria(String filterName) {
        JSONObject filters = definition.optJSONObject("filters");
        return filters == null || filterName == null ? null : filters.opt(filterName);
    }

    /** The roles of which a caller needs one for the operation ("roles": {"add": [...], ...}), or null when any caller may. */
    public JSONArray getRoles(EntityOperation operation) {
        JSONObject roles = definition.optJSONObject("roles");
        // The operation's enum name in lower case picks the key, so ADD reads "add"; a missing key
        // also gives null.
        return roles == null ? null : roles.optJSONArray(operation.name().toLowerCase());
    }

    /** The bean class of the entity: bean_class in the definition, else EntityBeanObject. */
    public Class<?> getBeanClass() {
        try {
            return definition.has("bean_class") ? Class.forName(definition.getString("bean_class")) : EntityBeanObject.class;
        } catch (ClassNotFoundException e) {
            // A bean class that cannot be found becomes an IllegalStateException naming the
            // entity.
            throw new IllegalStateException("The bean class of " + name + " cannot be loaded", e);
        }
    }

    public EntityBeanObject getNewBeanObject() {
        return EntityBeanObject.getNewBeanObject(this);
    }

    /** A new instance of the entity's handler class, built with this entity. */
    public DefaultEntityHandler getHandlerInstance() {
        String handlerClass = definition.optString("handler", DEFAULT_HANDLER);
        try {
            // Each call builds a new handler. The class needs a public constructor taking an
            // Entity, and a class that does not extend DefaultEntityHandler fails the cast with a
            // ClassCastException.
            return (DefaultEntityHandler) Class.forName(handlerClass).getConstructor(Entity.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The handler " + handlerClass + " of " + name + " cannot be built", e);
        }
    }

    /** The entity's listeners, built once with their no-argument constructors. */
    public synchronized List<EntityListener> getListeners() {
        if (listeners == null) {
            List<EntityListener> built = new ArrayList<>();
            JSONArray classes = definition.optJSONArray("listeners");
            // A missing listeners array gives an empty list.
            for (int i = 0; classes != null && i < classes.length(); i++) {
                try {
                    built.add((EntityListener) Class.forName(classes.getString(i)).getConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("The listener " + classes.getString(i) + " of " + name + " cannot be built", e);
                }
            }
            // Assigned only after every class has been built, so a failure leaves listeners null
            // and the next call tries again.
            listeners = built;
        }
        return listeners;
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash use only the name, which is also the registry's key.
        return other instanceof Entity && ((Entity) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    /** The top-level v3 API path of the entity, such as "/releases". */
    public String getPath() {
        return "/" + getPluralName();
    }

    /** Whether the history diff rows of the entity name the field (field_name_in_history) rather than its column. */
    public boolean isFieldNameInHistoryDiff() {
        // False when the key is absent.
        return definition.optBoolean("field_name_in_history");
    }
}

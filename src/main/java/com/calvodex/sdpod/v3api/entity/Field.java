/*
 * Wraps a field's JSON definition, fixing the table, column and tuple limits at construction and
 * reading every other property from the definition on demand, with defaults. Subclasses may
 * replace tableName and columnName after this constructor runs, which is why those two are
 * protected and not final. The referenced entity is looked up by name in Entity's registry each
 * time it is asked for.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A field of an entity as its definition describes it: the table and column that hold it, its type,
 * the entity it refers to and, for a collection, the table of its values and the column there that
 * holds the owner's id.
 */
public class Field {

    protected final Entity entity;
    protected final String name;
    protected final JSONObject definition;
    protected String tableName;
    protected String columnName;
    private final List<TupleProperty> tuplePropertyList = new ArrayList<>();

    public Field(Entity entity, String name, JSONObject definition) {
        this.entity = entity;
        this.name = name;
        this.definition = definition;
        // Without a table key, the field lives in its entity's main table, and with no entity the
        // table is null; a missing column key leaves the column null.
        this.tableName = definition.optString("table", entity == null ? null : entity.getTableName());
        this.columnName = definition.optString("column", null);
        JSONArray tuples = definition.optJSONArray("tuple_properties");
        if (tuples != null) {
            for (int i = 0; i < tuples.length(); i++) {
                // Each tuple_properties entry becomes one TupleProperty, kept in array order.
                tuplePropertyList.add(new TupleProperty(tuples.getJSONObject(i)));
            }
        }
    }

    public String getName() {
        return name;
    }

    public Entity getEntity() {
        return entity;
    }

    /** The table of the column; for a collection, the table of its values. */
    public String getTableName() {
        return tableName;
    }

    /** The column of the value; for a collection, the column of each value's id. */
    public String getColumnName() {
        return columnName;
    }

    /** For a collection, the column of its table that holds the owner's id. */
    public String getParentColumn() {
        return definition.optString("parent_column", null);
    }

    public FieldType getFieldType() {
        // A missing type defaults to long for a field with ref_entity and to string otherwise;
        // unknown names become STRING through FieldType.of.
        return FieldType.of(definition.optString("type", getRefEntityName() != null ? "long" : "string"));
    }

    public String getRefEntityName() {
        return definition.optString("ref_entity", null);
    }

    /** The entity the field refers to, or null when it refers to none or to one not defined. */
    public Entity getRefEntity() {
        // Resolved on every call, so a reference to an entity registered later resolves once that
        // entity is loaded.
        return getRefEntityName() == null ? null : Entity.getByName(getRefEntityName());
    }

    /**
     * This flag and the flags below are false when their key is absent.
     */
    public boolean isCollection() {
        return definition.optBoolean("collection");
    }

    public boolean isMandatory() {
        return definition.optBoolean("mandatory");
    }

    /** Part of the entity's partial data, as other entities show it when they refer to it. */
    public boolean isPartial() {
        return definition.optBoolean("partial");
    }

    /** Kept out of responses that drop internal fields. */
    public boolean isInternal() {
        return definition.optBoolean("internal");
    }

    public boolean isDefaultFieldInListView() {
        return definition.optBoolean("list_view");
    }

    public boolean isDynamicField() {
        return false;
    }

    /** The tables whose additional fields a field holder holds (udf_tables), or null. */
    public JSONArray getUDFTables() {
        return definition.optJSONArray("udf_tables");
    }

    public boolean isUDFFieldHolder() {
        return definition.optBoolean("udf_holder");
    }

    public boolean isGroupHolder() {
        return definition.optBoolean("group_holder");
    }

    public List<TupleProperty> getTuplePropertyList() {
        // Returns the field's own list, so changes a caller makes show on the field.
        return tuplePropertyList;
    }

    /** The display name given in the definition, else the name with its words capitalised. */
    public String getDisplayName() {
        if (definition.has("display_name")) {
            return definition.getString("display_name");
        }
        StringBuilder display = new StringBuilder();
        for (String word : name.split("_")) {
            if (!word.isEmpty()) {
                // Example: "due_by_time" gives "Due By Time". Empty pieces from doubled
                // underscores are skipped, and the rest of each word keeps its case.
                display.append(display.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return display.toString();
    }

    @Override
    public String toString() {
        // Example: field status of entity change prints "change.status"; without an entity it
        // prints just "status".
        return (entity == null ? "" : entity.getName() + ".") + name;
    }

    /** The constraints of the field's value that its meta info shows, such as {"decimal":"2"}; empty when none. */
    public JSONObject getConstraintsForMetaInfo() {
        JSONObject constraints = definition.optJSONObject("constraints");
        return constraints == null ? new JSONObject() : constraints;
    }

    /** For a decimal field, how many decimal places it keeps. */
    public String getDecimal() {
        // Two places unless decimal is defined.
        return definition.optString("decimal", "2");
    }

    public boolean isHtml() {
        // Compares the raw type key only with lower-case "html", while getFieldType ignores case.
        return "html".equals(definition.optString("type"));
    }

    /** The key of the field's label: display_key in the definition, else its display name. */
    public String getDisplayKey() {
        // display_key wins even when display_name is set, because getDisplayName is only the
        // fallback.
        return definition.optString("display_key", getDisplayName());
    }
}

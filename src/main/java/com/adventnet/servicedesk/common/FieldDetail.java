/*
 * Holds the layout and state of one form field as a mutable bean: form-building code fills it
 * through setters and reads it back through getters. The two comparators sort lists of fields by
 * position or by type, with unset values last. clone lets a template's field be copied for each
 * form before its value or flags change. The boolean flag setters take a Boolean and turn null
 * into false, so they can be fed straight from nullable columns.
 */
package com.adventnet.servicedesk.common;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

/**
 * One field of a request form as a template lays it out: its name, label and type, where it sits, whether it
 * is mandatory, editable and viewable, its value, default and allowed values, and for an additional field
 * (UDF) the table and column that hold it.
 */
public class FieldDetail implements Cloneable {

    /** By position, fields without one last. */
    public static final Comparator<FieldDetail> FIELD_POSITION_ASC = Comparator.comparing(FieldDetail::getPosition,
            Comparator.nullsLast(Comparator.naturalOrder()));

    /** By field type, fields without one last. */
    public static final Comparator<FieldDetail> UDF_FIELD_TYPE_ASC = Comparator.comparing(FieldDetail::getType,
            Comparator.nullsLast(Comparator.naturalOrder()));

    private String name;
    private String displayName;
    private String type;
    private String formName;
    /**
     * Any object the form stores; displayValue is the text shown for it.
     */
    private Object value;
    private String displayValue;
    private Object defaultValue;
    private Integer position;
    /**
     * A field spans one column unless a caller sets otherwise.
     */
    private int colspan = 1;
    private Integer rowIndex;
    private Integer columnIndex;
    private Integer tabIndex;
    private boolean mandatory;
    /**
     * Editable and viewable start true, so a field whose setters never run is shown and can be
     * edited.
     */
    private boolean editable = true;
    private boolean viewable = true;
    private List allowedValues;
    private HashMap listValues;
    /**
     * When true, udfTableName and udfColName name the table and column that hold the value.
     */
    private boolean isUDF;
    private String udfTableName;
    private String udfColName;
    private Long columnAliasId;
    private String hrefURL;
    private boolean isReferField;
    private String referEntityName;
    private Boolean isResource;
    private Boolean isPIIField;
    private Boolean isActiveField;
    private Boolean isCommonUDF;
    private boolean isOptionHasCost;
    private boolean isOptionsHasImage;
    private JSONObject udfConstraintsJson;

    /**
     * Sets only name, display name and type; every other field keeps its default (null, false,
     * colspan 1, editable and viewable true) until a setter runs. type has no setter, so it is
     * fixed here.
     */
    public FieldDetail(String name, String displayName, String type) {
        this.name = name;
        this.displayName = displayName;
        this.type = type;
    }

    /** A copy whose own settings can change without touching this field; lists and maps are shared. */
    @Override
    public Object clone() {
        try {
            // Object.clone copies each field as it stands, so value, defaultValue and
            // udfConstraintsJson point to the same objects in both copies, while primitives and
            // wrappers can then change independently.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen because the class implements Cloneable; it is wrapped as unchecked so
            // callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getType() {
        return type;
    }

    /** Null: no field of the forms built here has a major type, so callers go by its type. */
    public String getMajorType() {
        return null;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * FIELD_POSITION_ASC sorts by this value: positions 3, null and 1 come out as 1, 3, null.
     */
    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public int getColspan() {
        return colspan;
    }

    public void setColspan(int colspan) {
        this.colspan = colspan;
    }

    public void setRowIndex(Integer rowIndex) {
        this.rowIndex = rowIndex;
    }

    public void setColumnIndex(Integer columnIndex) {
        this.columnIndex = columnIndex;
    }

    public void setTabIndex(Integer tabIndex) {
        this.tabIndex = tabIndex;
    }

    public void setMandatory(Boolean mandatory) {
        // Null and FALSE both give false; only Boolean.TRUE marks the field as mandatory.
        this.mandatory = Boolean.TRUE.equals(mandatory);
    }

    public boolean getEditable() {
        return editable;
    }

    public void setEditable(Boolean editable) {
        // Null turns editable off even though it starts true, so a caller that means to leave it
        // unchanged must not pass null.
        this.editable = Boolean.TRUE.equals(editable);
    }

    public boolean getViewable() {
        return viewable;
    }

    public void setViewable(Boolean viewable) {
        // Same rule as editable: null hides the field, and getEnabled follows this flag.
        this.viewable = Boolean.TRUE.equals(viewable);
    }

    /** The choices of a choice field: option entries of a system field, display values of an additional field. */
    public List getAllowedValues() {
        return allowedValues;
    }

    public void setAllowedValues(List allowedValues) {
        this.allowedValues = allowedValues;
    }

    /** The option ids of an additional field's choices, by display value. */
    public HashMap getListValues() {
        return listValues;
    }

    public void setListValues(HashMap listValues) {
        this.listValues = listValues;
    }

    public boolean getIsUDF() {
        return isUDF;
    }

    public void setIsUDF(boolean isUDF) {
        this.isUDF = isUDF;
    }

    public String getUDFTableName() {
        return udfTableName;
    }

    public void setUDFTableName(String udfTableName) {
        this.udfTableName = udfTableName;
    }

    public String getUDFColName() {
        return udfColName;
    }

    public void setUDFColName(String udfColName) {
        this.udfColName = udfColName;
    }

    public Long getColumnAliasId() {
        return columnAliasId;
    }

    public void setColumnAliasId(Long columnAliasId) {
        this.columnAliasId = columnAliasId;
    }

    public String getHrefURL() {
        return hrefURL;
    }

    public void setHrefURL(String hrefURL) {
        this.hrefURL = hrefURL;
    }

    public boolean getIsReferField() {
        return isReferField;
    }

    public void setIsReferField(boolean isReferField) {
        this.isReferField = isReferField;
    }

    public void setReferEntityName(String referEntityName) {
        this.referEntityName = referEntityName;
    }

    public void setIsResource(Boolean isResource) {
        this.isResource = isResource;
    }

    public void setIsPIIField(Boolean isPIIField) {
        this.isPIIField = isPIIField;
    }

    public void setIsActiveField(Boolean isActiveField) {
        this.isActiveField = isActiveField;
    }

    /**
     * Unlike the other setters, this name does not follow the field; it sets isCommonUDF.
     */
    public void setIs_common_udf(Boolean isCommonUDF) {
        this.isCommonUDF = isCommonUDF;
    }

    public void setIsOptionHasCost(boolean isOptionHasCost) {
        this.isOptionHasCost = isOptionHasCost;
    }

    public void setIsOptionsHasImage(boolean isOptionsHasImage) {
        this.isOptionsHasImage = isOptionsHasImage;
    }

    public void setUdfConstraintsJson(JSONObject udfConstraintsJson) {
        this.udfConstraintsJson = udfConstraintsJson;
    }

    @Override
    public String toString() {
        // Text for logs: a field named subject of type Text at position 2 with value Hi prints as
        // subject(Text, position 2, value Hi), and unset parts print as null.
        return name + "(" + type + ", position " + position + ", value " + value + ")";
    }

    public boolean getEnabled() {
        // Enabled has no state of its own and is the viewable flag, so setViewable changes both.
        return getViewable();
    }
}

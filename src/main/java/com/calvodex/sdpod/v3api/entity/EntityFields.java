/*
 * Resolves field names on an entity, falling back to additional fields found through its field
 * holders, and picks the default columns of a list view.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lookups of an entity's fields.
 */
public class EntityFields {

    /** The field of the name, or else the additional field of that name under one of the entity's field holders; null when none. */
    public static Field getFieldByName(Entity entity, String fieldName) {
        Field field = entity.getFieldByName(fieldName);
        // The loop only continues when the entity has no plain field of that name. It tries
        // holders in getFields order and stops at the first one that yields a field.
        for (Field holder : entity.getFields()) {
            if (field != null) {
                break;
            }
            if (holder.isUDFFieldHolder()) {
                try {
                    field = UDFValueHandler.getDynamicField(holder, fieldName);
                } catch (Exception e) {
                    // A failure while reading additional fields ends the lookup with an
                    // IllegalStateException instead of trying the next holder.
                    throw new IllegalStateException("The additional fields of " + entity.getName() + " cannot be read", e);
                }
            }
        }
        return field;
    }

    public static Map<String, Field> getFieldMap(Entity entity) {
        Map<String, Field> map = new LinkedHashMap<>();
        for (Field field : entity.getFields()) {
            map.put(field.getName(), field);
        }
        return map;
    }

    public static List<Field> getFields(Entity entity) {
        return entity.getFields();
    }

    public static Field getIdentifierField(Entity entity) {
        return entity.getIdentifierField();
    }

    /**
     * The fields a list shows when it names none: the id and those marked list_view, or, when none is
     * marked, every field that is not a collection.
     */
    public static List<Field> getDefaultFieldsForListView(Entity entity) {
        List<Field> marked = new ArrayList<>();
        List<Field> single = new ArrayList<>();
        for (Field field : entity.getFields()) {
            if (field == entity.getIdentifierField() || field.isDefaultFieldInListView()) {
                marked.add(field);
            }
            if (!field.isCollection()) {
                single.add(field);
            }
        }
        // marked always holds the id, so a size above one means at least one list_view mark. With
        // fields id, subject and a collection notes and no marks, the result is [id, subject];
        // marking only notes gives [id, notes].
        return marked.size() > 1 ? marked : single;
    }
}

/*
 * Extends JSONObject with the entity its data belongs to, so values of fields that refer to
 * another entity are wrapped in beans of that entity's class, both nested and inside arrays. Beans
 * are built through getNewBeanObject, which instantiates the entity's bean class and only then
 * sets the entity. A set of keys records what the caller supplied: it is filled when a bean is
 * built from JSON, and by put while tracking is on, and clone keeps it.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An instance of an entity as JSON: its fields by name, a referred entity as a bean of that entity.
 * It remembers which keys the caller gave.
 */
public class EntityBeanObject extends JSONObject {

    /**
     * Set only by getNewBeanObject after construction, so a bean made with a plain constructor has
     * no entity and converts no values.
     */
    private Entity entity;
    private final Set<String> userGivenKeys = new HashSet<>();
    private boolean trackUserGivenKeys;
    private boolean partialObject;

    /** An empty bean of the entity's bean class; a null entity gives a plain bean. */
    public static EntityBeanObject getNewBeanObject(Entity entity) {
        EntityBeanObject bean;
        try {
            // The bean class needs a public no-argument constructor, and any reflection failure
            // becomes an IllegalStateException.
            bean = entity == null ? new EntityBeanObject() : (EntityBeanObject) entity.getBeanClass().getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The bean of " + entity + " cannot be built", e);
        }
        bean.entity = entity;
        return bean;
    }

    /** A bean with the given keys, all counted as given by the caller; referred entities become beans. */
    public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject json) {
        EntityBeanObject bean = getNewBeanObject(entity);
        if (json != null) {
            for (String key : json.keySet()) {
                bean.put(key, bean.toBeanValue(key, json.get(key)));
                // The key is recorded after put because tracking is off on a new bean, so put
                // alone would not record it.
                bean.userGivenKeys.add(key);
            }
        }
        return bean;
    }

    /**
     * Only a field that names a referred entity converts anything. For example, {"id":5} under
     * such a field becomes a bean of the referred entity, and an array has each plain object
     * element converted the same way.
     */
    private Object toBeanValue(String key, Object value) {
        Field field = entity == null ? null : entity.getFieldByName(key);
        if (field == null || field.getRefEntityName() == null) {
            return value;
        }
        // A value that is already a bean is kept as it is, so putting a converted value again does
        // not rebuild it.
        if (value instanceof JSONObject && !(value instanceof EntityBeanObject)) {
            return getNewBeanObject(field.getRefEntity(), (JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray values = new JSONArray();
            for (Object element : (JSONArray) value) {
                values.put(element instanceof JSONObject && !(element instanceof EntityBeanObject)
                        ? getNewBeanObject(field.getRefEntity(), (JSONObject) element) : element);
            }
            return values;
        }
        return value;
    }

    /** The id, or null when the bean has none. */
    public Long getId() {
        Object id = opt("id");
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        // Text ids are read only when they are all digits: "42" gives 42, while "-1" or "42a" give
        // null.
        return id instanceof String && ((String) id).matches("\\d+") ? Long.valueOf((String) id) : null;
    }

    /** The value of the key as a bean, or null when it is not an object. */
    public EntityBeanObject getEntityBeanObject(String key) {
        Object value = opt(key);
        if (value instanceof EntityBeanObject) {
            return (EntityBeanObject) value;
        }
        if (value instanceof JSONObject) {
            Field field = entity == null ? null : entity.getFieldByName(key);
            // The object is wrapped anew on each call, so keys set on the returned bean are not
            // stored back here.
            return getNewBeanObject(field == null ? null : field.getRefEntity(), (JSONObject) value);
        }
        return null;
    }

    /** Puts every key of the other object into this bean; the keys count as given by the caller only while tracking. */
    public void merge(JSONObject other) {
        for (String key : other.keySet()) {
            // Values go through the same reference conversion used when building a bean, and a key
            // that already exists is replaced.
            put(key, toBeanValue(key, other.get(key)));
        }
    }

    public boolean isUserGivenField(String key) {
        return userGivenKeys.contains(key);
    }

    public String getEntityOrRelationName() {
        return entity == null ? null : entity.getName();
    }

    /** Sets a field that refers to another entity to {"id": id}. */
    public void setReferEntityID(String field, String refEntityName, Long id) {
        // The reference is a bean of the named entity that holds only the id, so no name or other
        // keys travel with it.
        EntityBeanObject reference = getNewBeanObject(Entity.getByName(refEntityName));
        reference.put("id", id);
        put(field, reference);
    }

    /** A deep copy, with the same entity and the same keys counted as given. */
    @Override
    public Object clone() {
        // The copy goes through the JSON text, so nested values are new objects. Building from
        // JSON marks every key as given, so the set is then replaced with this bean's own.
        // Tracking and the partial flag start off on the copy.
        EntityBeanObject copy = getNewBeanObject(entity, new JSONObject(toString()));
        copy.userGivenKeys.clear();
        copy.userGivenKeys.addAll(userGivenKeys);
        return copy;
    }

    /** Whether the bean holds only some of the entity's fields. */
    public boolean isPartialObject() {
        return partialObject;
    }

    /** While on, every key put counts as given by the caller. */
    public void trackUserGivenJSONKeys(boolean track) {
        this.trackUserGivenKeys = track;
    }

    @Override
    public JSONObject put(String key, Object value) {
        if (trackUserGivenKeys) {
            // Keys are only ever added here and never removed, even when super.put removes a key
            // because its value is null.
            userGivenKeys.add(key);
        }
        return super.put(key, value);
    }

    /** The keys the caller gave (or that were put while tracking). */
    public Set<String> getTrackedJSONKeys() {
        // This is the bean's own set, so a change to it changes what isUserGivenField reports.
        return userGivenKeys;
    }

    /** Marks the bean as holding only some of the entity's fields. */
    public void setPartialObject(boolean partialObject) {
        this.partialObject = partialObject;
    }

    /** The time of a date field, given as {"value": millis} or as millis; null when unset. */
    public Long getDateTimeValue(String key) {
        Object value = opt(key);
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).opt("value");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Example: {"value":"86400000"} and 86400000 both give 86400000, while other text gives
        // null.
        return value instanceof String && ((String) value).matches("-?\\d+") ? Long.valueOf((String) value) : null;
    }

    public boolean isNull(Field field) {
        return isNull(field.getName());
    }

    public String optString(Field field) {
        return optString(field.getName());
    }

    /** A number is read as its text too, the form in which readers of the API's JSON take ids. */
    @Override
    public String getString(String key) {
        Object value = get(key);
        // Example: an id stored as 42 reads as "42", where the library's getString would throw;
        // all other values go to the library unchanged.
        return value instanceof Number ? value.toString() : super.getString(key);
    }
}

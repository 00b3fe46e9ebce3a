/*
 * Finds an entity's additional fields by name through the handler of the holder field's own
 * entity.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The additional fields (UDFs) held under an entity's field holder, as the entity's handler defines them.
 */
public class UDFValueHandler {

    /** The additional fields by name; none without a holder. */
    public static Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
        return udfHolder == null ? new LinkedHashMap<>() : udfHolder.getEntity().getHandlerInstance().getDynamicFields(udfHolder);
    }

    /**
     * Null when the holder is null or has no field of that name; the whole map is fetched again on
     * every call.
     */
    public static Field getDynamicField(Field udfHolder, String fieldName) throws Exception {
        return getDynamicFields(udfHolder).get(fieldName);
    }
}

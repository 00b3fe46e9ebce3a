/*
 * Walks the path segments from left to right, tracking the current entity, the id seen for it and
 * a NavigationInfo chain that grows by one link for each reference field followed. getPath
 * reverses this by rebuilding the URL from the chain, root first.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import java.util.Arrays;

/**
 * Reads a v3 API path into the entity it names and back. The first segment is an entity's plural
 * name; a number after an entity is its id; a segment naming a field of the entity (or an additional
 * field) that refers to another entity leads to that entity (its parent recorded as navigation info);
 * any other segment is a convenience operation, and the rest of the path its parameter.
 */
public class EntityLocator {

    private static final String API_PREFIX = "/api/v3";

    public static URIParseResult getURIParseResult(String path) throws SDPAPIException {
        // A null path is treated as empty, which then fails the plural-name lookup with error
        // 4000.
        String rest = path == null ? "" : path;
        if (rest.contains("?")) {
            rest = rest.substring(0, rest.indexOf('?'));
        }
        if (rest.startsWith(API_PREFIX)) {
            rest = rest.substring(API_PREFIX.length());
        }
        // Leading and trailing slashes are trimmed and repeated ones collapse, so "//changes//5/"
        // gives [changes, 5].
        String[] tokens = rest.replaceAll("^/+|/+$", "").split("/+");
        URIParseResult result = new URIParseResult();
        result.firstTokenInPath = tokens[0];
        Entity entity = Entity.getByPluralName(tokens[0]);
        if (entity == null) {
            throw new SDPAPIException("Invalid URL " + path, 4000);
        }
        Long id = null;
        NavigationInfo navigation = null;
        for (int i = 1; i < tokens.length; i++) {
            String token = tokens[i];
            // Only the first all-digit segment after an entity is taken as its id; a second number
            // goes on to the field lookup. A digit run too long for a long throws
            // NumberFormatException.
            if (id == null && token.matches("\\d+")) {
                id = Long.valueOf(token);
                continue;
            }
            Field field = EntityFields.getFieldByName(entity, token);
            if (field != null && field.getRefEntity() != null) {
                // Example "/changes/5/descriptive_fields/7": change with id 5 becomes the parent
                // link, the referred entity becomes current, the id resets, and 7 then becomes its
                // id.
                navigation = new NavigationInfo(entity, id, field, navigation);
                entity = field.getRefEntity();
                id = null;
                continue;
            }
            result.convenienceOperationName = token;
            // Example: "/changes/5/close/a/b" gives the operation close with the parameter "a/b";
            // when the operation is the last segment, the parameter is null.
            result.convenienceOperationParam = i + 1 < tokens.length ? String.join("/", Arrays.copyOfRange(tokens, i + 1, tokens.length)) : null;
            break;
        }
        result.entity = entity;
        result.entityId = id;
        result.navigationInfo = navigation;
        return result;
    }

    /** The path of an entity reached through the navigation info, with its id when given: /changes/5/descriptive_fields/7. */
    public static String getPath(NavigationInfo navigation, Entity entity, Long id) {
        return (navigation == null ? "/" + entity.getPluralName() : getParentPath(navigation)) + (id == null ? "" : "/" + id);
    }

    private static String getParentPath(NavigationInfo navigation) {
        String parent = navigation.getGrandParentInfo() == null ? "/" + navigation.getParentEntity().getPluralName()
                : getParentPath(navigation.getGrandParentInfo());
        // The path is built root first by recursion; a missing parent id leaves out its segment,
        // as in /changes/descriptive_fields.
        return parent + (navigation.getParentId() == null ? "" : "/" + navigation.getParentId()) + "/" + navigation.getRefField().getName();
    }
}

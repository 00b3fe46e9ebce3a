/*
 * Checks the field paths of a rule against an entity, using the first segment of each dotted path.
 * RuleParser calls validate for every condition it reads.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Checks that the fields a search rule names are fields of the entity.
 */
public class EntityRuleValidator {

    private final Entity entity;

    /** The second argument is the context of the rule; it is not needed to check the field names. */
    public EntityRuleValidator(Entity entity, Object context) {
        this.entity = entity;
    }

    /** Fails with 4001 when the first segment of the field path is not a field of the entity. */
    public void validate(String fieldPath) throws SDPAPIException {
        // Example: "status.name" is checked as "status"; the segments after the first are not
        // looked at.
        String name = fieldPath == null ? null : fieldPath.split("\\.")[0];
        // When no entity is set, every path passes.
        if (entity != null && entity.getFieldByName(name) == null) {
            throw new SDPAPIException(4001, fieldPath);
        }
    }
}

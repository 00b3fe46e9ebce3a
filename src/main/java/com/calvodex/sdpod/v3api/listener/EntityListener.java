/*
 * Declares the two callbacks an entity listener implements, one run before and one after the
 * entity's rows are written, each given an event for the write.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * A listener of an entity, named in the entity definitions file and built with its no-argument
 * constructor. beforeDBEvent runs before the entity's rows are written: what it changes in the new
 * bean and in the field differences is what gets written. afterDBEvent runs after the write.
 */
public interface EntityListener {

    void beforeDBEvent(EntityEvent event) throws Exception;

    void afterDBEvent(EntityEvent event) throws Exception;
}

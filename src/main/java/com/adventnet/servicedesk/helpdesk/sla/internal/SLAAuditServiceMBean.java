/*
 * Declares the four life-cycle callbacks of a start-up service. create receives the service's
 * DataObject and may throw; the other three throw no checked exceptions.
 */
package com.adventnet.servicedesk.helpdesk.sla.internal;

import com.adventnet.persistence.DataObject;

/**
 * The start-up service's life cycle, as the start drives it: create then start once the database is
 * open, stop then destroy when the server stops.
 */
public interface SLAAuditServiceMBean {

    void create(DataObject serviceDO) throws Exception;

    void start();

    void stop();

    void destroy();
}

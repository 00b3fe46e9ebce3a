/*
 * Carries the bounds of a request filter as nullable Long and String values read through getters;
 * only setIdRange assigns anything, so duration, durationType and both date bounds always read
 * back null here.
 */
package com.calvodex.servicedesk.sdpai.utils;

/**
 * A filter on the requests a query reads: a duration back from now, a date range or an id range.
 */
public class QueryInfo {

    private Long duration;
    private String durationType;
    private Long fromDate;
    private Long toDate;
    private Long fromId;
    private Long toId;

    public Long getDuration() {
        return duration;
    }

    public String getDurationType() {
        return durationType;
    }

    public Long getFromDate() {
        return fromDate;
    }

    public Long getToDate() {
        return toDate;
    }

    public Long getFromId() {
        return fromId;
    }

    public Long getToId() {
        return toId;
    }

    /**
     * Sets both id bounds in one call; either may be null, and fromId is not checked against toId.
     */
    public void setIdRange(Long fromId, Long toId) {
        this.fromId = fromId;
        this.toId = toId;
    }
}

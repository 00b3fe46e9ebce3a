package com.calvodex.sdpod.v3api.bean;

/**
 * A request (work order) as the v3 API gives it: the bean class of the request entity.
 */
public class WorkOrder extends EntityBeanObject {
}

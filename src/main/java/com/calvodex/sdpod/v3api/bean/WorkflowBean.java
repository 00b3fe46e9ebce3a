package com.calvodex.sdpod.v3api.bean;

/**
 * A workflow of the v3 API: its name and which stages it allows (allowed_stages_config).
 */
public class WorkflowBean extends EntityBeanObject {
}

// Stand-in for a job queue's job description: its properties as JSON.
package com.calvodex.jobscheduler;

import org.json.JSONObject;

/**
 * The properties of a queued job.
 */
public class JobInput {

    private final JSONObject properties;

    public JobInput(JSONObject properties) {
        this.properties = properties;
    }

    public JSONObject getProperties() {
        return properties;
    }
}

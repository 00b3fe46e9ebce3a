// Stand-in for the job queue's job input: the job's JSON.
package com.calvodex.jobscheduler;

import org.json.JSONObject;

public class JobInput {

    private final JSONObject json;

    public JobInput(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJSON() {
        return json;
    }
}

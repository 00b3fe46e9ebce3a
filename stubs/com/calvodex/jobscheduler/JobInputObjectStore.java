// Stand-in for the job queue's JobInputObjectStore: the objects handed to a queued job, by name.
package com.calvodex.jobscheduler;

import java.util.HashMap;
import java.util.Map;

public class JobInputObjectStore {

    private final Map<String, Object> objects = new HashMap<>();

    public void addObject(String name, Object value) {
        objects.put(name, value);
    }

    public Object getObject(String name) {
        return objects.get(name);
    }
}

// Stand-in for a job queue's object store: the named objects handed to a job.
package com.calvodex.jobscheduler;

import java.util.HashMap;
import java.util.Map;

/**
 * The objects a queued job is given, by name.
 */
public class JobInputObjectStore {

    private final Map<String, Object> objects = new HashMap<>();

    public void addObject(String name, Object value) {
        objects.put(name, value);
    }

    public Object getObject(String name) {
        return objects.get(name);
    }
}

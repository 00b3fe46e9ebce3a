// Stand-in for the job queue's object store: named objects handed to the job's executor.
package com.calvodex.jobscheduler;

import java.util.HashMap;
import java.util.Map;

public class JobInputObjectStore {

    private final Map<String, Object> objects = new HashMap<>();

    public void addObject(String name, HashMap object) {
        objects.put(name, object);
    }

    public Object getObject(String name) {
        return objects.get(name);
    }
}

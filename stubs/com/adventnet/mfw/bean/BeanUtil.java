// Stand-in for the framework's bean lookup: the scheduler by its name.
package com.adventnet.mfw.bean;

import com.adventnet.taskengine.Scheduler;

public class BeanUtil {

    /** The bean of that name ("Scheduler"), or null for a name this program has no bean for. */
    public static Object lookup(String beanName) {
        return "Scheduler".equals(beanName) ? Scheduler.getInstance() : null;
    }
}

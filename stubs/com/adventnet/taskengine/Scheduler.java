// Stand-in for the scheduler (task engine): schedules and task inputs are rows; due tasks run on named thread pools.
package com.adventnet.taskengine;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A template (TaskEngine_Task.TASK_NAME) is bound to its task class by TaskEngine_Task.CLASS_NAME; a
 * template without a class is recorded and never runs. A Task_Input row (TASK_ID, SCHEDULE_ID,
 * POOL_NAME, ADMIN_STATUS 3 enabled / 4 suspended) is due at SCHEDULE_TIME (at once when empty); after a run its next time
 * comes from the schedule's Periodic row (START_DATE, then every TIME_PERIOD UNIT_OF_TIME), and an input
 * whose schedule has no period is removed. The poll runs every scheduler.poll.seconds.
 */
public class Scheduler {

    private static Logger logger = Logger.getLogger(Scheduler.class.getName());
    private static Scheduler instance;
    private final Map<String, ExecutorService> pools = new ConcurrentHashMap<>();
    private final Set<Task> running = ConcurrentHashMap.newKeySet();
    private ScheduledExecutorService timer;

    public static synchronized Scheduler getInstance() {
        if (instance == null) {
            instance = new Scheduler();
        }
        return instance;
    }

    /** Starts the poll for due tasks. */
    public synchronized void start(long pollSeconds) {
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(daemon("Scheduler"));
            timer.scheduleWithFixedDelay(this::runDueTasks, pollSeconds, pollSeconds, TimeUnit.SECONDS);
        }
    }

    /** Stops the poll and the pools, asking running tasks to stop. */
    public synchronized void shutdown() {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
        for (Task task : running) {
            try {
                task.stopTask();
            } catch (Exception e) {
                logger.log(Level.FINE, "Task did not stop", e);
            }
        }
        pools.values().forEach(ExecutorService::shutdownNow);
        pools.clear();
    }

    /**
     * Attaches the first Task_Input row of the data object to the schedule and template, and writes it
     * with its Scheduled_Task row (the transaction time in seconds, -1 for none). The two int arguments
     * before it are not interpreted here. Returns the data object with the ids set.
     */
    public DataObject scheduleTask(String scheduleName, String templateName, DataObject taskInput, int mode, int retryTime,
            int transactionTime, String poolName) throws Exception {
        Long scheduleId = (Long) queryValue("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?", scheduleName);
        if (scheduleId == null) {
            throw new IllegalArgumentException("No schedule named " + scheduleName);
        }
        Long taskId = (Long) queryValue("SELECT TASK_ID FROM TaskEngine_Task WHERE TASK_NAME = ?", templateName);
        if (taskId == null) {
            Row task = new Row("TaskEngine_Task");
            task.set("TASK_NAME", templateName);
            DataObject taskDO = DataAccess.constructDataObject();
            taskDO.addRow(task);
            DataAccess.add(taskDO);
            taskId = (Long) task.get("TASK_ID");
        }
        Row input = taskInput.getFirstRow("Task_Input");
        input.set("TASK_ID", taskId);
        input.set("SCHEDULE_ID", scheduleId);
        input.set("POOL_NAME", poolName);
        if (input.get("ADMIN_STATUS") == null) {
            input.set("ADMIN_STATUS", 3);
        }
        if (input.get("SCHEDULE_TIME") == null) {
            Long next = nextTime(scheduleId, System.currentTimeMillis());
            input.set("SCHEDULE_TIME", new Timestamp(next == null ? System.currentTimeMillis() : next));
        }
        if (queryValue("SELECT TASK_ID FROM Scheduled_Task WHERE SCHEDULE_ID = ? AND TASK_ID = ?", scheduleId, taskId) == null) {
            Row scheduled = new Row("Scheduled_Task");
            scheduled.set("SCHEDULE_ID", scheduleId);
            scheduled.set("TASK_ID", taskId);
            scheduled.set("TRANSACTION_TIME", transactionTime);
            taskInput.addRow(scheduled);
        }
        DataAccess.add(taskInput);
        logger.log(Level.INFO, "Scheduled {0} on {1} in pool {2}", new Object[] {templateName, scheduleName, poolName});
        return taskInput;
    }

    /** Runs the task class once, after the delay in seconds, on the Asynchronous pool; a null class does nothing. */
    public void executeAsynchronously(String className, long delaySeconds, Object taskInput, Object poolName, int transactionTime,
            Object properties) {
        if (className == null) {
            logger.log(Level.INFO, "No task class to run asynchronously");
            return;
        }
        Executors.newSingleThreadScheduledExecutor(daemon("Asynchronous")).schedule(() -> run(className, className, null), delaySeconds,
                TimeUnit.SECONDS);
    }

    /** Sets the admin status (3 enabled, 4 suspended) of the schedule's task inputs of the task. */
    public void setScheduledTaskAdminStatus(Long scheduleId, Long taskId, int status) throws SQLException {
        execute("UPDATE Task_Input SET ADMIN_STATUS = ? WHERE SCHEDULE_ID = ? AND TASK_ID = ?", status, scheduleId, taskId);
    }

    /** Hands each due, enabled input of a bound template to its pool, after moving it to its next time. */
    void runDueTasks() {
        try {
            List<Object[]> due = new ArrayList<>();
            try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(
                    "SELECT i.INSTANCE_ID, i.SCHEDULE_ID, i.POOL_NAME, t.TASK_NAME, t.CLASS_NAME FROM Task_Input i"
                    + " JOIN TaskEngine_Task t ON t.TASK_ID = i.TASK_ID WHERE i.ADMIN_STATUS = 3 AND t.CLASS_NAME IS NOT NULL"
                    + " AND (i.SCHEDULE_TIME IS NULL OR i.SCHEDULE_TIME <= ?)")) {
                ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        due.add(new Object[] {rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getString(4), rs.getString(5)});
                    }
                }
            }
            for (Object[] input : due) {
                Row inputRow = DataAccess.get("Task_Input", new com.adventnet.ds.query.Criteria(
                        com.adventnet.ds.query.Column.getColumn("Task_Input", "INSTANCE_ID"), input[0], 0)).getFirstRow("Task_Input");
                Long next = nextTime((Long) input[1], System.currentTimeMillis());
                if (next == null) {
                    execute("DELETE FROM Task_Input WHERE INSTANCE_ID = ?", input[0]);
                } else {
                    execute("UPDATE Task_Input SET SCHEDULE_TIME = ? WHERE INSTANCE_ID = ?", new Timestamp(next), input[0]);
                }
                String pool = input[2] == null ? "Helpdesk" : (String) input[2];
                pools.computeIfAbsent(pool, name -> Executors.newFixedThreadPool(2, daemon(name)))
                        .submit(() -> run((String) input[4], (String) input[3], inputRow));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Scheduler poll failed", e);
        }
    }

    private void run(String className, String taskName, Row taskInput) {
        Task task = null;
        try {
            task = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
            running.add(task);
            Timestamp started = new Timestamp(System.currentTimeMillis());
            task.executeTask(new TaskContext(taskName, taskInput));
            execute("UPDATE Task_Input SET EXECUTION_START_TIME = ? WHERE INSTANCE_ID = ?", started, taskInput.get("INSTANCE_ID"));
            logger.log(Level.INFO, "Task {0} done", taskName);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Task " + taskName + " (" + className + ") failed", e);
        } finally {
            if (task != null) {
                running.remove(task);
            }
        }
    }

    /** The first time after now of the schedule's period, or null when it has no Periodic row with a period. */
    private Long nextTime(Long scheduleId, long now) throws SQLException {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(
                "SELECT START_DATE, TIME_PERIOD, UNIT_OF_TIME FROM Periodic WHERE SCHEDULE_ID = ?")) {
            ps.setLong(1, scheduleId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next() || rs.getLong(2) <= 0) {
                    return null;
                }
                Timestamp start = rs.getTimestamp(1);
                long period = TimeUnit.valueOf(rs.getString(3).toUpperCase()).toMillis(rs.getLong(2));
                long time = start == null ? now : start.getTime();
                return time > now ? time : time + ((now - time) / period + 1) * period;
            }
        }
    }

    private static Object queryValue(String sql, Object... params) throws SQLException {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            RelationalAPI.setParameters(ps, List.of(params));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    private static void execute(String sql, Object... params) throws SQLException {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            RelationalAPI.setParameters(ps, List.of(params));
            ps.executeUpdate();
        }
        DataAccess.tableModified("Task_Input");
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}

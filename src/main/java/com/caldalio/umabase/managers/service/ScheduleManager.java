/*
 * Keeps a static registry of ScheduleTask timers keyed by id, all run on one daemon
 * java.util.Timer. It also stores each task's runnable class, launch times, period, last result
 * and params in a private preferences file, so the tasks can be rebuilt on restart. preinit must
 * come before init, which reads the stored id list and reschedules each task without writing it
 * back. addTask and addOrUpdateTask schedule and persist, remove cancels and can delete the stored
 * copy, and close cancels all tasks while keeping them stored. Listeners are called through
 * _fireTaskStart and _fireTaskEnd, which also set the running flag.
 */
package com.caldalio.umabase.managers.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.caldalio.umabase.services.ControllerService;
import com.caldalio.umabase.tasks.ScheduleTask;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;

public class ScheduleManager {

    private static ControllerService service;
    private static Timer timer;
    private static HashMap<String, ScheduleTask> tasks;
    private static LinkedList<ScheduleListener> listeners;
    private static boolean running;

    static {
        timer = new Timer("ScheduleManager Timer", true);
        tasks = new HashMap<String, ScheduleTask>(2);
        persistentIds = new ArrayList<String>(0);
        listeners = new LinkedList<ScheduleListener>();
    }

    private static final String PREFS_SCHEDULE = "schedule";
    /**
     * Opened lazily by _ensurePrefs. init reads it without that check, so preinit, or another
     * method that calls _ensurePrefs, must run first.
     */
    private static volatile SharedPreferences prefs;
    /**
     * Ids of persisted tasks in insertion order; whenever it changes, it is saved as one encoded
     * array under KEY_TASK_IDS.
     */
    private static List<String> persistentIds;

    private static final String KEY_TASK_IDS = "taskIds";

    /**
     * Each per-task key is the task id followed by one of these suffixes; for example, id sync
     * gives sync.nextExec.
     */
    private static final String KEYSUFIX_TASK_RUNNABLE = ".runnable";
    private static final String KEYSUFIX_TASK_LASTLAUNCH = ".lastExec";
    private static final String KEYSUFIX_TASK_NEXTLAUNCH = ".nextExec";
    private static final String KEYSUFIX_TASK_PERIODMS = ".periodMS";
    private static final String KEYSUFIX_TASK_LASTRESULT = ".lastResult";
    private static final String KEYSUFIX_TASK_PARAMS = ".params";

    public static void preinit(ControllerService service) {
        ScheduleManager.service = service;
        _ensurePrefs(service);
    }

    private static void _ensurePrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREFS_SCHEDULE, Context.MODE_PRIVATE);
        }
    }

    /**
     * Recreates every stored task. A task whose rebuild fails is only logged in
     * _persistenceLoadTask, and its id stays in persistentIds.
     */
    public static void init(Context context) {

        String taskIds = prefs.getString(KEY_TASK_IDS, null);

        if (taskIds != null && taskIds.length() > 0) {
            String[] taskIdsArray = StringUtils.decodeArray(taskIds);
            if (taskIdsArray.length > 0) {
                persistentIds = new ArrayList<String>(Arrays.asList(taskIdsArray));
                for (String id : persistentIds) {
                    _persistenceLoadTask(id, context);
                }
            }
        }

    }

    public static ControllerService getService() {
       return service;
    }


    /**
     * Throws IllegalArgumentException for a null id. Any task with the same id is cancelled and
     * its stored keys deleted before the new one is saved and scheduled.
     */
    public static void addTask(ScheduleTask task, Context context) {
        if (task.getId() == null) {
            throw new IllegalArgumentException("A ScheduleTask must have a non empty id");
        }
        _ensurePrefs(context);
        ScheduleManager.remove(task.getId(), true, context);
        _addNewTask(task, true, context);
    }


    /**
     * For a known id, the registered instance is replaced by a copy of it carrying the new next
     * launch and period, and that copy is returned. Otherwise the argument itself is added.
     */
    public static ScheduleTask addOrUpdateTask(ScheduleTask task, Context context) {

        String id = task.getId();
        ScheduleTask placedTask;

        if (id == null) {
            throw new IllegalArgumentException("A ScheduleTask must have a non empty id");
        }
        _ensurePrefs(context);

        if (tasks.containsKey(id)) {
            placedTask = _updateTask(task, true, context);
        } else {
            placedTask = _addNewTask(task, true, context);
        }


        return placedTask;
    }


    /**
     * A TimerTask cannot be scheduled again once it has been scheduled or cancelled, so a new
     * ScheduleTask is built from the current one. It keeps the id, runnable class, last launch,
     * last result and params, and takes only the next launch and period from the argument. The old
     * task is cancelled and purged before the new one replaces it in the map.
     */
    private static ScheduleTask _updateTask(ScheduleTask task, boolean persist, Context context) {

        ScheduleTask currentTask = tasks.get(task.getId());
        ScheduleTask newTask;
        try {
            newTask = new ScheduleTask(currentTask.getId(), currentTask.getRunnableClass(),
                    currentTask.getLastLaunch(), task.getNextLaunch(), task.getLaunchEachMS(),
                    currentTask.getLastResult(), context);
        } catch (Exception e) {
            // Construction failures, such as those the loader catches separately, are rethrown as
            // an unchecked exception.
            throw new IllegalStateException("Error recreating task [" + task.getId() + "]", e);
        }
        if (currentTask.getParams() != null) {
            newTask.setParams(currentTask.getParams());
        }
        currentTask.cancel();
        timer.purge();
        tasks.put(newTask.getId(), newTask);
        _scheduleTask(newTask);

        if (persist) {
            _persistenceSaveTask(newTask, context);
        }

        return newTask;
    }


    /**
     * A positive period repeats the task with fixed delay after the first run; zero or less
     * schedules a single run. A nextLaunch already in the past runs as soon as the timer can.
     */
    private static void _scheduleTask(ScheduleTask task) {

        if (task.getLaunchEachMS() > 0) {
            timer.schedule(task, new Date(task.getNextLaunch()), task.getLaunchEachMS());
        } else {
            timer.schedule(task, new Date(task.getNextLaunch()));
        }
    }


    /**
     * Persists first, then registers and schedules; with persist false, as init uses it, the
     * stored copy is left unchanged.
     */
    private static ScheduleTask _addNewTask(ScheduleTask task, boolean persist, Context context) {

        if (persist) {
            _persistenceSaveTask(task, context);
        }
        tasks.put(task.getId(), task);

        _scheduleTask(task);

        return task;
    }

    /**
     * Unknown ids are ignored. purge() drops cancelled entries from the timer queue. With persist
     * false the stored copy remains, which close relies on so that init can restore the tasks
     * later.
     */
    public static void remove(String taskId, boolean persist, Context context) {
        _ensurePrefs(context);
        ScheduleTask task = tasks.get(taskId);
        if (task != null) {
            task.cancel();
            timer.purge();
            if (persist) {
                _persistenceDeleteTask(task);
            }
            tasks.remove(taskId);
        }

    }


    /**
     * Absent numbers default to 0 and absent strings to null.
     */
    private static void _persistenceLoadTask(String id, Context context) {

        String runnable;
        long lastLaunch, nextLaunch, periodMS;
        String lastResult;
        String encodedParams;
        String[] params;
        ScheduleTask task;

        runnable = prefs.getString(id + KEYSUFIX_TASK_RUNNABLE, null);

        lastLaunch = prefs.getLong(id + KEYSUFIX_TASK_LASTLAUNCH, 0);
        nextLaunch = prefs.getLong(id + KEYSUFIX_TASK_NEXTLAUNCH, 0);
        periodMS = prefs.getLong(id + KEYSUFIX_TASK_PERIODMS, 0);
        lastResult = prefs.getString(id + KEYSUFIX_TASK_LASTRESULT, null);
        encodedParams = prefs.getString(id + KEYSUFIX_TASK_PARAMS, null);


        try {

            // If task was missed, wait 10s
            if (nextLaunch <= System.currentTimeMillis()) {
                // Example: a stored nextLaunch of now minus 5000 ms becomes now plus 10000 ms, so
                // a missed task runs about ten seconds after init instead of at once.
                nextLaunch = System.currentTimeMillis() + 10000;
            }

            task = new ScheduleTask(id, runnable, lastLaunch, nextLaunch, periodMS, lastResult, context);
            if (encodedParams != null) {
                params = StringUtils.decodeArray(encodedParams);
                task.setParams(params);
            }
            // persist false: the moved nextLaunch is not written back until the task is saved
            // again.
            _addNewTask(task, false, context);

        } catch (ClassNotFoundException e) {
            Debug.e("Error creating task [" + id + "]: runnable class not found", e);
        } catch (IllegalAccessException e) {
            Debug.e("Error creating task [" + id + "]: illegal access", e);
        } catch (InstantiationException e) {
            Debug.e("Error creating task [" + id + "]: runnable class instantation error", e);
        } catch (Exception e) {
            Debug.e("Error creating task [" + id + "]: ", e);
        }

    }


    /**
     * Adds the id to persistentIds only once and writes all fields in one commit. Params are
     * written only when non-null; otherwise any params key stored earlier is left in place.
     */
    public static void _persistenceSaveTask(ScheduleTask task, Context context) {

        _ensurePrefs(context);

        String id = task.getId();

        if (! persistentIds.contains(id)) {
            persistentIds.add(id);
            _savePersistentIds();
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(id + KEYSUFIX_TASK_RUNNABLE, task.getRunnableClass())
             .putLong(id + KEYSUFIX_TASK_LASTLAUNCH, task.getLastLaunch())
             .putLong(id + KEYSUFIX_TASK_NEXTLAUNCH, task.getNextLaunch())
             .putLong(id + KEYSUFIX_TASK_PERIODMS, task.getLaunchEachMS())
             .putString(id + KEYSUFIX_TASK_LASTRESULT, task.getLastResult());



        if (task.getParams() != null) {
            String encodedParams = StringUtils.encodeArray(task.getParams());
            editor.putString(id + KEYSUFIX_TASK_PARAMS, encodedParams);
        }

        editor.commit();
    }


    /**
     * Removes the id from the list and deletes all six per-task keys, params included.
     */
    private static void _persistenceDeleteTask(ScheduleTask task) {

        String id = task.getId();

        if (persistentIds.contains(id)) {
            persistentIds.remove(id);
            _savePersistentIds();
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(id + KEYSUFIX_TASK_RUNNABLE)
                .remove(id + KEYSUFIX_TASK_LASTLAUNCH)
                .remove(id + KEYSUFIX_TASK_NEXTLAUNCH)
                .remove(id + KEYSUFIX_TASK_PERIODMS)
                .remove(id + KEYSUFIX_TASK_LASTRESULT)
                .remove(id + KEYSUFIX_TASK_PARAMS)
                .commit();
    }

    /**
     * Logs instead of writing when prefs was never opened.
     */
    private static void _savePersistentIds() {
        if (prefs != null) {
            String[] ids = persistentIds.toArray(new String[persistentIds.size()]);
            prefs.edit().putString(KEY_TASK_IDS, StringUtils.encodeArray(ids)).commit();
        } else {
            Debug.e("Task ids not saved (prefs not init)!!");
        }

    }



    /**
     * Cancels every task without deleting its stored copy. It loops over a copy of the key set
     * because remove changes the map during the loop.
     */
    public static void close(Context context) {

        _ensurePrefs(context);

        Set<String> taskIds = new HashSet<>(tasks.keySet());
        for (String id : taskIds) {
            remove(id, false, context);
        }

    }

    public static ScheduleTask getTask(String id) {

        return tasks.get(id);
    }


    /**
     * The listener methods all synchronize on the class, so adding or removing a listener cannot
     * interleave with a fire loop.
     */
    public static synchronized void addTaskListener(ScheduleListener listener) {
        listeners.add(listener);
    }
    public static synchronized void removeTaskListener(ScheduleListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sets the running flag, then calls taskStarted on each listener in registration order;
     * _fireTaskEnd clears the flag only after its listeners return.
     */
    public static synchronized void _fireTaskStart(ScheduleTask task) {
        running = true;
        for (ScheduleListener listener : listeners) {
            listener.taskStarted(task);
        }
    }

    public static synchronized void _fireTaskEnd(ScheduleTask task) {

        for (ScheduleListener listener : listeners) {
            listener.taskEnded(task);
        }
        running = false;
    }

    /**
     * Reads the flag without locking; it reflects the most recent start or end that was fired.
     */
    public static boolean isAnyTaskRunning() {
        return running;
    }

}

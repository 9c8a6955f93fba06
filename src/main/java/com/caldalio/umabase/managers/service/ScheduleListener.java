/*
 * Callbacks that ScheduleManager's _fireTaskStart and _fireTaskEnd send to each registered
 * listener.
 */
package com.caldalio.umabase.managers.service;

import com.caldalio.umabase.tasks.ScheduleTask;

public interface ScheduleListener {

    public void taskStarted(ScheduleTask task);
    public void taskEnded(ScheduleTask task);
}

/*
 * Completion whose run opens the database of the schedule task's helper, on whatever thread runs
 * it.
 */
package com.apptimize;

/**
 * Opens the database in the background; the last step of its lazy initialization.
 */
class OpenDatabaseTask extends Completion {
    final ScheduleRunTask scheduleRunTask;

    OpenDatabaseTask(ScheduleRunTask scheduleRunTask) {
        this.scheduleRunTask = scheduleRunTask;
    }

    @Override
    public void run() {
        scheduleRunTask.databaseHelper.openDatabase();
    }
}

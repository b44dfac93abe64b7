package com.apptimize;

/**
 * Opens the database in the background; the last step of its lazy initialization.
 */
class Task extends Completion {
    final ScheduleRunTask scheduleRunTask;

    Task(ScheduleRunTask scheduleRunTask) {
        this.scheduleRunTask = scheduleRunTask;
    }

    @Override
    public void run() {
        scheduleRunTask.databaseHelper.openDatabase();
    }
}

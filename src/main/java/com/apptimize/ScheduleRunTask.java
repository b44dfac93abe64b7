/*
 * Posts an OpenDatabaseTask, which receives this task, onto the database helper's executor so the
 * database work runs there.
 */
package com.apptimize;

class ScheduleRunTask extends Completion
{
    final DatabaseHelper databaseHelper;
    
    ScheduleRunTask(DatabaseHelper databaseHelper)
    {
        this.databaseHelper = databaseHelper;
    }

    @Override
    public void run()
    {
        TaskRunner.post(databaseHelper.executor, new OpenDatabaseTask(this));
    }
}

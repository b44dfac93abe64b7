/*
 * A completion whose run only asks its worker to flush.
 */
package com.apptimize;

class WorkerFlushTask extends Completion
{
    final Worker worker;

    WorkerFlushTask(Worker worker)
    {
        this.worker = worker;
    }

    @Override
    public void run()
    {
        worker.flush();
    }
}

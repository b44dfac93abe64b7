package com.apptimize;

class FlushTask2 extends Completion
{
    final Worker worker;

    FlushTask2(Worker worker)
    {
        this.worker = worker;
    }

    @Override
    public void run()
    {
        worker.flush();
    }
}

/*
 * Reports one test run to a single OnTestRunListener, passing the test info and mapping the
 * firstRun flag onto IsFirstTestRun.YES or NO.
 */
package com.apptimize;

class NotifyTestRunTask extends Completion
{
    final ActivityEventBus bus;
    final Apptimize.OnTestRunListener listener;
    final ApptimizeTestInfo testInfo;
    final boolean firstRun;
    
    NotifyTestRunTask(ActivityEventBus bus, Apptimize.OnTestRunListener listener, ApptimizeTestInfo testInfo, boolean firstRun)
    {
        this.bus = bus;
        this.listener = listener;
        this.testInfo = testInfo;
        this.firstRun = firstRun;
    }
    
    @Override
    public void run()
    {
        // The listener is called on whatever thread executes this task.
        listener.onTestRun(testInfo, firstRun ? Apptimize.IsFirstTestRun.YES : Apptimize.IsFirstTestRun.NO);
    }

}

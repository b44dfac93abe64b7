/*
 * Calls onEnabled on the session coordinator's delegate, but only when the client config reports
 * an enabled state and a delegate is set.
 */
package com.apptimize;

class NotifyIfEnabledTask extends Completion
{
    final ClientConfig env;
    final SessionCoordinator sessionCoordinator;
    
    NotifyIfEnabledTask(SessionCoordinator sessionCoordinator, ClientConfig env)
    {
        this.sessionCoordinator = sessionCoordinator;
        this.env = env;
    }
    
    @Override
    public void run()
    {
        // A disabled state ends the task before the delegate is looked at.
        if (!env.getState().isEnabled()) return;
        if (sessionCoordinator.delegate != null)
            sessionCoordinator.delegate.onEnabled();
    }

}

/*
 * Defers sending one Android Message through a ServiceClient, so the send happens on whichever
 * thread runs this task.
 */
package com.apptimize;

import android.os.Message;

class HandleMessageTask extends Completion
{
    final ServiceClient serviceClient;
    final Message msg;

    HandleMessageTask(ServiceClient serviceClient, Message msg)
    {
        this.serviceClient = serviceClient;
        this.msg = msg;
    }

    @Override
    public void run()
    {
        serviceClient.sendMessage(msg);
    }
    
}

/*
 * Turns the holder's owner on by calling setEnabled(true) when the task runs.
 */
package com.apptimize;

class EnableTask extends Completion
{
    final ConfigHolder holder;

    EnableTask(ConfigHolder holder)
    {
        this.holder = holder;
    }

    @Override
    public void run()
    {
        holder.owner.setEnabled(true);
    }
}

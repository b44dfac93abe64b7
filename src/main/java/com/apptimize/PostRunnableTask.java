/*
 * Posts work onto SerialExecutor's shared executor under a fixed task name. It wraps itself in a
 * RunnableDelegateTask, which receives this task and so has access to its executor and runnable
 * fields.
 */
package com.apptimize;

class PostRunnableTask extends Completion
{
    final SerialExecutor executor;
    final Completion runnable;

    /**
     * Name passed along with the posted task, computed once when the class loads.
     */
    private static final String taskName;

    // Decodes the obfuscated task name.
    static
    {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0: mask = 39; break;
                case 1: mask = 77; break;
                case 2: mask = 22; break;
                case 3: mask = 48; break;
                default: mask = 44; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        taskName = new String(chars).intern();
    }
    
    PostRunnableTask(SerialExecutor executor, Completion runnable)
    {
        this.executor = executor;
        this.runnable = runnable;
    }
    
    @Override
    public void run() {
        // Posts to the static SerialExecutor.executor, not to this instance's executor field.
        TaskRunner.postNamed(SerialExecutor.executor, new RunnableDelegateTask(this), taskName);
    }
}

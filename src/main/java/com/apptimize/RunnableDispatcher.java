package com.apptimize;

public class RunnableDispatcher implements Preprocessor {
    @Override
    public void runTask(Variant2 variant, Completion completion) {
        completion.run();
    }

    @Override
    public void runTaskAsync(Variant2 variant, Completion completion) {
        completion.run();
    }
}

package com.apptimize;

public class RunnableDispatcher implements Preprocessor {
    @Override
    public void process(Variant2 variant, Completion completion) {
        completion.run();
    }

    @Override
    public void postProcess(Variant2 variant, Completion completion) {
        completion.run();
    }
}

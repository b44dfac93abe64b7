package com.apptimize;

class ReverseBrDispatch extends BrVisitor {
    final PipelineBuilder builder;

    private ReverseBrDispatch(PipelineBuilder builder) {
        this.builder = builder;
    }


    @Override
    public void handle(Event evt) {
        boolean runActions = StackTracker.ALWAYS_RUN_ACTIONS;
        for (StackTracker step : builder.steps) {
            step.pop(evt);
            if (runActions)
                break;
        }
    }
}

package com.apptimize;

class ReverseBrDispatch extends BrVisitor {
    final PipelineBuilder builder;

    ReverseBrDispatch(PipelineBuilder builder) {
        this.builder = builder;
    }


    @Override
    public void handle(Event evt) {
        boolean runActions = StackTracker.enabled;
        for (StackTracker step : builder.steps) {
            step.pop(evt);
            if (runActions)
                break;
        }
    }
}

package com.apptimize;

class BrDispatch extends BrVisitor {
    final PipelineBuilder builder;

    BrDispatch(PipelineBuilder builder) {
        this.builder = builder;
    }


    @Override
    public void handle(Event evt) {
        boolean runActions = StackTracker.enabled;
        for (StackTracker step : builder.steps) {
            step.push(evt);
            if (runActions)
                break;
        }
    }
}

/*
 * Event visitor that pushes each event onto the builder's stack trackers in list order; the
 * counterpart of PopDispatch.
 */
package com.apptimize;

class PushDispatch extends EventVisitor {
    final PipelineBuilder builder;

    PushDispatch(PipelineBuilder builder) {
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

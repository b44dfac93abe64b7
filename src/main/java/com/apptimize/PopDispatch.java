/*
 * Event visitor that pops each event off the builder's stack trackers, in the order of their list.
 */
package com.apptimize;

class PopDispatch extends EventVisitor {
    final PipelineBuilder builder;

    PopDispatch(PipelineBuilder builder) {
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

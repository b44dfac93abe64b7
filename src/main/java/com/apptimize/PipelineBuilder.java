/*
 * Builder pairing that keeps a list of appended steps between a fixed head and tail. The head
 * pairs a push dispatch with the seed visitor. The tail pairs a forward dispatch with a pop
 * dispatch, and all three dispatches are tied back to this builder.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class PipelineBuilder extends Pairing {


    /*
    * Constructor for the builder.
    *
    * */
    public PipelineBuilder(ElementVisitor seedValue) {
        super(null, null);
        boolean capturing =  StackTracker.enabled;
        head = new Pairing(new PushDispatch(this), seedValue);
        tail = new Pairing(new ForwardDispatch(this), new PopDispatch(this));


        if (Completion.flag) {
            StackTracker.enabled = !capturing;
        }
    }

    /*
    * Appends a step and returns this builder for chaining.
    *
    * */
    public PipelineBuilder add(StackTracker<?, ?> segment) {
        steps.add(segment);
        return this;
    }

    List<StackTracker<?, ?>> steps = new ArrayList<>();
}

/*
 * Reports an experiment run to one listener, passing the experiment and variant names read from
 * the stored variant at run time, plus the first-run flag given at construction.
 */
package com.apptimize;

class ExperimentRunNotifyTask extends Completion {

    final ActivityEventBus activityEventBus;
    final Apptimize.OnExperimentRunListener listener;
    final ABVariant abVariant;
    final boolean firstRun;

    ExperimentRunNotifyTask(ActivityEventBus activityEventBus, Apptimize.OnExperimentRunListener listener, ABVariant abVariant, boolean firstRun) {
        this.activityEventBus = activityEventBus;
        this.listener = listener;
        this.abVariant = abVariant;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onExperimentRun(abVariant.getExperimentName(), abVariant.getVariantName(), firstRun);
    }
}

package com.apptimize;

final class ConditionalPersistTask extends Completion {

    final ClientConfig env;
    final StatePersister persister;

    ConditionalPersistTask(ClientConfig env, StatePersister persister) {
        this.env = env;
        this.persister = persister;
    }

    @Override
    public void run() {
		if (env.d().g()) {
			persister.d();
		}
    }
}

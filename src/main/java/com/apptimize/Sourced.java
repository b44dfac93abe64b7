package com.apptimize;

import java.util.List;

public interface Sourced {
	List<Rule> getPending();
	List<Rule> getCompleted();
}

package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Where a rule's value comes from; get() is the value last resolved (null after reset()). */
public interface Provider<E> {
	E get();

	void addTo(JSONObject json) throws JSONException;

	/** Whether this provider's values compare as versions. */
	boolean matches(RuleContext context);

	E resolve(RuleContext context);

	void reset();
}

/*
 * Read access to keyed attributes: whether a key exists, its value, whether it is set, and a map
 * view.
 */
package com.apptimize;

import java.util.Map;

public interface AttributeSource {

  boolean hasKey(String key);

  Object getValue(String key);

  boolean isSet(String key);

  Map<String, Object> asMap();
}

/*
 * Fluent base for ParamsEvent builders that record a name and a parameter map; the with calls
 * return the concrete subclass via self, and create hands the builder to the ParamsEvent
 * constructor.
 */
package com.apptimize;

import java.util.Map;

public abstract class ParamsBuilder<T extends ParamsBuilder<T>> extends BuilderBase<T, ParamsEvent> {
  private String name;
  private Map<String, Object> params;

  public ParamsBuilder(EventKind owner) {
    super(owner);
  }

  public T withName(String name) {
    this.name = name;
    return self();
  }

  /**
   * The map reference is stored as given, so later changes by the caller show through paramsOf.
   */
  public T withParams(Map<String, Object> params) {
    this.params = params;
    return self();
  }

  @Override
  public ParamsEvent create() {
    return new ParamsEvent(this);
  }

  static String nameOf(ParamsBuilder builder) {
    return builder.name;
  }

  static Map paramsOf(ParamsBuilder builder) {
    return builder.params;
  }
}

/*
 * Fluent base for ResultEvent builders that hold a timeout and a TimeRange callback; the with
 * calls return the subclass via self, and create hands the builder to the ResultEvent constructor.
 */
package com.apptimize;

public abstract class ResultBuilder<T extends ResultBuilder<T>> extends BuilderBase<T, ResultEvent> {
  /**
   * The timeout defaults to 0 and the callback to null when their setters are not called.
   */
  private long timeoutMillis;
  private TimeRange callback;

  public ResultBuilder(EventKind owner) {
    super(owner);
  }

  public T withTimeout(long timeout) {
    this.timeoutMillis = timeout;
    return self();
  }

  public T withCallback(TimeRange callback) {
    this.callback = callback;
    return self();
  }

  @Override
  public ResultEvent create() {
    return new ResultEvent(this);
  }

  static long timeoutMillisOf(ResultBuilder builder) {
    return builder.timeoutMillis;
  }

  static TimeRange callbackOf(ResultBuilder builder) {
    return builder.callback;
  }
}

/*
 * Fluent base for builders that produce a MultiEvent and store a retry count, a backoff and a
 * timeout. The self-typed parameter lets each with call return the concrete subclass, and create
 * passes the builder itself to the MultiEvent constructor.
 */
package com.apptimize;

public abstract class MultiBuilder<T extends MultiBuilder<T>> extends BuilderBase<T, MultiEvent> {
  /**
   * All three default to 0 when their setter is not called, and values are stored unchecked,
   * negatives included.
   */
  private long retries;
  private long backoffMillis;
  private long timeoutMillis;

  public MultiBuilder(EventKind owner) {
    super(owner);
  }

  public T withRetries(long retries) {
    this.retries = retries;
    return self();
  }

  public T withBackoff(long backoff) {
    this.backoffMillis = backoff;
    return self();
  }

  public T withTimeout(long timeout) {
    this.timeoutMillis = timeout;
    return self();
  }

  @Override
  public MultiEvent create() {
    return new MultiEvent(this);
  }

  /**
   * Package-private static readers expose the private fields to the rest of the package.
   */
  static long retriesOf(MultiBuilder builder) {
    return builder.retries;
  }

  static long backoffMillisOf(MultiBuilder builder) {
    return builder.backoffMillis;
  }

  static long timeoutMillisOf(MultiBuilder builder) {
    return builder.timeoutMillis;
  }
}

/*
 * Fluent base for TimedEvent builders that hold a delay and an interval; the with calls return the
 * subclass via self, and create hands the builder to the TimedEvent constructor.
 */
package com.apptimize;

public abstract class TimedBuilder<T extends TimedBuilder<T>> extends BuilderBase<T, TimedEvent> {
  /**
   * Both default to 0 when unset and are stored unchecked, so a negative value passes through as
   * given.
   */
  private long delayMillis;
  private long intervalMillis;

  public TimedBuilder(EventKind owner) {
    super(owner);
  }

  public T withDelay(long delay) {
    this.delayMillis = delay;
    return self();
  }

  public T withInterval(long interval) {
    this.intervalMillis = interval;
    return self();
  }

  @Override
  public TimedEvent create() {
    return new TimedEvent(this);
  }

  static long delayMillisOf(TimedBuilder builder) {
    return builder.delayMillis;
  }

  static long intervalMillisOf(TimedBuilder builder) {
    return builder.intervalMillis;
  }
}

/*
 * Concrete ParamsBuilder whose self() returns this, which closes the generic builder chain.
 */
package com.apptimize;

class ParamsEventBuilder extends ParamsBuilder<ParamsEventBuilder> {
  protected ParamsEventBuilder(EventKind owner) {
    super(owner);
  }

  @Override
  protected ParamsEventBuilder self() {
    return this;
  }
}

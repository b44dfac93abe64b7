/*
 * Concrete FilterBuilder whose self returns this, so chained calls keep the ChainedBuilder type.
 */
package com.apptimize;

class ChainedBuilder extends FilterBuilder<ChainedBuilder> {
  protected ChainedBuilder(EventKind owner) {
    super(owner);
  }

  @Override
  protected ChainedBuilder self() {
    return this;
  }
}

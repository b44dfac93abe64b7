package com.apptimize;

class ChainedBuilder extends FilterBuilder<ChainedBuilder> {
  protected ChainedBuilder(Owner owner) {
    super(owner);
  }

  @Override
  protected ChainedBuilder self() {
    return this;
  }
}

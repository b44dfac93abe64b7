package com.apptimize;

class TextBuilder extends ParamsBuilder<TextBuilder> {
  protected TextBuilder(Owner owner) {
    super(owner);
  }

  @Override
  protected TextBuilder self() {
    return this;
  }
}

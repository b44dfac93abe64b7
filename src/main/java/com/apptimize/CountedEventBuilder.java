package com.apptimize;

class CountedEventBuilder extends CountedBuilder<CountedEventBuilder> {
    protected CountedEventBuilder(Owner owner) {
        super(owner);
    }

    @Override
    protected CountedEventBuilder self() {
        return this;
    }
}

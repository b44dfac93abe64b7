package com.apptimize;

public interface Parser<T> {
    public T parse(String serialized);
}

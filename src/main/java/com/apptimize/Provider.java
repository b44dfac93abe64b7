package com.apptimize;

public interface Provider<E> {
	E get();
}

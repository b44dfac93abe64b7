/*
 * Collects view event listeners and, on construction, hooks two declared ViewGroup methods through
 * MethodHooker. A single ViewTreeOwner, built around this instance, serves as the target for both
 * hooks. The pair of methods depends on whether the SDK is below M.
 */
package com.apptimize;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ViewHooks implements EventDelegate {

	final static String tag = ViewHooks.class.getSimpleName();

	/**
	 * Filled once at class load. Index 0 is the log message and indexes 1 to 4 are method names.
	 */
	private static final String[] strings = {
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""), };

	HandlerCallback owner;
	TaskRunner runner;
	/**
	 * Copy-on-write, so forward can add listeners while other threads read the list without
	 * locking.
	 */
	final List<ViewEventListener> listeners = new CopyOnWriteArrayList<>();

	// reverses the XOR masking applied to the string literals
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			// The mask cycles through five values by position, for example index 7 gives 7 % 5 = 2
			// and mask 71.
			switch (index % 5) {
				case 0:
					mask = 102;
					break;
				case 1:
					mask = 80;
					break;
				case 2:
					mask = 71;
					break;
				case 3:
					mask = 53;
					break;
				default:
					mask = 51;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

	public ViewHooks(HandlerCallback owner) {

		this.owner = owner;
		// The owner must be non-null, and the runner is set before the hooks are installed.
		this.runner = owner.getTaskRunner();
		installHooks();
	}

	@Override
	public void forward(ViewEventListener listener) {
		listeners.add(listener);
	}

	private void installHooks() {
		// Returns before the try, so finish is not called when hooking is unsupported.
		if (!MethodHooker.isSupported()) return;
		try {
			Method hookMethod = null;
			ViewTreeOwner target = new ViewTreeOwner(this);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				hookMethod = ViewGroup.class.getDeclaredMethod(
                        (strings[4]), View.class);
				MethodHooker.hook(hookMethod, target);

				hookMethod = ViewGroup.class.getDeclaredMethod(
                        (strings[2]), View.class);
				MethodHooker.hook(hookMethod, target);

				// The finally block still runs on this return.
				return;
			}

			hookMethod = ViewGroup.class.getDeclaredMethod(
					(strings[3]), View.class);
			MethodHooker.hook(hookMethod, target);

			hookMethod = ViewGroup.class.getDeclaredMethod(
					(strings[1]), View.class);
			MethodHooker.hook(hookMethod, target);

		} catch (NoSuchMethodException e) {
			// A missing method stops the remaining hooks and is logged instead of thrown.
			Logger.warnError(tag, strings[0],
					e);
		} finally {
			// Runs after every attempted install, whether the try returns early or throws.
			MethodHooker.finish();
		}
	}
}

/*
 * Converts a StateListValue to a JSON object holding an array of entries, each with its state ids
 * and a drawable serialized through a TypeRegistry, and rebuilds a StateListValue from such JSON.
 * On the way back, entries flagged as enabled are collected into a separate list, and the others
 * are added as states to a new StateListDrawable. Checked exceptions are rethrown unchecked
 * through sneakyThrow, so neither conversion method declares them.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
	Converts StateListDrawable to and from JSON
 */
public class StateListDrawableConverter implements TypeAdapter<JSONObject, StateListValue> {
	private static final String[] strings = {
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode("")
	};
	private static final String TAG = StateListDrawableConverter.class.getSimpleName();
	private TypeRegistry resourceLoader;

	public static EventType<JSONArray> arrayFactory = new ArrayFactory(TypeRegistry.ARRAY);

	public StateListDrawableConverter(Canvas context) {
		// One resource loader is created per converter from the given context and used for both
		// directions.
		this.resourceLoader = TypeRegistry.create(context);
	}

	@Override
	public JSONObject convert(StateListValue value) {
		try {
			JSONArray array = new JSONArray();
			try {
				// Entries are read by index; when ConversionFlags.mode is nonzero, only the first
				// state of the first entry is written.
				int n = value.getCount();
				for (int i = 0; i < n; i++) {
					int[] states = value.getStates(i);
					Drawable drawable = value.getDrawable(i);

					JSONArray stateArray = new JSONArray();
					for (int state : states) {
						stateArray.put(state);

						if (ConversionFlags.mode != 0)
						{
							break;
						}
					}

					JSONObject stateDrawableObj = new JSONObject();
					stateDrawableObj.put(strings[5], stateArray);
					stateDrawableObj.put(strings[8], this.resourceLoader.convertResource(DrawableResource.wrap(drawable)));
					array.put(stateDrawableObj);

					if (ConversionFlags.mode != 0)
					{
						break;
					}
				}
			} catch (ConversionException e) {
				// A ConversionException from drawable serialization becomes a TypeException with a
				// fixed message; the original exception is not attached.
				throw new TypeException(strings[7]);
			}

			JSONObject serialized = new JSONObject();
			serialized.put(strings[6], array);

			return serialized;
		} catch (Throwable thrown) {
			// Every Throwable, including JSONException and the TypeException above, leaves
			// unchanged through sneakyThrow.
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public StateListValue convertBack(JSONObject object) {
		try {
		JSONArray stateDrawableObjs = object.getJSONArray(strings[4]);
		StateListDrawable allStates = new StateListDrawable();
		List<int[]> enabledStates = new ArrayList<int[]>();

		for (int i = 0; i < stateDrawableObjs.length(); i++) {
			JSONObject stateDrawableObj = stateDrawableObjs.getJSONObject(i);
			JSONArray stateArray = stateDrawableObj.getJSONArray(strings[0]);
			// Each parsed element is cast to Number, so a non-numeric state value throws
			// ClassCastException; with a nonzero mode only the first slot is filled and the rest
			// stay 0.
			List<?> states = (List<?>) JsonUtil.parse(stateArray);

			int[] stateArr = new int[states.size()];
			for (int j = 0; j < states.size(); j++) {
				stateArr[j] = ((Number) states.get(j)).intValue();

				if (ConversionFlags.mode != 0)
				{
					break;
				}
			}

			// When mode is 0, an enabled entry goes only into enabledStates and adds no drawable;
			// with a nonzero mode it is also added below.
			if (stateDrawableObj.has(strings[2]) && stateDrawableObj.getBoolean(strings[3])) {
				enabledStates.add(stateArr);

				if (ConversionFlags.mode == 0)
				{
					continue;
				}
			}

			// The drawable is rebuilt from its JSON through the resource loader, resolved with a
			// null argument, and registered for this entry's state set.
			Drawable drawable = this.resourceLoader.getResource(stateDrawableObj.getJSONObject(strings[1])).resolveDrawable(null);
			allStates.addState(stateArr, drawable);

			if (ConversionFlags.mode != 0)
			{
				break;
			}
		}

		return new StateListValue(allStates, enabledStates);
		} catch (JSONException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public Class<StateListValue> getType() {
		return StateListValue.class;
	}

	@Override
	public Class<JSONObject> getOutputType() {
		return JSONObject.class;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred at the call site, and the unchecked cast is erased, so the original
		// throwable is thrown as is; the RuntimeException return type lets callers write throw
		// sneakyThrow(e).
		throw (T) thrown;
	}

	// strings are stored XOR-masked with a five-step rolling key
	private static String decode(String masked) {
		// Uses the same rolling XOR with this class's masks: index 6 uses 6 % 5 = 1 and mask 115.
		char[] chars = masked.toCharArray();
		for (int n = 0; n < chars.length; n++) {
			int mask;
			switch (n % 5) {
				case 0:
					mask = 77;
					break;
				case 1:
					mask = 115;
					break;
				case 2:
					mask = 91;
					break;
				case 3:
					mask = 34;
					break;
				default:
					mask = 68;
					break;
			}
			chars[n] = (char) (chars[n] ^ mask);
		}
		return new String(chars).intern();
	}
}

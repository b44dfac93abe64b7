/*
 * Base for components that become drawables or adapter-converted values. resolveDrawable asks the
 * subclass for a drawable and, if one comes back, passes it through the host's decorate method;
 * toJson likewise delegates to the host. accept looks up a TypeAdapter by the component's name,
 * checks that the adapter's type accepts this object, and converts it, rethrowing any failure
 * unchecked. A two-slot table built in the static block supplies the error message texts.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import org.json.JSONObject;

/**
 * Base class for components that create drawables and are converted through type adapters.
 */
public abstract class ComponentHost {
    /**
     * Receives the decorate and JSON-writing calls. It is set by the constructor and can be
     * replaced by subclasses through setHost, so it must be non-null before resolveDrawable or
     * toJson runs.
     */
    private Host host;
    public static boolean flag;
    /**
     * Slot 1 is the prefix for the missing-adapter message. Slot 0 is the format for the
     * type-mismatch message, which is filled with this component, the adapter and the name.
     */
    private static final String[] strings;

    static {
        // Stores slot 0 on the first pass (next -1, default branch) and slot 1 on the second pass
        // (next 0), then publishes the table.
        String[] decoded = new String[2];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        decode: while (true) {
            int step = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 53;
                                break;
                            case 1:
                                key = 40;
                                break;
                            case 2:
                                key = 38;
                                break;
                            case 3:
                                key = 84;
                                break;
                            default:
                                key = 35;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    state = 1;
                    continue;
                }
                if ((limit = limit) <= pos) {
                    String value = new String(buffer).intern();
                    int end = limit;
                    switch (step) {
                        case 0:
                            target[index] = value;
                            strings = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

    public ComponentHost(Host host) {
        this.host = host;
    }

    protected void setHost(Host host) {
        this.host = host;
    }

    public abstract void applyTo(Canvas canvas);

    /**
     * Creates the drawable for this component.
     *
     * @return The freshly created drawable, or null.
     */
    public abstract Drawable createDrawable(ComponentHost parent);

    /**
     * Creates the drawable and passes it through the host.
     *
     * @return The resulting drawable, or null if none was created.
     */
    public final Drawable resolveDrawable(ComponentHost parent) {
        // A subclass may return null; that returns early, before the host is touched.
        final Drawable drawable = createDrawable(parent);
        if (drawable == null) {
            return null;
        }

        return tint(drawable);
    }

    /**
     * @return the name used to look up the adapter for this component
     */
    public abstract String getName();

    public final Object accept(TypeRegistry basicAdapter) {
        try {
            boolean current = ComponentHost.flag;
            // The name from getName is the registry key, so any two component classes that report
            // the same name share one adapter.
            final TypeAdapter adapter = basicAdapter.get(getName());
            if (adapter == null) {
                throw new ReflectionException(strings[1] + getName());
            }

            // The adapter may be registered for a supertype. isInstance accepts this object when
            // it is that type or a subclass of it; otherwise the call fails here with a message
            // instead of failing later in a cast.
            if (!adapter.getType().isInstance(this)) {
                throw new ReflectionException(
                        String.format(strings[0], this, adapter, getName()));
            }

            final Object result = dispatch(adapter);
            if (Completion.flag) {
                ComponentHost.flag = !current;
            }
            return result;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The type parameter lets the cast and convert share one type, so the wildcard adapter can be
     * called without a raw call. accept has already checked isInstance, so this cast succeeds.
     */
    private <E extends ComponentHost> Object dispatch(TypeAdapter<?, E> adapter) {
        return adapter.convert(adapter.getType().cast(this));
    }

    protected void toJson(JSONObject data) {
        host.writeJson(data);
    }

    private Drawable tint(Drawable source) {
        return host.decorate(source);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased and unchecked, so the original throwable is thrown as it is. The
        // declared RuntimeException return only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}

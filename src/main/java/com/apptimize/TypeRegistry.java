/*
 * Maps component names to JSON adapters for ColorElement and BitmapDrawableElement, and is itself
 * a String-to-URI adapter that records each parsed URI in PendingResults. Each factory sets only
 * one of canvas or results. create(Canvas) gives a registry whose component adapters work through
 * the canvas. create(PendingResults) gives one whose convert records URIs and whose adapterFor
 * wraps that recording for JSON values. convertResource visits a component with this registry, and
 * getResource picks an adapter by which component key the JSON holds.
 */
package com.apptimize;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The type adapters of the drawable components, by component name; a component's JSON is {name: value}.
 * Made over a canvas, it turns components into JSON and back. Made over pending results, it is itself the
 * adapter that notes the image URI a config value names.
 */
class TypeRegistry implements TypeAdapter<URI, String> {
    static final String tag = TypeRegistry.class.getSimpleName();
    static final Object ARRAY = JSONArray.class;
    /**
     * A JSON object is matched to an adapter by containing that adapter's key.
     */
    private final Map<String, TypeAdapter<JSONObject, ? extends ComponentHost>> adapters =
            new HashMap<String, TypeAdapter<JSONObject, ? extends ComponentHost>>();
    private final PendingResults results;

    /**
     * Private: use a create method, which leaves the other argument null. The two adapters below
     * capture the canvas, so they work only in a registry made over one.
     */
    private TypeRegistry(PendingResults results, final Canvas canvas) {
        this.results = results;
        adapters.put(ColorElement.name, new TypeAdapter<JSONObject, ColorElement>() {
            @Override
            public JSONObject convert(ColorElement element) {
                // A colour of 255 becomes a one-key object mapping ColorElement.name to 255.
                return new JSONObject(Collections.singletonMap(ColorElement.name, element.getColor()));
            }

            @Override
            public ColorElement convertBack(JSONObject json) {
                // A missing or non-numeric value reads as 0 through optInt.
                return new ColorElement(canvas, json.optInt(ColorElement.name));
            }

            @Override
            public Class<ColorElement> getType() {
                return ColorElement.class;
            }

            @Override
            public Class<JSONObject> getOutputType() {
                return JSONObject.class;
            }
        });
        adapters.put(BitmapDrawableElement.label, new TypeAdapter<JSONObject, BitmapDrawableElement>() {
            @Override
            public JSONObject convert(BitmapDrawableElement element) {
                JSONObject json = new JSONObject();
                // The element is applied to the canvas first and the canvas then writes the JSON,
                // so the output reflects the canvas after that step.
                element.applyTo(canvas);
                canvas.writeJson(json);
                return json;
            }

            @Override
            public BitmapDrawableElement convertBack(JSONObject json) {
                // The canvas resolves the JSON to the bitmap the new element wraps.
                return new BitmapDrawableElement(canvas, canvas.find(json));
            }

            @Override
            public Class<BitmapDrawableElement> getType() {
                return BitmapDrawableElement.class;
            }

            @Override
            public Class<JSONObject> getOutputType() {
                return JSONObject.class;
            }
        });
    }

    static TypeRegistry create(PendingResults results) {
        return new TypeRegistry(results, null);
    }

    static TypeRegistry create(Canvas canvas) {
        return new TypeRegistry(null, canvas);
    }

    TypeAdapter get(String name) {
        // Returns null for an unknown name.
        return adapters.get(name);
    }

    Object convertResource(DrawableResource resource) throws ConversionException {
        try {
            // The component picks which method of this registry handles it. Any exception, checked
            // or not, is wrapped in a ConversionException.
            return resource.component.accept(this);
        } catch (Exception e) {
            throw new ConversionException(e);
        }
    }

    /** The component the JSON describes; a placeholder when no adapter knows it. */
    ComponentHost getResource(JSONObject json) {
        // HashMap iteration order is unspecified. If the JSON holds both component keys, which
        // adapter wins is not defined; the first key found decides.
        for (Map.Entry<String, TypeAdapter<JSONObject, ? extends ComponentHost>> entry : adapters.entrySet()) {
            if (json.has(entry.getKey())) {
                return entry.getValue().convertBack(json);
            }
        }
        // DefaultPlaceholder is returned when no key matches, so this method never returns null.
        return new DefaultPlaceholder();
    }

    /** For a value written as a component of the given format: the adapter that notes the image URI in it. */
    TypeAdapter<?, ?> adapterFor(String format) throws ReflectionException {
        // A null format is an error, while an unknown format returns null: no adapter applies.
        if (format == null) {
            throw new ReflectionException("");
        }
        if (!adapters.containsKey(format)) {
            return null;
        }
        return new TypeAdapter<URI, JSONObject>() {
            @Override
            public URI convert(JSONObject json) {
                // Only the string under BitmapDrawableElement.label is read. A JSON holding it
                // yields that URI and records it in the results; one without it, such as a colour,
                // gives null.
                return json.has(BitmapDrawableElement.label) ? TypeRegistry.this.convert(json.optString(BitmapDrawableElement.label)) : null;
            }

            @Override
            public JSONObject convertBack(URI uri) {
                // In reverse, the URI's string is put under the bitmap label in a one-key object.
                return new JSONObject(Collections.singletonMap(BitmapDrawableElement.label, uri.toString()));
            }

            @Override
            public Class<JSONObject> getType() {
                return JSONObject.class;
            }

            @Override
            public Class<URI> getOutputType() {
                return URI.class;
            }
        };
    }

    /** Notes the URI the value names among the pending results. */
    @Override
    public URI convert(String value) {
        try {
            // A string with a space, such as "a b", fails to parse; it is logged, null is returned
            // and nothing is recorded.
            URI uri = new URI(value);
            // The URI is recorded before it is returned, so the caller and the results hold the
            // same object.
            results.add(uri);
            return uri;
        } catch (URISyntaxException e) {
            Logger.warn(tag, "" + value);
            return null;
        }
    }

    @Override
    public String convertBack(URI uri) {
        return uri.toString();
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }

    @Override
    public Class<URI> getOutputType() {
        return URI.class;
    }
}

/*
 * Wraps a string-keyed HashMap with chainable setters and typed getters that read dotted paths
 * through nested maps, falling back to a default when a value is missing or of another type. The
 * numeric getters try Double first, then narrower types, so numbers stored as Double and numbers
 * set directly are both readable. The init factories return null rather than an empty Values when
 * given a non-map or null.
 */
package io.norvimex.outbox;

import java.util.HashMap;
import java.util.Map;

public class Values
extends HashMap<String, Object>
{

    static public Values init()
    {
        return new Values();
    }

    static public Values init(final Object object)
    {
        // A non-map argument gives null, unlike the Values(Object) constructor, which gives an
        // empty instance.
        return object instanceof Map ? new Values(object) : null;
    }

    static public Values init(final Map<String, ?> map)
    {
        return map != null ? new Values(map) : null;
    }

    static public Values init(final String key, final Object value)
    {
        Values that = new Values();
        that.put(key, value);
        return that;
    }





    public Values()
    {
        super();
    }

    @SuppressWarnings("unchecked")
    public Values(final Object object)
    {
        // The map's entries are copied into this HashMap, so later changes to either one do not
        // affect the other.
        super(object instanceof Map ? (Map<String, Object>)object : new HashMap<String, Object>());
    }

    public Values(final Map<String, ?> map)
    {
        super(map != null ? map : new HashMap<String, Object>());
    }




    public Map<String, ?> toMap()
    {
        // Returns a plain HashMap copy without the Values helpers.
        return new HashMap<String, Object>(this);
    }


    public void fromMap(final Map<String, ?> map)
    {
        // Replaces all current entries instead of merging with them.
        this.clear();
        this.putAll(map);
    }




    public boolean has(final String key)
    {
        return (this.containsKey(key));
    }


    /**
     * Each setter returns this, so calls can be chained: Values.init().set("a", 1).set("b", "x").
     */
    public Values set(final String key, final Values value) { return this.setGeneric(key, value); }
    public Values set(final String key, final boolean value) { return this.setGeneric(key, value); }
    public Values set(final String key, final long value) { return this.setGeneric(key, value); }
    public Values set(final String key, final double value) { return this.setGeneric(key, value); }
    public Values set(final String key, final float value) { return this.setGeneric(key, value); }
    public Values set(final String key, final int value) { return this.setGeneric(key, value); }
    public Values set(final String key, final String value) { return this.setGeneric(key, value); }




    private Values setGeneric(final String key, final Object value)
    {
        this.put(key, value);

        return this;
    }






    /**
     * Like TypeTest.any, the unchecked cast only fails where the caller uses the result as T.
     */
    public <T> T getAny(final String path) throws ClassCastException
    {
        Object result = this.getGeneric(Object.class, path);
        return ((T)result);
    }

    public Boolean getBoolean(final String path)
    {
        final Boolean b = this.getGeneric(Boolean.class, path);

        if (b != null) { return b; }

        // The one-argument form treats missing or non-Boolean values as false.
        return false;
    }


    public Boolean getBoolean(final String path, final Boolean default_)
    {
        final Boolean b = this.getGeneric(Boolean.class, path);

        if (b != null) { return b; }

        return default_;
    }


    public Integer getInt(final String path)
    {
        // A stored Double is truncated toward zero: 3.9 gives 3 and -3.9 gives -3.
        final Double d = this.getGeneric(Double.class, path);

        if (d != null) { return d.intValue(); }

        final Integer i = this.getGeneric(Integer.class, path);

        if (i != null) { return i; }

        // The one-argument numeric getters return 0 for missing or non-numeric values instead of
        // null.
        return 0;
    }


    public Integer getInt(final String path, final Integer default_)
    {
        final Double d = this.getGeneric(Double.class, path);

        if (d != null) { return d.intValue(); }

        final Integer i = this.getGeneric(Integer.class, path);

        if (i != null) { return i; }

        return default_;
    }


    public Long getLong(final String path)
    {
        // Tried in the order Double, Long, Integer; a Double beyond the long range is clamped by
        // longValue.
        final Double d = this.getGeneric(Double.class, path);

        if (d != null) { return d.longValue(); }

        final Long l = this.getGeneric(Long.class, path);

        if (l != null) { return l; }

        final Integer i = this.getGeneric(Integer.class, path);

        if (i != null) { return i.longValue(); }

        return 0L;
    }


    public Long getLong(final String path, final Long default_)
    {
        final Double d = this.getGeneric(Double.class, path);

        if (d != null) { return d.longValue(); }

        final Long l = this.getGeneric(Long.class, path);

        if (l != null) { return l; }

        final Integer i = this.getGeneric(Integer.class, path);

        if (i != null) { return i.longValue(); }

        return default_;
    }


    public Double getDouble(final String path)
    {
        final Double d = this.getGeneric(Double.class, path);

        if (d != null) { return d; }

        return 0.0;
    }


    public Double getDouble(final String path, final Double default_)
    {
        final Double d = this.getGeneric(Double.class, path);

        if (d != null) { return d; }

        return default_;
    }


    public Float getFloat(final String path)
    {
        final Double d = this.getGeneric(Double.class, path);

        if (d != null) { return d.floatValue(); }

        final Float f = this.getGeneric(Float.class, path);

        if (f != null) { return f; }

        return 0.0F;
    }


    public Float getFloat(final String path, final Float default_)
    {
        final Double d = this.getGeneric(Double.class, path);

        if (d != null) { return d.floatValue(); }

        final Float f = this.getGeneric(Float.class, path);

        if (f != null) { return f; }

        return default_;
    }


    public String getString(final String path)
    {
        return this.getGeneric(String.class, path);
    }


    public Values getValues(final String path)
    {
        // Returns null when the path leads to a missing value or a non-map; otherwise the nested
        // map's entries are copied into a new Values.
        return Values.init((Object)this.getAny(path));
    }


    public <T> T getGeneric(final Class<T> clazz, final String path)
    {
        return this.getGeneric(clazz, path, null);
    }

    @SuppressWarnings("unchecked")
    public <T> T getGeneric(final Class<T> clazz, final String path, final Object default_)
    {
        Object current = this;
        final String[] components = path.split("\\.");

        try
        {
            for(final String key : components)
            {
                // A missing key makes current null and the later segments are skipped; a non-map
                // value in the middle of the path throws and falls back to the default.
                Map<String, Object> map = (Map<String, Object>)Map.class.cast(current);
                if (map != null)
                {
                    current = map.get(key);
                }
            }
            if (current != null)
            {
                return (clazz.cast(current));
            }
        } catch (ClassCastException e) {}
        // A default of the wrong type yields null.
        try { return clazz.cast(default_); } catch (ClassCastException e) {}
        return null;
    }
}

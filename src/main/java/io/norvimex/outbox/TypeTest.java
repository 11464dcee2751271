/*
 * Reads values out of loosely typed data, such as maps of maps, by casting to a requested class
 * and falling back to a default when the value is absent or has another type. Dotted paths walk
 * nested maps one key per segment.
 */
package io.norvimex.outbox;

import java.util.Map;


public class TypeTest
{
    /**
     * The unchecked cast to T is not checked here, so a wrong type surfaces as ClassCastException
     * where the caller uses the result.
     */
    public static <T> T any(final Object value) throws ClassCastException
    {
        Object result = get(Object.class, value);
        return ((T)result);
    }

    public static <T> T get(final Class<T> clazz, final Object value)
    {
        return get(clazz, value, (Object)null);
    }

    public static <T> T get(final Class<T> clazz, final Object value, final Object default_)
    {
        if (value != null)
        {
            try { return clazz.cast(value); } catch (ClassCastException e) {}
        }
        // A default of the wrong type yields null instead of throwing.
        try { return clazz.cast(default_); } catch (ClassCastException e) { return null; }
    }




    public static <T> T any(final Object object, final String path) throws ClassCastException
    {
        Object result = get(Object.class, object, path, null);
        return ((T)result);
    }

    public static <T> T get(final Class<T> clazz, final Object object, final String path)
    {
        return get(clazz, object, path, null);
    }

    /**
     * For root {"a":{"b":5}} the path "a.b" returns 5; for "a.c" current becomes null and the
     * default is used.
     */
    public static <T> T get(final Class<T> clazz, final Object root, final String path, final Object default_)
    {
        Object current = root;
        String[] components = path.split("\\.");

        try
        {
            for(final String key : components)
            {
                // Map.class.cast(null) returns null, so after a missing key the later segments are
                // skipped; a non-map value throws and falls through to the default.
                Map<String, Object> map = (Map<String, Object>)Map.class.cast(current);
                if (map != null)
                {
                    current = map.get(key);
                }
            }
            if (current != null)
            {
                return clazz.cast(current);
            }
        } catch (ClassCastException e) {}
        try { return clazz.cast(default_); } catch (ClassCastException e) {}
        return null;
    }
}

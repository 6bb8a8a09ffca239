// Stand-in for the host platform's DAO: in-memory tables, one per saved class; a row maps field name -> stored value.
package rogo.iot.module.platform.dao;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class IoTDaoStore {

    // saved class -> primary key -> row
    private final Map<Class<?>, Map<Object, Map<String, Object>>> tables = new LinkedHashMap<>();
    private final Map<Class<?>, DaoColumnConverter<?>> converters = new HashMap<>();

    public <T> T getItem(Class<T> c, String field, Object value) {
        return getItem(c, c, field, value);
    }

    public <T> T getItem(Class<?> stored, Class<T> as, String field, Object value) {
        Iterator<T> it = getItems(stored, as, field, value).iterator();
        return it.hasNext() ? it.next() : null;
    }

    /** Rows saved as `stored` (or a subclass) that are `as` instances and whose field equals value. */
    public synchronized <T> Collection<T> getItems(Class<?> stored, Class<T> as, String field, Object value) {
        List<T> out = new ArrayList<>();
        for (Map.Entry<Class<?>, Map<Object, Map<String, Object>>> table : tables.entrySet()) {
            Class<?> c = table.getKey();
            if (!stored.isAssignableFrom(c) || !as.isAssignableFrom(c)) continue;
            Field f = field == null ? null : fields(c).get(field);
            if (field != null && f == null) continue;
            for (Map<String, Object> row : table.getValue().values()) {
                if (f == null || Objects.equals(read(f, row), value)) out.add(as.cast(rebuild(c, row)));
            }
        }
        return out;
    }

    public <T> Collection<T> getAll(Class<?> stored, Class<T> as) {
        return getItems(stored, as, null, null);
    }

    /** Inserts, or replaces the row with the same @DaoPrimary value; @DaoIgnore fields are not stored. */
    public synchronized void save(Object item) {
        Map<String, Object> row = new HashMap<>();
        Object key = null;
        try {
            for (Field f : fields(item.getClass()).values()) {
                Object v = f.get(item);
                if (f.isAnnotationPresent(DaoPrimary.class)) key = v;
                if (f.isAnnotationPresent(DaoIgnore.class)) continue;
                DaoFieldConverter conv = f.getAnnotation(DaoFieldConverter.class);
                row.put(f.getName(), conv == null ? v : converter(conv.value()).fromObjToString(v));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        tables.computeIfAbsent(item.getClass(), k -> new LinkedHashMap<>()).put(key != null ? key : new Object(), row);
    }

    public synchronized void remove(Class<?> c, Object primaryKey) {
        tables.forEach((table, rows) -> {
            if (c.isAssignableFrom(table)) rows.remove(primaryKey);
        });
    }

    public synchronized void clear() {
        tables.clear();
    }

    /** The column value as the object sees it (converter columns are read back through their converter). */
    private Object read(Field f, Map<String, Object> row) {
        Object v = row.get(f.getName());
        DaoFieldConverter conv = f.getAnnotation(DaoFieldConverter.class);
        return conv == null ? v : converter(conv.value()).fromStringToOBj((String) v);
    }

    /** A new object of c (no-arg constructor, else the shortest one with default arguments) with the row's columns set. */
    private Object rebuild(Class<?> c, Map<String, Object> row) {
        try {
            Constructor<?> ctor = Arrays.stream(c.getDeclaredConstructors())
                    .min(Comparator.comparingInt(Constructor::getParameterCount)).orElseThrow();
            ctor.setAccessible(true);
            Object[] args = Arrays.stream(ctor.getParameterTypes())
                    .map(t -> t.isPrimitive() ? Array.get(Array.newInstance(t, 1), 0) : null).toArray();
            Object o = ctor.newInstance(args);
            for (Field f : fields(c).values()) {
                if (row.containsKey(f.getName())) f.set(o, read(f, row));
            }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot rebuild " + c.getName(), e);
        }
    }

    /** Instance fields by name, the class's own first, then its superclasses'; static and transient ones are skipped. */
    private static Map<String, Field> fields(Class<?> c) {
        Map<String, Field> out = new LinkedHashMap<>();
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || out.containsKey(f.getName())) continue;
                f.setAccessible(true);
                out.put(f.getName(), f);
            }
        }
        return out;
    }

    private DaoColumnConverter<?> converter(Class<? extends DaoColumnConverter> c) {
        return converters.computeIfAbsent(c, k -> {
            try {
                Constructor<?> ctor = k.getDeclaredConstructor();
                ctor.setAccessible(true);
                return (DaoColumnConverter<?>) ctor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create converter " + k.getName(), e);
            }
        });
    }
}

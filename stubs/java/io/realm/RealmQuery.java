// Stand-in for the Realm database library: queries over the in-memory store.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Conditions on Java fields of one model class, all of which must hold. Field names are
 * checked when a condition is added: an unknown name or a value of the wrong type throws
 * IllegalArgumentException. Whole numbers compare by value whatever their boxed type.
 */
public class RealmQuery<E> {

    private static final List<Class<?>> STRING = Arrays.<Class<?>>asList(String.class);
    private static final List<Class<?>> INTEGER = Arrays.<Class<?>>asList(
            byte.class, Byte.class, short.class, Short.class, int.class, Integer.class, long.class, Long.class);
    private static final List<Class<?>> BOOLEAN = Arrays.<Class<?>>asList(boolean.class, Boolean.class);

    private final List<Object> table;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(List<Object> table, Class<E> clazz) {
        this.table = table;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return addCondition(fieldName, STRING, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return addCondition(fieldName, INTEGER, v -> sameNumber(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return addCondition(fieldName, BOOLEAN, v -> Objects.equals(v, value));
    }

    /** Conditions are always joined by "and", so this only reads well in a chain. */
    public RealmQuery<E> and() {
        return this;
    }

    /** Matches any of the values; an empty or null array matches nothing. */
    public RealmQuery<E> in(String fieldName, Integer[] values) {
        final List<Integer> wanted = values == null ? new ArrayList<Integer>() : Arrays.asList(values);
        return addCondition(fieldName, INTEGER, v -> {
            for (Integer w : wanted) {
                if (sameNumber(v, w)) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Matches any of the values; an empty or null array matches nothing. */
    public RealmQuery<E> in(String fieldName, String[] values) {
        final List<String> wanted = values == null ? new ArrayList<String>() : Arrays.asList(values);
        return addCondition(fieldName, STRING, wanted::contains);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        final boolean insensitive = casing == Case.INSENSITIVE;
        return addCondition(fieldName, STRING, v -> v != null && value != null && (insensitive
                ? ((String) v).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))
                : ((String) v).contains(value)));
    }

    /** The first stored object that matches, or null. */
    public E findFirst() {
        List<E> matches = matches();
        return matches.isEmpty() ? null : matches.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(table, matches());
    }

    /** Answered at once, like findAll. */
    public RealmResults<E> findAllAsync() {
        // Results here are complete on return, unlike Realm, where they load later on the looper
        // thread.
        return findAll();
    }

    /** Adds a test on the value of the named field, whose type must be one of allowedTypes. */
    private RealmQuery<E> addCondition(String fieldName, List<Class<?>> allowedTypes, Predicate<Object> test) {
        final Field field = field(fieldName);
        if (!allowedTypes.contains(field.getType())) {
            throw new IllegalArgumentException("Field '" + fieldName + "' of " + clazz.getSimpleName()
                    + " is a " + field.getType().getSimpleName() + ": type mismatch");
        }
        conditions.add(object -> test.test(read(field, object)));
        return this;
    }

    /** The instance field of that name, looked up through the class hierarchy. */
    private Field field(String fieldName) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                // Any declared field is found here, static and transient ones too, unlike Realm,
                // which accepts only fields of its schema.
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '"
                + clazz.getSimpleName() + "'.");
    }

    /** The stored objects for which every condition holds, in store order. */
    @SuppressWarnings("unchecked")
    private List<E> matches() {
        List<E> matches = new ArrayList<>();
        synchronized (Realm.STORES) {
            for (Object object : table) {
                if (allHold(object)) {
                    matches.add((E) object);
                }
            }
        }
        return matches;
    }

    private boolean allHold(Object object) {
        for (Predicate<Object> condition : conditions) {
            if (!condition.test(object)) {
                return false;
            }
        }
        return true;
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean sameNumber(Object fieldValue, Integer value) {
        if (fieldValue == null || value == null) {
            return fieldValue == value;
        }
        return ((Number) fieldValue).longValue() == value.longValue();
    }
}

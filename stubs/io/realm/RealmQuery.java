// Stand-in for Realm's query builder (see Realm.java). Conditions read the model's fields by name and combine
// left to right: AND unless or() stands before them; beginGroup/endGroup nest.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private final List<Object> table;
    private final Deque<Predicate<Object>> groups = new ArrayDeque<>();
    private final Deque<Boolean> groupOr = new ArrayDeque<>();
    private Predicate<Object> current = o -> true;
    private boolean or = false;
    private Comparator<Object> order = null;

    RealmQuery(List<Object> table) {
        this.table = table;
    }

    private static Object value(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + fieldName, e);
        }
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        current = or ? current.or(condition) : current.and(condition);
        or = false;
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        // A null value throws NullPointerException in this stub, unlike Realm, which matches
        // objects whose field is null.
        return add(o -> value.equals(value(o, fieldName)));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        return add(o -> Arrays.asList(values).contains(value(o, fieldName)));
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return add(o -> {
            Object field = value(o, fieldName);
            if (field == null) {
                return false;
            }
            if (casing == Case.INSENSITIVE) {
                return field.toString().toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
            }
            return field.toString().contains(value);
        });
    }

    public RealmQuery<E> and() {
        or = false;
        return this;
    }

    public RealmQuery<E> or() {
        or = true;
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(current);
        groupOr.push(or);
        current = o -> true;
        or = false;
        return this;
    }

    public RealmQuery<E> endGroup() {
        Predicate<Object> group = current;
        current = groups.pop();
        or = groupOr.pop();
        return add(group);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Comparator<Object> comparator = Comparator.comparing(o -> (Comparable) value(o, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        order = sortOrder == Sort.ASCENDING ? comparator : comparator.reversed();
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        synchronized (Realm.class) {
            for (Object o : table) {
                if (current.test(o)) {
                    found.add((E) o);
                }
            }
        }
        if (order != null) {
            found.sort((Comparator<E>) order);
        }
        return new RealmResults<>(found);
    }
}

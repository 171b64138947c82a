/*
 * Stand-in for the host platform: a filter on a property path with "=", "!=" or "in", joined with
 * others by and. A referenced record compares by its id, numbers compare as longs, and against a
 * Boolean value an unset property reads as false, as a checkbox column does.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String op;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String op, Object value) {
        this.property = property;
        this.op = op;
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    /** The stand-in's own: whether a record matches this filter and all that are joined to it. */
    public boolean test(DynamicObject record) {
        Object actual = record.get(property);
        if (actual == null && value instanceof Boolean) {
            actual = Boolean.FALSE;
        }
        Object left = normalize(actual);
        boolean match;
        switch (op) {
            case "=":
                match = Objects.equals(left, normalize(value));
                break;
            case "!=":
                match = !Objects.equals(left, normalize(value));
                break;
            case "in":
                Collection<?> options = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                match = options.stream().anyMatch(option -> Objects.equals(left, normalize(option)));
                break;
            default:
                throw new IllegalArgumentException("Unsupported operator: " + op);
        }
        return match && ands.stream().allMatch(filter -> filter.test(record));
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? (Object) ((Number) value).longValue() : value;
    }
}

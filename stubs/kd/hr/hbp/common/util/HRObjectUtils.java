/*
 * Stand-in for the host platform's HR object helper. Null, an empty string, collection or map,
 * and a number equal to 0 are empty.
 */
package kd.hr.hbp.common.util;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class HRObjectUtils {

    public static boolean isEmpty(Object value) {
        if (value instanceof String) {
            return ((String) value).isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0;
        }
        return value == null;
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}

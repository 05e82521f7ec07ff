/*
 * Stand-in for the platform: a filter of field conditions joined by "and". Ops "=" and "in"; a
 * field such as "org.id" follows the reference; a number and its text compare equal.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class QFilter {
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String field, String op, Object value) {
        and(field, op, value);
    }

    public QFilter and(String field, String op, Object value) {
        conditions.add(new Object[] {field, op, value});
        return this;
    }

    public boolean test(Map<String, Object> object) {
        for (Object[] condition : conditions) {
            Object value = object;
            for (String part : ((String) condition[0]).split("\\.")) {
                value = value instanceof Map ? ((Map<?, ?>) value).get(part) : null;
            }
            Object actual = value;
            boolean matches;
            switch ((String) condition[1]) {
                case "=":
                    matches = same(actual, condition[2]);
                    break;
                case "in":
                    matches = ((Collection<?>) condition[2]).stream().anyMatch(expected -> same(actual, expected));
                    break;
                default:
                    // Only "=" and "in" are handled; any other op throws, though the platform's
                    // QFilter accepts further ops such as ">" or "like".
                    throw new IllegalArgumentException("unsupported op " + condition[1]);
            }
            if (!matches) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object a, Object b) {
        return Objects.equals(a, b) || a != null && b != null && a.toString().equals(b.toString());
    }
}

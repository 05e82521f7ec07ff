/* Stand-in for the platform: null, empty text and empty collections are empty. */
package kd.tmc.fbp.common.util;

import java.util.Collection;

public class EmptyUtil {
    public static boolean isEmpty(Object value) {
        return value == null || value instanceof CharSequence && ((CharSequence) value).length() == 0
            || value instanceof Collection && ((Collection<?>) value).isEmpty();
    }
}

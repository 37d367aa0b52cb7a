/*
 * Joins ints as decimal text with a separator; for example {12, -56} with "," gives "12,-56".
 */
package app.ecg.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class ArrayUtil {
    private ArrayUtil() {
    }

    public static String join(int[] values, String separator) {
        return Arrays.stream(values).mapToObj(String::valueOf).collect(Collectors.joining(separator));
    }
}

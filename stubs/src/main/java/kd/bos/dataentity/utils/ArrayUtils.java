// Stand-in for the host platform (not the real kd.bos API): array membership tests.
package kd.bos.dataentity.utils;

import java.util.Objects;

/**
 * A null array gives false, and objects are compared with Objects.equals.
 */
public class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean contains(Object[] array, Object value) {
        if (array != null) {
            for (Object item : array) {
                if (Objects.equals(item, value)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean contains(int[] array, int value) {
        if (array != null) {
            for (int item : array) {
                if (item == value) {
                    return true;
                }
            }
        }
        return false;
    }
}

/*
 * Compares plan ids by the number after their first character, and falls back to text order on a
 * tie.
 */
package com.renrilin.advantage.data;

import java.util.Comparator;

/**
 * Orders snapshot ids "p1", "p2" ... "p10" by their number.
 */
public class SnapshotIdComparator implements Comparator<String> {
    @Override
    public int compare(String a, String b) {
        int byNumber = Integer.compare(number(a), number(b));
        return byNumber != 0 ? byNumber : a.compareTo(b);
    }

    /**
     * If nothing follows the first character, or the rest is not a number, the id sorts after all
     * numbered ones, for example "p2" < "p10" < "px".
     */
    private static int number(String id) {
        try {
            return Integer.parseInt(id.substring(1));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return Integer.MAX_VALUE;
        }
    }
}

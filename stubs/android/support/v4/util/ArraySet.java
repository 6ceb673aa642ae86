// Stand-in for the Android support library's ArraySet: a java.util set.
package android.support.v4.util;

import java.util.HashSet;

/**
 * Lacks the support ArraySet's valueAt and indexOf.
 */
public class ArraySet<E> extends HashSet<E> {
}

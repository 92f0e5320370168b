/*
 * Stand-in for the Android framework interface com.android.internal.util.Predicate, which the
 * devices of Fresco 1.x's time carried and Robolectric's android-all 15 lacks. Fresco.initialize
 * loads it; it is compiled onto the test classpath only.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}

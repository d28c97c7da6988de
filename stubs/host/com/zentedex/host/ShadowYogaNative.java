/*
 * Stand-in for Yoga's native layout library (Android's .so) on the host: no library is loaded, and
 * configs and nodes get non-zero handles; the other native calls do nothing.
 */
package com.zentedex.host;

import com.facebook.yoga.YogaNative;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(YogaNative.class)
public class ShadowYogaNative {
    private static long nextHandle = 1;

    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected static synchronized long jni_YGConfigNewJNI() {
        return nextHandle++;
    }

    @Implementation
    protected static synchronized long jni_YGNodeNewJNI() {
        return nextHandle++;
    }

    /**
     * The config handle is ignored, unlike Yoga, whose native call builds the node with that
     * config.
     */
    @Implementation
    protected static synchronized long jni_YGNodeNewWithConfigJNI(long config) {
        return nextHandle++;
    }
}

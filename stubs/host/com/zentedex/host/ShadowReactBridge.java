/* Stand-in for React Native's bridge start on the host: its native library is Android's, so none is loaded. */
package com.zentedex.host;

import com.facebook.react.bridge.ReactBridge;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReactBridge.class)
public class ShadowReactBridge {
    @Implementation
    protected static void staticInit() {}
}

/* Stand-in for the game's native library: NativeActivity's onCreate, without loading native code. */
package dev.talretix.unofficial.android;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // Only Activity's onCreate runs here; the real NativeActivity.onCreate also loads the
        // native library, which this skips.
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
        System.out.println("Native game stand-in started for " + realActivity.getLocalClassName());
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}

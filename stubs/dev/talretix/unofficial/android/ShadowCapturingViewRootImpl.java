/* Stand-in for the device granting pointer capture: each request is granted or dropped at once. */
package dev.talretix.unofficial.android;

import android.view.ViewRootImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = ViewRootImpl.class, isInAndroidSdk = false)
public class ShadowCapturingViewRootImpl extends ShadowViewRootImpl {

    @Implementation
    protected void requestPointerCapture(boolean enabled) {
        ReflectionHelpers.callInstanceMethod(realObject, "dispatchPointerCaptureChanged",
                ClassParameter.from(boolean.class, enabled));
    }
}

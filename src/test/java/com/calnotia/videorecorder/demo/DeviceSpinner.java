/*
 * Robolectric shadow that bypasses ShadowAbsSpinner's setSelection, so spinners follow the
 * framework's own behaviour.
 */
package com.calnotia.videorecorder.demo;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A spinner as on a device: setSelection reports the new selection on the next layout, not at
 * once from inside the call.
 */
@Implements(AbsSpinner.class)
public class DeviceSpinner extends ShadowAbsSpinner {
    @RealObject
    private AbsSpinner spinner;

    @Implementation
    protected void setSelection(int position) {
        // The @Direct reflector call runs AbsSpinner's real setSelection instead of
        // ShadowAbsSpinner's version.
        reflector(SpinnerReflector.class, spinner).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface SpinnerReflector {
        @Direct
        void setSelection(int position);
    }
}

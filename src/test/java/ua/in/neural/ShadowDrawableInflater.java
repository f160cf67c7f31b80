package ua.in.neural;

import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: appcompat 23.2.1 wraps an activity's resources in TintResources, whose class
 * loader is the JVM's, so under Robolectric the framework drawables inflated by class name (the
 * progress spinners' AnimationScaleListDrawable) came from a second, uninstrumented android-all.
 * This loads them where the framework's own classes come from, as a device does.
 */
@Implements(className = "android.graphics.drawable.DrawableInflater", isInAndroidSdk = false)
public class ShadowDrawableInflater {

    @Implementation
    protected Drawable inflateFromClass(String className) throws ReflectiveOperationException {
        // Loading through Drawable's own class loader keeps the inflated class in the same
        // android-all as the framework; the class needs a public no-argument constructor or this
        // throws.
        return Class.forName(className, true, Drawable.class.getClassLoader()).asSubclass(Drawable.class)
                .getConstructor().newInstance();
    }
}

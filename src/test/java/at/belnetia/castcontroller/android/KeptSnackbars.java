package at.belnetia.castcontroller.android;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the Snackbars that the tests read the same on every run. The support library's
 * SnackbarManager is a static singleton that outlives each test, and it holds its Snackbars only
 * through weak references: a Snackbar queued behind the one on screen is dropped whenever the
 * garbage collector runs before its turn, and one left from the previous test (its timeout gone
 * with the previous test's looper) holds back the first Snackbar of the next. This shadow keeps
 * every Snackbar shown on a screen reachable, and {@link #reset()} (called by Screen.start) gives
 * each started screen a new manager, as a new app process would have.
 */
@Implements(className = KeptSnackbars.MANAGER, isInAndroidSdk = false)
public class KeptSnackbars {
    static final String MANAGER = "android.support.design.widget.SnackbarManager";
    private static final List<Object> shown = new ArrayList<>();

    @RealObject private Object manager;

    @Implementation
    public void show(int duration, @ClassName(MANAGER + "$Callback") Object callback) {
        shown.add(callback);
        Shadow.directlyOn(manager, MANAGER, "show", ClassParameter.from(int.class, duration),
                ClassParameter.from(type(MANAGER + "$Callback"), callback));
    }

    static void reset() {
        shown.clear();
        ReflectionHelpers.setStaticField(type(MANAGER), "sSnackbarManager", null);
    }

    private static Class<?> type(String name) {
        return ReflectionHelpers.loadClass(KeptSnackbars.class.getClassLoader(), name);
    }
}

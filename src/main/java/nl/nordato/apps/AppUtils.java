package nl.nordato.apps;

import android.content.Context;

/**
 * The app's name as the screens show it.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The scheme the screens start with. The app has one name, so it has one scheme.
     */
    public static int getDefaultScheme(Context context) {
        return 0;
    }

    /**
     * The app's name in the given scheme, for texts such as "Listening to ...".
     */
    public static String getAppName(Context context, int scheme) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

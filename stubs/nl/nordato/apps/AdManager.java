/*
 * Stand-in for the ad network, which is not part of this project and is not rebuilt here. It
 * shows no ad: the content ad layout stays empty and a refresh does nothing.
 */
package nl.nordato.apps;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /**
     * Would fill the layout with a content ad; the stand-in leaves it empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would ask the ad network for fresh ads; the stand-in has none.
     */
    public static void refresh() {
    }
}

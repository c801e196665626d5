// Stand-in for the OUYA console library (a device, not rebuilt): init readies OUYA controller
// input for the app; on a device without an OUYA console there is nothing to set up.
package tv.ouya.console.api;

import android.content.Context;

public class OuyaController {
    public static void init(Context context) {
    }
}

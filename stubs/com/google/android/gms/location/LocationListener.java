// Stand-in for Google Play services (a host on the device, not rebuilt).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}

// Stand-in for Google Play services (a host on the device, not rebuilt): the fused location
// provider hands on to the framework's LocationManager (GPS provider) for its fixes.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
    public static final Object API = "LocationServices.API";
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {}

    public static final class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> active = new HashMap<>();

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener framework = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            active.put(listener, framework);
            // Fixes come only from the GPS provider and always arrive on the main looper, while
            // the request's priority and fastest interval are ignored; the real fused provider
            // blends several location sources and honours both settings.
            manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, framework, Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener framework = active.remove(listener);
            if (framework != null) {
                manager(client).removeUpdates(framework);
            }
        }

        public Location getLastLocation(GoogleApiClient client) {
            return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
    }
}

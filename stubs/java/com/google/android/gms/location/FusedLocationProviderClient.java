// Stand-in for Google Play services' FusedLocationProviderClient (the Play services runtime is not
// available on this host): the app only declares a field of this type and calls nothing on it.
package com.google.android.gms.location;

public class FusedLocationProviderClient {
}

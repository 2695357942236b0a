// Stand-in for Google Play services' Api: names a Play services API to add to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
}

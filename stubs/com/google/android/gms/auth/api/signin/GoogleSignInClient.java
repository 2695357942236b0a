// Stand-in for Google Play services' GoogleSignInClient: the app only declares a field of this type.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInClient {
}

/*
 * Stand-in for the Flutter messaging plugin's token holder (not served): the shared instance
 * keeps the newest FCM token, handed on by postToken(token), where the Dart side reads it.
 */
package io.flutter.plugins.firebase.messaging;

public final class FlutterFirebaseTokenLiveData {
    public static FlutterFirebaseTokenLiveData instance;
    public String token;

    public void postToken(String token) {
        this.token = token;
    }
}

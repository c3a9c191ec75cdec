/*
 * Stand-in for the Flutter messaging plugin's token holder (not served): the shared instance m_3
 * keeps the newest FCM token, handed on by d(token), where the Dart side reads it.
 */
package androidx.lifecycle;

public final class v_2 {
    public static v_2 m_3;
    public String token;

    public void d(String token) {
        this.token = token;
    }
}

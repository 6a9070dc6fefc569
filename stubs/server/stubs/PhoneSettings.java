/*
 * Stand-in for a setting every phone has and Robolectric's settings leave unset: the secure
 * ANDROID_ID (a stable 64-bit hex id of the phone). The app reads it while it starts, before any
 * test code runs, so this shadow is named in robolectric.properties. Other settings behave as
 * Robolectric's own.
 */
package stubs;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

@Implements(Settings.Secure.class)
public class PhoneSettings extends ShadowSettings.ShadowSecure {
    public static final String ANDROID_ID = "a1b2c3d4e5f60718";

    @Implementation
    protected static String getString(ContentResolver resolver, String name) {
        return orPhoneId(name, ShadowSettings.ShadowSecure.getString(resolver, name));
    }

    @Implementation
    protected static String getStringForUser(ContentResolver resolver, String name, int userHandle) {
        return orPhoneId(name, ShadowSettings.ShadowSecure.getStringForUser(resolver, name, userHandle));
    }

    private static String orPhoneId(String name, String value) {
        return value == null && Settings.Secure.ANDROID_ID.equals(name) ? ANDROID_ID : value;
    }
}

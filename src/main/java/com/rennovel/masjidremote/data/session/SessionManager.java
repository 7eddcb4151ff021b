/*
 * Stores and reads the remote's login state in one private preferences file: tokens, the signed-in
 * user's name and role, and the mosque's id, name, city, province and logo URL. saveAuthResponse,
 * saveProfile and saveTokens each build a single editor and finish with apply, so the keys one of
 * them writes change together. clearSession wipes every key at once. Values are tidied as they
 * cross this class: names are trimmed with null turned into "", while blank tokens read back as
 * null so callers can test presence with a null check.
 */
package com.rennovel.masjidremote.data.session;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennovel.masjidremote.model.AuthResponse;
import com.rennovel.masjidremote.model.Mosque;
import com.rennovel.masjidremote.model.MosqueProfile;
import com.rennovel.masjidremote.model.User;

/**
 * The remote's login session, kept in SharedPreferences so it survives restarts. Token getters
 * give null when none is held; the mosque and user getters give "" when unknown.
 */
public class SessionManager {

    private static final String PREFS_NAME = "masjid_remote_session";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_ROLE = "user_role";
    private static final String KEY_MOSQUE_ID = "mosque_id";
    private static final String KEY_MOSQUE_NAME = "mosque_name";
    private static final String KEY_MOSQUE_CITY = "mosque_city";
    private static final String KEY_MOSQUE_PROVINCE = "mosque_province";
    private static final String KEY_MOSQUE_LOGO_URL = "mosque_logo_url";

    private final SharedPreferences prefs;

    public SessionManager(@NonNull Context context) {
        // Taking the application context means an instance does not keep the passed-in Activity
        // alive.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // A refresh token alone is enough: the screens refresh the access token when it is missing.
    public boolean isLoggedIn() {
        return getAccessToken() != null || getRefreshToken() != null;
    }

    /**
     * Login returns tokens, auth/me does not, so tokens are overwritten only when present. The user
     * and mosque parts are saved whenever the response carries them.
     */
    public void saveAuthResponse(@NonNull AuthResponse response) {
        SharedPreferences.Editor editor = prefs.edit();
        // Blank tokens are skipped as well as null ones, so a reply carrying "" keeps the stored
        // token instead of erasing it.
        if (!isBlank(response.getAccess_token())) {
            editor.putString(KEY_ACCESS_TOKEN, response.getAccess_token());
        }
        if (!isBlank(response.getRefresh_token())) {
            editor.putString(KEY_REFRESH_TOKEN, response.getRefresh_token());
        }
        User user = response.getUser();
        if (user != null) {
            // A missing user leaves the stored name and role untouched, but a user with a null
            // role writes "" over the old role.
            editor.putString(KEY_USER_NAME, orEmpty(user.getFull_name()));
            editor.putString(KEY_USER_ROLE, orEmpty(user.getRole()));
        }
        Mosque mosque = response.getMosque();
        if (mosque != null) {
            editor.putString(KEY_MOSQUE_ID, orEmpty(mosque.getId()));
            editor.putString(KEY_MOSQUE_NAME, orEmpty(mosque.getName()));
        }
        editor.apply();
    }

    /**
     * Only the four mosque keys are written; tokens, user and mosque id keep their values, and a
     * null field overwrites the stored one with "".
     */
    public void saveProfile(@NonNull MosqueProfile profile) {
        prefs.edit()
                .putString(KEY_MOSQUE_NAME, orEmpty(profile.getName()))
                .putString(KEY_MOSQUE_CITY, orEmpty(profile.getCity()))
                .putString(KEY_MOSQUE_PROVINCE, orEmpty(profile.getProvince()))
                .putString(KEY_MOSQUE_LOGO_URL, orEmpty(profile.getLogo_url()))
                .apply();
    }

    /**
     * Both tokens go into one edit, so readers of this store see the old pair or the new pair, not
     * a mix.
     */
    public void saveTokens(@NonNull String accessToken, @NonNull String refreshToken) {
        prefs.edit()
                .putString(KEY_ACCESS_TOKEN, accessToken)
                .putString(KEY_REFRESH_TOKEN, refreshToken)
                .apply();
    }

    public void clearSession() {
        // Removes every key in the file, user and mosque data included, not only the tokens.
        prefs.edit().clear().apply();
    }

    @Nullable
    public String getAccessToken() {
        // A stored value of spaces reads as null here, so isLoggedIn counts it as no token.
        return blankToNull(prefs.getString(KEY_ACCESS_TOKEN, null));
    }

    @Nullable
    public String getRefreshToken() {
        return blankToNull(prefs.getString(KEY_REFRESH_TOKEN, null));
    }

    @NonNull
    public String getMosqueId() {
        return prefs.getString(KEY_MOSQUE_ID, "");
    }

    @NonNull
    public String getMosqueName() {
        return prefs.getString(KEY_MOSQUE_NAME, "");
    }

    @NonNull
    public String getMosqueCity() {
        return prefs.getString(KEY_MOSQUE_CITY, "");
    }

    @NonNull
    public String getMosqueProvince() {
        return prefs.getString(KEY_MOSQUE_PROVINCE, "");
    }

    @NonNull
    public String getMosqueLogoUrl() {
        return prefs.getString(KEY_MOSQUE_LOGO_URL, "");
    }

    @NonNull
    public String getUserName() {
        return prefs.getString(KEY_USER_NAME, "");
    }

    @NonNull
    public String getUserRole() {
        return prefs.getString(KEY_USER_ROLE, "");
    }

    private static boolean isBlank(@Nullable String value) {
        return value == null || value.trim().isEmpty();
    }

    @NonNull
    private static String orEmpty(@Nullable String value) {
        // Trims as well, so " Admin " is stored as "Admin"; tokens do not pass through here and
        // are stored as given.
        return value == null ? "" : value.trim();
    }

    @Nullable
    private static String blankToNull(@Nullable String value) {
        // A value that is not blank is returned as stored, without trimming.
        return isBlank(value) ? null : value;
    }
}

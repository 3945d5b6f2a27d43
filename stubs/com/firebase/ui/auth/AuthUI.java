/*
 * Stand-in for com.firebase.ui.auth.AuthUI (FirebaseUI firebase-ui-auth): the real sign-in
 * screens verify phone numbers by SMS through Firebase Auth on Google's servers, which no
 * machine here reaches. The sign-in intent built here names the FirebaseUI sign-in action and
 * carries the chosen providers ("providers", String[] of provider ids such as "phone"), each
 * provider's default country ("<provider id>.default_country_iso", String) and the theme
 * ("theme", int). Nothing here answers it; see IdpResponse for the result extras.
 */
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        private final String providerId;
        private final String defaultCountryIso;

        private IdpConfig(String providerId, String defaultCountryIso) {
            this.providerId = providerId;
            this.defaultCountryIso = defaultCountryIso;
        }

        public static final class PhoneBuilder {
            private String defaultCountryIso;

            /** An ISO 3166-1 country code such as "US", preselected in the phone number form. */
            public PhoneBuilder setDefaultCountryIso(String iso) {
                defaultCountryIso = iso;
                return this;
            }

            public IdpConfig build() {
                return new IdpConfig("phone", defaultCountryIso);
            }
        }
    }

    public final class SignInIntentBuilder {
        private List<IdpConfig> providers = new ArrayList<>();
        private int theme;

        private SignInIntentBuilder() {
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            this.providers = new ArrayList<>(providers);
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public Intent build() {
            Intent intent = new Intent("com.firebase.ui.auth.SIGN_IN");
            String[] ids = new String[providers.size()];
            for (int i = 0; i < ids.length; i++) {
                IdpConfig config = providers.get(i);
                ids[i] = config.providerId;
                if (config.defaultCountryIso != null) {
                    intent.putExtra(config.providerId + ".default_country_iso", config.defaultCountryIso);
                }
            }
            return intent.putExtra("providers", ids).putExtra("theme", theme);
        }
    }
}

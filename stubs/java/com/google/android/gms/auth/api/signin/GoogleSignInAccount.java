/* Stand-in for Google's GoogleSignInAccount (stubs/, see README): the signed-in account's fields, read from the sign-in result Intent's extras. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

public class GoogleSignInAccount {
    private String displayName;
    private String email;
    private String familyName;
    private String givenName;
    private String id;
    private String idToken;
    private String serverAuthCode;
    private Uri photoUrl;

    GoogleSignInAccount() {
    }

    /**
     * Every field is read from a plain string extra here, whereas the real account comes from
     * Google's parcelled sign-in result.
     */
    static GoogleSignInAccount fromIntent(Intent data) {
        GoogleSignInAccount account = new GoogleSignInAccount();
        account.displayName = data.getStringExtra(GoogleSignIn.EXTRA_DISPLAY_NAME);
        account.email = data.getStringExtra(GoogleSignIn.EXTRA_EMAIL);
        account.familyName = data.getStringExtra(GoogleSignIn.EXTRA_FAMILY_NAME);
        account.givenName = data.getStringExtra(GoogleSignIn.EXTRA_GIVEN_NAME);
        account.id = data.getStringExtra(GoogleSignIn.EXTRA_ID);
        account.idToken = data.getStringExtra(GoogleSignIn.EXTRA_ID_TOKEN);
        account.serverAuthCode = data.getStringExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE);
        String photo = data.getStringExtra(GoogleSignIn.EXTRA_PHOTO_URL);
        account.photoUrl = (photo == null || photo.isEmpty()) ? null : Uri.parse(photo);
        return account;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}

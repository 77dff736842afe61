/*
 * Holds a signed-in user's profile with fluent setters that each return this for chaining. Only
 * displayName and email are public, and they are the two fields the activity displays and uses for
 * Dropbox paths. The other six fields are private and nothing inside the class reads them.
 */
package com.bh.android.punchclock.data;

public class Account {

    public String displayName;  //name
    public String email;

    private String familyName;
    private String givenName;
    private String id;
    private String idToken;
    private String photoUrl;
    private String serverAuthCode;

    public Account setDisplayName(String display_name) {
        this.displayName = display_name;
        return this;
    }

    public Account setEmail(String email) {
        this.email = email;
        return this;
    }

    public Account setFamilyName(String family_name) {
        this.familyName = family_name;
        return this;
    }

    public Account setGivenName(String given_name) {
        this.givenName = given_name;
        return this;
    }

    public Account setId(String id) {
        this.id = id;
        return this;
    }

    public Account setIdToken(String id_token) {
        this.idToken = id_token;
        return this;
    }

    public Account setPhotoUrl(String photo_url) {
        this.photoUrl = photo_url;
        return this;
    }

    public Account setServerAuthCode(String server_auth_code) {
        this.serverAuthCode = server_auth_code;
        return this;
    }

}

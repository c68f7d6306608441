// Stand-in for Google Play services' AppSetIdInfo (obfuscated: a() = getId()).
package com.google.android.gms.appset;

public class AppSetIdInfo {
    private final String mId;

    AppSetIdInfo(String id) {
        mId = id;
    }

    public String a() {
        return mId;
    }
}

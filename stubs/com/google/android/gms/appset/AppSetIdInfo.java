// Stand-in for Google Play services' AppSetIdInfo.
package com.google.android.gms.appset;

/**
 * Play services' AppSetIdInfo also has getScope(); this one has none.
 */
public class AppSetIdInfo {
    private final String mId;

    AppSetIdInfo(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}

/*
 * Holds the settings of one ad request and answers extra-value lookups for it. Comma-separated
 * key=value tags are parsed once, in the constructor, into a map, and getExtraValue prefers those
 * values over the Config's value for the inventory id, looked up under a key qualified by platform
 * and ad type.
 */
package com.zensatia.ads.mediation;

import android.text.TextUtils;

import com.zensatia.ads.mediation.common.Config;
import com.zensatia.ads.mediation.model.AdSchedule;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AdContext {
    private Config mConfig = null;

    private String mPlatform = null;
    private String mTags = null;
    private String mInventoryId = null;
    private long mUserActionTime = 0 ;

    private AdType mAdType = AdType.BANNER;
    private Map<String, String> mServerExtras = new HashMap<String, String>();

    public AdContext(Config conf, String inventoryId, String platform, String tags, AdType adType, long userActionTime) {
        mConfig = conf;
        mInventoryId = inventoryId;
        mPlatform = platform;
        mTags = tags;
        mAdType = adType;
        mUserActionTime = userActionTime;

        parseServerExtras();
    }

    public static AdContext create(Config conf, String inventoryId, AdSchedule adSch, AdType adType, long userActionTime) {
        return new AdContext(conf, inventoryId, adSch.name, adSch.tag, adType, userActionTime);
    }

    private void parseServerExtras() {
        if (TextUtils.isEmpty(mTags)) return;

        String[] sArray = mTags.split(",");
        if (sArray != null && sArray.length > 0) {
            for (String s : sArray) {
                try {
                    if (s.contains("=")) {
                        // For " b = x " the entry is trimmed to b→x; "k=a=b" keeps only "a", and
                        // "k=" splits into one element, so pair[1] throws and the catch skips the
                        // entry.
                        String[] pair = s.split("=");
                        mServerExtras.put(pair[0].trim(), pair[1].trim());
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public AdType getAdType() {
        return mAdType;
    }

    public String getExtraValue(String key) {
        String val = getServerExtraValue(key);
        if (! TextUtils.isEmpty(val))
            return val;

        return getLocalExtraValue(key);

    }


    // 전송받은 서버코드 내에는 type 되어 있지 않음. 따라서 여기서  타입부터 채워서 전달함.
    public String getLocalExtraValue(String key) {
        boolean isAppKey = key.startsWith(mPlatform.toLowerCase(Locale.US));
        boolean isPubKey =  mAdType.hasTypePrefix(key) ||
                key.startsWith("app") ||
                key.startsWith("pub.");

        // With platform "Foo", "id" becomes "foo.<ad type string>.id", "pub.id" becomes
        // "foo.pub.id", and "foo.id" stays as is; a key with both the platform prefix and a
        // pub-style prefix still gets the platform prepended.
        if (!isAppKey && !isPubKey)
            key = mPlatform.toLowerCase(Locale.US) + "."
                    + mAdType.toString() + "."
                    + key;
        else if (isPubKey)
            key = mPlatform.toLowerCase(Locale.US) + "."
                    + key;

        return mConfig.getExtraValue(mInventoryId, key);
    }

    public String getServerExtraValue(String key) {
        return mServerExtras.get(key);
    }

    public String getTags() {
        return mTags;
    }

    public long getUserActionTime() {
        return  mUserActionTime;
    }

    public boolean isInActiveActionState() {
        Date d = new Date();
        // True when the action time is less than 60 000 ms before now; an action time in the
        // future also counts as active.
        return d.getTime() - mUserActionTime< 60*1000L;
    }

}

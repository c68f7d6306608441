package com.zensatia.ads.sdk.common.type;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One ad request; the field names are the request parameter names.
 */
public class AdRequest {
    /**
     * Primitive fields (reqId, test, dnt) are never null, so they are always sent, as 0 or false
     * when not set.
     */
    public int reqId;
    public String requestedFrom;
    public PlatformType ptype;
    public String appId;
    public String unitId;
    public String appversion;
    public String sdkversion;

    public AdType adType;
    public boolean test;
    public String ua;
    public OsType os;
    public String osv;
    public String udid;
    public DeviceType dtype;
    public String vendor;
    public String model;
    public String language;
    public String country;
    public int dnt;
    public String carrier;
    public String connectionType;
    public List<AssetType> assetTypes;
    public List<ApiType> supportedApis;

    public String gender;
    public Integer yearOfBirth;
    public Integer age;
    public String keyword;

    public Float lon;
    public Float lat;
    public String zip;
    public String city;
    public String region;

    /**
     * The set fields by name; null fields are left out and lists are kept as lists, so each item
     * becomes its own parameter.
     */
    public Map<String, Object> asMap() {
        Map<String, Object> map = new HashMap<>();
        // getFields returns only public fields, so adding a public field adds a request parameter.
        // The map has no fixed order.
        for (Field field : AdRequest.class.getFields()) {
            try {
                Object value = field.get(this);
                if (value != null) {
                    map.put(field.getName(), value);
                }
            } catch (IllegalAccessException e) {
                // Public fields of this class are always accessible, so this is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }
        return map;
    }
}

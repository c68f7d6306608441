/*
 * Mutable holder for the user's gender, year of birth, age and keywords, all null until set;
 * setters accept null to clear a value.
 */
package com.zensatia.ads.sdk.common;

/**
 * User targeting sent with each ad request; unset values are left out of the request.
 */
public class TargetingData {
    private String mGender;
    /**
     * Boxed Integer rather than int, so null can mean unset while 0 stays a real value.
     */
    private Integer mYearOfBirth;
    private Integer mAge;
    private String mKeywords;

    public String getGender() {
        return mGender;
    }

    public void setGender(String gender) {
        mGender = gender;
    }

    public Integer getYearOfBirth() {
        return mYearOfBirth;
    }

    public void setYearOfBirth(Integer yearOfBirth) {
        mYearOfBirth = yearOfBirth;
    }

    public Integer getAge() {
        return mAge;
    }

    public void setAge(Integer age) {
        mAge = age;
    }

    public String getKeywords() {
        return mKeywords;
    }

    public void setKeywords(String keywords) {
        mKeywords = keywords;
    }
}

/*
 * Holds one call row for the recent-call and blocked-call adapters. The first constructor fills
 * the fields the blocked list reads, which are call type and sub category. The second fills those
 * the recent list reads, which are count, time and direction. Any field a constructor skips stays
 * null or 0.
 */
package com.ixnebex.callblocker.adapters;

import androidx.room.Ignore;

public class RecentCallList {

    private String name, typeOfCall, timeOfCall, subCategory, callType;
    private final String phoneNumber;
    private Boolean isBlocked;
    private int count;

    public RecentCallList(String name, String phoneNumber, boolean isBlocked, String callType, String subCategory) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.callType = callType;
        this.subCategory = subCategory;
        this.isBlocked = isBlocked;
    }

    @Ignore
    public RecentCallList(String name, String phoneNumber, boolean isBlocked, int count, String timeOfCall, String typeOfCall) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.isBlocked = isBlocked;
        this.count = count;
        this.timeOfCall = timeOfCall;
        this.typeOfCall = typeOfCall;
    }

    /**
     * getBlocked and getIsBlocked both return the same field.
     */
    public Boolean getBlocked() {
        return isBlocked;
    }

    public String getCallType() {
        return callType;
    }

    public int getCount() {
        return count;
    }

    public Boolean getIsBlocked() {
        return isBlocked;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public String getTimeOfCall() {
        return timeOfCall;
    }

    public String getTypeOfCall() {
        return typeOfCall;
    }

    public void setBlocked(Boolean blocked) {
        isBlocked = blocked;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public void setTimeOfCall(String timeOfCall) {
        this.timeOfCall = timeOfCall;
    }

    public void setTypeOfCall(String typeOfCall) {
        this.typeOfCall = typeOfCall;
    }

    /**
     * Unboxes isBlocked, so it throws if setBlocked was given null; otherwise it flips the flag.
     */
    public void toggleBlocked() {
        isBlocked = !isBlocked;
    }

}

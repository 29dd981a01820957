/*
 * Holds a user's profile fields with a getter and setter for each and a public no-argument
 * constructor. Strings start empty and blocked starts false, so a new object has no null fields.
 */
package com.zenlator.kitabi.StoreModule;

public class UserProfile {

    String admobid = "";
    /**
     * A boxed Boolean, so setBlocked can store null. getBlocked then returns null, and unboxing it
     * to boolean throws NullPointerException.
     */
    Boolean blocked = false;
    String emailAddress = "";
    String name = "";
    String uid = "";
    String usertype = "";
    String mobilenum = "";

    public UserProfile(){

    }

    public String getAdmobid() {
        return admobid;
    }

    public void setAdmobid(String admobid) {
        this.admobid = admobid;
    }

    public Boolean getBlocked() {
        return blocked;
    }

    public void setBlocked(Boolean blocked) {
        this.blocked = blocked;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsertype() {
        return usertype;
    }

    public void setUsertype(String usertype) {
        this.usertype = usertype;
    }

    public String getMobilenum() {
        return mobilenum;
    }

    public void setMobilenum(String mobilenum) {
        this.mobilenum = mobilenum;
    }
}

/*
 * Holds a user profile: names, email, gender, image address, a token string, mobile number and a
 * long date of birth. The two constructors fill different sets of fields, and only the mobile
 * number and the token can change afterwards, through setters.
 */
package com.FenbeTia.FenbeTia_android.models;

public class User {

    private String first_name;
    private String last_name;
    /**
     * Stored as passed rather than built from first_name and last_name, so it can disagree with
     * them.
     */
    private String full_name;
    private String email;
    private String gender;
    private String image_url;
    private String FIRToken;
    private String mobile_number;
    /**
     * Stays 0 when the seven-argument constructor is used.
     */
    private long date_of_birth;

    public User() {
    }

    public User(String first_name, String last_name, String full_name, String email, String gender, String image_url,
                String FIRToken, String mobile_number, long date_of_birth) {
        this.first_name = first_name;
        this.last_name = last_name;
        this.full_name = full_name;
        this.email = email;
        this.gender = gender;
        this.image_url = image_url;
        this.FIRToken = FIRToken;
        this.mobile_number = mobile_number;
        this.date_of_birth = date_of_birth;
    }

    /**
     * The argument order differs from the nine-argument constructor: mobile_number comes before
     * image_url here, and FIRToken and date_of_birth are left unset (null and 0).
     */
    public User(String first_name, String last_name, String full_name, String email, String gender, String mobile_number, String image_url) {
        this.first_name = first_name;
        this.last_name = last_name;
        this.full_name = full_name;
        this.email = email;
        this.gender = gender;
        this.mobile_number = mobile_number;
        this.image_url = image_url;
    }

    public String getFirst_name() { return first_name; }
    public String getLast_name() {
        return last_name;
    }
    public String getFull_name() {
        return full_name;
    }
    public String getEmail() {
        return email;
    }
    public String getGender() {
        return gender;
    }
    public String getImage_url() { return image_url; }
    public String getMobile_number() { return mobile_number; }
    public long getDate_of_birth() { return date_of_birth; }
    /**
     * Uses camel case, unlike its getter getMobile_number, but writes the same field.
     */
    public void setMobileNumber(String mobile_number) { this.mobile_number = mobile_number; }
    public String getFIRToken() { return FIRToken; }
    public void setFIRToken(String FIRToken) { this.FIRToken = FIRToken; }
}

/*
 * Read-only username and phone; there are no setters.
 */
package com.norbetro.ydbleapi.bean;

/**
 * access token对应的用户
 */
public class UserInfo {

    private String username;
    private String phone;

    public String getUsername() {
        return username;
    }

    public String getPhone() {
        return phone;
    }
}

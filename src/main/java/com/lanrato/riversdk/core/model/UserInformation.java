/*
 * Single shared holder for the logged-in account name, which is null until the game calls
 * setLoginAccount; each call replaces it.
 */
package com.lanrato.riversdk.core.model;

/**
 * 当前登录的用户信息，由游戏登录后设置
 */
public class UserInformation {

    private static final UserInformation instance = new UserInformation();

    private String loginAccount;

    private UserInformation() {
    }

    public static UserInformation getInstance() {
        return instance;
    }

    public void setLoginAccount(String loginAccount) {
        this.loginAccount = loginAccount;
    }

    public String getLoginAccount() {
        return loginAccount;
    }
}

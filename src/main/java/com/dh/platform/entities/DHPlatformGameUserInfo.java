package com.dh.platform.entities;

/**
 * The game's current role, sent with each order.
 */
public class DHPlatformGameUserInfo {
    public String roleId = "";
    public String roleName = "";
}

/*
 * Reads the signed-in user's unit and union id from the Shiro principal.
 */
package io.v.nutz.base.utils;

import io.v.nutz.activity.models.ActivityBasicUnit;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.util.ShiroUtil;

/**
 * 当前登录人的单位与工会
 */
public class Vi {

    public static ActivityBasicUnit getUnit() {
        Sys_user user = (Sys_user) ShiroUtil.getPrincipal();
        // Never returns null: with no principal, or a user without a loaded unit, it returns an
        // empty ActivityBasicUnit.
        return user == null || user.getUnit() == null ? new ActivityBasicUnit() : user.getUnit();
    }

    public static String getUnionId() {
        // Read by reflection from the principal; null when nobody is signed in.
        return (String) ShiroUtil.getPrincipalProperty("unionid");
    }
}

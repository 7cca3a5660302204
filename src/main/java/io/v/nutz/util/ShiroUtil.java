/*
 * Works on the Shiro subject bound to the current thread: its principal, any principal property
 * read by reflection, the principal's id, and role checks.
 */
package io.v.nutz.util;

import java.util.Arrays;
import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.nutz.lang.Mirror;

/**
 * 当前登录人(Sys_user)及其角色
 */
public class ShiroUtil {

    public static Object getPrincipal() {
        return SecurityUtils.getSubject().getPrincipal();
    }

    public static Object getPrincipalProperty(String property) {
        Object principal = getPrincipal();
        // Mirror reads the named property from the principal; with no principal the result is null
        // rather than an error.
        return principal == null ? null : Mirror.me(principal).getValue(principal, property);
    }

    public static String getUserId() {
        return (String) getPrincipalProperty("id");
    }

    public static boolean hasRole(String role) {
        return SecurityUtils.getSubject().hasRole(role);
    }

    public static boolean hasAnyRoles(String... roles) {
        return hasAnyRoles(Arrays.asList(roles));
    }

    public static boolean hasAnyRoles(List<String> roles) {
        // Stops at the first role the subject holds; an empty list gives false.
        return roles.stream().anyMatch(ShiroUtil::hasRole);
    }
}

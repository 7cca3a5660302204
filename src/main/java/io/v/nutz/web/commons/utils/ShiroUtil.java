package io.v.nutz.web.commons.utils;

/**
 * 同 io.v.nutz.util.ShiroUtil
 */
public class ShiroUtil extends io.v.nutz.util.ShiroUtil {
}

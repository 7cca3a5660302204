package io.v.nutz.base.utils;

import org.nutz.ioc.loader.annotation.IocBean;

/**
 * An IoC bean with no members.
 */
@IocBean
public class SendMsg {
}

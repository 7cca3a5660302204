package io.v.nutz.msgNotify.service;

import io.v.nutz.sys.models.User;

import java.util.List;
import java.util.Map;

import org.nutz.ioc.loader.annotation.IocBean;

/**
 * Builds recipient lists in the shape that MsgApi.sendMsg reads under the touser key.
 */
@IocBean
public class MsgNotifyService {

    /**
     * 消息接收人: [{touser: 登录名}]
     */
    public List<Map> formatUse(User user) {
        // Map.of rejects null values, so a user without a login name throws a
        // NullPointerException.
        return List.of(Map.of("touser", user.getLoginname()));
    }
}

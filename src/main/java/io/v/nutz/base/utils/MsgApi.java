/*
 * Sends one text to a set of users through each requested tool, each tool given as a map with a
 * tool key. Only the wechat_enterprise tool is handled: a JSON body naming the users is posted to
 * the URL held in the msg.wechat.url setting.
 */
package io.v.nutz.base.utils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.nutz.http.Header;
import org.nutz.http.Http;
import org.nutz.ioc.impl.PropertiesProxy;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;
import org.nutz.log.Log;
import org.nutz.log.Logs;

/**
 * 消息发送: 企业微信文本消息发往 msg.wechat.url
 */
@IocBean
public class MsgApi {

    private static final Log log = Logs.get();

    public enum sendTool {
        wechat_enterprise
    }

    @Inject
    private PropertiesProxy conf;

    public void sendMsg(String content, List<Map> users, List<Map> tools) {
        // Joins each user's touser value with a vertical bar, so users a and b become a|b; a
        // missing key becomes the text null.
        String touser = users.stream().map(user -> String.valueOf(user.get("touser"))).collect(Collectors.joining("|"));
        for (Map tool : tools) {
            // Entries naming any other tool are skipped without notice, and each matching entry
            // posts the message again.
            if (sendTool.wechat_enterprise.name().equals(tool.get("tool"))) {
                NutMap body = NutMap.NEW().addv("touser", touser).addv("msgtype", "text").addv("text", NutMap.NEW().addv("content", content));
                try {
                    // Waits up to 5000 ms; any failure is only logged and never reaches the
                    // caller.
                    Http.post3(conf.get("msg.wechat.url"), Json.toJson(body), Header.create().asJsonContentType(), 5000);
                } catch (Exception e) {
                    log.warn("企业微信消息发送失败", e);
                }
            }
        }
    }
}

/*
 * Signs in as one ordinary user and opens each mobile page, checking that it answers 200 and
 * carries the expected title.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.Test;

public class PagesTest extends ServiceTest {

    @Test
    public void eachPageOpens() throws Exception {
        // The empty roles string means every page listed must open for a person with no roles.
        String person = user(unit(), "");
        Map<String, String> titles = Map.ofEntries(
                Map.entry("Sports/list/activityList", "活动列表"),
                Map.entry("Sports/list/activityEventList", "活动项目"),
                Map.entry("myActivity/goMyProject", "我的项目"),
                Map.entry("site/info", "场地预约"),
                Map.entry("site/info/reserve", "预约申请"),
                Map.entry("site/info/my", "我的预约"),
                Map.entry("site/audit", "场地审核"),
                Map.entry("myActivity", "我的活动"),
                Map.entry("myActivity/goSign", "签到"),
                Map.entry("unionActivity", "活动报名"),
                Map.entry("unionActivity/goReg?signUpMethod=1", "个人报名"),
                Map.entry("unionActivity/goReg?signUpMethod=2", "工会报名"));
        // Map.ofEntries keeps no order, so pages are opened in an arbitrary order; each assertion
        // message is the path, so a failure names the page.
        for (var page : titles.entrySet()) {
            HttpResponse<String> response = send(person, page.getKey());
            assertEquals(page.getKey(), 200, response.statusCode());
            // Matches the whole title element, so a title that only contains the text elsewhere
            // does not pass.
            assertTrue(page.getKey(), response.body().contains("<title>" + page.getValue() + "</title>"));
        }
    }
}

/*
 * Serves the mobile venue pages and the JSON endpoints behind them: listing open venues, showing
 * which opening slots of a venue are booked, submitting a booking request and letting the current
 * user list, cancel or annotate their own requests. One request is stored as one
 * activity_site_reserve row per slot, and all of its rows share a generated sqid. The cancel,
 * annotate and my-bookings endpoints all work on whole requests through that sqid. A new request
 * starts in the start state of the audit flow for the venue type's module. The approvers of that
 * state are then sent an enterprise WeChat message. Booked status is judged only by reservation
 * states whose stateAuditType is 3 in that module.
 */
package io.v.nutz.mobile.activity.site;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.activity.models.ActivitySiteInfo;
import io.v.nutz.activity.models.ActivitySiteReserve;
import io.v.nutz.activity.services.ActivityCommonService;
import io.v.nutz.activity.services.SiteInfoService;
import io.v.nutz.activity.services.SiteReserveService;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.constant.AuditTypeEnum;
import io.v.nutz.base.utils.MsgApi;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.util.ShiroUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@Ok("json:full")
@At("/mobile/activity/site/info")
// 场地管理
public class SiteInfoMobileController {

    @Inject
    private SiteInfoService siteInfoService;

    @Inject
    private SiteReserveService siteReserveService;

    @Inject
    private SysUserService sysUserService;

    @Inject
    private ActivityCommonService activityCommonService;

    @Inject
    private Dao dao;

    @Inject
    private MsgApi msgApi;

    @At("")
    @Ok("beetl:mobile/activity/site/info.html")
    public void index() {
        
    }

    @At("/reserve")
    @Ok("beetl:mobile/activity/site/reserve.html")
    public void reserve() {
        
    }

    @At("/my")
    @Ok("beetl:mobile/activity/site/my.html")
    public void my() {
        
    }

    @At("/pageData")
    @Ok("json:full")
    @ViReturn
    public Object pageData(PageForm pageForm, @Param("typeId") String typeId) {
        // The count column counts this venue's reservations whose state is the module's
        // stateAuditType 3 state. The LEFT JOIN on audit_state gives one row per state of the
        // module, so the group by on info.id is what keeps each venue to a single row.
        Sql sql = Sqls.create("""
                    SELECT
                    	info.*,
                    	type.meetingTypeName,
                    	type.moduleName,
                    	(select unitname from `user` where username = info.contact_person) as unitname,
                    	( SELECT count( 1 ) FROM activity_site_reserve WHERE site_id = info.id AND reserve_state = (select stateId from audit_state where module = (select moduleName from activity_type where id = info.typeId) and stateAuditType = 3)) count
                    FROM
                    	activity_site_info info
                    	LEFT JOIN activity_type type ON type.id = info.typeId
                    	LEFT JOIN audit_state state ON state.module = type.moduleName
                    $condition
                    """);

        Cnd cnd = Cnd.NEW();
        // Only venues whose state flag is true are listed.
        cnd.and("info.state", "=", true);

        if (StringUtils.isNotBlank(pageForm.getSearchKeyword())) {
            // The keyword may match either the name or the address. The two LIKEs are grouped so
            // that the OR stays inside one clause ANDed with the other filters.
            SqlExpressionGroup seg = new SqlExpressionGroup();
            seg.orLike("info.name", pageForm.getSearchKeyword());
            seg.orLike("info.address", pageForm.getSearchKeyword());
            cnd.and(seg);
        }
        // 查询条件
        if (StrUtil.isNotBlank(typeId)) {
            cnd.andEX("info.typeId", "=", typeId);
        }
        cnd.groupBy("info.id");
        sql.setCondition(cnd);
        Pagination pagination = siteInfoService.listPage(pageForm.getPageNumber(),
                pageForm.getPageSize(),
                sql
        );

        List<Object> list = pagination.getList();
        // open_hours holds a JSON array of slots, each with start_time and end_time, assumed to be
        // in time order. open_time spans from the first slot's start to the last slot's end: slots
        // 08:00-10:00 and 14:00-18:00 give "08:00 - 18:00". Every venue needs at least one slot
        // for get(0) to succeed.
        list.forEach(item -> {
            Record map = (Record) item;
            String openHours = map.getString("open_hours");
            List<NutMap> nutMaps = Json.fromJsonAsList(NutMap.class, openHours);
            // 取每天前后时间段
            String start_time = nutMaps.get(0).getString("start_time");
            String end_time = nutMaps.get(nutMaps.size() - 1).getString("end_time");
            map.put("open_time", start_time + " - " + end_time);
        });
        return pagination;
    }

    // 我的预定
    @At("/myReserve")
    @Ok("json:full")
    @ViReturn
    public Object myReserve(PageForm pageForm,
            @Param("timeSwitch") Boolean timeSwitch,
            @Param("time") String time,
            @Param("typeId") String typeId) {
        // Rows are grouped by sqid, so each request comes back as one row. days is the number of
        // slot rows in the request, and concat_day joins their days in ascending order.
        Sql sql = Sqls.create("""
                    select 
                        ar.*,
                        `as`.stateName ,
                        info.name,
                        info.address,
                        `as`.stateAuditType,
                        count(sqid) days,
                        GROUP_CONCAT(reserve_day order by reserve_day asc) concat_day
                    from 
                         activity_site_reserve ar
                         left join activity_site_info info on info.id = ar.site_id
                         left join audit_state `as` on ar.reserve_state=`as`.stateId 
                    $condition
                    """);

        Cnd cnd = Cnd.NEW();

        if (StringUtils.isNotBlank(pageForm.getSearchKeyword())) {
            SqlExpressionGroup seg = new SqlExpressionGroup();
            seg.orLike("info.name", pageForm.getSearchKeyword());
            seg.orLike("info.address", pageForm.getSearchKeyword());
            cnd.and(seg);
        }

        // 查询条件
        if (StrUtil.isNotBlank(typeId)) {
            cnd.andEX("info.typeId", "=", typeId);
        }

        // 查询条件
        if (!Boolean.TRUE.equals(timeSwitch) && StrUtil.isNotBlank(time)) {
            // When timeSwitch is not true and time is given, only requests are kept where the
            // first seven characters of reserve_day equal time, a year-month prefix.
            cnd.and("left(ar.reserve_day, 7)", "=", time);
        }

        // This always limits the list to the logged-in user's own requests, whatever the other
        // filters are.
        cnd.and("reserve_person_id", "=", ShiroUtil.getPrincipalProperty("id"));
        cnd.groupBy("sqid");

        sql.setCondition(cnd);

        return siteInfoService.listPage(pageForm.getPageNumber(),
                pageForm.getPageSize(),
                sql
        );
    }

    // 获取场地详细信息
    @At("/getDetail")
    @Ok("json:full")
    @ViReturn
    public Object getDetail(String id) {
        return siteInfoService.fetch(id);
    }

    // 申请中状态，取消申请
    @At("/rollback")
    @Ok("json:full")
    @ViReturn
    public Object rollback(String id) {
        // Only the requester may cancel. The request must also be at or below the start state code
        // of its module, so once it has moved past the start state it can no longer be withdrawn.
        ActivitySiteReserve fetch = siteReserveService.fetch(id);
        if (!fetch.getReserve_person_id().equals(ShiroUtil.getUserId())) {
            return Result.error("只能撤销本人的预约申请");
        }
        // The module is resolved from the reservation's site id, the same lookup reserveDo uses
        // when it creates the request.
        String moduleName = activityCommonService.findModuleNameByActivityId(fetch.getSite_id());
        Integer stateCode = activityCommonService.findStartStateCodeByModuleName(moduleName);
        if (fetch.getReserve_state() > stateCode) {
            return Result.error("当前状态不能进行撤销操作");
        }
        // 按预定申请编码删除同一申请的全部记录
        siteReserveService.clear(Cnd.NEW().and("sqid", "=", fetch.getSqid()));
        return null;
    }

    // 填写预约撤销原因
    @At("/backOption")
    @Ok("json:full")
    @ViReturn
    public Object backOption(String id,
            String option) {
        ActivitySiteReserve fetch = siteReserveService.fetch(id);
        if (!fetch.getReserve_person_id().equals(ShiroUtil.getUserId())) {
            return Result.error("只能填写本人预约的撤销原因");
        }
        // The reason is written to every slot row that shares the request's sqid, not just the row
        // whose id was passed.
        siteReserveService.update(Chain.make("back_option", option), Cnd.NEW().and("sqid", "=", fetch.getSqid()));
        return null;
    }

    // 获取某个场地情况
    @At("/getReserve")
    @Ok("json:full")
    @ViReturn
    public Object getReserve(String siteId, String day) {
        ActivitySiteInfo fetch = siteInfoService.fetch(siteId);
        // 开放时间
        List<NutMap> hours = fetch.getOpen_hours();
        // 查询预定情况
        Sql sql = Sqls.create("""
                    select * from activity_site_reserve $condition
                    """);

        Cnd cnd = Cnd.NEW();
        cnd.and("site_id", "=", siteId);
        if (StrUtil.isNotBlank(day)) {
            cnd.and("reserve_day", "=", day);
        }
        // Only reservations in the stateAuditType 3 states of the venue type's module count as
        // booked. The type id is escaped before it is concatenated into this raw SQL fragment.
        cnd.and(new Static("reserve_state in (select stateId from audit_state where module=(select moduleName from activity_type where id = '" + Sqls.escapeSqlFieldValue(String.valueOf(fetch.getTypeId())) + "')  and stateAuditType=3)"));
        sql.setCondition(cnd);

        List<Record> list = siteReserveService.list(sql);
        // A slot counts as booked only on an exact "start-end" match. For example, a 08:00-10:00
        // reservation marks the 08:00-10:00 slot but not an overlapping 09:00-11:00 one. If day is
        // blank, reservations on any day count.
        List<String> times = list.stream()
                .map(o -> o.getString("start_time") + "-" + o.getString("end_time"))
                .collect(Collectors.toList());

        // 标记是否预定时间
        hours.forEach(item -> {
            String t = item.getString("start_time") + "-" + item.getString("end_time");
            item.put("hasReserve", times.contains(t));
        });

        return hours;
    }

    // 预定申请
    @At("/reserveDo")
    @Ok("json:full")
    @ViReturn
    public Object reserveDo(String siteId, String times, String message) {
        // 寻找流程的开始状态
        String moduleName = activityCommonService.findModuleNameByActivityId(siteId);
        Integer stateCode = activityCommonService.findStartStateCodeByModuleName(moduleName);
        // Without a start state for the module, nothing is inserted and no one is notified.
        if (stateCode == null) {
            return null;
        }

        Sys_user user = (Sys_user) ShiroUtil.getPrincipal();
        List<ActivitySiteReserve> reserves = new ArrayList<>();
        // times is a JSON array of objects with day, start_time and end_time, one per requested
        // slot.
        List<NutMap> nutMaps = Json.fromJsonAsList(NutMap.class, times);

        // 用于发送消息提示
        String days = "";
        /*
         * sqid  相同 
         */
        String sqid = R.UU32();
        for (NutMap item : nutMaps) {
            ActivitySiteReserve as = new ActivitySiteReserve();
            as.setSqid(sqid);
            as.setSite_id(siteId);
            as.setReserve_person(user.getUsername());
            as.setReserve_person_id(user.getId());
            as.setReserve_person_unit(user.getUnit() == null ? null : user.getUnit().getName());
            as.setReserve_person_phone(user.getMobile());
            as.setReserve_cause(message);
            as.setReserve_state(stateCode);
            as.setReserve_day(item.getString("day"));
            as.setStart_time(item.getString("start_time"));
            as.setEnd_time(item.getString("end_time"));

            // days builds up as "d1,d2," and the trailing comma is cut off below. This needs at
            // least one slot, because with none the substring end becomes -1.
            days += (item.getString("day") + ",");
            reserves.add(as);
        }

        days = days.substring(0, days.length() - 1);

        // 入库
        siteReserveService.insert(reserves);

        // 发送通知审核
        // 找到审核人
        Sql sql = Sqls.create("""
                    select userId,u.loginname,u.username from audit_state_user asu
                    left join `user` u on u.id = asu.userId left join audit_state s on s.stateId=asu.stateId $condition
                    """);

        // Approvers are the users assigned to the request's start state, limited to states of the
        // AUDIT audit type.
        Cnd cnd = Cnd.NEW();
        cnd.and("asu.stateId", "=", stateCode);
        cnd.and("s.stateAuditType", "=", AuditTypeEnum.AUDIT.getValue());

        // For the infantRoom module, only approvers in the requester's own unit are notified.
        if ("infantRoom".equals(moduleName)) {
            String unitId = ShiroUtil.getPrincipalProperty("unitid").toString();
            cnd.and("u.unitid", "=", unitId);
        }

        sql.setCondition(cnd);
        List<Record> list = siteReserveService.list(sql);

        // Each approver gets a separate message, addressed by login name and sent through the
        // enterprise WeChat tool. The venue name is fetched again for each approver.
        for (Record item : list) {
            String content = "%s老师您好！%s老师预约%s日使用%s，请您通过门户网站或企业微信登录智慧工会平台进行审核。".formatted(
                    item.getString("username"),
                    user.getUsername(),
                    days,
                    siteInfoService.fetch(siteId).getName()
            );

            ArrayList<Map> users = new ArrayList<>();
            users.add(Map.of("touser", item.getString("loginname")));

            msgApi.sendMsg(content, users, List.of(Map.of("tool", MsgApi.sendTool.wechat_enterprise.name())));
        }

        return null;
    }

    /**
     * 获取当前已经选择了的预订时间
     */
    @At("/getMyReservation")
    @Ok("json:full")
    @ViReturn
    public Object getMyReservation(String site_id) {
        // This returns the user's reservations in every state. The site filter clause is added
        // only when site_id is given, and the siteId parameter is simply unused when the clause is
        // absent.
        Sql sql = Sqls.create("""
                SELECT
                	reserve_day,
                	start_time,
                	end_time
                FROM
                	`activity_site_reserve`
                WHERE
                	reserve_person_id = @userId
                """ + (StrUtil.isBlank(site_id) ? "" : "AND site_id = @siteId"));
        sql.setParam("userId", ShiroUtil.getPrincipalProperty("id")).setParam("siteId", site_id);
        return siteReserveService.list(sql);
    }
}

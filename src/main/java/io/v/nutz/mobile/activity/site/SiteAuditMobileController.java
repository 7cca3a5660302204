/*
 * Mobile audit workflow for site reservations. A reservation request is stored as one
 * activity_site_reserve row per day, and the rows are tied together by sqid. pageData lists the
 * sites whose audit states the caller may act on, each with a pending count. getLeaveUser returns,
 * for one site, either the pending request groups or the ones the caller has already handled.
 * audit moves every row of a request to the next state and appends an entry to each row's
 * auditList JSON. It then messages either the applicant or the next state's auditors. That
 * auditList JSON is also what the read queries search with JSON_CONTAINS on auditUser.
 */
package io.v.nutz.mobile.activity.site;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.activity.models.ActivitySiteReserve;
import io.v.nutz.activity.services.ActivityCommonService;
import io.v.nutz.activity.services.SiteInfoService;
import io.v.nutz.activity.services.SiteReserveService;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.MsgApi;
import io.v.nutz.base.utils.SendMsg;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.constant.AuditTypeEnum;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.msgNotify.service.MsgNotifyService;
import io.v.nutz.sys.models.User;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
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
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@Ok("json:full")
@At("/mobile/activity/site/audit")
public class SiteAuditMobileController {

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
    @Inject
    private SendMsg sendMsg;
    @Inject
    private MsgNotifyService msgNotifyService;

    /**
     * Renders the mobile audit page. The data comes from the JSON routes below.
     */
    @At("")
    @Ok("beetl:mobile/activity/site/audit.html")
    public void index() {
    }

    @At("/pageData")
    @Ok("json:full")
    @ViReturn
    public Object pageData(PageForm pageForm, @Param("typeId") String typeId) {
        // The audit column counts distinct requests (sqid) at this site whose auditList already
        // holds an entry by the caller, that is, requests the caller has acted on.
        Sql sql = Sqls.create("""
                SELECT
                	info.*,
                	type.meetingTypeName,
                	type.moduleName,
                	(select unitname from `user` where username = info.contact_person) as unitname,
                    (select count(DISTINCT sqid) from activity_site_reserve where site_id=info.id and JSON_CONTAINS(auditList, JSON_OBJECT('auditUser', @userid))) as audit
                FROM
                	activity_site_info info
                	LEFT JOIN activity_type type ON type.id = info.typeId
                	LEFT JOIN audit_state state ON state.module = type.moduleName
                $condition
                """);

        // Binds the @userid placeholder used by the audit subquery to the caller's id.
        sql.setParam("userid", ShiroUtil.getPrincipalProperty("id"));

        CndPlus cnd = CndPlus.create();
        // 相关模块状态记录id
        cnd.andEX("state.stateId", "in", activityCommonService.findStateIdForMeCanAudit());
        // 状态
        cnd.and("info.state", "=", true);

        // The OR-ed name and address matches are grouped so the OR stays inside one bracket and
        // does not loosen the other AND conditions.
        if (StringUtils.isNotBlank(pageForm.getSearchKeyword())) {
            SqlExpressionGroup seg = new SqlExpressionGroup();
            seg.orLike("info.name", pageForm.getSearchKeyword());
            seg.orLike("info.address", pageForm.getSearchKeyword());
            cnd.and(seg);
        }

        // 场地类型
        if (StrUtil.isNotBlank(typeId)) {
            cnd.andEX("info.typeId", "=", typeId);
        }
        // The join to audit_state can yield several rows per site, so grouping by info.id keeps
        // one row per site.
        cnd.groupBy("info.id");
        sql.setCondition(cnd);

        // After paging, each site row runs one more query to count its pending request groups and
        // stores that count as no_audit. With a page size of 10, that is 10 extra queries.
        var pagination = siteInfoService.listPage(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
        List<Object> list = pagination.getList();
        list.forEach(item -> {
            var map = (Record) item;
            List<NutMap> canAuditUserByLoginUser = getCanAuditUserByLoginUser(map.getString("id"), map.getString("moduleName"));
            map.put("no_audit", canAuditUserByLoginUser.size());
        });

        return pagination;
    }

    @At("/getLeaveUser")
    @Ok("json:full")
    @ViReturn
    public Object getLeaveUser(String siteId, String moduleName, String auditType) {
        // Only the exact value "canAudit" selects pending requests. Any other value, null
        // included, returns the requests the caller has already audited.
        return "canAudit".equals(auditType) ?  getCanAuditUserByLoginUser(siteId, moduleName) : getHasAuditUserByLoginUser(siteId);
    }

    /**
     * Returns one row per request (sqid) at the site whose current reserve_state is a state
     * assigned to the caller in audit_state_user and is of the AUDIT type. days holds the row
     * count and concat_day the reserved days in ascending order. For example, three day rows give
     * days 3 and concat_day "d1,d2,d3".
     */
    public List<NutMap> getCanAuditUserByLoginUser(String siteId, String moduleName) {
        Sql sql = Sqls.create("""
                SELECT
                    ar.*,
                    u.username,
                    u.loginname,
                    u.sex,
                    u.unitname,
                    state.stateName,
                    count(sqid) days,
                    GROUP_CONCAT(reserve_day order by reserve_day asc) concat_day
                FROM
                    activity_site_reserve ar
                    LEFT JOIN activity_site_info asi ON asi.id = ar.site_id
                    left join `user` u on ar.reserve_person_id=u.id
                    LEFT JOIN audit_state state on state.stateId = ar.reserve_state
                $condition
                """);
        Cnd cnd = Cnd.NEW();
        cnd.andEX("ar.site_id", "=", siteId);
        // Rows whose user has a null or empty username are dropped.
        cnd.and("u.username", "is not", null);
        cnd.and("u.username", "!=", "");

        cnd.and("ar.reserve_state", "in", Sqls.createf("SELECT stateId FROM audit_state_user WHERE userid = '%s'", ShiroUtil.getPrincipalProperty("id")));
        cnd.and("state.stateAuditType", "in", Lang.list(AuditTypeEnum.AUDIT.getValue()));
        // Callers without the sysadmin role see only applicants from their own unit when the
        // site's typeId is 1. Sites of other types are not filtered, because the else branch is
        // 1=1.
        if (!io.v.nutz.util.ShiroUtil.hasAnyRoles("sysadmin")) {
            cnd.and(new Static("if(asi.typeId=1, u.unitid = '" + Vi.getUnit().getId() + "', 1=1)"));
        }
        cnd.groupBy("sqid");
        sql.setCondition(cnd);

        return listMap(sql);
    }

    /**
     * Returns one row per request at the site whose auditList contains an entry by the caller.
     * Each row gets an auditState field holding the caller's decision.
     */
    public List<NutMap> getHasAuditUserByLoginUser(String siteId) {
        Sql sql = Sqls.create("""
                select
                    ar.*,
                    u.username,
                    u.loginname,
                    u.unitname,
                    u.sex,
                    state.stateName,
                    count(sqid) days,
                    GROUP_CONCAT(reserve_day order by reserve_day asc) concat_day
                from
                     activity_site_reserve ar
                left join
                    `user` u on ar.reserve_person_id=u.id
                LEFT JOIN
                    audit_state state on state.stateId = ar.reserve_state
                $condition
                """);
        Cnd cnd = Cnd.NEW();
        cnd.and("site_id", "=", siteId);
        cnd.and(new Static("JSON_CONTAINS(auditList, JSON_OBJECT('auditUser', '" + ShiroUtil.getPrincipalProperty("id") + "'))"));
        cnd.groupBy("sqid");
        sql.setCondition(cnd);

        List<NutMap> list = listMap(sql);
        // The loop keeps overwriting auditState, so when the caller has several entries, the last
        // matching one in list order is reported. The value is null if that entry has no
        // auditState, and false if no entry matches.
        list.forEach(item -> {
            var listMap = Json.fromJsonAsList(NutMap.class, item.getString("auditList"));
            Boolean auditState = false;
            for (var map : listMap) {
                if (map.getString("auditUser").equals(ShiroUtil.getPrincipalProperty("id"))) {
                    auditState = map.get("auditState") == null ? null : map.getBoolean("auditState");
                }
            }
            item.put("auditState", auditState);
        });
        return list;
    }

    @At("/audit")
    @Ok("json:full")
    @ViReturn
    public Object audit(@Param("ids") String[] ids, Audit audit, @Param("isPass") boolean isPass) {
        dao.insert(audit);
        for (String id : ids) {
            var fetch = siteReserveService.fetch(id);
            Integer stateCode = fetch.getReserve_state();
            Integer afterStateCode = activityCommonService.findAfterStateCode(stateCode, isPass);
            // Every day row sharing the fetched row's sqid is moved to the same next state, so one
            // id updates the whole request.
            List<ActivitySiteReserve> reserves = siteReserveService.query(Cnd.NEW().and("sqid", "=", fetch.getSqid()));
            String days = "";
            for(ActivitySiteReserve siteReserve : reserves) {
                siteReserve.setReserve_state(afterStateCode);
                List<NutMap> auditIdList = siteReserve.getAuditList();
                // A null or empty auditList is replaced with a new list before the entry is
                // appended.
                if (Lang.isEmpty(auditIdList)) {
                    auditIdList = new ArrayList<>();
                }
                auditIdList.add(
                        NutMap.NEW()
                                .addv("stateCode", stateCode)
                                .addv("auditId", audit.getId())
                                .addv("auditUser", ShiroUtil.getPrincipalProperty("id"))
                                .addv("auditState", isPass)
                                // 审核意见
                                .addv("auditOption", audit.getAuditOpinion())
                );
                siteReserve.setAuditList(auditIdList);
                // Reserved days are collected as "d1,d2," for the notice text, and the trailing
                // comma is cut after the loop.
                days += siteReserve.getReserve_day() + ",";
                dao.update(siteReserve);
            }

            days = days.substring(0, days.length() -1);

            Integer successCode = activityCommonService.findSuccessStateCode(fetch.getSite_id());
            var siteInfo = siteInfoService.fetch(fetch.getSite_id());
            // When the next state is the site's success state and the site has typeId 1, only the
            // applicant is messaged through enterprise WeChat. A successful result for any other
            // site type sends nothing.
            if (afterStateCode.equals(successCode) && siteInfo.getTypeId() == 1) {
                String content = "%s老师您好！您提交的%s使用申请已通过审批，在预约使用期间可刷校园卡进入母婴室，如有疑问，欢迎咨询校工会。".formatted(fetch.getReserve_person(), siteInfo.getName());
                User user = sysUserService.dao().fetch(User.class, fetch.getReserve_person_id());
                List<Map> formatUse = msgNotifyService.formatUse(user);
                msgApi.sendMsg(content, formatUse, List.of(Map.of("tool", MsgApi.sendTool.wechat_enterprise.name())));
            } else if (!afterStateCode.equals(successCode)) {
                Sql sql = Sqls.create("""
                    select userId,u.loginname,u.username from audit_state_user asu
                    left join `user` u on u.id = asu.userId left join audit_state s on s.stateId=asu.stateId $condition
                    """);
                Cnd cnd = Cnd.NEW();
                cnd.and("asu.stateId", "=", afterStateCode);
                cnd.and("s.stateAuditType", "=", AuditTypeEnum.AUDIT.getValue());

                String moduleName = activityCommonService.findModuleNameByActivityId(fetch.getSite_id());
                // 查询当前登陆人所属二级单位用户
                if ("infantRoom".equals(moduleName)) {
                    String unitId = io.v.nutz.util.ShiroUtil.getPrincipalProperty("unitid").toString();
                    cnd.and("u.unitid", "=", unitId);
                }

                sql.setCondition(cnd);
                List<Record> list = siteReserveService.list(sql);
                for (Record item : list) {
                    String content = "%s老师您好！%s老师预约%s日使用%s，请您通过门户网站或企业微信登录智慧工会平台进行审核。".formatted(item.getString("username"), fetch.getReserve_person(), days, siteInfo.getName());
                    var users = new ArrayList<Map>();
                    // Each recipient gets a separate message, addressed by loginname as touser.
                    users.add(Map.of("touser", item.getString("loginname")));
                    msgApi.sendMsg(content, users,
                            List.of(Map.of("tool", MsgApi.sendTool.wechat_enterprise.name()))
                    );
                }
            }
        }
        return null;
    }

    /**
     * Runs the SQL with a maps callback, so each result row comes back as a NutMap keyed by column
     * label.
     */
    public List<NutMap> listMap(Sql sql) {
        sql.setCallback(Sqls.callback.maps());
        dao.execute(sql);
        return sql.getList(NutMap.class);
    }
}

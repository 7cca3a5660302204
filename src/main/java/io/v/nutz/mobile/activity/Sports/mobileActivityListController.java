/*
 * Mobile endpoints for sports activity sign-up, all working through the injected baseService and
 * the logged-in user taken from ShiroUtil. Two routes only render Beetl page templates. doActivity
 * writes one ActivitySchoolApply row for the caller. getTeamUserData reads back the apply rows for
 * a team, event and activity. getScopeUser reports whether the caller belongs to an activity
 * group's user scope. Both data methods resolve the caller's union through the caller's unit: user
 * unitid gives an ActivityBasicUnit, whose unionid gives an ActivityBasicUnion.
 */
package io.v.nutz.mobile.activity.Sports;

import io.v.nutz.activity.models.ActivityBasicUnion;
import io.v.nutz.activity.models.ActivityBasicUnit;
import io.v.nutz.activity.models.ActivityEvent;
import io.v.nutz.activity.models.ActivitySchoolApply;
import io.v.nutz.activity.models.ActivityUserScope;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.models.User;
import io.v.nutz.util.ShiroUtil;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/mobile/activity/Sports/list")
@Ok("json:full")
public class mobileActivityListController {
    @Inject
    private BaseService baseService;

    @At("/activityList")
    @Ok("beetl:/mobile/activity/Sports/activityList.html")
    public void activityList() {
    }

    @At("/activityEventList")
    @Ok("beetl:/mobile/activity/Sports/activityEventList.html")
    public void activityEventList() {
    }

    @At
    @ViReturn
    public Object doActivity(String activityId, String eventId, String teamId, String teamName){
        User user = baseService.dao().fetch(User.class, Cnd.where("id", "=", ShiroUtil.getUserId()));

        // activityUnionId and its name come from this unit-to-union chain, while unionId further
        // down is copied straight from the user record, so the two fields can differ.
        ActivityBasicUnit basicUnit = baseService.dao().fetch(ActivityBasicUnit.class,  Cnd.where("id", "=", user.getUnitid()));
        ActivityBasicUnion basicUnion = baseService.dao().fetch(ActivityBasicUnion.class,  basicUnit.getUnionid());
        ActivityEvent event = baseService.dao().fetch(ActivityEvent.class,  Cnd.where("id", "=", eventId));
        ActivitySchoolApply schoolApply = new ActivitySchoolApply();
        schoolApply.setActivityId(activityId);
        schoolApply.setEventId(eventId);
        // The award mode is taken from the event's projectType, so eventId must point to an
        // existing ActivityEvent.
        schoolApply.setAwardsMode(event.getProjectType()); // 奖项类型（优秀奖、集体奖......）
        schoolApply.setApplyDate(DateUtil.getDate());
        schoolApply.setIdentity(Lang.list("1"));
        schoolApply.setDivisionLevelLeadership(false);
        schoolApply.setStatus(1);
        schoolApply.setTeamId(teamId);
        schoolApply.setTeam(teamName);
        schoolApply.setApplyUser(user.getId()); //申报人
        schoolApply.setUserId(user.getId()); //用户ID
        schoolApply.setMobile(user.getMobile());
        schoolApply.setSex(user.getSex());
        schoolApply.setUnitId(user.getUnitid());
        schoolApply.setUnionId(user.getUnionid());
        schoolApply.setActivityUnionId(basicUnion.getId());
        schoolApply.setActivityUnionName(basicUnion.getUnionname());
        schoolApply.setUnitname(user.getUnitname());
        schoolApply.setLoginname(user.getLoginname());
        schoolApply.setUsername(user.getUsername());
        // No duplicate check is made, so calling twice for the same event stores two apply rows.
        baseService.insert(schoolApply);
        return null;
    }

    @At
    @ViReturn
    public Object getTeamUserData(String teamId, String activityId, String eventId, Integer applyType){
        Sys_user user = (Sys_user) ShiroUtil.getPrincipal();

        ActivityBasicUnit basicUnit = baseService.dao().fetch(ActivityBasicUnit.class,  Cnd.where("id", "=", user.getUnitid()));
        ActivityBasicUnion basicUnion = baseService.dao().fetch(ActivityBasicUnion.class,  basicUnit.getUnionid());
        Cnd cnd = Cnd.NEW();
        Sql sql = Sqls.create("""
                SELECT * FROM activity_school_apply $condition
                """);

        // andEX leaves out a clause when its value is null or empty, so a missing teamId lists
        // rows for every team.
        cnd.andEX("teamId", "=", teamId);
        cnd.andEX("activityId", "=", activityId);
        cnd.andEX("eventId", "=", eventId);
        // When applyType is null or 3, rows from all unions are returned. Any other value, for
        // example 1, limits rows to the caller's own union.
        if(applyType != null && applyType != 3) {
            cnd.andEX("activityUnionId", "=", basicUnion.getId());
        }

        sql.setCondition(cnd);
        return baseService.listMap(sql);
    }

    @At
    @ViReturn
    public Object getScopeUser(String activityGroupId){
        // Returns how many ActivityUserScope rows pair this group with the caller. A result of 0
        // means the caller is outside the scope.
        return baseService.dao().count(ActivityUserScope.class, Cnd.where("groupId", "=", activityGroupId).and("userId", "=", ShiroUtil.getUserId()));
    }
}

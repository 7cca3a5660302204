/*
 * Serves the mobile "my activities" pages and two JSON endpoints for the logged-in user, whose id
 * comes from ShiroUtil's principal. pageData pages through the activities the user is linked to,
 * either as a person in activity_tissue_person or through an activity_school_apply row, together
 * with the project type name and the creator's name and mobile. getSchoolActivityProjectInfoByMine
 * looks up the event name the user applied for within one activity.
 */
package io.v.nutz.mobile.activity.unionActivity;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.SimpleService;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.web.commons.utils.ShiroUtil;

import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/mobile/activity/myActivity")
@Ok("json:full")
public class UnionActivityMineController {

    @Inject
    private SimpleService simpleService;

    @At("")
    @Ok("beetl:/mobile/activity/unionActivity/myActivity.html")
    public void index() {
        
    }

    @At("/goSign")
    @Ok("beetl:/mobile/activity/unionActivity/sign.html")
    public void goSign() {
        
    }

    @At("/goMyProject")
    @Ok("beetl:/mobile/activity/Sports/myProject.html")
    public void goMyProject() {
        
    }

    @At
    @ViReturn
    public Object pageData(PageForm pageForm, Integer year) {
        // Because the two subqueries are combined with OR inside IN, an activity is listed once
        // even when the user appears in both tables. The IS NOT NULL checks drop rows that have no
        // activity id.
        String sqlStr = """
                    SELECT
                    	act.id,
                    	act.`name`,
                    	act.activityCode,
                    	act.applyStartTime,
                    	act.applyEndTime,
                    	act.startTime,
                    	act.endTime,
                    	act.address,
                    	act.activityContent,
                    	act.signUpMethod,
                    	act.userNumberLimit,
                    	act.totalUserNumberLimit,
                    	act.unionUserNumberLimit,
                    	act.cover,
                    	act.location,
                    	act.rangeMeter,
                    	act.needSign,
                    	act.projectTypeCode,
                    	abs.`name` AS  projectTypeName,
                    	creater.username AS createUserName,
                    	creater.mobile as createUserMobile
                    FROM
                    	activity_tissue act
                    	LEFT JOIN activity_basic_settings abs ON abs.`code`=act.projectTypeCode
                    	LEFT JOIN sys_user creater ON creater.id = act.userId
                    WHERE

                    (
                        act.id IN (SELECT tissueId FROM activity_tissue_person where userId = @userId AND tissueId IS NOT NULL)
                    OR 
                        act.id IN (SELECT activityId FROM activity_school_apply where userId = @userId AND activityId IS NOT NULL)
                    )
                    """;
        Sql sql = Sqls.create(sqlStr).setParam("userId", ShiroUtil.getPrincipalProperty("id"));
        // Paging comes from pageForm and is applied by simpleService to the whole SQL.
        return simpleService.list(pageForm, sql);
    }

    @At
    @ViReturn
    public Object getSchoolActivityProjectInfoByMine(String activityId) {
        // The event name is reached through the user's school apply row for this activity, and a
        // LEFT JOIN means a missing event still yields a row.
        Sql sql = Sqls.create("""
                SELECT
                	acte.allName
                FROM
                	`activity_school_apply` actsa
                	LEFT JOIN activity_event acte on acte.id = actsa.eventId
                WHERE
                	actsa.activityId = @activityId AND userId = @userId
                """);
        sql.setParam("activityId", activityId);
        sql.setParam("userId", ShiroUtil.getPrincipalProperty("id"));
        return simpleService.fetch(sql);
    }
}

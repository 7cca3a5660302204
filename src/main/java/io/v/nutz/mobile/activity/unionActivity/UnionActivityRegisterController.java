/*
 * Serves the mobile union-activity sign-up pages and their JSON endpoints, for single members
 * registering themselves and for a union administrator registering a batch of their union's
 * members. The listing merges activity_tissue rows the caller may see with activity_school rows,
 * filtered by year, status and level. Detail, count and status endpoints read activity_tissue and
 * activity_tissue_person. Both register methods check quota first: userNumberLimit 1 caps the
 * total through totalUserNumberLimit, and 2 caps each union through the limitNum of its entry in
 * unionUserNumberLimit. Both are synchronized on the controller instance, so their checks and
 * inserts do not interleave on that instance.
 */
package io.v.nutz.mobile.activity.unionActivity;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.activity.models.ActivityTissue;
import io.v.nutz.activity.models.ActivityTissuePerson;
import io.v.nutz.activity.models.ActivityUserScope;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.SimpleService;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.models.User;
import io.v.nutz.util.ShiroUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.FieldFilter;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.Daos;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.trans.Trans;

/**
 * 工会活动报名
 *
 */
@IocBean
@At("/mobile/activity/unionActivity")
@Ok("json:full")
public class UnionActivityRegisterController {

    /**
     * Every database read and write in this controller goes through this service or its dao().
     */
    @Inject
    private SimpleService simpleService;

    //查询sql
    private static final String sqlStr = """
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
            $condition
            """;

    /**
     * Only renders the register template; the page loads its data later through the JSON endpoints
     * below.
     */
    @At("")
    @Ok("beetl:/mobile/activity/unionActivity/register.html")
    public void index() {
    }


    /**
     * With the "re" view, the returned string is itself the view. signUpMethod "1" picks the
     * single-person page and any other value picks the union page, so the parameter must be
     * present.
     */
    @At
    @Ok("re")
    @RequiresAuthentication
    public String goReg(String signUpMethod) {
        if (signUpMethod.equals("1")) {
            return "beetl:/mobile/activity/unionActivity/singleReg.html";
        } else {
            return "beetl:/mobile/activity/unionActivity/unionReg.html";
        }
    }

    /**
     * 根据工会id获取工会限额
     */
    private int getLimitNumByUnion(List<NutMap> unionUserNumberLimit, String unionId) {
        // Takes the first entry whose "id" equals the union id and returns its limitNum, or 0 when
        // no entry matches or limitNum is absent. For example, [{id:"u1",limitNum:5}] gives 5 for
        // "u1" and 0 for "u2", so an unlisted union has no places.
        Optional<NutMap> unionLimitOptional = unionUserNumberLimit.stream().filter(v -> v.getString("id").equals(unionId)).findFirst();
        return unionLimitOptional.map(map -> map.getInt("limitNum", 0)).orElse(0);
    }


    /**
     * Returns one page of activities as a UNION of tissue activities ($condition) and school
     * activities ($school, $schoolTime, $schoolLevel), sorted by start time.
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm pageForm, Integer year, int activityStatus, String activityLevel) {
        //活动招募
        Sql sql = Sqls.create("""
                SELECT
                	id,
                	`name`,
                	address,
                	startTime,
                	endTime,
                	applyStartTime,
                	applyEndTime,
                	projectTypeCode,
                	signUpMethod,
                	cover
                FROM
                	activity_tissue ti
                $condition
                UNION
                SELECT
                	id,
                	`name`,
                	address,
                	startTime,
                	endTime,
                	applyStartTime,
                	applyEndTime,
                	'50004' AS projectTypeCode,
                	1 AS signUpMethod,
                	JSON_UNQUOTE(json_extract(image, "$[0].filepath")) AS cover
                FROM
                	activity_school
                $school
                $schoolTime
                $schoolLevel
                $orderBy
                """);
        // allCnd feeds only the activity_tissue half through $condition. The andEX clauses are
        // dropped when their value is empty, so a null year or blank activityLevel adds no filter
        // there.
        Cnd allCnd = Cnd.NEW();
        allCnd.andEX("type", "=", activityLevel);
        allCnd.andEX("YEAR(startTime)", "=", year);
        // School rows are labelled 50004 in the second SELECT, so tissue rows with that code are
        // left out here.
        allCnd.andEX("projectTypeCode", "!=", "50004");
        allCnd.and("signUpMethod", "is not", null);
        // A tissue activity is shown only when the current user has a row in activity_user_scope
        // for the activity's groupId.
        allCnd.and(
                new Static("(SELECT COUNT(1)  FROM activity_user_scope" +
                        " WHERE groupId= ti.groupId AND userId='%s') >0" .formatted(ShiroUtil.getUserId())
                )
        );
        // sysadmin or A06 see every sign-up method. H04 union admins see methods 1 and 2, and
        // everyone else sees only method 1, the single-person kind.
        if (!io.v.nutz.web.commons.utils.ShiroUtil.hasAnyRoles(Lang.list("sysadmin", "A06"))) {
            //如果不是系统管理员，则只能看到对应的活动
            if (io.v.nutz.web.commons.utils.ShiroUtil.hasRole("H04")) {
                //如果是工会管理员
                allCnd.andEX("signUpMethod", "in", Lang.array(1, 2));
            } else {
                allCnd.andEX("signUpMethod", "=", 1);
            }
        }
        // When year is null the clause becomes YEAR(startTime)=YEAR(startTime), which matches
        // every year. School rows also need the caller in the activity's group and the value 1
        // inside the applyWay JSON array.
        sql.setVar("school", """
                WHERE
                YEAR ( startTime )= %s
                	AND ( SELECT COUNT( 1 ) FROM activity_user_scope WHERE groupId = activityGroupId AND userId = '%s' ) > 0
                	AND JSON_CONTAINS(applyWay -> '$[*]','1','$' )
                """.formatted(year == null ? "YEAR ( startTime )" : year, ShiroUtil.getUserId()));
        // Status 2 means registration open, 3 means in progress and 4 means ended. Each case
        // filters both halves the same way, and any other value adds no time filter.
        switch (activityStatus) {
            case 2: {
                //报名开始时间在当前日期之前，且报名结束时间在当前日期之后，则是正在报名
                allCnd.and(new Static("applyStartTime < now()"));
                allCnd.and(new Static("applyEndTime > now()"));
                sql.setVar("schoolTime", "AND applyStartTime < now() AND applyEndTime > now()");
                break;
            }
            case 3: {
                allCnd.and(new Static("startTime < now()"));
                allCnd.and(new Static("endTime > now()"));
                sql.setVar("schoolTime", "AND startTime < now() AND endTime > now()");
                break;
            }
            case 4: {
                allCnd.and(new Static("endTime < now()"));
                sql.setVar("schoolTime", "AND endTime < now()");
                break;
            }
            default:
                break;
        }
        // The level filter on the school half is added only for a non-blank level, and the value
        // is escaped before being placed in the text.
        if (Strings.isNotBlank(activityLevel)) {
            sql.setVar("schoolLevel", "AND activityLevel='%s'".formatted(Sqls.escapeSqlFieldValue(activityLevel)));
        }
        // Placed after the last SELECT, so the ordering applies to the merged result, not to the
        // school half alone.
        sql.setVar("orderBy", "ORDER BY startTime DESC");
        sql.setCondition(allCnd);

        // Paging comes from pageForm and is applied to the whole UNION query.
        return simpleService.list(pageForm, sql);
    }


    @At
    @ViReturn
    @RequiresAuthentication
    public Object findOne(String id) {
        // Reuses the shared query, which adds the project type name and the creator's name and
        // mobile to the activity row.
        Sql sql = Sqls.create(sqlStr);
        Cnd cnd = Cnd.NEW();
        cnd.and("act.id", "=", id);
        sql.setCondition(cnd);
        NutMap activityMap = simpleService.fetch(sql);
        //如果限制值为2“部门工会限额”处理处理添加“limitUnion”属性
        if (Lang.isNotEmpty(activityMap.getInt("userNumberLimit")) &&
                activityMap.getInt("userNumberLimit") == 2) {
            // unionUserNumberLimit holds maps with id and limitNum. The caller's entry is copied
            // to "limitUnion" only under per-union limits, and only when an entry exists.
            List<NutMap> unionUserNumberLimit = activityMap.getAs("unionUserNumberLimit", List.class);
            String unionId = Vi.getUnionId();
            Optional<NutMap> limitUnionOptional = unionUserNumberLimit.stream().filter(v -> v.getString("id").equals(unionId)).findFirst();
            limitUnionOptional.ifPresent(map -> activityMap.put("limitUnion", map));
        }
        return activityMap;
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object selectRegisterList(String activityId) {
        // Lists who is registered for the activity, restricted to users of the caller's union.
        // Because of the unionid filter, registrants without a matching user row drop out despite
        // the LEFT JOIN.
        return simpleService.listMap(Sqls.create("select atp.userId AS id,atp.userName,us.unionid from activity_tissue_person atp LEFT JOIN `user` us ON us.id=atp.userId " +
                "where tissueId = @activityId and us.unionid=@unionid")
                .setParam("activityId", activityId).setParam("unionid", Vi.getUnionId())
        );
    }


    /**
     * Searches members an H04 union admin could still add to the activity.
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object searchNoRegisterUser(String searchKey, String activityId) {
        //探测是否具有工会管理员的相关角色
        if (!io.v.nutz.web.commons.utils.ShiroUtil.hasRole("H04")) {
            return Result.error().addMsg("请使用部门工会管理员报名!");
        }
        // The activity is loaded only to see whether it is tied to a group.
        ActivityTissue tissue = simpleService.dao().fetch(ActivityTissue.class, Cnd.where("id", "=", activityId));
        Sql sql = Sqls.create("""
                SELECT
                    id,
                	loginname AS loginName,
                	username AS userName,
                	sex,
                	unitname AS unitName
                FROM
                	`user`
                $condition
                """);
        String unionId = Vi.getUnionId();
        Cnd cnd = Cnd.NEW();
        cnd.andEX("unionId", "=", unionId);
        // Candidates come from the caller's union and match searchKey on username or loginname.
        // Anyone already registered for this activity is excluded.
        cnd.and(Cnd.exps(Cnd.likeEX("username", searchKey.trim())).or(Cnd.likeEX("loginname", searchKey.trim())));
        cnd.and(new Static("""
                id not in (SELECT userid FROM activity_tissue_person WHERE tissueId = '%s')
                """.formatted(Sqls.escapeSqlFieldValue(activityId))));
        // For a grouped activity, candidates must also appear in activity_user_scope for that
        // group.
        if (tissue.getGroupId() != null) {
            cnd.and(new Static("""
                    id IN ( SELECT userid FROM activity_user_scope WHERE groupId IN ( SELECT groupId FROM activity_tissue WHERE id = '%s' AND groupId IS NOT NULL ) )
                    """.formatted(Sqls.escapeSqlFieldValue(activityId))));
        }
        sql.setCondition(cnd);
        // Returns at most the first 10 matches.
        return simpleService.listPageMap(1, 10, sql);
    }

    /**
     * Replaces the caller union's whole registration for the activity with personIds; only H04
     * users may call it.
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public synchronized Object doSaveUnionRegister(String activityId, String[] personIds) {
        //探测是否具有工会管理员的相关角色
        if (!io.v.nutz.web.commons.utils.ShiroUtil.hasRole("H04")) {
            return Result.error().addMsg("请使用部门工会管理员报名!");
        }
        String unionId = Vi.getUnionId();
        //判断当前有无名额
        ActivityTissue activityTissue = simpleService.dao().fetch(ActivityTissue.class, activityId);
        if (Lang.isNotEmpty(activityTissue.getUserNumberLimit())) {
            if (activityTissue.getUserNumberLimit() == 1) {
                //总名额限制
                //已经有的其他部门工会的报名信息(本工会的报名保存时先清理)
                int hasRegisterCount = simpleService.count(Sqls.create("SELECT count(1) FROM activity_tissue_person WHERE tissueId = @activityId AND userId NOT IN (SELECT id FROM `user` WHERE unionid = @unionId)")
                        .setParam("activityId", activityId).setParam("unionId", unionId));
                // Rows from this union are not counted because they are cleared and rewritten
                // below. For example, with a total of 30, 25 from other unions and 7 submitted, 32
                // > 30 and the message offers 5; Math.max keeps that figure at 0 or above.
                if (hasRegisterCount + personIds.length > activityTissue.getTotalUserNumberLimit()) {
                    return Result.error().addMsg("当前最多只能报名%s人!".formatted(Math.max((activityTissue.getTotalUserNumberLimit() - hasRegisterCount), 0)));
                }
            }
            if (activityTissue.getUserNumberLimit() == 2) {
                //按部门工会限制
                int limitNumByUnion = getLimitNumByUnion(activityTissue.getUnionUserNumberLimit(), unionId);
                // The batch alone is compared with the union's limitNum, since it becomes the
                // union's full list. A union with no entry gets 0 and any non-empty batch is
                // refused.
                if (personIds.length > limitNumByUnion) {
                    return Result.error().addMsg("部门工会报名限额%s人!".formatted(limitNumByUnion));
                }
            }
        }
        // Only the id column is loaded for the union's users; idList is used both to validate
        // personIds and to scope the delete.
        FieldFilter fieldFilter = FieldFilter.create(User.class, "^id$");
        List<String> idList = Daos.ext(simpleService.dao(), fieldFilter)
                .query(User.class, Cnd.where("unionid", "=", unionId))
                .stream()
                .map(User::getId).collect(Collectors.toList());
        // Each submitted id must belong to the caller's union, otherwise nothing is written.
        if (!idList.containsAll(Arrays.asList(personIds))) {
            return Result.error().addMsg("只能为本部门工会的人员报名!");
        }

        // The delete and insert share one transaction, so a failed insert leaves the previous
        // registrations in place. Members missing from personIds lose their registration.
        Trans.exec(() -> {
            //清理原先已经报名的用户信息
            simpleService.dao().clear(ActivityTissuePerson.class, Cnd.where("tissueId", "=", activityId)
                    .and("userId", "in", idList)
            );
            //新增报名信息
            Sql sql = Sqls.create("""
                    SELECT
                    	id AS userId,
                    	username AS userName,
                    	loginname AS loginName,
                    	sex,
                    	mobile,
                    	unitName,
                    	unionName,
                    	@activityId AS tissueId
                    FROM
                    	`user`
                    $condition
                    """
            );
            // The activity id is selected as a constant column, so each user row maps straight to
            // an ActivityTissuePerson with tissueId set.
            sql.setParam("activityId", activityId);
            sql.setCondition(Cnd.where("id", "in", personIds));
            List<ActivityTissuePerson> fullPersonList = simpleService.listEntity(sql, ActivityTissuePerson.class);
            simpleService.insert(fullPersonList);
        });

        return Result.success().addMsg("报名成功！");
    }

    /**
     * Held for the whole of doSingleRegister and released in its finally block.
     */
    private Lock lock = new ReentrantLock();

    /**
     * 个人报名
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public synchronized Object doSingleRegister(String activityId) {
        lock.lock();
        try {
            // A caller without a union id or unit id is refused before any quota work.
            if (StrUtil.isBlank(Vi.getUnionId()) || StrUtil.isBlank(Vi.getUnit().getId())) {
                return Result.error("您的工会信息有误，无法报名，请联系工会管理员！");
            }
            String unionId = Vi.getUnionId();
            ActivityTissue activityTissue = simpleService.dao().fetch(ActivityTissue.class, activityId);
            //如果已经有分组的，验证是否是本分组参与人员
            if (activityTissue.getGroupId() != null) {
                int count = simpleService.dao().count(ActivityUserScope.class, Cnd.where("groupId", "=", activityTissue.getGroupId())
                        .and("userId", "=", io.v.nutz.web.commons.utils.ShiroUtil.getPrincipalProperty("id"))

                );
                if (count == 0) {
                    return Result.error().addMsg("您不在本次活动参加人员范围内！");
                }
            }

            if (Lang.isNotEmpty(activityTissue.getUserNumberLimit())) {
                if (activityTissue.getUserNumberLimit() == 1) {
                    //总名额限制
                    //已经有的报名信息
                    Integer totalUserNumberLimit = activityTissue.getTotalUserNumberLimit();
                    int hasRegisterCount = simpleService.dao().count(ActivityTissuePerson.class, Cnd.where("tissueId", "=", activityId));
                    // Full once registrations reach the total: with a limit of 20 and 20 rows, 20
                    // − 20 = 0 and the request is refused.
                    if (totalUserNumberLimit - hasRegisterCount <= 0) {
                        return Result.error().addMsg("报名名额已满！");
                    }
                }
                if (activityTissue.getUserNumberLimit() == 2) {
                    //按部门工会限制
                    int limitNumByUnion = getLimitNumByUnion(activityTissue.getUnionUserNumberLimit(), unionId);
                    // Counts existing registrations from the caller's union by joining each
                    // registrant to their user's unionid; the union's limitNum comes from the
                    // helper above.
                    Sql sql = Sqls.create("""
                            SELECT
                            	count(1)
                            FROM
                            	activity_tissue_person atp
                            	LEFT JOIN `user` u ON u.id = atp.userId
                            WHERE
                            	atp.tissueId = @activityId
                            	AND u.unionid = @unionId
                            """
                    );
                    sql.setParam("activityId", activityId).setParam("unionId", unionId);
                    int hasRegisterCount = simpleService.count(sql);
                    if (limitNumByUnion - hasRegisterCount <= 0) {
                        return Result.error().addMsg("该部门工会报名名额已满！");
                    }
                }
            }
            Sys_user principal = (Sys_user) io.v.nutz.web.commons.utils.ShiroUtil.getPrincipal();
            // A second registration by the same user for the same activity is refused.
            if (simpleService.dao().count(ActivityTissuePerson.class, Cnd.where("tissueId", "=", activityId).and("userId", "=", principal.getId())) > 0) {
                return Result.error().addMsg("您已报名本活动！");
            }
            // The row copies name, login, sex, mobile, unit name and union name from the logged-in
            // principal at the time of registering.
            ActivityTissuePerson activityTissuePerson = new ActivityTissuePerson();
            activityTissuePerson.setTissueId(activityId);
            assert principal != null;
            activityTissuePerson.setUserId(principal.getId());
            activityTissuePerson.setUserName(principal.getUsername());
            activityTissuePerson.setLoginName(principal.getLoginname());
            activityTissuePerson.setSex(principal.getSex());
            activityTissuePerson.setMobile(principal.getMobile());
            activityTissuePerson.setUnitName(principal.getUnit().getName());
            activityTissuePerson.setUnionName(principal.getUnion().getUnionname());
            simpleService.dao().insert(activityTissuePerson);
            return Result.success().addMsg("报名成功!");
        } finally {
            lock.unlock();
        }
    }


    @At
    @ViReturn
    @RequiresAuthentication
    public Object doSingleCancelRegister(String activityId) {
        // Deletes only the caller's own row, and reports success even when no row existed.
        simpleService.dao().clear(
                ActivityTissuePerson.class,
                Cnd.where("tissueId", "=", activityId)
                        .and("userId", "=", io.v.nutz.web.commons.utils.ShiroUtil.getPrincipalProperty("id"))
        );

        return Result.success().addMsg("取消成功！");
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object isRegisterForMe(String activityId) {
        // True when the caller has a registration row for this activity.
        int count = simpleService.dao().count(ActivityTissuePerson.class,
                Cnd.where("tissueId", "=", activityId).and(
                        "userId", "=", io.v.nutz.web.commons.utils.ShiroUtil.getPrincipalProperty("id"))
        );
        return count > 0;
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object isSign(String activityId) {
        // Returns false when the caller is not registered, and otherwise that row's sign flag.
        ActivityTissuePerson tissuePerson = simpleService.dao().fetch(ActivityTissuePerson.class,
                Cnd.where("tissueId", "=", activityId)
                        .and("userId", "=", io.v.nutz.web.commons.utils.ShiroUtil.getPrincipalProperty("id"))
        );
        if (Lang.isEmpty(tissuePerson)) {
            return false;
        }
        return tissuePerson.isSign();
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object singleSignUp(String activityId) {
        // Marks the caller's registration row as signed and stamps the current time. When the
        // caller has no row nothing is updated, yet success is still returned.
        Chain chain = Chain.make("isSign", true);
        chain.add("signTime", DateUtil.getDateTime());
        Cnd cnd = Cnd.where("userId", "=", io.v.nutz.web.commons.utils.ShiroUtil.getPrincipalProperty("id"))
                .and("tissueId", "=", activityId);
        simpleService.dao().update(ActivityTissuePerson.class, chain, cnd);
        return Result.success().addMsg("签到成功！");
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object getHasRegUserNum(String activityId) {
        // Counts registrations under the same rule the caller is limited by for this activity.
        ActivityTissue tissue = simpleService.dao().fetch(ActivityTissue.class, Cnd.where("id", "=", activityId));
        Integer userNumberLimit = tissue.getUserNumberLimit();
        // With no limit or a total limit, every registration for the activity is counted.
        if (userNumberLimit == null || userNumberLimit == 1) {
            return simpleService.dao().count(ActivityTissuePerson.class, Cnd.where("tissueId", "=", activityId));
        } else if (userNumberLimit == 2) {
            // Under per-union limits, only registrants whose user belongs to the caller's union
            // are counted.
            Sql sql = Sqls.create("""
                    SELECT
                    	count( 1 )
                    FROM
                    	activity_tissue_person atp
                    	LEFT JOIN `user` u ON u.id = atp.userId
                    WHERE
                    	u.unionid = @unionId
                    	AND atp.tissueId = @activityId
                    """
            );
            sql.setParam("unionId", Vi.getUnionId()).setParam("activityId", activityId);
            return simpleService.count(sql);
        }
        // Any other userNumberLimit value yields 0.
        return 0;
    }

}

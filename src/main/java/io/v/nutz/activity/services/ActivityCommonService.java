/*
 * Answers lookups on the audit workflow. A site's typeId leads to an activity_type row whose
 * moduleName selects a set of audit_state rows; within a module, ascending stateId is the workflow
 * order. Starting, moving on after a pass or a reject, and finding the approved state are all
 * single-value queries run through fetchInt. The audit states that the signed-in Shiro user may
 * act on come from audit_state_user.
 */
package io.v.nutz.activity.services;

import io.v.nutz.constant.AuditTypeEnum;
import io.v.nutz.util.ShiroUtil;

import java.util.List;
import java.util.stream.IntStream;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 审核流程: audit_state 为各模块的状态(按 stateId 排序), audit_state_user 为各状态的审核人
 */
@IocBean
public class ActivityCommonService {

    @Inject
    private Dao dao;

    /**
     * 场地类型对应的模块名
     */
    public String findModuleNameByActivityId(String siteId) {
        // The parameter is a site id; its typeId is followed to the type's moduleName.
        Sql sql = Sqls.fetchString("SELECT t.moduleName FROM activity_site_info s JOIN activity_type t ON t.id = s.typeId WHERE s.id = @siteId")
                .setParam("siteId", siteId);
        return dao.execute(sql).getString();
    }

    /**
     * 模块的开始状态, 模块无状态时为 null
     */
    public Integer findStartStateCodeByModuleName(String module) {
        // Ascending order with LIMIT 1 picks the lowest stateId, so the state inserted first for a
        // module is where its workflow starts; in SiteTest this is the first of two awaiting
        // states.
        return fetchInt(Sqls.fetchInt("SELECT stateId FROM audit_state WHERE module = @module ORDER BY stateId LIMIT 1")
                .setParam("module", module));
    }

    /**
     * 通过: 同模块的下一个待审核或通过状态; 驳回: 同模块的驳回状态
     */
    public Integer findAfterStateCode(Integer stateCode, boolean isPass) {
        // A pass moves to the lowest higher stateId of type AUDIT or SUCCESS, skipping REJECT
        // rows; a reject moves to the module's lowest REJECT state wherever it sits. With states
        // s0 to s3 of types 0, 0, 3 and 2, passing s0 gives s1, passing s1 gives s2, and rejecting
        // either gives s3.
        String next = isPass ? "n.stateId > s.stateId AND n.stateAuditType IN (@audit, @success)" : "n.stateAuditType = @reject";
        return fetchInt(Sqls.fetchInt("""
                SELECT n.stateId FROM audit_state s JOIN audit_state n ON n.module = s.module
                WHERE s.stateId = @stateCode AND %s ORDER BY n.stateId LIMIT 1
                """.formatted(next))
                .setParam("stateCode", stateCode)
                .setParam("audit", AuditTypeEnum.AUDIT.getValue())
                .setParam("success", AuditTypeEnum.SUCCESS.getValue())
                .setParam("reject", AuditTypeEnum.REJECT.getValue()));
    }

    /**
     * 场地所属模块的通过状态
     */
    public Integer findSuccessStateCode(String siteId) {
        // Goes from the site through its type to the module, then keeps that module's state whose
        // type is SUCCESS.
        return fetchInt(Sqls.fetchInt("""
                SELECT a.stateId FROM activity_site_info s JOIN activity_type t ON t.id = s.typeId
                JOIN audit_state a ON a.module = t.moduleName WHERE s.id = @siteId AND a.stateAuditType = @success
                """).setParam("siteId", siteId).setParam("success", AuditTypeEnum.SUCCESS.getValue()));
    }

    /**
     * 当前登录人可审核的状态
     */
    public List<Integer> findStateIdForMeCanAudit() {
        // The ints callback collects the stateId of every matching row for the id of the current
        // Shiro principal.
        Sql sql = Sqls.create("SELECT stateId FROM audit_state_user WHERE userId = @userId")
                .setCallback(Sqls.callback.ints()).setParam("userId", ShiroUtil.getUserId());
        // Boxes the primitive array into an unmodifiable List.
        return IntStream.of(dao.execute(sql).getObject(int[].class)).boxed().toList();
    }

    /**
     * Shared by the single-value lookups above; the fetched value is returned as an Integer.
     */
    private Integer fetchInt(Sql sql) {
        return dao.execute(sql).getObject(Integer.class);
    }
}

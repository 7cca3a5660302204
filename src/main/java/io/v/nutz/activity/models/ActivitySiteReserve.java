/*
 * Maps one booked slot of a site: one day with a start and end time, the applicant's details and
 * reason, its place in the audit workflow, and an optional reason for withdrawing.
 */
package io.v.nutz.activity.models;

import lombok.Data;

import java.util.List;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.lang.util.NutMap;

/**
 * 场地预约, 同一申请的各时段 sqid 相同
 */
@Data
@Table("activity_site_reserve")
public class ActivitySiteReserve {

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    /**
     * The tests count one application as one group of rows with the same sqid.
     */
    private String sqid;
    private String site_id;
    private String reserve_person;
    private String reserve_person_id;
    private String reserve_person_unit;
    private String reserve_person_phone;
    private String reserve_cause;
    /**
     * Holds an audit_state stateId from the site's module, not an AuditTypeEnum value.
     */
    private Integer reserve_state;
    private String reserve_day;
    private String start_time;
    private String end_time;
    @ColDefine(customType = "json", type = ColType.MYSQL_JSON)
    private List<NutMap> auditList;
    private String back_option;
}

/*
 * Maps one school sign-up for an activity project. It keeps the activity and event ids, the
 * applicant's details, and the unit, union and team it came through, together with names copied
 * from those records, a status and an award mode.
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

/**
 * 学校活动项目报名
 */
@Data
@Table("activity_school_apply")
public class ActivitySchoolApply {

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String activityId;
    private String eventId;
    private String awardsMode;
    private String applyDate;
    /**
     * Stored as one MySQL JSON column, so the whole list is written and read back as a single JSON
     * array.
     */
    @ColDefine(customType = "json", type = ColType.MYSQL_JSON)
    private List<String> identity;
    private Boolean divisionLevelLeadership;
    private Integer status;
    private String teamId;
    private String team;
    private String applyUser;
    private String userId;
    private String mobile;
    private String sex;
    private String unitId;
    private String unionId;
    private String activityUnionId;
    private String activityUnionName;
    private String unitname;
    private String loginname;
    private String username;
}

/*
 * Maps a union activity row. It holds the sign-up and run windows as text, the place and content,
 * the sign-up method, the quota settings, a cover, location and sign-in options, and the ids of a
 * project type, a user and a group.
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
 * 工会活动, userNumberLimit: 1 总名额 totalUserNumberLimit, 2 按部门工会 unionUserNumberLimit [{id, limitNum}]
 */
@Data
@Table("activity_tissue")
public class ActivityTissue {

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String name;
    private String activityCode;
    private String applyStartTime;
    private String applyEndTime;
    private String startTime;
    private String endTime;
    private String address;
    private String activityContent;
    private Integer signUpMethod;
    private Integer userNumberLimit;
    private Integer totalUserNumberLimit;
    /**
     * One JSON array column read back as NutMap entries, so each id and limitNum is fetched by key
     * rather than through a typed field.
     */
    @ColDefine(customType = "json", type = ColType.MYSQL_JSON)
    private List<NutMap> unionUserNumberLimit;
    private String cover;
    private String location;
    private Integer rangeMeter;
    private Boolean needSign;
    private String projectTypeCode;
    private String userId;
    private String groupId;
    private String type;
}

/*
 * Maps one person's membership in an activity group; each row pairs a groupId with a userId, so a
 * group's members are the rows that share its groupId.
 */
package io.v.nutz.activity.models;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 活动分组的参与人员
 */
@Data
@Table("activity_user_scope")
public class ActivityUserScope {

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String groupId;
    private String userId;
}

/*
 * Maps one person signed up for a union activity through tissueId, with copied personal, unit and
 * union details and a sign-in flag and time.
 */
package io.v.nutz.activity.models;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 工会活动报名人员
 */
@Data
@Table("activity_tissue_person")
public class ActivityTissuePerson {

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String tissueId;
    private String userId;
    private String userName;
    private String loginName;
    private String sex;
    private String mobile;
    private String unitName;
    private String unionName;
    /**
     * A primitive, so it reads false rather than null until it is set; Lombok names its accessors
     * isSign() and setSign().
     */
    private boolean isSign;
    private String signTime;
}

/*
 * Maps one row of activity_basic_union, whose id is filled from the uuid() expression when the row
 * is inserted.
 */
package io.v.nutz.activity.models;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 部门工会
 */
@Data
@Table("activity_basic_union")
public class ActivityBasicUnion {

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String unionname;
}

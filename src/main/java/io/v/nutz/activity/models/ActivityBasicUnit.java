/*
 * Maps one unit row; unionid holds the id of the activity_basic_union row the unit belongs to, and
 * the id comes from uuid() at insert.
 */
package io.v.nutz.activity.models;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 单位
 */
@Data
@Table("activity_basic_unit")
public class ActivityBasicUnit {

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String name;
    private String unionid;
}

/*
 * Maps one activity project row, holding a project type and a full name, under an id produced by
 * uuid() at insert.
 */
package io.v.nutz.activity.models;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 活动项目
 */
@Data
@Table("activity_event")
public class ActivityEvent {

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String projectType;
    private String allName;
}

/*
 * Maps the user table, a flat person record that carries unit and union names beside their ids;
 * MsgNotifyService addresses messages by its loginname.
 */
package io.v.nutz.sys.models;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 人员目录: sys_user 及其单位、工会的视图
 */
@Data
@Table("user")
public class User {

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String loginname;
    private String username;
    private String sex;
    private String mobile;
    private String unitid;
    private String unitname;
    private String unionid;
    private String unionName;
}

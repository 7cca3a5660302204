/*
 * Maps a sys_user account. The @One links let the Dao load the unit and union rows that unitid and
 * unionid point to, and Vi.getUnit reads that unit from the signed-in principal.
 */
package io.v.nutz.sys.models;

import lombok.Data;

import io.v.nutz.activity.models.ActivityBasicUnion;
import io.v.nutz.activity.models.ActivityBasicUnit;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.One;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Data
@Table("sys_user")
public class Sys_user {

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String loginname;
    private String username;
    private String sex;
    private String mobile;
    private String unitid;
    private String unionid;
    /**
     * Stays null unless the link is fetched, which is the case Vi.getUnit guards against.
     */
    @One(field = "unitid")
    private ActivityBasicUnit unit;
    @One(field = "unionid")
    private ActivityBasicUnion union;
}

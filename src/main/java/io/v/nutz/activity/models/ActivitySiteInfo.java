/*
 * Maps a bookable site with its address, contact, type, on/off state and daily open slots.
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
 * 场地, open_hours: [{start_time, end_time}]
 */
@Data
@Table("activity_site_info")
public class ActivitySiteInfo {

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String name;
    private String address;
    private String contact_person;
    /**
     * Row id in activity_type; that row's moduleName selects the audit_state rows that
     * reservations at this site move through.
     */
    private Integer typeId;
    private Boolean state;
    /**
     * One JSON array of maps read back as NutMap entries, so start_time and end_time are fetched
     * by key.
     */
    @ColDefine(customType = "json", type = ColType.MYSQL_JSON)
    private List<NutMap> open_hours;
}

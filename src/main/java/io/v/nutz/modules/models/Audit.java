/*
 * Maps one audit row holding an opinion text under an id produced by uuid() at insert.
 */
package io.v.nutz.modules.models;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 审核意见
 */
@Data
@Table("audit")
public class Audit {

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String auditOpinion;
}

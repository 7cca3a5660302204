package io.v.nutz.base.service;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;

import java.util.List;

import org.nutz.dao.Sqls;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;

/**
 * Adds counting, first-row, entity-list and paged queries on raw Sql to BaseService.
 */
@IocBean
public class SimpleService extends BaseService {

    public int count(Sql sql) {
        // The integer callback reads a single number, so the query must select exactly one numeric
        // value.
        sql.setCallback(Sqls.callback.integer());
        dao.execute(sql);
        return sql.getInt();
    }

    /**
     * 第一行, 无结果时为 null
     */
    public NutMap fetch(Sql sql) {
        List<NutMap> list = listMap(sql);
        return list.isEmpty() ? null : list.get(0);
    }

    public <T> List<T> listEntity(Sql sql, Class<T> klass) {
        sql.setCallback(Sqls.callback.entities());
        // Giving the Sql the entity of klass lets the entities callback map each row onto that
        // class's fields.
        sql.setEntity(dao.getEntity(klass));
        dao.execute(sql);
        return sql.getList(klass);
    }

    public Pagination listPageMap(Integer pageNumber, int pageSize, Sql sql) {
        Pager pager = dao.createPager(pageNumber, pageSize);
        // The count query is built with Daos.queryCount before the pager is attached, so it counts
        // every matching row rather than one page.
        pager.setRecordCount((int) Daos.queryCount(dao, sql));
        sql.setPager(pager);
        // The requested page number and size are passed on unchanged; for example, page 2 of size
        // 10 with 25 matching rows reports 25 and lists rows 11 to 20.
        return new Pagination(pageNumber, pageSize, pager.getRecordCount(), listMap(sql));
    }

    public Pagination list(PageForm pageForm, Sql sql) {
        return listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }
}

package io.v.nutz.base.service;

import java.util.List;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;

/**
 * Holds the injected Dao for subclasses and runs raw Sql, collecting the rows as maps.
 */
@IocBean
public class BaseService {

    @Inject
    protected Dao dao;

    public Dao dao() {
        return dao;
    }

    public <T> T insert(T obj) {
        return dao.insert(obj);
    }

    public List<NutMap> listMap(Sql sql) {
        // The callback must be set before execute; otherwise getList has no collected rows to
        // return.
        sql.setCallback(Sqls.callback.maps());
        dao.execute(sql);
        return sql.getList(NutMap.class);
    }
}

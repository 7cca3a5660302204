package io.v.nutz.activity.services;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import io.v.nutz.activity.models.ActivitySiteReserve;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * Provides BaseServiceImpl's entity operations for ActivitySiteReserve, built on the IoC bean
 * named dao, which is passed to the constructor.
 */
@IocBean(args = {"refer:dao"})
public class SiteReserveService extends BaseServiceImpl<ActivitySiteReserve> {

    public SiteReserveService(Dao dao) {
        super(dao);
    }
}

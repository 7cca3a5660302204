package io.v.nutz.activity.services;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import io.v.nutz.activity.models.ActivitySiteInfo;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * Provides BaseServiceImpl's entity operations for ActivitySiteInfo, built on the IoC bean named
 * dao, which is passed to the constructor.
 */
@IocBean(args = {"refer:dao"})
public class SiteInfoService extends BaseServiceImpl<ActivitySiteInfo> {

    public SiteInfoService(Dao dao) {
        super(dao);
    }
}

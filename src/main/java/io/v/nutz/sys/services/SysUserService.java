package io.v.nutz.sys.services;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import io.v.nutz.sys.models.Sys_user;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * Provides BaseServiceImpl's entity operations for Sys_user, built on the IoC bean named dao.
 */
@IocBean(args = {"refer:dao"})
public class SysUserService extends BaseServiceImpl<Sys_user> {

    public SysUserService(Dao dao) {
        super(dao);
    }
}

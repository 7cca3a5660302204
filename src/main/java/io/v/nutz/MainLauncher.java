/*
 * Starts the application through NbApp; when the IoC container creates this bean it calls init,
 * which runs schema.sql against the database statement by statement.
 */
package io.v.nutz;

import org.nutz.boot.NbApp;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Files;
import org.nutz.lang.Strings;

/**
 * 启动类: 启动时执行 schema.sql, 空库时建表
 */
@IocBean(create = "init")
public class MainLauncher {

    @Inject
    private Dao dao;

    public void init() {
        // The script is split at each semicolon and blank pieces are dropped, so a trailing
        // semicolon adds no empty statement; the pieces run in file order.
        for (String statement : Strings.splitIgnoreBlank(Files.read("schema.sql"), ";")) {
            dao.execute(Sqls.create(statement));
        }
    }

    public static void main(String[] args) {
        new NbApp().setArgs(args).run();
    }
}

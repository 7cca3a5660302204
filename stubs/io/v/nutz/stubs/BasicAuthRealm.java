/*
 * Stand-in for the platform's sign-in service: a Shiro realm that signs a person in by HTTP Basic
 * (shiro.ini.urls: /mobile/** = authcBasic) with sys_user.loginname and sys_user.password
 * (SHA-256, hex). The principal is the Sys_user with its unit and union; the roles are sys_user.roles.
 */
package io.v.nutz.stubs;

import io.v.nutz.sys.models.Sys_user;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.entity.Record;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;

@IocBean
public class BasicAuthRealm extends AuthorizingRealm {

    @Inject
    private Dao dao;

    public BasicAuthRealm() {
        setCredentialsMatcher(new HashedCredentialsMatcher("SHA-256"));
    }

    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        Cnd cnd = Cnd.where("loginname", "=", ((UsernamePasswordToken) token).getUsername());
        Record account = dao.fetch("sys_user", cnd);
        if (account == null) {
            throw new UnknownAccountException();
        }
        Sys_user user = dao.fetchLinks(account.toEntity(dao.getEntity(Sys_user.class)), null);
        return new SimpleAuthenticationInfo(user, account.getString("password"), getName());
    }

    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        Sys_user user = (Sys_user) principals.getPrimaryPrincipal();
        String roles = dao.fetch("sys_user", Cnd.where("id", "=", user.getId())).getString("roles");
        return new SimpleAuthorizationInfo(Lang.set(Strings.splitIgnoreBlank(roles)));
    }
}

/*
 * Implements the ViReturn annotation as an interceptor registered under the bean name
 * $aop_viReturn. For each annotated method, makeIt supplies this same instance as the only
 * interceptor.
 */
package io.v.nutz.annontation;

import cn.wizzer.framework.base.Result;

import java.lang.reflect.Method;
import java.util.List;

import org.nutz.aop.InterceptorChain;
import org.nutz.aop.MethodInterceptor;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.aop.SimpleAopMaker;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * ViReturn: Result 原样返回, 其它返回值(含 null)作为成功 Result 的 data
 */
@IocBean(name = "$aop_viReturn")
public class ViReturnAop extends SimpleAopMaker<ViReturn> implements MethodInterceptor {

    /**
     * A single instance serves every annotated method, so it must keep no per-call state.
     */
    public List<? extends MethodInterceptor> makeIt(ViReturn viReturn, Method method, Ioc ioc) {
        return List.of(this);
    }

    public void filter(InterceptorChain chain) throws Throwable {
        // Runs the target first; if it throws, the exception propagates and no wrapping happens.
        chain.doChain();
        if (!(chain.getReturn() instanceof Result)) {
            chain.setReturnValue(Result.success().addData(chain.getReturn()));
        }
    }
}

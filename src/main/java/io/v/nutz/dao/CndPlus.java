package io.v.nutz.dao;

import org.nutz.dao.Cnd;

/**
 * A Cnd subclass whose static factory returns a new, empty condition.
 */
public class CndPlus extends Cnd {

    public static CndPlus create() {
        return new CndPlus();
    }
}

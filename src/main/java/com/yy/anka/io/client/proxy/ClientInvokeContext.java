/*
 * Per-call context a caller may pass among a proxy method's arguments; it carries the
 * load-balancing config context, which starts as a fresh instance rather than null.
 */
package com.yy.anka.io.client.proxy;

import com.yy.anka.io.core.invoke.Context;
import com.yy.anka.io.halb.util.HalbConfigContext;

public class ClientInvokeContext extends Context {
    private HalbConfigContext halbConfigContext = new HalbConfigContext();

    public HalbConfigContext getHalbConfigContext() {
        return halbConfigContext;
    }

    public void setHalbConfigContext(HalbConfigContext halbConfigContext) {
        this.halbConfigContext = halbConfigContext;
    }
}

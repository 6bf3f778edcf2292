/*
 * Runs a chain of interceptors around one RPC call. Each invoke() takes the next interceptor from
 * the shared iterator and hands it this object. Once the iterator is empty, or was null, invoke()
 * calls the RPC proxy and stores its answer in result. An interceptor continues the chain by
 * calling invoke() again; one that does not skips the remaining interceptors and the RPC call. It
 * can also replace the result or the context through the setters.
 */
package com.yy.anka.io.client.proxy;

import com.yy.anka.io.client.route.ClientMethodConfig;
import com.yy.anka.io.core.invoke.interceptor.Interceptor;
import com.yy.anka.io.core.invoke.interceptor.Invoker;
import com.yy.anka.io.halb.node.AddressAvailable;

import java.lang.reflect.Method;
import java.util.Iterator;

public class ClientInterceptorInvoker implements Invoker {
    /**
     * Public so the handler can read it after invoke(); stays null until the proxy call or an
     * interceptor sets it.
     */
    public Object result;
    private Iterator<Interceptor> interceptors;
    private ClientRPCProxy clientRPCProxy;
    private Object proxy;
    private Method method;
    private Object[] args;
    private AddressAvailable node;
    private ClientMethodConfig clientMethodConfig;
    private ClientInvokeContext clientInvokeContext;

    public ClientInterceptorInvoker(Iterator<Interceptor> interceptors, ClientRPCProxy clientRPCProxy, Object proxy, Method method, Object[] args, AddressAvailable node, ClientMethodConfig clientMethodConfig, ClientInvokeContext clientInvokeContext) {
        this.interceptors = interceptors;
        this.clientRPCProxy = clientRPCProxy;
        this.method = method;
        this.args = args;
        this.node = node;
        this.proxy = proxy;
        this.clientMethodConfig = clientMethodConfig;
        this.clientInvokeContext = clientInvokeContext;
    }

    public void invoke() throws Exception {
        if (interceptors != null && interceptors.hasNext()) {
            interceptors.next().intercept(this);
        }
        else {
            invoke0();
        }
    }

    private void invoke0() throws Exception {
        result = clientRPCProxy.invoke(proxy, method, args, node, clientMethodConfig);
    }

    public Object getResult() {
        return result;
    }

    public Object getProxy() {
        return proxy;
    }

    public Method getMethod() {
        return method;
    }

    public Object[] getArgs() {
        return args;
    }

    public AddressAvailable getNode() {
        return node;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public ClientInvokeContext getClientInvokeContext() {
        return clientInvokeContext;
    }

    public void setClientInvokeContext(ClientInvokeContext clientInvokeContext) {
        this.clientInvokeContext = clientInvokeContext;
    }

    public ClientMethodConfig getClientMethodConfig() {
        return clientMethodConfig;
    }
}

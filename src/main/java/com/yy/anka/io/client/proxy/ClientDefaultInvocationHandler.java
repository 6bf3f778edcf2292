/*
 * Dynamic-proxy handler that turns a call on a client interface into an RPC to one selected node.
 * It removes any ClientInvokeContext from the arguments and asks the load-balancing selector
 * registered under id for a node. It then settles the protocol: the node's adapted protocol,
 * overridden by a non-blank class-level protocol, with the node's default protocol as a second try
 * when the router has no proxy or method config for the first choice. The call runs through the
 * router's interceptor chain for that protocol and method. On failure a listenable node filter is
 * told the node failed before the exception is rethrown.
 */
package com.yy.anka.io.client.proxy;

import com.google.common.collect.Lists;
import com.yy.anka.io.client.exception.ClientConfigException;
import com.yy.anka.io.client.route.ClientClassConfig;
import com.yy.anka.io.client.route.ClientMethodConfig;
import com.yy.anka.io.client.route.SendRouter;
import com.yy.anka.io.halb.HalbSelector;
import com.yy.anka.io.halb.filter.ListenableNodeFilter;
import com.yy.anka.io.halb.filter.NodeFilter;
import com.yy.anka.io.halb.node.AddressAvailable;
import com.yy.anka.io.halb.node.MultiProtoAddressAvailable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientDefaultInvocationHandler implements InvocationHandler {
    private static final Logger logger = LoggerFactory.getLogger(ClientDefaultInvocationHandler.class);

    /**
     * Key used to look up this client's selector, class config and RPC proxy in the router, so it
     * must be set before any call.
     */
    private String id;

    /**
     * Supplies selectors, class configs, RPC proxies, method configs and interceptor iterators,
     * looked up by id, protocol or method.
     */
    private SendRouter router;

    public SendRouter getRouter() {
        return router;
    }

    public void setRouter(SendRouter router) {
        this.router = router;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        List<Object> reqArgs = Lists.newArrayList();
        ClientInvokeContext clientInvokeContext = null;
        // 参数中可能有context
        if (args != null) {
            // A context argument is kept out of the wire arguments; if several arguments are
            // contexts, the last one is used.
            for (Object arg : args) {
                if (arg instanceof ClientInvokeContext) {
                    clientInvokeContext = (ClientInvokeContext) arg;
                }
                else {
                    reqArgs.add(arg);
                }
            }
        }

        HalbSelector halbSelector = router.getHalbContextMap().get(id);
        NodeFilter<AddressAvailable> nodeFilter = halbSelector.getNodeFilter();
        // Without a context argument the selector is given null.
        AddressAvailable node = halbSelector.select(clientInvokeContext != null ? clientInvokeContext.getHalbConfigContext() : null);
        String protocol = null;
        //适配一下协议
        if (node instanceof MultiProtoAddressAvailable) {
            protocol = ((MultiProtoAddressAvailable) node).getAdaptProtocol();
        }

        // 适配强制配置协议
        ClientClassConfig clientClassConfig = router.getClientClassConfigMap().get(id);
        if (clientClassConfig != null) {
            String configProtocol = clientClassConfig.getProtocol();
            if (configProtocol != null && !"".equals(configProtocol.trim())) {
                protocol = configProtocol;
            }
        }

        // Reached when the node is not multi-protocol, or adapted to nothing, and the class config
        // names no protocol.
        if (protocol == null || "".equals(protocol)) {
            throw new ClientConfigException("Can not adapt protocol for client, method: " + method);
        }

        // The method config is only looked up once a proxy exists for this protocol and id.
        ClientRPCProxy clientRPCProxy = router.getClientRPCProxy(protocol, id);
        ClientMethodConfig clientMethodConfig = null;
        if (clientRPCProxy != null) {
            clientMethodConfig = router.getClientMethodConfig(protocol, method);
        }

        // Retries with the node's default protocol, even when the first protocol was forced by
        // config; only multi-protocol nodes offer one, so other nodes go straight to the error
        // below.
        if (clientRPCProxy == null || clientMethodConfig == null) {
            if (node instanceof MultiProtoAddressAvailable) {
                // 默认协议重试
                protocol = ((MultiProtoAddressAvailable) node).getDefaultProtocol();
                clientRPCProxy = router.getClientRPCProxy(protocol, id);
                if (clientRPCProxy != null) {
                    clientMethodConfig = router.getClientMethodConfig(protocol, method);
                }
            }
        }

        if (clientRPCProxy == null || clientMethodConfig == null) {
            throw new ClientConfigException("Unsupport rpc invoke, method: " + method + ", protocol: " + protocol);
        }

        try {
            // The chain is given the wire arguments, without the context, and the context
            // separately; the handler returns whatever value the chain left in result.
            ClientInterceptorInvoker clientInterceptorInvoker = new ClientInterceptorInvoker(router.getInterceptorIte(protocol, method), clientRPCProxy, proxy, method, reqArgs.toArray(), node, clientMethodConfig, clientInvokeContext);
            clientInterceptorInvoker.invoke();
            return clientInterceptorInvoker.result;
        }
        catch (Exception e) {
            // 调用失败, 通知节点负载
            if (nodeFilter instanceof ListenableNodeFilter) {
                try {
                    ((ListenableNodeFilter) nodeFilter).onFail(node);
                }
                catch (Exception fe) {
                    logger.error("Node on fail error, node: {}", node, fe);
                }
            }

            throw e;
        }
    }
}

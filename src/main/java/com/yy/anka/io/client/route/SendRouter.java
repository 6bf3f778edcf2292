/*
 * Builds, at init, everything needed to route calls on configured remote interfaces. For each bean
 * config with an interface class, it creates a HalbSelector over the effective registry, one proxy
 * per supported protocol, and pool listeners on a listenable provider. It then parses every
 * collected interface method into per-protocol method configs and interceptor lists. Afterwards
 * callers look things up through getClientRPCProxy, getClientMethodConfig, getInterceptorIte and
 * the halb map. The registry, bootstrap, configs and interceptors must be set before init, which
 * fills the maps.
 */
package com.yy.anka.io.client.route;

import com.google.common.collect.Lists;
import com.yy.anka.io.client.netty.NioClientBootstrap;
import com.yy.anka.io.client.netty.NioClientBootstrapConfigurable;
import com.yy.anka.io.client.pool.ConnectionPoolProviderListener;
import com.yy.anka.io.client.proxy.ClientProtocolExtensions;
import com.yy.anka.io.client.proxy.ConfigurableClientRPCProxy;
import com.yy.anka.io.client.registry.ClassProviderMetaBuilder;
import com.yy.anka.io.client.registry.ClassProviderMetaMapper;
import com.yy.anka.io.core.invoke.InterceptorConfigUtils;
import com.yy.anka.io.core.invoke.interceptor.Interceptor;
import com.yy.anka.io.core.invoke.interceptor.InterceptorWrapper;
import com.yy.anka.io.halb.HalbSelector;
import com.yy.anka.io.halb.adapt.DefaultAdapterMapping;
import com.yy.anka.io.halb.adapt.NodeListAdapter;
import com.yy.anka.io.halb.filter.DefaultNodeFilter;
import com.yy.anka.io.halb.filter.NodeFilter;
import com.yy.anka.io.halb.select.NodeSelector;
import com.yy.anka.io.halb.select.NodeSelectorMapping;
import com.yy.anka.io.registry.ListenableProvider;
import com.yy.anka.io.registry.Provider;
import com.yy.anka.io.registry.ProviderMeta;
import com.yy.anka.io.registry.Registry;
import com.yy.anka.io.rpc.parse.MethodRPCInfoParser;
import com.yy.anka.io.rpc.parse.ParserExtensions;
import com.yy.anka.io.rpc.parse.RPCInfo;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendRouter {

    private final Logger logger = LoggerFactory.getLogger(SendRouter.class);

    /**
     * 注册中心
     */
    private Registry registry;

    /**
     * client端配置 (可选)
     */
    private NioClientBootstrap nioClientBootstrap;

    /**
     * 上游注入的客户端类配置
     */
    private Map<String, ClientClassConfig> clientClassConfigMap;

    /**
     * Maps bean id to its selector; the setter can replace the whole map.
     */
    private Map<String, HalbSelector> halbContextMap = new HashMap<>();

    /**
     * Keyed by protocol plus Method, with one entry for each method that a parser mapped to a
     * protocol matches.
     */
    private Map<ProtocolMethodKey, ClientMethodConfig> clientMethodConfigMap = new HashMap<>();

    /**
     * Holds one proxy per protocol and bean id, and each proxy has its own connection pool.
     */
    private Map<ProtocolIdKey, ConfigurableClientRPCProxy> clientRPCProxyMap = new HashMap<>();

    /**
     * Named interceptor wrappers supplied from outside, matched against each parsed method during
     * init.
     */
    private Map<String, InterceptorWrapper> interceptors;

    /**
     * Keeps a list per protocol and method, in match order and without repeated entries.
     */
    private Map<ProtocolMethodKey, List<Interceptor>> interceptorMap = new HashMap<>();


    public Registry getRegistry() {
        return registry;
    }

    public void setRegistry(Registry registry) {
        this.registry = registry;
    }

    public NioClientBootstrap getNioClientBootstrap() {
        return nioClientBootstrap;
    }

    public void setNioClientBootstrap(NioClientBootstrap nioClientBootstrap) {
        this.nioClientBootstrap = nioClientBootstrap;
    }

    /**
     * Returns null for a method that no parser matched for that protocol.
     */
    public ClientMethodConfig getClientMethodConfig(String protocol, Method method) {
        return clientMethodConfigMap.get(new ProtocolMethodKey(protocol, method));
    }

    public ConfigurableClientRPCProxy getClientRPCProxy(String protocol, String id) {
        return clientRPCProxyMap.get(new ProtocolIdKey(protocol, id));
    }

    public Map<String, ClientClassConfig> getClientClassConfigMap() {
        return clientClassConfigMap;
    }

    public void setClientClassConfigMap(Map<String, ClientClassConfig> clientClassConfigMap) {
        this.clientClassConfigMap = clientClassConfigMap;
    }

    /**
     * Returns null rather than an empty iterator when nothing matched.
     */
    public Iterator<Interceptor> getInterceptorIte(String protocol, Method method) {
        List<Interceptor> interceptors = interceptorMap.get(new ProtocolMethodKey(protocol, method));
        return interceptors != null ? interceptors.iterator() : null;
    }

    public Map<String, HalbSelector> getHalbContextMap() {
        return halbContextMap;
    }

    public void setHalbContextMap(Map<String, HalbSelector> halbContextMap) {
        this.halbContextMap = halbContextMap;
    }

    public void setInterceptors(Map<String, InterceptorWrapper> interceptors) {
        this.interceptors = interceptors;
    }

    /**
     * 初始化
     */
    public synchronized void init() {

        // Interfaces are collected here before the registry check. A bean whose later setup throws
        // still gets its methods parsed in the second phase.
        Set<Class> clientRPCClassSet = new HashSet<>();

        for (Map.Entry<String, ClientClassConfig> entry : clientClassConfigMap.entrySet()) {
            String beanId = entry.getKey();
            ClientClassConfig clientClassConfig = entry.getValue();
            Class clientRPCClass = clientClassConfig.getRpcClazz();
            try {
                if (clientRPCClass == null || !clientRPCClass.isInterface()) continue;
                clientRPCClassSet.add(clientRPCClass);
                Registry registry = this.registry;
                // A config's own registry takes precedence over the router-wide one.
                if (clientClassConfig.getRegistry() != null) registry = clientClassConfig.getRegistry();
                if (registry != null) {
                    HalbSelector halbSelector = new HalbSelector();
                    // The selector class is looked up by load balance name and instantiated for
                    // each interface, so selectors are never shared.
                    NodeSelector nodeSelector = NodeSelectorMapping.getNodeSelectorClazz(clientClassConfig.getLoadbalance()).newInstance();
                    NodeFilter nodeFilter = clientClassConfig.getNodeFilter();
                    // The default filter is built only when none is configured, and it takes the
                    // optimal path and group.
                    if (nodeFilter == null) {
                        DefaultNodeFilter defaultNodeFilter = new DefaultNodeFilter();
                        defaultNodeFilter.setOptimalPath(clientClassConfig.getOptimalpath());
                        defaultNodeFilter.setGroup(clientClassConfig.getGroup());
                        defaultNodeFilter.init();
                        nodeFilter = defaultNodeFilter;
                    }
                    halbSelector.setNodeSelector(nodeSelector);
                    halbSelector.setNodeFilter(nodeFilter);

                    ProviderMeta providerMeta = null;
                    // The builder is chosen by the registry's exact runtime class. For any other
                    // registry type providerMeta stays null, and that null is what the selector
                    // receives.
                    ClassProviderMetaBuilder classProviderMetaBuilder = ClassProviderMetaMapper.getBuilder(registry.getClass());
                    if (classProviderMetaBuilder != null) {
                        providerMeta = classProviderMetaBuilder.buildMeta(clientClassConfig);
                    }

                    halbSelector.setRegistry(registry);
                    halbSelector.setProviderMeta(providerMeta);

                    // Registry, meta, selector and filter are all set before this call, and the
                    // provider read further down is taken from this selector afterwards.
                    halbSelector.init();

                    halbContextMap.put(beanId, halbSelector);

                    // Every supported protocol gets its own proxy, and so its own pool, for this
                    // bean, whether or not the interface has methods for that protocol.
                    for (String protocol : ClientProtocolExtensions.supportProtocol()) {
                        Class<? extends ConfigurableClientRPCProxy> clientRPCProxyClazz = ClientProtocolExtensions.findProxyClass(protocol);
                        ConfigurableClientRPCProxy clientRPCProxy = clientRPCProxyClazz.newInstance();
                        // The bootstrap is handed over before initWithClientClassConfig, and only
                        // to proxies that implement NioClientBootstrapConfigurable.
                        if (nioClientBootstrap != null && clientRPCProxy instanceof NioClientBootstrapConfigurable) {
                            ((NioClientBootstrapConfigurable) clientRPCProxy).configNioClientBootstrap(nioClientBootstrap);
                        }
                        clientRPCProxy.initWithClientClassConfig(clientClassConfig);
                        clientRPCProxyMap.put(new ProtocolIdKey(protocol, beanId), clientRPCProxy);

                        //register listener
                        Provider provider = halbSelector.getProvider();
                        // One listener per protocol is added to the same provider, each bound to
                        // that proxy's pool and to a node list adapter chosen by the provider's
                        // class.
                        if (provider != null && provider instanceof ListenableProvider) {
                            ConnectionPoolProviderListener connectionPoolProviderListener = new ConnectionPoolProviderListener();
                            connectionPoolProviderListener.setConnectionPool(clientRPCProxy.getConnectionPool());
                            NodeListAdapter nodeListAdapter = DefaultAdapterMapping.getDefaultNodeListAdapter(provider.getClass());
                            connectionPoolProviderListener.setNodeListAdapter(nodeListAdapter);
                            ((ListenableProvider) provider).getListeners().add(connectionPoolProviderListener);
                        }

                    }
                } else {
                    // Returning here stops init entirely: later beans are not set up, and method
                    // parsing is skipped even for interfaces already collected.
                    logger.error("registry can not be null");
                    return;
                }
            } catch (Exception e) {
                // A failure for one bean is logged and the loop moves on. Selector and proxy
                // entries already stored for that bean stay in the maps.
                logger.error("failed to initiate sendClass: " + clientRPCClass.getName(), e);
            }

        }


        // Second phase: the declared methods of each collected interface, not inherited ones, are
        // offered to every supported parser. Each parser that matches and maps to a protocol
        // yields a config for that protocol.
        for (Class clientRPCClass : clientRPCClassSet) {
            for (Method method : clientRPCClass.getDeclaredMethods()) {
                for (MethodRPCInfoParser methodRPCInfoParser : ParserExtensions.getSupportParsers()) {
                    if (methodRPCInfoParser.rpcMethodMatch(method)) {
                        String protocol = ClientProtocolExtensions.findProtocolFromParser(methodRPCInfoParser.getClass());
                        if (protocol != null) {
                            ProtocolMethodKey key = new ProtocolMethodKey(protocol, method);
                            // If two parsers map to the same protocol for one method, the first
                            // one wins and the later ones only log a warning. An interface named
                            // by several bean configs is parsed once because the set removes
                            // duplicates.
                            if (clientMethodConfigMap.get(key) == null) {
                                RPCInfo reqRPCInfo = methodRPCInfoParser.parseRequestURIInfo(method);
                                RPCInfo resRPCInfo = methodRPCInfoParser.parseResponseURIInfo(method);

                                ClientMethodConfig clientMethodConfig = new ClientMethodConfig();
                                clientMethodConfig.setReqRPCInfo(reqRPCInfo);
                                clientMethodConfig.setResRPCInfo(resRPCInfo);

                                clientMethodConfigMap.put(key, clientMethodConfig);
                            } else {
                                logger.warn("Duplicate protocol with method: {}, protocol: {}", method.getName(), protocol);
                            }

                            // This runs even for a duplicate key, so interceptors from every
                            // matching parser are merged into one list.
                            initInterceptor(method, key);
                        }
                    }
                }
            }
        }
    }

    private void initInterceptor(Method method, ProtocolMethodKey key) {
        // A null or empty match stores nothing, so getInterceptorIte returns null for that key.
        List<Interceptor> value = InterceptorConfigUtils.matchInterceptors(method, this.interceptors);
        if (CollectionUtils.isNotEmpty(value)) {
            List<Interceptor> interceptors = interceptorMap.get(key);
            if (interceptors == null) {
                interceptors = Lists.newArrayList();
                interceptorMap.put(key, interceptors);
            }

            for (Interceptor interceptor : value) {
                // Duplicates are judged by equals, so the same interceptor matched twice is added
                // once.
                if (!interceptors.contains(interceptor)) interceptors.add(interceptor);
            }
        }
    }


}

package com.yy.anka.io.core.invoke;

import com.yy.anka.io.core.invoke.interceptor.Interceptor;
import com.yy.anka.io.core.invoke.interceptor.InterceptorWrapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InterceptorConfigUtils {

    /**
     * The interceptors whose wrapper applies to the method, in the map's order; a null map gives
     * none.
     */
    public static List<Interceptor> matchInterceptors(Method method, Map<String, InterceptorWrapper> interceptors) {
        List<Interceptor> result = new ArrayList<>();
        if (interceptors != null) {
            for (InterceptorWrapper wrapper : interceptors.values()) {
                if (wrapper.appliesTo(method)) {
                    result.add(wrapper.getInterceptor());
                }
            }
        }
        return result;
    }
}

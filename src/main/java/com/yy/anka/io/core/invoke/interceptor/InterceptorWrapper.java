package com.yy.anka.io.core.invoke.interceptor;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

/**
 * An interceptor and the methods it applies to: a regular expression over
 * "InterfaceSimpleName.methodName"; without one it applies to every method.
 */
public class InterceptorWrapper {

    private final Interceptor interceptor;

    private final Pattern pattern;

    public InterceptorWrapper(Interceptor interceptor) {
        this(interceptor, null);
    }

    public InterceptorWrapper(Interceptor interceptor, String pattern) {
        this.interceptor = interceptor;
        this.pattern = pattern != null ? Pattern.compile(pattern) : null;
    }

    public Interceptor getInterceptor() {
        return interceptor;
    }

    public boolean appliesTo(Method method) {
        return pattern == null
                || pattern.matcher(method.getDeclaringClass().getSimpleName() + "." + method.getName()).matches();
    }
}

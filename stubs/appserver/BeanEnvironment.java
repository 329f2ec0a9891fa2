// Part of the application server stand-in (WebSphere is not available): the env entries of the
// bean on whose behalf the current thread runs.
package appserver;

import java.util.Collections;
import java.util.Map;

public final class BeanEnvironment {

    private static final ThreadLocal<Map<String, Object>> CURRENT = new ThreadLocal<Map<String, Object>>();

    private BeanEnvironment() {
    }

    /** The env entries (name to String, Integer or Boolean) of the current bean; empty outside beans. */
    public static Map<String, Object> current() {
        Map<String, Object> env = CURRENT.get();
        return env == null ? Collections.<String, Object>emptyMap() : env;
    }

    /** Makes env the current thread's bean environment (null for none); returns the previous one. */
    static Map<String, Object> set(Map<String, Object> env) {
        Map<String, Object> previous = CURRENT.get();
        if (env == null)
            CURRENT.remove();
        else
            CURRENT.set(env);
        return previous;
    }
}

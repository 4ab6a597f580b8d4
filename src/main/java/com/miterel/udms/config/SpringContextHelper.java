package com.miterel.udms.config;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/** Static access to Spring beans for code Spring does not create (JPA entity listeners). */
@Component
public class SpringContextHelper implements ApplicationContextAware {

    /**
     * Volatile so a context set during startup is seen by threads that later call getBean.
     */
    private static volatile ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    /** The bean of the given type, or null while the application context is not yet available. */
    public static <T> T getBean(Class<T> type) {
        // Read once into a local so the null check and the lookup use the same reference.
        ApplicationContext ctx = context;
        return ctx == null ? null : ctx.getBean(type);
    }
}

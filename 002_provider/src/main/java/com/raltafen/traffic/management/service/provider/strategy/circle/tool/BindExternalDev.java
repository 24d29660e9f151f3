/*
 * Spring component that injects the classpath file cycleExternalDev.json as a Resource and
 * publishes it again as a bean named config, so other beans can inject it.
 */
package com.raltafen.traffic.management.service.provider.strategy.circle.tool;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
public class BindExternalDev {
    @Value("classpath:cycleExternalDev.json")
    private Resource config;

    @Bean(name = "config")
    public Resource getConfig(){
        return this.config;
    }

}

package com.raltafen.traffic.management.service.provider;

import com.raltafen.dba.DBAConfiguration;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Import;

/**
 * Scans every package under com.raltafen, so beans from other raltafen modules on the classpath
 * are picked up too.
 */
@SpringBootApplication
@ComponentScan(basePackages = {"com.raltafen.**"})
@Import(DBAConfiguration.class)
public class TrafficManagementServiceProviderApplication {

    public static void main(String[] args) {

        // Runs without an embedded web server.
        new SpringApplicationBuilder(TrafficManagementServiceProviderApplication.class)
                .web(WebApplicationType.NONE)
                .run(args);
    }

}

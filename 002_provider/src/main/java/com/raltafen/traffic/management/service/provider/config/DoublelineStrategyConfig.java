/*
 * Active when traffic.strategy.doubleline is true. Registers the double-line strategy's traffic
 * management service, ResourceManager, block service and block manager, each built through its
 * no-argument constructor. The traffic service is typed with DoubleLineSpotResource.
 */
package com.raltafen.traffic.management.service.provider.config;

import com.raltafen.traffic.management.service.provider.base.ResourceManager;
import com.raltafen.traffic.management.service.provider.strategy.doubleline.DoubleLineResourceManager;
import com.raltafen.traffic.management.service.provider.strategy.doubleline.DoubleLineSpotResource;
import com.raltafen.traffic.management.service.provider.strategy.doubleline.block.BlockManager;
import com.raltafen.traffic.management.service.provider.strategy.doubleline.service.BlockService;
import com.raltafen.traffic.management.service.provider.strategy.doubleline.service.TrafficManagementService;
import com.raltafen.traffic.management.service.provider.strategy.doubleline.service.impl.BlockServiceImpl;
import com.raltafen.traffic.management.service.provider.strategy.doubleline.service.impl.TrafficManagementServiceImpl;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@ConditionalOnProperty(name = "traffic.strategy.doubleline", havingValue = "true")
@Configuration
public class DoublelineStrategyConfig {

    @Bean
    TrafficManagementService<DoubleLineSpotResource> trafficManagementService(){return new TrafficManagementServiceImpl<>();}

    /**
     * Exposed as a ResourceManager, so when ThirdTrafficAop is active its pointcut matches this
     * bean's applyResource.
     */
    @Bean
    ResourceManager doubleLineResourceManager(){return new DoubleLineResourceManager();}

    @Bean
    BlockService blockService(){return new BlockServiceImpl();}

    @Bean
    BlockManager blockManager(){return new BlockManager();}


}

/*
 * Active when traffic.strategy.collision is true. Registers the collision strategy's beans and
 * holds the vehicle footprint settings, exposed through getters. Footprints come from the
 * traffic.scale.* properties for an empty vehicle and traffic.scale.carry.* for one carrying a
 * shelf. Each getter call returns a new Scale. The reSet methods change these fields at runtime,
 * so a Scale built afterwards uses the new values while one already returned keeps the old ones.
 */
package com.raltafen.traffic.management.service.provider.config;

import com.raltafen.traffic.management.model.Scale;
import com.raltafen.traffic.management.service.provider.strategy.collision.CollisionCache;
import com.raltafen.traffic.management.service.provider.strategy.collision.CollisionResourceManager;
import com.raltafen.traffic.management.service.provider.strategy.collision.DeadLockChecker;
import com.raltafen.traffic.management.service.provider.strategy.collision.algorithm.AlgGraph;
import com.raltafen.traffic.management.service.provider.strategy.collision.algorithm.Collision;
import com.raltafen.traffic.management.service.provider.strategy.collision.passageway.PassageWayManager;
import com.raltafen.traffic.management.service.provider.strategy.collision.passageway.PassageWayParser;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@ConditionalOnProperty(name = "traffic.strategy.collision", havingValue = "true")
@Configuration
public class CollisionStrategyConfig {

    /**
     * Read through getAvoidObstacleRadius; unlike the scale values, it has no setter.
     */
    @Value("${traffic.inner.avoidObstacleRadius}")
    private Double avoidObstacleRadius;

    @Value("${traffic.inner.radiusAngle}")
    private Double radiusAngle;

    /**
     * Empty-vehicle footprint per side; getScale packs these in front, back, left, right order.
     */
    @Value("${traffic.scale.front}")
    private Double front;

    @Value("${traffic.scale.back}")
    private Double back;

    @Value("${traffic.scale.left}")
    private Double left;

    @Value("${traffic.scale.right}")
    private Double right;

    /**
     * Footprint while carrying a shelf, returned by getCarryScale and changed by reSetShelfScale.
     */
    @Value("${traffic.scale.carry.front}")
    private Double carryFront;

    @Value("${traffic.scale.carry.back}")
    private Double carryBack;

    @Value("${traffic.scale.carry.left}")
    private Double carryLeft;

    @Value("${traffic.scale.carry.right}")
    private Double carryRight;

    /**
     * Builds a fresh Scale on each call, so it reflects any earlier reSetVehicleScale.
     */
    public Scale getScale() {
        return new Scale(front, back, left, right);
    }

    public Scale getCarryScale() {
        return new Scale(carryFront, carryBack, carryLeft, carryRight);
    }

    public Double getAvoidObstacleRadius() {
        return avoidObstacleRadius;
    }

    public Double getRadiusAngle() {
        return radiusAngle;
    }

    /**
     * A null argument leaves that side unchanged, e.g. (1.2, null, null, null) updates only front.
     */
    public void reSetVehicleScale(Double front, Double back, Double left, Double right) {
        if (front != null) {
            this.front = front;
        }
        if (back != null) {
            this.back = back;
        }
        if (left != null) {
            this.left = left;
        }
        if (right != null) {
            this.right = right;
        }
    }

    /**
     * Same null-skipping rule as reSetVehicleScale, applied to the carry footprint.
     */
    public void reSetShelfScale(Double front, Double back, Double left, Double right) {
        if (front != null) {
            this.carryFront = front;
        }
        if (back != null) {
            this.carryBack = back;
        }
        if (left != null) {
            this.carryLeft = left;
        }
        if (right != null) {
            this.carryRight = right;
        }
    }

    @Bean
    public CollisionResourceManager collisionResourceManager() {
        return new CollisionResourceManager();
    }

    @Bean
    public CollisionCache collisionCache() {
        return new CollisionCache();
    }

    @Bean
    public DeadLockChecker deadLockChecker() {
        return new DeadLockChecker();
    }

    @Bean
    public PassageWayParser passageWayParser() {
        return new PassageWayParser();
    }

    @Bean
    public PassageWayManager passageWayManager() {
        return new PassageWayManager();
    }

    @Bean
    public AlgGraph algGraph() {
        return new AlgGraph();
    }

    @Bean
    public Collision collision() {
        return new Collision();
    }


}

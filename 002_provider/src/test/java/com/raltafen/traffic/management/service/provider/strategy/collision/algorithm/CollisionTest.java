package com.raltafen.traffic.management.service.provider.strategy.collision.algorithm;

import com.raltafen.traffic.management.model.Scale;
import com.raltafen.traffic.management.service.provider.strategy.collision.model.LockedPoint;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The footprint rule: rectangles (shape 0) at their heading, a turning vehicle (shape 1) as the
 * rectangle swept through a full turn.
 */
class CollisionTest {
    private final Collision collision = new Collision();

    private static LockedPoint at(String robot, double x, double y, double angle, int shape, double half) {
        LockedPoint point = new LockedPoint(1, robot + x + y, robot, 0);
        point.setLockPointShape(x, y, angle, shape, new Scale(half, half, 0.3, 0.3));
        return point;
    }

    @Test
    void rectanglesCollideOnlyWhenTheyOverlapAlongTheirHeadings() {
        assertFalse(collision.checkCollision(at("1", 0, 0, 0, 0, 0.4), at("2", 1, 0, 0, 0, 0.4)));
        assertTrue(collision.checkCollision(at("1", 0, 0, 0, 0, 0.4), at("2", 1, 0, 0, 0, 0.7)));
        // side by side the narrow sides count: 0.3 + 0.3 < 0.7
        assertFalse(collision.checkCollision(at("1", 0, 0, 0, 0, 0.7), at("2", 0, 0.7, 0, 0, 0.7)));
        // turned across the other's path the long side counts
        assertTrue(collision.checkCollision(at("1", 0, 0, Math.PI / 2, 0, 0.7), at("2", 0, 0.7, 0, 0, 0.7)));
    }

    @Test
    void aTurningVehicleSweepsItsWholeCircle() {
        // the rectangle alone would miss, the turn reaches its corner radius hypot(0.4, 0.3) = 0.5
        assertFalse(collision.checkCollision(at("1", 0, 0, 0, 0, 0.4), at("2", 0, 0.75, 0, 0, 0.4)));
        assertTrue(collision.checkCollision(at("1", 0, 0, 0, 1, 0.4), at("2", 0, 0.75, 0, 0, 0.4)));
        // two turning vehicles: circles, touching is not a collision
        assertFalse(collision.checkCollision(at("1", 0, 0, 0, 1, 0.4), at("2", 1.0, 0, 0, 1, 0.4)));
        assertTrue(collision.checkCollision(at("1", 0, 0, 0, 1, 0.4), at("2", 0.99, 0, 0, 1, 0.4)));
    }
}

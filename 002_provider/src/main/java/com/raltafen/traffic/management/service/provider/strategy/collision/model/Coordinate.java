/*
 * An immutable pair of double coordinates that is set once in the constructor.
 */
package com.raltafen.traffic.management.service.provider.strategy.collision.model;

/**
 * A point of the map plane.
 */
public class Coordinate {
    private double x;

    private double y;

    public Coordinate( double x, double y ) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public String toString() {
        // Prints the point as "(x, y)" using Java's default double formatting, for example "(1.5,
        // 2.0)".
        return "(" + x + ", " + y + ")";
    }
}

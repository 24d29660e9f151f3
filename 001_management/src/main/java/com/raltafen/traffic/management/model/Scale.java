/*
 * Holds four boxed distances that are set once in the constructor and never changed. Two scales
 * count as equal only when all four distances are equal, and hashCode agrees with that.
 */
package com.raltafen.traffic.management.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A vehicle's footprint: the distances from its centre to its front, back, left and right edges.
 */
public class Scale implements Serializable {
    private Double front;
    private Double back;
    private Double left;
    private Double right;

    /**
     * Any of the four arguments may be null, since they are boxed Doubles and nothing checks them
     * here.
     */
    public Scale(Double front, Double back, Double left, Double right) {
        this.front = front;
        this.back = back;
        this.left = left;
        this.right = right;
    }

    public Double getFront() {
        return front;
    }

    public Double getBack() {
        return back;
    }

    public Double getLeft() {
        return left;
    }

    public Double getRight() {
        return right;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Scale scale = (Scale) o;
        // Objects.equals treats two nulls as equal and compares Doubles by value through
        // Double.equals, so NaN equals NaN but 0.0 does not equal -0.0.
        return Objects.equals(front, scale.front) &&
                Objects.equals(back, scale.back) &&
                Objects.equals(left, scale.left) &&
                Objects.equals(right, scale.right);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, so equal scales always give equal hashes.
        return Objects.hash(front, back, left, right);
    }

    @Override
    public String toString() {
        return "Scale{" +
                "front=" + front +
                ", back=" + back +
                ", left=" + left +
                ", right=" + right +
                '}';
    }
}

/*
 * Decides whether two vehicle footprints, each given as a LockedPoint with extents, coordinate and
 * heading, overlap. checkCollision picks the method. When both shapes have type 1, it compares
 * centre distance with enclosing radii. Otherwise each vehicle becomes a rotated rectangle tested
 * with the separating axis theorem, and a type-1 vehicle is swept through headings in 5-degree
 * steps against the other rectangle. Polygon holds the corner list plus edge vectors whose
 * perpendiculars serve as projection axes.
 */
package com.raltafen.traffic.management.service.provider.strategy.collision.algorithm;

import com.raltafen.traffic.management.service.provider.strategy.collision.model.LockedPoint;

import java.util.ArrayList;
import java.util.List;

public class Collision {

    /**
     * Mutable 2D vector, used both as a point and as a direction.
     */
    private static class VecPoint {
        public double x;
        public double y;

        public VecPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }

        //取垂直
        public VecPoint perP() {
            // Rotates the vector 90 degrees clockwise: (3, 4) becomes (4, -3), which is
            // perpendicular because 3*4 + 4*(-3) = 0.
            return new VecPoint(y, -x);
        }

        //取单位向量
        public VecPoint normalize() {
            // The magnitude is taken in float precision; a zero-length vector divides zero by zero
            // and yields NaN components.
            float mag = (float)Math.sqrt(x * x + y * y);
            return new VecPoint(x / mag, y / mag);
        }
    }

    //线段
    private static class Segment {
        public VecPoint sourceP;
        public VecPoint targetP;
        /**
         * Edge vector from sourceP to targetP, not normalised.
         */
        public VecPoint dir;

        public Segment(VecPoint sourceP, VecPoint targetP , VecPoint dir) {
            this.sourceP = sourceP;
            this.targetP = targetP;
            this.dir = dir;
        }
    }


    public static class Polygon {
        public int count;
        public List<VecPoint> vertices;
        public Segment[] edges;

        /**
         * Needs at least one point, because points.get(0) is read for the closing edge.
         */
        public Polygon(List<VecPoint> points) {
            int pointSize = points.size();
            edges = new Segment[pointSize];
            this.vertices = points;
            this.count = pointSize;
            //构造边信息
            for (int i = 0; i < pointSize - 1; i++) {
                VecPoint dir = new VecPoint(points.get(i + 1).x - points.get(i).x, points.get(i + 1).y - points.get(i).y);
                Segment seg = new Segment(points.get(i), points.get(i + 1), dir);
                edges[i] = seg;
            }
            VecPoint dir = new VecPoint(points.get(0).x - points.get(pointSize - 1).x,points.get(0).y - points.get(pointSize - 1).y);
            Segment seg = new Segment(points.get(pointSize - 1), points.get(0), dir);
            edges[pointSize - 1] = seg;
        }

        //求点和投影轴的内积
        private double dot(VecPoint a, VecPoint b) {
            return a.x * b.x + a.y * b.y;
        }

        //求轴上的投影
        private double[] projection(VecPoint axis) {
            // The axis is normalised so that projections of both polygons on the same axis use the
            // same scale.
            axis = axis.normalize();
            // Returns [min, max] of the vertex dot products; for unit axis (1, 0) and corners with
            // x in {-1, 2}, the result is [-1, 2].
            double min = dot(vertices.get(0), axis);
            double max = min;
            for (int i = 0; i < count; i++) {
                double proj = dot(vertices.get(i), axis);
                if (proj < min) {
                    min = proj;
                }
                if (proj > max) {
                    max = proj;
                }
            }
            double[] arr = new double[2];
            arr[0] = min;
            arr[1] = max;
            return arr;
        }
    }

    //两车都是圆形时按距离判断，否则按多边形判断
    public boolean checkCollision(LockedPoint vehicleApplyShape, LockedPoint vehicleCheckingShape) {
        if (vehicleApplyShape.getShape() == 1 && vehicleCheckingShape.getShape() == 1) {
            return isCollisionByCircle(vehicleApplyShape, vehicleCheckingShape);
        }
        return isCollisionNew(vehicleApplyShape, vehicleCheckingShape);
    }

    //得到车辆四个顶点的坐标
    private List<VecPoint> getAllTopPoint(LockedPoint shape) {
        List<VecPoint> points = new ArrayList<>();
        //点的顺序是左上、右上、右下、左下
        VecPoint topLeft = new VecPoint(-shape.getScale().getBack(), shape.getScale().getLeft());
        VecPoint topRight = new VecPoint(shape.getScale().getFront(), shape.getScale().getLeft());
        VecPoint bottomLeft = new VecPoint(-shape.getScale().getBack(), -shape.getScale().getRight());
        VecPoint bottomRight = new VecPoint(shape.getScale().getFront(), -shape.getScale().getRight());
        points.add(topLeft);
        points.add(topRight);
        points.add(bottomRight);
        points.add(bottomLeft);
        return points;
    }

    //旋转角度计算新的矩形(x1 = x * cos(θ) - y * sin(θ) + x0 ; y1 = x * sin(θ) + y * cos(θ) + y0)
    private Polygon calRectByRotate(LockedPoint shape) {
        List<VecPoint> points = new ArrayList<>();
        for (VecPoint point : getAllTopPoint(shape)) {
            // The angle is in radians, and rotation happens about the local origin before
            // translating to the coordinate; at angle π/2, the local corner (2, 1) becomes (-1, 2)
            // relative to the coordinate.
            VecPoint v = new VecPoint(
                Math.cos(shape.getAngle()) * point.x - Math.sin(shape.getAngle()) * point.y + shape.getCoordinate().getX(),
                Math.sin(shape.getAngle()) * point.x + Math.cos(shape.getAngle()) * point.y + shape.getCoordinate().getY()
            );
            points.add(v);
        }
        return new Polygon(points);
    }

    //判断实数是否落在给出的区间内
    private boolean contains(double n, double[] range) {
        double a = range[0];
        double b = range[1];
        // Swaps the ends so that a range given as [max, min] still works.
        if (b < a) {
            a = b;
            b = range[0];
        }
        return (n >= a && n <= b);
    }

    //判断apply和check两个区间是否不重合
    private boolean unOverLap(double[] apply, double[] check) {
        // Intervals overlap when any endpoint of one lies inside the other, and touching ends
        // count as overlap, so [0, 2] and [2, 4] give false while [0, 2] and [3, 5] give true.
        if (contains(apply[0], check)) {
            return false;
        }
        if (contains(apply[1], check)) {
            return false;
        }
        if (contains(check[0], apply)) {
            return false;
        }
        return !contains(check[1], apply);
    }

    //如果是两个车都是圆形，计算距离判断碰撞
    private boolean isCollisionByCircle(LockedPoint vehicleApplyShape, LockedPoint vehicleCheckingShape) {
        // Euclidean distance between the two reference coordinates.
        double dis = Math.sqrt(Math.pow(vehicleApplyShape.getCoordinate().getX() - vehicleCheckingShape.getCoordinate().getX(), 2) +
                Math.pow(vehicleApplyShape.getCoordinate().getY() - vehicleCheckingShape.getCoordinate().getY(), 2));

        double applyR1 = getDiagonal(vehicleApplyShape, "front");
        double applyR2 = getDiagonal(vehicleApplyShape, "back");

        // The radius is the longer of the front and back corner distances; for front 3, back 1 and
        // left 4, it is 5.
        double applyMax = Math.max(applyR1, applyR2);

        double checkR1 = getDiagonal(vehicleCheckingShape, "front");
        double checkR2 = getDiagonal(vehicleCheckingShape, "back");

        double checkMax = Math.max(checkR1, checkR2);
        // The comparison is strict, so circles that exactly touch are not a collision.
        return dis < (applyMax + checkMax);
    }

    //计算对角线
    private double getDiagonal(LockedPoint shape, String direction) {
        double s = 0;
        String front = "front";
        String back = "back";
        // Both directions pair their extent with the left half-width only, and any other direction
        // string returns 0.
        if (front.equals(direction)) {
            s = Math.sqrt((shape.getScale().getFront() * shape.getScale().getFront()) +
                (shape.getScale().getLeft() * shape.getScale().getLeft()));
        } else if (back.equals(direction)) {
            s = Math.sqrt((shape.getScale().getBack() * shape.getScale().getBack()) +
                (shape.getScale().getLeft() * shape.getScale().getLeft()));
        }
        return s;
    }

    private boolean isCollisionNew(LockedPoint vehicleApplyShape, LockedPoint vehicleCheckingShape) {
        //如果一个为圆形，一个不是圆形，圆形的车按旋转一周判断
        if (vehicleApplyShape.getShape() == 1) {
            //申请的车为圆形
            return rotateCollision(vehicleApplyShape, vehicleCheckingShape);
        }
        if (vehicleCheckingShape.getShape() == 1) {
            //被检查的车为圆形
            return rotateCollision(vehicleCheckingShape, vehicleApplyShape);
        }
        Polygon vehicleApply = calRectByRotate(vehicleApplyShape);
        Polygon vehicleChecking = calRectByRotate(vehicleCheckingShape);
        return isCollisionByPolygon(vehicleApply, vehicleChecking);
    }

    private boolean rotateCollision(LockedPoint rotateShape, LockedPoint recShape) {
        Polygon vehicle = calRectByRotate(recShape);
        // Tries headings 0, 5, ..., 360 degrees, 73 in all, and stops at the first overlap; the
        // rotating shape's angle is overwritten and stays at the last heading tried.
        for (double degree = 0; degree <= 360; degree += 5.0) {
            rotateShape.setAngle(degree / 180 * Math.PI);
            Polygon vehicleRotate = calRectByRotate(rotateShape);
            if (isCollisionByPolygon(vehicle, vehicleRotate)) {
                return true;
            }
        }
        return false;
    }

    private boolean isCollisionByPolygon(Polygon vehicleApply, Polygon vehicleChecking) {
        //过程判断就是分别用两个多边形的边计算SAT算法
        if (!calculate(vehicleApply, vehicleChecking)) {
            return false;
        }
        return calculate(vehicleChecking,vehicleApply);
    }

    private boolean calculate(Polygon calculate, Polygon test) {
        for (int i = 0; i < calculate.count; i++) {
            // Each edge's perpendicular is a candidate separating axis, and opposite edges of a
            // rectangle repeat the same axis.
            VecPoint axis = calculate.edges[i].dir;
            axis = axis.perP();

            double[] arrApply = calculate.projection(axis);
            double[] arrChecking = test.projection(axis);

            // Disjoint projections on this axis mean the polygons are separated, so no further
            // axes need checking.
            if (unOverLap(arrApply, arrChecking)) {
                return false;
            }
        }
        return true;
    }
}

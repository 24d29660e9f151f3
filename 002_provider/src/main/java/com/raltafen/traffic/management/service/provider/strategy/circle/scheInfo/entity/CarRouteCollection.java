/*
 * Wraps an ordered list of CarRoute objects and passes the usual list operations through to it.
 * The constructors and subList copy the list itself but share the CarRoute instances, so editing a
 * route inside a copy also changes it in the source collection.
 */
package com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CarRouteCollection implements Iterable<CarRoute>{
    private List<CarRoute> carRoutes;

    /**
     * Returns the live backing list, not a copy.
     */
    public List<CarRoute> getCarRoutes() {
        return carRoutes;
    }

    public void setCarRoutes(List<CarRoute> carRoutes) {
        this.carRoutes = carRoutes;
    }

    public CarRouteCollection(){
        this.carRoutes=new ArrayList<>();
    }

    public CarRouteCollection(Collection<CarRoute> carRoutes){
        this.carRoutes=new ArrayList<>(carRoutes);
    }

    public CarRouteCollection(CarRouteCollection carRouteCollection){
        this.carRoutes=new ArrayList<>(carRouteCollection.getCarRoutes());
    }

    public boolean add(CarRoute carRoute){
        return carRoutes.add(carRoute);
    }

    public CarRoute get(int index){
        return carRoutes.get(index);
    }

    public int size(){
        return carRoutes.size();
    }

    public CarRoute remove(int index){
        return carRoutes.remove(index);
    }

    /**
     * CarRoute does not override equals, so this removes by identity rather than by equal route
     * contents; contains and indexOf match the same way.
     */
    public boolean remove(CarRoute carRoute){
        return carRoutes.remove(carRoute);
    }

    public boolean contains(CarRoute carRoute){
        return carRoutes.contains(carRoute);
    }

    public void clear(){
        carRoutes.clear();
    }

    public int indexOf(CarRoute carRoute){
        return carRoutes.indexOf(carRoute);
    }

    /**
     * Builds a new collection over a copy of the range, so removing from the result leaves this
     * collection unchanged, though the routes themselves are shared.
     */
    public CarRouteCollection subList(int startIndex, int endIndex){
        return new CarRouteCollection(carRoutes.subList(startIndex,endIndex));
    }

    public boolean isEmpty(){
        return carRoutes.isEmpty();
    }

    public void set(int index,CarRoute carRoute){
        carRoutes.set(index,carRoute);
    }

    @Override
    public String toString() {
        return "CarRouteCollection{" +
                "carRoutes=" + carRoutes +
                '}';
    }

    @Override
    public Iterator<CarRoute> iterator() {
        // The counter sits in an array so the anonymous iterator can change it; calling next past
        // the end throws the IndexOutOfBoundsException raised by the list.
        int[] index={0};
        return new Iterator<CarRoute>() {
            @Override
            public boolean hasNext() {
                return index[0] <carRoutes.size();
            }

            @Override
            public CarRoute next() {
                return carRoutes.get(index[0]++);
            }
        };
    }
}

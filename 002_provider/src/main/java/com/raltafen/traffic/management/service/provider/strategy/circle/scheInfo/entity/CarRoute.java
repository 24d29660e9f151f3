/*
 * Holds one vehicle's route as an ordered list of Long node ids plus the vehicle id, and passes
 * list operations straight to that list so callers can treat a route like a list. The copy
 * constructor duplicates the list and keeps the vehicle id, while subList and the List<?>
 * constructor build a fresh list and leave the vehicle id null.
 */
package com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CarRoute implements Iterable<Long> {
    private Long vehicleId;
    private List<Long> route;

    public Long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(Long vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * Returns the live backing list, so changes made through it show up in this route.
     */
    public List<Long> getRoute() {
        return route;
    }

    public void setRoute(List<Long> route) {
        this.route = route;
    }

    public CarRoute(){
        route = new ArrayList<>();
    }

    /**
     * Accepts any list of Number values, e.g. Integers [3, 7] become Longs [3L, 7L]; an element
     * that is not a Number throws ClassCastException.
     */
    public CarRoute(List<?> route){
        List<Long> longs = new ArrayList<>();
        for(Object id:route){
            longs.add(((Number) id).longValue());
        }
        this.route = longs;
    }

    public CarRoute(CarRoute carRoute){
        this.route=new ArrayList<>(carRoute.getRoute());
        this.vehicleId=carRoute.vehicleId;
    }

    public boolean add(Long id){
        return route.add(id);
    }

    public Long get(int index){
        return route.get(index);
    }

    public int size(){
        return route.size();
    }

    public boolean addAll(CarRoute carRoute){
        return route.addAll(carRoute.route);
    }


    public boolean addAll(List<Long> route){
        return this.route.addAll(route);
    }

    public Long remove(int index){
        return route.remove(index);
    }

    public boolean contains(Long id){
        return route.contains(id);
    }

    public void clear(){
        route.clear();
    }

    public int indexOf(Long id){
        return route.indexOf(id);
    }

    public CarRoute subList(int startIndex,int endIndex){
        return new CarRoute(route.subList(startIndex,endIndex));
    }

    public void set(int index,Long id){
        route.set(index,id);
    }

    public int lastIndexOf(Long id){
        return route.lastIndexOf(id);
    }

    @Override
    public String toString() {
        return route.toString();
    }

    @Override
    public Iterator<Long> iterator() {
        // The counter sits in a one-element array so the anonymous iterator can advance it; each
        // call reads the live list, so ids appended during iteration are visited too.
        int[] index={0};
        return new Iterator<Long>() {
            @Override
            public boolean hasNext() {
                return index[0] <route.size();
            }

            @Override
            public Long next() {
                return route.get(index[0]++);
            }
        };
    }

}

package com.raltafen.traffic.management.service.provider.strategy.collision.passageway;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A run of spots between two nodes whose degree is not 2 (elements, in order), with the station
 * spots that hang off it (specialElements). Its key joins the element codes with slashes, for
 * example "/A/B/C/", and identifies it.
 */
public class PassageWay {
    private List<String> elements;

    private Set<String> specialElements;

    private String key;

    public PassageWay() {
    }

    /**
     * Copies the element list and the special set, so later changes to either side stay apart.
     */
    public PassageWay(PassageWay passageWay) {
        this.elements = new ArrayList<>(passageWay.elements);
        this.specialElements = new HashSet<>(passageWay.specialElements);
        this.key = passageWay.key;
    }

    public void buildKey() {
        key = "/" + String.join("/", elements) + "/";
    }

    /**
     * True when the given slash-joined run of codes, such as "/B/" or "/B/C/", lies in this
     * passageway's key.
     */
    public boolean isMatch(String key) {
        return this.key.contains(key);
    }

    public boolean checkSpotIsIn(String spotCode) {
        return elements.contains(spotCode) || specialElements.contains(spotCode);
    }

    public String getFirst() {
        return elements.get(0);
    }

    public String getEnd() {
        return elements.get(elements.size() - 1);
    }

    public String getKey() {
        return key;
    }

    public List<String> getElements() {
        return elements;
    }

    public void setElements(List<String> elements) {
        this.elements = elements;
    }

    public Set<String> getSpecialElements() {
        return specialElements;
    }

    public void setSpecialElements(Set<String> specialElements) {
        this.specialElements = specialElements;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(key, ((PassageWay) o).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    @Override
    public String toString() {
        return "PassageWay{" + key + ", specialElements=" + specialElements + '}';
    }
}

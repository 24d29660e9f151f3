/*
 * Static helpers over sets and lists used by the scheduling code. The three set operations copy
 * the first argument into a new HashSet, so neither input changes. getRepeatList and isInclude
 * compare ordered runs of ids, and distinct reduces a list of cycles to those that no other cycle
 * covers.
 */
package com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class Collections {
    public static <T> Set<T> getIntersect(Set<T> set1, Set<T> set2) {
        Set<T> set = Sets.newHashSet(); //hashSet
        set.addAll(set1);
        set.retainAll(set2); // 求交集

        return set;
    }

    public static <T> Set<T> getUnite(Set<T> set1, Set<T> set2) {
        Set<T> set = Sets.newHashSet(); //hashSet
        set.addAll(set1);
        set.addAll(set2);
        return set;
    }

    public static <T> Set<T> getSubtract(Set<T> set1, Set<T> set2) {
        Set<T> set = Sets.newHashSet(); //hashSet
        set.addAll(set1);
        set.removeAll(set2);
        return set;
    }

    /**
     * Finds where list1's first element sits in list2 and collects the run of equal elements from
     * there. For example, list1 [3,4,5,9] and list2 [1,3,4,6] give [3,4]. The result is empty when
     * either list is null or empty, or when list1's head is absent from list2.
     */
    public static <T> List<T> getRepeatList(List<T> list1, List<T> list2) {
        List<T> result = new ArrayList<>();
        if (list1 != null && list2 != null && list1.size() > 0 && list2.size() > 0) {
            int index1 = 0;
            T t = list1.get(index1);
            int index2 = list2.indexOf(t);
            if (index2 == -1) {
                return result;
            }
            while (true) {
                if (index1 >= list1.size()) {
                    break;

                }
                if (index2 >= list2.size()) {
                    break;
                }
                t = list1.get(index1);
                T t1 = list2.get(index2);
                if (!t.equals(t1)) {
                    break;
                }

                result.add(list1.get(index1));
                index1++;
                index2++;

            }
        }
        return result;
    }

    /**
     * True when every element of smallList is in bigList; an empty smallList gives true.
     */
    public static <T> boolean contains(Set<T> bigList, Set<T> smallList) {
        for (T t : smallList) {
            if (!bigList.contains(t)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Consumes the input list and leaves it empty. A cycle is dropped if a kept cycle contains
     * both of its node sets, and kept cycles that the new cycle contains in both sets are removed.
     * Of two equal cycles, the first one is kept.
     */
    public static List<Cycle> distinct(List<Cycle> cycles) {
        List<Cycle> result = new ArrayList<>();
        while (cycles.size() > 0) {
            Cycle cycle1 = cycles.get(0);
            cycles.remove(0);
            boolean flag = true;
            Set<Cycle> remove = new HashSet<>();
            for (Cycle cycle2 : result) {
                if (contains(cycle2.nodes, cycle1.nodes) && contains(cycle2.nodesGenDouble, cycle1.nodesGenDouble)) {
                    flag = false;
                    break;
                } else if (contains(cycle1.nodes, cycle2.nodes) && contains(cycle1.nodesGenDouble, cycle2.nodesGenDouble)) {
                    remove.add(cycle2);
                }
            }
            if (remove.size() > 0) {
                remove.forEach(result::remove);
            }
            if (flag) {
                result.add(cycle1);
            }
        }
        return result;
    }

    /**
     * Compares list2 with list1 from the first position of list2's head. A list2 whose head is not
     * in list1, or that runs past the end of list1, is not included.
     */
    public static boolean isInclude(List<Long> list1, List<Long> list2) {
        if (list1 == null || list2 == null) {
            return false;
        } else if (list2.size() == 0) {
            return true;
        }
        int idx = list1.indexOf(list2.get(0));

        // For example, list1 [1,2,3,4] and list2 [2,3] match from index 1, while list2 [3,4,5]
        // fails once idx+i reaches the size of list1.
        for (int i = 0; i < list2.size(); i++) {
            if (idx < 0 || list1.size() <= idx + i || !Objects.equals(list2.get(i), list1.get(idx + i))) {
                return false;
            }
        }
        return true;
    }
}

package com.raltafen.dba.paginator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's database-access library: one page of query results.
 */
public class Page<T> implements Serializable {
    private List<T> data = new ArrayList<>();

    public Page(List<T> data) {
        this.data = data;
    }

    public List<T> getData() {
        return data;
    }
}

package com.raltafen.dba.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's database-access library: the conditions of a query, ANDed, each a
 * column and a LIKE pattern, for a mapper to bind as parameters.
 */
public class FilterExample {
    private final List<Criterion> criteria = new ArrayList<>();

    public Criteria createCriteria() {
        return new Criteria();
    }

    public List<Criterion> getCriteria() {
        return criteria;
    }

    public class Criteria {
        public Criteria andFieldLike(String field, String pattern) {
            criteria.add(new Criterion(field, pattern));
            return this;
        }
    }

    public static class Criterion {
        private final String field;
        private final String value;

        Criterion(String field, String value) {
            this.field = field;
            this.value = value;
        }

        public String getField() {
            return field;
        }

        public String getValue() {
            return value;
        }
    }
}

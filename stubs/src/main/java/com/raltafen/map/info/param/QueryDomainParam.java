package com.raltafen.map.info.param;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in for the map-information module's domain query: the domains asked for.
 */
public class QueryDomainParam implements Serializable {
    private List<Long> domainIds;

    public List<Long> getDomainIds() {
        return domainIds;
    }

    public void setDomainIds(List<Long> domainIds) {
        this.domainIds = domainIds;
    }
}

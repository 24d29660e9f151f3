/*
 * State holder for a traffic resource, typed by ResourceState.
 */
package com.raltafen.traffic.management.service.provider.base;

public interface Resource {
    // 判断是否存在未释放的资源
    public boolean unreleasedResource();

    public ResourceState getState();

    public void setState(ResourceState resourceState);


}

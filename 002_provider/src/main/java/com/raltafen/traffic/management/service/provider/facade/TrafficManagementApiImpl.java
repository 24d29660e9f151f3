/*
 * Exposes the traffic-management API as a Dubbo service and hands nearly every call to
 * ResourceManager, which tracks which spots each owner holds, keyed by an owner, session or
 * vehicle id string. Methods that take spot codes first turn them into Spot objects through the
 * remote MapInfoApi and then apply for or release them. Methods that take a Long vehicle id turn
 * it into its decimal string so it reaches the same key as the String-based calls. Errors from the
 * manager reach the caller, except in tryAcquireAvoidPoints.
 */
package com.raltafen.traffic.management.service.provider.facade;

import com.alibaba.dubbo.config.annotation.Reference;
import com.alibaba.dubbo.config.annotation.Service;
import com.google.common.collect.Lists;
import com.raltafen.map.info.api.MapInfoApi;
import com.raltafen.map.info.model.Line;
import com.raltafen.map.info.model.Spot;
import com.raltafen.traffic.management.api.TrafficManagementApi;
import com.raltafen.traffic.management.model.Pair;
import com.raltafen.traffic.management.model.QueryPointOMsg;
import com.raltafen.traffic.management.service.provider.base.ResourceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service(protocol = "${dubbo.protocol.id}", version = "${service.version}",
        registry = "${dubbo.registry.id}", application = "${dubbo.application.id}")
public class TrafficManagementApiImpl implements TrafficManagementApi, ApplicationContextAware {
  private static final Logger logger = LoggerFactory.getLogger(TrafficManagementApiImpl.class);

  /**
   * Remote map service, resolved by Dubbo against the configured map service version; it is used
   * only to look up a Spot by map id and spot code.
   */
  @Reference(version = "${map.service.version}")
  MapInfoApi mapInfoApi;

  /**
   * Local Spring bean that does all resource allocation, release, freezing and scale work for this
   * facade.
   */
  @Resource
  ResourceManager resourceManager;

  private ApplicationContext applicationContext;

  @Value("classpath:circle-block.json")
  private org.springframework.core.io.Resource config;

  @Override
  public void makeResourceList(String ownerId, List<Spot> path, Spot nextOrderTargetPoint, Boolean isAdjustByPoint,
      Boolean isReDispatch, List<Spot> reDispatchPath) {
    resourceManager.generateResource(ownerId, path, nextOrderTargetPoint, isAdjustByPoint, isReDispatch, reDispatchPath);
  }

  /**
   * 预分配一个资源，如果分配成功，返回true
   */
  @Override
  public boolean preOccupiedResource(String ownerId, Spot spot) {
    // A null spot is rejected here with a warning and false, so the manager is never asked to
    // pre-apply for nothing.
    if (spot == null) {
      logger.warn("point can not be null");
      return false;
    }

    return resourceManager.preApplyResource(ownerId, spot);
  }

  @Override
  public QueryPointOMsg queryAvailablePoint(String sessionId, long mapId, List<String> points) {
    // Codes are resolved in order, and the loop stops at the first code the map does not know,
    // flagging warnId 2. For example, with points [A, B, C] where B is unknown, spots holds only
    // [A] and C is never looked up.
    Assert.notNull(points, "points can not be null");
    int warnId = 0;

    List<Spot> spots = new ArrayList<>();
    for (String point : points) {
      Spot spot = mapInfoApi.getSpotByCode(mapId, point);
      if (spot == null) {
        warnId = 2;
        break;
      }
      spots.add(spot);
    }

    List<Spot> availablePoints = Lists.newArrayList();
    // If no code resolved, because the list is empty or its first code is unknown, the manager is
    // not called and an empty list is returned with the warnId.
    if (!CollectionUtils.isEmpty(spots)) {
      availablePoints = resourceManager.applyResource(sessionId, spots);
    }

    return new QueryPointOMsg(availablePoints, warnId);
  }

  /**
   * 释放agv占用的锁
   */
  @Override
  public void releaseVehicleOccupiedPoint(String sessionId, long mapId, String point) {
    Assert.isTrue(!StringUtils.isEmpty(point), "point can not be null or empty");

    // The looked-up spot goes to the manager, which picks the spot that is actually released. When
    // it returns null, nothing is released and only a warning is logged.
    Spot spot = mapInfoApi.getSpotByCode(mapId, point);
    Spot realReleaseSpot = resourceManager.getRealReleaseSpot(sessionId, spot);
    if(realReleaseSpot != null){
      resourceManager.releaseResource(sessionId,realReleaseSpot);
    }else {
      logger.warn("can not release point[" + point + "] in map [" + mapId + "]");
    }
  }

  @Override
  @Deprecated
  public long releaseOccupiedPoints(long mapId) {
      return -1;
  }

  /**
   * 释放所有占用点
   * @param sessionId
   */
  @Override
  public void releaseVehicleAllOccupiedPoints(String sessionId, long mapId) {
    // mapId is not used; every resource held under this session id is released, whatever its map.
    resourceManager.releaseAllResource(sessionId);
  }

  @Override
  @Deprecated
  public void deleteOccupiedPointLock(long mapId, String spotCode) {
  }

  /**
   * 获取vehicle占用的点
   * @param vehicleId
   * @return
   */
  @Override
  @Deprecated
  public List<String> getVehicleOccupiedPoints(long mapId, String vehicleId) {
      List<Spot> list = resourceManager.getOccupiedResource(vehicleId);
      return list.stream().map(Spot::getCode).collect(Collectors.toList());
  }

  @Override
  public void releaseOccupiedPointsBesidesCurrentOne(long mapId, String vehicleId,Spot currentOne) {
    resourceManager.releaseAllResourceBesidesCurrentOne(vehicleId,currentOne);
  }

  @Override
  public List<Spot> getVehicleOccupiedSpots(long mapId, String vehicleId) {
    List<Spot> spots = resourceManager.getOccupiedResource(vehicleId);
    // A mapId of 0 means no filter, so spots on every map are returned; any other value keeps only
    // spots whose map id matches.
    if (mapId == 0) {
      return spots;
    }
    return spots.stream().filter(spot ->spot.getMapId() == mapId).collect(Collectors.toList());
  }

  @Override
  public List<Spot> getVehicleOccupiedAllSpots(long mapId, String vehicleId) {
    // mapId is not used; the manager's full occupied list for the vehicle is returned as is.
    return resourceManager.getOccupiedAllResource(vehicleId);
  }

  //释放所有资源
  @Override
  public boolean releaseVehicleAllOccupiedSpot(Long vehicleId) {
    // The vehicle id goes in as its decimal string, e.g. 42 becomes "42", so it matches resources
    // applied for under session id "42". The result is true whenever the manager does not throw.
    resourceManager.releaseAllResource(String.valueOf(vehicleId));
    return true;
  }

  @Override
  public Long findOccupiedVehicleIdBySpot(Spot spot) {
    return resourceManager.findOccupiedVehicleIdBySpot(spot);
  }

  @Override
  public void releaseAllResourceBesidesSpecified(String ownerId,Spot ... specifiedSpots) {
    resourceManager.releaseAllResourceBesidesSpecified(ownerId,specifiedSpots);
  }

  @Override
  public boolean freezeTraffic(Long vehicleId, boolean isFreeze) {
    return resourceManager.freezeTraffic(vehicleId, isFreeze);
  }


  @Override
  public void setVehicleScale(Double front, Double back, Double left, Double right) {
    resourceManager.setVehicleScale(front, back, left, right);
  }

  @Override
  public void setShelfScale(Double front, Double back, Double left, Double right) {
    resourceManager.setShelfScale(front, back, left, right);
  }

  @Override
  public List<Line> checkExceptionLines(Long vehicle, List<Spot> path, List<Long> exceptionVehicles) {
    return resourceManager.checkExceptionLines(vehicle, path, exceptionVehicles);
  }

  @Override
  public List<Long> checkAllVehicleExceptionLines(List<Long> exceptionVehicles) {
    return resourceManager.checkAllVehicleExceptionLines(exceptionVehicles);
  }

  @Override
  public boolean updateSpotMap(String json) {
    logger.info("更新块交管配置为："+json);
    return resourceManager.updateSpotMap(json);
  }

  @Override
  public boolean updateMapCycle(Long domainId, Long mapId) {
    return resourceManager.updateMapCycle(domainId, mapId);
  }

  @Override
  public List<Pair<Long, Spot>> tryAcquireAvoidPoints() {
    // Any exception from the manager is logged and turned into an empty list, so a caller cannot
    // tell a failure from having no avoid points.
    try {
      return resourceManager.tryAcquireAvoidPoints();
    } catch (Exception e) {
      logger.error("traffic error:", e);
      return new ArrayList<>();
    }
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }


}

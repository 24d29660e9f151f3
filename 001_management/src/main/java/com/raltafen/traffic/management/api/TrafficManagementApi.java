package com.raltafen.traffic.management.api;

import com.raltafen.map.info.model.Line;
import com.raltafen.map.info.model.Spot;
import com.raltafen.traffic.management.model.Pair;
import com.raltafen.traffic.management.model.QueryPointOMsg;

import java.util.List;

/**
 *  流量管控业务API.
 */
public interface TrafficManagementApi {
	/**
	 * 创建不同调度业务的资源列表（不涉及路线申请的资源，普通导航）
	 * 只需要清理：除了pointId之外的所有资源
	 */
	void makeResourceList(String robotCode, List<Spot> ownResourceList, Spot pointId, Boolean needMatchTheta, Boolean needProceed,List<Spot> otherPoints);

	/**
	 * 预占资源，即预约到的某个资源，如预约到某个点，该点（没有货架的大车过路点、小车二楼点、中继点）。注：小车二楼点，已被小车占据时，预占失败
	 * @param robotCode 车辆编号
	 * @param spot 预约点
	 * @return true:预占成功  false:预占失败
	 */
	boolean preOccupiedResource(String robotCode, Spot spot);

	/**
	 * 调用远点API：queryAvailablePointΩ，只能queryAvailablePoint接口寻找可用的路线标记，而不是中继点 （某个小车在某条占路线中，无法访问）
	 * @return availableSpot 如果所有都不可用（都被占用了），返回null
	 */
	QueryPointOMsg queryAvailablePoint(String robotCode, long mapId, List<String> pointLabels);

	/**
	 * 释放（单个）某个小车的占用信息，不涉及plc释放
	 */
	void releaseVehicleOccupiedPoint(String robotCode,  long mapId, String pointLabel);

	/**
	 * 释放所有的车的所有占用点，走【queryAvailablePoint】方式，才可以使用
	 */
	long releaseOccupiedPoints(long mapId);

	/**
	 * 清空某个车的车、点位的占用资源
	 * @param robotCode
	 * @param mapId
	 */
	void releaseVehicleAllOccupiedPoints(String robotCode, long mapId);

	/**
	 * 删除某个点上的占用信息
	 * @param mapId
	 * @param pointLabel
	 */
	void deleteOccupiedPointLock(long mapId, String pointLabel);

	/**
	 * 获取某个车的占用点
	 * @param mapId
	 * @param robotCode
	 */
	List<String> getVehicleOccupiedPoints(long mapId, String robotCode);

	/**
	 * 所有小车，都只申请一个点位资源的场景，释放多余的点位资源
	 * @param mapId
	 * @param robotCode
	 * @param spot
	 */
	void releaseOccupiedPointsBesidesCurrentOne(long mapId, String robotCode, Spot spot);


	/**
	 * 获取某辆车占用的Spots
	 * @param mapId
	 * @param robotCode
	 */
	List<Spot> getVehicleOccupiedSpots(long mapId, String robotCode);

	/**
	 * 获取某辆车占用的所有Spots
	 * @param mapId
	 * @param robotCode
	 */
   List<Spot> getVehicleOccupiedAllSpots(long mapId, String robotCode);

	/**
	 * 通过车ID释放车所有的点
	 * @param vehicleId
	 */
	boolean releaseVehicleAllOccupiedSpot(Long vehicleId);


	/**
	 * 通过点找到车ID
	 * @param spot
	 */
	Long findOccupiedVehicleIdBySpot(Spot spot);

	/**
	 * 释放所有路口偷跑的资源
	 * @param robotCode 当前车
	 * @param spots 需要保留的点
	 */
	void releaseAllResourceBesidesSpecified(String robotCode, Spot... spots);

	/**
     * 热更新点位图
     * @param mapName 地图名
     */
    boolean updateSpotMap(String mapName);

	/**
	 * 根据车辆id，和是否冻结交通，来做冻解冻
	 * @param robtId
	 * @param isFreeze
	 */
	boolean freezeTraffic(Long robtId, boolean isFreeze);

	// 大车的排程长宽间距
	void setVehicleScale(Double vehicleWidth, Double vehicleLenght, Double vehicleWidthPad, Double vehicleLenghtPad);

	// 小车的排程长宽间距
	void setShelfScale(Double shelfWidth, Double shelfLenght, Double shelfWidthPad, Double shelfLenghtPad);

	// 检查车是否有异常（标记为水面路线）
	List<Line> checkExceptionLines(Long robtId, List<Spot> rspots,List<Long> otherRobtId);

	// 检查车是否有异常（标记为水面路线）
	List<Long> checkAllVehicleExceptionLines(List<Long> otherRobtId);
	// 调整地图精度
	boolean updateMapCycle(Long unitId, Long cycle);

	/**
	 * Takes no arguments, so what it acquires depends only on the implementation's own state. Each
	 * Pair holds a Long, the same type as the vehicle ids used by freezeTraffic and
	 * findOccupiedVehicleIdBySpot, together with a Spot.
	 */
	List<Pair<Long, Spot>> tryAcquireAvoidPoints();
}

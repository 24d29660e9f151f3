/*
 * Grants and releases route nodes to vehicles so that the working cars cannot deadlock one
 * another. Cars enter carRest through addOneCar, move into carWorks the first time getCar looks
 * them up, then request their next node through applyNode and return nodes through releaseNode or
 * releaseNodeBeside. A request passes the occupancy heuristic heuHandler and then
 * cycleTerminalKiller, which tentatively advances the car and, for each may-be-blocked cycle it
 * sits in, runs the static search checkSafe, checkCycle and quicklyMove for an order in which
 * every car can finish. calNewCarTask recomputes cyclesWithEndNode whenever the working set or a
 * route changes, and init must run first so that pro builds its cycles. Public mutators serialize
 * on the shared fair lock, and applyNode waits at most one second for it.
 */
package com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo;

import com.google.common.collect.Lists;
import com.raltafen.map.info.enums.SpotType;
import com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.entity.CarRoute;
import com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.entity.CarRouteCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;

public class Opt {
	private static Logger logger = LoggerFactory.getLogger(Opt.class);
	
	/**
	 * Cars that take part in occupancy and cycle checks; carRest holds cars registered by
	 * addOneCar that no request has looked up yet.
	 */
	private List<Car> carWorks = new ArrayList<>();
	private List<Car> carRest = new ArrayList<>();
	/**
	 * Stays null until calNewCarTask runs with a non-empty carWorks; getCar triggers that before
	 * applyNode reaches cycleTerminalKiller.
	 */
	private List<Cycle> cyclesWithEndNode;

	public Preprocess pro;
	/**
	 * Reentrancy lets applyNode call itself for forced block spots while it already holds the
	 * lock.
	 */
	public Lock lock = new ReentrantLock(true);

	/**
	 * initialization
	 */
	public void init() {
		// Cycles must be found before genRootCycle builds on them.
		pro.findCycle();
		pro.genRootCycle();
	}

	/**
	 * every time there is new task generated, call this function to find may-be-blocked
	 * cycle
	 */
	public void calNewCarTask() {
		// With no working car the previous cycle list is kept as it is.
		if (carWorks.size() > 0) {
			logger.info("Begin to find the possible block cycle considering current running cars!!!");
			cyclesWithEndNode = pro.findMayBlockedCycles(carWorks);
		}
	}

	/**
	 *
	 * @param c: replaces the node lists of the working car with the same id, or puts car c into carRest
	 */
	public void addOneCar(Car c) {
		lock.lock();
		try {
			// Only a working car is updated in place; a resting car with the same id is replaced
			// wholesale further down.
			Car car = getWorkCar(c.id);
			if (car != null) {
				if (car.nodeList.size() == c.nodeList.size()) {
					int j = 0;
					for (; j < c.nodeList.size(); j++) {
						if (car.nodeList.get(j).longValue() != c.nodeList.get(j)) {
							break;
						}
					}
				}
				/* replace the existed car's param */
				car.nodeList = c.nodeList;
				car.nodeListRemain = c.nodeListRemain;
				car.nodeListRemainLogic = c.nodeListRemainLogic;
				car.isBackRest = c.isBackRest;
				//should remove the nodes before the current one
				if(car.occupyList.size()>0){
					car.curNodeIndex = car.occupyList.size()-1;
					car.nodeListRemainLogic = car.nodeListRemainLogic.subList(car.occupyList.size()-1,car.nodeListRemainLogic.size());
				}else {
					car.curNodeIndex = 0;
				}

				logger.info("car " + car.id + " recieve new job list!!!");
				// A changed route can change which cycles may block, so they are recomputed.
				calNewCarTask();
				return;
			}
			// The limit is checked against carWorks only; carRest itself has no size bound here.
			if (carWorks.size() < Conf.CAR_MAX_NUM) {
				logger.info("A new car " + c.id + " will be added to carRest!!!");
				for (Car cc : carRest) {
					if (cc.id == c.id) {
						// The break right after removing is what keeps the for-each from failing
						// on the modified list.
						carRest.remove(cc);
						break;
					}
				}
				carRest.add(c);
			} else {
				logger.info("No more car can be added!!!");
			}

		} catch (Exception e) {
			logger.info("error in the make resource chain...", e);
		} finally {
			lock.unlock();
		}
	}

	public void releaseOneCar(Long car_id) {
		lock.lock();
		try {
			// Only working cars are searched, so a car still in carRest is not released by this
			// call.
			for (Car cc : carWorks) {
				if (cc.id == car_id) {
					carWorks.remove(cc);
					calNewCarTask();
					break;
				}
			}

		} catch (Exception e) {
			logger.info("error in the release car...", e);
		} finally {
			lock.unlock();
		}
	}

	public boolean applyNode(Long carId, Long appliedNodeId) {
		boolean locked = false;
		try {

			// Waits at most one second; on timeout the method falls through to the final return
			// false without touching any state.
			locked = lock.tryLock(1000, TimeUnit.MILLISECONDS);
			if (locked) {
				logger.info("===========OCCUPY TABLE===========");
				for (Car c : carWorks) {
					c.printCarInfo();
				}
				logger.info("==================================");

				/** begin to process applyNode();**/
				logger.info("car " + carId + " try to apply node " + Topo.getNodeName(appliedNodeId));
				// May move the car from carRest into carWorks and recompute cycles as a side
				// effect.
				Car curCar = getCar(carId);
				if (curCar == null) {
					logger.info("the car" + carId + " is not in the carWorks and carRest!!!");
					return false;
				}
				/** if applied-node is head of current node list, only check that no other car occupies it */
				if (appliedNodeId.longValue() == curCar.nodeListRemainLogic.get(0).longValue()
						&& appliedNodeId.longValue() == curCar.nodeList.get(0).longValue()) {
					logger.debug("car " + carId + " try to apply the current node it occupied, no worry");
					boolean isBlock = checkOccupy(curCar, appliedNodeId);
					if (isBlock) {
						logger.info("car " + carId + " is born in wrong position which is occupied by others!!!");
						return false;
					}
					// Records the start node only once, so repeated start requests do not
					// duplicate it.
					if (curCar.occupyList.isEmpty()) {
						curCar.occupyList.add(appliedNodeId);
					}
					return true;
				}
				/**
				 * if applied_node is: 1. not in the current routing list
				 * 2. not the next one to apply based on current the occpy list
				 * Just return
				 */
				if (curCar.nodeListRemainLogic.size() == 1 ||
						curCar.nodeListRemainLogic.get(1).longValue() !=
								appliedNodeId.longValue()) {
					logger.warn("The applied node" + Topo.getNodeName(appliedNodeId) +
							" is not the next node in the car " + carId + "'s node list !!!");
					logger.warn("list: " + Topo.getNodeNameListString(curCar.nodeList));
					logger.warn("list_remain: " + Topo.getNodeNameListString(curCar.nodeListRemain));
					logger.warn("list_remain_logic: " + Topo.getNodeNameListString(curCar.nodeListRemainLogic));

					return false;
				}

				/**
				 * begin the heuristic condition checking
				 * Just ensure there is no car behind has occupy this node
				 **/
				if (heuHandler(carId, appliedNodeId)) {
					/** then begin cycle killer, that is the knife cut the ghost **/
					if (cycleTerminalKiller(carId)) {
						curCar.onApplySuccess(appliedNodeId);
						/**
						 * also apply the next spot if it belongs to a forced block of this node
						 */
						boolean next = true;
						// When the applied node has a force-effective block whose effective list
						// contains the car's next logical node, that node is applied too,
						// recursively, so both are granted or the first is rolled back.
						if (curCar.nodeListRemainLogic.size() > 1) {
							Node node = Topo.topoMap.get(appliedNodeId);
							if (node.blocks != null) {
								for (Block block : node.blocks) {
									if (block.forceEffective) {
										List<Long> effective = block.getEffective();
										// Read after onApplySuccess, so it is the value the
										// recursive call compares with its own next-node index.
										Long id = curCar.nodeListRemainLogic.get(1);
										if (effective.contains(id)) {
											logger.info("try to apply block spot ["+id+"]");
											next = applyNode(carId, id);
											break;
										}
									}
								}
							}
						}
						if (next) {
							logger.info("car " + carId + " is allowed to move to node " + Topo.getNodeName(appliedNodeId) + "!!!");
							return true;
						} else {
							// Undoes the grant of appliedNodeId because the forced block spot
							// could not be taken.
							curCar.onRollBack();
							logger.info("car " + carId + " is rejected to move to node " + Topo.getNodeName(appliedNodeId)+" cause: next block spot apply failed");
							return false;
						}
					} else {
						logger.info("car " + carId + " is rejected to move to node " + Topo.getNodeName(appliedNodeId) + "!!1");
						return false;
					}
				} else {
					logger.info("car " + carId + " is rejected to move to node " + Topo.getNodeName(appliedNodeId) + "!!!2");
					return false;
				}
			}


		} catch (Exception e) {
			logger.info("error in the apply resource...", e);
			return false;
		} finally {
			if (locked) {
				lock.unlock();
			}
		}
		// Reached only when tryLock timed out.
		return false;

	}

	public void releaseNodeBeside(Long carId, List<Long> ids) {
		lock.lock();
		try {
			Car cur_car = getCar(carId);
			if (cur_car == null) {
				logger.info("No matched car id is found!!!");
				return;
			} else {
				// Walks backwards so remove(i) never shifts an index still to be visited.
				for (int i = cur_car.occupyList.size() - 1; i >= 0; i--) {
					Long id = cur_car.occupyList.get(i);
					if (ids.contains(id)) {
						// Removes by object, so each kept occupied node consumes one matching
						// entry of the caller's list, which is modified.
						ids.remove(id);
					} else {
						cur_car.occupyList.remove(i);
					}
				}
				// All three route lists are reset to exactly the nodes still held, leaving the car
				// with no further steps.
				cur_car.nodeList.clear();
				cur_car.nodeList.addAll(cur_car.occupyList);
				cur_car.nodeListRemain.clear();
				cur_car.nodeListRemain.addAll(cur_car.occupyList);
				cur_car.nodeListRemainLogic.clear();
				cur_car.nodeListRemainLogic.addAll(cur_car.occupyList);
				// Becomes -1 when nothing was kept; the car then has an empty nodeList and
				// clearCar drops it.
				cur_car.curNodeIndex = cur_car.occupyList.size()-1;
				clearCar();
				calNewCarTask();
			}
		} catch (Exception e) {
			logger.info("error in the release resource beside...", e);
		} finally {
			lock.unlock();
		}
	}

	private void clearCar() {
		logger.info("clear empty car ... ");
		carWorks.removeIf(e -> e == null || e.nodeList==null || e.nodeList.isEmpty());
		carRest.removeIf(e -> e == null || e.nodeList==null || e.nodeList.isEmpty());
	}

	public void releaseNode(Long carId, Long appliedNodeId) {
		/** in here maybe we can use complex thing, like if the occpy is differed from nodeRelease,
		 * we can use expand technique, or maybe we don't need to do anything
		 */
		lock.lock();
		try {
			logger.info("car " + carId + " try to release node" + Topo.getNodeName(appliedNodeId));
			Car cur_car = getCar(carId);
			if (cur_car == null) {
				logger.info("No matched car id is found!!!");
				return;
			}
			if (!cur_car.occupyList.contains(appliedNodeId)) {
				logger.info("The node " + Topo.getNodeName(appliedNodeId) + "is not in the cur_car's occupy list!!!");
				return;
			}

			// A node on the full route but missing from nodeListRemain is put back at the first
			// position where the two lists diverge, and the logic list is rebuilt from the result;
			// nothing is released.
			if (cur_car.nodeList.contains(appliedNodeId) &&
					!cur_car.nodeListRemain.contains(appliedNodeId)) {
				/*
				 * add logic position to  nodeListRemain/
				 * */
				for (int k = 0; k < cur_car.nodeList.size(); k++) {
					if (cur_car.nodeListRemain.get(k).longValue() != cur_car.nodeList.get(k).longValue()) {
						logger.info("applied_node_id " + appliedNodeId + "is add to nodeListRemain of car " + cur_car.id);
						cur_car.nodeListRemain.add(k, appliedNodeId);
						cur_car.nodeListRemainLogic = Lists.newArrayList(cur_car.nodeListRemain);
						break;
					}
				}
				logger.info("估计在重定位修复任务链中");
				return;
			}

			// The release must name a node still on the remaining route.
			int flag = 0;
			for (Long n : cur_car.nodeListRemain) {
				if (appliedNodeId.longValue() == n) {
					flag = 1;
					break;
				}
			}
			if (flag == 0) {
				logger.info("申请释放节点不在路由链上！！！");
				return;
			}

			/**
			 * normal release
			 * 1. nodeList 包含了重定位/
			 * 2. 释放的点在下一个位置*/
			List<Long> node_list_cpy = new ArrayList<>(cur_car.nodeListRemain);
			for (Long nd : node_list_cpy) {
				logger.info("当前需要释放的下一个节点： " + Topo.getNodeName(cur_car.nodeListRemain.get(0)));
				logger.info("申请释放节点： " + Topo.getNodeName(appliedNodeId));
				// Found the released node: pop it and stop.
				if (cur_car.nodeListRemain.get(0).longValue() == appliedNodeId.longValue()) {
					if (cur_car.occupyList.isEmpty()) {
						logger.info("当前已没有占据的点或是当前路由链剩余长度为0!!!");
						return;
					} else {
						cur_car.nodeListRemain.remove(0);
						cur_car.occupyList.remove(0);
						logger.info("car " + carId + " success to release node " + Topo.getNodeName(nd));
						break;
					}
				} else {
					/**
					 * 这里的点位怎么修复???
					 */
					if (cur_car.occupyList.isEmpty()) {
						logger.info("释放的点位太多了，不正常，已超过了理论申请的点位数!!!");
						return;
					} else {
						// An earlier node than the released one is popped as implicitly released.
						cur_car.nodeListRemain.remove(0);
						cur_car.occupyList.remove(0);
						logger.info("car " + carId + " success to release node " + nd);
					}

				}
			}

			// nodeListRemainLogic is not shortened by releases, so only the mismatch is logged.
			if (cur_car.nodeListRemain.size() < cur_car.nodeListRemainLogic.size()) {
				logger.info("cur_car.nodeListRemain.size() < cur_car.nodeListRemainLogic.size()!!!");
			}
		} catch (Exception e) {
			logger.info("error in the release resource...", e);
		} finally {
			lock.unlock();
		}
	}

	private boolean cycleTerminalKiller(Long carId) {
		Car curCar = getCar(carId);
		if (curCar == null) {
			logger.warn("No matched car id is found!!!");
			return false;
		}
		// Tentatively advances the car one node so that calculateParam sees it at the applied
		// position; every exit path below undoes both changes.
		curCar.curNodeIndex++;
		curCar.occupyList.add(curCar.nodeList.get(curCar.curNodeIndex));
		/**
		 * judge rest point
		 */
		List<Cycle> cycles = null;
		// With GO_REST_SPOT_BREAK the cycles are filtered again against the current working cars;
		// otherwise a copy of the precomputed list is used.
		if (Conf.GO_REST_SPOT_BREAK) {
			cycles = pro.findDynamicBackCycle(cyclesWithEndNode, carWorks);
		} else {
			cycles = new ArrayList<>(cyclesWithEndNode);
		}
		/**
		 * go through all the may-be-blocked cycles, if cur node lies within the car's part of the
		 * cycle, use checkSafe() to judge its safety
		 */
		for (Cycle cy : cycles) {
			logger.debug("cy nodes: " + Topo.getNodeNameListString(cy.nodesGenDouble));
			if (cy.cars.contains(curCar)) {
				// The check runs only when the tentative index falls inside this car's start..end
				// span of the cycle.
				if (curCar.curNodeIndex >= cy.startIndexes.get(curCar) &&
						curCar.curNodeIndex <= cy.endIndexes.get(curCar)) {
					/**
					 * generate the parameters of Method checkSafe
					 */
					logger.info("===========Calculating============");
					CarRouteCollection carRoutes = new CarRouteCollection();
					Map<Integer, CarRouteCollection> expand = new HashMap<>();
					// Builds one route per car inside the cycle plus the expansions of route ends,
					// keyed by route position.
					calculateParam(carRoutes, expand, cy);
					/**
					 * do the check
					 */
					ThreadFlag threadFlag = new ThreadFlag();
					// A timeout in the search also counts as unsafe, so the request is refused.
					boolean safe = checkSafe(carRoutes, expand, threadFlag);
					if (!safe) {
						if (threadFlag.getTimeOut()) {
							logger.info("=================calculate time out==============");
						}
						// Undo the tentative advance before refusing.
						curCar.curNodeIndex--;
						curCar.occupyList.remove(curCar.occupyList.size() - 1);
						return false;
					}
				} else {
					logger.trace("the applied node has not involved in the cycle");
				}
			} else {
				logger.trace("the applied node makes no effect on the safety of the cycle");
			}
		}
		// Undo the tentative advance; onApplySuccess in applyNode performs the real one.
		curCar.curNodeIndex--;
		curCar.occupyList.remove(curCar.occupyList.size() - 1);
		return true;

	}

	/**
	 * Checks the routes, and every combination of their expanded routes, for a deadlock-free order.
	 */
	public static boolean checkSafe(CarRouteCollection carRouteList, Map<Integer, CarRouteCollection> expand, ThreadFlag threadFlag) {
		CarRouteCollection newCarRouteList = new CarRouteCollection(carRouteList);
		// Each expanded car multiplies the combinations to check, e.g. three cars with two
		// expansions each give eight, so too many expanded cars is treated as unsafe.
		if (expand.size() > Conf.EXPAND_CAR_MAX_NUM) {
			logger.info("Exceed the maximum number[ "+Conf.EXPAND_CAR_MAX_NUM+"] of " +
					"vehicles to expand!");
			return false;
		}
		// The unexpanded routes must be solvable before any expansion is tried.
		if (!checkCycle(newCarRouteList, threadFlag)) {
			return false;
		}
		List<CarRouteCollection> result = new ArrayList<>();
		// Consumes the entries of expand, so the map is empty afterwards.
		carRouteExpand(result, newCarRouteList, expand);
		for (CarRouteCollection carRoutes : result) {
			if (!checkCycle(carRoutes, threadFlag)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Fills result with every combination of the expanded routes; the entries of expand are consumed.
	 */
	public static void carRouteExpand(List<CarRouteCollection> result, CarRouteCollection carRoutes, Map<Integer, CarRouteCollection> expand) {
		// Takes one key per call, builds the product with what result already holds, removes the
		// key and recurses until the map is empty.
		Set<Integer> set = expand.keySet();
		if (set.size()>0) {
			Iterator<Integer> iterator = set.iterator();
			if (iterator.hasNext()) {
				Integer key = iterator.next();
				CarRouteCollection value = expand.get(key);

				// Each new route starts from the unexpanded route in carRoutes, not from an
				// earlier combination.
				CarRoute oldCarRoute = carRoutes.get(key);
				List<CarRouteCollection> stay = new ArrayList<>();

				for (CarRoute carRoute : value) {
					// For the first key the combinations start from carRoutes itself; e.g. key 0
					// with two expansions gives two collections, then key 1 with three gives six.
					if (result.isEmpty()) {
						CarRouteCollection newCarRoutes = new CarRouteCollection(carRoutes);
						CarRoute newCarRoute = new CarRoute(oldCarRoute);
						// The expansion's first node is dropped before it is appended to the
						// route.
						newCarRoute.addAll(carRoute.subList(1, carRoute.size()).getRoute());
						newCarRoutes.set(key, newCarRoute);
						stay.add(newCarRoutes);
					} else {
						for (CarRouteCollection routes : result) {
							CarRouteCollection newCarRoutes = new CarRouteCollection(routes);
							CarRoute newCarRoute = new CarRoute(oldCarRoute);
							newCarRoute.addAll(carRoute.subList(1, carRoute.size()).getRoute());
							newCarRoutes.set(key, newCarRoute);
							stay.add(newCarRoutes);
						}
					}
				}
				result.clear();
				result.addAll(stay);

				expand.remove(key);
				carRouteExpand(result, carRoutes, expand);
			}
		}
	}

	/**
	 * checkCycle
	 * @param carRouteList carRouteList
	 * @return boolean
	 */
	public static boolean checkCycle(CarRouteCollection carRouteList, ThreadFlag threadFlag) {
		// Every recursive step checks the shared flag, so a timeout stops the whole search with
		// false.
		if (threadFlag.isTimeOut()) {
			return false;
		}
		// All routes empty means every car has finished, which is success.
		boolean over = true;
		for (CarRoute carRoute : carRouteList) {
			if (carRoute.size() > 0) {
				over = false;
			}
		}
		if (!over) {
			// Backtracking: tries each car as the next to move and succeeds if any resulting state
			// can be finished.
			for (int i = 0; i < carRouteList.size(); i++) {

				CarRoute carRoute1 = new CarRoute(carRouteList.get(i));
				CarRouteCollection newCarRouteList = new CarRouteCollection(carRouteList);

				if (carRoute1.size() > 1) {
					// to judge if quickly move
					int index = quicklyMove(newCarRouteList, i);
					// A head-on deadlock fails the whole state at once, without trying other cars.
					if (index == -1) {
						return false;
					} else if (index > 0) {
						// Drops the first index nodes so the car's head becomes the node it
						// advanced to.
						carRoute1 = carRoute1.subList(index, carRoute1.size());
						newCarRouteList.set(i, carRoute1);
						if (checkCycle(newCarRouteList, threadFlag)) {
							return true;
						}
					}
				} else if (carRoute1.size() == 1) {
					// A car on its last node leaves the cycle by dropping it.
					carRoute1.remove(0);
					newCarRouteList.set(i, carRoute1);
					if (checkCycle(newCarRouteList, threadFlag)) {
						return true;
					}
				}
			}
			// No car could move to a finishable state, so this state deadlocks.
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Number of nodes the car at index can advance without conflict, or -1 if the routes deadlock.
	 */
	public static int quicklyMove(CarRouteCollection carRoutes, int index) {
		CarRoute carRoute1 = carRoutes.get(index);
		/* initial result to be largest */
		int result = carRoute1.size();
		for (int i = 0; i < carRoutes.size(); i++) {
			if (index != i) {
				CarRoute carRoute2 = carRoutes.get(i);
				// judge if no jam node exist
				if (carRoute2.size() > 1) {
					// j is for car1 & k is for car2
					int j = 1;
					// k is where car1's next node (index 1) lies on car2's route.
					int k = carRoute2.indexOf(carRoute1.get(j));
					if (k == -1) {
						int r;
						for (r = j; r < carRoute1.size(); r++) {
							int index1 = carRoute2.indexOf(carRoute1.get(r));
							if (index1 != -1) {
								break;
							}
						}
						// Car1 may stop just before the first node it shares with car2, e.g.
						// [A,B,C,D] against [X,C,Y] gives r=2 and at most one step; with no shared
						// node r ends at the size.
						result = Math.min(result, r - 1);
						continue;
					} else if (k == 0) {
						result = Math.min(result, j - 1);
					} else {
						// m is for car2
						int m = k;
						// n is for car1
						int n = j;
						// to judge if next nodes exist jam node
						Set<Long> set = new HashSet<>(carRoute2.getRoute().subList(0, k));
						while (n < carRoute1.size() && m < carRoute2.size() && carRoute1.get(n).equals(carRoute2.get(m))
								&& !set.contains(carRoute1.get(n))) {
							set.add(carRoute1.get(n));
							n++;
							m++;
						}
						// to judge if before nodes exist jam node
						int p = k;
						int q = j;
						// Counts how far car1's route follows car2's route backwards, i.e. the two
						// cars heading towards each other.
						while (q < carRoute1.size() && p >= 0 && carRoute1.get(q).equals(carRoute2.get(p))) {
							q++;
							p--;
						}
						// Head-on: car1 at A with route [A,B,X] and car2 at X with route [X,B,A]
						// give k=1 and p=-1, and car2's node after B is A, so neither can pass.
						if (p == -1 && (k + 1 < carRoute2.size()) && carRoute1.get(0).equals(carRoute2.get(k + 1))) {
							return -1;
						}
						// Position of car2's current node on car1's route, used to stop car1 one
						// node before it.
						int limit = carRoute1.indexOf(carRoute2.get(0));
						// The cases keep car1 one node short of the shared stretch or of car2's
						// position, whichever limit applies.
						if (n > j + 1 && q == j + 1) {
							if (limit > 0) {
								int min = Math.min(limit - 1, n - 2);
								result = Math.min(result, min);
							} else {
								result = Math.min(result, n - 2);
							}
						} else if (q > j + 1 && n == j + 1) {
							if (limit > 0) {
								int min = Math.min(limit - 1, q - 2);
								result = Math.min(result, min);
							} else {
								result = Math.min(result, q - 2);
							}
						} else if (n > j + 1 && q > j + 1) {
							int min = Math.min(n - 2, q - 2);
							result = Math.min(result, min);
						} else {
							if (limit > 0) {
								int min = Math.min(limit - 1, q - 1);
								result = Math.min(result, min);
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Just to judge if purely stay for char label
	 */
	@Deprecated
	public static int commonMove(CarRouteCollection carRoutes, int index) {
		CarRoute carRoute1 = carRoutes.get(index);
		if (carRoute1.size() > 1) {
			boolean forward = true;
			Long nextId = carRoute1.get(1);
			for (int i = 0; i < carRoutes.size(); i++) {
				if (i != index) {
					CarRoute carRoute2 = carRoutes.get(i);
					if (carRoute2.size() > 0 && carRoute2.get(0).equals(nextId)) {
						forward = false;
						break;
					}
				}
			}
			if (forward) {
				return 1;
			} else {
				return 0;
			}
		} else if (carRoute1.size() == 1) {
			return 1;
		} else {
			return 0;
		}
	}


	/**
	 * Heuristic checks whether the car may apply the node, considering the other working cars.
	 */
	private boolean heuHandler(Long carId, Long appliedNodeId) {
		Car curCar = getCar(carId);
		if (curCar == null) {
			logger.info("No matched car id is found!!!");
			return false;
		}
		/** limit the number of occupied nodes **/
		if (curCar.occupyList.size() > 101) {
			logger.info("More resource car wanted, you occupy too many nodes, " +
					"you are too greedy!!!");
			return false;
		}
		/** 归站，只需申请前面1个点位**/
		if (curCar.isBackRest && curCar.occupyList.size() > 2) {
			logger.info("You are a dangerous car come back to the rest point so " +
					"that only one application you can make!!!");
			return false;
		}
		/** judege it curCar has a node list **/
		if (curCar.nodeListRemain.isEmpty()) {
			logger.info("No Route is assigned to car !!!");
			return false;
		}

		boolean isBlock = false;
		// The car's final destination, passed to each node's block check.
		Long terminal = curCar.nodeList.get(curCar.nodeList.size() - 1);
		for (Car c : carWorks) {
			if (c != curCar) {
				Node node = Topo.topoMap.get(appliedNodeId);
				for (int j = 0; j < c.occupyList.size(); j++) {
					Long occupy = c.occupyList.get(j);
					// The applied node's own block and swell rules decide, for each node another
					// car occupies, whether that occupation forbids this request.
					if (node.effective(occupy, terminal)) {
						logger.info("Reject by heu by occpy condition from car " + c.id + " blocks["+node.getBlocks()+"]!!!");
						isBlock = true;
						break;
					}
					if (node.swell(occupy, curCar.nodeList, c.nodeList)) {
						logger.info("Reject by heu by occpy condition from car " + c.id + " swells["+node.getSwells()+"]!!!");
						isBlock = true;
						break;
					}
				}
				if (isBlock) {
					break;
				}
				// Opposite-direction check, used only while the car has at least two steps beyond
				// its next node.
				if (curCar.nodeListRemainLogic.size() > 2) {
					for (int j = 0; j < c.nodeListRemainLogic.size(); j++) {
						if (appliedNodeId.longValue() == c.nodeListRemainLogic.get(j)) {
							/* to judge if appliedNodeId is prior than curCar */
							if (j<=curCar.nodeListRemainLogic.size()-2) {
								isBlock = true;
								for(int k=1; k<=j; k++){
									if(curCar.nodeListRemainLogic.get(1+k).longValue()!=c.nodeListRemainLogic.get(j-k).longValue()){
										isBlock = false;
										break;
									}
								}
							}
							if (isBlock) {
								logger.info("Reject by heu by nodeListRemainLogic condition of car !!!" + c.id);
								logger.info(Topo.getNodeNameListString(c.nodeListRemainLogic));
								break;
							}
						}
					}
				}
				if (isBlock) {
					break;
				}
			}
		}
		return !isBlock;
	}


	/**
	 * Returns the working car's live list, or null for a car that is unknown or still resting.
	 */
	public List<Long> occupyList(long carId) {
		if (!ObjectUtils.isEmpty(carWorks)) {
			for (Car car_work : carWorks) {
				if(car_work.id == carId){
					return car_work.occupyList;
				}
			}
		}
		return null;
	}

	public List<Car> getCarWorks() {
		return carWorks;
	}

	public Car getCarRest(Long carId){
		if(carRest!=null){
			for(Car car:carRest){
				if(car.id==carId){
					return car;
				}
			}
		}
		return null;
	}

	/**
	 * Looking up a resting car promotes it to carWorks and recomputes cycles; callers in this
	 * class hold the lock when they call it.
	 */
	public Car getCar(Long carId){
		Car workCar = getWorkCar(carId);
		if(workCar!=null) return workCar;
		for(Car car:carRest){
			if(carId==car.id){
				logger.info("the car"+carId+" is in the carRest!!!");
				carWorks.add(car);
				carRest.remove(car);
				calNewCarTask();
				return car;
			}
		}
		return null;
	}

	public Car getWorkCar(Long carId){
		for(Car car:carWorks){
			if(carId==car.id){
				return car;
			}
		}
		return null;
	}

	/**
	 * Whether another working car occupies the node.
	 */
	private boolean checkOccupy(Car car, Long nodeId){
		// Reports true as soon as any other working car lists the node in its occupyList.
		boolean isBlock = false;
		for (Car c : carWorks) {
			if (c != car) {
				for (int j = 0; j < c.occupyList.size(); j++) {
					if (nodeId.longValue() == c.occupyList.get(j).longValue()) {
						isBlock = true;
						break;
					}
				}
				if (isBlock) {
					return isBlock;
				}
			}
		}
		return isBlock;
	}

	/**
	 * Collects the routes of the cars inside the cycle, and their expansions into cands.
	 */
	private void calculateParam(CarRouteCollection carRoutes, Map<Integer, CarRouteCollection> cands, Cycle cy) {
		int k = 0;
		for (Car c :cy.cars) {
			// A car counts when its current index lies in its cycle span and its current node is
			// one of the cycle's nodes.
			if (c.curNodeIndex>=cy.startIndexes.get(c) && c.curNodeIndex <= cy.endIndexes.get(c) &&
					cy.nodesGenDouble.contains(c.nodeList.get(c.curNodeIndex))
			) {
				logger.info("car "+c.id+"is considered in the cycle");
				CarRoute carRoute = new CarRoute();
				carRoute.setVehicleId(c.id);
				// The route runs from the current node to the car's last node inside the cycle.
				for (int i=c.curNodeIndex; i<=cy.endIndexes.get(c); i++) {
					carRoute.add(c.nodeList.get(i));
				}
				CarRouteCollection expands = calculateExpand(cy.reachablePaths.get(c),carRoute,k,cands);
				// A single-node route with no expansion cannot block anyone and is left out.
				if (carRoute.size()==1 && (expands==null || expands.isEmpty())) {
					logger.info("the route only contains one node and is a normal car");
					continue;
				}
				carRoutes.add(carRoute);
				logger.info("route: "+Topo.getNodeNameListString(carRoute.getRoute()));
				// k advances only for added routes, so the keys placed in cands by calculateExpand
				// match positions in carRoutes as carRouteExpand requires.
				k++;
			}

		}

	}

	/**
	 * Expansions to consider beyond the last node of the route; registered in cands under index.
	 */
	private CarRouteCollection calculateExpand(CarRouteCollection oldExpand, CarRoute carRoute, int index, Map<Integer, CarRouteCollection> cands){
		CarRouteCollection expands = null;
		// Only a car with reachable paths and a non-empty route can be expanded.
		if (oldExpand!=null && oldExpand.size() > 0 && carRoute.size()>0) {
			boolean isExpand = true;
			Node node = Topo.topoMap.get(carRoute.get(carRoute.size()-1));
			// A route ending on a charging spot is never expanded.
			if(node!=null && node.spotType.equals(SpotType.SPOT_TYPE_CHARGING)){
				isExpand = false;
			}
			if(isExpand){
				// Spots in NO_EXPAND_SPOT_SET use the configured CUSTOMER_EXPANDS entry instead,
				// which may be absent.
				if(Conf.NO_EXPAND_SPOT_SET.contains(carRoute.get(carRoute.size()-1))){
					if(Conf.CUSTOMER_EXPANDS!=null){
						Long id = carRoute.get(carRoute.size()-1);
						expands = Conf.CUSTOMER_EXPANDS.get(id);
					}
				}else {
					expands = oldExpand;
				}
				// Only non-empty expansions are registered, so cands never holds an empty
				// collection.
				if (expands!=null && !expands.isEmpty() ) {
					cands.put(index,expands);
					logger.info("car "+carRoute.getVehicleId()+" need to consider expands!");
					for(CarRoute ex:expands){
						logger.info(Topo.getNodeNameListString(ex.getRoute())+"==>"+ex);
					}
				}
			}
		}
		return expands;
	}


}

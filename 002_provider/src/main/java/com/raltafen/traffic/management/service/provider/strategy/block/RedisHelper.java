/*
 * Keeps spot holders as JSON bytes in Redis database 1 and moves them between state keys: one
 * shared "free" set plus per-applicant "<id>:claim" lists, "<id>:locked" lists, "<id>:unlocked"
 * sets and "<id>:reserve" sets. Most operations borrow a connection through getJedisClient, which
 * selects database 1, and return it in a finally block, so setPool must run before anything else.
 * claim, lock, reserve, unlock and free each look for a holder in a fixed order of places and move
 * it, returning RET_* codes. MultiLock and MultiFree apply lock and free to a collection, and
 * "container-map:<mapId>" lists hold the configured holders of each map.
 */
package com.raltafen.traffic.management.service.provider.strategy.block;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;

/**
 * 利用redis管理规划路径主要操作，操作字符串字节
 * free（value是set）               空闲着的，这个无主，只有key
 * holderId:claim（value是List）    申请到，但是还没有确认加锁
 * holderId:locked（value是List）   已经锁住
 * holderId:unlocked（value是set）  已经解锁
 * holderId:reserve（value是set）   已经预约
 * 一次申请，或者全部加锁，或者全部退还
 *
 * 所有的数据都存在db1当中
 *
 */
public class RedisHelper {

    /**
     * State names used as key suffixes through key(); only STATE_FREE maps to a single shared key
     * with no applicant prefix.
     */
    public final static String STATE_FREE = "free";
    public final static String STATE_CLAIM = "claim";
    public final static String STATE_BLOCK = "block";

    public final static String STATE_UNLOCKED = "unlocked";
    public final static String STATE_LAST = "last";
    public final static String STATE_LOCKED = "locked";
    public final static String STATE_RES = "res";
    public final static String STATE_RESERVE = "reserve";

    /**
     * Assigned only by setPool; until then getJedisClient and flushDb throw NullPointerException.
     */
    private static JedisPool pool;

    /**
     * Result codes of claim, lock, reserve and MultiLock; compare against these constants rather
     * than relying on their order.
     */
    public static final int RET_FAILED = 0;
    public static final int RET_CLAIM = 1;
    public static final int RET_LOCKED = 2;
    public static final int RET_RESERVED = 5;
    public static final int RET_UNLOCK = 4;


    /**
     * Prefix of per-map container lists, e.g. map 7 is stored under "container-map:7".
     */
    public static final String SPOT_CONTAIN = "container-map:";

    /**
     * Database index selected on each connection handed out by getJedisClient.
     */
    private static final int DEFAULT_TRAFFIC_DB = 1;

    private static Logger logger = LoggerFactory.getLogger(RedisHelper.class);


    public static void setPool(JedisPool p) {
        pool = p;
    }

    /**
     * key("locked", "12") gives "12:locked", while key("free", anything) gives "free", so the id
     * is ignored for the free set and may be null there.
     */
    public static String key(String state, String prefix) {
        return STATE_FREE.equals(state) ? STATE_FREE : (prefix + ":" + state);
    }


    /**
     * Reads a plain string value and decodes it; a missing key gives null through the single-array
     * convertSet overload.
     */
    public static SpotHolder get(String state, String id) {
        SpotHolder ret = null;
        String key = key(state, id);
        Jedis jedis = getJedisClient();
        try {
            ret = convertSet(jedis.get(key.getBytes()));
        } finally {
            jedis.close();
        }
        return ret;
    }

    /**
     * 获取当前状态为SET的值
     *
     * @param state
     * @return
     */
    public static Set<SpotHolder> getSet(String state, String id) {
        String key = key(state, id);
        Jedis jedis = getJedisClient();
        Set<SpotHolder> spots;
        try {
            // Decoding into a HashSet collapses members that are equal under SpotHolder.equals and
            // hashCode even when their stored bytes differ.
            spots = convertSet(jedis.smembers(key.getBytes()));
        } finally {
            jedis.close();
        }
        return spots;
    }

    /**
     * lrange 0..-1 returns the whole list, keeping order and duplicates.
     */
    public static List<SpotHolder> getList(String state, String id) {
        String key = key(state, id);
        Jedis jedis = getJedisClient();
        List<SpotHolder> spots;
        try {
            List<byte[]> temp = jedis.lrange(key.getBytes(), 0, -1);
            spots = convertList(temp);
        } finally {
            jedis.close();
        }
        return spots;
    }

    public static String set(String state, String id, SpotHolder value) {
        Jedis jedis = getJedisClient();
        try {
            return jedis.set(toBytes(key(state, id)), toBytes(value));
        } finally {
            jedis.close();
        }
    }


    /**
     * Deletes first so no old entries survive, then appends in the collection's iteration order;
     * an empty collection leaves the key absent.
     */
    public static void resetList(String state, String id, Collection<SpotHolder> spotHolders) {
        Jedis jedis = getJedisClient();
        try {
            byte[] keyBytes = toBytes(key(state, id));
            jedis.del(keyBytes);
            spotHolders.forEach(spotHolder -> jedis.rpush(keyBytes, toBytes(spotHolder)));
        } finally {
            jedis.close();
        }
    }

    public static void clear(String state, String id) {
        Jedis jedis = getJedisClient();
        try {
            jedis.del(toBytes(key(state, id)));
        } finally {
            jedis.close();
        }
    }


    /**
     * With flush set, the whole selected database is emptied before the spots are added to the
     * shared free set; the result is always true.
     */
    public static boolean reset(List<SpotHolder> spots, boolean flush) {
        Jedis jedis = getJedisClient();
        try {
            if (flush) jedis.flushDB();
            Pipeline pipelined = jedis.pipelined();
            spots.forEach(spot -> pipelined.sadd(toBytes(key(STATE_FREE, null)), toBytes(spot)));
        } finally {
            jedis.close();
        }
        return true;
    }


    /**
     * If the spot is already in this applicant's locked list, one copy is removed and re-appended
     * at the tail and RET_LOCKED is returned. Otherwise it must be in the free set, and it is
     * appended to the claim list while staying in the free set, giving RET_CLAIM; in any other
     * case RET_FAILED.
     */
    public static int claim(String id, SpotHolder spot) {
        Jedis jedis = getJedisClient();
        try {
            long ret = jedis.lrem(toBytes(key(STATE_LOCKED, id)), 1, toBytes(spot));
            if (ret != 0) {
                jedis.rpush(toBytes(key(STATE_LOCKED, id)), toBytes(spot));
                return RET_LOCKED;
            }
            // Membership is tested with SpotHolder.equals on decoded holders, not on raw bytes.
            Set<SpotHolder> freeSpots = convertSet(jedis.smembers(toBytes(key(STATE_FREE, id))));
            if (!freeSpots.contains(spot)) {
                return RET_FAILED;
            }
            jedis.rpush(toBytes(key(STATE_CLAIM, id)), toBytes(spot));
            return RET_CLAIM;
        } finally {
            jedis.close();
        }
    }

    /**
     * Reservation fields are cleared first so the entry pushed to the locked list carries none.
     * The search order is locked list, shared free set, own unlocked set, own reserve set;
     * wherever the spot is found it ends at the tail of the locked list with RET_LOCKED, otherwise
     * RET_FAILED.
     */
    public static int lock(String id, SpotHolder spot) {
        spot.setReserveEffectiveTime(null);
        spot.setReserveId(null);
        Jedis jedis = getJedisClient();
        long ret;
        int retCode = RET_FAILED;
        try {
            ret = jedis.lrem(toBytes(key(STATE_LOCKED, id)), 1, toBytes(spot));
            if (ret != 0) {
                retCode = RET_LOCKED;
            } else {
                // "free" resolves to the shared free key whatever the id is.
                ret = srem(jedis, id, spot, "free");
                if (ret == 0) {
                    ret = srem(jedis, id, spot, "unlocked");
                }
                if (ret == 0) {
                    // srem keeps an entry whose reservation is unexpired and belongs to another
                    // id, so such a spot makes lock fail here.
                    ret = srem(jedis, id, spot, "reserve");
                    if (ret == 1) {
                        logger.info("RESERVE SPOT REMOVE CHANGE IS LOCKED");
                    }
                }
                if (ret != 0) {
                    retCode = RET_LOCKED;
                }
            }
            if (retCode == RET_LOCKED) jedis.rpush(toBytes(key(STATE_LOCKED, id)), toBytes(spot));
            return retCode;
        } finally {
            jedis.close();
        }
    }

    /**
     * Searches the shared free set, then the applicant's unlocked set, then the locked list. A
     * spot already locked by this applicant is re-appended and reported as RET_RESERVED without
     * entering the reserve set; one taken from free or unlocked is added to the reserve set still
     * carrying the reservation fields set by the caller.
     */
    public static int reserve(String id, SpotHolder spot) {
        Jedis jedis = getJedisClient();
        try {
            long ret = srem(jedis, id, spot, "free");
            if (ret == 0) {
                ret = srem(jedis, id, spot, "unlocked");
            }
            if (ret == 0) {
                ret = jedis.lrem(toBytes(key(STATE_LOCKED, id)), 1, toBytes(spot));
                if (ret == 1) {
                    jedis.rpush(toBytes(key(STATE_LOCKED, id)), toBytes(spot));
                    logger.info("This spot is vehicle use");
                    return RET_RESERVED;
                }
            }
            int retCode = RET_FAILED;
            if (ret != 0) {
                retCode = RET_RESERVED;
                jedis.sadd(toBytes(key(STATE_RESERVE, id)), toBytes(spot));
                logger.info("**********vehicle {} pre spotHolder {}**********", id, spot);
            }
            return retCode;
        } finally {
            jedis.close();
        }
    }

    /**
     * Scans every member of the state set, decodes it and, for each one equal to spot, removes the
     * stored bytes unless that copy holds an unexpired reservation for a different id. Example: an
     * entry reserved by "7" until 10:05 is kept for id "8" at 10:00, removed for "7" then, and
     * removed for anyone at 10:06. The reply of the last removal attempted is returned, 0 when
     * nothing was removed.
     */
    private static long srem(Jedis jedis, String id, SpotHolder spot, String state) {
        long ret = 0;
        // TODO 这里需要优化
        Set<byte[]> frees = jedis.smembers(toBytes(key(state, id)));
        for (byte[] e : frees) {
            SpotHolder spotHolder = toObject(e);
            if (spot.equals(spotHolder)) {
                if (spotHolder.getReserveEffectiveTime() != null) {
                    if (spotHolder.getReserveEffectiveTime().compareTo(LocalDateTime.now()) > 0) {
                        if (spotHolder.getReserveId() != null && spotHolder.getReserveId().equals(id)) {
                            // Removes the stored copy rather than spot, because Redis matches
                            // members byte for byte and their JSON may differ.
                            ret = jedis.srem(toBytes(key(state, id)), toBytes(spotHolder));
                        }
                    } else {
                        ret = jedis.srem(toBytes(key(state, id)), toBytes(spotHolder));
                    }
                } else {
                    ret = jedis.srem(toBytes(key(state, id)), toBytes(spotHolder));
                }
            }
        }
        return ret;
    }

    /**
     * Adds the spot to the unlocked set whether or not a copy was removed from the locked list.
     */
    public static void unlock(String id, SpotHolder spot) {
        Jedis jedis = getJedisClient();
        try {
            jedis.lrem(toBytes(key(STATE_LOCKED, id)), 1, toBytes(spot));
            jedis.sadd(toBytes(key(STATE_UNLOCKED, id)), toBytes(spot));
        } finally {
            jedis.close();
        }
    }


    /**
     * Looks for a byte-identical entry in the locked list, then the unlocked set, then the reserve
     * set, and moves it to the shared free set only when one of these removals succeeded;
     * otherwise nothing changes.
     */
    public static void free(String id, SpotHolder spot) {
        Jedis jedis = getJedisClient();
        try {
            long ret;

            ret = jedis.lrem(toBytes(key(STATE_LOCKED, id)), 1, toBytes(spot));

            if (ret == 0) {
                ret = jedis.srem(toBytes(key(STATE_UNLOCKED, id)), toBytes(spot));
            }
            if (ret == 0) {
                ret = jedis.srem(toBytes(key(STATE_RESERVE, id)), toBytes(spot));
            }
            if (ret != 0) {
                jedis.sadd(toBytes(key(STATE_FREE, id)), toBytes(spot));
                logger.info("Free Spot {} success", spot);
            }
        } finally {
            jedis.close();
        }
    }

    /**
     * Each spot is freed on its own connection, one after another.
     */
    public static void MultiFree(String id, Collection<SpotHolder> spots) {
        spots.forEach(spot -> free(id, spot));
    }

    public static void delSet(String state, String id, SpotHolder spot) {
        Jedis jedis = getJedisClient();
        try {
            jedis.srem(toBytes(key(state, id)), toBytes(spot));
        } finally {
            jedis.close();
        }
    }

    /**
     * All or nothing: spots are locked in iteration order, the loop stops at the first failure,
     * and every spot locked so far is freed into the shared free set. Example: for [A, B, C], if B
     * fails then A is freed, C is never tried and RET_FAILED is returned; an empty collection
     * gives RET_LOCKED.
     */
    public static int MultiLock(String id, Collection<SpotHolder> spots) {
        Set<SpotHolder> lockedSet = Sets.newHashSet();
        for (SpotHolder spot : spots) {
            int ret = lock(id, spot);
            if (ret == RET_LOCKED) {
                lockedSet.add(spot);
            } else {
                break;
            }
        }
        if (lockedSet.containsAll(spots)) {
            return RET_LOCKED;
        }

        lockedSet.forEach(spot -> free(id, spot));

        return RET_FAILED;
    }

    /**
     * "free" returns itself without touching Redis; any other state returns all keys ending in
     * ":<state>", e.g. "12:locked".
     */
    public static Set<String> keys(String key) {
        if (STATE_FREE.equals(key)) return Sets.newHashSet(key);
        Jedis jedis = getJedisClient();
        try {
            return jedis.keys("*:" + key);
        } finally {
            jedis.close();
        }
    }

    public static Set<String> containerKeys() {
        Jedis jedis = getJedisClient();
        try {
            return jedis.keys(SPOT_CONTAIN + "*");
        } finally {
            jedis.close();
        }
    }

    /**
     * Replaces the map's container list: the old key is deleted, then each holder is appended
     * through a pipeline in list order.
     */
    public static void resetContainer(Long mapId, List<SpotHolder> list) {
        Jedis jedis = getJedisClient();
        try {
            String key = SPOT_CONTAIN + mapId;
            byte[] keyBytes = toBytes(key);
            jedis.del(keyBytes);
            Pipeline pipelined = jedis.pipelined();
            list.forEach(spotHolder -> pipelined.rpush(keyBytes, RedisHelper.toBytes(spotHolder)));
        } finally {
            jedis.close();
        }
    }

    /**
     * Takes a complete key with no state mapping, as returned by keys() or containerKeys().
     */
    public static List<SpotHolder> getList(String key) {
        Jedis jedis = getJedisClient();
        List<SpotHolder> spots;
        try {
            List<byte[]> temp = jedis.lrange(key.getBytes(), 0, -1);
            spots = convertList(temp);
        } finally {
            jedis.close();
        }
        return spots;
    }

    /**
     * "12:locked" gives 12; a prefix that is not a number throws NumberFormatException, and a null
     * key gives null.
     */
    public static Long getVehicleId(String key) {
        if (key != null) {
            String vehicleId = key.split(":")[0];
            return Long.parseLong(vehicleId);
        }
        return null;
    }

    /**
     * Unlike the other operations it does not call select on the connection it borrows.
     */
    public static String flushDb() {
        Jedis jedis = pool.getResource();
        try {
            return jedis.flushDB();
        } finally {
            jedis.close();
        }
    }

    /**
     * The caller must close the returned connection, which hands it back to the pool.
     */
    private static Jedis getJedisClient() {
        Jedis jedis = pool.getResource();
        jedis.select(DEFAULT_TRAFFIC_DB);
        return jedis;
    }

    /**
     * Decodes with the platform default charset; the HashSet drops holders that are equal under
     * SpotHolder.equals.
     */
    private static Set<SpotHolder> convertSet(Collection<byte[]> temp) {
        Set<SpotHolder> spots = Sets.newHashSet();
        temp.stream().forEach(bytes -> {
            SpotHolder spotHolder = JSON.parseObject(bytes, 0, bytes.length, Charset.defaultCharset(), SpotHolder.class);
            spots.add(spotHolder);
        });
        return spots;
    }

    /**
     * Same decoding as convertSet but keeps order and duplicates.
     */
    private static List<SpotHolder> convertList(Collection<byte[]> temp) {
        List<SpotHolder> spots = Lists.newArrayList();
        temp.stream().forEach(bytes -> {
            SpotHolder spotHolder = JSON.parseObject(bytes, 0, bytes.length, Charset.defaultCharset(), SpotHolder.class);
            spots.add(spotHolder);
        });
        return spots;
    }

    /**
     * Returns null for a missing key so get can report absence.
     */
    private static SpotHolder convertSet(byte[] bytes) {
        if (bytes == null)
            return null;
        return  JSONObject.parseObject(bytes, 0, bytes.length, Charset.defaultCharset(), SpotHolder.class);
    }

    private static byte[] toBytes(String str) {
        return str.getBytes(Charset.defaultCharset());
    }

    /**
     * lrem and srem match bytes exactly, so a holder is only found when it encodes to the same
     * JSON as the stored entry, including reservation fields.
     */
    private static byte[] toBytes(SpotHolder spot) {
        return JSON.toJSONString(spot).getBytes(Charset.defaultCharset());
    }

    /**
     * Decodes through a String with the same default charset used by toBytes.
     */
    private static SpotHolder toObject(byte[] bytes) {
        return JSON.parseObject(new String(bytes, Charset.defaultCharset()), SpotHolder.class);
    }


}

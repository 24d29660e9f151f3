package com.raltafen.traffic.management.service.dal.mapper;

import com.raltafen.dba.filter.FilterExample;
import com.raltafen.traffic.management.model.TrafficBlock;

import java.util.List;

import org.apache.ibatis.annotations.Select;

/**
 * TRAFFIC_BLOCK (schema: db/traffic_block.sql). The example's SPOT_IDS conditions are ANDed; each
 * takes its pattern as a parameter.
 */
public interface TrafficBlockMapper {

    @Select({"<script>",
            "SELECT ID AS id, BLOCK_NAME AS blockName, SPOT_IDS AS spotIds FROM TRAFFIC_BLOCK",
            "<where><foreach collection='criteria' item='c'><choose>",
            "<when test=\"c.field == 'SPOT_IDS'\">AND SPOT_IDS LIKE #{c.value}</when>",
            "</choose></foreach></where>",
            "</script>"})
    List<TrafficBlock> selectByExample(FilterExample example);
}

/*
 * Loads spot-order binding rules from bindCondition.json at startup and attaches external devices
 * to the double-line spot resource that a matching rule names. Spring calls afterPropertiesSet
 * once to fill the rule list. applyConditions then walks the resource list by index, and for each
 * qualifying index bindConditions lays every rule over the window starting there. match compares
 * spot ids, and the two lookup helpers turn the rule's device id strings into ExternalDev objects
 * from the shared container.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev.ExternalDevBindCondition;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.raltafen.traffic.management.service.provider.resource.externalDev.ExternalDev;
import com.raltafen.traffic.management.service.provider.resource.externalDev.ExternalDevContainer;
import com.raltafen.traffic.management.service.provider.strategy.doubleline.DoubleLineSpotResource;

import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.StringUtils;

@Component
public class DefaultExternalDevBindManager implements ExternalDevBindManager, InitializingBean {
    private Logger logger = LoggerFactory.getLogger(DefaultExternalDevBindManager.class);

    @Resource
    ExternalDevContainer container;

    /**
     * The file must be on the classpath; otherwise getInputStream in afterPropertiesSet throws and
     * bean creation fails.
     */
    @Value("classpath:bindCondition.json")
    private org.springframework.core.io.Resource config;

    /**
     * Stays null when the config file is empty; bindConditions checks for this before iterating.
     */
    private List<SpotOrderBindCondition> list;

    @Override
    public void afterPropertiesSet() throws Exception {

        String str = FileCopyUtils.copyToString(
                new InputStreamReader(config.getInputStream(), Charset.forName("UTF-8")));
        if(StringUtils.isEmpty(str)) {
            return;
        }
        // fastjson fills each array element into a SpotOrderBindCondition through its setters, and
        // the file order becomes the order in which rules are tried.
        list = JSONArray.parseArray(str, SpotOrderBindCondition.class);
    }

    /**
     * 绑定外部设备
     * @param doubleLineSpotResources
     */
    @Override
    public void applyConditions(List<DoubleLineSpotResource> doubleLineSpotResources) {
        // Indexes are visited in list order, and only resources whose unreleasedResource() is
        // false start a match window.
        for(int i = 0; i < doubleLineSpotResources.size(); i++) {
            if(!doubleLineSpotResources.get(i).unreleasedResource()) {
                bindConditions(i, doubleLineSpotResources);
            }
        }
    }

    /**
     * @description 绑定即将出库的外部设备
     * @param index
     * @param doubleLineSpotResources
     */
    private void bindConditions(int index, List<DoubleLineSpotResource> doubleLineSpotResources) {
        //配置为空时没有可绑定的条件
        if(list == null) {
            return;
        }
        // Every rule is tried at this index, so several can match. Each match calls the target's
        // setters, so rules later in the file run after earlier ones on the same target.
        for(SpotOrderBindCondition condition : list) {
            List<Long> spotOrderCondition = condition.getSpotOrderIds();
            //超出索引，跳过此条件
            if(index + spotOrderCondition.size() > doubleLineSpotResources.size()) {
                // Later conditions, possibly shorter, are still tried at this index.
                continue;
            }
            // The view covers positions index to index+size-1. Example: spot ids [5,7,9] and a
            // rule [7,9] with bindSpotId 9. At index 1, 1+2=3 does not exceed 3, the view [7,9]
            // matches, offset is 1, and the resource at index 2 gets the devices. At index 2,
            // 2+2=4 exceeds 3, so the rule is skipped.
            List<DoubleLineSpotResource> subDoubleLineSpotResource = doubleLineSpotResources.subList(
                    index, index + spotOrderCondition.size()
            );
            if(match(spotOrderCondition, subDoubleLineSpotResource)) {
                logger.info("spot resource[" + subDoubleLineSpotResource + "] matches condition[" + spotOrderCondition + "]");
                // The bound resource is found from the position of bindSpotId inside the rule's id
                // sequence, not by searching the resource list.
                int offset = condition.getSpotOrderIds().indexOf(condition.getBindSpotId());
                DoubleLineSpotResource target = doubleLineSpotResources.get(index + offset);
                target.setApplyExternalDevs(getConditionApplyExternalDev(condition));
                target.setReleaseExternalDevs(getConditionReleaseExternalDev(condition));
            }
        }

    }

    /**
     * Compares ids pairwise at the same position; the caller passes a view exactly as long as the
     * id list. longValue compares values, not Long object identity.
     */
    private boolean match(List<Long> spotOrderId, List<DoubleLineSpotResource> doubleLineSpotResources) {
        boolean ret = true;
        for(int i = 0; i < spotOrderId.size(); i++) {
            if(spotOrderId.get(i).longValue() != doubleLineSpotResources.get(i).getSpot().getId()) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * Builds a new list on each call. Ids for which the container returns null are dropped
     * silently, so a rule can bind fewer devices than it names.
     */
    private List<ExternalDev> getConditionApplyExternalDev(SpotOrderBindCondition condition) {
        List<ExternalDev> list = Lists.newArrayList();
        condition.getApplyExternalDevIds().forEach(it -> {
            ExternalDev externalDev = container.getExternalDev(it);
            if(externalDev != null) {
                list.add(externalDev);
            }
        });

        return list;
    }

    /**
     * Same lookup as on the apply side, over the release id list.
     */
    private List<ExternalDev> getConditionReleaseExternalDev(SpotOrderBindCondition condition) {
        List<ExternalDev> list = Lists.newArrayList();
        condition.getReleaseExternalDevIds().forEach(it -> {
            ExternalDev externalDev = container.getExternalDev(it);
            if(externalDev != null) {
                list.add(externalDev);
            }
        });

        return list;
    }
}

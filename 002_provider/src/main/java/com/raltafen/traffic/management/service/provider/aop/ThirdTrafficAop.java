/*
 * Wraps every public ResourceManager.applyResource call so the spots it grants are also checked
 * against third-party traffic-control areas. The granted spots are copied into a new list, and
 * ThirdTrafficManager finds the areas they touch. The advice applies for each area on behalf of
 * the vehicle. Spots inside any refused area are dropped from the list the caller receives.
 */
package com.raltafen.traffic.management.service.provider.aop;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.raltafen.map.info.model.Spot;
import com.raltafen.traffic.management.service.provider.third.ThirdTrafficManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
@ConditionalOnProperty(name = "lanxin.external.changcheng", havingValue = "true")
@Aspect
public class ThirdTrafficAop implements InitializingBean {

    private Logger logger = LoggerFactory.getLogger(ThirdTrafficAop.class);

    @Resource
    ThirdTrafficManager thirdTrafficManager;

    @Around(value = "execution(public * com.raltafen.traffic.management.service.provider.base.ResourceManager.applyResource(..))")
    public Object applyThirdTraffic(ProceedingJoinPoint pjp) throws Throwable {
        // The wrapped manager runs first, so third-party areas are applied for only after it has
        // granted its own resources.
        Object proceed = pjp.proceed();

        // Returned as is when the manager yields null, so callers get an empty list instead of
        // null.
        List<Spot> list = Lists.newArrayList();
        if (proceed != null) {
            // A JSON round trip turns the untyped result into new Spot objects, so the removals
            // below do not touch the manager's own list.
            list = JSONArray.parseArray(JSON.toJSONString(proceed)).toJavaList(Spot.class);
            // 获取小车编码
            int vehicleId = -1;
            // The vehicle id comes from the String argument (the last one if there are several).
            // It must parse as an int or the advice throws NumberFormatException. With no String
            // argument the id stays -1 and no area is applied for.
            for (Object object : pjp.getArgs()) {
                if (object instanceof String) {
                    vehicleId = Integer.parseInt((String) object);
                }
            }

            // 获取该路线下的交通管制区域的编码
            Set<String> codes = thirdTrafficManager.getCodesBySpots(list);
            if (!CollectionUtils.isEmpty(codes) && vehicleId != -1) {
                for (String code : codes) {
                    boolean applied = thirdTrafficManager.applyThirdTraffic(vehicleId, code);
                    if (!applied) {
                        // 代表不能申请该区域
                        ArrayList<Spot> unAbleSpots = Lists.newArrayList(list);
                        List<Spot> spotsByCode = thirdTrafficManager.getSpotsByCode(code);
                        // 交集
                        unAbleSpots.retainAll(spotsByCode);
                        logger.info("can not apply code {} and spots {}", code, unAbleSpots);
                        list.removeAll(unAbleSpots);
                    }
                }

            }


        }
        return list;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        System.out.println("------ ThirdTraffic Aop Start ------");
    }
}

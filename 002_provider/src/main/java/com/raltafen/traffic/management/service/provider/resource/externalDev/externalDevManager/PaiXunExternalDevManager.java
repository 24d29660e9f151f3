/*
 * Decides whether a device may be used by asking an external HTTP service about a box's status, at
 * the URL set in lanxin.external.paixun.url. applyExternalDev queries only when the device state
 * is OFF, then reads CODE and status from the JSON reply. releaseExternalDev does nothing and
 * always reports true. The bean exists only when lanxin.external.paixun is true.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.raltafen.common.utils.http.HttpUtil;
import com.raltafen.traffic.management.service.provider.resource.externalDev.ExternalDevStateEnum;
import com.raltafen.traffic.management.service.provider.resource.externalDev.PaiXunExternalDev;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@ConditionalOnProperty(name = "lanxin.external.paixun", havingValue = "true")
public class PaiXunExternalDevManager implements ExternalDevManager<PaiXunExternalDev> {

    private Logger logger = LoggerFactory.getLogger(PaiXunExternalDevManager.class);

    @Value("${lanxin.external.paixun.url}")
    private String paiXunBoxStateUrl;

    private static final String REQUEST_SUCCESS = "0";

    /**
     * 查询箱子是否在进出口,返回true代表可以去取货，否则不能去取货、
     *
     * @param paiXunExternalDev
     * @return
     */
    @Override
    public boolean applyExternalDev(PaiXunExternalDev paiXunExternalDev) {
        // Stays empty unless a query is made, so a device in any state other than OFF falls into
        // the no-response branch and yields false.
        String result = "";

        if (paiXunExternalDev.getState().equals(ExternalDevStateEnum.OFF)) {
            result = HttpUtil.doGet(paiXunBoxStateUrl);

            logger.info("paixun response detail is {}", result);
        }

        if (!StringUtils.isEmpty(result)) {
            //转化为json数据
            JSONObject jsonObject = null;
            try {
                // A parse failure is logged and leaves jsonObject null, which yields false.
                jsonObject = JSON.parseObject(result);
            } catch (Exception e) {
               logger.warn("parse response from paixun throw exception: {}", e.getMessage());
               e.printStackTrace();
            }

            if(null != jsonObject) {
                String code = jsonObject.getString("CODE");
                // CODE must equal "0"; any other code gives false.
                if(code.equals(REQUEST_SUCCESS)) {
                    Boolean status = jsonObject.getBoolean("status");
                    // The result is inverted: a false status returns true, and a true status
                    // returns false.
                    return !status;
                }
            }
        } else {
            logger.warn("can't get any response from paixun system");
        }

        return false;

    }

    /**
     * 箱子离开槽位回调
     *
     * @param paiXunExternalDev
     * @return
     */
    @Override
    public boolean releaseExternalDev(PaiXunExternalDev paiXunExternalDev) {
        return true;
    }

}

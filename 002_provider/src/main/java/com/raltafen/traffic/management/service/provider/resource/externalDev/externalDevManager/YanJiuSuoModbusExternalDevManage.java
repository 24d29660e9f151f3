/*
 * Controls a device through single Modbus register reads and writes carried out by SendMessage.
 * Apply reads the query address and, if the value differs from the expected one, writes the apply
 * value to the apply address. Release writes the release value to the release address. Each of the
 * three values defaults to 1 when the device leaves it null.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager;

import com.raltafen.traffic.management.service.provider.resource.externalDev.YanJiuSuoModbusExternalDev;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.send.SendMessage;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "lanxin.external.yjs", havingValue = "true")
public class YanJiuSuoModbusExternalDevManage implements ExternalDevManager<YanJiuSuoModbusExternalDev> {

    private Logger logger = LoggerFactory.getLogger(WBZDMExternalDevManage.class);

    @Resource
    SendMessage sendMessage;

    @Override
    public boolean applyExternalDev(YanJiuSuoModbusExternalDev dev) {
        int availableVal = dev.getQueryValue() == null ? 1 : dev.getQueryValue();
        //发送modbus协议 调用service
        int val = sendMessage.readOne(dev.getIp(),dev.getPort(),dev.getQueryAddr());
        // Any other value, whatever readOne returned, leads to the apply write.
        if (val == availableVal) {
            logger.info("External DEV: " + dev.getId() + " IS AVAILABLE NOW");
            return true;
        } else {
            logger.info("External DEV: " + dev.getId() + " IS NOT AVAILABLE NOW AND NEED OPEN");
            int applyVal = dev.getApplyValue() == null ? 1 : dev.getApplyValue();
            sendMessage.writeOne(dev.getIp(),dev.getPort(),dev.getApplyAddr(),applyVal);
            // Returns false even after writing, so the new state is seen only by a later call.
            return false;
        }
    }

    @Override
    public boolean releaseExternalDev(YanJiuSuoModbusExternalDev dev) {
        logger.info("RELEASE External DEV {}",dev.getId());
        //发送modbus协议 调用service
        int releaseVal = dev.getReleaseValue() == null ? 1 : dev.getReleaseValue();
        sendMessage.writeOne(dev.getIp(),dev.getPort(),dev.getReleaseAddr(),releaseVal);
        // Returns true whatever the write's outcome.
        return true;
    }
}

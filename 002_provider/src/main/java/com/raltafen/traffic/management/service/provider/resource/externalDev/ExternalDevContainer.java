/*
 * Loads the device list from the classpath file externalDevConfig.json once Spring has injected
 * its properties, and then serves devices by id. Each JSON entry names its implementation class
 * and is bound to an instance of that class.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
public class ExternalDevContainer implements InitializingBean {

    /**
     * Filled only during startup and keyed by each device's id; there is no removal or reload.
     */
    private HashMap<String, ExternalDev> map = Maps.newHashMap();

    @Value("classpath:externalDevConfig.json")
    private Resource cfg;

    @Override
    public void afterPropertiesSet() throws Exception {
        parseConfig();
    }

    /**
     * Returns null for an id that was not configured or whose entry failed to load.
     */
    public ExternalDev getExternalDev(String key) {
        return map.get(key);
    }

    private void parseConfig() {
        JSONArray array = null;
        // The whole file is read line by line into one string before parsing. If reading fails,
        // the trace is printed, array stays null and the container starts with no devices.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(cfg.getInputStream()))) {
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            array = JSONArray.parseArray(sb.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject json = array.getJSONObject(i);
                try {
                    // The "class" field must be the fully qualified name of an ExternalDev
                    // implementation. If that class is missing, only this entry is skipped and the
                    // loop moves on.
                    Class<? extends ExternalDev> clazz = (Class<? extends ExternalDev>) Class.forName(json.getString("class"));
                    ExternalDev dev = JSONObject.parseObject(json.toJSONString(), clazz);
                    // Entries with the same id overwrite earlier ones, so the last entry in the
                    // file wins.
                    map.put(dev.getId(), dev);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

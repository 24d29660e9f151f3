package com.raltafen.traffic.management.service.provider;

import com.raltafen.map.info.model.Spot;
import com.raltafen.thrid.party.standin.AreaTrafficServer;
import com.raltafen.traffic.management.api.TrafficManagementApi;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import static com.raltafen.traffic.management.service.provider.TestServers.spot;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Third-party areas with the block strategy, through the exported facade over Dubbo: area c01
 * (A3, A4) is granted by the stand-in third-party system (port 9111) to one vehicle at a time.
 */
@SpringBootTest(properties = {"traffic.strategy.block=true", "dubbo.protocol.port=20896",
        "lanxin.external.changcheng=true", "lanxin.external.changcheng.url=http://127.0.0.1:9111/area",
        "lanxin.thirdTraffic.releaseTime=1"})
class ThirdPartyAreaTest {
    static final TrafficManagementApi api = TestServers.client(20896);

    @BeforeAll
    static void servers() throws Exception {
        new AreaTrafficServer().start(9111);
    }

    private static List<String> grant(String vehicle, String... codes) {
        return api.queryAvailablePoint(vehicle, 1, Arrays.asList(codes)).getSpots().stream()
                .map(Spot::getCode).collect(Collectors.toList());
    }

    @Test
    void anAreaIsGrantedToOneVehicleAndFreedWhenItLeaves() throws Exception {
        TestServers.flushTrafficDb();
        api.updateSpotMap("[{\"map\":1,\"junctions\":[],\"blocks\":[]}]");
        assertEquals(Arrays.asList("A2", "A3"), grant("1", "A2", "A3"));
        // A4 lies in the area vehicle 1 holds: it is taken out of vehicle 2's grant
        assertEquals(Arrays.asList("A5"), grant("2", "A4", "A5"));

        api.releaseAllResourceBesidesSpecified("1", spot("A2"));
        List<String> granted = grant("2", "A4");
        for (int tries = 0; granted.isEmpty() && tries < 30; tries++) {
            Thread.sleep(200);
            granted = grant("2", "A4");
        }
        assertEquals(Arrays.asList("A4"), granted);
    }
}

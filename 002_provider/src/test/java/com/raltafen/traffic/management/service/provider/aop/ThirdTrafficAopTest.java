/*
 * Tests the grant-trimming aspect without Spring: a hand-written area manager is put in its field
 * by reflection, and a mocked join point supplies the call's arguments and the list the
 * intercepted call returns. The test class Areas places spots 2, 3 and 5 in areas and grants only
 * one of them, to only one vehicle. The test checks which spots of the returned list survive, and
 * what comes back when the intercepted call returns null.
 */
package com.raltafen.traffic.management.service.provider.aop;

import com.raltafen.map.info.model.Spot;
import com.raltafen.traffic.management.service.provider.third.ThirdTrafficManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.aspectj.lang.ProceedingJoinPoint;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

/**
 * The aspect's rule: the spots of every area the third party refuses leave the grant, wherever
 * they stand in it; spots of granted areas and outside any area stay.
 */
class ThirdTrafficAopTest {

    /**
     * Only the id matters to Areas; the code "S" plus the id gives each spot something readable.
     */
    private static Spot spot(long id) {
        Spot spot = new Spot();
        spot.setId(id);
        spot.setCode("S" + id);
        return spot;
    }

    /** Area "open" holds spot 2, area "closed" holds spots 3 and 5; only "open" is granted. */
    private static class Areas implements ThirdTrafficManager {
        @Override
        public boolean applyThirdTraffic(int vehicleId, String code) {
            return vehicleId == 7 && code.equals("open");
        }

        @Override
        public void releaseThirdTraffic(int vehicleId, String code) {
        }

        @Override
        public Set<String> getCodesBySpots(List<Spot> spots) {
            Set<String> codes = new HashSet<>();
            // A spot outside both areas maps to null, and the next line drops it, so spots 1 to 5
            // give the set {"open", "closed"}.
            spots.forEach(s -> codes.add(s.getId() == 2 ? "open" : s.getId() == 3 || s.getId() == 5 ? "closed" : null));
            codes.remove(null);
            return codes;
        }

        @Override
        public List<Spot> getSpotsByCode(String code) {
            // Any code other than "open" gets the spots of "closed".
            return code.equals("open") ? Collections.singletonList(spot(2)) : Arrays.asList(spot(3), spot(5));
        }
    }

    @Test
    void refusedAreasAreTrimmedFromTheGrant() throws Throwable {
        ThirdTrafficAop aop = new ThirdTrafficAop();
        ReflectionTestUtils.setField(aop, "thirdTrafficManager", new Areas());
        ProceedingJoinPoint pjp = mock(ProceedingJoinPoint.class);
        // The first argument is the vehicle id as a string; "7" is the one vehicle Areas grants
        // "open" to.
        when(pjp.getArgs()).thenReturn(new Object[]{"7", null});
        when(pjp.proceed()).thenReturn(Arrays.asList(spot(1), spot(2), spot(3), spot(4), spot(5)));

        List<?> result = (List<?>) aop.applyThirdTraffic(pjp);
        // Spots 3 and 5 of the refused "closed" area go even though spot 4 stands between them;
        // spot 2 of the granted area stays, and spots 1 and 4, in no area, stay.
        assertEquals(Arrays.asList(1L, 2L, 4L), result.stream().map(s -> ((Spot) s).getId()).collect(Collectors.toList()));

        // A null list from the intercepted call is expected to come back as an empty list, not
        // null.
        when(pjp.proceed()).thenReturn(null);
        assertEquals(Collections.emptyList(), aop.applyThirdTraffic(pjp));
    }
}

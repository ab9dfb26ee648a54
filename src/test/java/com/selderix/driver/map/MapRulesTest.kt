/*
 * Checks of CoordinateConverter and VehicleRouteParams.routeMode that need no server: conversions
 * must round-trip to 1e-6 degrees in China and leave GCJ-02 unchanged outside it, and the route
 * mode follows the vehicle type.
 */
package com.selderix.driver.map

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapRulesTest {
    @Test
    fun conversionsRoundTripInChinaAndPassThroughOutside() {
        val (lat, lng) = 39.9087 to 116.3975
        val gcj = CoordinateConverter.wgs84ToGcj02(lat, lng)
        val bd = CoordinateConverter.wgs84ToBd09(lat, lng)
        // In China the offsets run to hundreds of metres, and each way back lands within a few cm.
        assertTrue(Math.abs(gcj.second - lng) > 1e-3 && Math.abs(bd.second - gcj.second) > 1e-3)
        listOf(CoordinateConverter.gcj02ToWgs84(gcj.first, gcj.second), CoordinateConverter.bd09ToWgs84(bd.first, bd.second),
            CoordinateConverter.providerToWgs84(bd.first, bd.second, MapConfig.MAP_PROVIDER_BAIDU)).forEach {
            assertEquals(lat, it.first, 1e-6)
            assertEquals(lng, it.second, 1e-6)
        }
        // AMap takes GCJ-02 as it is and Tianditu takes plain WGS84.
        assertEquals(gcj, CoordinateConverter.wgs84toProvider(lat, lng, MapConfig.MAP_PROVIDER_AMAP))
        assertEquals(lat to lng, CoordinateConverter.wgs84toProvider(lat, lng, MapConfig.MAP_PROVIDER_TIANDITU))
        // Outside China GCJ-02 leaves the point alone; BD-09 still shifts it.
        val paris = 48.8584 to 2.2945
        assertEquals(paris, CoordinateConverter.wgs84ToGcj02(paris.first, paris.second))
        assertEquals(paris, CoordinateConverter.gcj02ToWgs84(paris.first, paris.second))
        // The BD-09 shift holds in Paris too.
        assertTrue(CoordinateConverter.wgs84ToBd09(paris.first, paris.second) != paris)
    }

    @Test
    fun routeModeTruckBeforeRidingBeforeDriving() {
        // The table fixes the precedence: motorcycle_van gives truck rather than riding, and
        // "Truck" gives driving, so matching is case-sensitive. sidecar_2 rides while sidecar_3
        // drives, and an empty type drives.
        mapOf(
            "diesel_truck" to "truck", "pickup" to "truck", "motorcycle_van" to "truck",
            "motorcycle" to "riding", "escooter" to "riding", "sidecar_2" to "riding",
            "sidecar_3" to "driving", "Truck" to "driving", "sedan" to "driving", "" to "driving"
        ).forEach { (type, mode) -> assertEquals(type, mode, VehicleRouteParams(type).routeMode) }
    }
}

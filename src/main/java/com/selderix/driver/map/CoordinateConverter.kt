/*
 * Converts latitude/longitude pairs between the WGS84, GCJ-02 and BD-09 systems, and between WGS84
 * and whichever system a provider string selects. WGS84↔GCJ-02 goes through delta, which evaluates
 * two trigonometric series around a fixed centre and scales their results into degrees.
 * GCJ-02↔BD-09 is a separate closed-form polar adjustment, and WGS84↔BD-09 chains the two steps
 * through GCJ-02. Every public function takes latitude before longitude and returns Pair(lat,
 * lng).
 */
package com.selderix.driver.map

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object CoordinateConverter {

    private const val PI = 3.14159265358979324
    private const val SEMI_MAJOR_AXIS = 6378245.0
    private const val ECCENTRICITY_SQUARED = 0.00669342162296594323

    fun wgs84ToGcj02(wgsLat: Double, wgsLng: Double): Pair<Double, Double> {
        // Points outside the box tested by isOutOfChina come back unchanged; e.g. (51.5, -0.12)
        // fails the longitude range and is returned as is.
        if (isOutOfChina(wgsLat, wgsLng)) return Pair(wgsLat, wgsLng)
        val d = delta(wgsLat, wgsLng)
        return Pair(wgsLat + d.first, wgsLng + d.second)
    }

    fun gcj02ToWgs84(gcjLat: Double, gcjLng: Double): Pair<Double, Double> {
        // The bounding-box test here uses the GCJ-02 input, not the recovered WGS84 point.
        if (isOutOfChina(gcjLat, gcjLng)) return Pair(gcjLat, gcjLng)
        var lat = gcjLat
        var lng = gcjLng
        // No closed-form inverse is used. Each of five passes starts from the current estimate,
        // re-evaluates delta there and subtracts it from the original input. The result is a point
        // whose forward offset lands approximately back on gcjLat/gcjLng. The pass count is fixed,
        // and no convergence test stops the loop early.
        repeat(5) {
            val d = delta(lat, lng)
            lat = gcjLat - d.first
            lng = gcjLng - d.second
        }
        return Pair(lat, lng)
    }

    /**
     * Has no bounding-box check, so BD-09 conversions shift points anywhere on the globe.
     */
    fun gcj02ToBd09(gcjLat: Double, gcjLng: Double): Pair<Double, Double> {
        val x = gcjLng
        val y = gcjLat
        // Treats (lng, lat) as an (x, y) point and takes its radius and angle. Both are nudged by
        // small sine/cosine terms of the coordinates, and the next lines convert back and add a
        // fixed shift.
        val z = sqrt(x * x + y * y) + 0.00002 * sin(y * PI)
        val theta = atan2(y, x) + 0.000003 * cos(x * PI)
        val bdLng = z * cos(theta) + 0.0065
        val bdLat = z * sin(theta) + 0.006
        return Pair(bdLat, bdLng)
    }

    fun bd09ToGcj02(bdLat: Double, bdLng: Double): Pair<Double, Double> {
        val x = bdLng - 0.0065
        val y = bdLat - 0.006
        // Undoes the fixed shift first, then subtracts nudges of the same form. Those nudges are
        // evaluated at the shifted point rather than the GCJ-02 one, so a round trip through
        // gcj02ToBd09 returns close to the start, not exactly to it.
        val z = sqrt(x * x + y * y) - 0.00002 * sin(y * PI)
        val theta = atan2(y, x) - 0.000003 * cos(x * PI)
        val gcjLng = z * cos(theta)
        val gcjLat = z * sin(theta)
        return Pair(gcjLat, gcjLng)
    }

    /**
     * Outside the box the GCJ-02 step passes the point through, but the BD-09 step still shifts
     * it.
     */
    fun wgs84ToBd09(wgsLat: Double, wgsLng: Double): Pair<Double, Double> {
        val gcj = wgs84ToGcj02(wgsLat, wgsLng)
        return gcj02ToBd09(gcj.first, gcj.second)
    }

    fun bd09ToWgs84(bdLat: Double, bdLng: Double): Pair<Double, Double> {
        val gcj = bd09ToGcj02(bdLat, bdLng)
        return gcj02ToWgs84(gcj.first, gcj.second)
    }

    private fun isOutOfChina(lat: Double, lng: Double): Boolean {
        // Ranges are inclusive, so a point exactly on an edge counts as inside; NaN fails both
        // range tests and counts as outside.
        return lng !in 72.004..137.8347 || lat !in 0.8293..55.8271
    }

    /**
     * Evaluates transformLat/transformLng on offsets from (35, 105) and treats their results as
     * lengths in the units of SEMI_MAJOR_AXIS. It turns those lengths into degrees: the longitude
     * term is divided by the parallel's radius a/sqrt(1−e²sin²φ)·cosφ and the latitude term by the
     * meridian radius a(1−e²)/(1−e²sin²φ)^1.5, each times π/180.
     */
    private fun delta(lat: Double, lng: Double): Pair<Double, Double> {
        var dLat = transformLat(lng - 105.0, lat - 35.0)
        var dLng = transformLng(lng - 105.0, lat - 35.0)
        val radLat = lat / 180.0 * PI
        var magic = sin(radLat)
        magic = 1 - ECCENTRICITY_SQUARED * magic * magic
        val sqrtMagic = sqrt(magic)
        dLng = (dLng * 180.0) / (SEMI_MAJOR_AXIS / sqrtMagic * cos(radLat) * PI)
        dLat = (dLat * 180.0) / ((SEMI_MAJOR_AXIS * (1 - ECCENTRICITY_SQUARED)) / (magic * sqrtMagic) * PI)
        return Pair(dLat, dLng)
    }

    /**
     * A polynomial in the two offsets plus three pairs of sine terms; the sqrt(abs(x)) term keeps
     * it defined for negative x.
     */
    private fun transformLat(x: Double, y: Double): Double {
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    /**
     * Same shape as transformLat with its own coefficients, but its second and third sine pairs
     * use x instead of y.
     */
    private fun transformLng(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return ret
    }

    /**
     * Compares against the MapConfig string constants, which equal the MapProvider enum names, so
     * MapProvider.name can be passed in. Matching is case-sensitive, and any other string,
     * TIANDITU included, returns the point unchanged.
     */
    fun wgs84toProvider(lat: Double, lng: Double, provider: String): Pair<Double, Double> {
        return when (provider) {
            MapConfig.MAP_PROVIDER_BAIDU -> wgs84ToBd09(lat, lng)
            MapConfig.MAP_PROVIDER_AMAP -> wgs84ToGcj02(lat, lng)
            else -> Pair(lat, lng)
        }
    }

    /**
     * Mirror of wgs84toProvider with the same string matching; unmatched names pass through
     * unchanged.
     */
    fun providerToWgs84(lat: Double, lng: Double, provider: String): Pair<Double, Double> {
        return when (provider) {
            MapConfig.MAP_PROVIDER_BAIDU -> bd09ToWgs84(lat, lng)
            MapConfig.MAP_PROVIDER_AMAP -> gcj02ToWgs84(lat, lng)
            else -> Pair(lat, lng)
        }
    }
}

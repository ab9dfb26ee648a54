/*
 * Holds one route step: its instruction, distance, duration, and start and end coordinates.
 */
package com.selderix.driver.map

data class RouteStep(
    val instruction: String,
    val distance: Long,
    val duration: Long,
    val startLat: Double,
    val startLng: Double,
    val endLat: Double,
    val endLng: Double
)

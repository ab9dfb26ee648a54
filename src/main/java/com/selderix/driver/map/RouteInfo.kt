/*
 * Holds a route's total distance and duration with its ordered steps.
 */
package com.selderix.driver.map

data class RouteInfo(
    val distance: Long,
    val duration: Long,
    val steps: List<RouteStep>  // 路线步骤
)

package com.selderix.driver.map

/**
 * POI 信息数据类
 */
data class PoiInfo(
    val name: String,
    val lat: Double,
    val lng: Double,
    val address: String,
    val city: String,
    val province: String
)

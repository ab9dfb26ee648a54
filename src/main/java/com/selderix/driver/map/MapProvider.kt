package com.selderix.driver.map

/**
 * 地图提供商枚举
 * 
 * 用于标识当前使用的地图服务供应商
 * 配合 CoordinateConverter 实现不同地图间的坐标转换
 * 
 * 支持的地图服务：
 * - TIANDITU: 天地图（使用 WGS84 坐标系）
 * - AMAP: 高德地图（使用 GCJ-02 坐标系）
 * - BAIDU: 百度地图（使用 BD-09 坐标系）
 * 
 * @see CoordinateConverter 坐标转换工具
 */
enum class MapProvider {
    /**
     * MapConfig persists these names, so renaming a constant breaks stored values.
     */
    TIANDITU,   // 天地图 - WGS84 坐标系
    AMAP,       // 高德地图 - GCJ-02（国测局坐标系）
    BAIDU       // 百度地图 - BD-09（百度坐标系）
}

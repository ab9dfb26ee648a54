package com.selderix.driver.map

/**
 * Picks a routing mode from the driver's vehicle type:
 * large vehicles get "truck", two- and three-wheelers get "riding",
 * everything else gets "driving".
 */
data class VehicleRouteParams(val vehicleType: String = "") {
    val routeMode: String
        get() = when {
            // Truck wins over riding when a type matches both; the substring checks are
            // case-sensitive.
            vehicleType.contains("diesel") || vehicleType.contains("truck") ||
            vehicleType.contains("van") || vehicleType.contains("pickup") ||
            vehicleType.contains("minibus") -> "truck"
            // Only the exact "sidecar_2" rides; other sidecar types fall through to driving.
            vehicleType.contains("motorcycle") || vehicleType.contains("tricycle") ||
            vehicleType.contains("escooter") || vehicleType == "sidecar_2" -> "riding"
            else -> "driving"
        }
}

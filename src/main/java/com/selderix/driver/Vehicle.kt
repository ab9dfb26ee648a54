/*
 * Holds one vehicle's display fields plus a current-dispatch flag that defaults to false.
 */
package com.selderix.driver

data class Vehicle(
    val id: Int,
    val plateNumber: String,
    val vehicleType: String,
    val brand: String,
    val model: String,
    val color: String,
    val isCurrentDispatch: Boolean = false
)

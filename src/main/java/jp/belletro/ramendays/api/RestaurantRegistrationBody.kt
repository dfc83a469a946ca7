/*
 * Holds restaurant details, including coordinates and an optional building, for Gson serialization
 * as a request body.
 */
package jp.belletro.ramendays.api

import com.google.gson.annotations.Expose

class RestaurantRegistrationBody(
    @Expose val name: String,
    @Expose val prefecture: Int,
    @Expose val address: String,
    @Expose val latitude: Double,
    @Expose val longitude: Double,
    @Expose val building: String?
)

// Stand-in for Google Maps' MarkerOptions (play-services-maps cannot run in this build).
package com.google.android.gms.maps.model

class MarkerOptions {
    var position: LatLng? = null
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(latLng: LatLng): MarkerOptions {
        position = latLng
        return this
    }

    fun icon(descriptor: BitmapDescriptor?): MarkerOptions {
        icon = descriptor
        return this
    }
}

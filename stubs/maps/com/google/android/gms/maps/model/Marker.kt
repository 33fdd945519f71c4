// Stand-in for Google Maps' Marker (play-services-maps cannot run in this build).
package com.google.android.gms.maps.model

class Marker(val position: LatLng, val icon: BitmapDescriptor?) {
    var tag: Any? = null
}

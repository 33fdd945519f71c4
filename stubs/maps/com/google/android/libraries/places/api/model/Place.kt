// Stand-in for Google Places' Place (the library cannot be had in this build).
package com.google.android.libraries.places.api.model

import com.google.android.gms.maps.model.LatLng

class Place(val latLng: LatLng?) {
    enum class Field { LAT_LNG }
}

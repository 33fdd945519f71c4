// Stand-in for Google Maps' BitmapDescriptor and BitmapDescriptorFactory (play-services-maps cannot
// run in this build): a descriptor just holds its bitmap.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class BitmapDescriptor internal constructor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(image: Bitmap): BitmapDescriptor = BitmapDescriptor(image)
}

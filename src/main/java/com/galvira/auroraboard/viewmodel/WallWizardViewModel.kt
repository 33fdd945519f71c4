/*
 * init takes an optional wall UUID, the BuildWall operation and string resources. previous and
 * next each return a Boolean. Their enabled flags and pagerCurrent can be read directly or
 * observed through lifecycle-bound observers. createWall saves the chosen fields, and its outcome
 * comes back through observeState, observeCreatedWall and the error message observers.
 */
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.galvira.auroraboard.bizop.BuildWall

/**
 * The wall wizard's state: the current screen and its back stack, the fields chosen so far, and
 * the error messages and result of saving the wall.
 */
interface WallWizardViewModel {
    fun init(wallUUID: String?, buildWall: BuildWall, stringResources: HashMap<String, String>)
    fun observeState(owner: LifecycleOwner, observer: Observer<WallWizardState>)

    fun previous(): Boolean
    fun next(): Boolean
    fun observePreviousEnabled(owner: LifecycleOwner, observer: Observer<Boolean>)
    val previousEnabled: Boolean
    fun observeNextEnabled(owner: LifecycleOwner, observer: Observer<Boolean>)
    var nextEnabled: Boolean
    fun observePagerCurrent(owner: LifecycleOwner, observer: Observer<WallWizardScreen>)
    val pagerCurrent: WallWizardScreen

    val productId: Int?
    var productSizeId: Int?
    var isAdjustable: Boolean?
    var angle: Int?
    val layoutId: Int?
    fun clearLayoutId()
    /**
     * layoutId and productId are read-only here, and setLayoutId is the only setter shown; it
     * takes both values together.
     */
    fun setLayoutId(layoutId: Int, productId: Int)
    var holdSetIds: Set<Int>
    var name: String?
    var serialNumber: String?

    fun observeNameErrorMessage(owner: LifecycleOwner, observer: Observer<String?>)
    /**
     * The name, serial number and unexpected messages each have their own observe and clear pair.
     */
    fun clearNameErrorMessage()
    fun observeSerialNumberErrorMessage(owner: LifecycleOwner, observer: Observer<String?>)
    fun clearSerialNumberErrorMessage()
    fun observeUnexpectedErrorMessage(owner: LifecycleOwner, observer: Observer<String?>)
    fun clearUnexpectedErrorMessage()

    fun observeCreatedWall(owner: LifecycleOwner, observer: Observer<Boolean>)
    fun createWall()
}

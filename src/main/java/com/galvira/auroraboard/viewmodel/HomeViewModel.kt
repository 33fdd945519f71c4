/*
 * Contract for the home screen: observers for the signed-in User and the list of Walls, init with
 * a user id and an ExpungeWall, plus refreshing and expunging walls.
 */
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.galvira.auroraboard.bizop.ExpungeWall
import com.galvira.auroraboard.model.User
import com.galvira.auroraboard.model.Wall

interface HomeViewModel {
    fun observeUser(owner: LifecycleOwner, observer: Observer<User?>)
    fun observeWalls(owner: LifecycleOwner, observer: Observer<List<Wall>?>)
    fun init(userId: Int, expungeWall: ExpungeWall)
    fun refreshWallSummaries()
    fun expungeWall(wallUUID: String)
}

/*
 * Callbacks for wall connection, disconnection, scanning, discovery and rotation events. Every
 * method has a default body, so an implementer overrides only the events it needs; only
 * onDidRotate does anything by default.
 */
package com.galvira.auroraboard.local

import android.util.Log

interface BluetoothServiceObserver {
    fun onWillConnectToWall(ledWall: LEDWall) {
    }

    fun onDidConnectToWall(ledWall: LEDWall) {
    }

    fun onDidFailToConnectToWall(ledWall: LEDWall) {
    }

    fun onWillDisconnectFromWall(ledWall: LEDWall) {
    }

    fun onDidDisconnectFromWall(ledWall: LEDWall) {
    }

    fun onWillStartScanForWalls() {
    }

    fun onDidStartScanForWalls() {
    }

    fun onDidFailToStartScanForWalls() {
    }

    fun onWillStopScanForWalls() {
    }

    fun onDidStopScanForWalls() {
    }

    fun onDidDiscoverWall(ledWall: LEDWall) {
    }

    /**
     * Overriding this without calling super drops the debug log line below.
     */
    fun onDidRotate() {
        Log.d("<AuroraBoard>", "<bluetooth><rotate><BluetoothServiceObserver><onDidRotate> The wall did rotate!")
    }
}

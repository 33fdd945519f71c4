/*
 * Builds the app's object graph once, when the process starts. It opens the SQLite database file
 * and creates the photo album, the API server and the sync chain. It starts the background syncer
 * and the Bluetooth service, then hands these shared instances to the service singletons. In the
 * sync chain, StdSync gets its request body from CentralServerSyncRequestBodyFactory and sends it
 * through CentralServerSync over the same StdAPIServer, writing images to the same photo album.
 * Every step runs in order inside onCreate, and failing to produce the database aborts startup
 * before anything else is built.
 */
package com.galvira.auroraboard.app

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.R
import com.galvira.auroraboard.bizop.RemoteSync
import com.galvira.auroraboard.bizop.StdSync
import com.galvira.auroraboard.bizop.Sync
import com.galvira.auroraboard.bizop.SyncRequestBodyFactory
import com.galvira.auroraboard.bizop.SyncResponseBodyFactory
import com.galvira.auroraboard.local.BluetoothService
import com.galvira.auroraboard.local.InternalPhotoAlbum
import com.galvira.auroraboard.local.PhotoAlbum
import com.galvira.auroraboard.local.StdBluetoothService
import com.galvira.auroraboard.net.APIServer
import com.galvira.auroraboard.net.StdAPIServer
import com.galvira.auroraboard.net.StdDeleteRequest
import com.galvira.auroraboard.net.StdGetImageRequest
import com.galvira.auroraboard.net.StdPostRequest
import com.galvira.auroraboard.net.StdPutRequest
import com.galvira.auroraboard.remote.CentralServerSync
import com.galvira.auroraboard.remote.CentralServerSyncRequestBodyFactory
import com.galvira.auroraboard.remote.CentralServerSyncResponseBodyFactory
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ClimbsServices
import com.galvira.auroraboard.service.ExhibitLogger
import com.galvira.auroraboard.service.SignUpInServices
import com.galvira.auroraboard.service.SyncServices
import com.galvira.auroraboard.service.Syncer
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.service.WallWizardServices
import com.galvira.auroraboard.util.DatabaseFileProcs

class Application : android.app.Application() {
    override fun onCreate() {
        super.onCreate()
        // If the helper returns null, the elvis throws, so the app never runs without a database
        // file; the name, number and extension given here are passed through unchanged.
        val databaseFile = DatabaseFileProcs.createOrUpgradeDatabaseFile(applicationContext, "db", 242, "sqlite3") ?: throw NullPointerException("After creating or updating the database file, the application database file is still null.")
        // Opens the file read-write by its absolute path; a null result is turned into an
        // exception, as on the line above.
        val database = SQLiteDatabase.openDatabase(databaseFile.absolutePath, null, SQLiteDatabase.OPEN_READWRITE) ?: throw NullPointerException("After opening, the database is still null.")
        val localPhotoAlbum: PhotoAlbum = InternalPhotoAlbum(applicationContext.assets, applicationContext.filesDir, "img")
        val apiHost = getString(R.string.api_host)
        // This one API server instance is shared by the remote sync, StdSync's image downloads and
        // AllServices below.
        val apiServer: APIServer = StdAPIServer("https", apiHost, "img", StdPostRequest(), StdPutRequest(), StdDeleteRequest(), StdGetImageRequest())
        val syncRequestBodyFactory: SyncRequestBodyFactory = CentralServerSyncRequestBodyFactory()
        val syncResponseBodyFactory: SyncResponseBodyFactory = CentralServerSyncResponseBodyFactory()
        val remoteSync: RemoteSync = CentralServerSync(apiServer, syncResponseBodyFactory)
        val sync: Sync = StdSync(syncRequestBodyFactory, remoteSync, localPhotoAlbum, apiServer)
        val syncer = Syncer(sync)
        // The syncer is started before it is published in SyncServices and before any of the other
        // services are configured.
        syncer.start()
        SyncServices.syncer = syncer
        // One map instance is handed to SignUpInServices, WallWizardServices and AllServices, so
        // all three see the same localized messages under these keys.
        val stringResources = hashMapOf("username_required" to getString(R.string.username_required),
            "username_too_long" to getString(R.string.username_too_long),
            "username_invalid_characters" to getString(R.string.username_invalid_characters),
            "username_cannot_start_with_period" to getString(R.string.username_cannot_start_with_period),
            "username_cannot_end_with_period" to getString(R.string.username_cannot_end_with_period),
            "username_taken" to getString(R.string.username_taken),
            "username_unknown" to getString(R.string.username_unknown),
            "email_address_required" to getString(R.string.email_address_required),
            "email_address_too_long" to getString(R.string.email_address_too_long),
            "email_address_invalid" to getString(R.string.email_address_invalid),
            "password_required" to getString(R.string.password_required),
            "password_too_short" to getString(R.string.password_too_short),
            "password_too_long" to getString(R.string.password_too_long),
            "password_incorrect" to getString(R.string.password_incorrect),
            "synchronization_failed" to getString(R.string.synchronization_failed),
            "wall_name_required" to getString(R.string.wall_name_required),
            "comment_too_long" to getString(R.string.comment_too_long))
        val ledKitNameSubstring = getString(R.string.led_kit_name_substring)
        val ledsPerHold = resources.getInteger(R.integer.leds_per_hold)
        // The LED kit name substring and the LEDs-per-hold count come from resources, and the
        // service is started here before AllServices receives it.
        val bluetoothService: BluetoothService = StdBluetoothService(ledKitNameSubstring, ledsPerHold)
        bluetoothService.start()
        SignUpInServices.setStringResources(stringResources)
        SignUpInServices.setSyncServices(SyncServices)
        WallWizardServices.stringResources = stringResources
        WallWizardServices.setSyncServices(SyncServices)
        ClimbsServices.setSyncServices(SyncServices)
        ClimbsServices.setViewModelCache(ViewModelCache)
        val sharedPreferences = getSharedPreferences("aurora_board_app", MODE_PRIVATE)
        // Reads the same api_host resource as above, so AllServices gets the same host string that
        // the API server was built with.
        val serverHost = getString(R.string.api_host)
        AllServices.init(stringResources, sharedPreferences, serverHost, apiServer, SyncServices, database, bluetoothService, ExhibitLogger(), localPhotoAlbum)
    }
}

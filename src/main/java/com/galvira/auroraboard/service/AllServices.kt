/*
 * Routes the app's reads and writes to three backends: the local SQLite database, per-user shared
 * preferences, and the central server, reached either through the stored host name or the
 * APIServer client. Most members first read the current session from shared preferences. Its
 * userId keys the per-user preferences and the local queries, and its token authorizes server
 * calls. With no session, callback-style methods invoke the failure callback, queries fall back to
 * an empty list, false, zero, null or a fixed default, and saves do nothing. Climbs, tags and
 * climb delisting are written to the server first and mirrored locally only after the server
 * accepts. init must run before anything else, since every backing field is lateinit.
 */
package com.galvira.auroraboard.service

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.galvira.auroraboard.R
import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.failure.ValidationIssue
import com.galvira.auroraboard.local.BluetoothService
import com.galvira.auroraboard.local.PhotoAlbum
import com.galvira.auroraboard.local.hcReadAutoDisconnectIntervals
import com.galvira.auroraboard.local.quickValidateAscentDetails
import com.galvira.auroraboard.local.quickValidateBidDetails
import com.galvira.auroraboard.local.quickValidateSignInDetails
import com.galvira.auroraboard.local.quickValidateSignUpDetails
import com.galvira.auroraboard.local.quickValidateWallDetails
import com.galvira.auroraboard.local.sqliteDelistClimb
import com.galvira.auroraboard.local.sqliteExpungeWall
import com.galvira.auroraboard.local.sqliteReadAngles
import com.galvira.auroraboard.local.sqliteReadLogbook
import com.galvira.auroraboard.local.sqliteReadAscentsOfClimb
import com.galvira.auroraboard.local.sqliteReadAttempt
import com.galvira.auroraboard.local.sqliteReadAttempts
import com.galvira.auroraboard.local.sqliteReadBetaLinks
import com.galvira.auroraboard.local.sqliteReadUserBetaLinks
import com.galvira.auroraboard.local.sqliteReadCircuit
import com.galvira.auroraboard.local.sqliteReadCircuitDetails
import com.galvira.auroraboard.local.sqliteReadClimb
import com.galvira.auroraboard.local.sqliteReadClimbType
import com.galvira.auroraboard.local.sqliteReadClimbAscensionistCount
import com.galvira.auroraboard.local.sqliteReadClimbExistsWithName
import com.galvira.auroraboard.local.sqliteReadClimbName
import com.galvira.auroraboard.local.sqliteReadClimbPlacementMinimalData
import com.galvira.auroraboard.local.sqliteReadClimbStat
import com.galvira.auroraboard.local.sqliteReadClimbStats
import com.galvira.auroraboard.local.sqliteReadClimbSummaries
import com.galvira.auroraboard.local.sqliteReadClimbSummary
import com.galvira.auroraboard.local.sqliteReadClimbsCount
import com.galvira.auroraboard.local.sqliteReadClosestClimbStat
import com.galvira.auroraboard.local.sqliteReadClosestPlacement
import com.galvira.auroraboard.local.sqliteReadDifficultyGrade
import com.galvira.auroraboard.local.sqliteReadDifficultyGrades
import com.galvira.auroraboard.local.sqliteReadEdges
import com.galvira.auroraboard.local.sqliteReadEntityHasTagWithName
import com.galvira.auroraboard.local.sqliteReadHSM
import com.galvira.auroraboard.local.sqliteReadHoldSets
import com.galvira.auroraboard.local.sqliteReadHole
import com.galvira.auroraboard.local.sqliteReadImageFilenames
import com.galvira.auroraboard.local.sqliteReadKit
import com.galvira.auroraboard.local.sqliteReadLayout
import com.galvira.auroraboard.local.sqliteReadLed
import com.galvira.auroraboard.local.sqliteReadListedAnglesForClimb
import com.galvira.auroraboard.local.sqliteReadListedDifficultyGrades
import com.galvira.auroraboard.local.sqliteReadListedHoldSets
import com.galvira.auroraboard.local.sqliteReadListedLayouts
import com.galvira.auroraboard.local.sqliteReadListedProductSizes
import com.galvira.auroraboard.local.sqliteReadMostRecentAscent
import com.galvira.auroraboard.local.sqliteReadPlacement
import com.galvira.auroraboard.local.sqliteReadPlacementRole
import com.galvira.auroraboard.local.sqliteReadPlacementRoles
import com.galvira.auroraboard.local.sqliteReadProduct
import com.galvira.auroraboard.local.sqliteReadProductSize
import com.galvira.auroraboard.local.sqliteReadProductSizeLayoutHoldSets
import com.galvira.auroraboard.local.sqliteReadSetters
import com.galvira.auroraboard.local.sqliteReadSharedSyncs
import com.galvira.auroraboard.local.sqliteReadUser
import com.galvira.auroraboard.local.sqliteReadUserSyncs
import com.galvira.auroraboard.local.sqliteReadWallExpungementsForSync
import com.galvira.auroraboard.local.sqliteReadWall
import com.galvira.auroraboard.local.sqliteReadListedWalls
import com.galvira.auroraboard.local.sqliteReadWallsForSync
import com.galvira.auroraboard.local.sqliteReadWhichAscents
import com.galvira.auroraboard.local.sqliteSaveAscents2
import com.galvira.auroraboard.local.sqliteSaveAttempts
import com.galvira.auroraboard.local.sqliteSaveBetaLinks
import com.galvira.auroraboard.local.sqliteSaveBids
import com.galvira.auroraboard.local.sqliteSaveCircuits
import com.galvira.auroraboard.local.sqliteSaveClimbStats2
import com.galvira.auroraboard.local.sqliteSaveClimbs
import com.galvira.auroraboard.local.sqliteSaveHoldSets
import com.galvira.auroraboard.local.sqliteSaveHolds
import com.galvira.auroraboard.local.sqliteSaveHoles
import com.galvira.auroraboard.local.sqliteSaveKits
import com.galvira.auroraboard.local.sqliteSaveLayouts
import com.galvira.auroraboard.local.sqliteSaveLeds
import com.galvira.auroraboard.local.sqliteSavePlacementRoles
import com.galvira.auroraboard.local.sqliteSavePlacements
import com.galvira.auroraboard.local.sqliteSaveProductAngles
import com.galvira.auroraboard.local.sqliteSaveProductSizeLayoutHoldSets
import com.galvira.auroraboard.local.sqliteSaveProductSizes
import com.galvira.auroraboard.local.sqliteSaveProducts
import com.galvira.auroraboard.local.sqliteSaveShapes
import com.galvira.auroraboard.local.sqliteSaveSharedSyncs
import com.galvira.auroraboard.local.sqliteSaveTags
import com.galvira.auroraboard.local.sqliteSaveUserSyncs
import com.galvira.auroraboard.local.sqliteSaveUsers
import com.galvira.auroraboard.local.sqliteSaveWall
import com.galvira.auroraboard.local.sqliteSaveWallExpungements
import com.galvira.auroraboard.local.sqliteSaveWalls
import com.galvira.auroraboard.local.sqliteShuffleClimbs
import com.galvira.auroraboard.local.sqliteSynthesizeWallToDisplay
import com.galvira.auroraboard.local.sqliteSynthesizeWallsToDisplay
import com.galvira.auroraboard.local.sqliteCanWallDisplayClimb
import com.galvira.auroraboard.local.sqliteUpdateAscents
import com.galvira.auroraboard.local.sqliteUpdateWallExpungements
import com.galvira.auroraboard.local.sqliteUpdateWalls
import com.galvira.auroraboard.local.sharedPreferencesReadAutoDisconnectInterval
import com.galvira.auroraboard.local.sharedPreferencesSaveAutoDisconnectInterval
import com.galvira.auroraboard.local.sharedPreferencesReadAscentsFilter
import com.galvira.auroraboard.local.sharedPreferencesSaveAscentsFilter
import com.galvira.auroraboard.local.sharedPreferencesReadLastViewedLogbookEntryUUID
import com.galvira.auroraboard.local.sharedPreferencesSaveLastViewedLogbookEntryUUID
import com.galvira.auroraboard.local.sharedPreferencesReadIsAutoConnect
import com.galvira.auroraboard.local.sharedPreferencesSaveIsAutoConnect
import com.galvira.auroraboard.local.sharedPreferencesReadColorBlind
import com.galvira.auroraboard.local.sharedPreferencesSaveColorBlind
import com.galvira.auroraboard.local.sharedPreferencesReadContrastBlind
import com.galvira.auroraboard.local.sharedPreferencesSaveContrastBlind
import com.galvira.auroraboard.local.sharedPreferencesReadCircuitsQuery
import com.galvira.auroraboard.local.sharedPreferencesSaveCircuitsQuery
import com.galvira.auroraboard.local.sharedPreferencesReadBoardsSelectedTabKey
import com.galvira.auroraboard.local.sharedPreferencesSaveBoardsSelectedTabKey
import com.galvira.auroraboard.local.sharedPreferencesReadHomeSelectedTabKey
import com.galvira.auroraboard.local.sharedPreferencesSaveHomeSelectedTabKey
import com.galvira.auroraboard.local.sharedPreferencesReadLastViewedPin
import com.galvira.auroraboard.local.sharedPreferencesSaveLastViewedPin
import com.galvira.auroraboard.local.sharedPreferencesClearLastViewedPin
import com.galvira.auroraboard.local.sharedPreferencesReadWallClimbFilter
import com.galvira.auroraboard.local.sharedPreferencesSaveWallClimbFilter
import com.galvira.auroraboard.local.sharedPreferencesSaveLastViewedWallClimbUUID
import com.galvira.auroraboard.local.sharedPreferencesReadLastViewedWallClimbUUID
import com.galvira.auroraboard.local.sharedPreferencesSaveLocalAngle
import com.galvira.auroraboard.local.sharedPreferencesReadLocalAngle
import com.galvira.auroraboard.local.sharedPreferencesReadNotificationsFilter
import com.galvira.auroraboard.local.sharedPreferencesSaveNotificationsFilter
import com.galvira.auroraboard.local.sharedPreferencesReadRecentlyUsedWalls
import com.galvira.auroraboard.local.sharedPreferencesCacheRecentlyUsedWall
import com.galvira.auroraboard.local.sharedPreferencesReadSession
import com.galvira.auroraboard.local.sharedPreferencesSaveSession
import com.galvira.auroraboard.local.sharedPreferencesDeleteSession
import com.galvira.auroraboard.local.sharedPreferencesSaveFramesPace
import com.galvira.auroraboard.local.sharedPreferencesReadFramesPace
import com.galvira.auroraboard.local.sharedPreferencesDeleteFramesPace
import com.galvira.auroraboard.local.sharedPreferencesSaveToolboxUnits
import com.galvira.auroraboard.local.sharedPreferencesReadToolboxUnits
import com.galvira.auroraboard.model.Ascent
import com.galvira.auroraboard.model.AscentDetails
import com.galvira.auroraboard.model.AscentRejection
import com.galvira.auroraboard.model.AscentsFilter
import com.galvira.auroraboard.model.Attempt
import com.galvira.auroraboard.model.AutoDisconnectInterval
import com.galvira.auroraboard.model.BetaLink
import com.galvira.auroraboard.model.BetaLinkReport
import com.galvira.auroraboard.model.BidDetails
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.ClimbDetails
import com.galvira.auroraboard.model.ClimbFilter
import com.galvira.auroraboard.model.ClimbInfo
import com.galvira.auroraboard.model.ClimbPlacementMinimalData
import com.galvira.auroraboard.model.ClimbReport
import com.galvira.auroraboard.model.ClimbStat
import com.galvira.auroraboard.model.ClimbSummary
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.model.DifficultyGrade
import com.galvira.auroraboard.model.Edges
import com.galvira.auroraboard.model.ExhibitsFilter
import com.galvira.auroraboard.model.Follow
import com.galvira.auroraboard.model.Hold
import com.galvira.auroraboard.model.HoldSet
import com.galvira.auroraboard.model.Hole
import com.galvira.auroraboard.model.Kit
import com.galvira.auroraboard.model.Layout
import com.galvira.auroraboard.model.Led
import com.galvira.auroraboard.model.News
import com.galvira.auroraboard.model.NotificationsFilter
import com.galvira.auroraboard.model.Pin
import com.galvira.auroraboard.model.Placement
import com.galvira.auroraboard.model.PlacementRole
import com.galvira.auroraboard.model.Product
import com.galvira.auroraboard.model.ProductAngle
import com.galvira.auroraboard.model.ProductSize
import com.galvira.auroraboard.model.ProductSizeLayoutHoldSet
import com.galvira.auroraboard.model.ProfileDetails
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.Setter
import com.galvira.auroraboard.model.Shape
import com.galvira.auroraboard.model.SharedSync
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.model.Tag
import com.galvira.auroraboard.model.User
import com.galvira.auroraboard.model.UserSync
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallDetails
import com.galvira.auroraboard.model.createWallDetailsFromWall
import com.galvira.auroraboard.model.WallExpungement
import com.galvira.auroraboard.model.WallExpungementRejection
import com.galvira.auroraboard.model.WallRejection
import com.galvira.auroraboard.model.WhichAscents
import com.galvira.auroraboard.net.APIServer
import com.galvira.auroraboard.remote.DelistAscentCallbacks
import com.galvira.auroraboard.remote.DelistBidCallbacks
import com.galvira.auroraboard.remote.DelistCircuitCallbacks
import com.galvira.auroraboard.remote.ExploreCallbacks
import com.galvira.auroraboard.remote.HandleDelistAscentServerEvents
import com.galvira.auroraboard.remote.HandleDelistBidServerEvents
import com.galvira.auroraboard.remote.HandleDelistCircuitServerEvents
import com.galvira.auroraboard.remote.HandleSaveAscentServerEvents
import com.galvira.auroraboard.remote.HandleSaveBidServerEvents
import com.galvira.auroraboard.remote.HandleSaveCircuitClimbsServerEvents
import com.galvira.auroraboard.remote.HandleSaveCircuitServerEvents
import com.galvira.auroraboard.remote.HandleSaveClimbCircuitsServerEvents
import com.galvira.auroraboard.remote.ReadCircuitCallbacks
import com.galvira.auroraboard.remote.ReadExhibitsCallbacks
import com.galvira.auroraboard.remote.ReadLogbookCallbacks
import com.galvira.auroraboard.remote.ReadNotificationsCallbacks
import com.galvira.auroraboard.remote.ReadPinsCallbacks
import com.galvira.auroraboard.remote.ReadProfileCallbacks
import com.galvira.auroraboard.remote.ReadUserFollowsCallbacks
import com.galvira.auroraboard.remote.SaveAscentCallbacks
import com.galvira.auroraboard.remote.SaveBidCallbacks
import com.galvira.auroraboard.remote.SaveCircuitCallbacks
import com.galvira.auroraboard.remote.SaveCircuitClimbsCallbacks
import com.galvira.auroraboard.remote.SaveClimbCircuitsCallbacks
import com.galvira.auroraboard.remote.SaveFollowCallbacks
import com.galvira.auroraboard.remote.SaveProfileCallbacks
import com.galvira.auroraboard.remote.centralServerDelistAscent
import com.galvira.auroraboard.remote.centralServerDelistBid
import com.galvira.auroraboard.remote.centralServerDelistCircuit
import com.galvira.auroraboard.remote.centralServerDelistClimb
import com.galvira.auroraboard.remote.centralServerExplore
import com.galvira.auroraboard.remote.centralServerReadLogbook
import com.galvira.auroraboard.remote.centralServerReadExhibits
import com.galvira.auroraboard.remote.centralServerReadNotifications
import com.galvira.auroraboard.remote.centralServerReadPins
import com.galvira.auroraboard.remote.centralServerReadProfile
import com.galvira.auroraboard.remote.centralServerReadUserFollows
import com.galvira.auroraboard.remote.centralServerReportBetaLink
import com.galvira.auroraboard.remote.centralServerReportClimb
import com.galvira.auroraboard.remote.centralServerSaveAscent
import com.galvira.auroraboard.remote.centralServerSaveBid
import com.galvira.auroraboard.remote.centralServerSaveCircuit
import com.galvira.auroraboard.remote.centralServerSaveCircuitClimbs
import com.galvira.auroraboard.remote.centralServerSaveClimb
import com.galvira.auroraboard.remote.centralServerSaveClimbCircuits
import com.galvira.auroraboard.remote.centralServerSaveFollow
import com.galvira.auroraboard.remote.centralServerSaveProfile
import com.galvira.auroraboard.remote.centralServerSaveTag
import com.galvira.auroraboard.remote.centralServerSignIn
import com.galvira.auroraboard.remote.centralServerSignOut
import com.galvira.auroraboard.remote.centralServerSignUp
import com.galvira.auroraboard.remote.remoteReadCircuit
import com.galvira.auroraboard.remote.remoteReadClimbInfo
import com.galvira.auroraboard.remote.remoteReadNews
import com.galvira.auroraboard.view.ToolboxUnits
import org.json.JSONArray

/** Facade over the local database, the shared preferences and the central server.
 * init() must be called before any other member is used.
 */
object AllServices {

    /**
     * Every backing field is lateinit and assigned only by init; reading one earlier throws
     * UninitializedPropertyAccessException. This handle is internal rather than private, so other
     * code in the same module can use the database directly.
     */
    internal lateinit var _sqliteDatabase: SQLiteDatabase
    private lateinit var _sharedPreferences: SharedPreferences
    /**
     * Map handed in by init and returned as-is by the stringResources getter, so changes through
     * either reference are seen by both.
     */
    private lateinit var _stringResources: HashMap<String, String>
    private lateinit var _apiServerHost: String
    private lateinit var _apiServer: APIServer
    /**
     * Used only by syncNow.
     */
    private lateinit var _syncServices: SyncServices
    private lateinit var _bluetoothService: BluetoothService
    /**
     * Used only by saveExhibit.
     */
    private lateinit var _exhibitLogger: ExhibitLogger
    private lateinit var _photoAlbum: PhotoAlbum


    /** Stores the services and resources used by every other member.
     */
    fun init(
        stringResources: HashMap<String, String>,
        sharedPreferences: SharedPreferences,
        apiServerHost: String,
        apiServer: APIServer,
        syncServices: SyncServices,
        sqliteDatabase: SQLiteDatabase,
        bluetoothService: BluetoothService,
        exhibitLogger: ExhibitLogger,
        photoAlbum: PhotoAlbum
    ) {
        // Plain assignments with no checks; calling init again replaces every reference, and
        // members called afterwards use the new ones.
        _stringResources = stringResources
        _sharedPreferences = sharedPreferences
        _apiServerHost = apiServerHost
        _apiServer = apiServer
        _syncServices = syncServices
        _sqliteDatabase = sqliteDatabase
        _bluetoothService = bluetoothService
        _exhibitLogger = exhibitLogger
        _photoAlbum = photoAlbum
    }


    /**
     * Read-only view of the Bluetooth service given to init; signOut also disconnects it.
     */
    val bluetoothService: BluetoothService
        get() = _bluetoothService


    /**
     * Returns the same HashMap instance init received, not a copy.
     */
    val stringResources: HashMap<String, String>
        get() = _stringResources


    /**
     * With no session, onExploreFailure runs immediately on the caller's thread; otherwise the
     * outcome arrives through the callbacks passed to the server function.
     */
    fun explore(query: String?, type: String?, callbacks: ExploreCallbacks) {
        readSession()?.let { session ->
            centralServerExplore(_apiServerHost, session.token, query, type, callbacks)
        } ?: callbacks.onExploreFailure()
    }


    /** The feed support code. */
    fun readFeedEvents(parameters: NotificationsFilter, callbacks: ReadNotificationsCallbacks) {
        // Passes the filter to the failure callback as well, so a caller issuing several requests
        // can tell which one failed for lack of a session.
        readSession()?.let { session ->
            centralServerReadNotifications(_apiServerHost, session.token, parameters, callbacks)
        }
            ?: callbacks.onReadNotificationsFailure(parameters)
    }

    /** The exhibit support code. */
    fun readExhibits(parameters: ExhibitsFilter, callbacks: ReadExhibitsCallbacks) {
        // Only the session token is needed here, so the chain goes straight to it; when no session
        // exists the failure callback gets the same filter back.
        readSession()?.token?.let { sessionToken ->
            centralServerReadExhibits(_apiServerHost, sessionToken, parameters, callbacks)
        }
            ?: callbacks.onReadExhibitsFailure(parameters)
    }

    /**
     * Fire-and-forget: no callbacks, and without a session nothing is logged at all. A null serial
     * number is forwarded unchanged to the exhibit logger.
     */
    fun saveExhibit(climbUUID: String, serialNumber: String?) {
        readSession()?.let {
            // The host and token are supplied from here so the logger needs no session access of
            // its own.
            _exhibitLogger.saveExhibit(_apiServerHost, it.token, climbUUID, serialNumber)
        }
    }


    /**
     * Local read only; it needs no session, so it works for signed-out users too.
     */
    fun readBetaLinks(climbUUID: String): List<BetaLink> =
        sqliteReadBetaLinks(_sqliteDatabase, climbUUID)


    /**
     * The Boolean given to the callback comes from the syncer; this method adds nothing around it.
     */
    fun syncNow(callback: (Boolean) -> Unit) { _syncServices.syncer.syncNow(callback) }


    // -------- Dialog input validation --------------------------------------------------------


    fun validateSignInDetails(signInDetails: SignInDetails): Set<ValidationIssue> =
        quickValidateSignInDetails(signInDetails)


    /**
     * Like the other validators here, this runs only local checks and returns the set of issues
     * found; an empty set means the details passed. signUp relies on this one before contacting
     * the server.
     */
    fun validateSignUpDetails(signUpDetails: SignUpDetails): Set<ValidationIssue> =
        quickValidateSignUpDetails(signUpDetails)


    fun validateAscentDetails(ascentDetails: AscentDetails): Set<ValidationIssue> =
        quickValidateAscentDetails(ascentDetails)


    fun validateBidDetails(bidDetails: BidDetails): Set<ValidationIssue> =
        quickValidateBidDetails(bidDetails)


    fun validateWallDetails(wallDetails: WallDetails): Set<ValidationIssue> =
        quickValidateWallDetails(wallDetails)


    /**
     * A fresh SaveAscentEventsHandler is created per request and passed to the server function
     * next to the caller's callbacks. Without a session the failure callback fires synchronously.
     */
    fun saveAscent(details: AscentDetails, callbacks: SaveAscentCallbacks) {
        readSession()?.let { session ->
            centralServerSaveAscent(
                _apiServerHost, session.token, details, SaveAscentEventsHandler(), callbacks
            )
        }
            ?: callbacks.onSaveAscentFailure()
    }


    /**
     * Same shape as saveAscent: a new handler per request, and onDelistAscentFailure when there is
     * no session.
     */
    fun delistAscent(ascentUUID: String, callbacks: DelistAscentCallbacks) {
        readSession()?.let { session ->
            centralServerDelistAscent(
                _apiServerHost, session.token, ascentUUID, DelistAscentEventsHandler(), callbacks
            )
        }
            ?: callbacks.onDelistAscentFailure()
    }


    /**
     * All circuit details of the session user from the local database; an empty list stands for
     * both "no session" and "no circuits".
     */
    fun readCircuitDetails(): List<CircuitDetails> {
        return readSession()?.let { session ->
            sqliteReadCircuitDetails(_sqliteDatabase, session.userId)
        }
            ?: listOf()
    }


    /**
     * Overload that narrows the local circuit query to those linked with the given climb; empty
     * without a session.
     */
    fun readCircuitDetails(climbUUID: String): List<CircuitDetails> {
        return readSession()?.let { session ->
            sqliteReadCircuitDetails(_sqliteDatabase, session.userId, climbUUID)
        }
            ?: listOf()
    }


    /**
     * A new SaveCircuitEventsHandler per call; without a session only onSaveCircuitFailure runs
     * and nothing reaches the server.
     */
    fun saveCircuit(details: CircuitDetails, callbacks: SaveCircuitCallbacks) {
        readSession()?.let { session ->
            centralServerSaveCircuit(
                _apiServerHost, session.token, details, SaveCircuitEventsHandler(), callbacks
            )
        }
            ?: callbacks.onSaveCircuitFailure()
    }


    /**
     * Delisting goes only to the server here; any local change is left to the handler and
     * callbacks passed along.
     */
    fun delistCircuit(circuitUUID: String, callbacks: DelistCircuitCallbacks) {
        readSession()?.let { session ->
            centralServerDelistCircuit(
                _apiServerHost,
                session.token,
                circuitUUID,
                DelistCircuitEventsHandler(),
                callbacks
            )
        }
            ?: callbacks.onDelistCircuitFailure()
    }


    /**
     * The circuits arrive as a Set, so a circuit UUID can appear at most once in the request.
     */
    fun saveClimbCircuits(
        climbUUID: String,
        circuitUUIDs: Set<String>,
        callbacks: SaveClimbCircuitsCallbacks
    ) {
        // Without a session, onSaveClimbCircuitsFailure is called and no handler is created.
        readSession()?.let { session ->
            centralServerSaveClimbCircuits(
                _apiServerHost,
                session.token,
                climbUUID,
                circuitUUIDs,
                SaveClimbCircuitsEventsHandler(),
                callbacks
            )
        }
            ?: callbacks.onSaveClimbCircuitsFailure()
    }


    /**
     * Unlike saveClimbCircuits this takes a List, so the order of climbs and any repeats are
     * passed through to the server as given.
     */
    fun saveCircuitClimbs(
        circuitUUID: String,
        climbUUIDs: List<String>,
        callbacks: SaveCircuitClimbsCallbacks
    ) {
        // Without a session, onSaveCircuitClimbsFailure is called and no handler is created.
        readSession()?.let { session ->
            centralServerSaveCircuitClimbs(
                _apiServerHost,
                session.token,
                circuitUUID,
                climbUUIDs,
                SaveCircuitClimbsEventsHandler(),
                callbacks
            )
        }
            ?: callbacks.onSaveCircuitClimbsFailure()
    }


    /**
     * Local read keyed only by product, with no session involved.
     */
    fun readAngles(productId: Int): List<Int> =
        sqliteReadAngles(_sqliteDatabase, productId)


    /**
     * Local read with no session involved; what counts as listed is decided by the query.
     */
    fun readListedAnglesForClimb(climbUUID: String): List<Int> =
        sqliteReadListedAnglesForClimb(_sqliteDatabase, climbUUID)


    /** Reads the session user's own logbook locally and anyone else's from the central server. */
    fun readLogbook(context: Context, userID: Int, callbacks: ReadLogbookCallbacks) {
        // A missing session is reported as success with an empty list, not as failure, so the
        // caller shows an empty logbook.
        val session = readSession() ?: return callbacks.onReadLogbookSuccess(listOf())
        // Ascents are always requested; bids are added only when displayBids allows it. For
        // example, with the bids flag on the result is {"ascent", "bid"}, otherwise just
        // {"ascent"}.
        val entityTypes: MutableSet<String> = mutableSetOf("ascent")
        // displayBids is true when the build flag is set or the session user holds the "view_bids"
        // permission.
        if (AllServices.displayBids(context)) entityTypes.add("bid")
        // The session user's own logbook is answered from the local database; any other user's
        // logbook is fetched from the server.
        if (session.userId == userID) {
            val ascents = sqliteReadLogbook(_sqliteDatabase, userID, entityTypes)
            // The local result is delivered synchronously, before readLogbook returns, while the
            // remote branch answers later through the same callbacks.
            callbacks.onReadLogbookSuccess(ascents)
        } else {
            // The same entity-type set is sent to the server, so bids appear remotely under the
            // same rule as locally.
            centralServerReadLogbook(_apiServerHost, session.token, userID, entityTypes, callbacks)
        }
    }


    /**
     * Takes an explicit user ID, so any user's ascents stored locally can be read, with or without
     * a session.
     */
    fun readAscentsOfClimb(userId: Int, climbUUID: String): List<Ascent> =
        sqliteReadAscentsOfClimb(_sqliteDatabase, userId, climbUUID)


    /**
     * Falls back to WhichAscents.NONE when signed out; otherwise the session user's ascents of the
     * climb at that angle decide the value.
     */
    fun readWhichAscents(climbUUID: String, angle: Int): WhichAscents =
        readSession()?.let { session ->
            sqliteReadWhichAscents(_sqliteDatabase, session.userId, climbUUID, angle)
        }
            ?: WhichAscents.NONE


    /**
     * Explicit user ID and no session check; null when the query finds no ascent.
     */
    fun readMostRecentAscent(climbUUID: String, angle: Int, userId: Int): Ascent? =
        sqliteReadMostRecentAscent(_sqliteDatabase, climbUUID, angle, userId)


    /**
     * Stored per viewer and per logbook owner, so the same person viewing two different logbooks
     * keeps two separate positions.
     */
    fun readLastViewedLogbookEntryUUID(logbookUserId: Int): String? =
        readSession()?.let { session ->
            sharedPreferencesReadLastViewedLogbookEntryUUID(_sharedPreferences, session.userId, logbookUserId)
        }


    /**
     * Silently does nothing without a session, so a later read returns null.
     */
    fun saveLastViewedLogbookEntryUUID(logbookUserId: Int, entryUUID: String) {
        readSession()?.let { session ->
            sharedPreferencesSaveLastViewedLogbookEntryUUID(_sharedPreferences, session.userId, logbookUserId, entryUUID)
        }
    }


    /**
     * Takes raw JSON, as received from a server, and hands it straight to the local store.
     */
    fun saveAscents(ascents: JSONArray) {
        sqliteSaveAscents2(_sqliteDatabase, ascents)
    }


    /**
     * Applies the rejections to the local ascents and returns whatever the local update returns.
     */
    fun updateAscents(ascentRejections: List<AscentRejection>) =
        sqliteUpdateAscents(_sqliteDatabase, ascentRejections)


    /**
     * Null when there is no session; the filter is keyed by viewer and logbook owner, as the
     * last-viewed entry is.
     */
    fun readAscentsFilter(logbookUserID: Int): AscentsFilter? =
        readSession()?.userId?.let { sessionUserId ->
            sharedPreferencesReadAscentsFilter(_sharedPreferences, sessionUserId, logbookUserID)
        }


    /**
     * Dropped silently without a session.
     */
    fun saveAscentsFilter(logbookUserID: Int, filter: AscentsFilter) {
        readSession()?.userId?.let { sessionUserId ->
            sharedPreferencesSaveAscentsFilter(_sharedPreferences, sessionUserId, logbookUserID, filter)
        }
    }


    /**
     * Local lookup by numeric ID; null when not found.
     */
    fun readAttempt(id: Int): Attempt? = sqliteReadAttempt(_sqliteDatabase, id)


    /**
     * All locally stored attempts, with no session or filter applied.
     */
    fun readAttempts(): List<Attempt> = sqliteReadAttempts(_sqliteDatabase)


    /**
     * Writes the given attempts to the local database, with no server call.
     */
    fun saveAttempts(attempts: List<Attempt>) {
        sqliteSaveAttempts(_sqliteDatabase, attempts)
    }


    /**
     * Read-only view of the PhotoAlbum given to init.
     */
    val photoAlbum: PhotoAlbum
        get() = _photoAlbum


    /**
     * Defaults to true when there is no session, so signed-out use still auto-connects.
     */
    fun readIsAutoConnect(): Boolean =
        readSession()?.let { session ->
            sharedPreferencesReadIsAutoConnect(_sharedPreferences, session.userId)
        } ?: true


    /**
     * Saved per session user; ignored without a session.
     */
    fun saveIsAutoConnect(isAutoConnect: Boolean) {
        readSession()?.let { session ->
            sharedPreferencesSaveIsAutoConnect(_sharedPreferences, session.userId, isAutoConnect)
        }
    }


    /**
     * Needs neither the database, the preferences nor a session.
     */
    fun readAutoDisconnectIntervals(): List<AutoDisconnectInterval> =
        hcReadAutoDisconnectIntervals()


    /**
     * A null interval is passed through to preferences unchanged; nothing is saved without a
     * session.
     */
    fun saveAutoDisconnectInterval(autoDisconnectInterval: Int?) {
        readSession()?.let { session ->
            sharedPreferencesSaveAutoDisconnectInterval(_sharedPreferences, session.userId, autoDisconnectInterval)
        }
    }


    /**
     * Null both when signed out and when the preference read yields null, so callers cannot tell
     * the two apart.
     */
    fun readAutoDisconnectInterval(): Int? =
        readSession()?.let { session ->
            sharedPreferencesReadAutoDisconnectInterval(_sharedPreferences, session.userId)
        }


    /**
     * The build resource flag is checked first; when it is true, || skips canSessionUser and no
     * session or user lookup happens. For example, with the flag false and "benchmark" in the
     * session user's permissions, this returns true.
     */
    fun displayBenchmarks(context: Context): Boolean =
        context.resources.getBoolean(R.bool.benchmarks_enabled) || canSessionUser("benchmark")


    /** Don't call this function before the local database has gotten permissions. */
    fun displayGyms(context: Context): Boolean =
        context.resources.getBoolean(R.bool.gyms_enabled) || canSessionUser("view_gyms")


    /**
     * Same rule as displayBenchmarks, with the bids flag and the "view_bids" permission.
     */
    fun displayBids(context: Context): Boolean =
        context.resources.getBoolean(R.bool.bids_enabled) || canSessionUser("view_bids")


    /**
     * A null username is forwarded to the local query unchanged.
     */
    fun readUserBetaLinks(instagramUsername: String?): List<BetaLink> =
        sqliteReadUserBetaLinks(_sqliteDatabase, instagramUsername)


    /**
     * Writes the given beta links to the local database and returns whatever the local save
     * returns.
     */
    fun saveBetaLinks(betaLinks: List<BetaLink>) =
        sqliteSaveBetaLinks(_sqliteDatabase, betaLinks)


    /**
     * No callbacks and no return value: the caller never learns whether the report arrived, and
     * nothing happens without a session.
     */
    fun reportBetaLink(link: String, message: String) {
        readSession()?.let { session ->
            val report = BetaLinkReport(session.userId, link, message)
            // Goes through the APIServer client rather than the host string; the report carries
            // the session user's ID, not one the caller chooses.
            centralServerReportBetaLink(_apiServer, session.token, report)
        }
    }


    /**
     * Takes raw JSON and returns whatever the local save returns.
     */
    fun saveBids(bids: JSONArray) =
        sqliteSaveBids(_sqliteDatabase, bids)


    /**
     * A new SaveBidEventsHandler per request; without a session onSaveBidFailure runs
     * synchronously.
     */
    fun saveBid(details: BidDetails, callbacks: SaveBidCallbacks) {
        readSession()?.let { session ->
            centralServerSaveBid(
                _apiServerHost, session.token, details, SaveBidEventsHandler(), callbacks
            )
        }
            ?: callbacks.onSaveBidFailure()
    }


    /**
     * A new DelistBidEventsHandler per request; without a session onDelistBidFailure runs
     * synchronously.
     */
    fun delistBid(bidUUID: String, callbacks: DelistBidCallbacks) {
        readSession()?.let { session ->
            centralServerDelistBid(
                _apiServerHost, session.token, bidUUID, DelistBidEventsHandler(), callbacks
            )
        }
            ?: callbacks.onDelistBidFailure()
    }


    /**
     * Writes the kits to the local database, with no server call.
     */
    fun saveKits(kits: List<Kit>) { sqliteSaveKits(_sqliteDatabase, kits) }


    /**
     * Looked up by serial number; null when no local kit matches.
     */
    fun readKit(serialNumber: String): Kit? = sqliteReadKit(_sqliteDatabase, serialNumber)


    /**
     * Local-only save of raw circuit JSON, kept apart from saveCircuit, which goes to the server.
     */
    fun localSaveCircuits(circuits: JSONArray) {
        sqliteSaveCircuits(_sqliteDatabase, circuits)
    }


    /** Reads the circuit locally first and falls back to the central server. */
    fun readCircuit(uuid: String, callbacks: ReadCircuitCallbacks) {
        // The local lookup is scoped to the session user, so circuits stored for another user are
        // never returned from here.
        readSession()?.let { session ->
            val circuit = sqliteReadCircuit(_sqliteDatabase, session.userId, uuid)
            if (circuit != null) {
                Log.d("<AuroraBoard>", "<AllServices><readCircuit> Found the circuit locally for the current session user.")
                callbacks.onReadCircuitSuccess(circuit)
                // This return leaves readCircuit itself, because let is inline, so neither the
                // remote read nor the elvis failure branch runs after a local hit.
                return
            }
            val url = "https://${_apiServerHost}/v1/circuits/${uuid}"
            // The remote result, success or failure, is reported through the same callbacks as the
            // local hit.
            remoteReadCircuit(url, session.token, callbacks)
        }
            ?: callbacks.onReadCircuitFailure()
    }


    /**
     * Null when the climb is not stored locally.
     */
    fun readClimbName(uuid: String): String? =
        sqliteReadClimbName(_sqliteDatabase, uuid)


    /**
     * Local read; null when the climb or its type is absent.
     */
    fun readClimbType(climbUUID: String): ClimbType? =
        sqliteReadClimbType(_sqliteDatabase, climbUUID)


    /**
     * Same fire-and-forget pattern as reportBetaLink: no result reaches the caller, and nothing is
     * sent without a session.
     */
    fun reportClimb(climbUUID: String, message: String) {
        readSession()?.let { session ->
            val report = ClimbReport(session.userId, climbUUID, message)
            centralServerReportClimb(_apiServer, session.token, report)
        }
    }


    /**
     * The excluded UUID is passed to the query so that climb is not counted against the name; no
     * session is involved.
     */
    fun climbExistsWithName(name: String, excludingClimbUUID: String): Boolean =
        sqliteReadClimbExistsWithName(_sqliteDatabase, name, excludingClimbUUID)


    /**
     * The tag check is scoped to the session user's tags; false when signed out.
     */
    fun readEntityHasTagWithName(entityUUID: String, name: String): Boolean =
        readSession()?.let { session ->
            sqliteReadEntityHasTagWithName(_sqliteDatabase, entityUUID, session.userId, name)
        } ?: false


    /**
     * Counts only; the filter arguments are passed in the same order to the local query that
     * readClimbSummaries uses, which has sort and paging on top.
     */
    fun readClimbsCount(
        wall: Wall,
        angle: Int,
        listed: Boolean,
        climbName: String?,
        setterName: String?,
        difficultyMin: Int?,
        difficultyMax: Int?,
        includeBoulders: Boolean,
        includeRoutes: Boolean,
        includeEstablisheds: Boolean,
        includeProjects: Boolean,
        includeDrafts: Boolean,
        includeClimbedClimbs: Boolean,
        includeAttemptedClimbs: Boolean,
        includeUnattemptedClimbs: Boolean,
        requireLike: Boolean,
        includeBlocked: Boolean,
        requireBetaLinks: Boolean,
        requireTall: Boolean,
        requireBenchmark: Boolean,
        anyOfCircuitUUIDs: List<String>,
        allOfCircuitUUIDs: List<String>,
        noneOfCircuitUUIDs: List<String>,
        displayBids: Boolean
    ): Int {
        // Zero without a session, so a signed-out caller sees an empty wall rather than an error.
        val session = readSession() ?: return 0
        return sqliteReadClimbsCount (
            _sqliteDatabase, session.userId, wall, angle, listed, climbName, setterName,
            difficultyMin, difficultyMax, includeBoulders, includeRoutes, includeEstablisheds,
            includeProjects, includeDrafts, includeClimbedClimbs, includeAttemptedClimbs,
            includeUnattemptedClimbs, requireLike, includeBlocked, requireBetaLinks,
            requireTall, requireBenchmark, anyOfCircuitUUIDs, allOfCircuitUUIDs,
            noneOfCircuitUUIDs, displayBids
        )
    }


    /**
     * Short form: counts listed climbs at the wall's own angle, with no name, setter or difficulty
     * bounds. All eight include flags (boulders through unattempted) are true, all five require
     * flags and includeBlocked are false, and there are no circuit constraints.
     */
    fun readClimbsCount(wall: Wall, displayBids: Boolean): Int {
        val session = readSession() ?: return 0
        return sqliteReadClimbsCount(
            _sqliteDatabase, session.userId, wall, wall.angle, true, null, null, null,
            null, true, true, true, true, true, true, true, true, false, false, false, false, false,
            listOf(), listOf(), listOf(), displayBids
        )
    }


    /**
     * Local read; null when no climb has the UUID.
     */
    fun readClimb(uuid: String): Climb? = sqliteReadClimb(_sqliteDatabase, uuid)


    /**
     * Server first: the local database is touched only after the server returns an object with a
     * non-null "uuid". Without a session the result is null.
     */
    fun saveClimb(climbDetails: ClimbDetails): Climb? =
        readSession()?.let { session ->
            Log.d("<AuroraBoard>", "<AllServices><saveClimb> Will call central server to save climb.")
            // Blocking call through the APIServer client; its JSON object, or null, decides
            // everything that follows.
            val climbObject = centralServerSaveClimb(_apiServer, session.token, climbDetails)
                    .also { Log.d("<AuroraBoard>", "<AllServices><saveClimb> Did call central server to save climb.") }
            // org.json isNull is true both for a missing key and for an explicit JSON null, so
            // either case returns null and nothing is saved locally.
            if (climbObject == null || climbObject.isNull("uuid"))
                // Non-local return from saveClimb out of the inline let.
                return null
            Log.d("<AuroraBoard>", "<AllServices><saveClimb> Will call local to save climb.")
            // The single object is wrapped in a one-element array to reuse the bulk local save
            // used by sync.
            sqliteSaveClimbs(_sqliteDatabase, JSONArray().also { it.put(climbObject) })
            Log.d("<AuroraBoard>", "<AllServices><saveClimb> Did call local to save climb.")
            val climbUUID = climbObject.getString("uuid")
            // Reading back through the local query returns the climb as the local database now
            // holds it, rather than the server's raw JSON.
            sqliteReadClimb(_sqliteDatabase, climbUUID)
        }


    /**
     * Bulk local save of raw climb JSON, with no server call.
     */
    fun saveClimbs(climbs: JSONArray) {
        sqliteSaveClimbs(_sqliteDatabase, climbs)
    }


    /**
     * Returns the server's verdict; false without a session. The local database is changed only
     * after the server reports success.
     */
    fun delistClimb(climbUUID: String): Boolean =
        readSession()?.let { session ->
            Log.d("<AuroraBoard>", "<AllServices><delistClimb> Will call central server to delist climb.")
            val delisted = centralServerDelistClimb(_apiServer, session.token, climbUUID)
                .also { Log.d("<AuroraBoard>", "<AllServices><delistClimb> Did call central server to delist climb. saved = ${it}.") }
            if (delisted) {
                Log.d("<AuroraBoard>", "<AllServices><delistClimb> Will call local to delist climb.")
                // The bulk delist takes a list, so the single UUID is wrapped.
                sqliteDelistClimb(_sqliteDatabase, listOf(climbUUID))
                Log.d("<AuroraBoard>", "<AllServices><delistClimb> Did call local to delist climb.")
            }
            delisted
        }
        ?: false


    /**
     * Local operation keyed by layout only; it returns whatever the local shuffle returns.
     */
    fun shuffleClimbs(layoutID: Int) = sqliteShuffleClimbs(_sqliteDatabase, layoutID)


    /**
     * The parentheses make the elvis cover both a missing session and a null from the preference
     * read; either way a default ClimbFilter() is returned.
     */
    fun readWallClimbFilter(wallUUID: String): ClimbFilter =
        (readSession()?.userId?.let { sessionUserId ->
            sharedPreferencesReadWallClimbFilter(_sharedPreferences, sessionUserId, wallUUID)
        })
        ?: ClimbFilter()


    /**
     * Keyed by session user and wall UUID; dropped silently without a session.
     */
    fun saveWallClimbFilter(wallUUID: String, filter: ClimbFilter) {
        readSession()?.userId?.let { sessionUserId ->
            sharedPreferencesSaveWallClimbFilter(_sharedPreferences, sessionUserId, wallUUID, filter)
        }
    }


    /**
     * Local read scoped to one product size, mirror state and frame of the climb.
     */
    fun readClimbPlacementMinimalData(
        climbUUID: String,
        productSizeId: Int,
        isMirror: Boolean,
        frame: Int
    ): List<ClimbPlacementMinimalData> = sqliteReadClimbPlacementMinimalData(
        _sqliteDatabase, climbUUID, productSizeId, isMirror, frame
    )


    /**
     * Exact match on climb and angle; null when no stat exists for that angle.
     */
    fun readClimbStat(climbUUID: String, angle: Int): ClimbStat? =
        sqliteReadClimbStat(_sqliteDatabase, climbUUID, angle)


    /**
     * Stats of the climb across all angles stored locally.
     */
    fun readClimbStats(climbUUID: String): List<ClimbStat> =
        sqliteReadClimbStats(_sqliteDatabase, climbUUID)


    /**
     * Choosing which stored angle is closest is left to the local query; null when it finds none.
     */
    fun readClosestClimbStat(climbUUID: String, angle: Int): ClimbStat? =
        sqliteReadClosestClimbStat(_sqliteDatabase, climbUUID, angle)


    /**
     * Takes raw JSON and returns whatever the local save returns.
     */
    fun saveClimbStats(climbStats: JSONArray) = sqliteSaveClimbStats2(_sqliteDatabase, climbStats)


    /**
     * Local count; the return type is whatever the query returns.
     */
    fun readClimbAscensionistCount(climbUUID: String) =
        sqliteReadClimbAscensionistCount(_sqliteDatabase, climbUUID)


    /**
     * Single-climb local read; null when not found.
     */
    fun readClimbSummary(uuid: String): ClimbSummary? =
        sqliteReadClimbSummary(_sqliteDatabase, uuid)


    /**
     * Same filters as the long readClimbsCount, plus sort, limit and offset, which are passed
     * through to the local query.
     */
    fun readClimbSummaries(
        wall: Wall,
        angle: Int,
        listed: Boolean,
        climbName: String?,
        setterName: String?,
        difficultyMin: Int?,
        difficultyMax: Int?,
        includeBoulders: Boolean,
        includeRoutes: Boolean,
        includeEstablisheds: Boolean,
        includeProjects: Boolean,
        includeDrafts: Boolean,
        includeClimbedClimbs: Boolean,
        includeAttemptedClimbs: Boolean,
        includeUnattemptedClimbs: Boolean,
        requireLike: Boolean,
        includeBlocked: Boolean,
        requireBetaLinks: Boolean,
        requireTall: Boolean,
        requireBenchmark: Boolean,
        anyOfCircuitUUIDs: List<String>,
        allOfCircuitUUIDs: List<String>,
        noneOfCircuitUUIDs: List<String>,
        sort: String,
        limit: Int,
        offset: Int,
        displayBids: Boolean
    ): List<ClimbSummary> {
        // Empty list without a session, matching the zero from readClimbsCount so counts and pages
        // agree.
        val sessionUserId = readSession()?.userId ?: return listOf()
        return sqliteReadClimbSummaries(
            _sqliteDatabase, sessionUserId, wall, angle, listed, climbName, setterName,
            difficultyMin, difficultyMax, includeBoulders, includeRoutes, includeEstablisheds,
            includeProjects, includeDrafts, includeClimbedClimbs, includeAttemptedClimbs,
            includeUnattemptedClimbs, requireLike, includeBlocked, requireBetaLinks,
            requireTall, requireBenchmark, anyOfCircuitUUIDs, allOfCircuitUUIDs,
            noneOfCircuitUUIDs, sort, limit, offset, displayBids
        )
    }


    /**
     * Synchronous, and unlike its neighbours it throws a RuntimeException instead of returning a
     * fallback when there is no session.
     */
    fun readClimbInfo(climbUUID: String, angle: Int): ClimbInfo {
        val session = readSession() ?: throw RuntimeException("hey")
        val url = "https://${_apiServerHost}/v1/climbs/${climbUUID}/info?angle=${angle}"
        return remoteReadClimbInfo(url, session.token)
    }


    /**
     * Looks up a grade by its numeric difficulty; null when absent.
     */
    fun readDifficultyGrade(difficulty: Int): DifficultyGrade? =
        sqliteReadDifficultyGrade(_sqliteDatabase, difficulty)


    /**
     * Every grade stored locally, listed or not.
     */
    fun readDifficultyGrades(): List<DifficultyGrade> =
        sqliteReadDifficultyGrades(_sqliteDatabase)


    /**
     * Only the grades the local query treats as listed.
     */
    fun readListedDifficultyGrades(): List<DifficultyGrade> =
        sqliteReadListedDifficultyGrades(_sqliteDatabase)


    /**
     * Nullable result, so callers must handle the case where the query builds no Edges.
     */
    fun readEdges(placementIds: List<Int>): Edges? =
        sqliteReadEdges(_sqliteDatabase, placementIds)


    /**
     * Any user's profile can be requested; the session only supplies the token.
     */
    fun readProfile(userID: Int, callbacks: ReadProfileCallbacks) {
        readSession()?.let { session ->
            centralServerReadProfile(_apiServerHost, session.token, userID, callbacks)
        }
        ?: callbacks.onReadProfileFailure()
    }


    /**
     * onSaveProfileFailure runs synchronously when there is no session.
     */
    fun saveProfile(details: ProfileDetails, callbacks: SaveProfileCallbacks) {
        readSession()?.let { session ->
            centralServerSaveProfile(_apiServerHost, session.token, details, callbacks)
        }
        ?: callbacks.onSaveProfileFailure()
    }


    /**
     * Writes the given holds to the local database and returns whatever the local save returns.
     */
    fun saveHolds(holds: List<Hold>) = sqliteSaveHolds(_sqliteDatabase, holds)


    /**
     * Returns a Set, so duplicates among the given IDs collapse.
     */
    fun readHoldSets(holdSetIds: Collection<Int>): Set<HoldSet> =
        sqliteReadHoldSets(_sqliteDatabase, holdSetIds)


    /**
     * Listed hold sets for one product size and layout pair.
     */
    fun readListedHoldSets(productSizeId: Int, layoutId: Int): List<HoldSet> =
        sqliteReadListedHoldSets(_sqliteDatabase, productSizeId, layoutId)


    /**
     * Writes the hold sets to the local database, with no server call.
     */
    fun saveHoldSets(holdSets: List<HoldSet>) {
        sqliteSaveHoldSets(_sqliteDatabase, holdSets)
    }


    /**
     * Local lookup by hole ID; null when absent.
     */
    fun readHole(id: Int): Hole? = sqliteReadHole(_sqliteDatabase, id)


    /**
     * Writes the given holes to the local database and returns whatever the local save returns.
     */
    fun saveHoles(holes: List<Hole>) = sqliteSaveHoles(_sqliteDatabase, holes)


    /**
     * Passes the hold set IDs to the local query and returns its Int unchanged.
     */
    fun readHSM(holdSetIds: Set<Int>): Int = sqliteReadHSM(_sqliteDatabase, holdSetIds)


    /**
     * Filenames collected by the local query, with no session involved.
     */
    fun localReadImageFilenames(): List<String> =
        sqliteReadImageFilenames(_sqliteDatabase)


    fun avatarURL(path: String): String = "https://${_apiServerHost}/img/${path}"


    /** The distinct image filenames of the wall's hold sets. */
    fun readHoldSetImageFilenames(wall: Wall): Set<String> {
        val productSizeId = wall.productSizeId
        val layoutId = wall.layoutId
        val holdSetIds = wall.holdSetIds
        // Keyed by hold set ID, so if several rows share one set ID, the last one read wins.
        val holdSetImageFilenames = mutableMapOf<Int, String> ()
        // Rows for hold sets the wall does not use are dropped before mapping.
        for (productSizeLayoutHoldSet in readProductSizeLayoutHoldSets(productSizeId, layoutId)
            .filter { it.setId in holdSetIds } )
            holdSetImageFilenames[productSizeLayoutHoldSet.setId] = productSizeLayoutHoldSet.imageFilename
        // Converting the values to a set removes filenames shared by different sets: for example
        // 1→"a.png", 2→"a.png", 3→"b.png" yields {"a.png", "b.png"}.
        return holdSetImageFilenames.values.toSet()
    }


    /**
     * Read from preferences on each call with no caching, so a sign-in or sign-out is seen by the
     * very next call to any member.
     */
    fun readSession(): Session? =
        sharedPreferencesReadSession(_sharedPreferences)


    /** Throws a ValidationException if validations fail. */
    fun signUp(signUpDetails: SignUpDetails): Session {
        // Validation runs locally before any network traffic, so invalid details never reach the
        // server.
        val issues = validateSignUpDetails(signUpDetails)
        if (issues.isNotEmpty())
            throw ValidationException(issues)
        // If this call throws, the exception propagates and no session is saved.
        val session = centralServerSignUp(_apiServer, signUpDetails)
        // Persisting the session is what makes every other member treat the user as signed in.
        sharedPreferencesSaveSession(_sharedPreferences, session)
        return session
    }


    /** Throws a ValidationException if validations fail. */
    fun signIn(signInDetails: SignInDetails): Session {
        // Local validation first, as in signUp; a non-empty issue set aborts with
        // ValidationException.
        val issues = validateSignInDetails(signInDetails)
        if (issues.isNotEmpty())
            throw ValidationException(issues)
        // A throwing server call propagates and leaves any previously stored session untouched.
        val session = centralServerSignIn(_apiServer, signInDetails)
        sharedPreferencesSaveSession(_sharedPreferences, session)
        return session
    }


    fun signOut() {
        // The board is disconnected first, even when no session exists.
        _bluetoothService.disconnect()
        // The local session is deleted only after the server sign-out returns; if that call
        // throws, the stored session remains.
        readSession()?.let { session ->
            centralServerSignOut(_apiServer, session)
            sharedPreferencesDeleteSession(_sharedPreferences)
        }
    }


    /**
     * Stored per session user and climb; note the preference call takes the pace before the user
     * ID.
     */
    fun savePreferredFramesPace(framesPace: Int, climbUUID: String) {
        readSession()?.let { session ->
            sharedPreferencesSaveFramesPace(_sharedPreferences, framesPace, session.userId, climbUUID)
        }
    }


    /**
     * Null when signed out or when no pace was saved for the climb.
     */
    fun readPreferredFramesPace(climbUUID: String): Int? =
        readSession()?.let { session ->
            sharedPreferencesReadFramesPace(_sharedPreferences, session.userId , climbUUID)
        }


    /**
     * Removes the per-user, per-climb entry; does nothing without a session.
     */
    fun deletePreferredFramesPace(climbUUID: String) {
        readSession()?.let { session ->
            sharedPreferencesDeleteFramesPace(_sharedPreferences, session.userId, climbUUID)
        }
    }


    /**
     * Saved per session user only, not per climb or wall.
     */
    fun savePreferredToolboxUnits(toolboxUnits: ToolboxUnits) {
        readSession()?.let { session ->
            sharedPreferencesSaveToolboxUnits(_sharedPreferences, session.userId, toolboxUnits)
        }
    }


    /**
     * Null when there is no session.
     */
    fun readPreferredToolboxUnits(): ToolboxUnits? =
        readSession()?.let { session -> sharedPreferencesReadToolboxUnits(_sharedPreferences, session.userId) }


    /**
     * Setters of climbs on the given wall, narrowed to listed ones when the listed flag is passed.
     */
    fun readSetters(wall: Wall, listed: Boolean): List<Setter> =
        sqliteReadSetters(_sqliteDatabase, wall, listed)


    /**
     * Writes the shapes to the local database and returns whatever the local save returns.
     */
    fun saveShapes(shapes: List<Shape>) = sqliteSaveShapes(_sqliteDatabase, shapes)


    /**
     * Writes the shared sync records to the local database.
     */
    fun saveSharedSyncs(sharedSyncs: List<SharedSync>) {
        sqliteSaveSharedSyncs(_sqliteDatabase, sharedSyncs)
    }


    /**
     * Bulk local save with no server call; saveTag below goes through the server first.
     */
    fun saveTags(tags: List<Tag>) {
        sqliteSaveTags(_sqliteDatabase, tags)
    }


    /**
     * The tag always carries the session user's ID. It is stored locally only if the server
     * reports it saved, and the server's Boolean is returned; false without a session.
     */
    fun saveTag (entityUUID: String, name: String, isListed: Boolean): Boolean =
        readSession()?.let { session ->
            val tag = Tag(entityUUID, session.userId, name, isListed)
            Log.d("<AuroraBoard>", "<AllServices><saveTag> Will call central server to save tag.")
            val saved = centralServerSaveTag(_apiServer, session.token, tag)
                .also { Log.d("<AuroraBoard>", "<AllServices><saveTag> Did call central server to save tag. saved = ${it}.") }
            if (saved) {
                Log.d("<AuroraBoard>", "<AllServices><saveTag> Will call local to save tag.")
                // Wrapped in a one-element list to reuse the bulk tag save.
                sqliteSaveTags(_sqliteDatabase, listOf(tag))
                Log.d("<AuroraBoard>", "<AllServices><saveTag> Did call local to save tag.")
            }
            saved
        }
        ?: false


    /**
     * Wraps the single user in a list to reuse the bulk save.
     */
    fun localSaveUser(user: User) {
        sqliteSaveUsers(_sqliteDatabase, listOf(user))
    }


    /**
     * Writes the given users to the local database.
     */
    fun localSaveUsers(users: List<User>) {
        sqliteSaveUsers(_sqliteDatabase, users)
    }

    /**
     * Local lookup; canSessionUser depends on it, so a session user missing locally has no
     * permissions.
     */
    fun readUser(id: Int): User? = sqliteReadUser(_sqliteDatabase, id)


    /** Whether the session user has the given permission.
     *
     * @param permission the permission to look for
     * @return true if the session user has the given permission; otherwise false
     */
    fun canSessionUser(permission: String): Boolean =
        readSession()?.let { session ->
            readUser(session.userId)?.let { user ->
                permission in user.permissions
            }
        }
            ?: false


    /**
     * Same no-session rule as the other callback methods, written as an if/else instead of let and
     * elvis.
     */
    fun readUserFollows(userID: Int, type: String, callbacks: ReadUserFollowsCallbacks) {
        val session = readSession()
        if (session != null)
            centralServerReadUserFollows(_apiServerHost, session.token, userID, type, callbacks)
        else
            callbacks.onReadUserFollowsFailure()
    }


    /**
     * Followee and follower are passed as given, not forced to the session user; the session only
     * supplies the token.
     */
    fun saveFollow(followeeID: Int, followerID: Int, state: Follow.State, callbacks: SaveFollowCallbacks) {
        val session = readSession()
        if (session != null)
            centralServerSaveFollow(_apiServerHost, session.token, followeeID, followerID, state, callbacks)
        else
            callbacks.onSaveFollowFailure()
    }


    /**
     * False when signed out.
     */
    fun readColorBlind(): Boolean =
        readSession()
            ?.let { session -> sharedPreferencesReadColorBlind(_sharedPreferences, session.userId) }
            ?: false


    /**
     * Saved per session user; ignored without a session.
     */
    fun saveColorBlind(colorBlind: Boolean) {
        readSession()?.let { session ->
            sharedPreferencesSaveColorBlind(_sharedPreferences, session.userId, colorBlind)
        }
    }


    /**
     * False when signed out, as for readColorBlind.
     */
    fun readContrastBlind(): Boolean =
        readSession()
            ?.let { session -> sharedPreferencesReadContrastBlind(_sharedPreferences, session.userId) }
            ?: false


    /**
     * Saved per session user; ignored without a session.
     */
    fun saveContrastBlind(contrastBlind: Boolean) {
        readSession()?.let { session ->
            sharedPreferencesSaveContrastBlind(_sharedPreferences, session.userId, contrastBlind)
        }
    }


    /**
     * An empty string stands for "no query" when signed out.
     */
    fun readCircuitsQuery(): String =
        readSession()
            ?.let { session -> sharedPreferencesReadCircuitsQuery(_sharedPreferences, session.userId) }
            ?: ""


    /**
     * Saved per session user; ignored without a session.
     */
    fun saveCircuitsQuery(query: String) {
        readSession()?.let { session ->
            sharedPreferencesSaveCircuitsQuery(_sharedPreferences, session.userId, query)
        }
    }


    /**
     * The boards tab defaults to the key "gyms" when signed out.
     */
    fun readBoardsSelectedTabKey(): String =
        readSession()
            ?.let { session -> sharedPreferencesReadBoardsSelectedTabKey(_sharedPreferences, session.userId) }
            ?: "gyms"


    /**
     * Saved per session user; ignored without a session.
     */
    fun saveBoardsSelectedTabKey(key: String) {
        readSession()?.let { session ->
            sharedPreferencesSaveBoardsSelectedTabKey(_sharedPreferences, session.userId, key)
        }
    }


    /**
     * The home tab defaults to the key "boards" when signed out.
     */
    fun readHomeSelectedTabKey(): String =
        readSession()
            ?.let { session -> sharedPreferencesReadHomeSelectedTabKey(_sharedPreferences, session.userId) }
            ?: "boards"


    /**
     * Saved per session user; ignored without a session.
     */
    fun saveHomeSelectedTabKey(key: String) {
        readSession()?.let { session ->
            sharedPreferencesSaveHomeSelectedTabKey(_sharedPreferences, session.userId, key)
        }
    }


    fun readPins(callbacks: ReadPinsCallbacks) {
        // Needs no session or token and always asks for pins of type "gym" only.
        centralServerReadPins(_apiServerHost, listOf("gym"), callbacks)
    }


    /**
     * Null when signed out.
     */
    fun readLastViewedPin(): Pin? =
        readSession()
            ?.let { session -> sharedPreferencesReadLastViewedPin(_sharedPreferences, session.userId) }


    /**
     * Saved per session user; ignored without a session.
     */
    fun saveLastViewedPin(pin: Pin) {
        readSession()?.let { session ->
            sharedPreferencesSaveLastViewedPin(_sharedPreferences, session.userId, pin)
        }
    }


    fun clearLastViewedPin() {
        // Clears only the session user's entry.
        readSession()?.let { session -> sharedPreferencesClearLastViewedPin(_sharedPreferences, session.userId) }
    }


    /**
     * Explicit user ID, no session check.
     */
    fun readUserSyncs(userId: Int): List<UserSync> =
        sqliteReadUserSyncs(_sqliteDatabase, userId)


    /**
     * Writes the sync records to the local database and returns whatever the local save returns.
     */
    fun saveUserSyncs(userSyncs: List<UserSync>) =
        sqliteSaveUserSyncs(_sqliteDatabase, userSyncs)


    /**
     * Local lookup by placement ID; null when absent.
     */
    fun readPlacement(id: Int): Placement? =
        sqliteReadPlacement(_sqliteDatabase, id)


    /**
     * The nearest-point search runs in the local query; a null mirror group is forwarded as is.
     */
    fun readClosestPlacement(wall: Wall, mirrorGroup: Int?, x: Float, y: Float): Placement? =
        sqliteReadClosestPlacement(_sqliteDatabase, wall, mirrorGroup, x, y)


    /**
     * Writes the placements to the local database and returns whatever the local save returns.
     */
    fun savePlacements(placements: List<Placement>) =
        sqliteSavePlacements(_sqliteDatabase, placements)


    /**
     * Local lookup by role ID; null when absent.
     */
    fun readPlacementRole(id: Int): PlacementRole? = sqliteReadPlacementRole(_sqliteDatabase, id)


    /**
     * Every placement role stored locally, across all products.
     */
    fun readPlacementRoles(): List<PlacementRole> =
        sqliteReadPlacementRoles(_sqliteDatabase)


    /**
     * Filters the full role list in memory rather than in SQL, so each call reads every role
     * first.
     */
    fun readPlacementRoles(productId: Int): List<PlacementRole> =
        sqliteReadPlacementRoles(_sqliteDatabase).filter { it.productId == productId }


    /**
     * Writes the placement roles to the local database and returns whatever the local save
     * returns.
     */
    fun savePlacementRoles(placementRoles: List<PlacementRole>) =
        sqliteSavePlacementRoles(_sqliteDatabase, placementRoles)


    /**
     * Local lookup by product ID; null when absent.
     */
    fun readProduct(id: Int): Product? = sqliteReadProduct(_sqliteDatabase, id)


    fun saveProducts(products: List<Product>) =
        sqliteSaveProducts(_sqliteDatabase, products)


    fun saveProductAngles(productAngles: List<ProductAngle>) =
        sqliteSaveProductAngles(_sqliteDatabase, productAngles)


    /**
     * Local lookup by product size ID; null when absent.
     */
    fun readProductSize(id: Int): ProductSize? = sqliteReadProductSize(_sqliteDatabase, id)


    /**
     * Listed sizes of one product only.
     */
    fun readListedProductSizes(productId: Int): List<ProductSize> = sqliteReadListedProductSizes(_sqliteDatabase, productId)


    fun saveProductSizes(productSizes: List<ProductSize>) =
        sqliteSaveProductSizes(_sqliteDatabase, productSizes)


    /**
     * The wall-independent rows that readHoldSetImageFilenames filters by the wall's hold sets.
     */
    fun readProductSizeLayoutHoldSets(
        productSizeId: Int,
        layoutId: Int
    ): List<ProductSizeLayoutHoldSet> = sqliteReadProductSizeLayoutHoldSets(
        _sqliteDatabase,
        productSizeId,
        layoutId
    )


    fun saveProductSizeLayoutHoldSets(productSizeLayoutHoldSets: List<ProductSizeLayoutHoldSet>) =
        sqliteSaveProductSizeLayoutHoldSets(_sqliteDatabase, productSizeLayoutHoldSets)


    /**
     * Local lookup by layout ID; null when absent.
     */
    fun readLayout(id: Int): Layout? =
        sqliteReadLayout(_sqliteDatabase, id)


    fun readListedLayouts(): List<Layout> =
        sqliteReadListedLayouts(_sqliteDatabase)


    fun saveLayouts(layouts: List<Layout>) = sqliteSaveLayouts(_sqliteDatabase, layouts)


    /**
     * Looked up by the product size and hole pair; null when no LED matches.
     */
    fun readLed(productSizeId: Int, holeId: Int): Led? = sqliteReadLed(_sqliteDatabase, productSizeId, holeId)


    fun saveLeds(leds: List<Led>) =
        sqliteSaveLeds(_sqliteDatabase, leds)


    /**
     * The news URL comes from a string resource rather than the API host, and no session is
     * needed.
     */
    fun readNews(context: Context): News? =
        context
            .getString(R.string.news_link)
            ?.let { url -> remoteReadNews(url) }


    /**
     * Null when signed out.
     */
    fun readNotificationsFilter(): NotificationsFilter? =
        readSession()
            ?.let { session -> sharedPreferencesReadNotificationsFilter(_sharedPreferences, session.userId) }


    /**
     * Saved per session user; ignored without a session.
     */
    fun saveNotificationsFilter(filter: NotificationsFilter) {
        readSession()?.let { session ->
            sharedPreferencesSaveNotificationsFilter(_sharedPreferences, session.userId, filter)
        }
    }


    /**
     * Single-wall local save, with no server call.
     */
    fun saveWall(wall: Wall) = sqliteSaveWall(_sqliteDatabase, wall)


    fun readSharedSyncs(): List<SharedSync> = sqliteReadSharedSyncs(_sqliteDatabase)


    /**
     * Local lookup by wall UUID; null when absent.
     */
    fun readWall(wallUUID: String): Wall? = sqliteReadWall(_sqliteDatabase, wallUUID)


    /** Prefer the function that takes a user ID parameter.
     */
    fun readWalls(): List<Wall> {
        // Reads the session straight from preferences, which is equivalent to readSession; empty
        // list when signed out.
        val userId = sharedPreferencesReadSession(_sharedPreferences)?.userId ?: return listOf()
        return readListedWalls(userId)
    }


    /**
     * Walls of the given user that the local query treats as listed; no session involved.
     */
    fun readListedWalls(userId: Int): List<Wall> =
        sqliteReadListedWalls(_sqliteDatabase, userId)


    /**
     * Walls of the given user selected by the local query for syncing.
     */
    fun readWallsForSync(userId: Int): List<Wall> =
        sqliteReadWallsForSync(_sqliteDatabase, userId)


    fun saveWalls(walls: List<Wall>) = sqliteSaveWalls(_sqliteDatabase, walls)


    /**
     * Applies the rejections to the local walls and returns whatever the local update returns.
     */
    fun updateWalls(wallRejections: List<WallRejection>) =
        sqliteUpdateWalls(_sqliteDatabase, wallRejections)


    /**
     * A null climb UUID is stored as given; nothing is saved without a session.
     */
    fun saveLastViewedWallClimbUUID(wallUUID: String, climbUUID: String?) {
        readSession()?.let { session ->
            sharedPreferencesSaveLastViewedWallClimbUUID(_sharedPreferences, session.userId, wallUUID, climbUUID)
        }
    }


    /**
     * Null both when signed out and when nothing was stored for this wall.
     */
    fun readLastViewedWallClimbUUID(wallUUID: String): String? =
        readSession()?.let { session ->
            sharedPreferencesReadLastViewedWallClimbUUID(_sharedPreferences, session.userId, wallUUID)
        }


    /**
     * Logs and returns without a session. The preference call takes the angle before the user ID
     * and wall UUID.
     */
    fun saveLocalAngle(angle: Int, wallUUID: String) {
        val session = readSession() ?: run {
            Log.d("<AuroraBoard>", "<AllServices><saveLocalAngle> END No session. Bailing out.")
            return
        }
        sharedPreferencesSaveLocalAngle(_sharedPreferences, angle, session.userId, wallUUID)
    }


    /**
     * The null from a missing session makes readCurrentAngle fall back to the wall's own angle.
     */
    fun readLocalAngle(wallUUID: String): Int? {
        val session = readSession() ?: run {
            Log.d("<AuroraBoard>", "<AllServices><readLocalAngle> END No session. Bailing out.")
            return null
        }
        return sharedPreferencesReadLocalAngle(_sharedPreferences, session.userId, wallUUID)
    }


    /** The locally saved angle of the wall, else the wall's own angle. */
    fun readCurrentAngle(wall: Wall): Int = readLocalAngle(wall.uuid) ?: wall.angle


    /**
     * Null when the wall is not stored locally; otherwise the stored wall is converted into
     * editable details.
     */
    fun readWallDetails(wallUUID: String): WallDetails? = sqliteReadWall(_sqliteDatabase, wallUUID)
        ?.let { wall -> createWallDetailsFromWall(wall) }


    /**
     * Expungements of the given user selected by the local query for syncing.
     */
    fun readWallExpungementsForSync(userId: Int): List<WallExpungement> =
        sqliteReadWallExpungementsForSync(_sqliteDatabase, userId)


    fun saveWallExpungements(wallExpungements: List<WallExpungement>) =
        sqliteSaveWallExpungements(_sqliteDatabase, wallExpungements)


    /**
     * Applies the rejections to the local expungements and returns whatever the local update
     * returns.
     */
    fun updateWallExpungements(wallExpungementRejections: List<WallExpungementRejection>) =
        sqliteUpdateWallExpungements(_sqliteDatabase, wallExpungementRejections)


    /**
     * Local-only removal of the wall, with no server call.
     */
    fun localExpungeWall(wallUUID: String) =
        sqliteExpungeWall(_sqliteDatabase, wallUUID)


    /**
     * The begin and end logs are written even when there is no session and nothing is cached.
     */
    fun cacheRecentlyUsedWall(wall: Wall) {
        Log.d("<AuroraBoard>", "<determineWall><AllServices><cacheRecentlyUsedWall> BEGIN")
        readSession()?.let { session ->
            sharedPreferencesCacheRecentlyUsedWall(_sharedPreferences, wall, session.userId)
        }
        Log.d("<AuroraBoard>", "<determineWall><AllServices><cacheRecentlyUsedWall> END")
    }


    /** Synthesizes the walls that can display the given climb.
     */
    fun giveMeSyntheticWallsToDisplay(climbUUID: String): List<Wall> {
        // Empty list when signed out or when the climb is not stored locally.
        Log.d("<AuroraBoard>", "<determineWall><AllServices><giveMeSyntheticWallsToDisplay> BEGIN")
        val session = readSession() ?: run {
            Log.d("<AuroraBoard>", "<determineWall><AllServices><giveMeSyntheticWallsToDisplay> END No session. Return empty list.")
            return listOf()
        }
        val climb = readClimb(climbUUID) ?: run {
            Log.d("<AuroraBoard>", "<determineWall><AllServices><giveMeSyntheticWallsToDisplay> END Could not read climb. Return empty list.")
            return listOf()
        }
        // Synthesis uses the session user, so the walls built depend on who is signed in.
        val wallsToDisplay = sqliteSynthesizeWallsToDisplay(_sqliteDatabase, climb, session.userId)
        Log.d("<AuroraBoard>", "<determineWall><AllServices><giveMeSyntheticWallsToDisplay> END")
        return wallsToDisplay
    }


    /** Given a climb, return a wall that can display it: a recently used wall first, then a
     * listed wall, then a synthesized one.
     *
     * @param climb the climb the returned wall must be able to display
     */
    fun giveMeWallToDisplay(climb: Climb) : Wall? {
        // First match wins, in a fixed order: recently used walls, then listed walls, then one
        // synthesized wall. Null when signed out or when all three fail.
        Log.d("<AuroraBoard>", "<determineWall><AllServices><giveMeWallToDisplay> BEGIN")
        val session = readSession() ?: run {
            Log.d("<AuroraBoard>", "<determineWall><AllServices><giveMeWallToDisplay> END No session. Return null.")
            return null
        }
        // orEmpty turns a null cache into an empty loop. Recently used walls are tried in the
        // order the preferences return them.
        for (recentlyUsedWall in sharedPreferencesReadRecentlyUsedWalls(_sharedPreferences, session.userId).orEmpty())
            if (sqliteCanWallDisplayClimb(_sqliteDatabase,recentlyUsedWall, climb)) {
                Log.d("<AuroraBoard>", "<determineWall><AllServices><giveMeWallToDisplay> END Found a recently used wall \"${recentlyUsedWall.name}\".")
                return recentlyUsedWall
            }
        // Reached only when no recently used wall fits; each listed wall is checked against the
        // climb in turn.
        for (listedWall in sqliteReadListedWalls(_sqliteDatabase, session.userId))
            if (sqliteCanWallDisplayClimb(_sqliteDatabase, listedWall, climb)) {
                Log.d("<AuroraBoard>", "<determineWall><AllServices><giveMeWallToDisplay> END Found a listed wall \"${listedWall.name}\".")
                return listedWall
            }
        // Last resort: a wall synthesized for this climb and user; a null from the synthesis leads
        // to the final return null.
        sqliteSynthesizeWallToDisplay(_sqliteDatabase, climb, session.userId)?.let { synthWall ->
            Log.d("<AuroraBoard>", "<determineWall><AllServices><giveMeWallToDisplay> END Successfully synthesized a wall. Return synthWall.")
            return synthWall
        }
        Log.d("<AuroraBoard>", "<determineWall><AllServices><giveMeWallToDisplay> END Failed to synthesize a wall. Return null.")
        return null
    }
}

/*
 * Runs a multi-step wall set-up wizard. A stack of WallWizardScreen values records the path taken:
 * next asks the wallWizardScreenAfter helpers which screen follows the current one, and previous
 * pops back. The screens write their choices into the public fields, which init prefills from
 * AllServices.readWallDetails when it receives a wall UUID. createWall checks that each required
 * field is set, builds a WallDetails and runs BuildWall on a background thread. It reports
 * createdWall and COMPLETE on success, or per-field errors on validation failure. init must run
 * first, because until then the pager has no current screen and buildWall is unset.
 */
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.galvira.auroraboard.bizop.BuildWall
import com.galvira.auroraboard.failure.NameValidationIssue
import com.galvira.auroraboard.failure.SerialNumberValidationIssue
import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.model.WallDetails
import com.galvira.auroraboard.service.AllServices

class StdWallWizardViewModel: ViewModel(), WallWizardViewModel {
    private var isInitialized = false
    private lateinit var buildWall: BuildWall
    private lateinit var stringResources: HashMap<String, String>
    /**
     * Passed unchanged to BuildWall.execute; when it is non-null, init also prefills the fields
     * from that wall.
     */
    private var wallUUID: String? = null
    private val state = MutableLiveData<WallWizardState>()
    private var _nextEnabled = MutableLiveData<Boolean>()
    private var _previousEnabled = MutableLiveData<Boolean>()
    private var _pagerCurrent = MutableLiveData<WallWizardScreen>()
    /**
     * Screens in the order they were visited; the last entry always mirrors _pagerCurrent, and
     * after init the list is never empty.
     */
    private var pagerStack: MutableList<WallWizardScreen> = mutableListOf()
    /**
     * Outside init, only setLayoutId and clearLayoutId change these two, so a layout and its
     * product are set and cleared as a pair.
     */
    override var productId: Int? = null; private set
    override var layoutId: Int? = null; private set
    private val nameErrorMessage = MutableLiveData<String>()
    private val serialNumberErrorMessage = MutableLiveData<String>()
    private val unexpectedErrorMessage = MutableLiveData<String>()
    private val createdWall = MutableLiveData<Boolean>()

    private fun pushPagerCurrent(screen: WallWizardScreen) {
        pagerStack.add(screen)
        _pagerCurrent.value = screen

        // Back is offered only once a second screen exists, so the first screen cannot be left
        // backwards.
        _previousEnabled.value = pagerStack.size > 1
    }

    private fun popPagerCurrent(): Boolean {
        // The first screen is never popped; returning false tells the caller nothing happened and
        // keeps pagerStack.last() from running on an empty list.
        if (pagerStack.size > 1) {
            pagerStack.removeAt(pagerStack.size - 1)
            _pagerCurrent.value = pagerStack.last()

            _previousEnabled.value = pagerStack.size > 1

            return true
        }

        return false
    }

    override fun init(
        wallUUID: String?,
        buildWall: BuildWall,
        stringResources: HashMap<String, String>
    ) {
        if (isInitialized) {return}
        isInitialized = true

        this.wallUUID = wallUUID

        // Both buttons start disabled; pushing the first screen below re-evaluates
        // previousEnabled, which stays false for a single entry.
        _previousEnabled.value = false
        _nextEnabled.value = false

        // The helper receives this before buildWall, stringResources and any loaded wall details
        // are set, so it sees every field at its default.
        pushPagerCurrent(wallWizardScreenAfterStart(this))

        this.buildWall = buildWall

        this.stringResources = stringResources

        if (wallUUID != null) {
            // Read synchronously on the calling thread; a null result leaves all fields at their
            // defaults.
            val wall = AllServices.readWallDetails(wallUUID)

            wall?.let {
                // Copies every stored choice, including productId and layoutId, whose setters are
                // private to this class.
                productId = it.productId
                productSizeId = it.productSizeId
                isAdjustable = it.isAdjustable
                angle = it.angle
                layoutId = it.layoutId
                holdSetIds = it.holdSetIds
                name = it.name
                serialNumber = it.serialNumber
            }
        }
    }


    /*  observers  */

    override fun observeState(owner: LifecycleOwner, observer: Observer<WallWizardState>) {
        state.observe(owner, observer)
    }


    /*  navigation  */

    override fun previous(): Boolean {
        return popPagerCurrent()
    }

    override fun next(): Boolean {
        // Each screen except NAME pushes whatever its matching helper picks next and returns true.
        // NAME pushes nothing and returns false, and nextEnabled is not consulted here.
        return when (_pagerCurrent.value) {
            WallWizardScreen.NAME                 -> {false}
            WallWizardScreen.HOLD_SET             -> {pushPagerCurrent(wallWizardScreenAfterHoldSets(this))
                                                      true}
            WallWizardScreen.ANGLE                -> {pushPagerCurrent(wallWizardScreenAfterAngle(this))
                                                      true}
            WallWizardScreen.ADJUSTABLE           -> {pushPagerCurrent(wallWizardScreenAfterAdjustable(this))
                                                      true}
            WallWizardScreen.PRODUCT_SIZE         -> {pushPagerCurrent(wallWizardScreenAfterSize(this))
                                                      true}
            WallWizardScreen.LAYOUT               -> {pushPagerCurrent(wallWizardScreenAfterLayout(this))
                                                      true}
            // Reachable only before init has pushed a screen.
            null                                  -> throw NullPointerException("StdWallWizardViewModel: next: pagerCurrent is null.")
        }
    }

    override fun observePreviousEnabled(owner: LifecycleOwner, observer: Observer<Boolean>) {
        _previousEnabled.observe(owner, observer)
    }

    override val previousEnabled: Boolean get() {
        return _previousEnabled.value == true
    }

    override fun observeNextEnabled(owner: LifecycleOwner, observer: Observer<Boolean>) {
        _nextEnabled.observe(owner, observer)
    }

    /**
     * The setter uses setValue, so it must be called on the main thread.
     */
    override var nextEnabled: Boolean
        get() = _nextEnabled.value == true
        set(nextEnabled) {
            _nextEnabled.value = nextEnabled
        }

    override fun observePagerCurrent(owner: LifecycleOwner, observer: Observer<WallWizardScreen>) {
        _pagerCurrent.observe(owner, observer)
    }

    override val pagerCurrent: WallWizardScreen get() {
        // Throws until init has pushed the first screen, since only push and pop assign
        // _pagerCurrent.
        _pagerCurrent.value?.let {
            return it
        } ?: throw NullPointerException("StdWallWizardViewModel: getPagerCount: NullPointerException: pagerCurrent is null.")
    }


    /*  fields  */

    override var productSizeId: Int? = null

    override var isAdjustable: Boolean? = null

    override var angle: Int? = null

    override fun clearLayoutId() {
        layoutId = null
        productId = null
    }

    override fun setLayoutId(layoutId: Int, productId: Int) {
        this.layoutId = layoutId;
        this.productId = productId;
    }

    /**
     * Empty by default, unlike the other choices, so createWall accepts a wall with no hold sets.
     */
    override var holdSetIds: Set<Int> = setOf()

    override var name: String? = null

    /**
     * The only choice createWall does not require; it may stay null.
     */
    override var serialNumber: String? = null


    /*  observers + clearers  */

    override fun observeNameErrorMessage(owner: LifecycleOwner, observer: Observer<String?>) {
        nameErrorMessage.observe(owner, observer)
    }

    override fun clearNameErrorMessage() {
        nameErrorMessage.value = null
    }

    override fun observeSerialNumberErrorMessage(owner: LifecycleOwner, observer: Observer<String?>) {
        serialNumberErrorMessage.observe(owner, observer)
    }

    override fun clearSerialNumberErrorMessage() {
        serialNumberErrorMessage.value = null
    }

    override fun observeUnexpectedErrorMessage(owner: LifecycleOwner,
                                               observer: Observer<String?>) {
        unexpectedErrorMessage.observe(owner, observer)
    }

    override fun clearUnexpectedErrorMessage() {
        unexpectedErrorMessage.value = null
    }

    /**
     * Called from createWall before saving, so messages from an earlier attempt do not remain.
     */
    private fun clearErrorMessages() {
        clearNameErrorMessage()
        clearSerialNumberErrorMessage()
        clearUnexpectedErrorMessage()
    }


    /*  create wall  */

    override fun observeCreatedWall(owner: LifecycleOwner, observer: Observer<Boolean>) {
        createdWall.observe(owner, observer)
    }

    override fun createWall() {
        // Every check below runs on the calling thread and throws before any state change, so a
        // missing value leaves the wizard as it was, with no error message posted.
        val endUserId: Int

        // A missing session is thrown as a NullPointerException like the missing fields below, not
        // reported through the error LiveData.
        AllServices.readSession()?.let {
            endUserId = it.userId
        } ?: throw NullPointerException("StdWallWizardViewModel: createWall: userId is null.")

        val lId: Int

        layoutId?.let {
            lId = it
        } ?: throw NullPointerException("StdWallWizardViewModel: createWall: layoutId is null.")

        val pId: Int

        productId?.let {
            pId = it
        } ?: throw NullPointerException("StdWallWizardViewModel: createWall: productId is null.")

        val pszId: Int

        productSizeId?.let {
            pszId = it
        } ?: throw NullPointerException("StdWallWizardViewModel: createWall: productSizeId is null.")

        val isAdj: Boolean

        isAdjustable?.let {
            isAdj = it
        } ?: throw NullPointerException("StdWallWizardViewModel: createWall: isAdjustable is null.")

        val deg: Int

        angle?.let {
            deg = it
        } ?: throw NullPointerException("StdWallWizardViewModel: createWall: angle is null.")

        val nam: String

        name?.let {
            nam = it
        } ?: throw NullPointerException("StdWallWizardViewModel: createWall: name is null.")

        // Arguments are positional, so their order must match the WallDetails constructor; readHSM
        // is also computed here, on the calling thread, from the same holdSetIds.
        val wallDetails = WallDetails(
            endUserId,
            nam,
            pId,
            isAdj,
            deg,
            lId,
            pszId,
            AllServices.readHSM(holdSetIds),
            serialNumber,
            holdSetIds
        )

        clearErrorMessages()

        // setValue again requires the main thread; observers see SAVING until the worker posts
        // NORMAL or COMPLETE.
        state.value = WallWizardState.SAVING

        // Copied into a local so the worker uses the UUID as it was when createWall was called.
        val uuid = wallUUID;

        val thread = Thread(object : Runnable {
            override fun run() {

                try {
                    buildWall.execute(uuid, wallDetails)
                    // Success posts true to createdWall as well as COMPLETE to the state; nothing
                    // here ever posts false.
                    createdWall.postValue(true)
                    state.postValue(WallWizardState.COMPLETE)
                } catch (ve: ValidationException) {
                    state.postValue(WallWizardState.NORMAL)

                    val nameMessages = mutableSetOf<String>()
                    val serialNumberMessages = mutableSetOf<String>()
                    val otherMessages = mutableSetOf<String>()

                    for (issue in ve.validationIssues) {
                        // Messages are translated through stringResources when a key matches, then
                        // grouped by issue type; texts in a group are de-duplicated and joined by
                        // spaces.
                        var message = issue.message

                        val resource = stringResources.get(message)
                        if (resource != null) {message = resource}

                        // Only name and serial-number issues have their own fields; issues of
                        // every other type land in the unexpected-error text.
                        if (issue.isa(NameValidationIssue::class)) {
                            nameMessages.add(message)
                        } else if (issue.isa(SerialNumberValidationIssue::class)) {
                            serialNumberMessages.add(message)
                        } else {
                            otherMessages.add(message)
                        }
                    }

                    // A group with no messages posts null, clearing that field's earlier error.
                    // Example: two name issues that both translate to "Required." collapse to the
                    // single text "Required.".
                    nameErrorMessage.postValue(
                        if (nameMessages.size > 0)
                            nameMessages.joinToString(separator = " ")
                        else null)
                    serialNumberErrorMessage.postValue(
                        if (serialNumberMessages.size > 0)
                            serialNumberMessages.joinToString(separator = " ")
                        else null)
                    unexpectedErrorMessage.postValue(
                        if (otherMessages.size > 0)
                            otherMessages.joinToString(separator = " ")
                        else null)
                } catch (e: Exception) {
                    // Catches failures other than ValidationException raised anywhere in the try
                    // block, and shows the raw exception text untranslated.
                    state.postValue(WallWizardState.NORMAL)
                    unexpectedErrorMessage.postValue("Unexpected Exception: $e");
                }

            }
        })

        // createWall returns immediately; the outcome is known only through the LiveData fields.
        thread.start()
    }
}

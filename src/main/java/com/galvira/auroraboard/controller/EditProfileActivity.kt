/*
 * Shows an editable form for a profile passed in the launching intent, and writes every change
 * into an EditProfileViewModel that holds the draft, the save state and the server validation
 * errors. onCreate binds each input, fills it from the model, and then attaches a watcher that
 * copies the trimmed text back on each edit. Save, cancel and avatar choices all go through the
 * model. Each change of the model's state calls update(), which toggles the spinner, rebuilds the
 * menu, redraws the avatar and error labels, finishes on SAVED and shows an alert on FAILED. The
 * avatar flow goes from a popup menu to a camera or picker activity, then through onActivityResult
 * into avatarAction.
 */
package com.galvira.auroraboard.controller

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.AvatarClear
import com.galvira.auroraboard.model.AvatarDoNotChange
import com.galvira.auroraboard.model.AvatarUpload
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.model.ServerValidationError
import com.galvira.auroraboard.view.AvatarView

/**
 * Key under which startIntent stores the Profile and profile() reads it back. Both sides must use
 * this same string, or profile() throws.
 */
internal const val EXTRA_PROFILE = "com.galvira.tensionboard2.profile"
/**
 * Item ids for the avatar popup menu, matched in onAvatarMenuItemClicked. They only need to be
 * distinct from each other within that menu.
 */
internal const val MENU_CLEAR_AVATAR = 6
internal const val MENU_TAKE_AVATAR = 7
internal const val MENU_CHOOSE_AVATAR = 8
/**
 * Request codes passed to startActivityForResult, so that onActivityResult can tell a camera
 * result from a gallery result. Any other code is handed to super.
 */
internal const val REQUEST_TAKE_AVATAR = 12
internal const val REQUEST_CHOOSE_AVATAR = 13

/**
 * Implements the checked-change listener itself so the switch can register `this`.
 * onCheckedChanged then filters by which button fired.
 */
class EditProfileActivity : AppCompatActivity(), CompoundButton.OnCheckedChangeListener {
    /**
     * Built on first access, which happens in onCreate when the name field is seeded, so the
     * intent is already available. ViewModelProvider keeps one model per activity across
     * configuration changes. The factory's profile therefore only matters the first time, and a
     * rotation keeps the draft rather than reloading it from the intent.
     */
    private val viewModel: EditProfileViewModel by lazy {
        val profile = profile(intent)
        val factory = EditProfileViewModel.Factory(profile)
        ViewModelProvider(this, factory).get(EditProfileViewModel::class.java)
    }

    /**
     * Progress indicator, visible only while the state is SAVING.
     */
    private lateinit var spinner:               View
    private lateinit var avatarView:            AvatarView
    /**
     * Opens the avatar popup menu. avatarError below lists the avatar's validation errors.
     */
    private lateinit var avatarButton:          Button
    private lateinit var avatarError:           TextView
    /**
     * Each input is paired with an Error label that update() fills from the matching
     * validationErrors entry.
     */
    private lateinit var nameInput:             EditText
    private lateinit var nameError:             TextView
    private lateinit var emailAddressInput:     EditText
    private lateinit var emailAddressError:     TextView
    private lateinit var instagramUsernameInput:EditText
    private lateinit var instagramUsernameError: TextView
    /**
     * Checked means private, the inverse of viewModel.isPublic.
     */
    private lateinit var isPrivateSwitch:       SwitchCompat
    private lateinit var gymAddress1Input:      EditText
    private lateinit var gymAddress1Error:      TextView
    private lateinit var gymAddress2Input:      EditText
    private lateinit var gymAddress2Error:      TextView
    private lateinit var gymCityInput:          EditText
    private lateinit var gymCityError:          TextView
    private lateinit var gymProvinceInput:      EditText
    private lateinit var gymProvinceError:      TextView
    private lateinit var gymCountryInput:       EditText
    private lateinit var gymCountryError:       TextView
    private lateinit var gymPostalCodeInput:    EditText
    private lateinit var gymPostalCodeError:    TextView
    private lateinit var gymPhoneNumberInput:   EditText
    private lateinit var gymPhoneNumberError:   TextView
    private lateinit var gymEmailAddressInput:  EditText
    private lateinit var gymEmailAddressError:  TextView
    private lateinit var gymHomepageURLInput:   EditText
    private lateinit var gymHomepageURLError:   TextView
    private lateinit var gymLatitudeInput:      EditText
    private lateinit var gymLatitudeError:      TextView
    private lateinit var gymLongitudeInput:     EditText
    private lateinit var gymLongitudeError:     TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.edit_profile)

        // A confirmed single tap anywhere on the root hides the keyboard and pulls focus off the
        // text field. Returning false leaves the tap unconsumed.
        val detector = GestureDetector(this,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    clearFocusedTextEdit()
                    return false
                }
            }
        )
        // The listener only feeds events to the detector and returns false, so touches still reach
        // the views underneath. The detector merely observes them.
        findViewById<View>(R.id.root).setOnTouchListener(
            object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    detector.onTouchEvent(event)
                    return false
                }
            }
        )

        val toolBar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolBar)
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected and is treated as
        // cancel.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        spinner = findViewById(R.id.spinner)

        avatarView = findViewById(R.id.avatar_view)

        avatarButton = findViewById(R.id.avatar_button)
        avatarButton.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    onChangeAvatarButtonClicked()
                }
            }
        )
        avatarError = findViewById(R.id.avatar_error)

        nameInput = findViewById(R.id.name_input)
        // The field is seeded before the watcher is attached, so this setText does not write back
        // into the model. Every later edit is stored trimmed, e.g. typing " abc " sets name to
        // "abc" while the field still shows the spaces. The remaining fields below follow the same
        // seed-then-watch order.
        nameInput.setText(viewModel.name)
        nameInput.addTextChangedListener(
            object: TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    viewModel.name = nameInput.text.toString().trim()
                }

                override fun beforeTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }

                override fun onTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }
            }
        )
        nameError = findViewById(R.id.name_error)

        emailAddressInput = findViewById(R.id.email_address_input)
        emailAddressInput.setText(viewModel.emailAddress)
        emailAddressInput.addTextChangedListener(
            object: TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    viewModel.emailAddress = emailAddressInput.text.toString().trim()
                }

                override fun beforeTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }

                override fun onTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }
            }
        )
        emailAddressError = findViewById(R.id.email_address_error)

        instagramUsernameInput = findViewById(R.id.instagram_username_input)
        instagramUsernameInput.setText(viewModel.instagramUsername)
        instagramUsernameInput.addTextChangedListener(
            object: TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    viewModel.instagramUsername = instagramUsernameInput.text.toString().trim()
                }

                override fun beforeTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }

                override fun onTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }
            }
        )
        instagramUsernameError = findViewById(R.id.instagram_username_error)

        isPrivateSwitch = findViewById(R.id.is_private)
        // Set before the listener is registered, so showing the initial value does not run
        // onCheckedChanged. That handler would otherwise clear focus and write isPublic back.
        isPrivateSwitch.isChecked = viewModel.isPublic.not()
        isPrivateSwitch.setOnCheckedChangeListener(this)

        gymAddress1Input = findViewById(R.id.gym_address1_input)
        gymAddress1Input.setText(viewModel.gymAddress1)
        gymAddress1Input.addTextChangedListener(
            object: TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    viewModel.gymAddress1 = gymAddress1Input.text.toString().trim()
                }

                override fun beforeTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }

                override fun onTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }
            }
        )
        gymAddress1Error = findViewById(R.id.gym_address1_error)

        gymAddress2Input = findViewById(R.id.gym_address2_input)
        gymAddress2Input.setText(viewModel.gymAddress2)
        gymAddress2Input.addTextChangedListener(
            object: TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    viewModel.gymAddress2 = gymAddress2Input.text.toString().trim()
                }

                override fun beforeTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }

                override fun onTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }
            }
        )
        gymAddress2Error = findViewById(R.id.gym_address2_error)

        gymCityInput = findViewById(R.id.gym_city_input)
        gymCityInput.setText(viewModel.gymCity)
        gymCityInput.addTextChangedListener(
            object: TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    viewModel.gymCity = gymCityInput.text.toString().trim()
                }

                override fun beforeTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }

                override fun onTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }
            }
        )
        gymCityError = findViewById(R.id.gym_city_error)

        gymProvinceInput = findViewById(R.id.gym_province_input)
        gymProvinceInput.setText(viewModel.gymProvince)
        gymProvinceInput.addTextChangedListener(
            object: TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    viewModel.gymProvince = gymProvinceInput.text.toString().trim()
                }

                override fun beforeTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }

                override fun onTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }
            }
        )
        gymProvinceError = findViewById(R.id.gym_province_error)

        gymCountryInput = findViewById(R.id.gym_country_input)
        gymCountryInput.setText(viewModel.gymCountry)
        gymCountryInput.addTextChangedListener(
            object: TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    viewModel.gymCountry = gymCountryInput.text.toString().trim()
                }

                override fun beforeTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }

                override fun onTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }
            }
        )
        gymCountryError = findViewById(R.id.gym_country_error)

        gymPostalCodeInput = findViewById(R.id.gym_postal_code_input)
        gymPostalCodeInput.setText(viewModel.gymPostalCode)
        gymPostalCodeInput.addTextChangedListener(
            object: TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    viewModel.gymPostalCode = gymPostalCodeInput.text.toString().trim()
                }

                override fun beforeTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }

                override fun onTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }
            }
        )
        gymPostalCodeError = findViewById(R.id.gym_postal_code_error)

        gymPhoneNumberInput = findViewById(R.id.gym_phone_number_input)
        gymPhoneNumberInput.setText(viewModel.gymPhoneNumber)
        gymPhoneNumberInput.addTextChangedListener(
            object: TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    viewModel.gymPhoneNumber = gymPhoneNumberInput.text.toString().trim()
                }

                override fun beforeTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }

                override fun onTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }
            }
        )
        gymPhoneNumberError = findViewById(R.id.gym_phone_number_error)

        gymEmailAddressInput = findViewById(R.id.gym_email_address_input)
        gymEmailAddressInput.setText(viewModel.gymEmailAddress)
        gymEmailAddressInput.addTextChangedListener(
            object: TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    viewModel.gymEmailAddress = gymEmailAddressInput.text.toString().trim()
                }

                override fun beforeTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }

                override fun onTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }
            }
        )
        gymEmailAddressError = findViewById(R.id.gym_email_address_error)

        gymHomepageURLInput = findViewById(R.id.gym_homepage_url_input)
        gymHomepageURLInput.setText(viewModel.gymHomepageURL)
        gymHomepageURLInput.addTextChangedListener(
            object: TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    viewModel.gymHomepageURL = gymHomepageURLInput.text.toString().trim()
                }

                override fun beforeTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }

                override fun onTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }
            }
        )
        gymHomepageURLError = findViewById(R.id.gym_homepage_url_error)

        gymLatitudeInput = findViewById(R.id.gym_latitude_input)
        gymLatitudeInput.setText(viewModel.gymLatitude)
        gymLatitudeInput.addTextChangedListener(
            object: TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    viewModel.gymLatitude = gymLatitudeInput.text.toString().trim()
                }

                override fun beforeTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }

                override fun onTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }
            }
        )
        gymLatitudeError = findViewById(R.id.gym_latitude_error)

        gymLongitudeInput = findViewById(R.id.gym_longitude_input)
        gymLongitudeInput.setText(viewModel.gymLongitude)
        gymLongitudeInput.addTextChangedListener(
            object: TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    viewModel.gymLongitude = gymLongitudeInput.text.toString().trim()
                }

                override fun beforeTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }

                override fun onTextChanged(p0:CharSequence?, p1:Int, p2:Int, p3:Int) {
                }
            }
        )
        gymLongitudeError = findViewById(R.id.gym_longitude_error)

        // The gym section is only shown for gym profiles. Its fields are still bound and seeded
        // either way, so their errors are always filled in by update().
        findViewById<View>(R.id.gym_info).visibility = if (viewModel.isGym) View.VISIBLE else View.GONE

        // Draws the initial state before the observer exists. LiveData also delivers its current
        // value once the activity starts, so update() can run twice with the same state and must
        // tolerate repeats.
        update()

        viewModel.state.observe(this,
            object :  Observer<EditProfileViewModel.State> {
                override fun onChanged(state: EditProfileViewModel.State) {
                    // Any state change redraws the whole screen rather than a single part.
                    update()
                }
            }
        )
    }

    companion object {
        /**
         * Builds an explicit intent by package name and class name, carrying the profile as a
         * Serializable extra under EXTRA_PROFILE. The caller still has to start it.
         */
        fun startIntent(profile: Profile): Intent {
            val intent = Intent()
            intent.setClassName("com.galvira.tensionboard2", EditProfileActivity::class.java.canonicalName.toString())
            val trackBundle = Bundle()
            trackBundle.putSerializable(EXTRA_PROFILE, profile)
            intent.putExtras(trackBundle)
            return intent
        }

        /**
         * Returns the profile from the extras, and throws when it is missing or not a Profile.
         * Because only the lazy viewModel calls this, such a failure surfaces at the first model
         * access in onCreate.
         */
        private fun profile(intent: Intent): Profile {
            val profileSerializable = intent.getSerializableExtra(EXTRA_PROFILE) as? Profile
            if (profileSerializable != null) {
                return profileSerializable
            }
            throw NullPointerException("<EditProfileActivity> No tprofileitle resource in intent extras.")
        }
    }

    /**
     * Hides the soft keyboard using the stack view's window token, then requests focus on that
     * view so the focused EditText loses it. This runs before save, cancel and switch toggles, and
     * on background taps.
     */
    private fun clearFocusedTextEdit() {
        val edit = findViewById<View>(R.id.stack)
        (edit.context.getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(edit.windowToken, 0)
        edit.requestFocus()
    }

    /**
     * The Save item is left out while SAVING so it cannot be pressed twice. update() calls
     * invalidateOptionsMenu on every state change, which rebuilds the menu and brings the item
     * back once saving ends.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        if (viewModel.state.value != EditProfileViewModel.State.SAVING) {
            val saveButton = menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.Save)
            saveButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        return true
    }

    /**
     * Save and the up arrow are handled here. Anything else goes to the superclass.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            MENU_SAVE -> {
                onSaveClicked()
                return true
            }
            android.R.id.home -> {
                onCancelClicked()
                return true
            }
        }
        return super.onOptionsItemSelected(menuItem)
    }

    private fun onCancelClicked() {
        clearFocusedTextEdit()
        confirmCancel()
    }

    /**
     * With unsaved changes, a dialog offers to keep editing, which only dismisses it, or to
     * discard, which finishes. Without changes, the activity finishes at once.
     */
    private fun confirmCancel() {
        if (viewModel.isDirty()) {
            val dialog: androidx.appcompat.app.AlertDialog = androidx.appcompat.app.AlertDialog.Builder(this).create()
            dialog.setTitle(getString(R.string.confirm))
            dialog.setMessage(getString(R.string.confirm_lose_changes))
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.keep_editing), {
                    _: DialogInterface?, _: Int ->
                }
            )
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.discard_changes), {
                    _: DialogInterface?, _: Int ->
                    onCancelConfirmed()
                }
            )
            dialog.show()
        } else {
            onCancelConfirmed()
        }
    }

    private fun onCancelConfirmed() {
        finish()
    }

    /**
     * A dirty draft starts viewModel.save(), and the result arrives through the state observer:
     * SAVED makes update() finish, and FAILED shows the alert. A clean draft just closes.
     */
    private fun onSaveClicked() {
        clearFocusedTextEdit()
        if (viewModel.isDirty()) {
            viewModel.save()
        } else {
            finish()
        }
    }

    /**
     * Builds a fresh popup, anchored to the avatar button, on each click with three choices. A
     * selection is routed to onAvatarMenuItemClicked.
     */
    fun onChangeAvatarButtonClicked() {
        Log.d("<AuroraBoard>", "<EditProfileActivity><onChangeAvatarButtonClicked> BEGIN")
        val popupMenu = PopupMenu(avatarButton.context, avatarButton)
        val menu = popupMenu.menu
        menu.add(Menu.NONE, MENU_CLEAR_AVATAR, Menu.NONE, R.string.Clear_Avatar)
        menu.add(Menu.NONE, MENU_TAKE_AVATAR, Menu.NONE, R.string.Take_Avatar)
        menu.add(Menu.NONE, MENU_CHOOSE_AVATAR, Menu.NONE, R.string.Choose_Avatar)
        popupMenu.setOnMenuItemClickListener(
            object : PopupMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                    return onAvatarMenuItemClicked(menuItem)
                }
            }
        )
        popupMenu.show()
        Log.d("<AuroraBoard>", "<EditProfileActivity><onChangeAvatarButtonClicked> END")
    }

    /**
     * Returns true for the three avatar items and false for anything else, so an unknown item is
     * reported as unhandled.
     */
    private fun onAvatarMenuItemClicked(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_CLEAR_AVATAR -> {
                onClearAvatarButtonClicked()
                return true
            }
            MENU_TAKE_AVATAR -> {
                onTakeAvatarButtonClicked()
                return true
            }
            MENU_CHOOSE_AVATAR -> {
                onChooseAvatarButtonClicked()
                return true
            }
        }
        return false
    }

    /**
     * Only records the choice in the model and shows an empty avatar. The stored avatar stays as
     * it is until the draft is saved.
     */
    private fun onClearAvatarButtonClicked() {
        viewModel.avatarAction = AvatarClear()
        updateAvatar()
    }

    /**
     * Without EXTRA_OUTPUT, the camera app returns a small thumbnail Bitmap in the "data" extra,
     * which onActivityResult reads. When no app can handle the intent, the exception is swallowed
     * and the avatar is left unchanged.
     */
    private fun onTakeAvatarButtonClicked() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        try {
            startActivityForResult(takePictureIntent, REQUEST_TAKE_AVATAR);
        } catch (e: ActivityNotFoundException) {
            // No camera app available; nothing happens.
        }
    }

    /**
     * Asks any app for content of an image type through a chooser. The picked item comes back as a
     * content Uri in the result's data.
     */
    private fun onChooseAvatarButtonClicked() {
        val intent = Intent()
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Photo"), REQUEST_CHOOSE_AVATAR);
    }

    /**
     * Each branch exits early on cancel, missing data or an undecodable image, logging why and
     * leaving avatarAction untouched. Only a usable Bitmap becomes an AvatarUpload and is shown at
     * once.
     */
    override fun onActivityResult(requestCode:Int, resultCode:Int, data:Intent?) {
        Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> BEGIN")
        if (requestCode == REQUEST_TAKE_AVATAR) {
            Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> REQUEST_TAKE_AVATAR")
            if (resultCode != RESULT_OK) {
                Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> END Result code not ok. Bailing out.")
                return
            }
            if (data == null) {
                Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> END Data is null. Bailing out.")
                return
            }
            val extras = data.extras
            if (extras == null) {
                Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> END Extras is null. Bailing out.")
                return
            }
            // The thumbnail the camera app placed in the result extras.
            val extra = extras.get("data")
            if (extra == null) {
                Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> END Extra data is null. Bailing out.")
                return
            }
            val bitmap = extra as? Bitmap
            if (bitmap == null) {
                Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> END Extra data is not bitmap. Bailing out.")
                return
            }
            viewModel.avatarAction = AvatarUpload(bitmap)
            updateAvatar()
            Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> END")
        } else if (requestCode == REQUEST_CHOOSE_AVATAR) {
            Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> REQUEST_CHOOSE_AVATAR")
            if (resultCode != RESULT_OK) {
                Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> END Result code not ok. Bailing out.")
                return
            }
            if (data == null) {
                Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> END Data is null. Bailing out.")
                return
            }
            val uri = data.data as? Uri
            if (uri == null) {
                Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> END Uri null. Bailing out.")
                return
            }
            // Reads and decodes the chosen image, giving null when the stream cannot be opened or
            // the content is not an image.
            val bitmap = loadBitmap(this, uri)
            if (bitmap == null) {
                Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> END Bitmap is null. Bailing out.")
                return
            }
            viewModel.avatarAction = AvatarUpload(bitmap)
            updateAvatar()
            Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> END")
        } else {
            Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> END Will call super.")
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only the private switch is acted on. Checked (private) stores isPublic = false, and
     * unchecked stores true.
     */
    override fun onCheckedChanged(compoundButton:CompoundButton?, isChecked: Boolean) {
        clearFocusedTextEdit()
        if (compoundButton == isPrivateSwitch) {
            viewModel.isPublic = isChecked.not()
        }
    }

    /**
     * Shows the avatar as it will be after saving. With no change it loads the reference profile's
     * avatar, a clear shows nothing, and an upload shows its resizedImage. The avatar's errors are
     * then shown or hidden the same way displayValidationErrors does for the text fields.
     */
    private fun updateAvatar() {
        when (val action = viewModel.avatarAction) {
            is AvatarDoNotChange -> {
                avatarView.load(viewModel.reference.avatar)
            }
            is AvatarClear -> {
                avatarView.load(null)
            }
            is AvatarUpload -> {
                avatarView.display(action.resizedImage)
            }
        }
        val avatarErrors = viewModel.validationErrors.avatar
        if (avatarErrors.size > 0) {
            avatarError.setText(
                translateServerValidationErrors(avatarErrors).joinToString(
                    ", "
                )
            )
            avatarError.setVisibility(View.VISIBLE)
        } else {
            avatarError.setVisibility(View.GONE)
            avatarError.setText("")
        }
    }

    /**
     * Finishing on SAVED returns before any view is touched. Otherwise the spinner follows SAVING,
     * the menu is rebuilt, and every field's error label is redrawn from the current
     * validationErrors, hiding labels whose lists are empty.
     */
    private fun update() {
        if (viewModel.state.value == EditProfileViewModel.State.SAVED) {
            finish()
            return
        }

        if (viewModel.state.value == EditProfileViewModel.State.SAVING) {
            spinner.visibility = View.VISIBLE
        } else {
            spinner.visibility = View.GONE
        }
        invalidateOptionsMenu()

        updateAvatar()

        displayValidationErrors(viewModel.validationErrors.name, nameError)
        displayValidationErrors(viewModel.validationErrors.emailAddress, emailAddressError)
        displayValidationErrors(viewModel.validationErrors.instagramUsername, instagramUsernameError)
        displayValidationErrors(viewModel.validationErrors.gym.address1, gymAddress1Error)
        displayValidationErrors(viewModel.validationErrors.gym.address2, gymAddress2Error)
        displayValidationErrors(viewModel.validationErrors.gym.city, gymCityError)
        displayValidationErrors(viewModel.validationErrors.gym.province, gymProvinceError)
        displayValidationErrors(viewModel.validationErrors.gym.country, gymCountryError)
        displayValidationErrors(viewModel.validationErrors.gym.postalCode, gymPostalCodeError)
        displayValidationErrors(viewModel.validationErrors.gym.phoneNumber, gymPhoneNumberError)
        displayValidationErrors(viewModel.validationErrors.gym.emailAddress, gymEmailAddressError)
        displayValidationErrors(viewModel.validationErrors.gym.homepageURL, gymHomepageURLError)
        displayValidationErrors(viewModel.validationErrors.gym.latitude, gymLatitudeError)
        displayValidationErrors(viewModel.validationErrors.gym.longitude, gymLongitudeError)

        // Generic failure alert.
        if (viewModel.state.value == EditProfileViewModel.State.FAILED) {
            // clearFailed() is called once the dialog is shown. Without it, any later update()
            // that still saw FAILED would open another alert.
            val dialog: androidx.appcompat.app.AlertDialog = AlertDialog.Builder(this).create()
            dialog.setTitle("Alert")
            dialog.setMessage("Could not save data.")
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", {
                    _: DialogInterface?, _: Int ->
                }
            )
            dialog.show()
            viewModel.clearFailed()
        }
    }
}

/**
 * The text shown for each server validation error of a field.
 */
internal fun translateServerValidationErrors(errors: List<ServerValidationError>): List<String> {
    // Maps each error to a fixed English label, keeping order and duplicates: [REQUIRED, TOO_LONG]
    // gives ["Required", "Too long"]. The when is used as an expression with no else, so a new
    // ServerValidationError value needs a branch here before the code compiles.
    return errors.map {
        when (it) {
            ServerValidationError.TOO_LONG -> "Too long"
            ServerValidationError.REQUIRED -> "Required"
            ServerValidationError.OUT_OF_RANGE -> "Out of range"
            ServerValidationError.TOO_LARGE -> "Too large"
            ServerValidationError.INVALID -> "Invalid"
            ServerValidationError.UNKNOWN -> "Unknown error"
        }
    }
}

/**
 * Shows a field's errors joined with ", " under it; with none, the label is hidden and emptied.
 */
internal fun displayValidationErrors(errors: List<ServerValidationError>, textView: TextView) {
    // Example: [REQUIRED, TOO_LONG] shows "Required, Too long". An empty list hides the label and
    // clears its text, so a later error list starts from a blank label.
    if (errors.isNotEmpty()) {
        textView.text = translateServerValidationErrors(errors).joinToString(", ")
        textView.visibility = View.VISIBLE
    } else {
        textView.visibility = View.GONE
        textView.text = ""
    }
}

/**
 * Decodes the picked image, or returns null when it cannot be read.
 */
internal fun loadBitmap(context: android.content.Context, uri: Uri): Bitmap? {
    // use closes the stream even when decoding throws. A null stream from openInputStream, or
    // content that decodeStream cannot parse, yields null. Only IOException, which covers a
    // missing file, and SecurityException are caught; any other exception reaches the caller.
    return try {
        context.contentResolver.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it) }
    } catch (e: java.io.IOException) {
        null
    } catch (e: SecurityException) {
        null
    }
}

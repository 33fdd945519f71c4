/*
 * Holds an editable copy of a profile for an edit screen and sends the edits to the save service.
 * Each editable field starts from the given profile, or from a file-level default when the profile
 * has none, and isDirty compares the fields against the unchanged reference using those same
 * defaults. save bundles the fields into ProfileDetails, adding gym details only when the profile
 * had a gym, and calls AllServices.saveProfile on a new thread with this object as the callbacks.
 * The three callbacks post to the main looper to publish SAVED, INVALID or FAILED through state,
 * and the invalid case also stores the returned validation errors. clearFailed puts state back to
 * INITIAL.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.AvatarAction
import com.galvira.auroraboard.model.AvatarDoNotChange
import com.galvira.auroraboard.model.GymDetails
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.model.ProfileDetails
import com.galvira.auroraboard.model.ProfileValidationErrors
import com.galvira.auroraboard.remote.SaveProfileCallbacks
import com.galvira.auroraboard.service.AllServices

// What an edit field starts from when the profile holds no value for it.
private const val nameDefault = ""
private const val emailAddressDefault = ""
private const val instagramUsernameDefault = ""
private const val isPublicDefault = true
private const val gymAddress1Default = ""
private const val gymAddress2Default = ""
private const val gymCityDefault = ""
private const val gymProvinceDefault = ""
private const val gymCountryDefault = ""
private const val gymPostalCodeDefault = ""
private const val gymPhoneNumberDefault = ""
private const val gymEmailAddressDefault = ""
private const val gymHomepageURLDefault = ""
private const val gymLatitudeDefault = ""
private const val gymLongitudeDefault = ""

internal class EditProfileViewModel(profile: Profile) : ViewModel(), SaveProfileCallbacks {

	/**
	 * Save progress: INITIAL until a save starts, SAVING while the service call runs, then SAVED,
	 * INVALID or FAILED as set by the callbacks; clearFailed returns to INITIAL.
	 */
	internal enum class State {
		INITIAL,
		SAVING,
		SAVED,
		INVALID,
		FAILED,
	}

	/**
	 * A LiveData which describes the current save state.
	 */
	private val _state = MutableLiveData(State.INITIAL)
	val state: LiveData<EditProfileViewModel.State> = _state

	/**
	 * Profile as it was when editing began. Set upon view model creation.
	 */
	val reference: Profile = profile

	/**
	 * Fixed at creation: true only if the starting profile had gym data, and it alone decides
	 * whether save sends gym details.
	 */
	val isGym: Boolean = profile.gym != null

	private var _avatarAction: AvatarAction = AvatarDoNotChange()

	/**
	 * The errors are rebuilt rather than edited, so every other error list is carried over
	 * unchanged; setting AvatarDoNotChange again also clears the avatar errors.
	 */
	var avatarAction: AvatarAction
		get() {
			return _avatarAction
		}
		set(avatarAction) {
			_avatarAction = avatarAction
			// Changing the avatar clears any avatar validation errors.
			validationErrors = ProfileValidationErrors(
				name = validationErrors.name,
				emailAddress = validationErrors.emailAddress,
				avatar = emptyList(),
				instagramUsername = validationErrors.instagramUsername,
				gym = validationErrors.gym
			)
		}

	// Profile data [only] that the user can change
	var name: String = profile.name ?: nameDefault

	var emailAddress: String = profile.emailAddress ?: emailAddressDefault

	var instagramUsername: String = profile.instagramUsername ?: instagramUsernameDefault

	var isPublic: Boolean = profile.isPublic ?: isPublicDefault

	// Gym data [only] that a GYM user can change...if isGym == false, no gym data is sent when saved
	var gymAddress1 = profile.gym?.address1 ?: gymAddress1Default

	var gymAddress2 = profile.gym?.address2 ?: gymAddress2Default

	var gymCity: String = profile.gym?.city ?: gymCityDefault

	var gymProvince: String = profile.gym?.province ?: gymProvinceDefault

	var gymCountry: String = profile.gym?.country ?: gymCountryDefault

	var gymPostalCode: String = profile.gym?.postalCode ?: gymPostalCodeDefault

	var gymPhoneNumber: String = profile.gym?.phoneNumber ?: gymPhoneNumberDefault

	var gymEmailAddress: String = profile.gym?.emailAddress ?: gymEmailAddressDefault

	var gymHomepageURL = profile.gym?.homepageURL ?: gymHomepageURLDefault

	/**
	 * Coordinates are edited as text, starting from the gym's string forms, and go to GymDetails
	 * as strings on save.
	 */
	var gymLatitude: String = profile.gym?.latitudeAsString ?: gymLatitudeDefault

	var gymLongitude: String = profile.gym?.longitudeAsString ?: gymLongitudeDefault

	// These properties are: private(set) var-------------------------------------------------------
	var validationErrors: ProfileValidationErrors = ProfileValidationErrors()
		private set

	/**
	 * Reports unsaved edits: false once a save has succeeded, true for any avatar action other
	 * than AvatarDoNotChange, otherwise true if any field differs from the reference. Each
	 * reference value gets the same default used at creation, so a null name in the profile and an
	 * untouched empty name field compare as "" against "" and do not count as a change.
	 */
	fun isDirty(): Boolean {
		if (_state.value == State.SAVED) return false
		if (avatarAction !is AvatarDoNotChange) return true

		val gym = reference.gym

		return (
			// non-gym data
			(reference.name ?: nameDefault) != name ||
				(reference.emailAddress ?: emailAddressDefault) != emailAddress ||
				(reference.instagramUsername ?: instagramUsernameDefault) != instagramUsername ||
				(reference.isPublic ?: isPublicDefault) != isPublic
			) || (
			// gym data
			(gym?.address1 ?: gymAddress1Default) != gymAddress1 ||
				(gym?.address2 ?: gymAddress2Default) != gymAddress2 ||
				(gym?.city ?: gymCityDefault) != gymCity ||
				(gym?.province ?: gymProvinceDefault) != gymProvince ||
				(gym?.country ?: gymCountryDefault) != gymCountry ||
				(gym?.postalCode ?: gymPostalCodeDefault) != gymPostalCode ||
				(gym?.phoneNumber ?: gymPhoneNumberDefault) != gymPhoneNumber ||
				(gym?.emailAddress ?: gymEmailAddressDefault) != gymEmailAddress ||
				(gym?.homepageURL ?: gymHomepageURLDefault) != gymHomepageURL ||
				(gym?.latitudeAsString ?: gymLatitudeDefault) != gymLatitude ||
				(gym?.longitudeAsString ?: gymLongitudeDefault) != gymLongitude
			)
	}

	fun save() {
		Log.d("<AuroraBoard>", "<ProfileViewModel><save> BEGIN")
		// A save already in flight makes this a no-op, so repeated taps start only one service
		// thread.
		if (_state.value == State.SAVING) return

		// Errors from an earlier attempt are cleared first; new ones arrive only through
		// onSaveProfileValidationErrors.
		validationErrors = ProfileValidationErrors()
		// Set directly, so save must be called on the main thread, as LiveData.setValue requires.
		_state.value = State.SAVING

		val gym = if (isGym) {
			GymDetails(
				userID = reference.id,
				address1 = gymAddress1,
				address2 = gymAddress2,
				city = gymCity,
				province = gymProvince,
				country = gymCountry,
				postalCode = gymPostalCode,
				phoneNumber = gymPhoneNumber,
				emailAddress = gymEmailAddress,
				homepageURL = gymHomepageURL,
				latitude = gymLatitude,
				longitude = gymLongitude,
			)
		} else null

		val details = ProfileDetails(
			id = reference.id,
			avatarAction = avatarAction,
			name = name,
			emailAddress = emailAddress,
			instagramUsername = instagramUsername,
			isPublic = isPublic,
			gymDetails = gym
		)
		// The service call runs off the main thread; its result comes back only through the three
		// callbacks below.
		Thread {
			AllServices.saveProfile(details, callbacks = this)
		}.start()

		Log.d("<AuroraBoard>", "<ProfileViewModel><save> END")
	}

	override fun onSaveProfileSuccess() {
		Log.d("<AuroraBoard>", "<ProfileViewModel><onSaveProfileSuccess> BEGIN")
		// Callbacks may arrive on the worker thread, so the state change is posted to the main
		// looper before touching LiveData.
		Handler(Looper.getMainLooper()).post {
			_state.value = State.SAVED
		}
	}

	override fun onSaveProfileValidationErrors(errors: ProfileValidationErrors) {
		Log.d("<AuroraBoard>", "<ProfileViewModel><onSaveProfileValidationErrors> BEGIN")
		// Errors are stored before state becomes INVALID, so observers reacting to INVALID read
		// the new errors.
		Handler(Looper.getMainLooper()).post {
			validationErrors = errors
			_state.value = State.INVALID
		}
	}

	override fun onSaveProfileFailure() {
		Log.d("<AuroraBoard>", "<ProfileViewModel><onSaveProfileFailure> BEGIN")
		Handler(Looper.getMainLooper()).post {
			_state.value = State.FAILED
		}
	}

	fun clearFailed() {
		_state.value = State.INITIAL
	}

	/**
	 * Builds the view model by reflection, looking up a constructor that takes a single Profile;
	 * getConstructor throws NoSuchMethodException if the requested class has none.
	 */
	internal class Factory(val profile: Profile) : ViewModelProvider.Factory {

		@Suppress("UNCHECKED_CAST")
		override fun <T : ViewModel> create(modelClass: Class<T>): T {
			return modelClass.getConstructor(Profile::class.java).newInstance(profile)
		}
	}
}

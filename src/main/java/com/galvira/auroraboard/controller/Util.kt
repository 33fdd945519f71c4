/*
 * Shared helpers for controller screens. They enable or dim menu items, convert dp to pixels, and
 * put an action behind a password dialog. They also fill climb rows with a checkmark, a grade,
 * stars and an angle from a ClimbStat that may be null. The password path starts in
 * showPasswordAlertIfPasswordUnknown: it either runs onSuccess at once or opens showPasswordAlert.
 * A password is saved only after the user types it correctly. The only state they share is the
 * known-passwords shared preferences file.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.CycleInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbStat
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.model.WhichAscents
import com.galvira.auroraboard.service.AllServices

/**
 * Sets the enabled flag and the icon opacity together, so the item's look always matches whether
 * it can be tapped.
 */
fun enableMenuItem(item: MenuItem) {
    item.isEnabled = true
    enabledAppearanceMenuItem(item)
}

fun enabledAppearanceMenuItem(item: MenuItem) {
    // Alpha 255 is full opacity; an item with no icon is skipped through the safe call.
    item.icon?.alpha = 255
}

/**
 * Pairs the disabled flag with the dimmed icon, mirroring enableMenuItem.
 */
fun disableMenuItem(item: MenuItem) {
    item.isEnabled = false
    disabledAppearanceMenuItem(item)
}

fun disabledAppearanceMenuItem(item: MenuItem) {
    // Alpha 127 is about half of 255, so the icon shows faded.
    item.icon?.alpha = 127
}

/**
 * applyDimension multiplies dp by the display density, and toInt then truncates: 16 dp at density
 * 1.33 gives 21.28, stored as 21.
 */
fun convertDpToPixels(dp: Float, context: Context): Int {
    val result = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
    return result
}

/**
 * Opens a modal dialog with one masked field, and onSuccess runs only when the typed text equals
 * password exactly; Cancel just closes the dialog.
 */
fun showPasswordAlert(context: Context, name: String, password: String, onSuccess: () -> Unit) {
    AlertDialog.Builder(context).also { ret ->
        ret.setTitle("Password")
        ret.setMessage("Enter password for \"$name\".")
        val editText = EditText(context)
        LinearLayout(context).also { layout ->
            layout.orientation = LinearLayout.VERTICAL
            layout.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            editText.also {
                editText.setSingleLine(true)
                editText.hint = "Password"
                editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                editText.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ).also { params ->
                    val margin = convertDpToPixels(16f, context)
                    params.setMargins(margin, 0, margin, 0)
                }
                layout.addView(editText)
            }
            ret.setView(layout)
        }
        // Both buttons get null listeners here; Submit's real listener is attached after show(),
        // so a wrong entry leaves the dialog open instead of the default click closing it.
        ret.setNegativeButton("Cancel", null)
        ret.setPositiveButton("Submit", null)
        ret.show().also { dialog ->
            val submitListener = View.OnClickListener {
                // This is a plain, case-sensitive string comparison, so an empty entry matches
                // only an empty password.
                if (password == editText.text.toString()) {
                    dialog.dismiss()
                    onSuccess()
                } else {
                    // Shake the dialog to signal a wrong password
                    dialog.window
                            ?.decorView
                            ?.animate()
                            ?.translationX(16f)
                            ?.setInterpolator(CycleInterpolator(3f))
                }
            }
            // getButton works only once the dialog is shown, which is why this wiring sits inside
            // show().also.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener(submitListener)
            // The keyboard's Done key runs the same check as Submit; returning true consumes that
            // action, and any other action returns false so normal handling goes on.
            editText.setOnEditorActionListener(TextView.OnEditorActionListener { textView, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitListener.onClick(textView)
                    return@OnEditorActionListener true
                }
                false
            })
            // The soft keyboard is forced open only if the field actually took focus.
            if (editText.requestFocus()) {
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }
    }
}

/**
 * A null password means there is no protection, so onSuccess runs at once. Otherwise the dialog is
 * skipped only when the value stored under key equals the current password. If the password later
 * changes, the stored value stops matching and the user is asked again.
 */
fun showPasswordAlertIfPasswordUnknown(context: Context, key: String, name: String, password: String?, onSuccess: () -> Unit) {
    val sharedPreferences = context.getSharedPreferences(
            context.getString(R.string.known_passwords_shared_preferences_key),
            Context.MODE_PRIVATE)
    if (password == null || sharedPreferences.getString(key, null) == password) {
        onSuccess()
    } else {
        showPasswordAlert(context, name, password) {
            // The password is remembered only after a correct entry; apply writes it without
            // blocking, before onSuccess runs.
            sharedPreferences.edit().also { editor ->
                editor.putString(key, password)
                editor.apply()
            }
            onSuccess()
        }
    }
}

/**
 * A null stat, or an ascent kind with no matching drawable, clears the image, so a reused view
 * shows no leftover checkmark.
 */
fun displayCheckmark(climbStat: ClimbStat?, checkmark: ImageView) {
    val resId = climbStat?.let {
        when (AllServices.readWhichAscents(it.climbUUID, it.angle)) {
            WhichAscents.REGULAR -> R.drawable.ic_checkmark
            WhichAscents.MIRROR -> R.drawable.ic_checkmark_mirror
            WhichAscents.BOTH -> R.drawable.ic_checkmark_both
            else -> null
        }
    }
    if (resId == null) {
        checkmark.setImageDrawable(null)
    } else {
        checkmark.setImageResource(resId)
    }
}

/**
 * The text stays "?" when the stat is null or the grade lookup returns null, and the angle is
 * still added whenever a stat exists: an unknown grade at angle 40 with displayAngle set shows "?
 * @ 40°".
 */
fun displayDifficulty(climbType: ClimbType, climbStat: ClimbStat?, displayAngle: Boolean, difficulty: TextView) {
    var text = "?"
    climbStat?.let { stat ->
        AllServices.readDifficultyGrade(stat.roundedDisplayDifficulty)?.let { difficultyGrade ->
            text = if (climbType == ClimbType.Route) {
                difficultyGrade.routeName
            } else {
                difficultyGrade.boulderName
            }
        }
        if (displayAngle) {
            text += " @ ${stat.angle}°"
        }
    }
    difficulty.text = text
}

/**
 * Stars fill in order as roundedQuality passes 0, 1 and 2: a value of 2 fills the first two stars,
 * negatives show none, and anything above 3 fills all three. The colour filter tints every star
 * either way.
 */
fun displayQuality(climbStat: ClimbStat?, firstStar: ImageView, secondStar: ImageView, thirdStar: ImageView, color: Int) {
    var resIdSteps = R.drawable.ic_star_empty
    var resIdTries = R.drawable.ic_star_empty
    var resIdSuccess = R.drawable.ic_star_empty
    if (climbStat != null) {
        val starsEarned = Math.max(0, climbStat.roundedQuality)
        if (starsEarned > 0) resIdSteps = R.drawable.ic_star_filled
        if (starsEarned > 1) resIdTries = R.drawable.ic_star_filled
        if (starsEarned > 2) resIdSuccess = R.drawable.ic_star_filled
    }
    firstStar.setImageResource(resIdSteps)
    secondStar.setImageResource(resIdTries)
    thirdStar.setImageResource(resIdSuccess)
    firstStar.setColorFilter(color)
    secondStar.setColorFilter(color)
    thirdStar.setColorFilter(color)
}

/**
 * With no stat, the angle shows as the placeholder "??°".
 */
fun displayAngle(climbStat: ClimbStat?, angle: TextView) {
    angle.text =  climbStat?.let {
        "${climbStat.angle}°"
    } ?: "??°"
}

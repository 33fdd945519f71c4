/*
 * Shows a playback timer: a row with the elapsed time, a slider and the total time, above a row
 * with a stop button. While playing, a Runnable posted on the view's handler adds 15 to
 * currentTime every 15 ms and reposts itself, until the time passes runningTime and the delegate
 * hears onTimerIsUp. Dragging the slider pauses ticking, sets currentTime from the slider's
 * fraction, and resumes on release only if the timer was playing. update copies currentTime and
 * runningTime into the slider and labels after each change.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.content.res.AppCompatResources

import com.galvira.auroraboard.R
import com.google.android.material.slider.Slider

/**
 * Lets other code name the callback interface without qualifying it by TimerView.
 */
typealias TimerViewDelegate = TimerView.TimerViewDelegate

// A custom view designed to manage all the time-related stuff, within a Toolbox.
class TimerView(context: Context, attrs: AttributeSet): LinearLayout(context, attrs) {

    /**
     * Both callbacks have empty default bodies, so a delegate overrides only the one it needs.
     */
    interface TimerViewDelegate {
        fun onTimerIsUp() {}
        fun onTimerStop() {}
    }

    private var delegate: TimerViewDelegate? = null // The object who this view talks back to.
    fun setDelegate(delegate: TimerViewDelegate?) { this.delegate = delegate }
    var playing: Boolean = false
        private set
    /**
     * Records whether ticking was on when a drag began, so release can bring it back.
     */
    private var resumePlayOnTouchUp: Boolean = false
    /**
     * While true, update leaves the slider alone so it does not fight the user's thumb.
     */
    private var scrubberActive: Boolean = false

    /**
     * Milliseconds: the default is one minute. setRunningTime does not refresh the labels; they
     * change on the next update.
     */
    private var runningTime = 60000
    fun setRunningTime(runningTime: Int) { this.runningTime = runningTime }

    private var currentTime = 0
    private val scrubber: Slider
    private val currentTimeLabel: ToolboxTime
    private val runningTimeLabel: ToolboxTime
    private val stopButton: ToolboxButton


    /**
     * Used both as the delay and the increment, so elapsed time is the tick count times 15, not a
     * measured clock.
     */
    private val timerTickIncrement = 15
    private val runTask = object: Runnable {
        override fun run() {
            tick()
        }
    }

    init {
        orientation = LinearLayout.VERTICAL

        val marginHorizontal = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12F, resources.displayMetrics).toInt()
        val marginVertical = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8F, resources.displayMetrics).toInt()
        setPadding(marginHorizontal, marginVertical, marginHorizontal, marginVertical)
        background = context.getDrawable(R.drawable.toolbox_background)

        // scrubber
        scrubber = ToolboxSlider(context)
        scrubber.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1F)
        val changeListener = object: com.google.android.material.slider.Slider.OnChangeListener {
            override fun onValueChange(slider: Slider, value: Float, fromUser: Boolean) {
                // Only user drags change the time; values that update writes into the slider are
                // ignored here, so they cannot loop back.
                if (fromUser) {
                    this@TimerView.onScrubberValueChanged(value)
                }
            }
        }
        val touchListener = object: Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
                this@TimerView.onScrubberTouchDown()
            }

            override fun onStopTrackingTouch(slider: Slider) {
                this@TimerView.onScrubberTouchUp()
            }
        }
        scrubber.addOnChangeListener(changeListener)
        scrubber.addOnSliderTouchListener(touchListener)

        // labels
        currentTimeLabel = ToolboxTime(context)
        runningTimeLabel = ToolboxTime(context)
        for (subview in listOf(currentTimeLabel, runningTimeLabel)) {
            subview.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        }

        val timerRow = LinearLayout(context)
        timerRow.orientation = LinearLayout.HORIZONTAL
        // Zero height with weight 1 makes the two rows split the vertical space equally.
        timerRow.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0, 1F)
        timerRow.gravity = Gravity.CENTER_VERTICAL
        timerRow.addView(currentTimeLabel)
        timerRow.addView(scrubber)
        timerRow.addView(runningTimeLabel)
        addView(timerRow)

        // Stop button.
        stopButton = ToolboxButton(context)
        stopButton.let {
            it.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1F)
            it.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_stop))
            it.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    this@TimerView.onStopClicked()
                }
            })
        }

        val stopButtonRow = LinearLayout(context)
        stopButtonRow.orientation = LinearLayout.HORIZONTAL
        stopButtonRow.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0, 1F)
        stopButtonRow.gravity = Gravity.CENTER_VERTICAL
        stopButtonRow.addView(stopButton)
        addView(stopButtonRow)

        update()
    }

    // Syncs the scrubber and the labels with the current and running time.
    private fun update() {
        if (!scrubberActive) {
            // The fraction is clamped to 0..1; for example, 15000 of 60000 puts the thumb at 0.25.
            scrubber.value = maxOf(0F, (currentTime.toDouble() / runningTime).toFloat()).coerceAtMost(1F)
        }
        currentTimeLabel.text = displayMilliseconds(currentTime)
        runningTimeLabel.text = displayMilliseconds(runningTime)
    }

    // scrubber callbacks

    fun onScrubberTouchDown() {
        scrubberActive = true
        resumePlayOnTouchUp = playing
        // Stops ticking so the timer does not overwrite the position being dragged.
        clearTimer()
    }

    fun onScrubberTouchUp() {
        scrubberActive = false
        if (resumePlayOnTouchUp) {
            // Ticking resumes from the currentTime the drag left behind.
            restartTimer()
        }
        resumePlayOnTouchUp = false
        // Runs after scrubberActive is cleared, so the thumb snaps to currentTime.
        update()
    }

    fun onScrubberValueChanged(value: Float) {
        val runningTime = this.runningTime
        when {
            value <= 0F -> currentTime = 0
            value >= 1F -> currentTime = runningTime
            else -> {
                // Truncates toward zero: value 0.5 with runningTime 60000 gives 30000.
                val fractionalTime = minOf((value.toDouble() * runningTime).toInt(), runningTime)
                currentTime = maxOf(0, fractionalTime)
            }
        }
        update()
    }
    // button callbacks

    fun onStopClicked() {
        // Stopping keeps currentTime; only restart returns it to zero.
        clearTimer()
        update()

        delegate?.onTimerStop()
    }

    // lifecycle

    override fun onDetachedFromWindow() {
        Log.d("<AuroraBoard>", "<TimerView><onDetachedFromWindow> BEGIN")
        super.onDetachedFromWindow()
        // Removes any pending tick so the Runnable does not run after the view leaves the window.
        clearTimer()
        Log.d("<AuroraBoard>", "<TimerView><onDetachedFromWindow> END")
    }

    // public interface

    fun restart() {
        clearTimer()
        // Elapsed time goes back to zero before ticking begins again.
        currentTime = 0
        restartTimer()
    }

    private fun restartTimer() {
        // Clearing first ensures only one tick is queued; a second queued tick would double the
        // speed.
        clearTimer()
        // Uses the view's handler, which Android provides only while the view is attached to a
        // window.
        handler.postDelayed(runTask, java.lang.Long.valueOf(timerTickIncrement.toLong()))
        playing = true
    }

    private fun tick() {
        val advancedTime = currentTime + timerTickIncrement
        // Example: currentTime 59990 with runningTime 60000 gives 60005, so the time is pinned to
        // 60000 and no tick is reposted. Landing exactly on runningTime still schedules one more
        // tick.
        if (advancedTime > runningTime) {
            clearTimer()
            currentTime = runningTime
            update()
            delegate?.onTimerIsUp()
            return
        } else {
            currentTime = advancedTime
        }

        update()
        // Reposting keeps the chain going; it stops only at time-up or through clearTimer.
        handler.postDelayed(runTask, java.lang.Long.valueOf(timerTickIncrement.toLong()))
    }

    /**
     * Public so owners can halt ticking without notifying the delegate, unlike onStopClicked.
     */
    fun clearTimer() {
        handler.removeCallbacks(runTask)
        playing = false
    }
}

/*
 * Builds a three-row playback panel for a sequence of frames: a scrubber between current-time and
 * total-time labels, five transport buttons, and a pace slider with a reset button and turtle and
 * rabbit icons. The state is time in milliseconds, frame, framesCount and framesPace. Setters and
 * click handlers usually move the time through setTime, which clamps it and derives frame, and
 * then call update, which writes the state into the child views and reports the frame to the
 * delegate. Playback is a Handler loop that reposts runTask every 15 ms and advances time by that
 * same 15 ms.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.galvira.auroraboard.R
import com.google.android.material.slider.Slider
import kotlin.math.max
import kotlin.math.min

/**
 * Uses the two-argument constructor that Android calls when the view is inflated from layout XML.
 */
class Toolbox(context: Context, attrs: AttributeSet): LinearLayout(context, attrs) {
    private var delegate: ToolboxDelegate? = null
    fun setDelegate(delegate: ToolboxDelegate?) { this.delegate = delegate }
    /**
     * Chooses whether both time labels show milliseconds as m:ss or 1-based frame numbers.
     */
    private var units = ToolboxUnits.Frames
    private var framesCount: Int = 1
    /**
     * Milliseconds each frame lasts. Slider input is bounded to minFramesPace..maxFramesPace by
     * the mapping function, but setFramesPace itself stores whatever it receives.
     */
    private var framesPace: Int = minFramesPace
    /**
     * While this is null the reset button is hidden. Once set, the reset button restores this
     * pace.
     */
    private var defaultFramesPace: Int? = null
    /**
     * Playback position in milliseconds. It is only written by setTime, which clamps it to
     * 0..runningTime.
     */
    private var time: Int = 0
    /**
     * 0-based frame index, derived from time inside setTime and never assigned elsewhere.
     */
    private var frame: Int = 0
    /**
     * This is the start of the last frame, not its end. Four frames at 1000 ms give 3000, and a
     * single frame gives 0, which disables scrubbing and play.
     */
    private val runningTime get() = (framesCount - 1) * framesPace
    /**
     * True while a finger is on the scrubber, so update leaves the thumb under the finger instead
     * of snapping it to the computed value.
     */
    private var scrubberActive: Boolean = false
    /**
     * Same role for the pace slider: update does not move the thumb while it is being dragged.
     */
    private var framesPaceSliderActive: Boolean = false
    private var playing: Boolean = false
    /**
     * Records that playback was running when a scrub began. update shows the pause icon while this
     * is set, and touch-up uses it to resume.
     */
    private var resumePlayOnTouchUp: Boolean = false
    /**
     * Re-entrancy guard for update; see update for the cases that re-enter.
     */
    private var _updating: Boolean = false
    /**
     * Used both as the Handler delay and as the milliseconds added to time on each tick.
     */
    private val timerTickIncrement: Int = 15

    private val scrubber: Slider
    private val currentTimeLabel: ToolboxTime
    private val runningTimeLabel: ToolboxTime
    private val beginningButton: ToolboxButton
    private val previousFrameButton: ToolboxButton
    private val playButton: ToolboxButton
    private var nextFrameButton: ToolboxButton
    private val endingButton: ToolboxButton
    private val defaultFramesPaceButton: TextView
    private val framesPaceSlider: Slider

    init {
        orientation = VERTICAL

        val toolboxPaddingHorizontal = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()
        val toolboxPaddingVertical = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
        setPadding(toolboxPaddingHorizontal, toolboxPaddingVertical, toolboxPaddingHorizontal, toolboxPaddingVertical)

        // Background
        background = context.getDrawable(R.drawable.toolbox_background)

        // Scrubber controls
        scrubber = ToolboxSlider(context)
        // Weight 1 makes the scrubber take all width left between the two labels.
        scrubber.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f)
        scrubber.addOnChangeListener(object: Slider.OnChangeListener {
            override fun onValueChange(slider: Slider, value: Float, fromUser: Boolean) {
                // Only user drags move the time. The value that update writes also reaches this
                // listener, but with fromUser false, so it is ignored.
                if (fromUser) onScrubberValueChanged(value)
            }
        })
        scrubber.addOnSliderTouchListener(object: Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
                onScrubberTouchDown()
            }

            override fun onStopTrackingTouch(slider: Slider) {
                onScrubberTouchUp()
            }
        })

        currentTimeLabel = ToolboxTime(context)
        runningTimeLabel = ToolboxTime(context)

        // Tapping either label toggles units between frames and seconds.
        for (label in listOf(currentTimeLabel, runningTimeLabel)) {
            label.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            label.setOnClickListener(object : OnClickListener{
                override fun onClick(view: View?) {
                    onTimeLabelClicked()

                }
            })
        }

        val scrubberControls = LinearLayout(context)
        scrubberControls.orientation = HORIZONTAL
        // Each of the three rows gets height 0 and weight 1, so the rows share the toolbox height
        // equally.
        scrubberControls.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
        scrubberControls.gravity = Gravity.CENTER_VERTICAL
        scrubberControls.addView(currentTimeLabel)
        scrubberControls.addView(scrubber)
        scrubberControls.addView(runningTimeLabel)
        addView(scrubberControls)

        // Playback controls
        beginningButton = ToolboxButton(context)
        // Zero width with weight 1 gives all five transport buttons equal widths.
        beginningButton.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        beginningButton.setImageDrawable(context.getDrawable(R.drawable.ic_start))
        beginningButton.setOnClickListener(object: OnClickListener{
            override fun onClick(p0: View?) {
                onStartClicked()
            }
        })

        previousFrameButton = ToolboxButton(context)
        previousFrameButton.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        previousFrameButton.setImageDrawable(context.getDrawable(R.drawable.ic_previous))
        previousFrameButton.setOnClickListener(object: OnClickListener{
            override fun onClick(p0: View?) {
                onPreviousClicked()
            }
        })

        playButton = ToolboxButton(context)
        playButton.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        playButton.setImageDrawable(context.getDrawable(R.drawable.ic_play))
        playButton.setOnClickListener(object: OnClickListener{
            override fun onClick(p0: View?) {
                onPlayClicked()
            }
        })

        nextFrameButton = ToolboxButton(context)
        nextFrameButton.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        nextFrameButton.setImageDrawable(context.getDrawable(R.drawable.ic_next))
        nextFrameButton.setOnClickListener(object: OnClickListener{
            override fun onClick(p0: View?) {
                onNextClicked()
            }
        })

        endingButton = ToolboxButton(context)
        endingButton.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        endingButton.setImageDrawable(context.getDrawable(R.drawable.ic_end))
        endingButton.setOnClickListener(object: OnClickListener{
            override fun onClick(p0: View?) {
                onEndClicked()
            }
        })

        val playbackControls = LinearLayout(context)
        playbackControls.orientation = HORIZONTAL
        playbackControls.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
        playbackControls.gravity = Gravity.CENTER_VERTICAL
        playbackControls.addView(beginningButton)
        playbackControls.addView(previousFrameButton)
        playbackControls.addView(playButton)
        playbackControls.addView(nextFrameButton)
        playbackControls.addView(endingButton)
        addView(playbackControls)

        // Frames pace controls
        defaultFramesPaceButton = TextView(context)
        defaultFramesPaceButton.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        val resetButtonPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
        defaultFramesPaceButton.setPadding(0, resetButtonPadding, resetButtonPadding * 2, resetButtonPadding)
        defaultFramesPaceButton.text = "reset"
        defaultFramesPaceButton.textSize = 12f
        defaultFramesPaceButton.setOnClickListener(object: OnClickListener{
            override fun onClick(p0: View?) {
                onDefaultFramesPaceClicked()
            }
        })

        framesPaceSlider = ToolboxSlider(context)
        framesPaceSlider.layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
        framesPaceSlider.addOnChangeListener(object: Slider.OnChangeListener {
            override fun onValueChange(slider: Slider, value: Float, fromUser: Boolean) {
                // Unlike the scrubber, this listener does not check fromUser, so values written by
                // update can also reach setFramesPace. The _updating guard stops that path from
                // re-entering update.
                onFramesPaceSliderValueChanged(value)
            }
        })
        framesPaceSlider.addOnSliderTouchListener(object: Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
                onFramesPaceSliderTouchDown()
            }

            override fun onStopTrackingTouch(slider: Slider) {
                onFramesPaceSliderTouchUp()
            }
        })
        val turtleRabbitWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt()

        val turtle = ImageView(context)
        turtle.layoutParams = LayoutParams(turtleRabbitWidth, LayoutParams.MATCH_PARENT)
        turtle.scaleType = ImageView.ScaleType.FIT_CENTER
        turtle.setColorFilter(ContextCompat.getColor(context, R.color.scrim_contrast))
        turtle.setImageDrawable(context.getDrawable(R.drawable.ic_turtle))

        val rabbit = ImageView(context)
        rabbit.layoutParams = LayoutParams(turtleRabbitWidth, LayoutParams.MATCH_PARENT)
        rabbit.scaleType = ImageView.ScaleType.FIT_CENTER
        rabbit.setColorFilter(ContextCompat.getColor(context, R.color.scrim_contrast))
        rabbit.setImageDrawable(context.getDrawable(R.drawable.ic_rabbit))

        val framesPaceControls = LinearLayout(context)
        framesPaceControls.orientation = HORIZONTAL
        framesPaceControls.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
        framesPaceControls.gravity = Gravity.CENTER_VERTICAL
        framesPaceControls.addView(defaultFramesPaceButton)
        framesPaceControls.addView(turtle)
        framesPaceControls.addView(framesPaceSlider)
        framesPaceControls.addView(rabbit)
        addView(framesPaceControls)

        // Pushes the initial state into the views. runTask is declared below this block and is not
        // yet initialized here, so nothing called from init may start the timer.
        update()
    }

    /**
     * Returns the fraction of runningTime already played: time 1500 of 3000 gives 0.5. A single
     * frame returns 0 instead of dividing by zero.
     */
    fun getScrubberValue(): Float {
        return if (runningTime == 0) 0.0f else (time.toDouble() / runningTime).toFloat()
    }

    /**
     * Unlike a label tap, this does not notify the delegate of the unit change.
     */
    fun setUnits(newUnits: ToolboxUnits) {
        units = newUnits
        update()
    }

    /**
     * Jumps to the start of newFrame. Out-of-range indices are clamped by setTime: 9 with 4 frames
     * at 1000 ms lands on 3000, frame 3.
     */
    fun setFrame(newFrame: Int) {
        setTime(newFrame * framesPace)
        update()
    }

    /**
     * Re-applies the current time so it is clamped into the new running time. Going from 10 to 4
     * frames at 1000 ms moves time 7000 to 3000.
     */
    fun setFramesCount(newFramesCount: Int){
        framesCount = newFramesCount
        setTime(time)
        update()
    }

    /**
     * Grows runningTime by one pace and moves the position forward by the same amount, so a
     * position in frame 2 ends up in frame 3.
     */
    fun addFrame() {
        framesCount += 1
        setTime(time + framesPace)
        update()
    }

    /**
     * Shrinks by one frame and steps back one pace. setTime clamps at 0, so a position inside
     * frame 0 becomes 0.
     */
    fun removeFrame() {
        framesCount -= 1
        setTime(time - framesPace)
        update()
    }

    /**
     * Maps a 0..1 fraction onto runningTime, truncating to whole milliseconds: 0.5 of 3000 gives
     * 1500, which is frame 1.
     */
    fun setScrubberValue(value: Float) {
        setTime((value * runningTime).toInt())
        update()
    }

    /**
     * With 4 frames at 1000 ms, 2500 gives frame 2, and 5000 clamps to 3000 and takes the first
     * branch, giving the last frame, 3. A single frame has runningTime 0, so time 0 also takes the
     * first branch and gives frame 0.
     */
    private fun setTime(newTime: Int) {
        val time = max(0, min(newTime, runningTime))
        frame = if (time >= runningTime) {
            framesCount - 1
        } else {
            time / framesPace
        }
        this.time = time
    }

    /**
     * Rewrites every child view and calls onFrameChanged on each call, even when the frame is
     * unchanged. Nested calls return early: writing framesPaceSlider.value can call setFramesPace
     * and then update again, and setters called by the delegate from onFrameChanged land here too.
     */
    private fun update() {
        Log.d("<AuroraBoard>", "<Toolbox><update> BEGIN")
        if (_updating) {
            Log.d("<AuroraBoard>", "<Toolbox><update> END Already updating. Bailing out!")
            return
        }
        _updating = true

        delegate?.onFrameChanged(frame)

        if (!scrubberActive) {
            scrubber.value = getScrubberValue()
        }
        scrubber.isEnabled = canScrub()

        // In frames mode the numbers are 1-based, so with four frames the first frame reads 001
        // against 004.
        currentTimeLabel.text = if (units == ToolboxUnits.Seconds) displayMilliseconds(time) else displayFrames(frame + 1)
        runningTimeLabel.text = if (units == ToolboxUnits.Seconds) displayMilliseconds(runningTime) else displayFrames(framesCount)

        beginningButton.isEnabled = canBeginning()
        previousFrameButton.isEnabled = canPreviousFrame()
        playButton.isEnabled = canPlay()
        // The pause icon stays visible during a scrub that interrupted playback.
        playButton.setImageDrawable(context.getDrawable(if (playing || resumePlayOnTouchUp) R.drawable.ic_pause else R.drawable.ic_play))
        nextFrameButton.isEnabled = canNextFrame()
        endingButton.isEnabled = canEnding()

        if (!framesPaceSliderActive) {
            framesPaceSlider.value = framesPaceToFramesPaceSliderValue(this.framesPace).toFloat()
        }
        defaultFramesPaceButton.visibility = if (defaultFramesPace == null) View.GONE else View.VISIBLE
        // Once the pace already equals the default, the reset button is disabled and its text
        // dimmed.
        defaultFramesPaceButton.isEnabled = !(defaultFramesPace != null && defaultFramesPace!! == framesPace)
        defaultFramesPaceButton.setTextColor(ContextCompat.getColor(context,if (defaultFramesPace != null && defaultFramesPace!! == framesPace) R.color.scrim_contrast_less else R.color.scrim_contrast))

        _updating = false
        Log.d("<AuroraBoard>", "<Toolbox><update> END")
    }

    /**
     * Keeps the relative scrubber position across a pace change. At 1500 of 3000 ms (0.5) with 4
     * frames, a new pace of 2000 gives runningTime 6000, so time becomes 3000, frame 1.
     */
    fun setFramesPace(newFramesPace: Int) {
        // Copied into a local because stopHelper clears the field before the restart check.
        val playing = this.playing
        if (playing) stopHelper()
        val value = getScrubberValue()
        this.framesPace = newFramesPace
        setTime((value * runningTime).toInt())
        if (playing) restartTimer()
        update()
    }

    /**
     * Stops playback without refreshing the views. Callers that need the icon and buttons to
     * change must call update afterwards, as stop does.
     */
    fun stopHelper() {
        playing = false
        clearTimer()
    }

    fun setDefaultFramesPace(newDefaultFramesPace: Int) {
        defaultFramesPace = newDefaultFramesPace
        update()
    }

    /**
     * Refreshes the views only when something actually stopped.
     */
    fun stop() {
        if (playing) {
            stopHelper()
            update()
        }
    }

    private fun play() {
        if (playing) return
        // Rewinds to 0 when parked on the last frame, so pressing play at the end replays from the
        // start. restartTimer sets playing.
        if (frame == framesCount - 1) setTime(0)
        restartTimer()
        update()
    }

    private fun canScrub() = framesCount > 1

    private fun canBeginning() = time > 0

    /**
     * Previous and next reuse the start and end checks, so they depend only on whether time is at
     * 0 or at runningTime, not on frame boundaries.
     */
    private fun canPreviousFrame() = canBeginning()

    private fun canPlay() = framesCount > 1

    private fun canNextFrame() = canEnding()

    private fun canEnding() = time < runningTime

    /**
     * Toggles the units and reports the new choice to the delegate.
     */
    private fun onTimeLabelClicked() {
        units = if (units == ToolboxUnits.Seconds) ToolboxUnits.Frames else ToolboxUnits.Seconds
        delegate?.onToolboxUnitsChanged(units)
        update()
    }

    fun onScrubberTouchDown() {
        Log.d("<AuroraBoard>", "<Toolbox><onScrubberTouchDown> BEGIN")
        scrubberActive = true
        // Captured before stop clears playing. This is what lets touch-up resume playback and
        // keeps the pause icon during the drag.
        resumePlayOnTouchUp = playing
        stop()
        Log.d("<AuroraBoard>", "<Toolbox><onScrubberTouchDown> END")
    }

    fun onScrubberTouchUp() {
        Log.d("<AuroraBoard>", "<Toolbox><onScrubberTouchUp> BEGIN")
        scrubberActive = false
        // Resumes only if the drag ended before runningTime. At the end, play would otherwise
        // rewind to 0 because the position sits on the last frame.
        if (resumePlayOnTouchUp && canEnding()) {
            play()
        }
        resumePlayOnTouchUp = false
        update()
        Log.d("<AuroraBoard>", "<Toolbox><onScrubberTouchUp> END")
    }

    fun onScrubberValueChanged(value: Float) {
        Log.d("<AuroraBoard>", "<Toolbox><onScrubberValueChanged> BEGIN")
        setScrubberValue(value)
        Log.d("<AuroraBoard>", "<Toolbox><onScrubberValueChanged> END")
    }

    private fun onStartClicked() {
        if (!canBeginning()) return
        setTime(0)
        if (playing) {
            // Restarting the timer makes the next tick come a full 15 ms after the jump.
            restartTimer()
        }
        update()
    }

    private fun onPreviousClicked() {
        // Steps back exactly one pace, not to a frame start: from 2500 ms with 1000 ms frames it
        // lands on 1500, frame 1. Inside frame 0 it hands off to onStartClicked, which rewinds to
        // 0.
        if (frame < 1) return onStartClicked()
        if (!canPreviousFrame()) return
        setTime(time - framesPace)
        if (playing) {
            restartTimer()
        }
        update()
    }

    private fun onPlayClicked() {
        if (playing) {
            stop()
        } else {
            play()
        }
    }

    private fun onNextClicked() {
        // From the second-to-last frame on, this jumps to the end, which also stops playback. With
        // 4 frames, frame 2 goes straight to 3000, and frame 3 returns without change.
        if (frame >= framesCount - 2) return onEndClicked()
        if (!canNextFrame()) return
        setTime(time + framesPace)
        if (playing) {
            if (!canNextFrame()) {
                stopHelper()
            } else {
                restartTimer()
            }
        }
        update()
    }

    /**
     * Advances one frame exactly as the next button does.
     */
    fun onDidRotate() {
        Log.d("<AuroraBoard>", "<bluetooth><rotate><Toolbox><onDidRotate> BEGIN")
        onNextClicked()
        Log.d("<AuroraBoard>", "<bluetooth><rotate><Toolbox><onDidRotate> END")
    }

    private fun onEndClicked() {
        if (!canEnding()) return
        setTime(runningTime)
        // Stops playback at the end, since nothing is left to play.
        stopHelper()
        update()
    }

    private fun onDefaultFramesPaceClicked() {
        // Does nothing until a default pace has been set. Otherwise it applies the default and
        // then reports it to the delegate.
        val framesPace = defaultFramesPace ?: return
        setFramesPace(framesPace)
        delegate?.onFramesPaceChanged(framesPace)
    }

    fun onFramesPaceSliderTouchDown() {
        framesPaceSliderActive = true
    }

    fun onFramesPaceSliderTouchUp() {
        framesPaceSliderActive = false
        // Re-syncs the thumb with framesPace after the drag, since update skipped it during the
        // drag.
        update()
    }

    /**
     * Converts the 0..1 position to milliseconds through the log mapping and reports each change
     * to the delegate, including during a drag.
     */
    fun onFramesPaceSliderValueChanged(sliderValue: Float) {
        val framesPace = framesPaceSliderValueToFramesPace(sliderValue)
        setFramesPace(framesPace)
        delegate?.onFramesPaceChanged(framesPace)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Detaching clears the queued ticks but leaves playing set, so ticking resumes when the
        // view is reattached.
        if (playing) restartTimer()
    }

    override fun onDetachedFromWindow() {
        Log.d("<AuroraBoard>", "<Toolbox><onDetachedFromWindow> BEGIN")
        super.onDetachedFromWindow()
        // Drops any queued tick so the loop does not run while the view is off-window.
        clearTimer()
        Log.d("<AuroraBoard>", "<Toolbox><onDetachedFromWindow> END")
    }

    // Timer
    private fun clearTimer() = handler?.removeCallbacks(runTask)

    /**
     * Clears queued ticks first so at most one runTask is pending, then schedules one tick and
     * marks playback running. It does not call update.
     */
    private fun restartTimer() {
        clearTimer()
        handler.postDelayed(runTask, timerTickIncrement.toLong())
        playing = true
    }

    /**
     * Uses a single Runnable instance so removeCallbacks can find and drop queued ticks.
     */
    private val runTask: Runnable = Runnable { tick() }

    private fun tick() {
        // Each tick adds 15 ms. With 4 frames at 1000 ms, 200 ticks reach 3000; then playback
        // stops on the last frame instead of reposting, and update reports every tick's frame.
        if (!canEnding()) return stop()
        setTime(time + timerTickIncrement)
        if (!canEnding()) {
            stopHelper()
        } else {
            handler.postDelayed(runTask, timerTickIncrement.toLong())
        }
        update()
    }
}

/*
 * Keeps the edited opening-hour frames in one list that starts as a copy of the caller's frames.
 * Every change to that list is followed by a full redraw of the rows, whether it is an addition
 * through the day and time dialogs or a deletion from a row. Adding a frame runs selectDays, then
 * selectTimes, which chains an opening-time picker and a closing-time picker before it appends the
 * frame. Only the done item's endEditing sets a result; the navigation button goes back without
 * calling setResult.
 */
package jp.belletro.ramendays.restaurant.registration

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import jp.belletro.ramendays.R
import jp.belletro.ramendays.restaurant.HourFrame

/**
 * Edits a restaurant's opening-hour frames and free-text description. It starts from the
 * "defaultOpeningHourFrames" and "defaultOpeningHourDesc" extras and returns the edited values as
 * "resultOpeningHourFrames" and "resultOpeningHourDesc" with RESULT_OK.
 */
class OpeningHourEditingActivity : AppCompatActivity() {

    companion object {
        const val INTENT_EXTRA_DEFAULT_FRAMES = "defaultOpeningHourFrames"
        const val INTENT_EXTRA_DEFAULT_DESC = "defaultOpeningHourDesc"
        const val INTENT_EXTRA_RESULT_FRAMES = "resultOpeningHourFrames"
        const val INTENT_EXTRA_RESULT_DESC = "resultOpeningHourDesc"
    }

    /**
     * Working copy that the rows are drawn from and that endEditing returns. It is empty when the
     * caller passes no frames.
     */
    private val frames = ArrayList<HourFrame>()
    private lateinit var framesLayout: LinearLayout
    private lateinit var descriptionEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_opening_hour_editing)

        // A missing extra leaves the list empty. The cast expects the caller to have put an
        // ArrayList of HourFrame.
        @Suppress("UNCHECKED_CAST")
        (intent.getSerializableExtra(INTENT_EXTRA_DEFAULT_FRAMES) as ArrayList<HourFrame>?)?.let { frames.addAll(it) }

        framesLayout = findViewById(R.id.framesLayout)
        descriptionEditText = findViewById(R.id.descriptionEditText)
        descriptionEditText.setText(intent.getStringExtra(INTENT_EXTRA_DEFAULT_DESC))

        findViewById<TextView>(R.id.addFrameButton).setOnClickListener {
            selectDays()
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        toolbar.inflateMenu(R.menu.menu_done)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.done -> {
                    endEditing()
                    true
                }
                else -> false
            }
        }

        showFrames()
    }

    /**
     * One row per frame: its days, its time span and a delete button.
     */
    private fun showFrames() {
        // Rows are rebuilt from scratch, so the layout matches frames after every add or delete.
        framesLayout.removeAllViews()
        val dayNames = resources.getStringArray(R.array.day_of_weeks)
        for (frame in frames) {
            val row = LayoutInflater.from(this).inflate(R.layout.item_hour_frame, framesLayout, false)
            // Day numbers 1 to 7 index day_of_weeks directly. They are sorted and out-of-range
            // values are dropped, so days {3, 1} show the names at indices 1 and 3, in that order,
            // joined by a middle dot.
            row.findViewById<TextView>(R.id.textView_days).text =
                frame.dayOfWeeks.sorted().filter { it in 1..7 }.joinToString("・") { dayNames[it] }
            row.findViewById<TextView>(R.id.textView_time).text = frame.getString(resources)
            row.findViewById<TextView>(R.id.deleteButton).setOnClickListener {
                // ArrayList.remove drops the first element equal to this frame, and then the rows
                // are redrawn.
                frames.remove(frame)
                showFrames()
            }
            framesLayout.addView(row)
        }
    }

    /**
     * Adding a frame asks for its days, then its opening time, then its closing time.
     */
    private fun selectDays() {
        // Dropping index 0 makes list positions 0 to 6 match days 1 to 7.
        val dayNames = resources.getStringArray(R.array.day_of_weeks).copyOfRange(1, 8)
        val checked = BooleanArray(7)
        AlertDialog.Builder(this)
            .setTitle(R.string.opening_hour_select_days)
            .setMultiChoiceItems(dayNames, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(R.string.ok) { _, _ ->
                val days = ArrayList<Int>()
                // Position i maps to day i + 1, so ticking the first and third items gives [1, 3].
                checked.forEachIndexed { index, isChecked -> if (isChecked) days.add(index + 1) }
                // If no day is ticked, OK adds nothing and no time picker opens.
                if (days.isNotEmpty()) {
                    selectTimes(days)
                }
            }
            .setNegativeButton(R.string.opening_hour_cancel, null)
            .show()
    }

    private fun selectTimes(days: ArrayList<Int>) {
        // The closing picker opens only after an opening time is set. Both pickers use 24-hour
        // form and start at 11:00 and 21:00. Cancelling either picker adds no frame.
        val openDialog = TimePickerDialog(this, { _, openHour, openMinute ->
            val closeDialog = TimePickerDialog(this, { _, closeHour, closeMinute ->
                frames.add(HourFrame(days, openHour, openMinute, closeHour, closeMinute))
                showFrames()
            }, 21, 0, true)
            closeDialog.setTitle(R.string.opening_hour_close_time)
            closeDialog.show()
        }, 11, 0, true)
        openDialog.setTitle(R.string.opening_hour_open_time)
        openDialog.show()
    }

    private fun endEditing() {
        val data = Intent()
        data.putExtra(INTENT_EXTRA_RESULT_FRAMES, frames)
        val desc = descriptionEditText.text.toString()
        // An empty description is returned as null rather than as an empty string.
        data.putExtra(INTENT_EXTRA_RESULT_DESC, if (desc.isEmpty()) null else desc)
        // The ArrayList goes in as a Serializable, which matches how the defaults are read in
        // onCreate.
        setResult(Activity.RESULT_OK, data)
        finish()
    }
}

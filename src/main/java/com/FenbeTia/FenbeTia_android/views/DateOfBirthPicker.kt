/*
 * Shows a date picker dialog that opens on today's date and hands the confirmed date to an
 * attached listener as a Calendar.
 */
package com.FenbeTia.FenbeTia_android.views

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.util.Log
import android.widget.DatePicker

import java.util.Calendar

class DateOfBirthPicker : DialogFragment(), DatePickerDialog.OnDateSetListener {
    var listener: DatePickerListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, the same convention DatePickerDialog uses, so the value
        // passes through unchanged.
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        return DatePickerDialog(activity, this, year, month, day)
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        try {
            val selectedDate = Calendar.getInstance()
            // Only the date fields are set, so the time of day stays as it was at the moment of
            // picking.
            selectedDate.set(year, month, day)
            // With no listener attached, the selection is dropped silently.
            listener?.onDateUpdated(selectedDate)
        } catch (e: NullPointerException) {
            Log.e(javaClass.simpleName, "Fix for kotlin bug", e)
        } catch (e: NoSuchMethodError) {
            Log.e(javaClass.simpleName, "No such method", e)
        }
    }

    fun attachListener(listener: DatePickerListener) {
        this.listener = listener
    }

    interface DatePickerListener {
        fun onDateUpdated(date: Calendar)
    }
}

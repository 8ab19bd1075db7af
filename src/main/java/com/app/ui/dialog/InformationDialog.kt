package com.app.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.app.pro.R

class InformationDialog : DialogFragment() {
    companion object {
        @JvmStatic
        fun getInstance(): InformationDialog {
            val fragment: InformationDialog = InformationDialog()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }

        var TAG: String = InformationDialog.javaClass.simpleName
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Change the style to STYLE_NO_TITLE
        setStyle(STYLE_NO_TITLE, 0)
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the dialog layout
        return inflater.inflate(R.layout.dialog_information, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }


    override fun onStart() {
        super.onStart()
        // Set the dialog width to the screen width
        val parentWidth = resources.displayMetrics.widthPixels
        dialog?.window?.let { window ->
            // Set the width to the screen width
            window.setLayout(parentWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog!!.setCanceledOnTouchOutside(true) // Dismiss the dialog when clicked outside
        }
    }
}

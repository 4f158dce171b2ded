/*
 * Shows card selector help in a dialog that reuses the generic message layout. onCreateView sets
 * the title and body with bold and medium fonts, turns the negative button into an OK that
 * dismisses, and hides the centered button. onViewCreated then applies the popup animation, a
 * fixed size and a transparent window background.
 */
package com.quabetra.solitaire.fragments

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quabetra.solitaire.Utils
import com.quabetra.solitaire.helper.FontHelper
import com.quabetra.solitaire.R

class CardSelectorInfo: BaseDialogFragment<BaseDialogFragment.NoInterface>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_message, container)

        val tvTitle = view!!.findViewById<TextView>(R.id.title)!!
        tvTitle.typeface = FontHelper.getBoldTypeface()
        tvTitle.text = getString(R.string.card_selector_title)

        val tvText = view.findViewById<TextView>(R.id.text)!!
        tvText.typeface = FontHelper.getMediumTypeface()
        tvText.text = getString(R.string.card_selector_info)
        tvText.gravity = Gravity.LEFT

        val tvNegativeButton = view.findViewById<TextView>(R.id.btn_negative)!!
        tvNegativeButton.typeface = FontHelper.getMediumTypeface()
        tvNegativeButton.textSize = 18f
        tvNegativeButton.text = getString(R.string.ok)
        // dismissAllowingStateLoss lets the OK tap close the dialog even after the host's state
        // has been saved.
        tvNegativeButton.setOnClickListener { dismissAllowingStateLoss() }
        val btnCenter = view.findViewById<TextView>(R.id.btn_centered)!!
        btnCenter.visibility = View.GONE

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.attributes?.windowAnimations = R.style.PopupAnimation

        // The size is 320x380 dp, or 480x580 dp when Utils reports a large screen, and it is
        // converted to pixels before setLayout.
        var dialogWidth = Utils.dpToPixels(320.0)
        var dialogHeight = Utils.dpToPixels(380.0)
        if (Utils.isLargeScreen()) {
            dialogWidth = Utils.dpToPixels(480.0)
            dialogHeight = Utils.dpToPixels(580.0)
        }
        dialog?.window?.setLayout(dialogWidth, dialogHeight)
        // Replaces the default window background with a transparent one, so only the inflated
        // layout shows.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}

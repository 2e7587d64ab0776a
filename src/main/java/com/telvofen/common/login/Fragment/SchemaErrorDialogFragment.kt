/*
 * Shows a non-cancelable alert whose text is the "message" entry of the bundle it received.
 * Pressing OK builds a bundle based on the received one, with its action set to that bundle's
 * "previous-step" value. That bundle is emitted to every registered callback before the dialog is
 * dismissed. onDataReceived must run before the dialog is created, since resultBundle is lateinit
 * and the message is read there.
 */
package com.telvofen.common.login.Fragment

import android.app.Dialog
import android.os.Bundle
import android.view.Window

import androidx.appcompat.app.AlertDialog

import com.telvofen.common.login.ResultBundle.BundleBuilder
import com.telvofen.common.login.ResultBundle.IBundleResultCallback
import com.telvofen.common.login.ResultBundle.IResultBundle

internal class SchemaErrorDialogFragment : PopupMessageFragment() {

    /**
     * Callbacks accumulate, so registering the same one twice delivers the result twice.
     */
    private val resultCallbacks = mutableListOf<IBundleResultCallback>()
    private lateinit var resultBundle: IResultBundle

    override fun setResultCallback(callback: IBundleResultCallback) {
        resultCallbacks.add(callback)
    }

    override fun onDataReceived(resultBundle: IResultBundle) {
        this.resultBundle = resultBundle
        errorMessage = resultBundle.getString("message")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        // Together with the outside-touch setting below, this leaves OK as the only way to close
        // the dialog, so closing it always emits the result.
        builder.setCancelable(false)
        builder.setMessage(errorMessage)
        builder.setPositiveButton(
            "OK"
        ) { dialog, _ ->
            val responseBuilder = BundleBuilder()
            responseBuilder.basedOn(resultBundle)
            responseBuilder.withAction(resultBundle.getString("previous-step"))
            responseBuilder.emit(resultCallbacks)
            dialog.dismiss()
        }

        val dialog = builder.create()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }
}

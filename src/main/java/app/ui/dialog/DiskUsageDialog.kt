/*
 * Shows the disk_usage_alert layout as a dialog with a transparent window background. A tap on its
 * confirm view is passed to the hosting activity.
 */
package app.ui.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

import com.photo.translation.R

class DiskUsageDialog : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val root = inflater.inflate(R.layout.disk_usage_alert, container)
        root.findViewById<View>(R.id.confirm).setOnClickListener {
            // Only an activity that implements ConfirmListener receives the tap; any other host
            // makes the click do nothing. The handler never dismisses the dialog itself.
            val listener = (activity as? ConfirmListener)
                ?: return@setOnClickListener
            listener.onConfirm()
        }
        return root
    }

    interface ConfirmListener {
        fun onConfirm()
    }
}

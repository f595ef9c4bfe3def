package app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.myapp.wave.R
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity

/**
 * One listener class serves many screens: `kind` selects the branch, and owner and arg1..arg3 are
 * cast to the types that branch expects. A mismatched set throws ClassCastException on click.
 */
class ActionClickListener2(val kind: Int, val owner: Any?, val arg1: Any?, val arg2: Any?, val arg3: Any?) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            // Film favorite toggle from a list item. arg1 is the current favorite flag and selects
            // which task code is queued. The activity receives the negated flag.
            8 -> {
                val intent = Intent("android.intent.action.VIEW")
                intent.setDataAndType(owner as Uri, "video/*")
                intent.setPackage((arg1 as ResolveInfo).activityInfo.packageName)
                (arg2 as Activity).startActivity(intent)
                val dialog = (arg3 as Array<AlertDialog?>)[0]
                dialog?.dismiss()
            }
            // Like kind 8, but the URI is optional. Without one, only the MIME type is set.
            9 -> {
                val intent = Intent("android.intent.action.VIEW")
                val uri = owner as Uri?
                if (uri != null) {
                    intent.setDataAndType(uri, "video/*")
                } else {
                    intent.type = "video/*"
                }
                intent.setPackage((arg1 as ResolveInfo).activityInfo.packageName)
                (arg2 as FragmentActivity).startActivity(intent)
                val dialog = (arg3 as Array<AlertDialog?>)[0]
                dialog?.dismiss()
            }
            else -> {
                val defaultIndex = CustomGroupManagementActivity.DEFAULT_INDEX
                // Every kind not matched above lands here. It stores true under the key in arg2,
                // then closes the dialog.
                val activity = owner as CustomGroupManagementActivity
                val preferences = arg1 as SharedPreferences
                val s = arg2 as String
                val dialog = arg3 as androidx.appcompat.app.AlertDialog
                val editor = preferences.edit()
                editor.putBoolean(s, true)
                // apply() writes to disk asynchronously; the new value is readable from these
                // preferences at once.
                editor.apply()
                dialog.dismiss()
            }
        }
    }
}

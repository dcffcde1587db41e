// Stands in for the host app's context helper.
package com.genexus.android.core.common

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo

class ContextHelper(private val context: Context) {
    fun queryIntentActivities(intent: Intent, flags: Long): List<ResolveInfo> =
        context.packageManager.queryIntentActivities(intent, flags.toInt())
}

// Stands in for the host app's media selection dialog; the module only keeps it.
package com.genexus.android.core.controls.media

class SelectMediaDialog

// Stands in for the host app's interface of an editable control.
package com.genexus.android.core.controls

interface IGxEdit

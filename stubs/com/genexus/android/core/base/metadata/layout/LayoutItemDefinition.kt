// Stands in for the host app's definition of a control's layout cell.
package com.genexus.android.core.base.metadata.layout

class LayoutItemDefinition(val cellGravity: Int)

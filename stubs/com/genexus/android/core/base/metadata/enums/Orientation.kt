// Stands in for the host app's orientation enumeration.
package com.genexus.android.core.base.metadata.enums

enum class Orientation { PORTRAIT, LANDSCAPE }

// Stands in for the host app's application metadata; the module only passes it on.
package com.genexus.android.core.base.metadata

class GenexusApplication

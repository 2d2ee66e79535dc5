/*
 * Subclasses FileProvider unchanged, giving the app its own provider class.
 */
package zennetro.vcfcontactsviewer.other

import androidx.core.content.FileProvider

class AppFileProvider: FileProvider()

// Stand-in for a file name helper: the text after the name's last dot, or "" when there is none.
package files

import java.io.File

fun File.fileExtension(): String = name.substringAfterLast('.', "")

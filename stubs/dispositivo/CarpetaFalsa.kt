/*
 * STAND-IN (stub) for a device part that Robolectric lacks: the phone's storage as the system folder
 * picker (Storage Access Framework) hands it to an app. A content provider over a temporary folder that
 * answers DocumentsContract's calls on the picked tree "primary:Vaultia": create and delete a document
 * (the framework's "android:createDocument"/"android:deleteDocument" calls), list the folder's children
 * and open a document. CarpetaFalsa.instalar() registers it and gives the tree Uri. Compiled with the tests.
 */
package stubs.dispositivo

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import org.robolectric.Robolectric
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files

class CarpetaFalsa : ContentProvider() {
    companion object {
        private const val AUTORIDAD = "stubs.carpeta"
        private const val RAIZ = "primary:Vaultia"
        private val ARBOL: Uri = DocumentsContract.buildTreeDocumentUri(AUTORIDAD, RAIZ)
        /** La carpeta del móvil que hay detrás. */
        lateinit var carpeta: File

        /** Registra el proveedor sobre una carpeta vacía y da el Uri del árbol elegido. */
        fun instalar(): Uri {
            carpeta = Files.createTempDirectory("carpeta").toFile()
            Robolectric.buildContentProvider(CarpetaFalsa::class.java).create(ProviderInfo().apply { authority = AUTORIDAD })
            return ARBOL
        }
    }

    private fun archivo(u: Uri): File {
        val id = DocumentsContract.getDocumentId(u)
        return if (id == RAIZ) carpeta else File(carpeta, id.removePrefix("$RAIZ/"))
    }

    override fun onCreate() = true

    override fun call(metodo: String, arg: String?, extras: Bundle?): Bundle? {
        @Suppress("DEPRECATION") val u = extras?.getParcelable<Uri>("uri") ?: return null
        return when (metodo) {
            "android:createDocument" -> {
                val nombre = extras.getString(Document.COLUMN_DISPLAY_NAME)!!
                File(archivo(u), nombre).createNewFile()
                Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(ARBOL, "$RAIZ/$nombre")) }
            }
            "android:deleteDocument" -> { archivo(u).delete(); Bundle() }
            else -> null
        }
    }

    /** Los hijos de la carpeta (el Uri de hijos del árbol), con las columnas pedidas. */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor {
        val columnas = p ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)
        return MatrixCursor(columnas).apply {
            carpeta.list().orEmpty().sorted().forEach { n ->
                newRow().add(Document.COLUMN_DOCUMENT_ID, "$RAIZ/$n").add(Document.COLUMN_DISPLAY_NAME, n)
            }
        }
    }

    override fun openFile(uri: Uri, modo: String): ParcelFileDescriptor =
        archivo(uri).takeIf { it.isFile }?.let { ParcelFileDescriptor.open(it, ParcelFileDescriptor.parseMode(modo)) }
            ?: throw FileNotFoundException(uri.toString())

    override fun getType(uri: Uri) = "application/octet-stream"
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

package com.zensarex.vaultia

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/** Da acceso por Uri a los archivos de la carpeta camara de la caché. */
class CamaraProvider : ContentProvider() {

    companion object {
        fun uri(c: Context, nombre: String) =
            Uri.parse("content://${c.packageName}.camara/$nombre")

        fun archivo(c: Context, nombre: String): File {
            val dir = File(c.cacheDir, "camara").apply { mkdirs() }
            return File(dir, nombre)
        }
    }

    override fun onCreate() = true
    /**
     * Any name ending in .mp4 is video/mp4; every other name, including a missing last segment, is
     * reported as image/jpeg.
     */
    override fun getType(uri: Uri) =
        if (uri.lastPathSegment?.endsWith(".mp4") == true) "video/mp4" else "image/jpeg"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val n = uri.lastPathSegment ?: throw FileNotFoundException()
        // Only 1 to 40 lowercase letters, digits, underscores or dots are allowed, so the name
        // cannot contain a slash; anything else is reported as not found.
        if (!n.matches(Regex("^[a-z0-9_.]{1,40}$"))) throw FileNotFoundException()
        return ParcelFileDescriptor.open(archivo(context!!, n), ParcelFileDescriptor.parseMode(mode))
    }
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

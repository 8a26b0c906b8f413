package com.zensarex.vaultia

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): mvn -B test -Dtest=Arranque -Dsurefire.failIfNoSpecifiedTests=false
 * The host's part: the server and device stand-ins (Prueba), the manifest's launcher activity launched,
 * the screen it leads to written to target/arranque.png and its class printed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque : Prueba() {
    @Test fun arrancar() {
        var a: Activity = lanzar(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        while (a.isFinishing) a = siguiente()
        esperar()
        val v = a.window.decorView
        val png = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(png))
        File("target/arranque.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Vaultia en pantalla: ${a.javaClass.name} (target/arranque.png)")
    }
}

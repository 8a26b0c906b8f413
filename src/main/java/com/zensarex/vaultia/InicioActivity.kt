/*
 * Lists the home screen's entries in their order and builds the screen shown after unlocking: a
 * greeting header, a trial-over card when the licence is not current, a «Hoy» card, then one row
 * for each entry whose ve check passes for this context. A row opens through Novedades.abrir with
 * its key when it has one, otherwise it starts its own activity class. On each resume while the
 * vault is open, it handles the one-time messages and pending destinations left in the intent and
 * in MainActivityEstado, clearing each before acting so it runs only once.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.widget.LinearLayout

/** Una entrada del inicio: abre su parte con su clave de Novedades.abrir o, si no la tiene, su pantalla. */
class Entrada(val icono: String, val titulo: String, val sub: String, val color: Long,
              val clave: String? = null, val pantalla: Class<out Activity>? = null,
              val ve: (Context) -> Boolean = { true })

/**
 * Shared visibility check for the administration rows: true for the creator or for any team
 * member, so both see Servidor, Denuncias, Fallos and Usuarios.
 */
private val esAdmin: (Context) -> Boolean = { Creador.es(it) || Equipo.es(it) }

/** Todas las entradas del inicio, en su orden (las de administración solo para el creador y el equipo). */
val ENTRADAS = listOf(
    Entrada("📅", "Agenda", "Citas, tareas, contactos, claves y notas", 0xFF2E7D32, "agenda"),
    Entrada("🔔", "Avisos", "Todo lo que te va a sonar", 0xFFAD1457, pantalla = AvisosActivity::class.java),
    Entrada("💬", "Mensajes", "Chats cifrados", 0xFF2F6FB0, "chats"),
    Entrada("🟢", "Estados", "Lo que cuentan tus contactos", 0xFF00838F, "estados"),
    Entrada("👥", "Comunidad", "Los grupos de Vaultia", 0xFF7A4FB5, pantalla = ComunidadActivity::class.java),
    Entrada("🤖", "Juegos", "Contra la máquina", 0xFFB9531A, "jugar"),
    Entrada("🃏", "Mesas", "Mesas públicas y torneos", 0xFF6D4C41, "mesas"),
    Entrada("🦖", "DinoValle", "Tu parque de dinosaurios", 0xFF558B2F, pantalla = DinoValleActivity::class.java),
    Entrada("💼", "Empleo", "Ofertas y tu tarjeta profesional", 0xFF455A64, "empleo"),
    Entrada("⏱️", "Trabajo", "Fichar, obras y materiales", 0xFF1565C0, "trabajo"),
    Entrada("🌦️", "Tiempo", "El tiempo para trabajar fuera", 0xFF0277BD, "tiempo"),
    Entrada("📐", "Croquis", "Planos a mano alzada con medidas", 0xFF00695C, "croquis"),
    Entrada("✨", "Novedades", "Lo nuevo de Vaultia", 0xFF6A1B9A, "novedades"),
    Entrada("⚙️", "Opciones", "Seguridad, copia, bloqueo y sesión", 0xFF37474F, "opciones"),
    Entrada("👑", "Panel del creador", "Tu informe y tus cuentas", 0xFFC62828, "creador", ve = { Creador.es(it) }),
    Entrada("🖥️", "Servidor", "Administración", 0xFF37474F, "admin_servidor", ve = esAdmin),
    Entrada("🚩", "Denuncias", "Administración", 0xFF37474F, "admin_denuncias", ve = esAdmin),
    Entrada("🐞", "Fallos", "Administración", 0xFF37474F, "admin_fallos", ve = esAdmin),
    Entrada("🧑", "Usuarios", "Usuarios y uso", 0xFF37474F, pantalla = UsuariosAdminActivity::class.java, ve = esAdmin),
    Entrada("🛡️", "Equipo", "Administración", 0xFF37474F, "admin_equipo", ve = { Creador.es(it) }),
    Entrada("✅", "Revisar", "Lo que hace el equipo", 0xFF37474F, "admin_revisar", ve = { Creador.es(it) }),
    Entrada("📊", "Resumen del equipo", "Administración", 0xFF37474F, "admin_equipo_resumen", ve = { Creador.es(it) }),
)

/** El inicio: la portada tras desbloquear, con una entrada a cada parte. */
class InicioActivity : Segura() {

    override fun construir() {
        val root = pantalla("Vaultia", "Hola, ${Ajustes.nombre(this).ifEmpty { Ajustes.usuario(this) }}",
            onMenu = { Novedades.abrir(this, "opciones") })
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Tapping the logo ring goes straight to the novedades part, the same as the Novedades
            // row further down.
            addView(anilloLogo(56, Novedades.sinVer(this@InicioActivity)).apply {
                setOnClickListener { Novedades.abrir(this@InicioActivity, "novedades") }
            })
            addView(texto("Tu agenda está abierta", 17f, TEXTO, true).apply { setPadding(dp(14), 0, 0, 0) })
        }, lp(abajo = 12))

        // The red card only appears when the licence is not current. The entries below are still
        // listed, so the user can reach their data.
        if (!Ajustes.licenciaVigente(this)) root.addView(tarjeta().apply {
            background = fondo(ROJO_SUAVE, 16)
            addView(texto("La prueba ha terminado: puedes ver tus datos, pero no añadir nada.", 15f, TEXTO))
            addView(crearBoton("Activar la licencia", 0xFFB9531A.toInt()) {
                // The buy URL opens in whatever app handles ACTION_VIEW. If nothing can open it,
                // the exception is caught and the tap does nothing.
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Ajustes.urlComprar(this@InicioActivity)))) }
                catch (_: Exception) {}
            }, lp(arriba = 10))
        })

        root.addView(hoy())
        // The unread count comes from the cached Panel data; it is 0 when the field is absent.
        val sinLeer = Panel.datos(this).optInt("sin_leer")
        for (e in ENTRADAS.filter { it.ve(this) }) {
            // Only the chats row shows a number, e.g. sinLeer 3 gives "3"; every other row, and
            // chats with 0 unread, shows "›".
            val etiqueta = if (e.clave == "chats" && sinLeer > 0) "$sinLeer" else "›"
            root.addView(fila(e.color.toInt(), e.icono, e.titulo, e.sub, etiqueta) {
                // A key takes precedence over pantalla. In ENTRADAS, every entry without a key
                // sets pantalla.
                if (e.clave != null) Novedades.abrir(this, e.clave)
                else startActivity(Intent(this, e.pantalla))
            })
        }
    }

    /** «Hoy»: los avisos que quedan hoy y el próximo, como los cuenta el widget; abre todos los avisos. */
    private fun hoy() = tarjeta().apply {
        // Read once so the summary line and the «Próximo» line describe the same list; its first
        // element is taken as the next one.
        val proximos = Widgets.proximos(this@InicioActivity)
        addView(texto("Hoy · ${fechaLarga(System.currentTimeMillis())}", 13f, MUTE, true))
        addView(texto(Widgets.lineaHoy(this@InicioActivity, proximos), 17f, TEXTO, true))
        proximos.firstOrNull()?.let { addView(texto("Próximo: ${fechaHora(it.optLong("cuando"))} · " +
            Avisos.textos(it).first, 14f, MUTE)) }
        setOnClickListener { startActivity(Intent(this@InicioActivity, AvisosActivity::class.java)) }
    }

    override fun onResume() {
        super.onResume()
        // Locked, Segura has already sent the user to unlock; all this waits for the next resume.
        if (!Cofre.abierto) return
        // The extra is removed before the dialog, so a later resume of the same intent does not
        // greet again.
        if (intent.getBooleanExtra("bienvenida", false)) {
            intent.removeExtra("bienvenida")
            aviso("¡Bienvenido a Vaultia!", "Tu agenda está lista, cifrada y protegida con tu huella. " +
                "Si quieres verla de un vistazo, pon el widget «Hoy» en tu escritorio.")
        }
        // Cleared before showing, so the update error appears once.
        MainActivityEstado.errorActualizacion?.let {
            MainActivityEstado.errorActualizacion = null
            aviso("No se ha podido actualizar", it)
        }
        Almacen.alAbrir(this)
        Actualizar.mostrar(this)
        Panel.refrescarEnSegundoPlano(this, null)
        // "actualizar" is the one value handled here instead of being passed to Novedades.abrir as
        // a part key.
        MainActivityEstado.ir?.let {
            MainActivityEstado.ir = null
            if (it == "actualizar") Actualizar.mostrar(this) else Novedades.abrir(this, it)
        }
        // A pending link is taken and cleared, then handed to Enlaces.abrir.
        MainActivityEstado.enlace?.let { MainActivityEstado.enlace = null; Enlaces.abrir(this, it) }
    }
}

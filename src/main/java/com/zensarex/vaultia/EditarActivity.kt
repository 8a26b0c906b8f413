/*
 * Builds the form that shows, edits or creates one vault item from the intent extras, working on a
 * JSON copy `o` that reaches the vault only when saved. `construir` fills `o`, either by copying
 * the stored item or by setting defaults for a new one, and then adds the sections for the item's
 * type. Chips, checkboxes and date pickers write into `o` at once. Text fields are only collected
 * in `datos`, and `guardar` copies them into `o` through `guardarCampos` before it validates and
 * stores the item. `cal` holds the displayed date and must move with `o`'s "fecha".
 */
package com.zensarex.vaultia

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PersistableBundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.util.Calendar

/** Ver o editar un dato del cofre (cita, tarea, contacto, clave o nota).
 *  Extra "id" = item a editar; sin id, se crea uno nuevo del "tipo". */
class EditarActivity : Segura() {

    override val rehacerAlVolver = false

    /**
     * Shared by both pickers and `pintarFecha`, which writes its text from `cal` rather than from
     * "fecha", so every change to "fecha" also sets `cal`; it starts at now when the item has no
     * date.
     */
    private val cal = Calendar.getInstance()
    /**
     * Working copy; nothing here touches the vault until `guardar` or the delete button calls
     * `Cofre`.
     */
    private lateinit var o: JSONObject
    /**
     * Stays empty until the end of `construir` assigns it, after every field has been registered.
     */
    private var guardarCampos: () -> Unit = {}   // recoge los datos del formulario

    override fun construir() {
        val tipoId = intent.getStringExtra("tipo") ?: "cita"
        // A type missing from `TIPOS` returns before anything is added, leaving the screen without
        // a form; when the "tipo" extra is absent the type is "cita".
        val tipo = TIPOS[tipoId] ?: return
        val existente = Cofre.item(intent.getStringExtra("id"))

        // Parsing the serialized item gives an independent object, so edits left unsaved never
        // change the stored item; `existente == null` means create mode.
        o = existente?.let { JSONObject(it.toString()) } ?: JSONObject().put("tipo", tipoId).apply {
            // Falls back to the first agenda's id; with neither an extra nor any agenda, the value
            // is null and no agenda is set.
            put("agenda", intent.getStringExtra("agenda")
                ?: Cofre.agendas().firstOrNull()?.optString("id"))
            put("creado", System.currentTimeMillis())
            // Un contacto nuevo desde un miembro (Contactos.anadir) llega con su nombre, @alias y cuenta.
            intent.getStringExtra("nombre")?.let { put("titulo", it) }
            // The account defaults to 0 when the extra is missing.
            intent.getStringExtra("vaultia")?.let { put("vaultia", it).put("vaultia_cuenta", intent.getIntExtra("vaultia_cuenta", 0)) }
            if (tipoId == "cita") {       // la cita nace con fecha y un aviso
                // Rounds up to the next whole hour, e.g. created at 14:37 → 15:37 → 15:00; at
                // 23:20 it rolls over to 00:00 of the next day.
                val c = Calendar.getInstance().apply {
                    add(Calendar.HOUR_OF_DAY, 1)
                    set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                }
                put("fecha", c.timeInMillis).put("con_hora", true)
                    .put("avisos", JSONArray().put(60)).put("repetir", "no")
            }
        }
        // A "fecha" of 0 or absent means no date, so `cal` keeps the current time.
        if (o.optLong("fecha") > 0) cal.timeInMillis = o.optLong("fecha")
        val datos = mutableMapOf<String, EditText>() // los campos del formulario

        // Tinted with the item's agenda colour, falling back to the type's colour when the agenda
        // or its colour is missing.
        val accion = crearBoton(this,
            if (existente == null) "Guardar" else "Guardar cambios",
            Cofre.agenda(o.optString("agenda"))?.optInt("color", tipo.color) ?: tipo.color
        ) { guardar() }
        val L = pantalla(
            if (existente == null) tipo.nuevo.removePrefix("＋").trim() else tipo.titulo,
            subtitulo = "Vaultia", desplazable = true, accion = accion)

        // --- agenda (las reservadas solo se ven y eligen si están abiertas) ---
        L.addView(seccion(this, "Agenda"))
        // The item's own agenda is always kept, so an item already in a closed reserved agenda
        // still shows and keeps its chip.
        val disponibles = Cofre.agendas().filter {
            !it.optBoolean("reservada") || it.optString("id") in Cofre.reservadasAbiertas ||
                it.optString("id") == o.optString("agenda")
        }
        // A single-choice set that the chips mutate; the callback copies its only element into `o`
        // and recolours the save button, green when the agenda has no colour.
        val agendaElegida = mutableSetOf(o.optString("agenda"))
        L.addView(chips(this, disponibles.map { it.optString("id") to "${it.optString("icono")} ${it.optString("nombre")}" },
            agendaElegida, multiple = false) {
            o.put("agenda", agendaElegida.first())
            accion.background = fondo(
                Cofre.agenda(agendaElegida.first())?.optInt("color", 0xFF2E7D32.toInt()) ?: 0xFF2E7D32.toInt(), 14)
        })

        // --- nombre / título: cambia de palabra según el tipo ---
        val etiTitulo = when (tipoId) {
            "contacto" -> "Nombre"
            "nota" -> "Título"
            "clave" -> "Nombre (por ejemplo, «Banco» o «Wifi de casa»)"
            else -> "¿Qué es?"
        }
        // The section header and the field hint differ: a "clave" has the header "Título" but a
        // hint that asks for a name.
        L.addView(seccion(this, if (tipoId != "contacto") "Título" else "Nombre"))
        val titulo = campo(etiTitulo, secreto = false, valor = o.optString("titulo"))
        L.addView(titulo, lp(b = 4))
        datos["titulo"] = titulo

        // --- los datos propios de cada tipo ---
        when (tipoId) {
            "contacto" -> {
                // The returned fields are kept so the call and mail buttons read the text current
                // at tap time.
                val telefono = campoDe(L, datos, "telefono", "Teléfono", "Teléfono",
                    tipoTeclado = InputType.TYPE_CLASS_PHONE)
                val correo = campoDe(L, datos, "email", "Correo", "Correo electrónico",
                    tipoTeclado = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                campoDe(L, datos, "lugar", "Dirección", "Dirección (opcional)")
                campoDe(L, datos, "texto", "Notas", "Notas (opcional)", lineas = 3)
                // The buttons depend on the stored values, so a phone or email typed in this
                // session adds no button until the item is reopened.
                if (o.optString("telefono").isNotEmpty() || o.optString("email").isNotEmpty()) {
                    val fila = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                    if (o.optString("telefono").isNotEmpty())
                        fila.addView(botonClaro(this, "📞 Llamar") {
                            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${telefono.text}")))
                        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                            marginEnd = dp(6)
                        })
                    if (o.optString("email").isNotEmpty())
                        fila.addView(botonClaro(this, "✉️ Escribir") {
                            try {
                                // An exception here, such as no app handling `mailto:`, is
                                // swallowed and nothing happens.
                                startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${correo.text}")))
                            } catch (e: Exception) { /* sin app de correo */ }
                        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    L.addView(fila, lp(t = 10))
                }
            }
            "clave" -> {
                campoDe(L, datos, "usuario", "Usuario", "Usuario o correo (opcional)")
                // Contraseña o código (oculto por defecto, con ojo y copiar)
                L.addView(seccion(this, "Contraseña o código"))
                val clave = campo("Contraseña, PIN o código", secreto = true,
                    valor = o.optString("clave"))
                datos["clave"] = clave
                L.addView(clave, lp(b = 6))
                val fila = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                // Captured by the listener below, so it keeps its value across taps.
                var visible = false
                // Built with an empty action because the listener must refer to `ojo` itself,
                // which only exists once the button has been created.
                val ojo = botonClaro(this, "👁 Ver") { }   // el ojo cambia su etiqueta
                ojo.setOnClickListener {
                    visible = !visible
                    ojo.text = if (visible) "🙈 Ocultar" else "👁 Ver"
                    // Changing the input type moves the cursor, hence the `setSelection` to the
                    // end.
                    clave.inputType = InputType.TYPE_CLASS_TEXT or
                        if (visible) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        else InputType.TYPE_TEXT_VARIATION_PASSWORD
                    clave.setSelection(clave.text.length)   // el cursor vuelve al final
                }
                fila.addView(ojo, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginEnd = dp(6)
                })
                fila.addView(botonClaro(this, "📋 Copiar") { copiar(clave.text.toString()) },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                        marginEnd = dp(6)
                    })
                // Only replaces the field text; the new key is stored when `guardar` copies the
                // fields.
                fila.addView(botonClaro(this, "🎲 Generar") { clave.setText(generar()) },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                L.addView(fila)
                campoDe(L, datos, "lugar", "Web o sitio", "Dirección web o dónde se usa (opcional)")
                campoDe(L, datos, "texto", "Notas", "Notas (opcional)", lineas = 3)
            }
            "nota" -> {
                campoDe(L, datos, "texto", "Nota", "Escribe aquí…", lineas = 10)
            }
        }

        // --- solo citas y tareas: hecha, fecha, avisos y repetición ---
        if (tipoId == "cita" || tipoId == "tarea") {
            if (tipoId == "tarea") {
                val hecha = CheckBox(this).apply {
                    text = "Hecha"; textSize = 16f; setTextColor(0xFF1C1C1C.toInt())
                    isChecked = o.optBoolean("hecho")
                    // The checkbox writes straight into `o`, so "hecho" changes even without
                    // typing in any field.
                    setOnCheckedChangeListener { _, v -> o.put("hecho", v) }
                }
                L.addView(hecha, lp(t = 8))
            }

            L.addView(seccion(this, if (tipoId == "cita") "Cuándo" else "Para cuándo (opcional)"))
            // The button actions are placeholders because every listener below needs all four
            // views; the real listeners are set once they exist.
            val botonFecha = botonClaro(this, "") { }
            val botonHora = botonClaro(this, "") { }
            val siHora = CheckBox(this).apply {
                text = if (tipoId == "cita") "Todo el día" else "Sin hora"
                textSize = 15f; setTextColor(0xFF1C1C1C.toInt())
                // Checked means no time: a new task without "con_hora" shows "Sin hora" checked,
                // which matches the default that `guardar` writes.
                isChecked = !o.optBoolean("con_hora", tipoId == "cita")
            }
            val quitarFecha = botonClaro(this, "Quitar la fecha") { }

            botonFecha.setOnClickListener {
                DatePickerDialog(this, { _, a, m, d ->
                    cal.set(a, m, d)
                    // Only the first date on an undated item forces 09:00; later date changes keep
                    // the time already chosen, since `cal.set(a, m, d)` leaves the hour alone.
                    if (o.optLong("fecha") <= 0) { cal.set(Calendar.HOUR_OF_DAY, 9); cal.set(Calendar.MINUTE, 0) }
                    o.put("fecha", cal.timeInMillis)
                    pintarFecha(botonFecha, botonHora, siHora, quitarFecha, tipoId)
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
            }
            botonHora.setOnClickListener {
                // The picker uses a 24-hour clock, and seconds are reset so the stored time is a
                // whole minute.
                TimePickerDialog(this, { _, h, min ->
                    cal.set(Calendar.HOUR_OF_DAY, h); cal.set(Calendar.MINUTE, min); cal.set(Calendar.SECOND, 0)
                    o.put("fecha", cal.timeInMillis)
                    pintarFecha(botonFecha, botonHora, siHora, quitarFecha, tipoId)
                }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
            }
            // Attached after `isChecked` was set, so building the form does not fire it; ticking
            // "all day" also moves the time to 09:00, and unticking keeps 09:00 until a new time
            // is picked.
            siHora.setOnCheckedChangeListener { _, todoElDia ->
                o.put("con_hora", !todoElDia)
                if (todoElDia) {
                    cal.set(Calendar.HOUR_OF_DAY, 9); cal.set(Calendar.MINUTE, 0)
                    o.put("fecha", cal.timeInMillis)
                }
                pintarFecha(botonFecha, botonHora, siHora, quitarFecha, tipoId)
            }
            quitarFecha.setOnClickListener {
                // `cal` keeps its old day, so the date picker reopens there, and the next date
                // chosen on this now-undated item resets the time to 09:00.
                o.put("fecha", 0L)
                pintarFecha(botonFecha, botonHora, siHora, quitarFecha, tipoId)
            }
            L.addView(botonFecha, lp(b = 6))
            L.addView(botonHora, lp(b = 6))
            L.addView(siHora)
            L.addView(quitarFecha, lp(t = 4))
            // Initial paint; every handler repaints after changing `o`.
            pintarFecha(botonFecha, botonHora, siHora, quitarFecha, tipoId)

            if (tipoId == "cita") {
                campoDe(L, datos, "lugar", "Dónde", "Dirección o sitio (opcional)")
            }

            // --- avisos ---
            L.addView(seccion(this, "Avisarme"))
            // Stored as strings because the chip keys are strings; the callback turns them back
            // into sorted ints, e.g. {"60","10"} → [10, 60].
            val avisos = mutableSetOf<String>().also { s ->
                o.optJSONArray("avisos")?.let { for (i in 0 until it.length()) s.add(it.optInt(i).toString()) }
            }
            L.addView(chips(this, Avisos.ANTES.map { it.first.toString() to it.second }, avisos, multiple = true) {
                o.put("avisos", JSONArray(avisos.map { it.toInt() }.sorted()))
            })

            L.addView(seccion(this, "Repetir"))
            val repetir = mutableSetOf(o.optString("repetir", "no"))
            L.addView(chips(this, Avisos.REPETIR, repetir, multiple = false) {
                // The set holds exactly one value in single mode, so `[0]` is the choice.
                o.put("repetir", repetir.toList()[0])
            })

            // Read once at build time, so picking another agenda chip does not update this note.
            val agendaItem = Cofre.agenda(o.optString("agenda"))
            val nota = texto(
                if (agendaItem?.optBoolean("titulo_aviso") == true) "En esta agenda, el aviso enseña el título."
                else "El aviso no enseña el título: solo la hora y la agenda (se cambia en Agendas).",
                12.5f, 0xFF5F6368.toInt())
            nota.setPadding(dp(2), dp(6), 0, 0)
            L.addView(nota)

            campoDe(L, datos, "texto", "Notas", "Notas (opcional)", lineas = 3)
        }

        // --- borrar (solo si existe) ---
        if (existente != null) {
            val borrar = crearBoton(this, "Borrar", 0xFFFDECEC.toInt()) {
                // Deletion removes the stored item by id and never saves pending edits; the write
                // permission check happens before the confirmation dialog.
                if (!puedeEscribirAqui(this)) return@crearBoton
                confirmar(this, "Borrar",
                    "¿Borrar «${o.optString("titulo")}»? No se puede deshacer.", "Borrar") {
                    Cofre.quitar(this, "items", o.optString("id"))
                    finish()
                }
            }
            borrar.setTextColor(0xFFB3261E.toInt())
            L.addView(borrar, lp(t = 22))
        }

        // Overwrites each registered key with the trimmed text, so a field left empty stores ""
        // rather than keeping an older value.
        guardarCampos = {
            datos.forEach { (clave, campo) -> o.put(clave, campo.text.toString().trim()) }
        }
    }

    /** Sección con su etiqueta y el campo que la completa. */
    private fun campoDe(
        L: LinearLayout, datos: MutableMap<String, EditText>, clave: String, etiqueta: String,
        pista: String, tipoTeclado: Int = InputType.TYPE_CLASS_TEXT, lineas: Int = 1
    ): EditText {
        L.addView(seccion(this, etiqueta))
        // `lineas` above 1 keeps the input type `campo` gave it, because `tipoTeclado` is applied
        // only to single-line fields.
        val c = campo(pista, secreto = false, valor = o.optString(clave), lineas = lineas)
        if (lineas == 1) c.inputType = tipoTeclado
        L.addView(c, lp(b = 4))
        // Registers the field under its key for `guardarCampos`; each type uses each key once, so
        // no field replaces another.
        datos[clave] = c
        return c
    }

    /** Escribe la fecha, hora, caja de «todo el día» y el botón que la quita. */
    private fun pintarFecha(
        botonFecha: Button, botonHora: Button, siHora: CheckBox, quitar: Button, tipoId: String
    ) {
        // Whether a date exists comes from `o`, while the texts come from `cal`. The time button
        // shows only with a date and without "all day", and removing the date is offered only for
        // tasks, because `guardar` rejects an appointment without one.
        val hay = o.optLong("fecha") > 0
        botonFecha.text = if (hay) "📅  " + fechaLarga(cal.timeInMillis) else "📅  Poner fecha"
        botonHora.text = "🕒  " + hora(cal.timeInMillis)
        botonHora.visibility = if (hay && !siHora.isChecked) View.VISIBLE else View.GONE
        siHora.visibility = if (hay) View.VISIBLE else View.GONE
        quitar.visibility = if (hay && tipoId == "tarea") View.VISIBLE else View.GONE
    }

    /**
     * Order matters: check permission, copy the fields, default "con_hora", validate, store, then
     * warn about alarms or close the screen.
     */
    private fun guardar() {
        if (!puedeEscribirAqui(this)) return
        guardarCampos()
        // Sin tocar la casilla, la tarea es «sin hora» como la enseña el formulario (los avisos leen lo mismo).
        if (!o.has("con_hora")) o.put("con_hora", o.optString("tipo") == "cita")
        // The fields are trimmed, so a title of only spaces counts as missing.
        if (o.optString("titulo").isEmpty()) {
            aviso("Falta el título", "Escribe un título o un nombre.")
            return
        }
        if (o.optString("tipo") == "cita" && o.optLong("fecha") <= 0) {
            aviso("Falta la fecha", "Elige el día de la cita.")
            return
        }
        Cofre.poner(this, "items", o)
        // Con avisos y sin permiso de alarmas exactas, se advierte antes de salir
        val tieneAvisos = (o.optJSONArray("avisos")?.length() ?: 0) > 0
        // The warning applies only to items with at least one reminder and a date; the screen then
        // closes when the notice is dismissed instead of at once.
        if (tieneAvisos && o.optLong("fecha") > 0 && !Avisos.puedeExactas(this)) {
            aviso("Guardado",
                "Android no deja a Vaultia poner alarmas exactas: el aviso puede llegar unos minutos tarde. Actívalo en Opciones › Avisos.") { finish() }
            return
        }
        finish()
    }

    /** Copia algo al portapapeles y se vacía a los 45 s. */
    private fun copiar(s: String) {
        val clip = ClipData.newPlainText("Vaultia", s)
        // From Android 13 (API 33) the clip is flagged as sensitive through the description
        // extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            clip.description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(clip)
        aviso("Copiada", "Pégala donde la necesites. Por seguridad, el portapapeles se vaciará en 45 segundos.")
        // After 45000 ms, posted on the window's view, the primary clip is cleared whatever it
        // then holds, and any error is ignored.
        window.decorView.postDelayed({
            try { (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).clearPrimaryClip() }
            catch (e: Exception) { }
        }, 45000)
    }

    /** Genera una clave de 16 caracteres con mayúsculas, minúsculas, números y símbolos. */
    private fun generar(): String {
        // 64 characters in all (24 upper case, 25 lower case, 8 digits, 7 symbols); I, O, l, 0 and
        // 1 are left out.
        val letras = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!#%+=?@"
        val azar = SecureRandom()
        // Sixteen independent uniform draws from 64 symbols give 16 × 6 = 96 bits.
        return (1..16).map { letras[azar.nextInt(letras.length)] }.joinToString("")
    }
}

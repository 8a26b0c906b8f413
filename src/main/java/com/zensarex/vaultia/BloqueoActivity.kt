/*
 * Lock screen that unlocks the app's data key with the device authenticator. onCreate builds the
 * view and starts looping animations, onResume triggers a prompt shortly after the screen appears,
 * and pedir chains Bio.problema, Cripto.cifradorAbrir and Bio.pedir. On success the authenticated
 * cipher decrypts the data key, Cofre is opened with it and the key array is zeroed. The pidiendo
 * flag keeps the auto-prompt and the button from overlapping, and seguir decides whether to return
 * to the caller or open InicioActivity.
 */
package com.zensarex.vaultia

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Puerta de entrada / "Bloquear".
 *
 * Al entrar pide la huella (o cara / PIN del móvil) y, si se cumple, descifra
 * la llave con el chip seguro y la deja en memoria (Cofre) para toda la app.
 * Nunca se rinde a la primera: si cancelas el prompt, la pantalla queda abierta
 * y vuelves a pedir al volver a entrar en ella.
 */
class BloqueoActivity : Activity() {

    /**
     * True from the moment a prompt is shown until ok or fallo runs; onResume and the button both
     * check it so only one prompt is open at a time.
     */
    private var pidiendo = false
    /**
     * Status line for problems and prompt errors; it is assigned in onCreate, before onResume can
     * call pedir.
     */
    private lateinit var estado: TextView
    /**
     * Kept so onDestroy can cancel these infinitely repeating animators.
     */
    private val animadores = mutableListOf<ValueAnimator>()

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        seguro()
        getWindow().statusBarColor = 0xFF1F2A33.toInt()

        val ra = LinearLayout(this)
        ra.orientation = LinearLayout.VERTICAL
        ra.gravity = Gravity.CENTER_HORIZONTAL
        ra.background = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(0xFF1F2A33.toInt(), 0xFF1B5E20.toInt())
        )
        ra.setPadding(dp(24), dp(56), dp(24), dp(28))

        ra.addView(logo(72))
        ra.addView(texto("Vaultia", 30f, 0xFFFFFFFF.toInt(), true)
            .apply { setPadding(0, dp(14), 0, 0) })
        ra.addView(texto("ZensaRex", 14f, 0xFFC8E6C9.toInt()))

        // --- Botón gigante con animación (pide huella) ---
        val boton = FrameLayout(this)
        val puntaGesto = texto("👆", 52f, 0xFFFFFFFF.toInt()).apply { gravity = Gravity.CENTER }
        val paraCaras = texto("🙂", 52f, 0xFFFFFFFF.toInt()).apply { gravity = Gravity.CENTER; alpha = 0f }
        boton.addView(puntaGesto, FrameLayout.LayoutParams(-1, -1))
        boton.addView(paraCaras, FrameLayout.LayoutParams(-1, -1))
        val circulo = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0x1AFFFFFF)
            setStroke(dp(2), 0x59FFFFFF)
        }
        boton.background = circulo
        boton.setOnClickListener { pedir() }
        boton.contentDescription = "Desbloquear"
        ra.addView(boton, LinearLayout.LayoutParams(dp(140), dp(140)).apply { topMargin = dp(40) })

        // Crossfade over a 4000 ms cycle: the finger stays fully visible until t = 0.45, fades out
        // by 0.5 (at t = 0.475 alpha = 0.025 × 20 = 0.5), the face shows until 0.95, then the
        // finger returns and reaches 1 at t = 1. The two alphas always sum to 1.
        animadores += ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 4000; repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                val t = it.animatedValue as Float
                val aPunta = when {
                    t < 0.45f -> 1f
                    t < 0.5f -> (0.5f - t) * 20
                    t < 0.95f -> 0f
                    else -> (t - 0.95f) * 20
                }
                puntaGesto.alpha = aPunta; paraCaras.alpha = 1f - aPunta
            }
            start()
        }
        // Scale X and Y pulse 1 → 1.06 → 1 with the same 1800 ms duration, so they stay in step.
        animadores += ObjectAnimator.ofFloat(boton, "scaleX", 1f, 1.06f, 1f).apply {
            duration = 1800; repeatCount = ValueAnimator.INFINITE; start()
        }
        animadores += ObjectAnimator.ofFloat(boton, "scaleY", 1f, 1.06f, 1f).apply {
            duration = 1800; repeatCount = ValueAnimator.INFINITE; start()
        }

        val hint = if (Bio.hayBiometria(this)) "Usa tu huella o tu cara"
                   else "Usa el PIN o el patrón del móvil"
        ra.addView(texto(hint, 17f, 0xFFFFFFFF.toInt())
            .apply { setPadding(0, dp(28), 0, 0) })

        estado = texto("", 14f, 0xFFFFCDD2.toInt()).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, 0)
        }
        ra.addView(estado)

        ra.addView(texto(
            "🔒 Cifrado AES-256 · tu llave está en el chip de seguridad del móvil",
            12f, 0xB3FFFFFF.toInt()).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(18), 0, 0)
        })

        // Weighted empty view takes the leftover height and pushes the recovery link to the
        // bottom.
        ra.addView(View(this), LinearLayout.LayoutParams(1, 0, 1f))
        ra.addView(texto("¿Problemas? Recuperar con contraseña + código",
            15f, 0xFFC8E6C9.toInt()).apply {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setPadding(dp(8), dp(12), dp(8), dp(12))
            setOnClickListener {
                startActivity(Intent(this@BloqueoActivity, RecuperarActivity::class.java))
            }
        })

        setContentView(ra)
    }

    /**
     * Runs on every return to the screen, including after a cancel or coming back from recovery,
     * so the prompt is offered again.
     */
    override fun onResume() {
        super.onResume()
        // Si ya hay sesión, fuera.
        if (Cofre.abierto) { seguir(); return }
        // Pide la huella sola al abrir, con un pequeño retardo.
        // Si la cancelas, el botón grande reintenta.
        if (!pidiendo) window.decorView.postDelayed({ pedir() }, 350)
    }

    private fun pedir() {
        // Also stops a delayed call that lands after the session opened or the activity started
        // finishing.
        if (pidiendo || Cofre.abierto || isFinishing) return
        val problema = Bio.problema(this)
        if (problema != null) { estado.text = problema; return }

        // KeyPermanentlyInvalidatedException is caught before the general Exception so the
        // invalidated-key case gets its own message.
        val cifrador = try {
            Cripto.cifradorAbrir(this)
        } catch (e: KeyPermanentlyInvalidatedException) {
            estado.text = "Android ha anulado la llave de este móvil (por ejemplo, al " +
                "añadir una huella nueva). Tus datos siguen a salvo: recupéralos con " +
                "tu contraseña y el código de Google Authenticator."
            return
        } catch (e: Exception) {
            estado.text = "No se ha podido preparar la llave: recupera con tu contraseña y el código."
            return
        }

        // Set only after the cipher is ready, so the early returns above leave the flag false and
        // a later tap can retry.
        pidiendo = true
        Bio.pedir(
            this,
            titulo = "Abrir Vaultia",
            subtitulo = "Usa tu huella, tu cara o el PIN del móvil",
            cifrador = cifrador,
            ok = { usado ->
                pidiendo = false
                try {
                    // The prompt was started with a non-null cipher; if none came back, !! throws
                    // and the catch below shows the message.
                    val descifrada = Cripto.abrirLlaveDatos(this, usado!!)
                    Cofre.abrir(this, descifrada)
                    // Wipes this array as soon as Cofre.abrir has it, so the plain key bytes don't
                    // stay in it.
                    descifrada.fill(0)
                    seguir()
                } catch (e: Exception) {
                    estado.text = "No se ha podido abrir la agenda: ${e.message ?: e}"
                }
            },
            fallo = { msg, cancelado ->
                pidiendo = false
                if (!cancelado) estado.text = msg
            }
        )
    }

    /**
     * When the intent carries volver = true, the screen only closes and the caller underneath
     * resumes; otherwise InicioActivity is opened first.
     */
    private fun seguir() {
        // Con "volver" solo se cierra; si no, abre Inicio.
        if (!intent.getBooleanExtra("volver", false)) {
            startActivity(Intent(this, InicioActivity::class.java))
        }
        finish()
    }

    override fun onDestroy() {
        animadores.forEach { it.cancel() }
        animadores.clear()
        super.onDestroy()
    }

    // Atrás no cierra la app; manda la app al fondo.
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { moveTaskToBack(true) }
}

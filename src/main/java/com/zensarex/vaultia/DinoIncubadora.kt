/*
 * The incubator of DinoHuevosActivity: the room of incubators with their eggs, hatching an egg into an enclosure,
 * placing an animal that a friend sent, and taking an egg out. Declared for the build; the bodies come with the
 * incubator's issue.
 */
package com.zensarex.vaultia

import android.app.Activity
import android.view.View
import org.json.JSONObject

/**
 * La incubadora: la sala, nacer, ubicar una llegada y la bandeja de un huevo.
 */
object DinoIncubadora {
    fun sala(a: Activity, e: JSONObject, onNacer: (Int) -> Unit, onSacarHuevo: (Int) -> Unit,
             onAmpliar: () -> Unit): View =
        TODO("issue 17: the room of e's incubators with each egg and its live countdown; tap egg i → onNacer, take it out → onSacarHuevo, the + slot → onAmpliar")

    fun nacer(a: Activity, i: Int, h: JSONObject, e: JSONObject, listo: (JSONObject) -> Unit): Unit =
        TODO("issue 17: hatch egg i into an enclosure the player picks among the valid ones (nacer), showing the birth, then listo with the new state")

    fun ubicar(a: Activity, i: Int, ll: JSONObject, e: JSONObject, listo: (JSONObject) -> Unit): Unit =
        TODO("issue 17: place the arrival i in an enclosure the player picks among the valid ones (ubicar), then listo with the new state")

    fun bandeja(a: Activity, e: JSONObject, i: Int, listo: (JSONObject) -> Unit): Unit =
        TODO("issue 17: offer to take egg i out of its incubator (sacar_huevo), then listo with the new state")
}

/*
 * Colours shared by the apps' screens: AMBAR for amounts still to pay, SUAVE for secondary text and
 * NARANJA for the brand and for appointments.
 */
package es.dratelor.comun

import androidx.compose.ui.graphics.Color

val AMBAR = Color(0xFFB26A00)
val SUAVE = Color(0xFF6B6B6B)
val NARANJA = Color(0xFFE8590C)

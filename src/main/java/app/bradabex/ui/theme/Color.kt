package app.bradabex.ui.theme

import androidx.compose.ui.graphics.Color

/** Screen background and the darker panels on it. */
val Ink = Color(0xFF0E1116)
val Ink2 = Color(0xFF1A1F27)

/** Main text, and quieter secondary text. */
val Text1 = Color(0xFFF2F4F7)
val Text2 = Color(0xFF9AA3AE)

/** Focus, selection and highlights. */
val Accent = Color(0xFF4FA3FF)

/** Good, warning and error states. */
val Ok = Color(0xFF4CC38A)
val Warn = Color(0xFFF5B342)
val Bad = Color(0xFFFF5C5C)

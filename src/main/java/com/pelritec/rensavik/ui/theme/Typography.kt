/*
 * The app's Material typography: the default Material 3 text styles set in the Poppins fonts
 * bundled as compose resources (Regular, Medium, SemiBold and Bold weights).
 */
package com.pelritec.rensavik.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.compose.resources.Font
import rensavik.supportsdk.generated.resources.Poppins_Bold
import rensavik.supportsdk.generated.resources.Poppins_Medium
import rensavik.supportsdk.generated.resources.Poppins_Regular
import rensavik.supportsdk.generated.resources.Poppins_SemiBold
import rensavik.supportsdk.generated.resources.Res

/**
 * Composable because the compose-resources Font is itself a composable call that loads the bundled
 * file, so this must be called from inside composition.
 */
@Composable
fun appTypography(): Typography {
    // One family with four weights, so a style asking for Normal, Medium, SemiBold or Bold gets
    // the matching Poppins file.
    val poppins = FontFamily(
        Font(Res.font.Poppins_Regular, FontWeight.Normal),
        Font(Res.font.Poppins_Medium, FontWeight.Medium),
        Font(Res.font.Poppins_SemiBold, FontWeight.SemiBold),
        Font(Res.font.Poppins_Bold, FontWeight.Bold),
    )
    // Starts from the Material 3 default scale so sizes, line heights, letter spacing and weights
    // stay as Material sets them; only the font family changes.
    return with(Typography()) {
        // All fifteen styles are listed, covering display, headline, title, body and label in
        // three sizes each, and a style left out here would keep the default font.
        copy(
            displayLarge = displayLarge.copy(fontFamily = poppins),
            displayMedium = displayMedium.copy(fontFamily = poppins),
            displaySmall = displaySmall.copy(fontFamily = poppins),
            headlineLarge = headlineLarge.copy(fontFamily = poppins),
            headlineMedium = headlineMedium.copy(fontFamily = poppins),
            headlineSmall = headlineSmall.copy(fontFamily = poppins),
            titleLarge = titleLarge.copy(fontFamily = poppins),
            titleMedium = titleMedium.copy(fontFamily = poppins),
            titleSmall = titleSmall.copy(fontFamily = poppins),
            bodyLarge = bodyLarge.copy(fontFamily = poppins),
            bodyMedium = bodyMedium.copy(fontFamily = poppins),
            bodySmall = bodySmall.copy(fontFamily = poppins),
            labelLarge = labelLarge.copy(fontFamily = poppins),
            labelMedium = labelMedium.copy(fontFamily = poppins),
            labelSmall = labelSmall.copy(fontFamily = poppins),
        )
    }
}

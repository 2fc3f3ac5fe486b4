package theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The colours of the Hilt generation's composed screens. */
class CustomColors(
    val background: Color = Color(0xFF101010),
    val background2: Color = Color(0xFF262626),
    val text: Color = Color.White,
    val accent: Color = Color(0xFFE53935),
)

val LocalCustomColors = staticCompositionLocalOf { CustomColors() }

/** The theme's values where a composable reads them (theme.AppTheme provides them). */
object CustomTheme {
    val colors: CustomColors
        @Composable @ReadOnlyComposable get() = LocalCustomColors.current
}

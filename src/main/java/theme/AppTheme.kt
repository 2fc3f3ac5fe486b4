package theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/** The app's theme around composed content: the colours of theme.CustomTheme. */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalCustomColors provides CustomColors(), content = content)
}

package tv.zaltato.android.utils.glide

import androidx.annotation.Keep

// Класс идентифицирующий опции которые как либо раскрашивают изображение
@Keep
class OptionColorReplace

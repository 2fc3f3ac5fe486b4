/*
 * Holds the state of a profile settings screen as state flows (MutableStateFlow imported under the
 * name MutableLiveData) and sends edits through ProfileApi and AccountRepository. On creation it
 * loads the profile once, only if the network is connected, and fills name, phone, avatar and
 * location. Many fields are ValuePairs whose first value is the accepted one and second the
 * pending edit; a submit method sends the pending value and, on success, copies it into both
 * slots. Other methods update a flow first and restore the old value when the call fails. Suspend
 * methods return an error message, or null on success, except resolveAccount, which returns the
 * player link.
 */
package tv.zaltato.cabinet.profile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.Size
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import profileform.ChangeButton
import profileform.Location
import profileform.SavedPhone
import profileform.ValuePair
import profileform.CountryOption
import profileform.SelectedCountry
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow as MutableLiveData
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import poster.PosterState
import profile.PosterSource
import cabinetapi.LinkFailed
import cabinetapi.Linked
import cabinetapi.Unchanged
import cabinetapi.Updated
import tv.zaltato.android.R
import network.NetworkManager
import tv.zaltato.android.v2.data.MeData
import java.util.Locale
import cabinetapi.AccountRepository
import cabinetapi.ProfileApi

class ProfileModel(private val api: ProfileApi, private val accountRepository: AccountRepository, private val networkManager: NetworkManager) : ViewModel() {
    companion object {
        // Scales the bitmap to cover the given size, centred on a tinted background
        fun fitBitmap(model: ProfileModel, bmp: Bitmap, resolution: Size): Bitmap {
            val original = Size(bmp.width, bmp.height)
            // When the sizes already match, the input bitmap itself is returned and nothing is
            // drawn.
            if (resolution == original) {
                return bmp
            }
            val newBmp = Bitmap.createBitmap(resolution.width, resolution.height, Bitmap.Config.ARGB_8888)

            val scaleX = resolution.width.toFloat() / original.width.toFloat()
            // Despite its name, scaleY is the height the image would have after being scaled to
            // fill the target width, not a ratio.
            val scaleY = original.height.toFloat() * scaleX

            val srcRect = Rect(0, 0, original.width, original.height)

            // Cover rule: for a 100x50 bitmap into 200x200, scaleY is 100, which is not above 200,
            // so the height is filled instead and dstRect becomes 400x200.
            val dstRect = if (scaleY > resolution.height) {
                RectF(0f, 0f, resolution.width.toFloat(), scaleY)
            } else {
                RectF(0f, 0f, resolution.height.toFloat() / original.height.toFloat() * original.width.toFloat(), resolution.height.toFloat())
            }
            // Centres the rectangle; in the 400x200 example the x offset is (200 - 400) / 2 =
            // -100, so the overflow is cut equally from both sides.
            dstRect.offset((resolution.width - dstRect.width()) / 2f, (resolution.height - dstRect.height()) / 2f)

            val canvas = Canvas(newBmp)
            canvas.drawColor(0x77FF00FF)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.isFilterBitmap = true
            // Parts of dstRect that fall outside the canvas are clipped, so the result is exactly
            // the requested resolution.
            canvas.drawBitmap(bmp, srcRect, dstRect, paint)

            return newBmp
        }
    }

    private val _profile = MutableLiveData<List<Any>>(listOf())
    val profileFlow = _profile.asStateFlow()

    private val _name = MutableLiveData("")
    val nameFlow = _name.asStateFlow()

    private val _poster = MutableLiveData(PosterSource(PosterState(null, null)))
    val posterFlow = _poster.asStateFlow()

    private val _countries = MutableLiveData<List<CountryOption>>(listOf())

    private val _selectedService = MutableLiveData<String?>(null)
    val selectedServiceFlow = _selectedService.asStateFlow()

    private val _busy = MutableLiveData(false)
    val busyFlow = _busy.asStateFlow()

    private val _changeBtn = MutableLiveData(ChangeButton(R.string.services_button_change_profile, R.drawable.ic_autorenew))
    val changeProfileButtonFlow = _changeBtn.asStateFlow()

    private val _inputDialogName = MutableLiveData<String?>(null)
    val inputDialogNameFlow = _inputDialogName.asStateFlow()

    private val _phone = MutableLiveData("")
    val phoneFlow = _phone.asStateFlow()

    private val _sms = MutableLiveData("")
    val smsFlow = _sms.asStateFlow()

    private val _mail = MutableLiveData("")
    val mailFlow = _mail.asStateFlow()

    /**
     * first is the confirmed phone and second the one being verified; fetchRegionInfo,
     * sendCodeToPhone and clearSavedPhone move it between these states.
     */
    private val _savedPhone = MutableLiveData<ValuePair<SavedPhone?, SavedPhone?>>(ValuePair(null, null))
    val savedPhoneFlow = _savedPhone.asStateFlow()

    private val _password = MutableLiveData<ValuePair<String?, String?>>(ValuePair(null, null))
    val passwordFlow = _password.asStateFlow()

    private val _current = MutableLiveData<String?>(null)
    val currentFlow = _current.asStateFlow()

    private val _durationPair = MutableLiveData<ValuePair<Long?, Long?>>(ValuePair(null, null))
    val durationPairFlow = _durationPair.asStateFlow()

    /**
     * -1 in both slots means no code is set; submitCode rejects any negative pending value.
     */
    private val _codePair = MutableLiveData(ValuePair(-1, -1))
    val codePairFlow = _codePair.asStateFlow()

    private val _locationPair = MutableLiveData<ValuePair<Location, Location>>(Location("", null, null).let { ValuePair(it, it) })
    val locationPair = _locationPair.asStateFlow()

    private val _showPairFlow = MutableLiveData(ValuePair(false, false))
    val showPairFlow = _showPairFlow.asStateFlow()

    private val _pair = MutableLiveData<ValuePair<String?, String?>>(ValuePair(null, null))
    val pairFlow = _pair.asStateFlow()

    private val _unpair = MutableLiveData<ValuePair<String?, String?>>(ValuePair(null, null))
    val unpairFlow = _unpair.asStateFlow()

    private val errorChannel = Channel<Any>()
    private val errorState = MutableLiveData<String?>(null)
    val errorFlow = errorState.asStateFlow()

    /**
     * loaded makes the profile load start at most once per model.
     */
    private var loaded: Boolean = false
    private var loadJob: Job? = null
    private var collectJob: Job? = null

    init {
        collectJob?.cancel()
        collectJob = viewModelScope.launch {
            // When offline at creation, loaded stays false and no load starts.
            if (!loaded && networkManager.isConnected) {
                loadJob?.cancel()
                loaded = true
                loadProfile()
            }
        }
    }

    /** The profile from the main version's MeData: name, phone, place and avatar. */
    private fun loadProfile() = MeData.getProfile(object : MeData.Callback {
        override fun success() {
            val profile = MeData.meProfile()
            _name.value = profile.name.orEmpty()
            _phone.value = profile.phone.orEmpty()
            _poster.value = PosterSource(PosterState(profile.avatar_url, null))
            // Both location slots get the same value, so no edit is pending right after a load.
            Location(profile.location.orEmpty(), null, null).let { _locationPair.value = ValuePair(it, it) }
        }

        override fun error(message: String?) {
            // Load failures surface through errorFlow rather than a return value.
            errorState.value = message
        }
    })

    val effectChannel = CompletableDeferred<Boolean>()

    fun setCurrentLocation(name: String, latitude: Double?, longitude: Double?) {
        // Only the pending slot changes; the accepted location stays until submitLocation
        // succeeds.
        _locationPair.value = ValuePair(_locationPair.value.first, Location(name, latitude, longitude))
    }

    suspend fun submitLocation(): String? {
        val new = _locationPair.value.second
        // The pending location's name, lng and lat are passed in that order; a non-null result is
        // the error and leaves the pair unchanged.
        val ex = api.setLocation(new.name, new.lng, new.lat)
        if (ex == null) {
            _locationPair.value = ValuePair(new, new)
        }
        return ex
    }

    suspend fun enableMultiView(): String? {
        val new = _showPairFlow.value.second
        val ex = api.setMultiView(new)
        if (ex == null) {
            _showPairFlow.value = ValuePair(new, new)
        }
        return ex
    }

    suspend fun toggleLink(): String? {
        // If unlinking fails, its error is returned at once and the link state is not queried.
        val ex = api.unlink()
        if (ex != null) {
            return ex
        }

        when (val pairState = api.getLinkState()) {
            is Linked -> {
            }
            is LinkFailed -> {
                _unpair.value = ValuePair(null, null)
                // The unlink already succeeded here, but the failed state query is still reported
                // as an error after clearing the unpair pair.
                return "Unlink but error get state: ${pairState.message}"
            }
        }
        return null
    }

    suspend fun connectAccount(pairNumber: String, deepLink: String): String? {
        val ex = api.link(pairNumber)
        if (ex != null) {
            return ex
        }

        when (val pairState = api.getLinkState()) {
            is Linked -> {
                // The link reported by the server replaces both slots.
                _pair.value = ValuePair(pairState.link, pairState.link)
            }
            is LinkFailed -> {
                // When the state query fails, the caller's deepLink is stored instead and the
                // method still returns null.
                _pair.value = ValuePair(deepLink, deepLink)
            }
        }
        return null
    }

    suspend fun sendVerification(phone: String, sms: String): String? {
        // Phone and sms are shown optimistically and restored from these copies if setPhone fails.
        val rollbackPhone = _phone.value
        val rollbackSms = _sms.value
        _phone.value = phone
        _sms.value = sms
        val ex = api.setPhone(phone, "", sms)
        if (ex != null) {
            _phone.value = rollbackPhone
            _sms.value = rollbackSms
        }
        return ex
    }

    suspend fun sendCodeToPhone(sms: String): String? {
        val phone = _savedPhone.value.second?.phone
        if (phone == null) {
            // Confirmation needs a pending phone, which fetchRegionInfo stores.
            return "Saved phone not found :("
        }

        val ex = api.confirmPhone(phone, sms)
        if (ex == null) {
            // On success, the confirmed number goes into both slots with the flag false.
            val saved = SavedPhone(phone, false)
            _savedPhone.value = ValuePair(saved, saved)
        }
        return ex
    }

    suspend fun fetchRegionInfo(phone: String): String? {
        val language = Locale.getDefault().language
        val ex = api.requestCode(phone, language)
        if (ex == null) {
            val older = _savedPhone.value.first
            val newer = _savedPhone.value.second
            // The pending number is kept, not replaced by the phone argument; with no pending
            // phone it becomes an empty string, and the flag is set to true.
            _savedPhone.value = ValuePair(older, SavedPhone(newer?.phone ?: "", true))
        }
        return ex
    }

    suspend fun clearSavedPhone(): String? {
        val original = _savedPhone.value.first
        val cleared = SavedPhone("", false)
        // Clears both slots before the call and restores the previous confirmed phone in both if
        // deletion fails.
        _savedPhone.value = ValuePair(cleared, cleared)
        val ex = api.deletePhone()
        if (ex != null) {
            _savedPhone.value = ValuePair(original, original)
        }
        return ex
    }

    suspend fun submitDuration(): String? {
        val new = _durationPair.value.second
        if (new == null) {
            // A null pending duration fails before any request is made.
            val ex = "value is NULL"
            return ex
        }

        val ex = api.setDuration(new)
        if (ex == null) {
            _durationPair.value = ValuePair(new, new)
        }
        return ex
    }

    suspend fun submitToken(token: String): String? {
        val origin = _mail.value
        // The token is shown as the mail value before the request and reverted on error.
        _mail.value = token
        val ex = api.setMail(token)
        if (ex != null) {
            _mail.value = origin
        }
        return ex
    }

    suspend fun submitCode(): String? {
        val new = _codePair.value.second
        if (new < 0) {
            // With the initial state this returns "code is -1" and sends nothing.
            val ex = "code is $new"
            return ex
        }

        val ex = api.setCode(new)
        if (ex == null) {
            _codePair.value = ValuePair(new, new)
        }
        return ex
    }

    suspend fun submitPassword(): String? {
        val new = _password.value.second

        if (new == null) {
            return "password is NULL"
        }

        val ex = api.setPassword(new)
        if (ex == null) {
            _password.value = ValuePair(new, new)
        }
        return ex
    }

    suspend fun resolveAccount(): String? {
        // Without a selected service the method returns a message without calling the repository.
        val id = _selectedService.value ?: return "Not found available account"
        return when (val state = accountRepository.switchAccount(id)) {
            is Updated -> {
                // Updated replaces the selection with the id the repository reports; Unchanged
                // leaves it as is, and both return their player link.
                _selectedService.value = state.id
                state.playerLink
            }
            is Unchanged -> {
                state.playerLink
            }
        }
    }

    fun findOptionByCode(code: String?): SelectedCountry? {
        // Takes the first option whose code equals the argument; a null code matches only an
        // option whose code is null.
        val first = _countries.value.firstOrNull {
            it.code == code
        }

        if (first != null) {
            return SelectedCountry(first)
        }

        // Also reached while the country list is empty.
        return null
    }
}

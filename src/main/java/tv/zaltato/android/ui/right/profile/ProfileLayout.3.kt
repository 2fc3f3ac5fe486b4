package tv.zaltato.android.ui.right.profile

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.CountDownTimer
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.Toast

import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Timer
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import form.BaseFormLayout
import form.Poster

import widget.PosterImage
import widget.PosterView
import widget.TabPagerAdapter

import tv.zaltato.android.MainActivity
import tv.zaltato.android.R
import tv.zaltato.android.internal.Auth

import config.AppConfig

import navigation.Navigation

@Keep
class ProfileLayout: BaseFormLayout<ProfileModel>() {
    data class TabItem(
        val icon: Int,
        val layout: Int,
        val text: Int = -1
    )

    companion object

    override val errorSelector: Int get() = R.id.form_error
    lateinit var viewPager: ViewPager
    private lateinit var tabs: TabLayout

    private var dialog: AlertDialog? = null
    override var poster: Poster? = null
    private var tabItems: Array<TabItem>
    private val tabListener = TabSelectedListener()
    private var timer: Timer? = null

    @SuppressLint("MissingPermission")
    private fun onClickLocation() {
        // Either fine or coarse permission is enough to fetch. Permission is requested only when
        // both are missing, and that click fetches nothing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                context as Activity, arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ), 0)
        } else {
            try {
                LocationFetcher.fetch(context) { location ->
                    if (null == location) {
                        // A null fix falls back to updateLocation() instead of clearing the field.
                        updateLocation()
                    } else {
                        setLocation(location)
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(context, "ERR $e", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun openImageChooser() {
        try {
            (context as Activity).startActivityForResult(
                Intent.createChooser(Intent(
                    Intent.ACTION_GET_CONTENT)
                    .setType("image/*"),
                    "Choose an image"
                ),
                2001
            )
        } catch (e: Exception) {
            Toast.makeText(context, "Can't open gallery on this device", Toast.LENGTH_SHORT).show()
        }
    }

    @Suppress("DEPRECATION")
    private fun setLocation(location: Location) {
        try {
            val lang = AppConfig.language ?: Locale.getDefault().language
            // The Geocoder locale is limited to uk, ru or en. Any other language falls back to uk,
            // and the birthday format below does the same.
            val geo = Geocoder(context, Locale(when(lang) {
                "uk" -> "uk"
                "ru" -> "ru"
                "en" -> "en"
                else -> "uk"
            }))
            // Only the first geocoder result is used. A null or empty result throws and lands in
            // the catch below. The view model is then not updated, because the launch comes after
            // this line.
            val address = geo.getFromLocation(location.latitude, location.longitude, 1)!![0]
            viewPager.findViewById<EditText>(R.id.location).setText(address.locality)
            scope.launch {
                viewModel.setLocation(location)
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Error geocode", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setProfileAvatar(uri: Uri) {
        scope.launch {
            // copy the picked image into a temporary file
            val file: File? = withContext(Dispatchers.IO) {
                // A null stream leaves file null, and the whole avatar update is skipped. The temp
                // copy lives in cacheDir and is deleted only after setAvatar returns.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    File.createTempFile("fetch", ".tmp", context.cacheDir).also { target ->
                        target.outputStream().use { input.copyTo(it) }
                    }
                }
            }
            if (null != file) {
                viewModel.avatar.value = BitmapFactory.decodeFile(file.absolutePath)
                (poster as PosterView).setPoster(
                    PosterImage(
                        context,
                        viewModel.avatar.value
                    )
                )
                withContext(Dispatchers.IO) {
                    viewModel.setAvatar(file)
                }
                file.delete()
            }
        }
    }

    private fun setTabs() {
        formButton.apply {
            icon = ContextCompat.getDrawable(this@ProfileLayout.context, R.drawable.ic_save)
            setText(R.string.save)
        }
        // Clearing first keeps repeated setTabs calls from stacking tab listeners.
        tabs.clearOnTabSelectedListeners()
        tabs.addOnTabSelectedListener(tabListener)
        // Tabs are built from the adapter, so getTabAt in the loop below returns tabs only after
        // the adapter is assigned.
        tabs.setupWithViewPager(viewPager)

        viewPager.adapter = TabPagerAdapter(tabItems) {
            updatePage(it)
        }
        tabItems.forEachIndexed { index, item ->
            tabs.getTabAt(index)?.apply {
                // An icon or text id of zero or less means the tab has none. The text defaults to
                // -1.
                if (item.icon > 0) {
                    // mutate() keeps the tint on this tab from changing the shared drawable for
                    // the same resource.
                    icon = DrawableCompat.wrap(ContextCompat.getDrawable(context, item.icon)!!.mutate())
                    updateTint(index, this, isSelected)
                }
                if (item.text > 0) {
                    setText(item.text)
                }
            }
        }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // A null phoneMode counts as 0, and then the code timer is left alone.
                if ((viewModel.phoneMode.value ?: 0L) > 0L) {
                    if (tabItems.isNotEmpty() &&
                        tabItems[position].layout == R.layout.ui_right_profile_phone) {
                        updatePhoneCodeTime()
                    } else {
                        stopTimer()
                    }
                }
                updatePoster()
                updateButton()
            }
        })
        val data = Navigation.profile.request.value
        // A pending request with an Int page wins and is cleared to null so it applies only once.
        // Otherwise a missing email opens page 1, then a missing phone opens page 2.
        if (null != data && data.second is Int) {
            viewPager.currentItem = data.second as Int
            Navigation.profile.request.value = Pair(data.first, null)
        } else {
            when {
                viewModel.email.value.isNullOrEmpty() -> {
                    // no email listed
                    viewPager.currentItem = 1
                }

                viewModel.phone.value.isNullOrEmpty() -> {
                    // no phone listed
                    viewPager.currentItem = 2
                }
            }
        }
    }

    private fun showBirthdayPicker() {
        val picker = MaterialDatePicker.Builder
            .datePicker()
            .setCalendarConstraints(
                CalendarConstraints.Builder().setOpenAt(viewModel.birthday.value ?: 0L).build()
            )
            .build()
        picker.addOnPositiveButtonClickListener {
            viewPager.findViewById<EditText>(R.id.birthday)
                .setText(SimpleDateFormat("dd MMM yyyy", Locale(when(AppConfig.language ?: Locale.getDefault().language) {
                    "en" -> "en"
                    "ru" -> "ru"
                    "uk" -> "uk"
                    else -> "uk"
                })).format(it))
            updateButton()
        }
        picker.show((context as MainActivity).supportFragmentManager, picker.toString())
    }

    private fun showConfirmDialog(title: String, message: String, action: String, confirm: () -> Unit) {
        // Only one confirm dialog exists at a time. Every close path resets the field.
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(action) { _, _ ->
                confirm()
                dialog = null
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                dialog = null
            }
            .setOnCancelListener {
                dialog = null
            }.show()
    }

    private fun showGenderPicker() {
        val anchor = viewPager.findViewById<EditText>(R.id.gender)
        PopupMenu(context, anchor).apply {
            setOnMenuItemClickListener {
                anchor.setText(it.title)
                updateButton()
                true
            }
            menu.add(0, 0, 0, R.string.gender_m)
            menu.add(0, 1, 0, R.string.gender_f)
        }.show()
    }

    private fun showRemoveAccountDialog() {
        val dialog = AlertDialog
            .Builder(context)
            .setTitle(R.string.profile_dialog_remove_account_title)
            .setMessage(R.string.profile_dialog_remove_account_message)
            .setPositiveButton(R.string.profile_dialog_remove_account_action) { _, _ ->
                Auth.logout()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
        dialog.setOnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.isEnabled = false
            val caption = button.text
            // The positive button stays disabled for ten seconds and shows a countdown. The tick
            // adds one because toSeconds truncates: at 9400 ms it shows "(10)", and the last tick
            // near 400 ms shows "(1)". The caption is captured first so onFinish can restore it.
            object : CountDownTimer(10000, 1000) {
                override fun onTick(l: Long) {
                    button.text = String.format(Locale.getDefault(), "%s (%d)", caption,
                        TimeUnit.MILLISECONDS.toSeconds(l) + 1)
                }

                override fun onFinish() {
                    button.text = caption
                    button.isEnabled = true
                }
            }.start()
            // Focus goes to cancel so that pressing the default key does not remove the account.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus()
        }
        dialog.show()
    }

    private fun stopTimer() {
        // A cancelled Timer cannot be rescheduled, so the field is nulled for a fresh one.
        timer?.let {
            it.cancel()
            it.purge()
            timer = null
        }
    }
}

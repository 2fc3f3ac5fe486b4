/*
 * Shows one onboarding step, chosen either from the "CODE" intent extra or from the first
 * unfinished achievement reported by the cabinet request, as a downloaded picture plus a looping
 * video clip, then hands off to Main. The picture load decides everything visible: on success it
 * sets canShow and slides the main view in from off-screen, and on failure it leaves for Main at
 * once. The player is prepared paused and only plays once the slide has finished, so the clip
 * never starts while hidden. Surface and player are created and released in pairs following the
 * activity lifecycle, split by API level.
 */
package tv.zaltato.android.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.util.Util
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.ReplaySubject
import me.zaltato.android.ZaltatoMeSdk
import me.zaltato.android.classes.ZaltatoMeMethod as CabinetRequest
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.cabinet.Achieve
import tv.zaltato.android.cabinet.AchieveCallback
import tv.zaltato.android.cabinet.Cabinet
import tv.zaltato.android.util.AppState
import tv.zaltato.android.util.ui.WindowStyle

class Wizard : AppCompatActivity(), View.OnLayoutChangeListener, Player.EventListener, SurfaceHolder.Callback, View.OnClickListener {

    /**
     * Becomes true only after the step picture has loaded, and gates both the slide-in and the
     * off-screen parking in onLayoutChange.
     */
    private var canShow: Boolean = false
    private lateinit var img      : ImageView
    private lateinit var main     : ViewGroup
    private lateinit var video    : CardView
    private var player    : SimpleExoPlayer? = null
    private var surface   : Surface? = null
    /**
     * 0 means no step chosen yet; while it stays 0 the player is never started from the surface
     * paths.
     */
    private var step: Int = 0
    /**
     * Starts as a format pattern, but showStep overwrites it with the formatted code (step 2 gives
     * "step_02"), which startPlay then uses as the video file name.
     */
    private var stepFormat : String = "step_%02d"

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowStyle.setup(this)

        setContentView(R.layout.activity_wizard)
        img   = findViewById(R.id.image)
        main  = findViewById(R.id.main)
        video = findViewById(R.id.videoFrame)
        video.setOnClickListener(this)

        main.addOnLayoutChangeListener(this)
        val button: Button = findViewById(R.id.button)
        // step is still 0 here, so this always picks code_confirm; showStep sets the real label
        // later.
        button.text = getString(
            when(step) {
                1    -> R.string.wizard_button_1
                2    -> R.string.wizard_button_2
                3    -> R.string.wizard_button_3
                else -> R.string.code_confirm
            }
        )
        button.setOnClickListener(this)

        // A positive "CODE" extra skips the achievement lookup and shows that step directly.
        if (intent.getIntExtra("CODE", 0) > 0) {
            step = intent.getIntExtra("CODE", 1)
            showStep(String.format(stepFormat, step))

        } else {
            var hasCabinet = false
            var hasBill = false
            var hasService = false

            // A ReplaySubject keeps achievements emitted by the callback before subscribeBy runs,
            // so none are lost if the request answers first.
            val achieves = ReplaySubject.create<Achieve>()
            ZaltatoMeSdk.getInstance(AppSingleton.getAppContext()).cabinetTvMethods(
                Cabinet.token(),
                arrayOf(
                    CabinetRequest("Achievement/AchievementViewer", "getAchievementList", null),
                    CabinetRequest("Achievement/AchievementViewer", "getProgressiveAchievementList", null)
                ),
                AchieveCallback(achieves)
            )

            // Only achievements marked done with step 1, 2 or 3 set a flag; any other step number
            // is ignored. A failed request sends the user straight to Main.
            achieves.subscribeBy(
                onNext = { achieve ->
                    if (achieve.done) when (achieve.step) {
                        1 -> hasCabinet = true
                        2 -> hasBill = true
                        3 -> hasService = true
                    }
                },
                onError = { startMain() },
                onComplete = {
                    // the first step whose achievement is not reached yet
                    step = when {
                        !hasCabinet -> 1
                        !hasBill    -> 2
                        !hasService -> 3
                        else        -> 0
                    }
                    if (step > 0) showStep(String.format(stepFormat, step)) else startMain()
                }
            )
        }
    }

    /**
     * Step 1 opens the cabinet zone and step 3 the service menu; every other step, including 0,
     * opens the bill menu.
     */
    override fun onClick(view: View?) {
        var uri = Uri.parse("tvapp://tv.example/?zone=right&menu=bill")
        if (step == 1)
            uri = Uri.parse("tvapp://tv.example/?zone=cabinet")
        else if (step == 3)
            uri = Uri.parse("tvapp://tv.example/?zone=right&menu=service")
        startMain(uri)
    }

    /**
     * Releases the player here as well, because startMain finishes the activity without waiting
     * for onPause or onStop.
     */
    override fun finish() {
        player?.release()
        super.finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Consuming the Back press keeps the default handling from finishing the activity, so
        // onKeyUp can route it through startMain instead.
        return if (keyCode == KeyEvent.KEYCODE_BACK) true else super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) { startMain(); true } else super.onKeyUp(keyCode, event)
    }

    override fun onStart() {
        super.onStart()
        // Above API 23 the surface and player live from onStart to onStop; at 23 and below they
        // live from onResume to onPause.
        if (Util.SDK_INT > 23) initSurface()
    }

    override fun onResume() {
        super.onResume()
        AppState.setActive(false)
        // Also covers the API 24+ case where the player was not created in onStart.
        if (Util.SDK_INT <= 23 || player == null) initSurface()
    }

    override fun onPause() {
        super.onPause()
        if (Util.SDK_INT <= 23) releasePlayer()
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > 23) releasePlayer()
    }

    private fun initSurface() {
        val surfaceView: SurfaceView = findViewById(R.id.surfaceView)
        surfaceView.holder.addCallback(this)

        val surfaceCheck: Surface? = surfaceView.holder.surface
        // The surface is stored only if it is already valid; otherwise surfaceCreated stores it
        // once the holder reports it.
        if (surfaceCheck!!.isValid) {
            surface = surfaceView.holder.surface
        }

        if (surface != null && step > 0 && player == null) startPlay()
    }

    /**
     * Detaches the surface and listener before release, then drops the holder callback so a later
     * surfaceCreated cannot restart playback on a dead activity.
     */
    private fun releasePlayer() {
        player?.setVideoSurface(null)
        player?.removeListener(this)
        player?.release()
        player = null

        val surfaceView: SurfaceView = findViewById(R.id.surfaceView)
        surfaceView.holder.removeCallback(this)

        surface?.release()
        surface = null
    }

    private fun startPlay() {
        // The player is created paused; playback is switched on either by the slide-in end action
        // or by onPlayerStateChanged once the view is in place.
        player = ExoPlayerFactory.newSimpleInstance(this)
        player?.setVideoSurface(surface)

        val uri = "http://static.tvapp.example/tv/wizard/${AppSingleton.getLang()}/${stepFormat}.mp4"

        val userAgent = Util.getUserAgent(this, applicationInfo.name)
        val dataHttpSource = DefaultHttpDataSourceFactory(userAgent, null)
        val dataSourceFactory = DefaultDataSourceFactory(this, null, dataHttpSource)
        val extractorsFactory = DefaultExtractorsFactory()
        val loadErrorHandlingPolicy = DefaultLoadErrorHandlingPolicy()
        val videoSource = ExtractorMediaSource(
            Uri.parse(uri), dataSourceFactory, extractorsFactory,
            loadErrorHandlingPolicy, null, 1048576, null
        )

        player?.apply {
            this.addListener(this@Wizard)
        }
        player?.playWhenReady = false
        // Both flags reset position and state, so each prepare starts the clip from the beginning.
        player?.prepare(videoSource, true, true)
    }

    override fun surfaceCreated(holder: SurfaceHolder?) {
        surface = holder?.surface
        // Reattaches a new surface to a player that outlived the previous one.
        player?.setVideoSurface(surface)

        if (step > 0 && player == null) {
            startPlay()
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        surface?.release()
        surface = null
    }

    private fun showStep(code: String) {
        // Stored first so the video URL built in startPlay matches this picture's code.
        stepFormat = code
        findViewById<Button>(R.id.button).text = getString(
            when(step) {
                1    -> R.string.wizard_button_1
                2    -> R.string.wizard_button_2
                3    -> R.string.wizard_button_3
                else -> R.string.code_confirm
            }
        )

        val url = "https://static.tvapp.example/tv/wizard/${AppSingleton.getLang()}/${code}.png"

        // Any load failure leaves the wizard via startMain, so no step is ever shown without its
        // picture.
        val k = Picasso.get().load(Uri.parse(url))
        k.into(img, object : Callback {
            override fun onSuccess() {
                canShow = true
                slideInView(main)
            }

            override fun onError(e: Exception?) {
                startMain()
            }
        })

        // If no surface exists yet, the player runs without video until surfaceCreated attaches
        // one.
        if (player == null) {
            startPlay()
        }
    }

    private fun slideInView(view: View) {
        // Records when and which step was shown, then animates translationX from its parked value
        // (minus the width) to 0 over 400 ms before enabling playback.
        if (step > 0 && canShow) {
            AppSingleton.getPreference().edit()
                .putLong("last_wizard_show", System.currentTimeMillis())
                .putInt("last_wizard_step", step)
                .apply()

            view.animate().setDuration(400).withEndAction { player?.playWhenReady = true }.translationX(0f).start()
        }
    }

    override fun onPlayerError(error: ExoPlaybackException?) {
        Snackbar.make(img, "Player Error: ${error?.message}", 0).show()
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // loop the clip
        if (playbackState == Player.STATE_ENDED && !isFinishing)
            // Seeking to position 0 of the current window replays the clip; skipped while
            // finishing so a released player is not touched.
            player?.seekTo(player?.currentWindowIndex!!, 0)

        // start playback only once the content is fully slid in
        if (playbackState == Player.STATE_READY && !playWhenReady) {
            // translationX is 0 only after the slide has completed, so a player that becomes ready
            // mid-slide waits for the end action.
            if (main.translationX == 0f) {
                player?.playWhenReady = true
            }
        }
    }

    private fun startMain(uri: Uri? = null) {
        // Removing the listener stops further layout passes from sliding the view in during the
        // exit transition.
        main.removeOnLayoutChangeListener(this)

        val intent: Intent? = Intent(this, Main::class.java)
        if (uri != null) intent?.data = uri
        startActivity(intent)
        AppSingleton.sendEvent(
            "wizard",
            step.toString(),
            (uri == null).toString()
        )

        if (uri != null)
            overridePendingTransition(R.anim.fade_in, R.anim.activity_slide_to_right)
        else
            overridePendingTransition(R.anim.fade_in, R.anim.activity_slide_to_left)

        finish()
    }


    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        val w = right - left
        val h = bottom - top

        // Only real size changes rescale, which also keeps the translationX changes below from
        // re-running on every layout pass.
        if (oldRight - oldLeft != w || oldBottom - oldTop != h) {
            var newWidth = w.toFloat()
            var newHeight = h.toFloat()

            // fit a 16:9 area into the new bounds
            val aspectSource = newWidth / newHeight
            // Example: 1280x800 gives aspect 1.6, below 16:9, so height becomes 1280 / 1.778 = 720
            // and width stays 1280.
            if (aspectSource > 16f/9f) {
                newWidth = newHeight * (16f/9f)
            } else if (aspectSource < 16f/9f) {
                newHeight = newWidth / (16f/9f)
            }

            // Scale against a 1920-wide design: 1280 gives 0.667, so the frame is 588x295 (46% and
            // 41%) with radius 16.
            val sc = newWidth / 1920f
            val lp: ViewGroup.LayoutParams = video.layoutParams as ViewGroup.LayoutParams

            lp.height = (newHeight * 0.41f).toInt()
            lp.width = (newWidth * 0.46f).toInt()
            video.layoutParams = lp
            video.radius = 24f * sc

            // Once the picture is shown, a resize parks the view off the left edge and slides it
            // in again; before that it is only parked, hidden until the picture loads.
            if (canShow && w > 0 && h > 0) {
                v.translationX = -w.toFloat()
                slideInView(v)
            } else if (!canShow) {
                v.translationX = -w.toFloat()
            }
        }
    }
}

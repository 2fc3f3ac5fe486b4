/*
 * Hosts a WebView inside a frame that appears with a circular reveal and disappears with the
 * reverse animation. open stores the reveal centre and radii, then creates the WebView once the
 * 400 ms reveal ends (Lollipop and later) or straight away on older versions. close plays the same
 * circle from finalRadius back to startRadius, then removes this view from the given parent and
 * destroys the WebView. Because the WebView exists only after createView, every use of myWebView
 * checks isInitialized first. A back press with no page history cancels the result listener and
 * asks the Main activity to close the view.
 */
package tv.zaltato.android.v2.ui.common

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import tv.zaltato.android.R
import tv.zaltato.android.activity.Main

class MyWebView : FrameLayout {

    /**
     * Created in createView rather than a constructor, so it stays uninitialized while the reveal
     * animation runs.
     */
    private lateinit var myWebView: WebView
    /**
     * Kept so a back press on the first page can report a cancel; close clears it so no cancel is
     * reported after closing starts.
     */
    private var myWebClientListener: MyWebClient.WebResultListener? = null

    /**
     * A new value loads at once if the WebView exists; otherwise createView loads the stored value
     * later. Setting the same URL again does nothing, so this setter never forces a reload.
     */
    var url: String = ""
        set(value) {
            if (value != field) {
                field = value
                if (this::myWebView.isInitialized)
                    myWebView.loadUrl(value)
            }
        }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(
            context: Context, attrs: AttributeSet?,
            defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        setBackgroundColor(ContextCompat.getColor(context, R.color.blue_grey_800))
    }

    override fun onAttachedToWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            // Gives the frame a 30-pixel elevation so it draws above lower-elevation siblings
            // while the reveal plays.
            elevation = 30f
        super.onAttachedToWindow()
    }

    /**
     * Consumes the back key-down when there is no page to go back to, leaving onKeyUp to close the
     * view; otherwise the key goes to the WebView, or to the frame before it exists.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!this::myWebView.isInitialized)
                return true
            if (!myWebView.canGoBack()) {
                return true
            }
        }

        if (this::myWebView.isInitialized)
            return myWebView.onKeyDown(keyCode, event)
        else
            return super.onKeyDown(keyCode, event)
    }

    /**
     * Back release with no history, or before the WebView exists, closes through Main, so the
     * context must be a Main activity; only the case with an existing WebView reports
     * onResultCancel.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!this::myWebView.isInitialized) {
                (context as Main).closeWebView()
                return true
            }
            if (!myWebView.canGoBack()) {
                myWebClientListener?.onResultCancel()
                (context as Main).closeWebView()
                return true
            }
        }
        if (this::myWebView.isInitialized)
            return myWebView.onKeyUp(keyCode, event)
        else
            return super.onKeyUp(keyCode, event)
    }

    /**
     * Saved by open so close can run the same circle in reverse.
     */
    var fromX = 0
    var fromY = 0
    var startRadius = 0f
    var finalRadius = 0f

    /**
     * Example: open(500, 300, 0f, 1200f) grows a circle from radius 0 to 1200 around (500, 300)
     * over 400 ms; close later shrinks it from 1200 back to 0 around the same point.
     */
    fun open(fromX: Int, fromY: Int, startRadius: Float, finalRadius: Float, listener: MyWebClient.WebResultListener? = null) {
        this.fromX = fromX
        this.fromY = fromY
        this.startRadius = startRadius
        this.finalRadius = finalRadius
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val drawCircleAnimator = ViewAnimationUtils.createCircularReveal(
                    this,
                    fromX, fromY, startRadius, finalRadius
            )
            drawCircleAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {

                }

                override fun onAnimationEnd(animation: Animator?) {
                    // Building the WebView only after the reveal ends means key events during the
                    // animation find it uninitialized.
                    createView(listener)
                }

                override fun onAnimationCancel(animation: Animator?) {

                }

                override fun onAnimationStart(animation: Animator?) {

                }
            })
            drawCircleAnimator.duration = 400
            drawCircleAnimator.start()
        } else {
            createView(listener)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun createView(listener: MyWebClient.WebResultListener?) {
        myWebView = WebView(context)
        val webSettings = myWebView.settings
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        myWebView.setBackgroundColor(Color.TRANSPARENT)
        addView(myWebView)
        // With history cleared, canGoBack is false on the first loaded page, which is what lets a
        // back press close the view.
        myWebView.clearHistory()
        myWebView.clearCache(true)
        if (!url.isEmpty())
            myWebView.loadUrl(url)
        this.myWebClientListener = listener
        // The listener passed to open reaches both MyWebClient and the back-key cancel path in
        // onKeyUp.
        myWebView.webViewClient = MyWebClient(listener)
        myWebView.requestFocus()
    }


    fun close(viewGroup: ViewGroup) {
        // Cleared first so a back press during the closing animation cannot report a cancel.
        myWebClientListener = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val drawCircleAnimator = ViewAnimationUtils.createCircularReveal(this, fromX, fromY, finalRadius, startRadius)

            drawCircleAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {

                }

                override fun onAnimationEnd(animation: Animator?) {
                    visibility = View.GONE
                    viewGroup.removeView(this@MyWebView)
                    // Covers a close that arrives before the reveal finished and created the
                    // WebView.
                    if (this@MyWebView::myWebView.isInitialized)
                        myWebView.destroy()
                }

                override fun onAnimationCancel(animation: Animator?) {

                }

                override fun onAnimationStart(animation: Animator?) {

                }
            })
            drawCircleAnimator.duration = 400
            drawCircleAnimator.start()
        } else {
            viewGroup.removeView(this)
            if (this::myWebView.isInitialized)
                myWebView.destroy()
        }
    }
}

/*
 * Full-screen pager activity that shows a gallery of image and video items, one per page, under a
 * title bar (page indicator, back, share) and over a caption bar. onCreate reads the start
 * position and a serializable media source from the intent and wires the views. It then loads the
 * collection in a main-thread coroutine, and only after that load does it build the color and
 * slide animators, attach the page listener and install the fragment adapter, in that order.
 * Paging updates contentPosition, recolors the bars by scrubbing the color animators, hands the
 * status view coordinator to the settled fragment, and refreshes the indicator, caption, share
 * state and analytics through updateView. Child fragments call fragmentMediaLoaded, didTapMedia
 * and mediaWasZoomedIn to enable sharing and to slide the bars in and out.
 */
package com.solvalor.barcelona.activities

import android.Manifest
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.common.base.Optional
import com.google.common.collect.ImmutableMap
import com.welvotec.library.logging.Log
import com.solvalor.barcelona.BarcelonaApplication
import com.solvalor.barcelona.R
import com.solvalor.barcelona.StatusView
import com.solvalor.barcelona.StatusViewCoordinator
import com.solvalor.barcelona.analytics.AbstractNavigationContext
import com.solvalor.barcelona.analytics.AnalyticsManager
import com.solvalor.barcelona.analytics.DelegatingNavigationContext
import com.solvalor.barcelona.analytics.EventContentType
import com.solvalor.barcelona.analytics.NavigationContext
import com.solvalor.barcelona.fragments.ImageDetailFragment
import com.solvalor.barcelona.fragments.VideoPlayerFragment
import com.solvalor.barcelona.mediaDetail.GalleryViewPager
import com.solvalor.barcelona.mediaDetail.MediaCollectionSource
import com.solvalor.barcelona.mediaDetail.MediaDetailVideoSource
import com.solvalor.barcelona.persistence.model.ImageContentElement
import com.solvalor.barcelona.persistence.model.MediaContentElement
import com.solvalor.barcelona.persistence.model.VideoContentElement
import com.solvalor.barcelona.propertyManager.ColorRef
import com.solvalor.barcelona.propertyManager.FontRef
import com.solvalor.barcelona.propertyManager.FontSizeRef
import com.solvalor.barcelona.util.Util
import java.io.Serializable
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class PagingMediaActivity : AppCompatActivity() {
    /**
     * Index of the page being shown: taken from the intent, then set by onPageSelected, and read
     * by every update, share and analytics step.
     */
    internal var contentPosition: Int = 0
    /**
     * Stays null when the intent has no extras; loadGalleryContent then does nothing and the
     * screen keeps its initial state.
     */
    private var mediaCollectionSource: MediaCollectionSource? = null
    /**
     * Assigned only inside loadGalleryContent, so updateView checks isInitialized before reading
     * it.
     */
    internal lateinit var galleryContent: List<MediaContentElement>
    private lateinit var galleryFragmentAdapter: GalleryFragmentAdapter

    // UI Components
    private var viewPager: GalleryViewPager? = null
    private lateinit var statusView: StatusView
    private lateinit var titleViewLayout: RelativeLayout
    private lateinit var itemIndicatorTextView: TextView
    private lateinit var backButton: ImageButton
    private lateinit var shareButton: ImageButton
    private lateinit var captionTextView: TextView

    // Logic and Animations
    private var currentViewPagerFragment: Fragment? = null
    /**
     * True from a reload request until the next load attempt ends either way; while true, and with
     * no adapter content, updateView shows LOADING instead of ERROR.
     */
    internal var contentReloading: Boolean = false
    /**
     * Follows whether the current page's media has finished loading; it starts false, so the share
     * button begins disabled.
     */
    private var sharingEnabled: Boolean = false
    /**
     * True while the title and caption bars are in place, false while they are slid off screen.
     */
    private var mediaUIOnScreen = true
    private lateinit var titleViewLayoutColorAnimator: ValueAnimator
    private lateinit var captionTextViewTextColorAnimator: ValueAnimator
    private lateinit var captionTextViewBackgroundColorAnimator: ValueAnimator
    private lateinit var titleViewLayoutSlideOutAnimator: ObjectAnimator
    private lateinit var captionSlideOutAnimator: ObjectAnimator
    /**
     * Set by the first getItem call for the start position, so only that one video fragment is
     * created with autoplay.
     */
    private var tappedMediaPreviouslyLoaded: Boolean = false
    /**
     * Starts at -1, which no pager position equals, so the first page shown is always logged.
     */
    private var lastReportedAnalyticsPosition = -1

    companion object {
        private val CONTENT_POSITION_INTENT_KEY = PagingMediaActivity::class.java.name + ".contentPosition"
        private val MEDIA_COLLECTION_SOURCE_INTENT_KEY = PagingMediaActivity::class.java.name + ".mediaCollectionSource"
        private const val REQUEST_WRITE_EXTERNAL_STORAGE = 1
        /**
         * Scales a page offset to an animator play time; it is large so fractional swipe offsets
         * survive the conversion to a Long. With 3 items the duration is 2 × 10^10, and offset 1.5
         * gives play time 1.5 × 10^10, three quarters of the way through.
         */
        private const val COLOR_ANIMATOR_POSITION_MULTIPLIER: Long = 10_000_000_000L
        /**
         * translationY values in pixels: the title bar moves from 0 to -300 (up) and the caption
         * from 0 to 300 (down).
         */
        private const val TRANSLATE_Y_BASE_VALUE = 0.0f
        private const val TRANSLATE_Y_POSITIVE = 300.0f
        private const val TRANSLATE_Y_NEGATIVE = -300.0f
        private const val TRANSLATE_Y_DURATION: Long = 500
        private val UI_BACKGROUND_LIGHT_COLOR = Color.parseColor("#DD000000")
        private val UI_BACKGROUND_DARK_COLOR = Color.parseColor("#FF000000")
        private val UI_BACKGROUND_VISIBLE_COLOR = Color.parseColor("#DD000000")
        private val UI_BACKGROUND_INVISIBLE_COLOR = Color.parseColor("#00000000")
        private val UI_TEXT_VISIBLE_COLOR = Color.parseColor("#FFFFFF")
        private val UI_TEXT_INVISIBLE_COLOR = Color.parseColor("#00FFFFFF")
        private val SHARE_DISABLED_COLOR = Color.parseColor("#32FFFFFF")

        /**
         * The source is cast to Serializable, so a source that does not implement it fails here
         * with ClassCastException. The parent navigation context is added to the intent for
         * createNavigationContext to read back.
         */
        fun createIntent(context: Context, contentPosition: Int, mediaCollectionSource: MediaCollectionSource, navigationContext: Optional<NavigationContext>): Intent {
            val intent = Intent(context, PagingMediaActivity::class.java)
            intent.putExtra(CONTENT_POSITION_INTENT_KEY, contentPosition)
            intent.putExtra(MEDIA_COLLECTION_SOURCE_INTENT_KEY, mediaCollectionSource as Serializable)
            AbstractNavigationContext.addParentNavigationContextToIntent(intent, navigationContext)
            return intent
        }
    }

    /**
     * Registered only after content has loaded, so galleryContent and the adapter exist whenever
     * it runs.
     */
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {}
        override fun onPageSelected(position: Int) {
            contentPosition = position
            val fragmentAtPos = galleryFragmentAdapter.getRegisteredFragment(contentPosition)
            // The new page's load state decides sharing at once; a video page hides its caption.
            fragmentAtPos?.let {
                when (it) {
                    is PagingMediaFragment -> sharingEnabled = it.mediaDidLoad()
                    is VideoPlayerFragment -> captionTextView.visibility = View.GONE
                }
            }
            // With no explicit status, updateView derives one from the adapter, then refreshes the
            // indicator, caption, share button and analytics for the new position.
            updateView()
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // An offset of 0 means the pager has settled on a page. Only then is the coordinator
            // moved from the old fragment to the new one, so one fragment at a time drives the
            // status view.
            if (positionOffset == 0.0f) {
                (currentViewPagerFragment as? PagingMediaFragment)?.setStatusViewCoordinator(null)
                // onPageSelected has already moved contentPosition to the settled page.
                val newFragment = galleryFragmentAdapter.getRegisteredFragment(contentPosition)
                newFragment?.let {
                    if (it is PagingMediaFragment) {
                        it.setStatusViewCoordinator(statusViewCoordinator)
                    }
                    currentViewPagerFragment = it
                }
            }

            // The caption is hidden only once settled on a video page; during a swipe it stays
            // visible so the color animators can fade it.
            captionTextView.let { captionView ->
                captionView.visibility = if (positionOffset == 0.0f && galleryContent[position] is VideoContentElement) View.GONE else View.VISIBLE
            }

            // Single-item galleries never initialize the color animators, so this guard is
            // required. After it, a video at the current position is paused on every scroll
            // callback.
            if (galleryContent.size > 1) {
                val offset = position + positionOffset
                titleViewLayoutColorAnimator.currentPlayTime = (offset * COLOR_ANIMATOR_POSITION_MULTIPLIER).toLong()
                captionTextViewTextColorAnimator.currentPlayTime = (offset * COLOR_ANIMATOR_POSITION_MULTIPLIER).toLong()
                captionTextViewBackgroundColorAnimator.currentPlayTime = (offset * COLOR_ANIMATOR_POSITION_MULTIPLIER).toLong()
            }

            (galleryFragmentAdapter.getRegisteredFragment(contentPosition) as? VideoPlayerFragment)?.pausePlayback()
        }
    }

    /**
     * Passed to the settled PagingMediaFragment so it can drive the shared status view. A status
     * it sends goes through updateView, which also refreshes the rest of the UI.
     */
    private val statusViewCoordinator = object : StatusViewCoordinator {
        override fun setReloadListener(reloadListener: StatusView.ReloadListener) {
            statusView.setReloadListener(reloadListener)
        }

        override fun setStatusViewStatus(status: StatusView.Status?) {
            updateView(status)
        }

        override fun setErrorMessage(message: String) {
            statusView.setErrorMessage(message)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_detail)
        // Without extras both fields keep their defaults: position 0 and a null source.
        intent.extras?.let {
            contentPosition = it.getInt(CONTENT_POSITION_INTENT_KEY)
            mediaCollectionSource = it.getSerializable(MEDIA_COLLECTION_SOURCE_INTENT_KEY) as MediaCollectionSource
        }

        // The views must be found before loadGalleryContent, because its coroutine configures
        // animators and status on them.
        configureStatusBar()
        configureTitleViewUI()
        configureCaptionUI()
        configureStatusView()
        loadGalleryContent()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the listener added in configureViewPager.
        viewPager?.removeOnPageChangeListener(pageChangeListener)
    }

    private fun configureStatusBar() {
        // Below Lollipop the theme's status bar is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.BLACK
        }
    }

    private fun configureTitleViewUI() {
        titleViewLayout = findViewById(R.id.activity_media_detail_title_relative_layout)
        itemIndicatorTextView = findViewById(R.id.activity_media_detail_item_indicator_text_view)
        backButton = findViewById(R.id.activity_media_detail_back_button)
        shareButton = findViewById(R.id.activity_media_detail_share_button)

        // sharingEnabled is still false here, so the button starts disabled with the dimmed tint.
        shareButton.let {
            it.isEnabled = sharingEnabled
            Util.setDrawableTint(it.drawable, if (it.isEnabled) Color.WHITE else SHARE_DISABLED_COLOR)
            it.setBackgroundColor(Color.parseColor("#00000000"))
            it.setOnClickListener {
                viewPager?.let { pager ->
                    val fragment = galleryFragmentAdapter.instantiateItem(pager, contentPosition)
                    // instantiateItem returns the pager's fragment for the position and registers
                    // it; sharing proceeds only once that fragment reports its media loaded.
                    if (fragment is PagingMediaFragment && fragment.mediaDidLoad()) {
                        requestPermissionAndPerformShare()
                    }
                }
            }
        }

        backButton.let {
            Util.setDrawableTint(it.drawable, Color.WHITE)
            it.setBackgroundColor(Color.parseColor("#00000000"))
            it.setOnClickListener { finish() }
        }
    }

    private fun configureCaptionUI() {
        captionTextView = findViewById(R.id.activity_media_detail_caption_text_view)
        captionTextView.apply {
            setTextColor(ColorRef.MEDIA_DETAIL_CAPTION.get())
            setTypeface(FontRef.MEDIA_DETAIL_CAPTION.get())
            setTextSize(FontSizeRef.MEDIA_DETAIL_CAPTION.get())
            // Lets long captions scroll inside the bar; updateMediaCaption scrolls back to the top
            // on each image page.
            movementMethod = ScrollingMovementMethod()
        }
    }

    private fun configureStatusView() {
        statusView = findViewById(R.id.activity_media_detail_no_content_view)
        statusView.let {
            it.applyMediaDetailStyling()
            it.visibility = View.INVISIBLE
            // Marks a reload so updateView shows LOADING right away; the coroutine in
            // loadGalleryContent runs later and clears the flag.
            it.setReloadListener {
                contentReloading = true
                loadGalleryContent()
                updateView()
            }
        }
    }

    internal fun configureViewPager() {
        // Called on every successful load.
        viewPager = findViewById(R.id.activity_media_detail_view_pager)
        viewPager?.addOnPageChangeListener(pageChangeListener)
    }

    internal fun configureColorAnimators() {
        // One item needs no page-to-page blending: the bars get fixed colors and the animators
        // stay uninitialized.
        if (galleryContent.size == 1) {
            applyDefaultUIStyle()
            return
        }

        val (uiBackgroundColors, uiTextColors, uiTextViewBackgroundColors) = getValueAnimatorColorLists()

        // Each animator holds one color per gallery item, in gallery order. It is never started,
        // only scrubbed through currentPlayTime in onPageScrolled.
        titleViewLayoutColorAnimator = ValueAnimator.ofObject(ArgbEvaluator(), *uiBackgroundColors.toTypedArray()).apply {
            // The duration spans pages 0 to size-1; with 4 items it is 3 × 10^10.
            duration = (galleryContent.size - 1) * COLOR_ANIMATOR_POSITION_MULTIPLIER
            addUpdateListener { titleViewLayout.setBackgroundColor(it.animatedValue as Int) }
        }

        captionTextViewTextColorAnimator = ValueAnimator.ofObject(ArgbEvaluator(), *uiTextColors.toTypedArray()).apply {
            duration = (galleryContent.size - 1L) * COLOR_ANIMATOR_POSITION_MULTIPLIER
            addUpdateListener { captionTextView.setTextColor(it.animatedValue as Int) }
        }

        captionTextViewBackgroundColorAnimator = ValueAnimator.ofObject(ArgbEvaluator(), *uiTextViewBackgroundColors.toTypedArray()).apply {
            duration = (galleryContent.size - 1) * COLOR_ANIMATOR_POSITION_MULTIPLIER
            addUpdateListener { captionTextView.setBackgroundColor(it.animatedValue as Int) }
        }
    }

    internal fun configureUIAnimators() {
        // start() slides a bar off screen and reverse() brings it back; didTapMedia and
        // mediaWasZoomedIn choose which.
        titleViewLayoutSlideOutAnimator = ObjectAnimator.ofFloat(titleViewLayout, "translationY", TRANSLATE_Y_BASE_VALUE, TRANSLATE_Y_NEGATIVE).apply {
            duration = TRANSLATE_Y_DURATION
        }
        captionSlideOutAnimator = ObjectAnimator.ofFloat(captionTextView, "translationY", TRANSLATE_Y_BASE_VALUE, TRANSLATE_Y_POSITIVE).apply {
            duration = TRANSLATE_Y_DURATION
        }
    }

    internal fun configureMediaFragmentAdapter() {
        // Rebuilt with the newly loaded list on each successful load.
        galleryFragmentAdapter = GalleryFragmentAdapter(supportFragmentManager, galleryContent)
        viewPager?.apply {
            adapter = galleryFragmentAdapter
            // Set after the adapter so the pager opens at the tapped position.
            currentItem = contentPosition
        }
        // Runs once after load, because setting currentItem here may not raise onPageSelected for
        // the start page.
        updateView()
    }

    private fun updateView(fragmentStatus: StatusView.Status? = null) {
        // An explicit status from a fragment wins. Otherwise content loaded gives HIDDEN, a
        // pending reload gives LOADING, and anything else gives ERROR, including an empty gallery
        // or a failed first load.
        val status = fragmentStatus ?: when {
            ::galleryFragmentAdapter.isInitialized && galleryFragmentAdapter.hasContent() -> StatusView.Status.HIDDEN
            contentReloading -> StatusView.Status.LOADING
            else -> StatusView.Status.ERROR
        }
        statusView.setStatus(status)
        // Before a gallery has loaded there is nothing to index, caption or share.
        if (!::galleryContent.isInitialized) return
        updateItemIndicator()
        updateMediaCaption()
        updateShareButton()
        logPageViewIfNeeded()
    }

    private fun updateItemIndicator() {
        // Shown 1-based: position 0 of 5 items passes 1 and 5 into the string resource.
        itemIndicatorTextView.text = String.format(Locale.CANADA, resources.getString(R.string.item_indicator), contentPosition + 1, galleryContent.size)
    }

    private fun updateMediaCaption() {
        val currentElement = galleryContent[contentPosition]
        // Only image elements have captions; any other element clears the text.
        val captionText = when (currentElement) {
            is ImageContentElement -> {
                captionTextView.scrollTo(0, 0)
                // The caption is trimmed and the credit gets a trailing period: caption "Harbour
                // view " with credit "Staff" gives "Harbour view Staff.", and with neither the
                // text is a single space.
                val caption = currentElement.caption.orNull()?.trim() ?: ""
                val credit = currentElement.credit.orNull()?.let { "$it." } ?: ""
                String.format(Locale.CANADA, "%s %s", caption, credit)
            }
            else -> ""
        }
        captionTextView.text = captionText
    }

    private fun updateShareButton() {
        shareButton.let {
            it.isEnabled = sharingEnabled
            Util.setDrawableTint(it.drawable, if (sharingEnabled) Color.WHITE else SHARE_DISABLED_COLOR)
        }
    }

    private fun loadGalleryContent() {
        mediaCollectionSource?.let { source ->
            CoroutineScope(Dispatchers.Main).async {
                try {
                    val content = source.mediaCollection.get()
                    Log.d("Successfully loaded gallery content from gallery source")
                    contentReloading = false
                    // A null collection throws here and goes down the failure path.
                    galleryContent = content!!.toList()
                    // The order matters: animators need galleryContent, the listener needs the
                    // animators, and the adapter must exist before updateView and the page
                    // callbacks use it.
                    configureColorAnimators()
                    configureUIAnimators()
                    configureViewPager()
                    configureMediaFragmentAdapter()

                } catch (exc: Throwable) {
                    // The flag is cleared so updateView shows ERROR, unless an adapter with
                    // content survives from an earlier successful load.
                    Log.e("Failed to load gallery content from gallery source")
                    contentReloading = false
                    updateView()
                }
            }
        }
    }

    private fun requestBitmapFromFragment(): Bitmap? {
        // Returns null when there is no pager or the current page is not an image fragment.
        return viewPager?.let { pager ->
            val fragment = galleryFragmentAdapter.instantiateItem(pager, contentPosition)
            if (fragment is ImageDetailFragment) fragment.imageBitmap else null
        }
    }

    private fun requestYouTubeLinkFromFragment(): String? {
        // Returns null when there is no pager or the current page is not a video fragment.
        return viewPager?.let { pager ->
            val fragment = galleryFragmentAdapter.instantiateItem(pager, contentPosition)
            if (fragment is VideoPlayerFragment) fragment.getYouTubeLink() else null
        }
    }

    private fun requestPermissionAndPerformShare() {
        // Sharing runs only with write-storage permission; otherwise the request goes out and
        // onRequestPermissionsResult resumes the share.
        val context = BarcelonaApplication.getApplication().applicationContext
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_WRITE_EXTERNAL_STORAGE)
        } else {
            shareContent()
        }
    }

    private fun shareContent() {
        // getItem builds a new fragment, and only its type is used here to choose the sharer. The
        // bitmap or link comes from the pager's registered fragment.
        val fragment = galleryFragmentAdapter.getItem(contentPosition)
        val mediaSharer =
            when (fragment) {
                is ImageDetailFragment -> mediaCollectionSource?.getSharer(this, contentPosition, Optional.fromNullable(requestBitmapFromFragment()), Optional.absent<URI>())
                is VideoPlayerFragment -> mediaCollectionSource?.getSharer(this, contentPosition, Optional.absent(), Optional.fromNullable(
                        URI.create(requestYouTubeLinkFromFragment() ?: "")))
                else -> null
            }

        // A missing source, an unsupported page type or an absent sharer all end in the error
        // toast.
        if (mediaSharer != null && mediaSharer.isPresent()) {
            mediaSharer.get().share()
        } else {
            Toast.makeText(this, resources.getString(R.string.sharing_error), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
            // Only one permission is requested, so its result is at index 0; an empty result
            // counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareContent()
            } else {
                Toast.makeText(this, resources.getString(R.string.image_share_permission_required), Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun fragmentMediaLoaded(fragment: Fragment) {
        // Fragments preloaded off screen also call this. Only the fragment at the current position
        // turns sharing on, so the button reflects the visible page.
        val registeredFragment = galleryFragmentAdapter.getRegisteredFragment(contentPosition)
        if (registeredFragment != null && registeredFragment == fragment) {
            sharingEnabled = true
            updateView()
        }
    }

    /**
     * Each tap flips the bars: start() hides them when shown, and reverse() restores them when
     * hidden.
     */
    fun didTapMedia() {
        (if (mediaUIOnScreen) titleViewLayoutSlideOutAnimator.start() else titleViewLayoutSlideOutAnimator.reverse())
        (if (mediaUIOnScreen) captionSlideOutAnimator.start() else captionSlideOutAnimator.reverse())
        mediaUIOnScreen = !mediaUIOnScreen
    }

    fun mediaWasZoomedIn() {
        // Only restores the bars if they are hidden; it never hides them.
        if (!mediaUIOnScreen) {
            titleViewLayoutSlideOutAnimator.reverse()
            captionSlideOutAnimator.reverse()
            mediaUIOnScreen = !mediaUIOnScreen
        }
    }

    /**
     * Read-only view of mediaUIOnScreen for callers outside the activity.
     */
    val isMediaUIOnScreen: Boolean
        get() = mediaUIOnScreen

    private fun createNavigationContext(): NavigationContext {
        // Wraps the parent context from the intent extra, or an absent parent when the extra is
        // missing.
        val parent = intent.getSerializableExtra(AbstractNavigationContext.INTENT_KEY_PARENT)
        return if (parent != null) DelegatingNavigationContext(parent as NavigationContext)
        else DelegatingNavigationContext(Optional.absent())
    }

    private fun logPageViewIfNeeded() {
        // Check for the change in page only
        val currentPage = viewPager?.currentItem ?: return
        if (currentPage == lastReportedAnalyticsPosition) {
            return
        }

        // Only video and image fragments log a page view, and a video also sends its name. If no
        // fragment is registered yet, nothing is logged, but the position is still recorded below.
        val fragment = galleryFragmentAdapter.getRegisteredFragment(contentPosition)
        fragment?.let { frag ->
            when (frag) {
                is VideoPlayerFragment -> AnalyticsManager.getInstance().logPageView(createNavigationContext(), EventContentType.Video, Optional.of<Map<String, String>>(ImmutableMap.of("videoName", frag.getVideoName())))
                is ImageDetailFragment -> AnalyticsManager.getInstance().logPageView(createNavigationContext(), EventContentType.Photo)
            }
        }

        lastReportedAnalyticsPosition = currentPage
    }

    /**
     * Builds three parallel lists with one entry per image or video element, in gallery order;
     * these become the keyframes of the three color animators.
     */
    private fun getValueAnimatorColorLists(): Triple<IntArray, IntArray, IntArray> {
        val uiBackgroundColors: MutableList<Int> = ArrayList()
        val uiTextColors: MutableList<Int> = ArrayList()
        val uiTextViewBackgroundColors: MutableList<Int> = ArrayList()
        for (element in galleryContent) {
            when (element) {
                is ImageContentElement -> {
                    uiBackgroundColors.add(UI_BACKGROUND_LIGHT_COLOR)
                    uiTextColors.add(UI_TEXT_VISIBLE_COLOR)
                    uiTextViewBackgroundColors.add(UI_BACKGROUND_VISIBLE_COLOR)
                }
                is VideoContentElement -> {
                    uiBackgroundColors.add(UI_BACKGROUND_DARK_COLOR)
                    uiTextColors.add(UI_TEXT_INVISIBLE_COLOR)
                    uiTextViewBackgroundColors.add(UI_BACKGROUND_INVISIBLE_COLOR)
                }
            }
        }
        return Triple(uiBackgroundColors.toIntArray(), uiTextColors.toIntArray(), uiTextViewBackgroundColors.toIntArray())
    }

    private fun applyDefaultUIStyle() {
        // Used only for single-item galleries, so the first element decides the fixed colors.
        when (galleryContent[0]) {
            is ImageContentElement -> configureDefaultUIForImageContent()
            is VideoContentElement -> configureDefaultUIForVideoContent()
        }
    }

    private fun configureDefaultUIForImageContent() {
        titleViewLayout.setBackgroundColor(UI_BACKGROUND_LIGHT_COLOR)
        captionTextView.setTextColor(UI_TEXT_VISIBLE_COLOR)
        captionTextView.setBackgroundColor(UI_BACKGROUND_VISIBLE_COLOR)
    }

    private fun configureDefaultUIForVideoContent() {
        titleViewLayout.setBackgroundColor(UI_BACKGROUND_DARK_COLOR)
        captionTextView.setTextColor(UI_TEXT_INVISIBLE_COLOR)
        captionTextView.setBackgroundColor(UI_BACKGROUND_INVISIBLE_COLOR)
    }

    /**
     * Pages are FragmentStatePagerAdapter fragments, which can be destroyed and recreated while
     * paging.
     */
    private inner class GalleryFragmentAdapter(fragmentManager: FragmentManager, private val mediaContent: List<MediaContentElement>) : FragmentStatePagerAdapter(fragmentManager) {
        /**
         * Maps a position to its live fragment, because getItem always builds a new instance.
         * Entries are added in instantiateItem and removed in destroyItem.
         */
        private val registeredFragments = SparseArray<Fragment?>()

        override fun getCount(): Int {
            return mediaContent.size
        }

        override fun getItem(position: Int): Fragment {
            // True only for the first fragment built at the current position, so recreating a page
            // later never autoplays.
            val shouldAutoplay = contentPosition == position && !tappedMediaPreviouslyLoaded
            if (shouldAutoplay) {
                tappedMediaPreviouslyLoaded = true
            }

            val mediaElement = mediaContent[position]
            // Images never autoplay. Any element that is neither an image nor a video throws
            // ClassCastException.
            return when (mediaElement) {
                is ImageContentElement -> ImageDetailFragment.newInstance(mediaElement.url, false)
                is VideoContentElement -> VideoPlayerFragment.newInstance(MediaDetailVideoSource(mediaElement), shouldAutoplay)
                else -> throw ClassCastException("Expected an ImageContentElement or VideoContentElement but found neither")
            }
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The superclass returns the existing fragment for the position or creates one through
            // getItem; either way it is recorded for getRegisteredFragment.
            val fragment = super.instantiateItem(container, position) as Fragment
            registeredFragments.put(position, fragment)
            return fragment
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Removed before the superclass destroys the page, so lookups return null instead of a
            // destroyed fragment.
            registeredFragments.remove(position)
            super.destroyItem(container, position, obj)
        }

        /**
         * Returns null for positions that are not currently instantiated.
         */
        fun getRegisteredFragment(position: Int): Fragment? {
            return registeredFragments.get(position)
        }

        /**
         * False for an empty gallery, which makes updateView show ERROR, or LOADING during a
         * reload.
         */
        fun hasContent(): Boolean {
            return mediaContent.isNotEmpty()
        }
    }
}

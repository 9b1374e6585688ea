package com.solvalor.barcelona.fragments

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragmentX
import com.welvotec.library.logging.Log
import com.solvalor.barcelona.BarcelonaApplication
import com.solvalor.barcelona.R
import com.solvalor.barcelona.StatusView
import com.solvalor.barcelona.StatusViewCoordinator
import com.solvalor.barcelona.activities.PagingMediaActivity
import com.solvalor.barcelona.activities.PagingMediaFragment
import com.solvalor.barcelona.mediaDetail.MediaCollectionSource
import com.solvalor.barcelona.persistence.model.VideoContentElement
import com.solvalor.barcelona.requests.APIManager
import com.solvalor.barcelona.tweaks.BarcelonaTweaks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * A fragment which loads a YouTube video into a [com.google.android.youtube.player.YouTubePlayerView]
 */
class VideoPlayerFragment : YouTubePlayerSupportFragmentX(),
                            YouTubePlayer.OnInitializedListener,
                            YouTubePlayer.PlaybackEventListener,
                            YouTubePlayer.PlayerStateChangeListener,
                            PagingMediaFragment
{
    private var videoMediaSource: MediaCollectionSource? = null

    /**
     * YouTube ID of the video which is to be loaded in this fragment.
     */
    private var youTubeVideoID: String? = null


    /**
     * The currently loaded video's title, if known.  Scraped from same content element as
     * `youTubeVideoID`.
     */
    private var videoTitle: String? = null

    /**
     * API key for configuring YouTube player
     */
    private lateinit var youTubeApiKey: String

    /**
     * Reference to an activity containing this fragment.
     */
    private var pagingMediaActivity: PagingMediaActivity? = null

    /**
     * Reference to YouTube player.  Used to start the video after it's been loaded
     */
    private var youTubePlayer: YouTubePlayer? = null

    /**
     * Whether or not this media is a video, and if it's currently playing.
     */
    private var mediaPlaying = false

	/**
	 * Keeps track of if this media is loaded
	 */
	private var videoDidLoad = false

    /**
     * Whether or not this fragment is attempting to load its media.
     */
    private var videoLoading = false

	/**
	 * The [StatusViewCoordinator] which is in charge of managing the view state based on
	 * the data that is being loaded.
	 */
	private var statusViewCoordinator : StatusViewCoordinator? = null

	/**
	 * The [StatusView.Status] of the current fragment.  This is saved for reuse if the status
	 * view changes position.
	 */
	private var statusViewStatus : StatusView.Status? = null

    /**
     * If true, the video should begin playing once it has loaded onto the screen.
     */
    private var shouldPlayVideoOnLoad = true

    override fun onCreateView(layoutInflater: LayoutInflater,
                              container: ViewGroup?,
                              bundle: Bundle?): View
    {
        // Only a PagingMediaActivity host gets UI toggling, load callbacks and error dialogs.
        // Under any other host those calls become no-ops through the null reference.
        if (activity is PagingMediaActivity)
        {
            pagingMediaActivity = activity as PagingMediaActivity
        }

        return super.onCreateView(layoutInflater, container, bundle)!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        if (savedInstanceState == null)
        {
            // Arguments come from newInstance on a first creation. After recreation, the saved
            // state is read instead. A missing shouldPlay flag defaults to true in both branches,
            // although newInstance defaults it to false.
            videoMediaSource = if (arguments?.containsKey(videoMediaSourceExtraKey)!!)
            {
                arguments!!.getSerializable(videoMediaSourceExtraKey) as MediaCollectionSource
            }
            else { null }

            shouldPlayVideoOnLoad = when (arguments?.containsKey(shouldPlayVideoOnLoadExtraKey)!!)
            {
                true -> arguments!!.getBoolean(shouldPlayVideoOnLoadExtraKey)
                else -> true
            }
        }
        else
        {
            videoMediaSource = when (savedInstanceState.containsKey(videoMediaSourceInstanceStateKey))
            {
                true -> savedInstanceState.getSerializable(videoMediaSourceInstanceStateKey) as MediaCollectionSource
                else -> null
            }

            shouldPlayVideoOnLoad = when (savedInstanceState.containsKey(shouldPlayVideoOnLoadInstanceStateKey))
            {
                true -> savedInstanceState.getBoolean(shouldPlayVideoOnLoadInstanceStateKey)
                else -> true
            }
        }

        loadVideo()
    }

    override fun onDestroyView()
    {
        // Releases the player's resources along with the view. A player created for a later view
        // is assigned again in onInitializationSuccess.
        youTubePlayer?.release()
        super.onDestroyView()
    }

	override fun onSaveInstanceState(bundle : Bundle)
	{
		super.onSaveInstanceState(bundle)
		bundle.putSerializable(videoMediaSourceInstanceStateKey, videoMediaSource)
        bundle.putBoolean(shouldPlayVideoOnLoadInstanceStateKey, shouldPlayVideoOnLoad)
	}

    /**
     * Load the media associated with this fragment.
     */
    private fun loadVideo()
    {
        videoLoading = true
        updateView()

        // With tweaks enabled and the injection preference on, a fixed video ID from resources is
        // played and the media source is ignored.
        if (	BarcelonaTweaks.areTweaksEnabled() &&
                PreferenceManager.getDefaultSharedPreferences(BarcelonaApplication.getApplication())
                    .getBoolean(getString(R.string.barcelona_tweak_inject_youTube_video), false)
        )
        {
            initializeYouTubePlayer(getString(R.string.barcelona_tweak_inject_youTube_video_id))
            return
        }

		videoMediaSource
			?.let {
				CoroutineScope(Dispatchers.Main).async {
					try
					{
						(it.getMediaCollection()
							.get())
							.let { collection ->
								(collection.first())
									.let { element ->
										(element as? VideoContentElement)
											?.let { video ->
												val youTubeID = video.getYoutubeVideoId()
													.get()
													.orNull()

												videoTitle = video.getTitle()
													.or("")



												initializeYouTubePlayer(youTubeID)
											}
											// Any other media cannot play here, so the error state is shown.
											?: showVideoErrorState()

									}

							}
					}
					catch (e: Throwable)
					{
						Log.e("Unable to retrieve a YouTube ID")
						showVideoErrorState()
					}
				}
			}
    }

	/**
	 * Bootstrap the view for playing the given [youTubeVideoID]
	 *
	 * @param youTubeVideoID The [String] of a youTube video ID to play.
	 */
	internal fun initializeYouTubePlayer(youTubeVideoID: String?)
	{
		this.youTubeVideoID = youTubeVideoID

		CoroutineScope(Dispatchers.Main).async {
			// A failed fetch, e.g. without a network, shows the error state; the deferred is never
			// awaited, so an exception left in it would be lost.
			val config = try
			{
				APIManager.fetchAppConfigIfNecessaryOrForced(false)
			}
			catch (e: Throwable)
			{
				showVideoErrorState()
				return@async
			}

			// Without a "youtube-api-key" entry in the app config, the player is never initialized
			// and the error state is shown. The lateinit key stays unset in that case.
			youTubeApiKey = config.keys.get("youtube-api-key") ?:
				run {
					showVideoErrorState()
					return@async
				}

			initialize(youTubeApiKey, this@VideoPlayerFragment)
		}
	}

    /**
     * Move the view into the error state.
     */
    internal fun showVideoErrorState()
    {
        videoLoading = false
        videoDidLoad = false
        updateView()
    }

    /**
     * Update the view based on the state of this fragment
     */
    private fun updateView()
    {
        // Loading takes priority over loaded, so a reload after success shows LOADING. When both
        // flags are false, ERROR is shown.
        statusViewStatus = when {
            videoLoading  -> StatusView.Status.LOADING
            videoDidLoad  -> StatusView.Status.HIDDEN
            else          -> StatusView.Status.ERROR
        }

        statusViewCoordinator?.setStatusViewStatus(statusViewStatus)
    }

    override fun onInitializationSuccess(provider: YouTubePlayer.Provider,
                                         player: YouTubePlayer,
                                         restored: Boolean)
    {
        youTubePlayer = player

        player.setPlaybackEventListener(this)
        youTubePlayer?.setPlayerStateChangeListener(this)

        if (!restored)
        {
            // A restored player keeps its own video, so cueing happens only on a fresh
            // initialization. A null or empty ID skips cueing and falls straight into the error
            // state, since neither loading nor loaded is set.
            when (youTubeVideoID.isNullOrEmpty())
            {
                true ->
                {
                    videoLoading = false
                    videoDidLoad = false
                    updateView()
                }

                else ->
                {
                    player.cueVideo(youTubeVideoID)
                }
            }
        }
    }

    override fun onInitializationFailure(provider: YouTubePlayer.Provider,
                                         initializationResult: YouTubeInitializationResult)
    {
        youTubePlayer = null

        when (initializationResult)
        {
            // Only these service problems offer a platform dialog the user can act on. All other
            // failures go straight to the error state.
            YouTubeInitializationResult.SERVICE_DISABLED,
            YouTubeInitializationResult.SERVICE_MISSING,
            YouTubeInitializationResult.SERVICE_VERSION_UPDATE_REQUIRED
                -> initializationResult.getErrorDialog(pagingMediaActivity, ERROR_DIALOG_REQUEST_CODE)
                                       .show()

        }

        showVideoErrorState()
    }

    override fun onPaused()
    {
        // When playback pauses while the media UI is hidden, tapping media brings the UI back so
        // the user can see controls. It is skipped if playback had not started.
        if (mediaPlaying && pagingMediaActivity?.let { !it.isMediaUIOnScreen } == true)
        {
            pagingMediaActivity?.didTapMedia()
        }

        mediaPlaying = false
    }

    override fun onPlaying()
    {
        // Sets mediaPlaying only when pagingMediaActivity is non-null, and hides the media UI if
        // it is showing. The lambda returns null, so the if-body never runs; the block exists only
        // for its side effects.
        if (!mediaPlaying && pagingMediaActivity?.let {
                if (it.isMediaUIOnScreen) {
                    it.didTapMedia()
                }

                mediaPlaying = true

                return@let null
            } != null)
        { }
    }

    override fun onStopped()
    {
        mediaPlaying = false
    }

    ////////////////////////// PlaybackEventListener Interface ////////////////////////////////

    override fun onBuffering(isBuffering: Boolean)
    {}

    override fun onSeekTo(newPositionMillis: Int)
    {}

    ////////////////////////// PlayerStateChangeListener Interface ////////////////////////////////

    override fun onVideoStarted()
    {
        // Hides the media UI only on the first start while it is on screen. Unlike onPlaying,
        // mediaPlaying is set below whether or not an activity is attached. The lambda yields null
        // or Unit, so the empty if-body is never reached by design.
        if (!mediaPlaying && pagingMediaActivity?.let {
                if (it.isMediaUIOnScreen)
                {
                    it.didTapMedia()

                    return@let null
                } else Unit
            } != null)
        { }


        mediaPlaying = true
    }

    override fun onAdStarted()
    {

    }

    override fun onVideoEnded()
    {
    }

    override fun onLoading()
    {
        videoLoading = true
        updateView()
    }

    override fun onLoaded(videoId: String?)
    {
        when (shouldPlayVideoOnLoad)
        {
            // Autoplay happens only when requested. Otherwise the video stays cued.
            true -> youTubePlayer?.play()
        }

        // Notifies the host before the status view is hidden.
        pagingMediaActivity?.fragmentMediaLoaded(this)

        videoLoading = false
        videoDidLoad = true
        updateView()
    }

    override fun onError(error: YouTubePlayer.ErrorReason?)
    {
        // An overlay covering the player stops playback with UNAUTHORIZED_OVERLAY; the player is
        // told to play again instead of showing the error state. Any other reason, or null, goes
        // to the error state.
        when (error == YouTubePlayer.ErrorReason.UNAUTHORIZED_OVERLAY)
        {
            true -> youTubePlayer?.play()
            else -> showVideoErrorState()
        }
    }

	override fun mediaDidLoad() : Boolean
	{
		return videoDidLoad
	}

	override fun setStatusViewCoordinator(coordinator : StatusViewCoordinator?)
	{
		statusViewCoordinator = coordinator?.let {
			it.setReloadListener(object : StatusView.ReloadListener
			{
				override fun requestReload()
				{
					// Retry restarts the whole lookup, including the tweak check and the media
					// collection fetch.
					loadVideo()
				}
			})

			it.setErrorMessage(getString(R.string.video_load_error))
			// Replays the last status onto a newly attached coordinator, so a status view that
			// changed position shows the same state the fragment is already in.
			it.setStatusViewStatus(statusViewStatus)

			it
		}
	}

    /**
     * Get the current YouTube video link.
     *
     * Precondition: Don't call this if [youTubeVideoID] is `null`.
     *
     * @return The YouTube video ID.
     */
    fun getYouTubeLink(): String
    {
        // Throws if called before a video ID was set, including the initial null state.
        return youTubeVideoID!!
    }

    fun getVideoName(): String = videoTitle ?: ""

    fun pausePlayback()
    {
        // isPlaying is null when no player exists, so it falls to the no-op branch.
        when (youTubePlayer?.isPlaying)
        {
            true -> youTubePlayer?.pause()
            else -> { /* Nothing should happen */ }
        }
    }

    ////////////////////////// Public Static Methods and Data Members ////////////////////////////////

    companion object
    {
        // Keys are prefixed with the class name so they cannot clash with other entries in the
        // same Bundle.
        private val videoMediaSourceExtraKey = VideoPlayerFragment::class.java.name + "videoMediaSource"
        private val videoMediaSourceInstanceStateKey = VideoPlayerFragment::class.java.name + "videoMediaSourceInstanceState"

        private val shouldPlayVideoOnLoadExtraKey = VideoPlayerFragment::class.java.name + "shouldPlayVideoOnLoad"
        private val shouldPlayVideoOnLoadInstanceStateKey = VideoPlayerFragment::class.java.name + "shouldPlayVideoOnLoadInstanceState"

        /**
         * Returns a new instance of [VideoPlayerFragment] for the given [videoMediaSource].
         *
         * @param videoMediaSource The media source holding the YouTube video that should be loaded.
         * @param shouldPlayVideoOnLoad Whether the video should start playing once loaded.
         *
         * @return A configured instance of [VideoPlayerFragment].
         */
        fun newInstance(videoMediaSource: MediaCollectionSource, shouldPlayVideoOnLoad: Boolean = false): VideoPlayerFragment
        {
            val args = Bundle()
            args.putSerializable(videoMediaSourceExtraKey, videoMediaSource)
            args.putBoolean(shouldPlayVideoOnLoadExtraKey, shouldPlayVideoOnLoad)

            return VideoPlayerFragment().apply {
                arguments = args
            }
        }

        private val ERROR_DIALOG_REQUEST_CODE = 1984
    }
}

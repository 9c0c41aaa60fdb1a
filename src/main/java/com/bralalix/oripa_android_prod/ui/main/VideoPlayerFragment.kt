/*
 * Downloads a video through its view model and plays the local file in a VideoView, showing a
 * progress bar while the media prepares or buffers. When playback completes or the download fails,
 * the fragment removes itself. Arguments travel as a Parcelable Args built by newInstance. onStart
 * wires the listeners, observes the download result and starts the download, and onStop stops
 * playback. The position is captured in onPause, saved in onSaveInstanceState, restored in
 * onCreateView and applied by seeking once the media is prepared.
 */
package com.bralalix.oripa_android_prod.ui.main

import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.VideoView
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.bralalix.oripa_android_prod.R
import com.bralalix.oripa_android_prod.network.rest.Resource
import com.bralalix.oripa_android_prod.util.TAG
import kotlinx.coroutines.launch
import timber.log.Timber

class VideoPlayerFragment : Fragment() {

    /**
     * The parcel holds three strings in a fixed order: video URL, callback URL, request key.
     * writeToParcel and createFromParcel must keep that order. Only videoCallbackUrl is non-null,
     * so only its read is asserted with !!.
     */
    class Args(
        val videoUrl: String?,
        val videoCallbackUrl: String,
        val requestKey: String?
    ) : Parcelable {
        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            with(parcel) {
                writeString(videoUrl)
                writeString(videoCallbackUrl)
                writeString(requestKey)
            }
        }

        companion object CREATOR : Parcelable.Creator<Args> {
            override fun createFromParcel(parcel: Parcel): Args {
                return Args(
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<Args?> {
                return arrayOfNulls(size)
            }
        }
    }

    companion object {
        const val ARG_VIDEO_CALLBACK_URL = "arg.video.callback.url"
        private const val ARGS = "ARGS"
        private const val PLAYBACK_TIME = "play_time"

        fun newInstance(videoUrl: String, videoCallbackUrl: String, requestKey: String? = null): VideoPlayerFragment {
            return VideoPlayerFragment().apply {
                arguments = bundleOf(
                    ARGS to Args(videoUrl, videoCallbackUrl, requestKey)
                )
            }
        }
    }

    private val viewModel: VideoPlayerViewModel by viewModels()
    /**
     * Args is read from the arguments on every access. It throws if the fragment was built without
     * arguments or without an Args under ARGS, as happens when newInstance was not used.
     */
    private val args: Args
        get() = BundleCompat.getParcelable(requireArguments(), ARGS, Args::class.java)!!

    private lateinit var videoView: VideoView
    private lateinit var progressBar: ProgressBar
    /**
     * Playback position in milliseconds. Zero means no saved position, so the prepared listener
     * seeks to 1 ms instead.
     */
    private var currentPosition = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_videoplayerview, container, false)
        videoView = view.findViewById(R.id.videoview)
        progressBar = view.findViewById(R.id.progressBar)

        // Restores the position that onSaveInstanceState wrote when the fragment was recreated.
        // getInt yields 0 when the key is absent.
        savedInstanceState?.let { bundle ->
            currentPosition = bundle.getInt(PLAYBACK_TIME)
        }

        return view
    }

    override fun onPause() {
        super.onPause()
        // videoViewを途中から再生するために一時停止時の再生位置を保存している
        currentPosition = videoView.currentPosition
        // The video is paused explicitly only below API 24. On later versions it keeps playing
        // while paused, for example in multi-window, until onStop stops it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            videoView.pause()
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start because onStop stops playback. Each start registers the listeners
        // again and starts a new download.
        initializePlayer()
    }

    override fun onStop() {
        super.onStop()
        releasePlayer()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(PLAYBACK_TIME, currentPosition)
    }

    private fun initializePlayer() {
        progressBar.visibility = View.VISIBLE

        // Media Completion listener (end of video play)
        videoView.setOnCompletionListener {
            finishFragment()
        }

        // Media Prepared listener
        videoView.setOnPreparedListener { mediaPlayer ->
            progressBar.visibility = View.GONE
            videoView.layoutParams = getVideoViewLayoutParam(videoView, mediaPlayer)

            // Set by onPause or restored from saved state, so playback resumes where it stopped.
            if (currentPosition > 0) {
                videoView.seekTo(currentPosition)
            } else {
                // No saved position; seek to 1 ms.
                videoView.seekTo(1)
            }

            videoView.start()
        }

        // Media Info listener (buffering events etc.)
        videoView.setOnInfoListener { _, what, _ ->
            return@setOnInfoListener when (what) {
                MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                    progressBar.visibility = View.GONE
                    true
                }
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                    progressBar.visibility = View.VISIBLE
                    true
                }
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                    progressBar.visibility = View.GONE
                    true
                }
                else -> {
                    false
                }
            }
        }

        // Observe the downloaded video file, replacing the observer of an earlier start.
        viewModel.getDownloadVideo().removeObservers(viewLifecycleOwner)
        // Setting the path starts preparation, which later fires the prepared listener above. A
        // Success with null data throws at the !! assertion. Loading and any other states are only
        // logged.
        viewModel.getDownloadVideo().observe(viewLifecycleOwner) { resource ->
            when (resource) {
                is Resource.Success -> {
                    // Launch video content.
                    videoView.setVideoPath(resource.data!!.absolutePath)
                }
                is Resource.Error -> finishFragment()
                else -> Timber.tag(TAG).v("viewModel.downloadVideo: Loading")
            }
        }

        // Start video downloading.
        val videoUrl = args.videoUrl
        // Without a URL the progress bar is hidden and nothing plays. The fragment stays until
        // something else removes it.
        if (videoUrl == null) {
            Timber.tag(TAG).v("initializePlayer: videoPath is null.")
            progressBar.visibility = View.GONE
        } else {
            // The coroutine is cancelled when the fragment's lifecycle is destroyed. The
            // downloaded file reaches the player through the observer registered above, not
            // through this call's return value.
            lifecycleScope.launch {
                Timber.tag(TAG).v("initializePlayer: Download video. videoPath=${args.videoUrl}")
                viewModel.downloadMovie(videoUrl)
            }
        }
    }

    private fun releasePlayer() {
        videoView.stopPlayback()
    }

    private fun getVideoViewLayoutParam(videoView: VideoView,
                                        mediaPlayer: MediaPlayer): ViewGroup.LayoutParams {
        val videoWidth = mediaPlayer.videoWidth.toFloat()
        val videoHeight = mediaPlayer.videoHeight.toFloat()
        val screenWidth = videoView.width
        val screenHeight = videoView.height
        // Taking the larger ratio makes the video fill the view in both directions before the 0.8
        // reduction. Example: a 1080x1920 view and a 1920x1080 video give ratios 0.5625 and
        // 1.7778. Scaling by 1.7778 gives 3413x1920, and the 0.8 factor gives 2730x1536.
        val scaleRatio = maxOf(screenWidth / videoWidth, screenHeight / videoHeight)
        return videoView.layoutParams.apply {
            width = (videoWidth * scaleRatio * 0.8).toInt()
            height = (scaleRatio * videoHeight * 0.8).toInt()
        }
    }

    /**
     * Called from the completion listener and on a download error. A result is set only when a
     * request key was given; it carries the callback URL. The fragment then removes itself from
     * its parent manager.
     */
    private fun finishFragment() {
        Timber.tag(TAG).d("finishFragment")
        if (!isAdded) { // == parentFragmentManager is null
            Timber.tag(TAG).d("finishFragment: is not Added its Fragment. (== parentFragmentManager is null)")
            return
        }
        // Set result.
        args.requestKey?.let { key ->
            setFragmentResult(key, Result(args.videoCallbackUrl).toBundle())
        }
        // Finish fragment.
        parentFragmentManager.beginTransaction()
            .setReorderingAllowed(true) // Lets the FragmentManager optimize the transaction.
            .remove(this)
            .commit()
    }

    /**
     * toBundle stores this result under EXTRA. fromBundle reads it back on the receiving side and
     * returns null when the bundle has no entry under that key.
     */
    data class Result(
        val videoCallbackUrl: String
    ) : Parcelable {
        fun toBundle(): Bundle = bundleOf(EXTRA to this)
        override fun describeContents() = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            with(parcel) {
                writeString(videoCallbackUrl)
            }
        }

        companion object {
            private const val EXTRA = "EXTRA"
            fun fromBundle(bundle: Bundle): Result? {
                return BundleCompat.getParcelable(bundle, EXTRA, Result::class.java)
            }

            @JvmField
            val CREATOR: Parcelable.Creator<Result> = object : Parcelable.Creator<Result> {
                override fun createFromParcel(parcel: Parcel): Result {
                    return Result(parcel.readString()!!)
                }

                override fun newArray(size: Int): Array<Result?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}

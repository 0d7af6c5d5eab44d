package com.zenritra.glean.youtube

import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * 백그라운드 재생용 미디어 세션. 세션의 플레이어는 페이지의 영상([Bridge.now])을 비추기만 하고,
 * 재생·일시정지·탐색·다음·이전은 [Web.command] 로 페이지에 보낸다.
 */
class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null
    private val player = PagePlayer()
    private val listener: (NowPlaying) -> Unit = { player.refresh() }

    override fun onCreate() {
        super.onCreate()
        session = MediaSession.Builder(this, player).build()
        Bridge.listeners.add(listener)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        Bridge.listeners.remove(listener)
        session?.release()
        session = null
        player.release()
        super.onDestroy()
    }

    private class PagePlayer : SimpleBasePlayer(Looper.getMainLooper()) {
        fun refresh() = invalidateState()

        override fun getState(): State {
            val now = Bridge.now
            val b = State.Builder()
                .setAvailableCommands(Player.Commands.Builder().addAll(
                    Player.COMMAND_PLAY_PAUSE, Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM,
                    Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_PREVIOUS,
                    Player.COMMAND_GET_CURRENT_MEDIA_ITEM, Player.COMMAND_GET_METADATA,
                    Player.COMMAND_GET_TIMELINE, Player.COMMAND_RELEASE,
                ).build())
                .setPlayWhenReady(now.playing, Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE)
            if (!now.hasVideo) return b.setPlaybackState(Player.STATE_IDLE).build()
            val item = MediaItemData.Builder(now.vid.ifEmpty { "page" })
                .setMediaMetadata(MediaMetadata.Builder().setTitle(now.title).setArtist(now.author).build())
                .setDurationUs(if (now.duration > 0) (now.duration * 1_000_000).toLong() else C.TIME_UNSET)
                .setIsSeekable(true)
                .build()
            return b.setPlaylist(listOf(item))
                .setPlaybackState(Player.STATE_READY)
                .setContentPositionMs((now.position * 1000).toLong())
                .build()
        }

        override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
            Web.command(if (playWhenReady) "play" else "pause", from = "미디어 세션")
            return Futures.immediateVoidFuture()
        }

        override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int): ListenableFuture<*> {
            when (seekCommand) {
                Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM ->
                    Web.command("next", from = "미디어 세션")
                Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM ->
                    Web.command("prev", from = "미디어 세션")
                else -> Web.command("seek", positionMs / 1000.0, from = "미디어 세션")
            }
            return Futures.immediateVoidFuture()
        }

        override fun handleRelease(): ListenableFuture<*> = Futures.immediateVoidFuture()
    }
}

/*
 * Loads the game's sound effects into a SoundPool at construction and plays them by raw resource
 * id. Most sounds map to one loaded sample. card_turn_array is also loaded six more times into a
 * ring of sample ids, and playSound cycles through that ring so quick repeats each start on a
 * separate sample.
 */
package com.quabetra.solitaire.helper

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.quabetra.solitaire.Debugging
import com.quabetra.solitaire.R

class SoundHelper(private val context: Context) {

    private val soundPool: SoundPool = SoundPool.Builder()
        .setMaxStreams(12)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    /**
     * Maps a raw resource id to the SoundPool sample id returned by load.
     */
    private val soundIds = mutableMapOf<Int, Int>()

    /**
     * Sample ids from the repeated loads, used as a ring.
     */
    private val streamIds = IntArray(6)
    private var currentStreamIndex = 0

    init {
        loadSound(context, R.raw.carddraw)
        loadSound(context, R.raw.carddrop)
        loadSound(context, R.raw.card_turn)
        loadSound(context, R.raw.card_foundation)
        loadSound(context, R.raw.collect)
        loadSound(context, R.raw.card_fixater)
        loadSound(context, R.raw.card_turn_array)

        // Load several copies of this sound so rapid repeated plays rotate through them
        repeat(6) {
            streamIds[it] = soundPool.load(context, R.raw.card_turn_array, 1)
        }
    }

    private fun loadSound(context: Context, resId: Int) {
        soundIds[resId] = soundPool.load(context, resId, 1)
    }

    private fun playNextStream() {
        val stream = streamIds[currentStreamIndex]
        // Wraps after the last slot: with six slots, index 5 advances to 0.
        currentStreamIndex = (currentStreamIndex + 1) % streamIds.size
        soundPool.play(stream, 1f, 1f, 1, 0, 1f)
    }

    private fun playSoundById(resId: Int) {
        // Resource ids that were never loaded are ignored silently.
        val soundId = soundIds[resId] ?: return
        soundPool.play(soundId, 1f, 1f, 1, 0, 1f)
    }

    fun playSound(resourceId: Int) {
        Debugging.logDebug("SoundHelper", "SOUND: playSound resourceId=$resourceId")
        if (resourceId == R.raw.card_turn_array) {
            playNextStream()
        } else {
            playSoundById(resourceId)
        }
    }

    companion object
}

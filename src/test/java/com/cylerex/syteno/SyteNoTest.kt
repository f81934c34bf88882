/*
 * Drives the SDK end to end under Robolectric: consent, the service start, capture of fed PCM, the
 * recognition stream's results in the caption window, the language menu, and the language list's
 * fetch and cache. Each test begins from freshHost, which clears the shared language manager and
 * sets a 100 ms silence timeout; most tests run a sound through startCaptions and Playback.watch.
 * Expected captions follow the stream's format "[tag] seconds s, peak n", each final result ending
 * in ". ", and the seconds count only the voiced audio.
 */
package com.cylerex.syteno

import android.app.Activity
import android.app.Notification
import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.syteno.capture.LanguageBean
import app.syteno.capture.LanguageDataBean
import app.syteno.capture.LanguageListManager
import app.syteno.capture.PlaybackCaptureReceiver
import caption.ui.FloatCaptionWindow
import caption.ui.LanguageAdapter
import com.cylerex.syteno.RobolectricHost.Playback
import com.cylerex.syteno.RobolectricHost.answerConsent
import com.cylerex.syteno.RobolectricHost.captionViews
import com.cylerex.syteno.RobolectricHost.pcm
import com.cylerex.syteno.RobolectricHost.startService
import com.cylerex.syteno.open.SyteNoSdk
import com.cylerex.syteno.open.SyteNoSdkImpl
import com.cylerex.syteno.open.SyteNoService
import com.google.gson.Gson
import com.hiservice.text2speech.longrecognize.Alternative
import com.hiservice.text2speech.longrecognize.AudioToTextInfo
import com.hiservice.text2speech.longrecognize.EndTime
import com.hiservice.text2speech.longrecognize.InfoResult
import com.hiservice.text2speech.supportedLanguages
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SyteNoTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The preferences file the language manager saves into; tests read and write its keys
     * lc_key_language_current and lc_key_language_list directly.
     */
    private val prefs = app.getSharedPreferences("lc_sp_language", Context.MODE_PRIVATE)
    /**
     * One manager is shared by every test, so freshHost resets its fields between them.
     */
    private val languages = LanguageListManager.getInstance()
    /**
     * The list as it was when the test class was built; !! fails construction if it was null.
     */
    private val standIn = supportedLanguages!!
    /**
     * The order the menu and the cache must show: "en" moves to the front and the rest keep their
     * order, so [fr, de, …, tr, en] gives [en, fr, de, …, tr].
     */
    private val standInEnglishFirst = listOf("en") + standIn.minus("en")

    @Before
    fun freshHost() {
        // Waits for an empty task on the manager's executor, so work that an earlier test queued
        // there ahead of it has been taken up before the fields are cleared.
        languages.executor.submit {}.get()
        // With no preferences and no cached result, the next start loads the list afresh instead
        // of keeping one from an earlier test.
        languages.preferences = null
        languages.cachedResult = null
        SyteNoSdk.getInstance().impl = SyteNoSdkImpl("key", "secret", null)
        // 100 ms of silence ends a stream, which keeps tests short; tests that need longer pauses
        // inside one stream raise it.
        SyteNoSdk.SPEECH_TIMEOUT_MUTE = 100
        // Null brings back the default 30 s longest stream.
        SyteNoSdk.SPEECH_TIMEOUT_MAX_DURATION = null
        // Lets the SDK's overlay check pass; one test sets it to false.
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After
    fun restoreStandIn() {
        // Some tests set supportedLanguages to null or to a short list; without this reset, every
        // later test would see that list.
        supportedLanguages = standIn
    }

    /**
     * Advances the main looper's clock by millis and runs the tasks due by then; 0 runs only the
     * tasks already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Polls for up to 5 s of real time and idles the main looper 10 ms each pass, because results
     * reach the window through it; the last assertTrue fails the test if the condition never held.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            idle(10)
        }
        assertTrue(condition())
    }

    /**
     * Playback comes first so it is the source the recorder reads; consent then sends the service
     * intent that startService takes. An empty sound makes the first read hit the end.
     */
    private fun startCaptions(sound: ByteArray = ByteArray(0)): Playback {
        val playback = Playback(sound)
        answerConsent(ok = true)
        startService()
        return playback
    }

    /**
     * Clicks the caption window's language label, which adds the menu as the newest overlay. The
     * menu is then measured and laid out at 1080 × 1920 by hand, since RecyclerView creates its
     * rows in layout and the tests click those rows.
     */
    private fun openMenu(): View {
        captionViews().first().findViewById<View>(R.id.lc_language_tv_click).performClick()
        idle()
        return captionViews().last().apply {
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 1920)
        }
    }

    @Test
    fun `consent OK starts the service, its notification and capture`() {
        // 250 ms of zero samples, 8,000 bytes, is silent, so no stream opens and the caption stays
        // empty.
        val playback = Playback(pcm(250))
        answerConsent(ok = true)
        val sent = shadowOf(app).peekNextStartedService()
        // The activity forwards the consent answer to the service as the extras "code" and "data".
        assertEquals(Activity.RESULT_OK, sent.getIntExtra("code", 0))
        assertTrue(sent.hasExtra("data"))
        val notification = shadowOf(startService().get()).lastForegroundNotification
        assertEquals(app.getString(R.string.lc_notification_title), notification.extras.getString(Notification.EXTRA_TITLE))
        // watch returns after the end is read, so position then holds all 8,000 bytes.
        assertEquals("", playback.watch())
        assertEquals(pcm(250).size, playback.position)
        // Only the caption overlay exists; the menu is added only when it is opened.
        assertEquals(1, captionViews().size)
    }

    @Test
    fun `refused consent finishes with no service`() {
        // A refused dialog finishes the activity without sending any service intent.
        assertTrue(answerConsent(ok = false).isFinishing)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun `missing keys are reported and stop the service`() {
        val codes = mutableListOf<Int>()
        // With both keys null, the callback hears -102, then -103, and the service stops itself.
        SyteNoSdk.getInstance().impl = SyteNoSdkImpl(null, null) { code, _ -> codes += code }
        answerConsent(ok = true)
        assertTrue(shadowOf(startService().get()).isStoppedBySelf)
        assertEquals(listOf(-102, -103), codes)
    }

    @Test
    fun `without the overlay permission capture stops the service`() {
        // The stop comes asynchronously, hence waitFor, and no overlay is ever added.
        ShadowSettings.setCanDrawOverlays(false)
        answerConsent(ok = true)
        val service = startService().get()
        waitFor { shadowOf(service).isStoppedBySelf }
        assertTrue(captionViews().isEmpty())
    }

    @Test
    fun `voiced playback shows the interim result, then the final one`() {
        // 900 ms is less than the 1,000 ms of trailing silence, so the stream ends and its final
        // result arrives before the sound does.
        SyteNoSdk.SPEECH_TIMEOUT_MUTE = 900
        val shown = mutableListOf<String>()
        startCaptions(pcm(500, 4000) + pcm(1000)).watch { shown += it }
        // The interim reports 500 ms of voice as 0.50 s; on failure, the message lists every
        // caption that was shown.
        assertTrue(shown.toString(), shown.contains("[en] 0.50 s, peak 4000"))
        // The final result adds ". " and replaces the interim.
        assertEquals("[en] 0.50 s, peak 4000. ", shown.last())
    }

    @Test
    fun `silence ends the stream and the next voice opens another`() {
        SyteNoSdk.SPEECH_TIMEOUT_MUTE = 600
        // A 250 ms pause after a second of voice keeps the stream; a second of silence ends it.
        val sound = pcm(1000, 4000) + pcm(250) + pcm(250, 4000) + pcm(1000) + pcm(250, 8000) + pcm(1000)
        // The voiced 1,000 ms and 250 ms form one stream of 1.25 s, because the 250 ms pause is
        // not counted. The 8000 stretch, after a second of silence, is a second stream, joined
        // after the first.
        assertEquals("[en] 1.25 s, peak 4000. [en] 0.25 s, peak 8000. ", startCaptions(sound).watch())
    }

    @Test
    fun `dragging the caption window moves it`() {
        // start adds the caption overlay directly, without consent or the service.
        val window = FloatCaptionWindow().apply { start(app) }
        idle()
        val startY = window.layoutParams!!.y
        val container = captionViews().single()
        // A touch down at y 800 and a move to 850 is a 50 px drag downward, which lowers
        // layoutParams.y by 50.
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 800f, 0))
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0f, 850f, 0))
        assertEquals(startY - 50, window.layoutParams!!.y)
    }

    @Test
    fun `close removes the window and releases captioning`() {
        // Clicking close removes the overlay and sends SyteNoService the same extra a notification
        // tap sends, as release does.
        FloatCaptionWindow().start(app)
        idle()
        captionViews().single().findViewById<View>(R.id.lc_cancel_click).performClick()
        idle()
        assertTrue(captionViews().isEmpty())
        assertTrue(shadowOf(app).nextStartedService.getBooleanExtra(SyteNoService.KEY_CLICK_NOTIFICATION, false))
    }

    @Test
    fun `a notification tap ends recording, the window and the service`() {
        // 5 s of zeros keeps capture reading while the tap arrives.
        val playback = Playback(pcm(5000))
        answerConsent(ok = true)
        val controller = startService()
        waitFor { playback.position > 0 && captionViews().isNotEmpty() }
        // savedIntent is the intent that the notification's PendingIntent would deliver.
        val tap = shadowOf(shadowOf(controller.get()).lastForegroundNotification.contentIntent).savedIntent
        // Cleared so that only the calls made by the stop are checked.
        RobolectricHost.deviceCalls.clear()
        // Delivers the tap as start id 2, as Android would to the running service.
        controller.withIntent(tap).startCommand(0, 2)
        idle()
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertTrue(captionViews().isEmpty())
        // After 300 ms for reading to stop, position must not move during the next 500 ms.
        Thread.sleep(300)
        val read = playback.position
        Thread.sleep(500)
        assertEquals(read, playback.position)
        // Stopping must unregister the audio policy and stop the projection; these calls may come
        // later, hence waitFor.
        waitFor { RobolectricHost.deviceCalls.containsAll(listOf("IAudioService.unregisterAudioPolicyAsync", "IMediaProjection.stop")) }
    }

    @Test
    fun `picking a language sets, shows and saves it, and cancel returns`() {
        startCaptions().watch()
        // Waits for the language list load queued on the executor before the menu shows the list.
        languages.executor.submit {}.get()
        val captions = captionViews().single()
        var menu = openMenu()
        // The captions are hidden while the menu is open.
        assertEquals(View.GONE, captions.visibility)
        // Row 1 is fr: en comes first, and the rest follow supportedLanguages, which starts with
        // fr.
        menu.findViewById<RecyclerView>(R.id.lc_float_language_list).getChildAt(1).performClick()
        // The label shows the display name in the default locale, and the code is saved under
        // lc_key_language_current.
        assertEquals(Locale.forLanguageTag("fr").displayName, captions.findViewById<TextView>(R.id.lc_language_tv).text)
        assertEquals("fr", prefs.getString("lc_key_language_current", null))
        assertEquals(View.VISIBLE, captions.visibility)
        assertEquals(View.GONE, menu.visibility)
        menu = openMenu()
        // Cancel closes the menu, changes nothing and shows the captions again.
        menu.findViewById<View>(R.id.lc_float_cancel).performClick()
        assertEquals(View.VISIBLE, captions.visibility)
        assertEquals(View.GONE, menu.visibility)
    }

    @Test
    fun `the saved language is recognised on the next start`() {
        // A language saved before the start is read at the start.
        prefs.edit().putString("lc_key_language_current", "de").commit()
        // "de" in the result is the tag sent with the audio, and 250 ms of voice gives 0.25 s.
        assertEquals("[de] 0.25 s, peak 4000. ", startCaptions(pcm(250, 4000) + pcm(250)).watch())
        assertEquals(Locale.GERMAN.displayName, captionViews().single().findViewById<TextView>(R.id.lc_language_tv).text)
    }

    @Test
    fun `the menu lists the service's languages, English first, and caches them`() {
        startCaptions().watch()
        languages.executor.submit {}.get()
        val adapter = openMenu().findViewById<RecyclerView>(R.id.lc_float_language_list).adapter as LanguageAdapter
        // The row codes and the saved JSON both follow the list with en first.
        assertEquals(standInEnglishFirst, adapter.items!!.map { it!!.code })
        val cached = Gson().fromJson(prefs.getString("lc_key_language_list", null), LanguageDataBean::class.java)
        assertEquals(standInEnglishFirst, cached.data!!.map { it.code })
    }

    @Test
    fun `voice starts a stream only above 1500`() {
        // An amplitude of exactly 1500 opens no stream, so only the 1552 stretch counts, giving
        // 0.25 s with that peak; a stream from the 1500 stretch would have added its own result
        // with peak 1500.
        val sound = pcm(250, 1500) + pcm(250) + pcm(250, 1552) + pcm(250)
        assertEquals("[en] 0.25 s, peak 1552. ", startCaptions(sound).watch())
    }

    @Test
    fun `voice past the longest duration ends the stream`() {
        // The 400 ms limit ends the first stream inside the second of voice, after 0.75 s, and the
        // remaining 0.25 s opens a second stream.
        SyteNoSdk.SPEECH_TIMEOUT_MAX_DURATION = 400
        val text = startCaptions(pcm(1000, 4000) + pcm(250)).watch()
        assertEquals("[en] 0.75 s, peak 4000. [en] 0.25 s, peak 4000. ", text)
    }

    @Test
    fun `an interim result shows when later or steadier, and a final one clears it`() {
        // Built with no start intent, so no capture runs; results go straight to the receiver.
        val service = Robolectric.buildService(SyteNoService::class.java).create().get()
        val receiver = PlaybackCaptureReceiver(service)
        receiver.captionWindow().start(service)
        fun receive(isFinal: Boolean, endMillis: Long, stability: Float, text: String): String {
            // Splits millis into seconds and nanoseconds: 1,500 ms gives 1 s and 500,000,000 ns.
            val end = EndTime(endMillis / 1000, endMillis % 1000 * 1_000_000)
            receiver.onReceive(AudioToTextInfo(listOf(InfoResult(isFinal, stability, end, listOf(Alternative(text))))))
            // Updates are posted to the main looper; 300 ms of its clock lets them run.
            idle(300)
            return receiver.captionWindow().contentText!!.text.toString()
        }
        assertEquals("a", receive(false, 1000, 0.5f, "a"))
        // Same end, lower stability (0.4 < 0.5), so b is dropped.
        assertEquals("a", receive(false, 1000, 0.4f, "b"))
        // Same end, higher stability, so c replaces a.
        assertEquals("c", receive(false, 1000, 0.6f, "c"))
        // An earlier end loses, even with 0.9.
        assertEquals("c", receive(false, 500, 0.9f, "d"))
        // A later end wins, even with 0.1.
        assertEquals("e", receive(false, 1500, 0.1f, "e"))
        // A final result replaces the interim.
        assertEquals("F", receive(true, 1500, 1f, "F"))
        // After a final result, an interim with an earlier end still shows, appended to the final
        // text with no space between.
        assertEquals("Fg", receive(false, 100, 0.1f, "g"))
    }

    @Test
    fun `collapsing the history trims past 10000 characters and ends long text with a space`() {
        val window = FloatCaptionWindow()
        fun collapse(text: String): String {
            // Only the given text is in the map, at key 5, before the handler message.
            window.resultMap.clear()
            window.resultMap[5L] = text
            // The window's handler takes message what 13 on the main looper, so idle runs it; its
            // output lands at key 0.
            window.getHandler().sendMessage(window.getHandler().obtainMessage(13))
            idle()
            return window.resultMap.getValue(0L)
        }
        // 12,000 characters, over 10,000, keep their last 8,667, the b's, with a space added.
        assertEquals("b".repeat(8667) + " ", collapse("a".repeat(3333) + "b".repeat(8667)))
        // 101 characters gain a trailing space; 100 stay as they are.
        assertEquals("x".repeat(101) + " ", collapse("x".repeat(101)))
        assertEquals("x".repeat(100), collapse("x".repeat(100)))
    }

    @Test
    fun `a short list gives the built-in one, and a failed answer keeps a good one`() {
        val manager = LanguageListManager()
        // The first fetch uses the default supportedLanguages and gives a good result.
        manager.fetchLanguages()
        val good = manager.cachedResult
        supportedLanguages = null
        // A null list answers code 1001 with no data, and the good result stays.
        manager.fetchLanguages()
        assertEquals(good, manager.cachedResult)
        supportedLanguages = listOf("fr", "de")
        // Two languages are too few, so the built-in DEFAULT_LANGUAGES come back instead.
        manager.fetchLanguages()
        assertEquals(LanguageListManager.DEFAULT_LANGUAGES.toList(), manager.getLanguages()!!.map { it!!.code })
    }

    @Test
    fun `a cached list is restored on the next start, and a failed one fetched again`() {
        val list = listOf(LanguageBean(null, "en"), LanguageBean(null, "sv"))
        // A saved answer with code 1000 is restored as it is, although it holds only two languages
        // and the service has none.
        prefs.edit().putString("lc_key_language_list", Gson().toJson(LanguageDataBean(1000, list, "success"))).commit()
        supportedLanguages = null
        val restored = LanguageListManager().apply { initialize(app); executor.submit {}.get() }
        assertEquals(list, restored.getLanguages())
        // A saved answer with code 1001 and no data is not used; the list is fetched again, with
        // en first.
        prefs.edit().putString("lc_key_language_list", Gson().toJson(LanguageDataBean(1001, null, "failed"))).commit()
        supportedLanguages = standIn
        val fetched = LanguageListManager().apply { initialize(app); executor.submit {}.get() }
        assertEquals(standInEnglishFirst, fetched.getLanguages()!!.map { it!!.code })
    }
}

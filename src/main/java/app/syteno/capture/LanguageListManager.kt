/*
 * Keeps one shared list of speech-to-text language codes, mirrored as JSON in shared preferences
 * and refreshed through obtainSpeechToTextSupportLanguage. initialize should get a Context first
 * so later reads and writes have a preferences store. It restores the saved copy on a
 * single-thread executor and fetches only when that copy is absent or its code is not 1000.
 * getLanguages reads cachedResult and falls back to DEFAULT_LANGUAGES when no result with code
 * 1000 is held.
 */
package app.syteno.capture

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Looper
import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread
import com.google.gson.Gson
import com.hiservice.text2speech.obtainSpeechToTextSupportLanguage
import java.util.concurrent.Executors

@RequiresApi(Build.VERSION_CODES.Q)
class LanguageListManager {

    companion object {
        private const val LANGUAGE_DATA_KEY = "lc_key_language_list"

        val DEFAULT_LANGUAGES: Array<String> by lazy(DefaultLanguagesProvider)

        private val shared by lazy { LanguageListManager() }

        /**
         * The one manager that every caption window shares.
         */
        fun getInstance(): LanguageListManager = shared

        /**
         * Tags the built-in list with code 1000 and "success" so callers treat it like a
         * successful response.
         */
        fun buildResult(
            manager: LanguageListManager,
            languages: Array<String> = DEFAULT_LANGUAGES
        ): LanguageDataBean {
            val list = languages.map { LanguageBean(null, it) }
            return LanguageDataBean(1000, list, "success")
        }

        fun fetchInBackground(manager: LanguageListManager) {
            manager.fetchLanguages()
        }

        fun restoreCache(manager: LanguageListManager) {
            val sp = manager.getPreferences(null)
            val cached = sp?.getString(LANGUAGE_DATA_KEY, null)
            if (cached != null) {
                // The saved copy overwrites whatever result is already in memory.
                manager.cachedResult = Gson().fromJson(cached, LanguageDataBean::class.java)
            }
            val result = manager.cachedResult
            // restoreCache runs on the executor, so this call fetches right away instead of
            // queueing again.
            if (result == null || result.code != 1000) {
                manager.fetchOffMainThread()
            }
        }
    }

    var preferences: SharedPreferences? = null
    var cachedResult: LanguageDataBean? = null
    val executor = Executors.newSingleThreadExecutor()

    fun initialize(context: Context?) {
        getPreferences(context)
        // Without a context and with no earlier store, getPreferences returns null, so fetched
        // results are cached in memory but never saved.
        if (context == null) {
            fetchOffMainThread()
        } else {
            executor.submit(Runnable { restoreCache(this) })
        }
    }

    fun getLanguages(): List<LanguageBean?>? {
        val result = cachedResult
        return if (result == null || result.code != 1000) {
            buildResult(this).data
        } else result.data
    }

    @WorkerThread
    fun fetchOffMainThread() {
        // Calls from the main thread are queued on the executor, and calls from any other thread
        // fetch in place.
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            executor.submit(Runnable { fetchInBackground(this) })
        } else {
            fetchLanguages()
        }
    }

    fun fetchLanguages() {
        try {
            val json = obtainSpeechToTextSupportLanguage()
            val gson = Gson()
            val parsed = gson.fromJson(json, LanguageDataBean::class.java)
            val last = cachedResult
            // Only replace the current result with a successful response
            if (last == null || last.code != 1000 && parsed.code == 1000 || last.code == 1000 && parsed.code == 1000) {
                val count = parsed.data?.size ?: 0
                // Too few languages reported: fall back to the built-in list
                val finalResult = if (count < 13) {
                    buildResult(this)
                } else {
                    val withEnglish = prependEnglish(parsed)
                    if (withEnglish == null) {
                        null
                    } else {
                        val serialized = gson.toJson(withEnglish)
                        val sp = getPreferences(null)
                        sp?.edit()?.putString(LANGUAGE_DATA_KEY, serialized)?.apply()
                        withEnglish
                    }
                }
                cachedResult = finalResult
            }
        } catch (e: Exception) {
            // On any failure, cachedResult keeps its previous value.
            e.printStackTrace()
        }
    }

    /**
     * For example, [fr, en, de] becomes [en, fr, de]: "en" is always first, and any "en" in the
     * source is dropped.
     */
    fun prependEnglish(source: LanguageDataBean): LanguageDataBean? {
        val code = source.code
        val message = source.message
        val languages = ArrayList<LanguageBean>()
        languages.add(LanguageBean(null, "en"))
        source.data?.let { items ->
            for (language in items) {
                if (language.code != "en") {
                    languages.add(LanguageBean(null, language.code))
                }
            }
        }
        return LanguageDataBean(code, languages, message)
    }

    fun getPreferences(context: Context?): SharedPreferences? {
        // The first non-null store is kept, and contexts passed in later calls are ignored.
        if (preferences != null) {
            return preferences
        }
        preferences = context?.getSharedPreferences("lc_sp_language", Context.MODE_PRIVATE)
        return preferences
    }
}

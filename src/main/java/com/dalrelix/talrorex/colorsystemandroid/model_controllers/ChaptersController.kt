/*
 * Reads a bundled raw JSON resource, picks its "es" or "en" object by the default locale's display
 * language, and parses it with Gson into a ChaptersJSONDictionary. The result is cached in this
 * singleton, so the resource is read and parsed at most once per process after a success.
 * fetchSectionForPage builds on that cached dictionary to map a page number to a section. Failures
 * print the exception and return null, and because nothing is cached on failure, the next call
 * tries again.
 */
package com.dalrelix.talrorex.colorsystemandroid.model_controllers

import android.content.Context

import com.google.gson.Gson
import com.dalrelix.talrorex.colorsystemandroid.models.ChaptersJSONDictionary
import com.dalrelix.talrorex.colorsystemandroid.models.Section

import edu.talrorex.colorsystem.R

import java.io.InputStream
import java.util.Locale

import org.json.JSONObject

object ChaptersController {

    /**
     * Stays null until a parse succeeds; once set, every later call returns it without touching
     * the resource or the locale again.
     */
    private var _parsedChaptersDictionary: ChaptersJSONDictionary? = null

    /**
     * Loads the chapter data for the device language from the bundled JSON resource and caches it.
     *
     * @return the parsed dictionary, or null if reading or parsing failed
     */
    fun fetchChaptersDictionary(context: Context): ChaptersJSONDictionary? {
        if (_parsedChaptersDictionary != null) {
            return _parsedChaptersDictionary
        }

        var inputString: String?
        try {
            val resourceId = R.raw.the_color_system
            val inputStream : InputStream = context.resources.openRawResource(resourceId)
            // use closes the reader, and with it the raw resource stream, even when readText
            // throws.
            inputString = inputStream.bufferedReader().use {
                it.readText()
            }
        } catch (e: Exception) {
            print(e)
            print(e.localizedMessage)
            return null
        }

        try {
            // Compared against the language's display name for the default locale; any name other
            // than "español" falls back to the "en" object.
            val currentLanguage = Locale.getDefault().displayLanguage
            val languageDict: String = when (currentLanguage) {
                "español" -> {
                    JSONObject(inputString).getJSONObject("es").toString()
                }
                else -> {
                    JSONObject(inputString).getJSONObject("en").toString()
                }
            }

            val result = Gson().fromJson<ChaptersJSONDictionary>(languageDict, ChaptersJSONDictionary::class.java)
            _parsedChaptersDictionary = result
            return result
        } catch (e: Exception) {
            print(e)
            print(e.localizedMessage)
        }

        return null
    }

    fun fetchSectionForPage(context: Context, page: Int): Section? {
        val chaptersDictionary = fetchChaptersDictionary(context = context)
        if (chaptersDictionary != null) {
            val chapters = chaptersDictionary.chapters
            for (chapter in chapters) {
                val sections = chapter.sections
                if (sections != null) {
                    for (section in sections) {
                        val sectionStart = section.start
                        val sectionEnd = section.end
                        // Both bounds are inclusive, so a section with start 10 and end 12 matches
                        // pages 10, 11 and 12; if ranges overlap, the first section in chapter
                        // order wins.
                        if (sectionStart <= page && sectionEnd >= page)
                            return section
                    }
                }
            }
        }
        return null
    }
}

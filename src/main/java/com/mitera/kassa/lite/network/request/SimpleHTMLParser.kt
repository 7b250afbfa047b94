/*
 * Turns response text into usable structures: clearHtml decodes four escaped HTML entities back to
 * characters, xmlToDom strips XML declarations and outer whitespace and then builds a DOM with
 * external entities switched off, and stringToJson wraps the text in a JSONObject. None of them
 * holds any state.
 */
package com.mitera.kassa.lite.network.request

import org.json.JSONException
import org.json.JSONObject
import org.w3c.dom.Document
import org.xml.sax.SAXException
import java.io.ByteArrayInputStream
import java.io.IOException
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

class SimpleHTMLParser {

    companion object {
        /**
         * Only &lt;, &gt;, &apos; and &amp; are decoded; other entities such as &quot; stay as
         * written. For example, " a &gt; b " becomes "a > b" after trimming.
         */
        @JvmStatic
        fun clearHtml(html: String): String {
            // Entities may contain whitespace, e.g. "& l t ;" becomes "<". &amp; is decoded last,
            // so "&amp;lt;" ends up as the literal text "&lt;".
            var xml = Regex("&(\\s*)l(\\s*)t(\\s*);").replace(html, "<")
            xml = Regex("&(\\s*)g(\\s*)t(\\s*);").replace(xml, ">")
            xml = Regex("&(\\s*)a(\\s*)p(\\s*)o(\\s*)s(\\s*);").replace(xml, "'")
            xml = Regex("&(\\s*)a(\\s*)m(\\s*)p(\\s*);").replace(xml, "&")

            return xml.trim()
        }

        /**
         * The declaration regex is non-greedy, and its dot does not match line breaks, so a
         * declaration that spans lines is left in place.
         */
        @JvmStatic
        @Throws(ParserConfigurationException::class, IOException::class, SAXException::class)
        fun xmlToDom(xml: String): Document {

            // очищаем xml от элементов xml-объявления
            var xml = xml.replace(Regex("(<\\?xml).*?(\\?>)"), "")
            // удаляем концевые пробелы
            var i = 0
            // Trims characters up to and including space from both ends: i walks forward to the
            // first visible character, then delete flips and j walks back. For "  <a/> ", i=2 and
            // j=5, giving "<a/>"; all-blank input leaves i=j+1 and an empty string.
            var j = xml.length - 1
            var delete = false
            while (i <= j) {
                val c: Char
                if (delete) {
                    c = xml[j]

                    if (c <= ' ') {
                        j--
                    } else {
                        break
                    }
                } else {
                    c = xml[i]

                    if (c <= ' ') {
                        i++
                    } else {
                        delete = true
                    }
                }
            }

            xml = xml.subSequence(i, j + 1).toString()

            // парсим
            val factory = DocumentBuilderFactory.newInstance()
            // запрещаем внешние сущности
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            } catch (e: ParserConfigurationException) {
                // парсер не поддерживает эти настройки
            }
            val builder = factory.newDocumentBuilder()

            // Empty or malformed text makes parse throw a SAXException.
            return builder.parse(
                    ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8))
            )
        }

        @Throws(JSONException::class)
        fun stringToJson(jsonString: String) = JSONObject(jsonString)
    }
}

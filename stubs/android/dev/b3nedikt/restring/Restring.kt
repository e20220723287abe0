// Stand-in for Restring (dev.b3nedikt.restring, not served): keeps per-locale strings and shows them in place of the app's texts.
package dev.b3nedikt.restring

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.Locale
import org.xmlpull.v1.XmlPullParser

object Restring {
    var locale: Locale = Locale.getDefault()
    private val strings = HashMap<Locale, Map<String, String>>()
    private lateinit var app: Context

    fun init(context: Context) {
        app = context.applicationContext
    }

    fun putStrings(locale: Locale, strings: Map<String, String>) {
        this.strings[locale] = HashMap(strings)
    }

    /**
     * A context whose string resources come from the current locale's strings where it has them, and whose
     * inflated views show them for the texts and hints their layouts declare.
     */
    fun wrapContext(base: Context): Context = object : ContextWrapper(base) {
        private val resources by lazy { RestringResources(base.resources) }
        private val inflater by lazy { RestringInflater(LayoutInflater.from(base), this) }
        override fun getResources(): Resources = resources
        override fun getSystemService(name: String): Any? = if (name == LAYOUT_INFLATER_SERVICE) inflater else super.getSystemService(name)
    }

    /** Shows the current locale's text on each view that shows one of the app's strings in any language. */
    fun reword(view: View) {
        if (view is ViewGroup) for (i in 0 until view.childCount) reword(view.getChildAt(i))
        if (view is TextView) {
            wordOf(view.text)?.let { view.text = it }
            view.hint?.let { hint -> wordOf(hint)?.let { view.hint = it } }
        }
    }

    private fun wordOf(shown: CharSequence): String? {
        if (shown.isEmpty()) return null
        val names = strings.values.flatMap { it.keys }.toSet()
        val name = names.firstOrNull { name -> shown.toString() in strings.values.mapNotNull { it[name] } + original(name) }
        return name?.let { strings[locale]?.get(it) ?: original(it) }
    }

    private fun original(name: String): String {
        val id = app.resources.getIdentifier(name, "string", app.packageName)
        return if (id == 0) "" else app.resources.getString(id)
    }

    private class RestringInflater(original: LayoutInflater, context: Context) : LayoutInflater(original, context) {
        override fun cloneInContext(newContext: Context): LayoutInflater = RestringInflater(this, newContext)

        override fun onCreateView(name: String, attrs: AttributeSet): View =
            listOf("android.widget.", "android.webkit.", "android.app.").firstNotNullOfOrNull { prefix ->
                try { createView(name, prefix, attrs) } catch (e: ClassNotFoundException) { null }
            } ?: super.onCreateView(name, attrs)

        override fun inflate(parser: XmlPullParser, root: ViewGroup?, attachToRoot: Boolean): View =
            super.inflate(parser, root, attachToRoot).also { reword(it) }
    }

    private class RestringResources(base: Resources) : Resources(base.assets, base.displayMetrics, base.configuration) {
        init {
            // this constructor takes the system class loader; drawables' classes load through the base's
            Resources::class.java.getDeclaredField("mClassLoader").apply { isAccessible = true }.set(this, base.classLoader)
        }

        override fun getText(id: Int): CharSequence {
            val name = try { getResourceEntryName(id) } catch (e: NotFoundException) { null }
            return name?.let { strings[locale]?.get(it) } ?: super.getText(id)
        }
    }
}

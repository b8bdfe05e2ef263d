/*
 * Builds the start URL from the stb_url resource and adds ?brand= with brand_code when that code
 * is not blank.
 */
package tv.melnolia.android.box

import android.content.Context

class Config(private val context: Context) {
    fun getStbUrl(): String {
        val url: String = context.getString(R.string.stb_url)
        val brand: String = context.getString(R.string.brand_code)
        return if (brand.isNotBlank()) {
            "$url?brand=$brand"
        } else {
            url
        }
    }
}

/*
 * Russian banking, government and marketplace apps that refuse to work through a foreign exit, so
 * the tunnel leaves them out.
 */
package xyz.obberia.app

import android.content.Context
import android.content.pm.PackageManager

object RuApps {
    private val PACKAGES = listOf(
        "ru.sberbankmobile",
        "com.idamob.tinkoff.android",
        "ru.vtb24.mobilebanking.android",
        "ru.alfabank.mobile.android",
        "ru.raiffeisennews",
        "ru.rostel",
        "ru.ozon.app.android",
        "com.wildberries.ru",
        "ru.beru.android",
        "com.avito.android",
    )

    /** The installed ones of the list. */
    fun bypass(context: Context): List<String> =
        PACKAGES.filter {
            try {
                context.packageManager.getPackageInfo(it, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
}

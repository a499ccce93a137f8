/*
 * Lets the user pick a per-app VPN routing mode and, for the bypass and only modes, a set of apps,
 * stored in the "app-routing" SharedPreferences under "mode" and "packages". show() offers the
 * three modes. Default is written at once, while the other two open pick(), which lists apps as
 * checkboxes and saves the mode and set together only when OK is pressed. Both paths end in
 * saved(), a toast saying the rules apply on the next connection, and every text is Russian or
 * English depending on Backend.lang().
 */
package xyz.obberia.app

import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ListView
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AppRouting {

    private fun pick(activity: MainActivity, mode: String, ru: Boolean) {
        val pm = activity.packageManager
        val prefs = activity.getSharedPreferences("app-routing", Context.MODE_PRIVATE)
        // Edits go to a mutable copy, and the stored set is replaced only on OK, so Cancel
        // discards every change.
        val chosen = prefs.getStringSet("packages", emptySet())?.toMutableSet() ?: mutableSetOf()
        val listView = ListView(activity)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(if (ru) "Установленные приложения" else "Installed applications")
            .setView(listView)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                prefs.edit().putString("mode", mode).putStringSet("packages", chosen.toSet()).apply()
                saved(activity, ru)
            }
            .create()
        dialog.show()
        // The positive button can only be fetched after show().
        val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // OK stays disabled until the list has loaded, so it cannot save a selection that
        // retainAll has not yet pruned.
        ok.isEnabled = false
        // Load installed apps off the main thread; only apps that hold INTERNET are listed.
        val job = CoroutineScope(Dispatchers.Main).launch {
            val apps = withContext(Dispatchers.IO) {
                pm.getInstalledApplications(0)
                    .filter { it.packageName != activity.packageName }
                    .filter { pm.checkPermission(android.Manifest.permission.INTERNET, it.packageName) == PackageManager.PERMISSION_GRANTED }
                    .map { it to it.loadLabel(pm).toString() }
                    .sortedBy { it.second.lowercase() }
            }
            // Drop saved selections of apps that are no longer in the list.
            val present = apps.map { it.first.packageName }.toSet()
            chosen.retainAll(present)
            // In "only" mode OK needs at least one checked app, while "bypass" accepts an empty
            // set; unchecking the last box in "only" mode disables OK.
            ok.isEnabled = !(mode == "only" && chosen.isEmpty())
            listView.adapter = object : BaseAdapter() {
                override fun getCount() = apps.size
                override fun getItem(i: Int) = apps[i]
                override fun getItemId(i: Int) = i.toLong()
                override fun getView(i: Int, cv: View?, parent: ViewGroup): View {
                    val (app, label) = apps[i]
                    // Reuse the row view when possible.
                    val box = (cv as? CheckBox) ?: CheckBox(activity)
                    // The old listener is removed before isChecked is set, so a recycled box
                    // cannot write its previous app's state into chosen.
                    box.setOnCheckedChangeListener(null)
                    box.text = "$label\n${app.packageName}"
                    val icon = app.loadIcon(pm)
                    // This is 36 dp converted to pixels, so a density of 2.0 gives 72 px;
                    // setCompoundDrawables needs these explicit bounds.
                    val px = (36 * activity.resources.displayMetrics.density).toInt()
                    icon.setBounds(0, 0, px, px)
                    box.setCompoundDrawables(null, null, icon, null)
                    box.isChecked = chosen.contains(app.packageName)
                    box.setOnCheckedChangeListener { _, on ->
                        if (on) chosen.add(app.packageName) else chosen.remove(app.packageName)
                        ok.isEnabled = !(mode == "only" && chosen.isEmpty())
                    }
                    return box
                }
            }
        }
        // Dismissing the dialog before loading finishes cancels the job, so no adapter is set on a
        // closed dialog.
        dialog.setOnDismissListener { job.cancel() }
    }

    private fun saved(activity: MainActivity, ru: Boolean) {
        Toast.makeText(
            activity,
            if (ru) "Правила применятся при следующем подключении" else "Rules apply on next connection",
            Toast.LENGTH_LONG
        ).show()
    }

    fun show(activity: MainActivity) {
        val ru = Backend.lang() == "ru"
        val prefs = activity.getSharedPreferences("app-routing", Context.MODE_PRIVATE)
        val modes = listOf("default", "bypass", "only")
        val names = if (ru) arrayOf("По умолчанию", "Выбранные в обход VPN", "Только выбранные через VPN")
            else arrayOf("Default", "Bypass selected apps", "VPN for selected apps only")
        AlertDialog.Builder(activity)
            .setTitle(if (ru) "VPN по приложениям" else "Per-app VPN")
            .setSingleChoiceItems(names, modes.indexOf(prefs.getString("mode", "default"))) { dialog, which ->
                dialog.dismiss()
                // Index 0 needs no app list, so it is saved at once and the old package set is
                // kept; names and modes must stay in the same order.
                if (which == 0) {
                    prefs.edit().putString("mode", "default").apply()
                    saved(activity, ru)
                } else pick(activity, modes[which], ru)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}

package cl.dalnotec.equipo

import android.content.Context

/** versionName de la app instalada. */
object BuildConfigInfo {
    fun version(ctx: Context): String = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
}

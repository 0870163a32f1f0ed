package com.bravara.simpleintervaltimer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, under Robolectric as the app's host: Robolectric creates the manifest's application
 * class, then this opens the activity that the manifest's MAIN/LAUNCHER filter names, lets the main
 * looper run until the quick setting is shown, prints the screen's visible texts and writes a
 * screenshot to target/main-screen.png. It asserts nothing; only the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launchIntent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launchIntent).setup().get()

        val total = activity.findViewById<TextView>(R.id.totalWorkoutTimeText)
        val deadline = System.currentTimeMillis() + 10_000
        while (total.text.isEmpty() || total.text == "00:00") {
            if (System.currentTimeMillis() > deadline) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        println("${app.javaClass.simpleName} started ${activity.javaClass.simpleName}:")
        printTexts(activity.window.decorView)

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val screenshot = File("target/main-screen.png")
        screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${screenshot.absolutePath}")
    }

    /** One line a visible text; the minutes, separator and seconds of an adjuster share a line. */
    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view.id == R.id.intervalContainer) {
            val group = view as ViewGroup
            println("  " + (0 until group.childCount).map { group.getChildAt(it) }
                .filter { it.visibility == View.VISIBLE }.joinToString("") { (it as TextView).text })
        } else if (view is TextView) {
            val state = when {
                !view.isEnabled -> " (disabled)"
                view is Checkable && view.isChecked -> " (checked)"
                else -> ""
            }
            if (view.text.isNotEmpty()) println("  ${view.text}$state")
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
        }
    }
}

package com.bravara.simpleintervaltimer

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.bravara.simpleintervaltimer.model.IntervalSetting
import com.bravara.simpleintervaltimer.model.IntervalSettingRoomDatabase
import com.bravara.simpleintervaltimer.service.WorkoutForegroundService
import com.bravara.simpleintervaltimer.view.MainActivity_
import com.bravara.simpleintervaltimer.view.WorkoutActivity_
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * Plays Android's part for the tests: starts the app from its launcher, hands each intent sent with
 * startService to its service (created on first use, destroyed once it stops itself), and runs the
 * main looper while the app's own threads (timer, Room, Rx) work.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppHost {
    val app get() = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val activities = mutableListOf<ActivityController<out Activity>>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Service> service(type: Class<T>): T? = services[type.name]?.get() as T?

    private fun deliverServiceIntents() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>).create()
            }
            controller.withIntent(intent).startCommand(0, 1)
        }
        services.values.removeIf { shadowOf(it.get()).isStoppedBySelf.also { stopped -> if (stopped) it.destroy() } }
    }

    fun idleUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            deliverServiceIntents()
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Lets the app run for a while, as a user would wait. */
    fun idleFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        idleUntil("nothing", ms + 1000) { System.currentTimeMillis() >= end }
    }

    val dao get() = IntervalSettingRoomDatabase.getDatabase(app, GlobalScope).intervalSettingDao()
    fun saved(): IntervalSetting = dao.getSettingById(1).blockingGet()
    fun save(change: IntervalSetting.() -> Unit) = runBlocking { dao.update(saved().apply(change)) }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> open(intent: Intent): ActivityController<T> =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
            .also { activities.add(it) }

    /**
     * Opens the activity that the manifest's launcher filter names, once its quick setting shows. As
     * on a device, a later launch comes after the earlier main screen has closed.
     */
    fun launchMain(): ActivityController<MainActivity_> {
        activities.filter { it.get() is MainActivity_ && !it.get().isDestroyed }.forEach { it.close() }
        val main = open<MainActivity_>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        idleUntil("the quick setting") { main.get().findViewById<TextView>(R.id.totalWorkoutTimeText).text.let { it.isNotEmpty() && it != "00:00" } }
        return main
    }

    lateinit var workout: WorkoutActivity_
    val workoutService get() = service(WorkoutForegroundService::class.java)

    /** The user saves the setting, presses start on the main screen, and the workout screen opens. */
    fun startWorkout(repBased: Boolean = false, change: IntervalSetting.() -> Unit): ActivityController<WorkoutActivity_> {
        val main = launchMain()
        if (repBased) {
            main.get().repBasedButton.performClick()
            idleUntil("rep-based saved") { saved().isRepBased }
        }
        save(change)
        main.get().findViewById<View>(R.id.start_exercise_button).performClick()
        main.pause()
        val controller = open<WorkoutActivity_>(shadowOf(app).nextStartedActivity)
        main.stop()
        workout = controller.get()
        return controller
    }

    @After
    fun stopApp() {
        workoutService?.timerLogic?.stop()
        activities.map { it.get() }.filter { EventBus.getDefault().isRegistered(it) }.forEach { EventBus.getDefault().unregister(it) }
        EventBus.getDefault().removeAllStickyEvents()
        // The next test starts the app afresh, with its own database file.
        val instance = IntervalSettingRoomDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (instance.get(null) as IntervalSettingRoomDatabase?)?.close()
        instance.set(null, null)
        // As in a new process, view models get the new application, not the first test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }
}

/*
 * Checks DispatchTask's remaining cases by running each one on the test thread and inspecting the
 * target afterwards: futures, typeface and drawable callbacks, fragment transitions,
 * pseudo-selector state, semaphore release, thread priority, text-watcher removal and a keyboard
 * animation end. The keyboard test reads what reached JS from the React context's emitted list,
 * which holds event names and payloads in order, so both the count and the order of events are
 * checked.
 */
package app.dispatch

import android.app.Activity
import android.graphics.Insets
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Process
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowInsets
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentOperation
import androidx.fragment.app.TransitionEffect
import androidx.fragment.app.TransitionInfo
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.futures.SimpleSettableFuture
import com.swmansion.reanimated.pseudoSelectors.PseudoSelectorState
import keyboard.ConnectionInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import tasks.ReleasableTask
import threads.ThreadPriorityTask
import typeface.TypefaceCallback
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
  /**
   * A getter, so each use reads the application Robolectric set up for the current test.
   */
  private val app get() = RuntimeEnvironment.getApplication()

  private fun run(target: Any?, type: Int, argument: Any?) = DispatchTask(target, type, argument).run()

  @Test
  fun reactNativeAndUiJobs() {
    // 0: the future gets the callable's value, or its error.
    val value = SimpleSettableFuture<String>()
    run(value, 0, Callable { "done" })
    assertEquals("done", value.get(1, TimeUnit.SECONDS))
    val failed = SimpleSettableFuture<String>()
    run(failed, 0, Callable<String> { throw IOException("disk") })
    // The callable's exception comes back as the cause of the ExecutionException thrown by get,
    // not directly.
    val error = assertThrows(ExecutionException::class.java) { failed.get(1, TimeUnit.SECONDS) }
    assertEquals("disk", error.cause!!.message)

    // 1: the typeface reaches the text view behind the callback.
    val text = TextView(app)
    run(TypefaceCallback(text), 1, Typeface.MONOSPACE)
    assertSame(Typeface.MONOSPACE, text.typeface)

    // 2: the function gets the drawable.
    val drawable = ColorDrawable()
    var received: Drawable? = null
    // A Kotlin function type serves as the target; case 2 invokes it with the drawable.
    run({ d: Drawable? -> received = d }, 2, drawable)
    assertSame(drawable, received)

    // 3: a fragment with a view is put into the container in its final state; one without is skipped.
    val container = FrameLayout(app)
    // mView is set directly so this fragment counts as having a view without going through a
    // fragment manager.
    val shown = Fragment().apply { mView = View(app) }
    val effect = TransitionEffect(arrayListOf(
      TransitionInfo(FragmentOperation(FragmentOperation.State.INVISIBLE, shown)),
      TransitionInfo(FragmentOperation(FragmentOperation.State.VISIBLE, Fragment()))))
    run(effect, 3, container)
    assertEquals(1, container.childCount)
    assertSame(container, shown.mView!!.parent)
    // INVISIBLE here is the first operation's final state, now applied to the view.
    assertEquals(View.INVISIBLE, shown.mView!!.visibility)

    // 5: the pseudo-selector state is put on the view.
    val pressed = View(app)
    run(pressed, 5, PseudoSelectorState(pressed = true, activated = true))
    assertTrue(pressed.isPressed && pressed.isActivated)

    // 6: the permit is released even though the runnable throws.
    val permits = Semaphore(0)
    assertThrows(IllegalStateException::class.java) { run(ReleasableTask(permits), 6, Runnable { error("boom") }) }
    assertEquals(1, permits.availablePermits())

    // 7: the runnable runs at background priority.
    val priority = AtomicInteger(Int.MIN_VALUE)
    // Runs on a fresh thread so lowering its priority leaves the test thread alone; Int.MIN_VALUE
    // stays if the runnable never ran.
    val worker = Thread(DispatchTask(ThreadPriorityTask("worker"), 7, Runnable {
      priority.set(Process.getThreadPriority(Process.myTid()))
    }))
    worker.start()
    // Joins for at most 5 s, so a stuck worker fails the assertion instead of hanging the test.
    worker.join(5000)
    assertEquals(Process.THREAD_PRIORITY_BACKGROUND, priority.get())

    // 27: the watcher is removed and hears no more edits.
    val edit = EditText(app)
    val heard = ArrayList<String>()
    val watcher = object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
      override fun afterTextChanged(s: Editable?) { heard.add(s.toString()) }
    }
    edit.addTextChangedListener(watcher)
    // Case 27 removes the given watcher from the field, so the later setText reaches nobody.
    run(edit, 27, watcher)
    edit.setText("typed")
    assertTrue(heard.isEmpty())
  }

  @Test
  fun keyboardAnimationEnd() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val view = View(activity).apply { id = 42 }
    activity.setContentView(view)
    val context = ReactApplicationContext(app)
    // The callback is bound to the view, whose id 42 is what later appears in the event's tags.
    val callback = ConnectionInputStream(view, context, 7)

    // A skipped animation is consumed: its entry and duration are cleared, and nothing reaches JS.
    val skipped = WindowInsetsAnimationCompat(WindowInsets.Type.ime(), 250)
    // The same animation object is registered as skipped, so case 28 treats it as already
    // consumed.
    callback.skippedAnimations.add(skipped)
    callback.duration = 250
    run(callback, 28, skipped)
    assertTrue(context.emitted.isEmpty())
    assertFalse(skipped in callback.skippedAnimations)
    assertEquals(0, callback.duration)

    // With the keyboard open, JS hears that it showed, the transition event carries the height,
    // progress 1 and the duration, and the duration is reset.
    val density = view.resources.displayMetrics.density
    // The IME bottom inset is 300 dp converted to pixels; the event reports 300.0, so the callback
    // divides by density, and truncation by toInt stays within the 0.01 tolerance.
    val insets = WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, (300 * density).toInt()))
      .setVisible(WindowInsets.Type.ime(), true).build()
    // Stored as the view root's last insets, where the callback reads the keyboard height and
    // visibility from.
    ReflectionHelpers.setField(view.viewRootImpl, "mLastWindowInsets", insets)
    callback.duration = 250
    run(callback, 28, WindowInsetsAnimationCompat(WindowInsets.Type.ime(), 250))
    assertEquals(
      listOf("KeyboardController::keyboardDidShow", "topKeyboardMoveEnd", "onUserDrivenAnimationEnded"),
      context.emitted.map { it.first })
    val event = context.emitted[1].second as Map<*, *>
    assertEquals(300.0, event["height"] as Double, 0.01)
    assertEquals(1.0, event["progress"])
    assertEquals(250, event["duration"])
    assertEquals(0, callback.duration)
    // The last event's tags name the view by its id, 42.
    assertEquals(listOf(42), ((context.emitted[2].second as Map<*, *>)["tags"] as ReadableArray).values)
  }
}

/*
 * Tests the HR calendar repository for staff user t1 against the stub HR server, waiting on its
 * state flows with the package's blocking await. The first test follows config, today, a seven-day
 * agenda, and the plan badge that a revised plan raises in planIds and that opening the plan
 * clears. It then checks a missing plan and refresh reloading the remembered span. The second
 * removes the user from staff so the agenda is kept as stale; a forced config refresh then turns
 * the calendar off and empties today and the days.
 */
package hr

import com.selvario.hr.CalendarRepository
import com.selvario.hr.HrTextFormatter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.hr
import testsupport.TestApp
import testsupport.eventually

class CalendarTest {
    @Test
    fun `config, today card, agenda with a plan-change badge, a plan's day grid, gone plan and refresh`() = TestApp().use { app ->
        app.signIn("t1")
        val cal = app.get<CalendarRepository>()
        cal.refreshConfig()
        assertTrue(cal.config.await { it != null }!!.on)

        cal.refreshToday()
        val today = cal.today.await { it.value != null }.value!!
        assertEquals(app.server.state.hr().today().toString(), today.today)
        val card = HrTextFormatter.describeToday(today)
        // The card's first line depends on today's plan lines: with none it starts with Next:,
        // otherwise it names the invigilation.
        if (today.day?.plan.isNullOrEmpty()) assertTrue(card.first().startsWith("Next: ")) else assertTrue("Invigilation" in card.first())

        cal.refreshDays()
        assertEquals(7, cal.days.await { it.days.size == 7 }.days.size)
        cal.plans.await { "p1" in it }
        // No plan carries a badge before any revision.
        assertTrue(cal.planIds.value.isEmpty())

        // The office publishes a new version: the next agenda badges the plan.
        app.server.state.hr().revisePlan("p1")
        val days = cal.days.value.days.keys.sorted()
        // Asks for the span from the first to the last shown day, which refresh later reloads.
        cal.refreshDays(days.first(), days.last())
        cal.planIds.await { "p1" in it }

        // Opening the plan shows its day grid and acknowledges the version.
        cal.refreshPlan("p1")
        // Waits for version 2 read fresh from the server, not a kept copy of the earlier version.
        val plan = cal.planStates.await { it.id == "p1" && it.data.value?.version == 2 && !it.data.kept }.data.value!!
        assertEquals(14, plan.days.size)
        assertEquals("Hall B", plan.days.flatMap { it.plan }.first().place)
        cal.planIds.await { it.isEmpty() }

        cal.refreshPlan("p9")
        // p9 does not exist on the stub, so the state ends as gone.
        assertTrue(cal.planStates.await { it.id == "p9" && (it.gone || it.data.failed) }.gone)

        // Foreground refresh reloads the remembered span, which sees the next version.
        app.server.state.hr().revisePlan("p1")
        cal.refresh()
        assertTrue("p1" in cal.planIds.await { "p1" in it })
    }

    @Test
    fun `a refused agenda keeps the days shown as stale, and a 403 on the config turns the calendar off`() = TestApp().use { app ->
        app.signIn("t1")
        val cal = app.get<CalendarRepository>()
        cal.refreshConfig()
        cal.config.await { it?.on == true }
        cal.refreshToday()
        cal.today.await { it.value != null }
        cal.refreshDays()
        cal.days.await { it.days.size == 7 }

        app.server.state.hr().staff.remove("t1")
        // Repeats the refresh until the days state carries a message, because the refusal may not
        // show on the first try.
        val kept = runBlocking { eventually { cal.refreshDays(); cal.days.value.takeIf { it.message != null } } }
        assertTrue(kept.stale && !kept.failed && kept.days.size == 7)
        cal.refreshConfig(force = true)
        assertFalse(cal.config.await { it?.on == false }!!.on)
        assertNull(cal.today.await { it.value == null }.value)
        cal.refreshDays()
        assertTrue(cal.days.await { it.days.isEmpty() }.days.isEmpty())
    }
}

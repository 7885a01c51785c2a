/*
 * Pins the decision rules of the core evaluator with one-line assertions, grouped into attribute
 * filtering, unique id acceptance, session and app state, event and screen checks, and small
 * boolean helpers. Most cases sit on a boundary or an edge value, so the expected results also
 * serve as a statement of each method's thresholds and its handling of null, empty and malformed
 * input.
 */
package app.core

import attributes.UserAttribute
import entity.AttributeEntity
import model.DeviceAttributeEntity
import org.json.JSONArray
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import session.AppState
import session.SessionRecord
import utils.DateUtils

@RunWith(RobolectricTestRunner::class)
class MoECoreEvaluatorTest {

    private val evaluator = MoECoreEvaluator()

    @Test
    fun attributeRules() {
        assertTrue(evaluator.isNotBlackListed(UserAttribute("city", "Ipoh"), setOf("password")))
        assertFalse(evaluator.isNotBlackListed(UserAttribute("password", "x"), setOf("password")))
        // Empty arrays of any kind, whether object, primitive or JSON, count as empty values,
        // while an empty string does not.
        assertTrue(evaluator.isAttributeValueEmpty(UserAttribute("tags", arrayOf<String>())))
        assertTrue(evaluator.isAttributeValueEmpty(UserAttribute("ids", IntArray(0))))
        assertTrue(evaluator.isAttributeValueEmpty(UserAttribute("tags", JSONArray())))
        assertFalse(evaluator.isAttributeValueEmpty(UserAttribute("tags", arrayOf("a"))))
        assertFalse(evaluator.isAttributeValueEmpty(UserAttribute("name", "")))

        val city = DeviceAttributeEntity("city", "Ipoh")
        // The same name and value count as unchanged unless the third flag is true. A missing
        // previous entity or a different value counts as changed.
        assertFalse(evaluator.isAttributeChanged(city, DeviceAttributeEntity("city", "Ipoh"), false))
        assertTrue(evaluator.isAttributeChanged(city, DeviceAttributeEntity("city", "Ipoh"), true))
        assertTrue(evaluator.isAttributeChanged(city, null, false))
        assertTrue(evaluator.isAttributeChanged(city, DeviceAttributeEntity("city", "Kuantan"), false))
    }

    @Test
    fun uniqueIdRules() {
        // A blank id is rejected even with no patterns. A pattern rejects an id only when it
        // matches the whole string, as user-guest-1 shows. An invalid pattern neither rejects the
        // id nor throws.
        assertFalse(evaluator.isUniqueIdAccepted(emptySet(), "  "))
        assertFalse(evaluator.isUniqueIdAccepted(setOf("guest-.*"), "guest-1"))
        assertTrue(evaluator.isUniqueIdAccepted(setOf("guest-.*"), "user-guest-1"))
        assertTrue(evaluator.isUniqueIdAccepted(setOf("[unclosed"), "user-1"))
    }

    @Test
    fun sessionAndStateRules() {
        // An event counts as recent when its record has a state and is less than 4000 ms old. 3999
        // ms back passes, 4000 ms fails, and a null state or a null record does not pass.
        val now = 1_700_000_010_000L
        assertTrue(evaluator.isRecentEvent(SessionRecord(AppState.FOREGROUND, DateUtils.isoTime(now - 3_999)), now))
        assertFalse(evaluator.isRecentEvent(SessionRecord(AppState.FOREGROUND, DateUtils.isoTime(now - 4_000)), now))
        assertFalse(evaluator.isRecentEvent(SessionRecord(null, DateUtils.isoTime(now)), now))
        assertFalse(evaluator.isRecentEvent(null, now))

        // In these cases a change is reported only when exactly one side is null. Two different
        // non-null states do not count as changed, and neither do two nulls.
        assertFalse(evaluator.isStateChanged(AppState.FOREGROUND, AppState.BACKGROUND))
        assertTrue(evaluator.isStateChanged(AppState.FOREGROUND, null))
        assertTrue(evaluator.isStateChanged(null, AppState.BACKGROUND))
        assertFalse(evaluator.isStateChanged(null, null))

        // A refresh is needed when the first entity is null, or when name, type tag or value
        // differ. It is also needed when the third field grows by more than 500: 1600 - 1000 = 600
        // refreshes, while 1500 - 1000 = 500 does not.
        val stored = AttributeEntity("session", "active", 1_000, "string")
        assertTrue(evaluator.shouldRefreshSession(null, stored, 500))
        assertTrue(evaluator.shouldRefreshSession(stored, AttributeEntity("other", "active", 1_000, "string"), 500))
        assertTrue(evaluator.shouldRefreshSession(stored, AttributeEntity("session", "active", 1_000, "number"), 500))
        assertTrue(evaluator.shouldRefreshSession(stored, AttributeEntity("session", "ended", 1_000, "string"), 500))
        assertTrue(evaluator.shouldRefreshSession(stored, AttributeEntity("session", "active", 1_600, "string"), 500))
        assertFalse(evaluator.shouldRefreshSession(stored, AttributeEntity("session", "active", 1_500, "string"), 500))
    }

    @Test
    fun eventAndScreenRules() {
        // Only an explicit N_I_E of 1 marks an event as non-interactive. A 0, a missing key or
        // unparsable text all count as interactive.
        assertTrue(evaluator.isInteractiveEvent("{\"N_I_E\":0}"))
        assertFalse(evaluator.isInteractiveEvent("{\"N_I_E\":1}"))
        assertTrue(evaluator.isInteractiveEvent("{}"))
        assertTrue(evaluator.isInteractiveEvent("not json"))
        // -1 counts as sequential, as does a value one above the second argument, such as 8 after
        // 7. A gap of two, such as 9 after 7, does not.
        assertTrue(evaluator.isSequential(-1, 7))
        assertTrue(evaluator.isSequential(8, 7))
        assertFalse(evaluator.isSequential(9, 7))
        // A screen is opted out only by an exact name in the set, and an empty set opts out
        // nothing.
        assertTrue(evaluator.isScreenNotOptedOut("Home", emptySet()))
        assertFalse(evaluator.isScreenNotOptedOut("Home", setOf("Home")))
        assertTrue(evaluator.isScreenNotOptedOut("Cart", setOf("Home")))
    }

    @Test
    fun logicRules() {
        // 5 + 4 = 9 is below 10 but 6 + 4 = 10 is not, so the bound is strict.
        assertTrue(evaluator.isSumLessThan(5, 4, 10))
        assertFalse(evaluator.isSumLessThan(6, 4, 10))
        // implies is false only when the first argument is true and the second false.
        assertTrue(evaluator.implies(false, false))
        assertFalse(evaluator.implies(true, false))
        assertTrue(evaluator.implies(true, true))
        assertFalse(evaluator.isNotBothTrue(true, true))
        assertTrue(evaluator.isNotBothTrue(true, false))
    }
}

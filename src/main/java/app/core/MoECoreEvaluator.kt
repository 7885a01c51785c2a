package app.core

import attributes.UserAttribute
import com.moengage.core.internal.logger.Logger
import entity.AttributeEntity
import model.DeviceAttributeEntity
import org.json.JSONArray
import org.json.JSONObject
import session.AppState
import session.SessionRecord
import session.StateValidator
import utils.DateUtils
import java.util.regex.Pattern

/**
 * Evaluates given inputs to return a boolean value.
 */
class MoECoreEvaluator {

    /**
     * Returns true if the supplied attribute is not present in the blackListedAttribute list
     */
    fun isNotBlackListed(
        attribute: UserAttribute,
        blackListedAttribute: Set<String>
    ): Boolean = !blackListedAttribute.contains(attribute.name())

    /**
     * Returns true if [appStateValuePairs] has a valid state and was last updated
     * at most 3 seconds before [currentTime].
     */
    fun isRecentEvent(
        appStateValuePairs: SessionRecord?,
        currentTime: Long
    ): Boolean {
        if (appStateValuePairs == null) {
            return false
        }

        if (!StateValidator.isValid(appStateValuePairs.state)) {
            return false
        }

        // Integer division truncates: 3,999 ms gives 3 s and counts as recent, while 4,000 ms does
        // not. A lastUpdated later than currentTime gives a negative difference, which also counts
        // as recent.
        val timeDifferenceInSeconds =
            (currentTime - DateUtils.parse(appStateValuePairs.lastUpdated).time) / 1000

        return timeDifferenceInSeconds <= 3L
    }

    /**
     * Returns true if sum of the supplied parameters [greaterValue] and [smallerValue]
     * is smaller than [maximum]
     */
    fun isSumLessThan(greaterValue: Long, smallerValue: Long, maximum: Long): Boolean {
        return greaterValue + smallerValue < maximum
    }

    /**
     * Returns true if exactly one of the states is valid, or if neither is valid
     * and the two states are not equal.
     */
    fun isStateChanged(
        storedState: AppState?,
        currentState: AppState?
    ): Boolean {
        // Both valid gives false, and exactly one valid gives true. When neither is valid, the
        // result depends on whether the two states are equal.
        return if (StateValidator.isValid(storedState) && StateValidator.isValid(currentState)) {
            false //both states valid = do not update session
        } else if (StateValidator.isValid(storedState) && !StateValidator.isValid(currentState)) {
            true //if any one state is invalid we update session
        } else if (StateValidator.isValid(storedState).not()
            && StateValidator.isValid(currentState)
        ) {
            true //if any one state is invalid we update session
        } else storedState != currentState
    }

    /**
     * Evaluates [firstPart] and [secondPart] and returns if it fulfills the expression 'firstPart' implies 'secondPart'
     *
     */
    fun implies(firstPart: Boolean, secondPart: Boolean): Boolean {
        return if (firstPart) {
            secondPart
        } else {
            true
        }
    }

    /**
     * Returns true when attribute value is of type `empty`
     */
    fun isAttributeValueEmpty(attribute: UserAttribute) = when (val any = attribute.value()) {
        is Array<*> -> any.isEmpty()
        is IntArray -> any.isEmpty()
        is FloatArray -> any.isEmpty()
        is DoubleArray -> any.isEmpty()
        is ShortArray -> any.isEmpty()
        is LongArray -> any.isEmpty()
        is JSONArray -> any.length() == 0
        else -> false
    }

    /**
     * Returns true when either of the supplied conditions are false
     */
    fun isNotBothTrue(firstCondition: Boolean, secondCondition: Boolean): Boolean {
        return !(firstCondition && secondCondition)
    }

    /**
     * Checks whether the datapoint is interactive.
     * @param dataPointString String data point for the event
     */
    fun isInteractiveEvent(dataPointString: String): Boolean {
        // Defaults to interactive when the key is absent or the string is not valid JSON. When the
        // key is present, only a value of 0 means interactive.
        var isInteractive = true
        try {
            val eventDataObject = JSONObject(dataPointString)
            if (eventDataObject.has("N_I_E")) {
                isInteractive =
                    eventDataObject.getInt("N_I_E") == 0
            }
        } catch (e: Throwable) {
            Logger.log(1, e) { "$tag isInteractiveEvent() : " }
        }
        return isInteractive
    }

    /**
     * Returns true if [currentId] is -1 or [lastId] directly precedes it.
     */
    fun isSequential(currentId: Long, lastId: Long): Boolean =
        currentId == -1L || lastId == currentId - 1L

    /**
     * Returns false if the unique id is blank or matches any of the supplied patterns.
     */
    fun isUniqueIdAccepted(uniqueIdRegexList: Set<String>, trackedUniqueId: String): Boolean {
        // isBlank also rejects whitespace-only ids.
        if (trackedUniqueId.isBlank()) {
            Logger.log(2) {
                "Unique Id cannot be empty. Not Accepted"
            }
            return false
        }
        try {
            for (regex in uniqueIdRegexList) {
                // Pattern.matches must match the whole id, not a substring. If a pattern fails to
                // compile, the exception ends the loop and the id is accepted.
                if (Pattern.matches(regex, trackedUniqueId)) {
                    return false
                }
            }
        } catch (e: Throwable) {
            Logger.log(1, e) { "$tag isValidUniqueId() : " }
        }
        return true
    }

    /**
     * Returns true if the tracked attribute is different than the last value or forced to add
     */
    fun isAttributeChanged(
        trackedAttribute: DeviceAttributeEntity,
        lastTracked: DeviceAttributeEntity?,
        shouldForceAdd: Boolean
    ): Boolean {
        // A forced add, or no previous value, always counts as changed before names and values are
        // compared.
        return shouldForceAdd || lastTracked == null || trackedAttribute.name() != lastTracked.name()
                || trackedAttribute.value() != lastTracked.value()
    }

    /**
     * Returns true if the stored state and current state is not same or if the elapsed time is greater than the provided [graceTimeDifference]
     */
    fun shouldRefreshSession(
        storedState: AttributeEntity?,
        currentState: AttributeEntity?,
        graceTimeDifference: Long
    ): Boolean {
        if (currentState == null || storedState == null) {
            return true // If any of the state is null then state has been changed
        }
        if (storedState.name != currentState.name) {
            return true // If both states are not same then the session has to be updated
        }
        if (storedState.type != currentState.type) {
            return true // If both states are not same then the session has to be updated
        }
        // Example: stored time 1,000, grace 500 and current time 1,600 refresh, because 1,500 <
        // 1,600. A current time of 1,500 does not.
        return storedState.state != currentState.state
                || storedState.lastTrackedTime + graceTimeDifference < currentState.lastTrackedTime //If both the states are same then we have to check whether the time difference is more than grace time limit
    }

    /**
     * Returns true if screen is not present in the provided [optedOutScreenNames]
     */
    fun isScreenNotOptedOut(
        screenName: String,
        optedOutScreenNames: Set<String>
    ): Boolean =
        optedOutScreenNames.isEmpty() || !optedOutScreenNames.contains(screenName)

    private val tag = "Core_MoECoreEvaluator"
}

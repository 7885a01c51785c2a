package types

/**
 * What a campaign is for; a push opt-in campaign asks for notification permission.
 */
enum class CampaignType {
    GENERAL, PUSH_OPT_IN
}

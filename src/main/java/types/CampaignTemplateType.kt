package types

/**
 * How a campaign is drawn: HTML in a WebView, native views, or handed to the app.
 */
enum class CampaignTemplateType {
    HTML, NATIVE, SELF_HANDLED
}

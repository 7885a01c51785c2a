package repository

/**
 * The test in-app code's name for the in-app repository, which keeps the test session's state.
 */
internal typealias TestInAppStateRepository = app.inapp.evaluator.InAppRepository

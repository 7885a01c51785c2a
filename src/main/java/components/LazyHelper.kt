package components

import com.moengage.core.internal.model.SdkInstance

/**
 * Helpers of the core that are made only when first needed.
 */
class LazyHelper(private val sdkInstance: SdkInstance)

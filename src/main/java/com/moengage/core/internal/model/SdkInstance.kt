package com.moengage.core.internal.model

import com.moengage.core.internal.logger.Logger
import config.RemoteConfig
import config.StorageConfig
import model.InstanceMeta
import tasks.TaskHandler

/**
 * One SDK instance: its identity, the config it was initialised with, the remote config, and its
 * logger and task handler.
 */
class SdkInstance(
    val instanceMeta: InstanceMeta,
    val initConfig: StorageConfig,
    var remoteConfig: RemoteConfig
) {

    val logger: Logger = Logger("Engagement_${instanceMeta.instanceId}")

    val taskHandler: TaskHandler by lazy { TaskHandler(instanceMeta.instanceId, logger) }
}

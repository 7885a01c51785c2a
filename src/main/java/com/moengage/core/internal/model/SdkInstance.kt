package com.moengage.core.internal.model

import com.moengage.core.internal.logger.Logger
import config.RemoteConfig
import config.StorageConfig
import model.InstanceMeta
import tasks.TaskHandler

/**
 * One SDK instance: its identity, the config it was initialised with, the remote config, and its
 * logger and task handler. The one-letter members are the names the decompiled callers use:
 * a() the init config, c() the instance meta, d() the remote config, e() the task handler, d the
 * logger.
 */
class SdkInstance(
    val instanceMeta: InstanceMeta,
    val initConfig: StorageConfig,
    var remoteConfig: RemoteConfig
) {

    @JvmField
    val d: Logger = Logger("Engagement_${instanceMeta.instanceId}")

    val logger: Logger get() = d

    val taskHandler: TaskHandler by lazy { TaskHandler(instanceMeta.instanceId, d) }

    fun a(): StorageConfig = initConfig

    fun c(): InstanceMeta = instanceMeta

    fun d(): RemoteConfig = remoteConfig

    fun e(): TaskHandler = taskHandler
}

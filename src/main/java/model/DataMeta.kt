package model

/**
 * One entry of a [core.storage.MetaList].
 */
class DataMeta

/*
 * Collects DataMeta entries in add order; getMetaList returns the backing list itself.
 */
package core.storage

import model.DataMeta

internal class MetaList {
    private val metas = ArrayList<DataMeta>()

    fun addMeta(meta: DataMeta) {
        metas.add(meta)
    }

    fun getMetaList(): List<DataMeta> {
        return metas
    }
}

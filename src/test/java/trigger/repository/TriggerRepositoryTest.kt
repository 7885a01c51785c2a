/*
 * Checks under Robolectric that a second save for the same module and campaign id replaces the
 * first, so one active entry holds the later values and the same path JSON.
 */
package trigger.repository

import app.core.SdkInitializer
import config.StorageConfig
import json.CampaignPath
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import trigger.model.CampaignPathInfo
import trigger.model.ModuleType

@RunWith(RobolectricTestRunner::class)
class TriggerRepositoryTest {

    @Test
    fun savedCampaignReadsBackActiveWithItsTimes() {
        SdkInitializer.initialise(RuntimeEnvironment.getApplication(), StorageConfig("app-1"))
        val repository = SdkInitializer.getTriggerRepository("app-1")!!
        val path = CampaignPath(JSONObject("""{"event":"ADD_TO_CART"}"""))
        repository.saveCampaignForModule(CampaignPathInfo(ModuleType.IN_APP, "c-1", 2000, path, 1000, 60, null))
        // Same campaign id c-1 again; single() below fails if this save added an entry instead of
        // replacing the first.
        repository.saveCampaignForModule(CampaignPathInfo(ModuleType.IN_APP, "c-1", 4000, path, 3000, 60, "e-9"))

        val saved = repository.getActiveCampaignsPathInfo(ModuleType.IN_APP).single()
        // Reusing the read-back path makes this compare only the other fields; the next line
        // checks the path by its JSON.
        assertEquals(CampaignPathInfo(ModuleType.IN_APP, "c-1", 4000, saved.path, 3000, 60, "e-9"), saved)
        assertEquals(path.toString(), saved.path.toString())
    }
}

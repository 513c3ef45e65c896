/*
 * Calls syncFromServer, handleNewMedia and removeDeletedMedia directly on plain Compose state
 * holders, with MockWebServer as the server. The tests check URL resolution, the five-item cap
 * without a licence, polls that change nothing, new-item ordering and the demo fallback.
 */
package com.pritavo.app.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.pritavo.app.data.DeviceSecurityManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaylistRulesTest {
    private val server = MockWebServer().apply { start() }
    /**
     * Kept without the trailing slash, so each expected URL reads as base plus a path.
     */
    private val base = server.url("/").toString().trimEnd('/')
    private val manager = DeviceSecurityManager(RuntimeEnvironment.getApplication())
    private val demo = listOf(MediaItem("photo", "file:///android_asset/demo/en/demo_01_onboarding.jpg", ""))
    private val playlist = mutableStateOf(demo)
    private val index = mutableIntStateOf(0)
    private val licence = mutableStateOf("demo")

    /**
     * Set for each instance before any call, so paths resolve against this server.
     */
    init {
        System.setProperty("pritavo.server.url", "$base/")
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("pritavo.server.url")
    }

    private fun sync(license: String) = runBlocking {
        // Seven items with ids 1 to 7: a relative path, a root path and full URLs. Appended are
        // one item without an id and one asset URL, and neither appears in the results.
        val items = listOf(""""url":"img/a.jpg"""", """"url":"/img/b.jpg"""", """"url":"https://cdn.example/c.jpg"""") +
            (4..7).map { """"url":"https://cdn.example/$it.jpg"""" }
        val body = items.mapIndexed { i, url -> """{"id":${i + 1},$url}""" } +
            """{"url":"https://cdn.example/no-id.jpg"}""" + """{"id":9,"url":"file:///android_asset/demo/en/x.jpg"}"""
        server.enqueue(MockResponse().setBody("""{"license_status":"$license","items":[${body.joinToString(",")}]}"""))
        syncFromServer(manager, mutableStateOf(false), mutableStateOf(null), mutableStateOf(null), licence,
            mutableStateOf(false), playlist, index)
    }

    @Test
    fun syncResolvesUrlsCapsUnlessLicensedAndSkipsIdenticalPolls() {
        index.intValue = 6
        sync("demo")
        val first = playlist.value
        // Relative and root paths both resolve against base; under demo only the first five
        // remain, and the changed list resets the position.
        assertEquals(listOf("$base/img/a.jpg", "$base/img/b.jpg", "https://cdn.example/c.jpg",
            "https://cdn.example/4.jpg", "https://cdn.example/5.jpg"), first.map { it.url })
        assertEquals(0, index.intValue)
        index.intValue = 3
        sync("demo")
        // The same answer again leaves the list object and the position alone.
        assertSame(first, playlist.value)
        assertEquals(3, index.intValue)
        // licensed lifts the cap: all seven ids, still without the id-less and asset items.
        sync("licensed")
        assertEquals(listOf(1, 2, 3, 4, 5, 6, 7), playlist.value.map { it.id })
    }

    @Test
    fun newMediaGoesFirstOnceWithinTheCapAndDeletingTheLastFallsBackToDemo() = runBlocking {
        // Unconfined runs launched work at once on the calling thread.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // The chime stays off: one still starting when the test ends would throw in the next test.
        suspend fun add(id: Int?, url: String) = handleNewMedia(url, "photo", null, null, id, licence, playlist, index,
            mutableStateOf(false), mutableStateOf(false), mutableStateOf(false), scope)
        (1..5).forEach { add(it, "https://cdn.example/$it.jpg") }
        assertEquals(listOf(5, 4, 3, 2, 1), playlist.value.map { it.id })
        index.intValue = 3
        // Re-adding id 3 moves it to the front without a duplicate, resolves its relative URL and
        // resets the position to 0.
        add(3, "m/3.jpg")
        assertEquals(listOf(3, 5, 4, 2, 1), playlist.value.map { it.id })
        assertEquals("$base/m/3.jpg", playlist.value[0].url)
        assertEquals(0, index.intValue)
        // At the cap, a new id drops the last item, 1.
        add(6, "https://cdn.example/6.jpg")
        assertEquals(listOf(6, 3, 5, 4, 2), playlist.value.map { it.id })

        playlist.value = playlist.value.take(1)
        // An unknown id leaves the list alone.
        removeDeletedMedia(demo, playlist, 99L, index)
        assertEquals(1, playlist.value.size)
        // Deleting the only item puts back the very demo list object.
        removeDeletedMedia(demo, playlist, 6L, index)
        assertSame(demo, playlist.value)
    }
}

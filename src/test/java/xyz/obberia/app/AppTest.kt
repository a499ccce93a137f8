package xyz.obberia.app

import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Host

/** App and MainActivity started as the system starts them, with the page's VxNative in hand. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        const val SUB = "https://nimbal-shop.example/demoToken123"

        @JvmStatic
        @BeforeClass
        fun host() = Host.start()
    }

    lateinit var activity: MainActivity
    lateinit var bridge: Bridge
    val events = mutableListOf<Pair<String, String>>()
    private val answers = mutableMapOf<Int, Pair<Boolean, String>>()
    private var seq = 0

    @Before
    fun open() {
        Host.reset()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.watch(activity)
        bridge = shadowOf(activity.web).getJavascriptInterface("VxNative") as Bridge
    }

    @After
    fun close() {
        Backend.disconnectNow()
        Host.until({ VxVpnService.instance == null }, 5000)
        // The process ends with the test: the next App starts without a known update.
        Backend::class.java.getDeclaredField("update").apply { isAccessible = true }.set(Backend, null)
    }

    private fun drain() {
        for (script in Host.pageScripts()) {
            val p = Host.parse(script) ?: continue
            if (p[0] == "done") answers[p[1].toInt()] = (p[2] == "true") to p[3] else events += p[1] to p[2]
        }
    }

    fun until(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean = Host.until({ drain(); done() }, timeoutMs)

    /** A page command: whether it succeeded, and the value as the page gets it. */
    fun call(cmd: String, args: String = "{}"): Pair<Boolean, String> {
        val id = ++seq
        bridge.invoke(id, cmd, args)
        check(until(40_000) { id in answers }) { "no answer to $cmd" }
        return answers.getValue(id)
    }

    fun value(answer: Pair<Boolean, String>): Any? = JSONTokener(answer.second).nextValue()

    fun events(name: String) = events.filter { it.first == name }.map { it.second }

    fun state(): JSONObject = Backend.snapshot()

    fun conn(): JSONObject = state().getJSONObject("conn")

    fun addSubscription(): JSONObject = JSONObject(call("add_subscription", """{"url":"$SUB"}""").second)

    fun serverId(remark: String): String =
        state().getJSONObject("sub").getJSONArray("servers").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("remark") == remark }.getString("id")
        }
}

package app.bradabex.sync

import app.bradabex.data.SettingsStore
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Framendinn af [SyncRoom].
 *
 * Hann:
 *  • talar við MQTT-miðlarann ([MqttClient]),
 *  • talar við spilarann í gegnum [Viewer] (les rás/stökutíma, stýrir hraða),
 *  • gefur [follow] sem UI-lagið hlustar á og opnar rásina með,
 *  • keyrir eina spólu (1 s) sem reiknar [SyncRoom.decision] og beitir henni.
 */
class SyncManager(private val settings: SettingsStore) {

    /** Það sem grindin þarf að sjá af spilaranum. */
    interface Viewer {
        fun channel(): Pair<String, String>?       // (key, name) eða null ef ekkert spilast
        fun streamTime(): StreamTime?              // staðsetning í straumnum
        fun playing(): Boolean
        fun setRate(rate: Float)
        fun hold(sec: Double)                      // frysta spilun í sec sekúndur
        fun bank(mark: Int, sec: Int)
        fun endBank()
        fun variant(): String = ""                 // flísin sem spilast, "" ef engin
    }

    data class StreamTime(val kind: String, val t: Double)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val room = SyncRoom()
    private val id: String = (1..8).map { ALPHA[Random.nextInt(ALPHA.length)] }.joinToString("")

    private val _ui = MutableStateFlow(
        SyncUi(nickname = settings.syncNickname)
    )
    val ui: StateFlow<SyncUi> = _ui.asStateFlow()
    @Volatile private var lastAction: String = ""
    @Volatile private var bankBy: String = ""   // hver hleður auglýsta bankann
    @Volatile private var lastKey: String = ""   // síðasta rás sem vélin sá sem sína — til að staðfesta rekey

    private val _follow = MutableStateFlow<FollowRequest?>(null)
    val follow: StateFlow<FollowRequest?> = _follow.asStateFlow()
    fun consumeFollow() { _follow.value = null }

    val joined: Boolean get() = room.room.isNotEmpty()

    /** Ertu að stýra hraðanum í hópnum núna? */
    fun rateOwned(): Boolean = joined && connected && steering

    @Volatile private var viewer: Viewer? = null
    fun setViewer(v: Viewer?) {
        val was = viewer
        viewer = v
        if (was !== v && !rateLocked && v != null) v.setRate(1f)
        push()
    }

    fun nickname(): String = settings.syncNickname.ifEmpty { "Gestur" }
    fun setNickname(name: String) {
        settings.syncNickname = name.trim()
        push()
    }

    fun savedRoom(): String = settings.syncRoom

    /** Býr til nýtt herbergi og gengur í það. */
    fun create() = join(SyncRoom.newCode(), announce = true)

    fun join(code: String, announce: Boolean = false) {
        val clean = code.uppercase().filter { it.isLetterOrDigit() }
        if (clean.isEmpty()) return
        mqtt?.close()
        room.enter(clean)
        settings.syncRoom = clean
        val box = RoomCrypto.forRoom(clean)
        crypto = box
        bankBy = ""; pending = null; lastAction = ""
        lastKey = ""; rekey = false
        if (announce) room.chAt = System.currentTimeMillis()
        val brokers = brokers()
        val client = MqttClient(
            brokers = brokers,
            clientId = "bradabex-" + id + "-" + System.currentTimeMillis().toString(36),
            topic = box.topic,
            onState = { connected = it; scope.launch { push() } },
            // What doesn't open with the room's key is not from the room, and is dropped.
            onMessage = { raw -> box.open(raw)?.let { onMessage(it) } },
        )
        mqtt = client
        client.start()
        publishNow()
        push()
    }

    fun leave() {
        // Segjum hópnum að við hverfum.
        publish(Status(id = id, bye = true))
        mqtt?.close()
        mqtt = null
        room.clear()
        connected = false
        bankBy = ""; pending = null; lastAction = ""
        lastKey = ""; rekey = false
        rateLocked = false; steering = false
        viewer?.setRate(1f)
        push()
    }

    /** Slökkt AUTO sleppir hraðastýringunni og setur hraðann aftur í 1. */
    fun setAuto(on: Boolean) {
        room.auto = on
        if (!on) { rateLocked = false; steering = false; viewer?.setRate(1f) }
        push()
    }

    /** Frestar eigin spilun um [sec] sekúndur. */
    fun delay(sec: Double) {
        if (sec <= 0) return
        viewer?.hold(sec)
        room.cooldownUntil = System.currentTimeMillis() + (sec * 1000).toLong() + 3000
        lastAction = "Seinkaði um ${SyncRoom.oneDecimal(sec)} sek"
        push()
    }

    /** Lætur hópinn vita af buffer-hleðslu í [sec] sekúndur. */
    fun announceBank(sec: Int, mark: Int) {
        bankBy = ""
        if (room.room.isEmpty() || sec < 2) return
        room.bankUntil = System.currentTimeMillis() + sec * 1000L
        room.bankMark = mark
        publishNow()
        push()
    }

    /** Merkir að rásin skipti um; tikkið uppfærir chAt þegar lykillinn breytist. */
    fun notifyChannelChanged() {
        if (room.room.isEmpty()) return
        rekey = true
    }

    /** Biður um að fara á rás. */
    fun requestChannel(key: String, name: String) {
        if (key.isEmpty() || name.isEmpty()) return
        _follow.value = FollowRequest(key, name, "þú", System.currentTimeMillis())
    }

    // ── atburðir ─────────────────────────────────────────────────────────────

    @Volatile private var mqtt: MqttClient? = null
    @Volatile private var crypto: RoomCrypto? = null
    @Volatile private var connected = false
    @Volatile private var pending: SyncEvent.PeerBank? = null   // banki sem beið spilarans
    @Volatile private var pendingUntil = 0L
    @Volatile private var rateLocked = false   // við erum að stýra hraðanum — sleppa honum þegar við förum
    @Volatile private var rekey = false        // rásin skipti um — uppfæra chAt í næsta tikki
    @Volatile private var steering = false     // vélin stýrir spilaranum núna

    private fun onMessage(raw: String) {
        val s = Status.parse(raw) ?: return
        if (s.id == id) return // ekki eigin skilaboð sem koma til baka
        val now = System.currentTimeMillis()
        for (e in room.onMessage(s, now)) when (e) {
            is SyncEvent.FollowChannel -> {
                lastAction = "${e.by} setti á ${e.name}"
                _follow.value = FollowRequest(e.key, e.name, e.by, e.at, e.variant)
            }
            is SyncEvent.PeerBank -> {
                val v = viewer
                if (v != null && v.playing()) {
                    v.bank(e.mark, e.sec)
                    bankBy = e.by
                    lastAction = "🤝 ${e.by} hleður buffer"
                } else {
                    // Spilarinn er ekki tilbúinn — taka á honum síðar, ekki núna.
                    pending = e
                    pendingUntil = now + 45_000L
                }
            }
        }
        push()
    }

    private fun tryPendingBank(now: Long) {
        val p = pending ?: return
        val v = viewer
        if (now > pendingUntil) { pending = null; return }
        if (v != null && v.playing()) {
            v.bank(p.mark, p.sec)
            pending = null
            bankBy = p.by
            lastAction = "🤝 ${p.by} hleður buffer"
        }
    }

    private suspend fun tickLoop() {
        while (true) {
            delay(1000)
            if (room.room.isEmpty()) { steering = false; continue }
            val now = System.currentTimeMillis()
            room.prune(now)
            val ch = viewer?.channel()
            room.myKey = ch?.first ?: ""
            var me = myStatus(now)

            // Rásin skipti um: uppfærum chAt og byggjum stöðuna aftur.
            if (rekey && me.key != lastKey) {
                rekey = false
                room.chAt = now
                me = myStatus(now)
            }
            lastKey = me.key

            publish(me)
            tryPendingBank(now)
            apply(room.decision(me, now))
            push(me, now)
        }
    }

    private fun apply(d: Decision) {
        val v = viewer ?: run { steering = false; return }
        steering = d.command !is Command.Free
        when (val c = d.command) {
            is Command.Free -> if (rateLocked) {
                v.setRate(1f); rateLocked = false
            }
            is Command.Rate -> {
                v.setRate(c.rate)
                rateLocked = c.rate != 1f
            }
            is Command.Hold -> {
                v.setRate(1f); rateLocked = false
                v.hold(c.sec)
                room.cooldownUntil = System.currentTimeMillis() + (c.sec * 1000).toLong() + 3000
                if (d.action.isNotEmpty()) lastAction = d.action
            }
        }
    }

    // ── samskipti við heiminn ────────────────────────────────────────────────

    private fun myStatus(now: Long): Status {
        val v = viewer
        val ch = v?.channel()
        val t = v?.streamTime()
        val bankOn = room.bankUntil > now
        return Status(
            id = id,
            name = nickname(),
            key = ch?.first ?: "",
            channel = ch?.second ?: "",
            variant = v?.variant() ?: "",
            cat = maxOf(room.chAt, room.followAt),
            kind = t?.kind,
            t = t?.t,
            w = now,
            playing = v?.playing() ?: false,
            bank = if (bankOn) room.bankUntil else 0,
            bm = if (bankOn) room.bankMark else 0,
        )
    }

    /** Sealed with the room's key, so only the room can read it. */
    private fun publish(s: Status) { crypto?.let { c -> mqtt?.publish(c.seal(s.toJson())) } }

    private fun publishNow() {
        if (room.room.isEmpty()) return
        publish(myStatus(System.currentTimeMillis()))
    }

    /** Lætur UI vita að einhverju breyttist. Les stöðuna sem gildir NÚNA. */
    fun push() {
        val now = System.currentTimeMillis()
        push(myStatus(now), now)
    }

    private fun push(me: Status, now: Long) {
        _ui.value = SyncUi(
            room = room.room,
            connected = connected,
            auto = room.auto,
            peers = room.views(me, now),
            lastAction = lastAction,
            nickname = nickname(),
            channelName = me.channel,
            bankBy = bankBy,
        )
    }

    /** Eigin miðill úr stillingum fyrst, svo almennir miðlar. */
    private fun brokers(): List<Pair<String, Int>> {
        val out = ArrayList<Pair<String, Int>>(3)
        val custom = settings.syncBroker.trim()
        if (custom.isNotEmpty()) {
            val hostPort = custom.removePrefix("tcp://").removePrefix("mqtt://").trimEnd('/')
            val host = hostPort.substringBefore(':')
            val port = hostPort.substringAfter(':', "1883").toIntOrNull() ?: 1883
            if (host.isNotEmpty()) out.add(host to port)
        }
        out.add("broker.hivemq.com" to 1883)
        out.add("test.mosquitto.org" to 1883)
        return out
    }

    fun close() {
        scope.cancel()
        mqtt?.close()
        mqtt = null
        room.clear()
    }

    init {
        scope.launch { tickLoop() }
    }

    private companion object {
        const val ALPHA = "abcdefghijklmnopqrstuvwxyz0123456789"
    }
}

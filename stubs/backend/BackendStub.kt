// Stand-in for the HealthBag REST and WebSocket backend, which cannot be had here. It serves only
// the endpoints the app's API interfaces call, over HTTPS/WSS on this machine (okhttp3
// mockwebserver + okhttp-tls), computing every answer from in-memory state seeded from
// stubs/backend/seed.json. start() points the app at it through the `healthbag.host` property
// and makes the JVM trust its certificate.
package com.bralatix.healthbag.stubs.backend

import java.io.File
import java.security.KeyStore
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class BackendStub(seedFile: File = File("stubs/backend/seed.json")) : Dispatcher() {
    private val seed = Json.parseToJsonElement(seedFile.readText()).jsonObject
    private val server = MockWebServer()
    private val zone = ZoneId.systemDefault()
    private val today = LocalDate.now()
    private val patient = seed.obj("patient")
    val email = patient.str("email")
    val password = patient.str("password")
    private val patientId = patient.int("id")

    // Session state: issued access tokens with their expiry, and the one live session token.
    private val accessTokens = mutableMapOf<String, Long>()
    private var sessionToken: String? = null
    var accessTokenLifetimeMs = 15 * 60_000L

    // Switches a test may flip to reach the app's error paths.
    var contactsEndpoint = seed.bool("contacts_endpoint")
    var failCaptures = false
    var failDashboard = false
    /** Drops the connection of every refresh request, as a network that fails mid-call. */
    var dropRefresh = false

    private var devicesCompleted = seed.obj("onboarding").bool("devices_completed")
    private var anamnesisCompleted = seed.obj("onboarding").bool("anamnesis_completed")
    private val anamnesisAnswers = mutableMapOf<Int, JsonObject>()
    private val consultations = seed.arr("consultations").map { it.jsonObject }.toMutableList()
    private val chatMessages = CopyOnWriteArrayList<JsonObject>()
    private val notifications = CopyOnWriteArrayList<JsonObject>()
    private val sessions = mutableMapOf<Int, MutableList<JsonObject>>()
    private val questionnaireSessions = mutableMapOf<String, QuestionnaireSession>()
    private val results = mutableListOf<JsonObject>()
    private val chatSockets = CopyOnWriteArrayList<WebSocket>()
    private val notificationSockets = CopyOnWriteArrayList<WebSocket>()
    private var nextId = 1000
    val requests = CopyOnWriteArrayList<String>()

    private class QuestionnaireSession(
        val id: String,
        val code: String,
        val clientId: String,
        var stepIndex: Int = 0,
        val answers: MutableMap<String, JsonObject> = mutableMapOf(),
        var completedAt: String? = null,
    )

    init {
        val curator = seed.obj("curator")
        seed.obj("chat").arr("messages").forEach { seeded ->
            val m = seeded.jsonObject
            val fromCurator = m.str("from") == "curator"
            chatMessages += chatMessage(
                text = m.str("text"),
                senderId = if (fromCurator) curator.int("id") else patientId,
                senderName = if (fromCurator) curator.str("full_name") else patient.str("full_name"),
                role = if (fromCurator) "curator" else "patient",
                createdAt = OffsetDateTime.now().minusMinutes(m.int("minutes_ago").toLong()),
            )
        }
        seed.arr("notifications").forEach { seeded ->
            val n = seeded.jsonObject
            notifications += notification(n.str("kind"), n.str("title"), n.str("body"), n.bool("is_read"))
        }
        seed.arr("measurement_groups").forEach { g ->
            val group = g.jsonObject
            sessions[group.int("id")] = group.arr("sessions").map { s ->
                val session = s.jsonObject
                buildJsonObject {
                    put("id", nextId++)
                    put("captured_at", at(session.int("day"), session.str("time")))
                    put("values", session.obj("values"))
                    put("device_vendor", "")
                }
            }.toMutableList()
        }
    }

    /** Starts on a free local port with a certificate for localhost that this JVM trusts. */
    fun start(): BackendStub {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = this
        server.start()
        val trustStore = File.createTempFile("healthbag-stub", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("stub", certificate.certificate)
            trustStore.outputStream().use { store(it, "stub-pass".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "stub-pass")
        System.setProperty("healthbag.host", "https://localhost:${server.port}")
        return this
    }

    fun stop() {
        closeSockets()
        server.shutdown()
        System.clearProperty("healthbag.host")
    }

    /** Closes every open socket from the server's side. */
    fun closeSockets() = (chatSockets + notificationSockets).forEach { it.close(1001, "shutdown") }

    /** Marks both onboarding steps done, as for a patient who finished them earlier. */
    fun finishOnboarding() {
        devicesCompleted = true
        anamnesisCompleted = true
    }

    /** Lets every access token issued so far expire, so the next call gets a 401. */
    fun expireAccessTokens() {
        accessTokens.keys.forEach { accessTokens[it] = 0L }
    }

    /** A notification the backend creates: stored, then pushed to every notification socket. */
    fun pushNotification(title: String, body: String): Int {
        val created = notification("alert", title, body, isRead = false)
        notifications.add(0, created)
        val event = buildJsonObject {
            put("type", "notification.created")
            put("data", created)
            put("unread_count", unreadCount())
        }
        notificationSockets.forEach { it.send(event.toString()) }
        return created.int("id")
    }

    /** A curator's reply: stored in the dialog, then pushed over the chat socket. */
    fun pushCuratorMessage(text: String, createdAt: OffsetDateTime = OffsetDateTime.now()) {
        val curator = seed.obj("curator")
        val message = chatMessage(text, curator.int("id"), curator.str("full_name"), "curator", createdAt)
        chatMessages += message
        broadcastChat(message)
    }

    fun chatTexts(): List<String> = chatMessages.map { it.str("text") }

    fun openSockets(): Int = chatSockets.size + notificationSockets.size

    fun sessionsOf(groupId: Int): List<JsonObject> = sessions[groupId].orEmpty()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        val method = request.method!!
        requests += "$method $path"
        val body = request.body.readUtf8().takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject }
        return try {
            when {
                path.startsWith("/api/v1/users/auth/mobile/") -> auth(path.removePrefix("/api/v1/users/auth/mobile/"), body)
                path.startsWith("/ws/") -> socket(path, url.queryParameter("token"))
                !authorized(request.getHeader("Authorization")) -> json(401, buildJsonObject { put("detail", "Учётные данные не были предоставлены.") })
                path.startsWith("/media/") -> MockResponse().setBody("PDF stand-in for ${path.substringAfterLast('/')}")
                path.startsWith("/api/v1/questionnaire-catalog/runtime/") ->
                    questionnaire(method, path.removePrefix("/api/v1/questionnaire-catalog/runtime/"), url.queryParameter("client_id"), body)
                path.startsWith("/api/v1/measurements/") -> measurements(method, path.removePrefix("/api/v1/measurements/"), url.queryParameter("scale"), url.queryParameter("anchor"), body)
                else -> api(method, path.removePrefix("/api/v1/"), url, body)
            }
        } catch (e: NoSuchElementException) {
            json(404, buildJsonObject { put("detail", "Не найдено.") })
        } catch (e: IllegalArgumentException) {
            json(400, buildJsonObject { put("detail", e.message ?: "Неверный запрос.") })
        }
    }

    // ---------- auth ----------

    private fun auth(action: String, body: JsonObject?): MockResponse = when (action) {
        "login/" -> if (body?.str("email") == email && body.str("password") == password) {
            issueTokens()
        } else {
            json(400, buildJsonObject { put("detail", "Неверный email или пароль.") })
        }
        "refresh/" -> if (dropRefresh) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) else if (body != null && body.str("session_token") == sessionToken) issueTokens() else json(401, buildJsonObject { put("detail", "Сессия истекла.") })
        "logout/" -> {
            if (body?.str("session_token") == sessionToken) sessionToken = null
            accessTokens.clear()
            MockResponse().setResponseCode(204)
        }
        else -> throw NoSuchElementException()
    }

    private fun issueTokens(): MockResponse {
        val claims = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"user_id":$patientId}""".toByteArray())
        val access = "stub.$claims.${UUID.randomUUID()}"
        accessTokens[access] = System.currentTimeMillis() + accessTokenLifetimeMs
        sessionToken = UUID.randomUUID().toString()
        return json(200, buildJsonObject {
            put("access_token", access)
            put("session_token", sessionToken)
        })
    }

    private fun authorized(header: String?): Boolean = tokenValid(header?.removePrefix("Bearer "))

    private fun tokenValid(token: String?): Boolean = (accessTokens[token] ?: 0L) > System.currentTimeMillis()

    // ---------- sockets ----------

    private fun socket(path: String, token: String?): MockResponse {
        if (!tokenValid(token)) return json(401, buildJsonObject { put("detail", "Неверный токен.") })
        val sockets = if (path.startsWith("/ws/chat/")) chatSockets else notificationSockets
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                sockets += webSocket
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                sockets -= webSocket
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                sockets -= webSocket
            }
        })
    }

    private fun broadcastChat(message: JsonObject) {
        val event = buildJsonObject {
            put("type", "chat.message")
            put("data", message)
        }
        chatSockets.forEach { it.send(event.toString()) }
    }

    // ---------- patient API ----------

    private fun api(method: String, path: String, url: okhttp3.HttpUrl, body: JsonObject?): MockResponse = when ("$method $path") {
        "GET users/me/" -> json(200, buildJsonObject { put("id", patientId) })
        "GET patients/me/profile/" -> json(200, profile())
        "GET patients/me/profile-home/" -> json(200, buildJsonObject {
            put("profile", profile())
            put("current_rehab_case", seed.obj("rehab_case"))
            put("sections", buildJsonObject {
                put("has_current_rehab_case", true)
                put("diagnoses_count", seed.arr("diagnoses").size)
                put("recommendations_count", seed.arr("recommendations").size)
                put("contacts_count", seed.arr("contacts").size)
                put("has_anamnesis", anamnesisCompleted)
                put("has_measurement_guides", seed.arr("education").isNotEmpty())
                put("has_devices", seed.arr("devices").isNotEmpty())
            })
            put("onboarding", buildJsonObject {
                put("is_devices_onboarding_completed", devicesCompleted)
                put("is_anamnesis_completed", anamnesisCompleted)
                put("can_enter_app", devicesCompleted && anamnesisCompleted)
                put("next_step", if (!devicesCompleted) "devices" else if (!anamnesisCompleted) "anamnesis" else "app")
            })
        })
        "GET patients/me/contacts/" -> if (contactsEndpoint) json(200, seed.arr("contacts")) else json(404, buildJsonObject { put("detail", "Не найдено.") })
        "GET rehab-cases/my/current/" -> json(200, seed.obj("rehab_case"))
        "GET diagnoses/my/" -> json(200, seed.arr("diagnoses"))
        "GET recommendations/my/" -> json(200, seed.arr("recommendations"))
        "GET education/my/" -> json(200, JsonArray(seed.arr("education").map { e ->
            val material = e.jsonObject
            JsonObject(material + ("file_url" to JsonPrimitive("https://localhost:${server.port}/media/${material.str("file")}")))
        }))
        "GET devices/my/" -> json(200, buildJsonObject {
            put("count", seed.arr("devices").size)
            put("results", seed.arr("devices"))
        })
        "POST devices/my/complete-onboarding/" -> {
            devicesCompleted = true
            json(200, buildJsonObject { put("is_completed", true) })
        }
        "GET questionnaires/my/anamnesis/" -> json(200, anamnesis())
        "PUT questionnaires/my/anamnesis/" -> {
            body!!.arr("answers").forEach { a -> anamnesisAnswers[a.jsonObject.int("question_id")] = a.jsonObject }
            if (body.bool("submit")) anamnesisCompleted = true
            json(200, anamnesis())
        }
        "GET patients/me/dashboard/" -> if (failDashboard) json(500, buildJsonObject { put("detail", "Ошибка сервера.") }) else json(200, dashboard(url.queryParameter("date")?.let(LocalDate::parse) ?: today))
        "GET scheduling/patient/calendar/month/" -> json(200, calendarMonth(java.time.YearMonth.parse(url.queryParameter("month")!!), url.queryParameter("selected_date")))
        "GET scheduling/patient/calendar/day/" -> json(200, calendarDay(LocalDate.parse(url.queryParameter("date")!!)))
        "GET scheduling/patient/calendar/slots/" -> json(200, slots(LocalDate.parse(url.queryParameter("date")!!)))
        "POST scheduling/patient/calendar/consultations/" -> book(OffsetDateTime.parse(body!!.str("starts_at")))
        "GET communications/my/dialog/" -> json(200, buildJsonObject {
            put("id", seed.obj("chat").str("conversation_id"))
            put("title", seed.obj("chat").str("title"))
            put("counterpart_name", seed.obj("curator").str("full_name"))
        })
        "GET notifications/my/" -> json(200, buildJsonObject {
            put("count", notifications.size)
            put("results", JsonArray(notifications))
        })
        "GET notifications/my/unread-count/" -> json(200, buildJsonObject { put("unread_count", unreadCount()) })
        "POST notifications/my/read-all/" -> {
            val updated = notifications.count { !it.bool("is_read") }
            notifications.replaceAll { JsonObject(it + ("is_read" to JsonPrimitive(true))) }
            json(200, buildJsonObject { put("updated", updated) })
        }
        else -> chatOrNotification(method, path, body)
    }

    private fun chatOrNotification(method: String, path: String, body: JsonObject?): MockResponse {
        Regex("notifications/my/(\\d+)/read/").matchEntire(path)?.let { match ->
            val id = match.groupValues[1].toInt()
            val index = notifications.indexOfFirst { it.int("id") == id }.takeIf { it >= 0 } ?: throw NoSuchElementException()
            notifications[index] = JsonObject(notifications[index] + ("is_read" to JsonPrimitive(true)))
            return json(200, notifications[index])
        }
        val match = Regex("communications/conversations/([^/]+)/messages/").matchEntire(path) ?: throw NoSuchElementException()
        require(match.groupValues[1] == seed.obj("chat").str("conversation_id")) { "Неизвестный диалог." }
        if (method == "GET") return json(200, JsonArray(chatMessages))
        val text = body!!.str("text").trim()
        require(text.isNotEmpty()) { "Пустое сообщение." }
        val message = chatMessage(text, patientId, patient.str("full_name"), "patient", OffsetDateTime.now())
        chatMessages += message
        broadcastChat(message)
        return json(201, message)
    }

    private fun profile() = buildJsonObject {
        put("id", patientId)
        put("full_name", patient.str("full_name"))
        put("date_of_birth", patient.str("date_of_birth"))
        put("phone", patient.str("phone"))
        put("email", email)
        put("contacts", seed.arr("contacts"))
    }

    private fun anamnesis(): JsonObject {
        val form = seed.obj("anamnesis")
        val sections = form.arr("sections").map { s ->
            val section = s.jsonObject
            JsonObject(section + ("questions" to JsonArray(section.arr("questions").map { q ->
                val question = q.jsonObject
                val answer = anamnesisAnswers[question.int("id")]
                if (answer == null) question else JsonObject(question + ("answer" to JsonObject(answer + ("answer_display" to JsonPrimitive(display(answer))))))
            })))
        }
        return JsonObject(form + mapOf(
            "status" to JsonPrimitive(if (anamnesisCompleted) "submitted" else "draft"),
            "submitted_at" to if (anamnesisCompleted) JsonPrimitive(OffsetDateTime.now().toString()) else JsonNull,
            "total_questions" to JsonPrimitive(sections.sumOf { it.arr("questions").size }),
            "answered_questions" to JsonPrimitive(anamnesisAnswers.size),
            "sections" to JsonArray(sections),
        ))
    }

    private fun display(answer: JsonObject): String = listOf("boolean_value", "text_value", "number_value", "date_value")
        .mapNotNull { key -> answer[key]?.jsonPrimitive?.contentOrNull }
        .map { if (it == "true") "Да" else if (it == "false") "Нет" else it }
        .plus(answer["selected_options"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty())
        .joinToString(", ")

    // ---------- dashboard and calendar ----------

    private fun eventsOn(date: LocalDate): List<JsonObject> {
        val seeded = seed.arr("events").map { it.jsonObject }.filter { today.plusDays(it.int("day").toLong()) == date }.map { e ->
            JsonObject(e.filterKeys { it !in setOf("day", "time", "group") } + buildMap {
                put("occurred_at", JsonPrimitive(at(e.int("day"), e.str("time"))))
                e["group"]?.let { g ->
                    val group = group(g.jsonPrimitive.int)
                    put("navigation_target", buildJsonObject {
                        put("kind", "measurement")
                        put("group_id", group.int("id"))
                        put("primary_metric_id", primaryMetric(group).int("id"))
                    })
                }
            })
        }
        val booked = consultations.filter { today.plusDays(it.int("day").toLong()) == date }.mapIndexed { i, c ->
            buildJsonObject {
                put("id", "c-$date-$i")
                put("type", "consultation")
                put("title", c.str("title"))
                put("subtitle", c.str("subtitle"))
                put("occurred_at", at(c.int("day"), c.str("time")))
            }
        }
        return (seeded + booked).sortedBy { it.str("occurred_at") }
    }

    private fun dashboard(date: LocalDate) = buildJsonObject {
        put("first_name", patient.str("first_name"))
        put("selected_date", date.toString())
        put("has_current_rehab_case", true)
        put("days", buildJsonArray {
            (-3L..3L).map { date.plusDays(it) }.forEach { day ->
                add(buildJsonObject {
                    put("date", day.toString())
                    put("day_short", day.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, Locale("ru")))
                    put("day_number", day.dayOfMonth)
                    put("marker_codes", JsonArray(eventsOn(day).map { JsonPrimitive(it.str("type")) }.distinct()))
                    put("is_selected", day == date)
                })
            }
        })
        put("events", JsonArray(eventsOn(date)))
    }

    private fun calendarMonth(month: java.time.YearMonth, selected: String?) = buildJsonObject {
        put("month", month.toString())
        put("selected_date", selected ?: month.atDay(1).toString())
        put("days", JsonArray((1..month.lengthOfMonth()).map { month.atDay(it) }.map { day ->
            val types = eventsOn(day).map { it.str("type") }
            buildJsonObject {
                put("date", day.toString())
                put("has_consultation", "consultation" in types)
                put("has_medication", "medication" in types)
                put("has_measurement", "measurement" in types)
            }
        }))
    }

    private fun calendarDay(date: LocalDate) = buildJsonObject {
        put("selected_date", date.toString())
        put("items", JsonArray(eventsOn(date).filter { it.str("type") in setOf("consultation", "medication", "measurement") }.map { e ->
            JsonObject(mapOf(
                "id" to e.getValue("id"),
                "type" to e.getValue("type"),
                "title" to e.getValue("title"),
                "subtitle" to e.getValue("subtitle"),
                "starts_at" to e.getValue("occurred_at"),
                "color_code" to JsonPrimitive(e.str("type")),
            ) + listOfNotNull(e["navigation_target"]?.let { "navigation_target" to it }))
        }))
        put("can_book_consultation", !date.isBefore(today))
    }

    private fun freeSlots(date: LocalDate): List<OffsetDateTime> {
        if (date.isBefore(today)) return emptyList()
        val taken = consultations.filter { today.plusDays(it.int("day").toLong()) == date }.map { it.str("time") }
        return seed.arr("slot_times").map { it.jsonPrimitive.content }.filter { it !in taken }
            .map { OffsetDateTime.parse(at((date.toEpochDay() - today.toEpochDay()).toInt(), it)) }
            .filter { it.isAfter(OffsetDateTime.now()) }
    }

    private fun slots(date: LocalDate) = buildJsonObject {
        put("selected_date", date.toString())
        put("curator_name", seed.obj("curator").str("full_name"))
        put("slots", JsonArray(freeSlots(date).map { slot ->
            buildJsonObject {
                put("starts_at", slot.toString())
                put("label", slot.format(DateTimeFormatter.ofPattern("HH:mm")))
            }
        }))
    }

    private fun book(startsAt: OffsetDateTime): MockResponse {
        val date = startsAt.atZoneSameInstant(zone).toLocalDate()
        require(freeSlots(date).any { it.isEqual(startsAt) }) { "Слот уже занят." }
        consultations += buildJsonObject {
            put("day", (date.toEpochDay() - today.toEpochDay()).toInt())
            put("time", startsAt.atZoneSameInstant(zone).toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm")))
            put("title", "Консультация куратора")
            put("subtitle", seed.obj("curator").str("full_name"))
        }
        return json(201, buildJsonObject {
            put("id", nextId++)
            put("starts_at", startsAt.toString())
        })
    }

    // ---------- questionnaires ----------

    private fun questionnaire(method: String, path: String, clientId: String?, body: JsonObject?): MockResponse {
        val parts = path.split('/')
        return when {
            method == "POST" && path == "sessions/bootstrap" -> {
                val code = body!!.str("questionnaire_code")
                definitionSeed(code)
                val client = body.str("client_id")
                val startNew = body["start_new"]?.jsonPrimitive?.booleanOrNull == true
                val active = questionnaireSessions.values.firstOrNull { it.code == code && it.clientId == client && it.completedAt == null }
                val session = if (active != null && !startNew) active else QuestionnaireSession(UUID.randomUUID().toString(), code, client).also {
                    questionnaireSessions[it.id] = it
                }
                json(200, sessionJson(session))
            }
            method == "GET" && parts.size == 3 && parts[2] == "definition" -> json(200, definition(parts[1]))
            method == "GET" && parts.size == 3 && parts[2] == "state" -> {
                val code = parts[1]
                definitionSeed(code)
                val own = results.filter { it.str("questionnaire_code") == code && it.str("client_id") == clientId }
                json(200, buildJsonObject {
                    put("questionnaire_code", code)
                    put("client_id", clientId!!)
                    questionnaireSessions.values.firstOrNull { it.code == code && it.clientId == clientId && it.completedAt == null }
                        ?.let { put("active_session", sessionJson(it)) }
                    own.lastOrNull()?.let { put("latest_result", it) }
                    put("results", JsonArray(own.reversed()))
                })
            }
            method == "GET" && parts[0] == "sessions" -> json(200, sessionJson(ownedSession(parts[1], clientId)))
            method == "PUT" && parts.size == 4 && parts[2] == "steps" -> {
                val session = ownedSession(parts[1], body!!.str("client_id"))
                val steps = definitionSeed(session.code).arr("steps")
                val index = steps.indexOfFirst { it.jsonObject.str("code") == parts[3] }.takeIf { it >= 0 } ?: throw NoSuchElementException()
                session.answers[parts[3]] = body.obj("answers")
                // go_next is left out of the body when true.
                if (body["go_next"]?.jsonPrimitive?.booleanOrNull != false) session.stepIndex = minOf(index + 1, steps.size - 1)
                json(200, sessionJson(session))
            }
            method == "POST" && parts.size == 3 && parts[2] == "complete" -> {
                val session = ownedSession(parts[1], body!!.str("client_id"))
                require(session.completedAt == null) { "Опрос уже завершён." }
                session.completedAt = OffsetDateTime.now().toString()
                json(200, result(session).also { results += it })
            }
            method == "GET" && parts[0] == "results" -> json(200, results.first { it.str("result_id") == parts[1] && it.str("client_id") == clientId })
            else -> throw NoSuchElementException()
        }
    }

    private fun definitionSeed(code: String): JsonObject = seed.obj("questionnaires")[code]?.jsonObject ?: throw NoSuchElementException()

    private fun ownedSession(id: String, clientId: String?): QuestionnaireSession =
        questionnaireSessions[id]?.takeIf { it.clientId == clientId } ?: throw NoSuchElementException()

    private fun definition(code: String): JsonObject {
        val q = definitionSeed(code)
        return buildJsonObject {
            put("questionnaire_code", code)
            put("questionnaire_title", q.str("title"))
            put("version_code", "v1")
            put("version_title", "Версия 1")
            listOf("intro_title", "intro_text", "result_title", "result_text").forEach { put(it, q.str(it)) }
            put("steps", stepsWithOrder(q))
        }
    }

    private fun stepsWithOrder(q: JsonObject) = JsonArray(q.arr("steps").mapIndexed { i, s -> JsonObject(s.jsonObject + ("sort_order" to JsonPrimitive(i))) })

    private fun sessionJson(session: QuestionnaireSession): JsonObject {
        val q = definitionSeed(session.code)
        val steps = stepsWithOrder(q)
        val step = steps[session.stepIndex].jsonObject
        return buildJsonObject {
            put("session_id", session.id)
            put("questionnaire_code", session.code)
            put("questionnaire_title", q.str("title"))
            put("version_code", "v1")
            put("status", if (session.completedAt != null) "completed" else "in_progress")
            put("client_id", session.clientId)
            put("current_step_code", step.str("code"))
            put("current_step", step)
            put("current_step_answers", session.answers[step.str("code")] ?: JsonObject(emptyMap()))
            put("progress", buildJsonObject {
                put("completed_steps", session.answers.size)
                put("total_steps", steps.size)
                put("is_completed", session.completedAt != null)
            })
            put("started_at", OffsetDateTime.now().toString())
            put("last_seen_at", OffsetDateTime.now().toString())
            session.completedAt?.let { put("completed_at", it) }
            put("expires_at", OffsetDateTime.now().plusDays(1).toString())
        }
    }

    /** Score = the score_value of every chosen option; the first zone whose minimum it reaches names the result. */
    private fun result(session: QuestionnaireSession): JsonObject {
        val q = definitionSeed(session.code)
        val options = q.arr("steps").flatMap { it.jsonObject.arr("questions") }.associate { question ->
            question.jsonObject.str("code") to question.jsonObject["options"]?.jsonArray.orEmpty().associate { o ->
                o.jsonObject.str("code") to (o.jsonObject["score_value"]?.jsonPrimitive?.intOrNull ?: 0)
            }
        }
        val score = session.answers.values.flatMap { it.entries }.sumOf { (code, value) ->
            val chosen = (value as? JsonArray)?.map { it.jsonPrimitive.content } ?: listOfNotNull((value as? JsonPrimitive)?.contentOrNull)
            chosen.sumOf { options[code]?.get(it) ?: 0 }
        }
        val zone = q.arr("zones").map { it.jsonObject }.first { score >= it.int("min") }
        return buildJsonObject {
            put("result_id", UUID.randomUUID().toString())
            put("session_id", session.id)
            put("questionnaire_code", session.code)
            put("version_code", "v1")
            put("client_id", session.clientId)
            put("result_code", zone.str("code"))
            put("score_payload", buildJsonObject {
                put("risk_zone_title", zone.str("title"))
                put("score", score.toString())
                put("summary", "Сумма баллов: $score")
            })
            put("full_payload", buildJsonObject { put("summary", buildJsonObject { put("title", q.str("result_title")); put("short_text", q.str("result_text")) }) })
            put("recommendations_payload", buildJsonArray { add(buildJsonObject { put("title", "Продолжайте измерять давление"); put("short_text", "Утром и вечером") }) })
            put("completed_at", session.completedAt!!)
        }
    }

    // ---------- measurements ----------

    private fun group(id: Int): JsonObject = seed.arr("measurement_groups").map { it.jsonObject }.firstOrNull { it.int("id") == id } ?: throw NoSuchElementException()

    private fun primaryMetric(group: JsonObject): JsonObject = group.arr("metrics").map { it.jsonObject }.first { it.bool("primary") }

    private fun measurements(method: String, path: String, scale: String?, anchor: String?, body: JsonObject?): MockResponse {
        val groups = seed.arr("measurement_groups").map { it.jsonObject }
        Regex("my/metric-groups/(\\d+)/(screen|capture)/").matchEntire(path)?.let { match ->
            val group = group(match.groupValues[1].toInt())
            if (match.groupValues[2] == "screen") return json(200, screen(group, scale ?: "day", anchor ?: OffsetDateTime.now().toString()))
            if (failCaptures) return json(503, buildJsonObject { put("detail", "Сервис недоступен.") })
            val values = body!!.arr("values").map { it.jsonObject }
            require(values.isNotEmpty()) { "Нет значений." }
            sessions.getOrPut(group.int("id")) { mutableListOf() } += buildJsonObject {
                put("id", nextId++)
                put("captured_at", body.str("captured_at"))
                put("values", JsonObject(values.filter { it["numeric_value"] != null }.associate { it.int("metric").toString() to it.getValue("numeric_value") }))
                put("device_vendor", body["device_vendor"]?.jsonPrimitive?.contentOrNull.orEmpty())
                put("device_model", body["device_model"]?.jsonPrimitive?.contentOrNull.orEmpty())
                put("device_identifier", body["device_identifier"]?.jsonPrimitive?.contentOrNull.orEmpty())
                put("mobile_parsed_payload", body["mobile_parsed_payload"] ?: JsonObject(emptyMap()))
            }
            return MockResponse().setResponseCode(201)
        }
        Regex("my/sessions/(\\d+)/").matchEntire(path)?.let { match ->
            val id = match.groupValues[1].toInt()
            val (groupId, session) = sessions.flatMap { (g, list) -> list.map { g to it } }.first { it.second.int("id") == id }
            return json(200, JsonObject(session.filterKeys { it != "values" } + ("metric_group_name" to JsonPrimitive(group(groupId).str("name")))))
        }
        return when (path) {
            "my/plans/" -> json(200, buildJsonObject {
                put("results", JsonArray(groups.map { g ->
                    buildJsonObject {
                        put("id", 900 + g.int("id"))
                        put("title", "План: " + g.str("name"))
                        put("status", "active")
                        put("is_visible_to_patient", true)
                        put("metric_group", g.int("id"))
                        put("metric_group_name", g.str("name"))
                    }
                }))
            })
            "metric-groups/" -> json(200, buildJsonObject {
                put("results", JsonArray(groups.map { g ->
                    buildJsonObject {
                        put("id", g.int("id"))
                        put("code", g.str("code"))
                        put("name", g.str("name"))
                        put("sort_order", g.int("sort_order"))
                        put("items", JsonArray(g.arr("metrics").mapIndexed { i, m ->
                            buildJsonObject {
                                put("metric", JsonObject(m.jsonObject.filterKeys { it in setOf("id", "code", "name", "unit") }))
                                put("is_primary", m.jsonObject.bool("primary"))
                                put("sort_order", i)
                            }
                        }))
                    }
                }))
            })
            else -> throw NoSuchElementException()
        }
    }

    private fun screen(group: JsonObject, scale: String, anchor: String): JsonObject {
        val metrics = group.arr("metrics").map { it.jsonObject }
        val primary = primaryMetric(group)
        val end = OffsetDateTime.parse(anchor).atZoneSameInstant(zone).toLocalDate()
        val days = when (scale) { "week" -> 7L; "month" -> 30L; else -> 1L }
        val all = sessionsOf(group.int("id")).sortedByDescending { OffsetDateTime.parse(it.str("captured_at")) }
        val inWindow = all.filter {
            val day = OffsetDateTime.parse(it.str("captured_at")).atZoneSameInstant(zone).toLocalDate()
            !day.isAfter(end) && day.isAfter(end.minusDays(days))
        }
        fun item(session: JsonObject): Map<String, JsonElement> {
            val values = session.obj("values")
            fun value(m: JsonObject) = values[m.int("id").toString()]?.jsonPrimitive?.doubleOrNull
            val primaryValue = value(primary)
            val outOfRange = metrics.any { m ->
                val v = value(m) ?: return@any false
                val normal = m["normal"]?.jsonArray?.map { it.jsonPrimitive.int } ?: return@any false
                v < normal[0] || v > normal[1]
            }
            val diastolic = metrics.firstOrNull { it.str("code") == "diastolic" }?.let(::value)
            fun fmt(v: Double) = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
            return mapOf(
                "session_id" to JsonPrimitive(session.int("id")),
                "captured_at" to session.getValue("captured_at"),
                "primary_value" to (primaryValue?.let(::JsonPrimitive) ?: JsonNull),
                "primary_display" to JsonPrimitive(listOfNotNull(primaryValue, diastolic).joinToString("/") { fmt(it) } + " " + primary.str("unit")),
                "companion_values" to JsonArray(metrics.filter { it != primary && value(it) != null }.map { m ->
                    buildJsonObject {
                        put("metric_id", m.int("id"))
                        put("metric_code", m.str("code"))
                        put("metric_name", m.str("name"))
                        put("display_value", fmt(value(m)!!) + " " + m.str("unit"))
                        put("numeric_value", value(m))
                        put("unit", m.str("unit"))
                    }
                }),
                "severity" to JsonPrimitive(if (outOfRange) "warning" else "normal"),
            )
        }
        return buildJsonObject {
            put("metric", buildJsonObject {
                put("group_id", group.int("id"))
                put("group_code", group.str("code"))
                put("group_name", group.str("name"))
                put("primary_metric_id", primary.int("id"))
                put("primary_metric_code", primary.str("code"))
                put("primary_metric_name", primary.str("name"))
                put("primary_metric_unit", primary.str("unit"))
                put("secondary_metrics", JsonArray(metrics.filter { it != primary }.map { JsonObject(it.filterKeys { k -> k in setOf("id", "code", "name") }) }))
            })
            put("scale", scale)
            put("anchor", anchor)
            put("chart_points", JsonArray(inWindow.reversed().map { s ->
                val base = item(s)
                val time = OffsetDateTime.parse(s.str("captured_at")).atZoneSameInstant(zone)
                JsonObject(base + mapOf(
                    "x" to base.getValue("captured_at"),
                    "x_label" to JsonPrimitive(time.format(DateTimeFormatter.ofPattern(if (days == 1L) "HH:mm" else "dd.MM"))),
                    "color" to JsonPrimitive(if (base["severity"]?.jsonPrimitive?.content == "normal") "#16A34A" else "#D97706"),
                ))
            }))
            all.firstOrNull()?.let { put("latest_measurement", listItem(group, it, item(it))) }
            put("measurements", JsonArray(all.map { listItem(group, it, item(it)) }))
            put("can_add_measurement", true)
        }
    }

    private fun listItem(group: JsonObject, session: JsonObject, base: Map<String, JsonElement>) = JsonObject(base + mapOf(
        "title" to JsonPrimitive(group.str("name")),
        "subtitle" to JsonPrimitive(OffsetDateTime.parse(session.str("captured_at")).atZoneSameInstant(zone).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))),
    ))

    // ---------- helpers ----------

    private fun at(dayOffset: Int, time: String): String =
        today.plusDays(dayOffset.toLong()).atTime(LocalTime.parse(time)).atZone(zone).toOffsetDateTime().toString()

    private fun unreadCount() = notifications.count { !it.bool("is_read") }

    private fun notification(kind: String, title: String, body: String, isRead: Boolean) = buildJsonObject {
        put("id", nextId++)
        put("kind", kind)
        put("title", title)
        put("body", body)
        put("is_read", isRead)
        put("created_at", OffsetDateTime.now().toString())
        put("patient_id", patientId)
    }

    private fun chatMessage(text: String, senderId: Int, senderName: String, role: String, createdAt: OffsetDateTime) = buildJsonObject {
        put("id", "msg-${nextId++}")
        put("text", text)
        put("sender_id", senderId)
        put("sender_full_name", senderName)
        put("sender_role", role)
        put("created_at", createdAt.toString())
    }

    private fun json(code: Int, body: JsonElement) = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(body.toString())
}

private fun JsonObject.obj(key: String) = getValue(key).jsonObject
private fun JsonObject.arr(key: String) = this[key]?.jsonArray ?: JsonArray(emptyList())
private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()
private fun JsonObject.int(key: String) = getValue(key).jsonPrimitive.int
private fun JsonObject.bool(key: String) = this[key]?.jsonPrimitive?.booleanOrNull ?: false
private val JsonPrimitive.int get() = content.toDouble().toInt()

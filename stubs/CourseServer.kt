package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import kotlin.concurrent.thread

/**
 * Stand-in for the course server: the course API (v3/...), the assignment file storage (storage/)
 * and Vimeo's player config (vimeo/video/{id}/config). One HTTP server on 127.0.0.1 per JVM, started
 * on first use. Its state is JSON in memory, seeded from a file ("{base}" there becomes the server's
 * URL); every reply is computed from the state and the request.
 */
object CourseServer {
    /** A received request; body is the decoded form, the JSON text, or "<N bytes>" for an upload. */
    data class Request(val method: String, val path: String, val body: String) {
        override fun toString() = "$method $path $body".trim()
    }

    /** Arrays categories, courses, user_courses, course_lessons, lesson_steps, assignments, quiz_answers, questions; object vimeo. */
    var state = JsonObject(); private set
    private val files = HashMap<String, ByteArray>()
    private val requests = mutableListOf<Request>()
    private var server: HttpServer? = null

    /** Starts the server once, points the app's settings (system properties) at it, returns its base URL. */
    @Synchronized
    fun start(): String {
        val s = server ?: HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).also {
            it.createContext("/") { ex -> handle(ex) }
            thread(isDaemon = true) { it.start() }.join() // so its threads are daemons too
            server = it
        }
        val url = "http://127.0.0.1:${s.address.port}/"
        System.setProperty("ecourse.apiUrl", url)
        System.setProperty("ecourse.storageUrl", url + "storage/")
        System.setProperty("ecourse.vimeoUrl", url + "vimeo/")
        return url
    }

    /** (Re)seeds the state from a JSON file (its "files" become stored files) and clears the log. */
    @Synchronized
    fun seed(file: File = File("stubs/seed.json")) {
        state = JsonParser.parseString(file.readText().replace("{base}", start())).asJsonObject
        files.clear()
        requests.clear()
        state.remove("files")?.asJsonObject?.entrySet()?.forEach { (k, v) -> files[k] = Base64.getDecoder().decode(v.asString) }
    }

    /** The requests received since the last call. */
    @Synchronized
    fun takeRequests(): List<Request> = requests.toList().also { requests.clear() }

    /** The bytes stored under storage/[name]. */
    @Synchronized
    fun file(name: String): ByteArray? = files[name]

    private fun handle(ex: HttpExchange) {
        val bytes = ex.requestBody.readBytes()
        val path = ex.requestURI.path.removePrefix("/")
        val text = String(bytes)
        val form = if ("urlencoded" in ex.requestHeaders.getFirst("Content-Type").orEmpty()) parse(text) else emptyMap()
        val (code, reply) = synchronized(this) {
            requests += Request(ex.requestMethod, path + (ex.requestURI.query?.let { "?$it" } ?: ""), when {
                path.startsWith("storage/") && bytes.isNotEmpty() -> "<${bytes.size} bytes>"
                form.isNotEmpty() -> form.entries.joinToString("&")
                else -> text
            })
            try { route(ex.requestMethod, path, parse(ex.requestURI.rawQuery), form, text, bytes) } catch (e: Exception) { 400 to msg("$e") }
        }
        val out = reply as? ByteArray ?: (reply ?: msg("Not found")).toString().toByteArray()
        ex.responseHeaders.add("Content-Type", if (reply is ByteArray) "application/octet-stream" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    private fun route(m: String, p: String, q: Map<String, String>, f: Map<String, String>, text: String, bytes: ByteArray): Pair<Int, Any?> {
        val id = Regex("/(\\d+)").find(p)?.groupValues?.get(1)?.toInt()
        val body by lazy { JsonParser.parseString(text).asJsonObject }
        val search = q["search"].orEmpty().lowercase()
        fun courses(l: List<JsonObject>) = page(l.filter { search in it.s("title").lowercase() }, q)
        if (p.startsWith("storage/")) {
            if (m != "PUT") return found(files[p.substring(8)])
            files[p.substring(8)] = bytes
            return 200 to obj("url" to start() + p)
        }
        return when ("$m " + p.replace(Regex("/\\d+"), "/#")) {
            "GET v3/courses/#" -> found(find("courses", id))
            "GET v3/courses" -> {
                val cat = q["category_id"]?.toIntOrNull()
                val cats = list("categories").filter { cat == null || it.i("id") == cat }
                fun of(ids: List<Int?>) = courses(list("courses").filter { it.i("category_id") in ids })
                200 to obj("result" to arr(cats.map { obj("id" to it.i("id"), "name" to it.s("name"), "courses" to of(listOf(it.i("id")))) }),
                    "id" to (cat ?: 0), "name" to if (cat == null) "All" else cats.firstOrNull()?.s("name"), "courses" to of(cats.map { it.i("id") }))
            }
            "GET v3/course_categories" -> 200 to obj("result" to arr(list("categories")))
            "GET v3/user_courses" -> {
                val ucs = list("user_courses").filter { q["type"] != "started" || it.b("started") }
                200 to obj("id" to 0, "name" to q["type"], "courses" to courses(ucs.mapNotNull { uc -> find("courses", uc.i("course_id"))?.deepCopy()?.apply { addProperty("user_course_id", uc.i("id")) } }))
            }
            "GET v3/user_courses/#" -> found(find("user_courses", id)?.let { obj("id" to id, "course_id" to it.i("course_id"), "started" to it.b("started"), "completed_lesson" to done(it)) })
            "POST v3/user_courses" -> {
                val c = find("courses", f["user_course[course_id]"]?.toInt()) ?: return 404 to null
                add("user_courses", JsonObject().apply { f.forEach { (k, v) -> addProperty(k.substring(12).trim(']'), v) }; add("course_id", c["id"]); addProperty("started", false) })
                200 to c
            }
            "POST v3/user_courses/#/start_course" -> found(find("user_courses", id)?.let { it.addProperty("started", true); obj("id" to id, "started" to true) })
            "GET v3/course_lessons" -> {
                val uc = find("user_courses", q["user_course_id"]?.toIntOrNull()) ?: return 404 to null
                200 to obj("forum_group" to find("courses", uc.i("course_id"))?.get("forum_group"), "course_lessons" to arr(list("course_lessons").filter { it.i("user_course_id") == uc.i("id") }))
            }
            "POST v3/course_lessons" -> {
                val uc = list("user_courses").lastOrNull { it.i("course_id") == body.i("course_id") } ?: return 404 to msg("Not enrolled")
                200 to (list("course_lessons").firstOrNull { it.i("user_course_id") == uc.i("id") && it.i("lesson_id") == body.i("lesson_id") }
                    ?: add("course_lessons", obj("lesson_id" to body.i("lesson_id"), "user_course_id" to uc.i("id"),
                        "feed_id" to find("courses", uc.i("course_id"))?.i("feed_id"), "completed_at" to null, "completed_steps" to 0)))
            }
            "GET v3/lessons/#" -> found(lesson(id))
            "GET v3/lesson_steps" -> 200 to arr(list("lesson_steps").filter { it.i("course_lesson_id") == q["course_lesson_id"]?.toIntOrNull() })
            "POST v3/lesson_steps" -> 200 to add("lesson_steps", obj("step_id" to body.i("step_id"), "course_lesson_id" to body.i("course_lesson_id"),
                "resumed" to 0, "resume_duration" to null, "is_completed" to 0, "assignment_url" to null, "completed_at" to null))
            "PUT v3/lesson_steps/#" -> {
                val r = find("lesson_steps", id) ?: return 404 to null
                val was = r.i("is_completed")
                f.forEach { (k, v) -> k.substring(12).trim(']').let { if (it in listOf("resumed", "resume_duration", "is_completed")) r.addProperty(it, v.toInt()) else r.addProperty(it, v) } }
                val cl = find("course_lessons", r.i("course_lesson_id"))
                if (was != 1 && r.i("is_completed") == 1 && cl != null) {
                    cl.addProperty("completed_steps", (cl.i("completed_steps") ?: 0) + 1)
                    if (cl.i("completed_steps") == lesson(cl.i("lesson_id"))?.i("total_steps")) cl.addProperty("completed_at", "${Instant.now()}")
                }
                200 to r
            }
            "POST v3/assignments" -> 200 to obj("id" to add("assignments", body.deepCopy()).i("id"), "message" to "Assignment submitted")
            "POST v3/quiz_answers" -> {
                val qn = find("questions", f["quiz_answer[question_id]"]?.toInt()) ?: return 404 to null
                val right = qn.i("correct_option_id") == f["quiz_answer[selected_option_id]"]?.toInt()
                val r = add("quiz_answers", JsonObject().apply { f.forEach { (k, v) -> addProperty(k.substring(12).trim(']'), v) }; addProperty("is_correct", right) })
                200 to obj("id" to r.i("id"), "is_correct" to right, "message" to if (right) "Correct answer" else "Wrong answer")
            }
            "GET vimeo/video/#/config" -> found(state.getAsJsonObject("vimeo")?.get("$id"))
            else -> 404 to null
        }
    }

    private fun found(e: Any?) = (if (e == null) 404 else 200) to e
    private fun msg(s: String) = obj("message" to s)
    private fun page(l: List<JsonObject>, q: Map<String, String>) = arr(l.drop(((q["page"]?.toIntOrNull() ?: 1) - 1) * 10).take(10))
    private fun list(name: String): List<JsonObject> = (state.getAsJsonArray(name) ?: JsonArray().also { state.add(name, it) }).map { it.asJsonObject }
    private fun find(name: String, id: Int?) = list(name).firstOrNull { it.i("id") == id }
    private fun add(name: String, o: JsonObject) = o.apply {
        addProperty("id", (list(name).maxOfOrNull { it.i("id") ?: 0 } ?: 0) + 1)
        state.getAsJsonArray(name).add(this)
    }
    private fun lesson(id: Int?) = list("courses").flatMap { c -> c.getAsJsonArray("lessons")?.map { it.asJsonObject }.orEmpty() }.firstOrNull { it.i("id") == id }
    /** The user course's lessons whose record has all their steps completed. */
    private fun done(uc: JsonObject) = list("course_lessons").count {
        it.i("user_course_id") == uc.i("id") && (it.i("completed_steps") ?: 0) >= (lesson(it.i("lesson_id"))?.i("total_steps") ?: Int.MAX_VALUE)
    }
    private fun parse(s: String?) = s.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
        val kv = it.split("=", limit = 2).map { x -> URLDecoder.decode(x, "UTF-8") }
        kv[0] to kv.getOrElse(1) { "" }
    }
    private fun arr(l: List<JsonElement>) = JsonArray().apply { l.forEach { add(it) } }
    private fun obj(vararg kv: Pair<String, Any?>) = GsonBuilder().serializeNulls().create().toJsonTree(kv.toMap()).asJsonObject
    private fun JsonObject.i(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asInt
    private fun JsonObject.s(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
    private fun JsonObject.b(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asBoolean ?: false
}

package com.zenritra.glean.youtube

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * 앱 → 서버. 주소와 토큰은 빌드 설정([BuildConfig.SERVER_URL], [BuildConfig.APP_TOKEN])에서 오고,
 * 토큰은 `Authorization: Bearer` 로 붙는다. 네트워크 오류는 예외로 던진다.
 */
object Net {
    /** 서버의 답. [headers] 의 이름은 소문자. */
    class Reply(val code: Int, val text: String, val headers: Map<String, String>)

    fun get(path: String, headers: Map<String, String> = emptyMap()): Reply = request("GET", path, headers, null)

    fun post(path: String, json: String): Reply =
        request("POST", path, mapOf("Content-Type" to "application/json; charset=utf-8"), json.toByteArray())

    /**
     * [path] 의 본문을 [file] 에 받으며 조각마다 [onChunk] 를 부른다. 받은 바이트 수를 돌려준다.
     * [expectedSize] 를 넘으면 더 받지 않는다(돌려준 수가 달라 호출한 쪽이 거른다).
     */
    fun download(path: String, file: File, expectedSize: Long, onChunk: (ByteArray, Int) -> Unit): Long {
        val c = open("GET", path, emptyMap())
        try {
            if (c.responseCode != 200) error("HTTP ${c.responseCode}")
            var total = 0L
            c.inputStream.use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(65536)
                    while (total <= expectedSize) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        onChunk(buf, n)
                        total += n
                    }
                }
            }
            return total
        } finally {
            c.disconnect()
        }
    }

    private fun request(method: String, path: String, headers: Map<String, String>, body: ByteArray?): Reply {
        val c = open(method, path, headers)
        try {
            if (body != null) {
                c.doOutput = true
                c.setFixedLengthStreamingMode(body.size)
                c.outputStream.use { it.write(body) }
            }
            val code = c.responseCode
            val text = (if (code >= 400) c.errorStream else c.inputStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            val names = c.headerFields.filterKeys { it != null }
                .map { (k, v) -> k.lowercase() to v.joinToString(", ") }.toMap()
            return Reply(code, text, names)
        } finally {
            c.disconnect()
        }
    }

    private fun open(method: String, path: String, headers: Map<String, String>): HttpURLConnection =
        (URL(BuildConfig.SERVER_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 30_000
            setRequestProperty("Authorization", "Bearer ${BuildConfig.APP_TOKEN}")
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
        }
}

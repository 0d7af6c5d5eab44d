package com.zenritra.glean.youtube

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RulesTest : AppTest() {
    private fun blocked(url: String): Boolean {
        val v = Web.view!!
        return shadowOf(v).webViewClient.shouldInterceptRequest(v, request(url)) != null
    }

    @Test fun newerServerRulesAreTakenSavedSwappedInAndPickedAtTheNextStart() {
        launch()
        val bundled = app.assets.open("rules.json").reader().readText()
        val rules = File(tmp.root, "rules.json").apply {
            writeText(bundled.replace("\"rev\": 1", "\"rev\": 2").replace("\"doubleclick.net\"", "\"ads.example.com\""))
        }
        val script = File(tmp.root, "adblock.js").apply { writeText("/*server script*/") }
        startStub("--rules", rules.path, "--script", script.path)
        Rules.refresh("테스트")
        settle()
        assertEquals(2, Rules.current.rev)
        assertEquals("server", Rules.current.source)
        assertTrue(logHas("규칙 바뀜(테스트): rev 1 → 2 (server)"))
        assertTrue(File(app.filesDir, "rules-server.json").readText().contains("ads.example.com"))
        assertTrue(blocked("https://x.ads.example.com/a"))
        assertFalse(blocked("https://ad.doubleclick.net/x"))
        val v = Web.view!!
        shadowOf(v).webViewClient.onPageFinished(v, "https://m.youtube.com/")
        assertTrue(shadowOf(v).lastEvaluatedJavascript.contains("/*server script*/"))
        Rules.refresh("또")
        settle()
        assertTrue(logHas("규칙 확인(또): 바뀐 것 없음"))
        Log.clear()
        Rules.init(app)
        assertEquals("server", Rules.current.source)
        assertTrue(logHas("시작 규칙 rev 2 (server)"))
    }

    @Test fun badBundlesAreRefusedTheHigherRevWinsAndHostsMatchBySuffix() {
        val s = "/*s*/"
        fun body(rules: String, script: String = s, sha: String = RulesLogic.sha256Hex(script)) =
            JSONObject().put("rules", JSONObject(rules)).put("script", script).put("sha256", sha).toString()
        val ok = """{"rev":2,"flags":{"block":true},"block":{"hosts":["Ads.net"],"paths":["/ad/"]}}"""
        val long = "x".repeat(RulesLogic.MAX_SCRIPT + 1)
        for (bad in listOf("nope", "{}", body("{}"), body("""{"rev":0}"""), body(ok, ""), body(ok, long),
                body(ok, sha = RulesLogic.sha256Hex("other"))))
            assertNull(bad.take(80), RulesLogic.parseServer(bad).first)
        val server = RulesLogic.parseServer(body(ok)).first!!
        val apk = RuleBundle(JSONObject("""{"rev":2}"""), "", "apk")
        assertSame(apk, RulesLogic.pick(apk, server))
        assertSame(server, RulesLogic.pick(apk.copy(rules = JSONObject("""{"rev":1}""")), server))
        assertSame(apk, RulesLogic.pick(apk, null))
        for (host in listOf("ads.net", "x.ADS.net")) assertTrue(host, RulesLogic.shouldBlock(server, host, "/"))
        assertTrue(RulesLogic.shouldBlock(server, "m.youtube.com", "/ad/1?x"))
        for (host in listOf("badads.net", "ads.net.example.com", null))
            assertFalse("$host", RulesLogic.shouldBlock(server, host, "/a"))
        val off = RulesLogic.parseServer(body(ok.replace("true", "false"))).first!!
        assertFalse(RulesLogic.shouldBlock(off, "ads.net", "/ad/"))
    }
}

/*
 * Checks the player's URL rules. ServerUrl turns any server address into one fixed HTTPS host with
 * its /public base. MediaUrlResolver places media paths under that base and refuses other hosts.
 */
package br.com.peltemex.play.api

import br.com.peltemex.play.sync.MediaUrlResolver
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class UrlRulesTest {
    @Test
    fun onlyTheOfficialHostIsAcceptedAndItsPathsAreNormalised() {
        // The scheme becomes https, the host is lowercased, the port is dropped, and a trailing
        // player-api path is cut back to /public.
        assertEquals("https://portal.example/public", ServerUrl.normalize("http://PORTAL.example:8080/public/player-api/playlist"))
        // A blank address falls back to the same base.
        assertEquals("https://portal.example/public", ServerUrl.normalize(" "))
        assertEquals("https://portal.example/public/player-api/heartbeat", ServerUrl.resolve("https://portal.example", "player-api/heartbeat"))
        assertThrows(IllegalArgumentException::class.java) { ServerUrl.normalize("https://elsewhere.example/public") }
        assertThrows(IllegalArgumentException::class.java) { ServerUrl.normalize("ftp://portal.example/public") }
    }

    @Test
    fun mediaUrlsResolveUnderPublicOnTheOfficialHostOnly() {
        val base = "https://portal.example/public"
        assertEquals("https://portal.example/public/media/a.png?v=1", MediaUrlResolver.resolve(base, "media/a.png?v=1"))
        // An absolute URL on the official host is moved under /public.
        assertEquals("https://portal.example/public/media/a.png", MediaUrlResolver.resolve(base, "https://portal.example/media/a.png"))
        // Other hosts and scheme-relative URLs fail with IOException, where ServerUrl fails with
        // IllegalArgumentException.
        assertThrows(IOException::class.java) { MediaUrlResolver.resolve(base, "https://cdn.example/a.png") }
        assertThrows(IOException::class.java) { MediaUrlResolver.resolve(base, "//cdn.example/a.png") }
    }
}

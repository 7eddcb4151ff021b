/*
 * Checks that the live screen's stream server passes each frame given to sendFrame to a connected
 * socket as a unit that the TV's AnnexBReader reads back. The test connects to the host and port
 * of fetchStreamUrl as the TV would, then compares the units read after the screen is destroyed.
 */
package com.rennovel.masjidremote

import com.rennovel.masjidremote.data.session.SessionManager
import com.rennovel.masjidtv.AnnexBReader
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.Socket
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class Code_liveTest {
    @Test fun theStreamServerSendsEachFrameAsAnAnnexBUnitTheTvReadsBack() {
        SessionManager(RuntimeEnvironment.getApplication()).saveTokens("akses", "segar")
        val screen = Robolectric.buildActivity(Code_live::class.java).setup()
        val live = screen.get()
        val url = URI(runBlocking { live.fetchStreamUrl() })
        val tv = Socket(url.host, url.port)
        // The sps frame is resent until bytes arrive, so several copies of it may come before the
        // other frames.
        val sps = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0x1e)
        // The server takes the TV in on its own thread: frames sent before that reach no one.
        while (tv.getInputStream().available() == 0) {
            live.sendFrame(sps)
            Thread.sleep(50)
        }
        live.sendFrame(byteArrayOf(0, 0, 1, 0x68, 0xce.toByte()))
        live.sendFrame(byteArrayOf(0x65, 0x88.toByte(), 0, 0, 0, 7))
        // Leaving the screen closes the stream.
        screen.destroy()
        // dropWhile removes however many leading copies of sps were sent.
        val units = generateSequence(AnnexBReader(tv.getInputStream())::next).map { it.toList() }.toList().dropWhile { it == sps.toList() }

        // The three-byte start code comes back as four bytes, and the frame sent with none gets
        // the four-byte code in front.
        assertEquals(listOf(listOf<Byte>(0, 0, 0, 1, 0x68, 0xce.toByte()), listOf<Byte>(0, 0, 0, 1, 0x65, 0x88.toByte(), 0, 0, 0, 7)), units)
    }
}

package stubs

import java.io.File
import org.junit.Assume
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The launcher (stands in for starting a screen on a device): `mvn -q test -Dtest=Start
 * -Dstart=FILE` opens the screen the start file names and prints a block after the start and
 * after each action (see Host).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val file = System.getProperty("start")
        Assume.assumeTrue("no -Dstart=FILE", !file.isNullOrEmpty())
        val h = Host(File(file))
        println(h.block("start"))
        for (a in h.actions) {
            runCatching { h.act(a) }.onFailure { println("! $a: $it") }
            println(h.block(a))
        }
    }
}

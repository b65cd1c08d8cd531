package com.elmemex.base

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class NetworkTest {

    /**
     * Port 0 lets the system pick a free port, read back through server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/echo") { exchange ->
            val form = exchange.requestBody.bufferedReader().readText()
            // The echo puts the decoded form body into data.name, so a test sees exactly what was
            // posted.
            val body = """{"code":200,"msg":"ok","data":{"name":"${URLDecoder.decode(form, "UTF-8")}"}}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        createContext("/fail") { exchange ->
            exchange.sendResponseHeaders(500, -1)
            exchange.close()
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    class Named {
        var name: String? = null
    }

    private fun post(path: String): Pair<String?, Throwable?> {
        val result = CompletableFuture<Pair<String?, Throwable?>>()
        // A null value is still posted, as an empty field: the echo shows "code=".
        NetworkUtil.sendPostSecret("http://127.0.0.1:${server.address.port}$path", mapOf("mobile" to "13800000000", "code" to null),
            { result.complete(it to null) }, { result.complete(null to it) })
        // The callbacks may fire on another thread; this blocks until one fires and fails after 10
        // s if neither does.
        return result.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun aFormIsPostedAndItsAnswerParsed() {
        val (body, error) = post("/echo")
        assertNull(error)
        val bean = NetWorkDataBean.toNetWorkBean(body!!, Named::class.java)
        assertEquals(200, bean.code)
        assertEquals("mobile=13800000000&code=", bean.data!!.name)
    }

    @Test
    fun aBadAnswerEndsInTheErrorCallbackOrAnEmptyBean() {
        assertTrue(post("/fail").second!!.message!!.contains("500"))
        // No context serves "/missing", so the server answers 404, which must reach the error
        // callback too.
        assertTrue(post("/missing").second != null)

        val noData = NetWorkDataBean.toNetWorkBean("""{"code":500,"msg":"busy"}""", Named::class.java)
        assertNull(noData.data)
        assertEquals("busy", noData.msg)
        val list = NetWorkListDataBean.toNetWorkBean("""{"code":200,"data":[{"name":"a"},{"name":"b"}]}""", Named::class.java)
        assertEquals(listOf("a", "b"), list.data!!.map { it.name })
        // A body that is not JSON throws rather than yielding an empty bean.
        assertTrue(runCatching { NetWorkDataBean.toNetWorkBean("<html>", Named::class.java) }.isFailure)
    }
}

// A stand-in for the OpenAI-compatible chat server that OpenAIChatRepository talks to, which can't be had here.
// Its reply, streamed one word a delta, is the model's name, then the text of each message received.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.*
import security.RequestTokenGenerator

fun startChatServer(port: Int): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
    createContext("/v1/chat/completions") { exchange ->
        val headers = exchange.requestHeaders
        val token = RequestTokenGenerator.generateToken(headers.getFirst("DeviceUID") ?: "", headers.getFirst("RequestID") ?: "")
        // A token mismatch gets a bare 401 with no body, whereas the OpenAI API answers a failed
        // authentication with a JSON error object.
        if (headers.getFirst("Token") != token) return@createContext exchange.sendResponseHeaders(401, -1)
        val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        val model = request.getValue("model").jsonPrimitive.content
        val texts = request.getValue("messages").jsonArray.flatMap { message ->
            when (val content = message.jsonObject.getValue("content")) {
                is JsonArray -> content.mapNotNull { it.jsonObject["text"]?.jsonPrimitive?.content }
                else -> listOf(content.jsonPrimitive.content)
            }
        }
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        exchange.responseBody.bufferedWriter().use { out ->
            (listOf(model) + texts).joinToString(" ").split(" ").forEachIndexed { i, word ->
                val chunk = buildJsonObject {
                    put("id", "chunk-$i")
                    put("created", System.currentTimeMillis() / 1000)
                    put("model", model)
                    putJsonArray("choices") {
                        addJsonObject {
                            put("index", 0)
                            // These chunks carry no finish_reason, which the OpenAI stream
                            // includes in each chunk and sets to stop at the end.
                            putJsonObject("delta") { put("content", if (i == 0) word else " $word") }
                        }
                    }
                }
                out.write("data: $chunk\n\n")
                out.flush()
            }
            out.write("data: [DONE]\n\n")
        }
    }
    start()
}

fun main(args: Array<String>) {
    val server = startChatServer(args.firstOrNull()?.toInt() ?: 8080)
    println("Chat server stand-in listening on http://127.0.0.1:${server.address.port}/v1/")
}

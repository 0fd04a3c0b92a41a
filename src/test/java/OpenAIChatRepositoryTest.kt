/*
 * Runs OpenAIChatRepository against the local echo server, which replies with the model name and
 * then the text of each message it received. Each reply therefore shows which model was chosen and
 * which history was sent. A helper clears the callback logs and blocks on one chat call. The tests
 * then check how deltas are grouped, how history is trimmed and how a failure is reported.
 */
import com.aallam.openai.api.chat.ChatMessage
import com.aallam.openai.api.chat.ChatRole
import com.aallam.openai.api.chat.ImagePart
import com.aallam.openai.api.chat.TextPart
import com.aallam.openai.client.OpenAI
import com.aallam.openai.client.OpenAIHost
import com.aallam.openai.client.RetryStrategy
import com.aldatra.apps.ai.chat.bot.assistant.nova.gpt.repo.openai.OpenAIChatRepository
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import stubs.startChatServer

class OpenAIChatRepositoryTest {
    /**
     * Port 0 lets the OS pick a free port, and this field reads back the port that was bound.
     */
    private val port = startChatServer(0).address.port
    private val chunks = mutableListOf<String>()
    private val completions = mutableListOf<String>()
    private val errors = mutableListOf<Throwable>()

    private fun chat(history: List<ChatMessage>, isPremium: Boolean = false, port: Int = this.port): String {
        // These are cleared on each call because one test calls chat several times.
        chunks.clear(); completions.clear(); errors.clear()
        val openAI = OpenAI(token = "test", host = OpenAIHost("http://127.0.0.1:$port/v1/"), retry = RetryStrategy(0))
        runBlocking {
            OpenAIChatRepository(openAI, "basic", "premium", "user").chat(
                user("next"), history, isPremium,
                { chunks.add(it) }, { completions.add(it) }, { errors.add(it) },
            )
        }
        return (chunks + completions).joinToString("")
    }

    private fun user(text: String) = ChatMessage(ChatRole.User, text)

    @Test
    fun `streams the reply of the model chosen, five deltas a chunk`() {
        for (model in listOf("premium", "basic")) {
            chat(listOf(user("hello \"there\""), user("how are you")), model == "premium")
            // The deltas "premium", " hello", " \"there\"", " how" and " are" fill one five-delta
            // chunk, and " you" and " next" are left for onComplete.
            assertEquals(listOf("$model hello \"there\" how are"), chunks)
            assertEquals(listOf(" you next"), completions)
            assertEquals(listOf<Throwable>(), errors)
        }
    }

    @Test
    fun `sends the new message after the last 20 history entries that fit the token budget`() {
        // Of history entries 0..24, only 5..24 are sent, which are the last 20.
        assertEquals("basic " + (5..24).joinToString(" ") + " next", chat((0..24).map { user("$it") }))
        // The 30000-character message is dropped, but the older "a" before it is still sent.
        assertEquals("basic a next", chat(listOf(user("a"), user("b".repeat(30000)))))
        val list = ChatMessage(ChatRole.User, listOf(TextPart("b".repeat(20000)), ImagePart("c".repeat(4000000)), TextPart("d".repeat(8000))))
        assertEquals("basic " + "a".repeat(10000) + " next", chat(listOf(user("a".repeat(10000)), list)))
        assertEquals("basic next", chat(listOf(user("b".repeat(26768)))))
    }

    @Test
    fun `a failed request reaches onError once and never onComplete`() {
        // The socket is closed at once, so nothing listens on that port and the request fails to
        // connect.
        chat(listOf(user("hi")), port = java.net.ServerSocket(0).use { it.localPort })
        assertEquals(1, errors.size)
        assertEquals(listOf<String>(), completions)
    }
}

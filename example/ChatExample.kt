// Example caller: chats with the server at OPENAI_HOST, a system message and each argument but the last as history, the last as the new message.
import com.aallam.openai.api.chat.ChatMessage
import com.aallam.openai.api.chat.ChatRole
import com.aallam.openai.client.OpenAI
import com.aallam.openai.client.OpenAIHost
import com.aldatra.apps.ai.chat.bot.assistant.nova.gpt.repo.openai.OpenAIChatRepository
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
    val openAI = OpenAI(token = "example", host = OpenAIHost(System.getenv("OPENAI_HOST") ?: "http://localhost:8080/v1/"))
    OpenAIChatRepository(openAI, "gpt-4o-mini", "gpt-4o", "example-user").chat(
        ChatMessage(ChatRole.User, args.last()),
        listOf(ChatMessage(ChatRole.System, "You are a helpful assistant.")) + args.dropLast(1).map { ChatMessage(ChatRole.User, it) },
        isPremium = System.getenv("PREMIUM").toBoolean(),
        onChunk = { print(it) },
        onComplete = { println(it) },
        onError = { println("Error: $it") },
    )
    openAI.close()
}

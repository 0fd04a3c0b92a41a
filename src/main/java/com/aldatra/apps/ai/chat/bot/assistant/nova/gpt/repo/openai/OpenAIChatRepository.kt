/*
 * Sends a conversation to an OpenAI chat completion endpoint and streams the reply back through
 * callbacks. chat picks the model, keeps the recent history, appends the new message and trims the
 * list to an estimated token budget. sendRequest then collects the streamed completion. It passes
 * batches of text deltas to onChunk, gives only the text not yet delivered to onComplete when the
 * stream ends without error, and reports failures other than cancellation to onError.
 */
package com.aldatra.apps.ai.chat.bot.assistant.nova.gpt.repo.openai

import com.aallam.openai.api.chat.ChatCompletionRequest
import com.aallam.openai.api.chat.ChatMessage
import com.aallam.openai.api.chat.ImagePart
import com.aallam.openai.api.chat.ListContent
import com.aallam.openai.api.chat.TextContent
import com.aallam.openai.api.chat.TextPart
import com.aallam.openai.api.core.RequestOptions
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import com.aallam.openai.api.model.ModelId
import com.aallam.openai.client.OpenAI
import security.RequestTokenGenerator

class OpenAIChatRepository(
    private val openAI: OpenAI,
    private val chatGptModelName: String,
    private val premiumChatGptModelName: String,
    private val userId: String,
) {

    /**
     * Ceiling division of the character count, so 10 characters give (10 + 3) / 4 = 3 tokens and
     * an empty string gives 0.
     */
    private fun estimateTextTokens(text: String): Int =
        (text.length + TOKEN_ESTIMATE_TEXT_DIVISOR - 1) / TOKEN_ESTIMATE_TEXT_DIVISOR

    private fun estimateImageTokens(imageData: String): Int {
        // Scales the base64 length by 3/4 to approximate the decoded size; 400000 characters give
        // 300000 bytes, or 585 tokens, which is then capped at 500.
        val bytes = imageData.length * BASE64_BYTES_RATIO_NUM / BASE64_BYTES_RATIO_DEN
        return (bytes / IMAGE_BYTES_PER_TOKEN).coerceAtMost(IMAGE_TOKEN_CAP)
    }

    private suspend fun sendRequest(
        request: ChatCompletionRequest,
        onChunk: suspend (String) -> Unit,
        onComplete: suspend (String) -> Unit,
        onError: suspend (Throwable) -> Unit,
    ) {
        // Holds deltas not yet handed to a callback; onEach and onCompletion share it.
        val buffer = mutableListOf<String>()
        // A fresh id per request is sent as a header and also fed to the token generator, so each
        // request carries its own token.
        val requestId = UUID.randomUUID().toString()
        openAI.chatCompletions(
            request, RequestOptions(
                mapOf(
                    "RequestID" to requestId,
                    "DeviceUID" to userId,
                    "Token" to RequestTokenGenerator.generateToken(
                        userId,
                        requestId,
                    ),
                )
            )
        )
            .buffer()
            .map {
                // the streamed delta text, quotes and all
                it.choices.firstOrNull()?.delta?.content ?: ""
            }
            .onEach {
                buffer.add(it)
                // Counts deltas, not characters, and empty deltas count too; 12 deltas give two
                // onChunk calls of 5 each and leave 2 for onComplete.
                if (buffer.size >= CHUNK_BUFFER_SIZE) {
                    onChunk(buffer.joinToString(""))
                    buffer.clear()
                }
            }
            .onCompletion { error ->
                if (error == null) {
                    // Runs only when the flow finished without error, and passes just the
                    // undelivered tail, not the whole reply.
                    if (buffer.size > 0) {
                        onComplete(buffer.joinToString(""))
                    } else {
                        onComplete("")
                    }

                }
            }
            .catch {
                // Cancellation exceptions are swallowed here rather than reported through onError.
                if (it !is CancellationException) {
                    onError(it)
                }
            }
            .collect()
    }


    suspend fun chat(
        message: ChatMessage,
        history: List<ChatMessage>,
        isPremium: Boolean,
        onChunk: suspend (String) -> Unit,
        onComplete: suspend (String) -> Unit,
        onError: suspend (Throwable) -> Unit,
    ) {
        val model = if (isPremium) premiumChatGptModelName else chatGptModelName
        // Keeps at most the last 20 history entries; the new message is added after this cap, so
        // up to 21 messages reach trimming.
        val limitedHistory = history.takeLast(CHAT_MAX_MESSAGES)
        val allMessages = limitedHistory + message
        // Trimming can drop any message, including the new one if it alone exceeds the budget.
        val trimmedMessages = trimToTokenLimit(allMessages)
        sendRequest(
            ChatCompletionRequest(
                model = ModelId(model),
                messages = trimmedMessages,
                n = 1,
                user = userId,
            ),
            onChunk,
            onComplete,
            onError,
        )
    }

    /**
     * Walks the list from its end, so entries nearer the end claim the budget first; the final
     * reversal restores the original order.
     */
    private fun trimToTokenLimit(messages: List<ChatMessage>): List<ChatMessage> {
        val result = mutableListOf<ChatMessage>()
        var totalTokens = 0
        for (m in messages.reversed()) {
            // Messages whose content is neither list nor text are never added, so they are
            // dropped.
            when (val content = m.messageContent) {
                is ListContent -> run message@{
                    var messageTokens = 0
                    for (part in content.content) {
                        // Running token total for this message's parts, before adding what
                        // earlier-kept messages used.
                        val newTotal = when (part) {
                            is TextPart -> estimateTextTokens(part.text)
                            is ImagePart -> estimateImageTokens(
                                part.imageUrl.url
                            )
                        } + messageTokens
                        // a message whose parts do not all fit is skipped, and none of its parts are counted
                        if (newTotal + totalTokens > CHAT_TOKEN_BUDGET) return@message
                        messageTokens = newTotal
                    }
                    totalTokens += messageTokens
                    result.add(m)
                }

                is TextContent -> {
                    // A text message that does not fit is skipped, but the walk goes on so an
                    // older, shorter message may still fit.
                    val newTotal = estimateTextTokens(content.content) + totalTokens
                    if (newTotal <= CHAT_TOKEN_BUDGET) {
                        result.add(m)
                        totalTokens = newTotal
                    }
                }

                else -> {}
            }
            // Stops only when the budget is exactly used up; a skipped message does not end the
            // walk.
            if (totalTokens >= CHAT_TOKEN_BUDGET) break
        }
        return result.reversed()
    }

    /**
     * Token counts here are rough estimates, not counts from a real tokenizer.
     */
    companion object {
        private const val TOKEN_ESTIMATE_TEXT_DIVISOR = 4
        private const val CHAT_MAX_MESSAGES = 20
        private const val CHAT_TOKEN_BUDGET = 6692
        private const val BASE64_BYTES_RATIO_NUM = 3
        private const val BASE64_BYTES_RATIO_DEN = 4
        private const val IMAGE_BYTES_PER_TOKEN = 512
        private const val IMAGE_TOKEN_CAP = 500
        private const val CHUNK_BUFFER_SIZE = 5
    }
}

package com.solvalor.barcelona.requests

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.common.util.concurrent.AsyncFunction
import com.localebro.okhttpprofiler.OkHttpProfilerInterceptor
import com.solvalor.barcelona.util.asyncFunctionForCoroutine
import java.io.Closeable
import java.io.IOException
import java.net.URI
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object JSONFetch {
    val objectMapper = ObjectMapper()
    val reader = objectMapper.reader()
    val asyncFunction: AsyncFunction<URI, JsonNode> = asyncFunctionForCoroutine(::fetchJSON)

    suspend fun fetchJSON(uri: URI): JsonNode {
        return withContext(Dispatchers.IO) {
            // The FetchedJSON is closed as soon as rootNode is read, so callers of fetchJSON never
            // see the Response.
            fetchSynchronously(uri).use { it.rootNode }
        }
    }

    /**
     * Performs the request on the calling thread, sending the API key header, and parses
     * the response body as JSON. Throws if the response is not successful.
     */
    internal fun fetchSynchronously(
        uri: URI
    ): FetchedJSON {
        // A new client is built on every call, so nothing is shared between requests.
        val client = OkHttpClient.Builder()
            .addInterceptor(OkHttpProfilerInterceptor())
            .build()

        val request = Request.Builder()
            .url(uri.toHttpUrlOrNull()!!)
            .addHeader("x-api-key", APIManager.apiHost.apiKey)
            .build()

        val response = client.newCall(request).execute()

        return if (!response.isSuccessful) {
            // Closed before throwing, so a failed request releases its connection too.
            response.close()
            throw IOException("HTTP ${response.code} for $uri")
        } else {
            try {
                response.body!!.use { body ->
                    FetchedJSON(
                        response,
                        if (body.contentType() == null) {
                            // With no content type, the raw bytes are passed so Jackson can detect
                            // the encoding itself.
                            reader.readTree(body.byteStream())
                        } else {
                            // With a content type, OkHttp decodes characters using its charset, or
                            // UTF-8 if none is given.
                            reader.readTree(body.charStream())
                        }
                    )
                }
            } finally {
                // Runs even when parsing throws, so the connection is always released.
                response.close()
            }
        }
    }


    /**
     * Holds the parsed JSON root together with the Response it was read from.
     * Closing it drops the reference to the Response.
     */
    class FetchedJSON(
        response: Response,
        val rootNode: JsonNode
    ) : Closeable {
        private var response: com.google.common.base.Optional<Response>
            = com.google.common.base.Optional.of(response)

        /**
         * Throws IllegalStateException once close has been called.
         */
        fun getResponse(): Response = response.get()

        override fun close() {
            response = com.google.common.base.Optional.absent()
        }
    }


}

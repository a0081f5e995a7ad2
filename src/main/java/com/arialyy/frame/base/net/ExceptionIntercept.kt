/*
 * OkHttp interceptor that sends a request once and, if the outcome qualifies, retries it on a
 * thread pool with growing delays while the calling thread blocks until retrying ends. doResponse
 * turns proceed into a pair holding either a response or the thrown exception, checkNeedRetry
 * judges that result against the path blacklist and status code, and intercept runs the loop over
 * the shared response and exception variables. If no response was ever obtained, a synthetic
 * response describing the exception is returned instead of throwing.
 */
package com.arialyy.frame.base.net

import android.annotation.SuppressLint
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.http2.ConnectionShutdownException
import timber.log.Timber

/**
 * 网络异常拦截器
 */
class ExceptionIntercept : Interceptor {

    companion object {
        /**
         * Paths here are matched exactly against the request's encoded path, so a listed path
         * never retries, even after a thrown exception; the list is shared by every instance.
         */
        val blackList = arrayListOf<String>()
    }

    /**
     * Max retry count
     */
    protected val mMaxRetryCount = 10

    /**
     * Retry interval base
     */
    protected val mRetryIntervalBase = 5000L

    /**
     * Retry interval amount
     */
    protected val mRetryIntervalAmount = 1000L


    /**
     * Supplies the job for the retry loop; launch overrides its dispatcher with retryDispatchers,
     * so the delays and network calls do not run on the main thread.
     */
    private val scope = MainScope()

    /**
     * 重试分发器
     */
    private val retryDispatchers = ThreadPoolExecutor(
            10,
            Integer.MAX_VALUE,
            60L, TimeUnit.SECONDS,
            SynchronousQueue()
    ).asCoroutineDispatcher()

    /**
     * 检查是否需要进行重试
     */
    private fun checkNeedRetry(request: Request, response: Response?): Boolean {
        // url在黑名单中，不需要进行重试
        if (blackList.contains(request.url.encodedPath)) {
            Timber.d("url【${request.url.encodedPath}】在黑名单中，不进行重试")
            return false
        }
        // A null response means proceed threw, so failures without a response are retried.
        if (response == null) {
            return true
        }
        // 请求超时需要进行重试
        if (response.code == 408) {
            return true
        }
        if (response.isSuccessful) {
            return false
        }
        // Anything not successful and outside 400..415 is retried, such as 3xx, 429 or 5xx codes.
        when (response.code) {
            in 400..415 -> return false
            else -> {
                return true
            }
        }
    }

    @SuppressLint("BinaryOperationInTimber")
    override fun intercept(chain: Interceptor.Chain): Response {
        var original: Request = chain.request()
        var resultPair = doResponse(chain, original)
        var response: Response? = resultPair.first
        var e: Exception? = resultPair.second

        // 是否需要进行重试
        if (checkNeedRetry(original, response)) {
            Timber.d("符合重试条件，开始重试")
            runBlocking {
                var retryNum = 1
                val job = scope.launch(retryDispatchers) {
                    Timber.d("【${original.url}】response : ${response?.message}")
                    // The loop stops after the first successful response, after 10 retries or once
                    // the call is canceled. A null result, meaning proceed threw, keeps it going.
                    while (response?.isSuccessful != true && retryNum <= mMaxRetryCount
                            && !chain.call().isCanceled()) {
                        // The wait grows by one second per attempt: 6000 ms before the first retry
                        // and 15000 ms before the tenth, about 105 seconds in total if all ten
                        // run.
                        val interval = mRetryIntervalBase + retryNum * mRetryIntervalAmount
                        Timber.d("【${original.url}】连接失败，第${retryNum}次重试，重试间隔：${interval}")
                        delay(interval)
                        retryNum++
                        // OkHttp refuses a new proceed while the failed response is still open.
                        response?.close()
                        resultPair = doResponse(chain, original)
                        response = resultPair.first
                        e = resultPair.second
                    }
                }
                // Joining inside runBlocking keeps intercept from reading response and e until the
                // coroutine that reassigns them has finished.
                job.join()
            }
        }
        Timber.d("【${original.url}】作业完成")
        // 重试失败
        if (response == null) {
            // Reached only when every attempt threw, so e is the last exception; the status code
            // is 999, the message is chosen by exception type, and the body is the exception text
            // wrapped in braces.
            return Response.Builder()
                    .request(original)
                    .protocol(Protocol.HTTP_1_1)
                    .code(999)
                    .message(
                            when (e) {
                                is SocketTimeoutException -> {
                                    "Timeout - Please check your internet connection"
                                }
                                is UnknownHostException -> {
                                    "Unable to make a connection. Please check your internet"
                                }
                                is ConnectionShutdownException -> {
                                    "Connection shutdown. Please check your internet"
                                }
                                is IOException -> {
                                    "Server is unreachable, please try again later."
                                }
                                is IllegalStateException -> {
                                    e?.message.toString()
                                }
                                else -> {
                                    e?.message.toString()
                                }
                            }
                    )
                    .body(ResponseBody.create(null, "{$e}"))
                    .build()
        }
        // A real response is returned as is, even when it is still unsuccessful after the retries
        // run out.
        return response as Response
    }

    /**
     * Exactly one side of the returned pair is non-null: the response on success, or the exception
     * on failure.
     */
    fun doResponse(
            chain: Interceptor.Chain,
            request: Request
    ): Pair<Response?, Exception?> {
        return try {
            Pair(chain.proceed(request), null)
        } catch (e: Exception) {
            // Any Exception from proceed is returned rather than thrown, so the retry loop can
            // keep going unless the call was canceled.
            Pair(null, e)
        }
    }
}

package com.arialyy.frame.base.net

import kotlin.system.exitProcess
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

/**
 * Example: GET the URL given first through [ExceptionIntercept]; further arguments are
 * blacklisted paths.
 */
fun main(args: Array<String>) {
    Timber.plant(object : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) = println(message)
    })
    ExceptionIntercept.blackList.addAll(args.drop(1))
    val client = OkHttpClient.Builder().addInterceptor(ExceptionIntercept()).build()
    client.newCall(Request.Builder().url(args[0]).build()).execute().use {
        println("${it.code} ${it.message}\n${it.body?.string()}")
    }
    // The retry pool's threads are not daemons.
    exitProcess(0)
}

package com.seltanix.rongle

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import standin.StandInServer

// Test side of the stand-in server (stubs/server): starts it and signs a user in over https, as the app does.
object StandIn {
    private val client = OkHttpClient()

    fun post(path: String, vararg form: Pair<String, String>): JSONObject {
        StandInServer.ensureStarted()
        val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
        val request = Request.Builder().url("https://links.example/$path").post(body).build()
        return JSONObject(client.newCall(request).execute().use { it.body!!.string() })
    }

    /** The user id and token that signing in with the code from the stand-in's log gives, on the [device] named by its login fields. */
    fun signIn(email: String, device: Map<String, String> = mapOf("aid" to "test", "dfp" to "test")): Pair<String, String> {
        post("utilnex/email", "email" to email, "action" to "send")
        val daten = post("userhub/login", "email" to email, "code" to StandInServer.codeFor(email)!!, *device.toList().toTypedArray())
            .getJSONObject("daten")
        return daten.getString("id") to daten.getString("token")
    }
}

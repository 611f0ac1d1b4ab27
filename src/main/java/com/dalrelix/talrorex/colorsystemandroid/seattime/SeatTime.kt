/*
 * Keeps a session with a backend open and closed, and logs user actions against it. The active
 * flag, the ended-on-close flag and the session key are read and written through AppHelpers under
 * fixed keys, so each method sees the stored values, not a field. startSession goes through
 * startSessionAndGetKey, which sends a BEGIN request and saves the returned key and status. The
 * logAction overloads feed logMultipleActions and then logSession, which posts the actions with
 * the stored key. stopSession records why the session ended and sends an END request, and
 * promptSession later reads that reason to offer a restart.
 */
package com.dalrelix.talrorex.colorsystemandroid.seattime

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.GsonBuilder
import com.dalrelix.talrorex.colorsystemandroid.api_calls.MakeSeatTimeAPICallAsyncTask
import com.dalrelix.talrorex.colorsystemandroid.misc.AppHelpers
import com.dalrelix.talrorex.colorsystemandroid.misc.getLicenceCode
import com.dalrelix.talrorex.colorsystemandroid.misc.jsonObjectOrNull
import com.dalrelix.talrorex.colorsystemandroid.view_controllers.main.MainMenu
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Apart from context, no state is held here, so the result of each call depends only on the values
 * AppHelpers holds under the keys named below.
 */
class SeatTime(val context: Context) {

    fun sessionIsActive(): Boolean {

        // The active flag is set to false on every failure path in startSessionAndGetKey and
        // logSession. When a reply has a status, the flag is set from that status instead.
        return AppHelpers(context).getBoolFromPreferences("sessionActive")

    }

    /**
     * Only stopSession writes this flag, and only promptSession reads it.
     */
    fun sessionEndedOnClose(): Boolean {

        return AppHelpers(context).getBoolFromPreferences("sessionEndedOnClose")

    }

    /**
     * The key can be null. logSession sends sessionKey().toString(), so a missing key goes out as
     * the text "null".
     */
    fun sessionKey(): String? {

        return AppHelpers(context).getStringFromPreferences("sessionKey")

    }

    fun setSessionIsActive(active: Boolean) {

        AppHelpers(context).saveBoolToPreferences("sessionActive", active)

    }


    fun setSessionEndedOnClose(endedOnClose: Boolean) {

        AppHelpers(context).saveBoolToPreferences("sessionEndedOnClose", endedOnClose)

    }

    fun setSessionKey(key: String) {

        AppHelpers(context).saveStringToPreferences("sessionKey", key)

    }

    /**
     * The dialog appears only if the last stopSession call passed onClose = true. "Sure" starts a
     * session with the same mainMenu, so its button is refreshed on success.
     */
    fun promptSession(view: AppCompatActivity, mainMenu: MainMenu?) {

        // Only prompt if the session ended on close
        if (!sessionEndedOnClose()) { return }

        // Create the alert controller.
        val builder = AlertDialog.Builder(view)
        builder.apply {

            setCancelable(true)
            setTitle("Start new session?")
            setMessage("Looks like your session ended on the app closing, would you like to start a new session?")

            setPositiveButton("Sure") { _, _ ->
                return@setPositiveButton startSession(view, mainMenu)
            }

            setNegativeButton("No Thanks") { _, _ ->
                return@setNegativeButton
            }

        }
        val dialog: AlertDialog = builder.create()
        dialog.show()

    }

    /**
     * The retry passes a null mainMenu, so a successful retry refreshes no button. A failed retry
     * shows this dialog again.
     */
    fun startSessionFailed(view: AppCompatActivity) {

        // Create the alert controller.
        val builder = AlertDialog.Builder(view)
        builder.apply {

            setCancelable(true)
            setTitle("Failed to Start Session")
            setMessage("Would you like to try again?")

            setPositiveButton("Sure") { _, _ ->
                return@setPositiveButton startSession(view, null)
            }

            setNegativeButton("No Thanks") { _, _ ->
                return@setNegativeButton
            }
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }



    /**
     * On success only the optional menu button is updated. On failure the retry dialog is shown.
     */
    fun startSession(view: AppCompatActivity, mainMenu: MainMenu?) {

        startSessionAndGetKey { successful ->

            if (successful) {
                mainMenu?.let {
                    mainMenu.updateStartStopButton()
                }
            }
            else {
                // Present 'failed to start session' alert
                startSessionFailed(view)
            }

        }

    }

    /**
     * Every path calls successful exactly once: either right away when a session is already
     * active, or once from the reply callback.
     */
    fun startSessionAndGetKey(successful: (Boolean) -> Unit) {

        val licenceCode = getLicenceCode(context)

        // Check if session is already active...
        if (sessionIsActive()) {
            successful(true)
            return
        }

        val json = JSONObject()

        json.put("appKey", "COLOR_SYSTEM_IPAD")
        json.put("appCode", licenceCode)
        // A new random deviceId is generated on every call, so two BEGIN requests never carry the
        // same id.
        json.put("deviceId", UUID.randomUUID().toString())

        val callBack: (String?) -> Unit = callBack@{

            // Parse response; a body that is not JSON counts as no response
            val responseAsJSON: JSONObject? = jsonObjectOrNull(it)

            println(responseAsJSON)

            // Check if the response is valid
            if (responseAsJSON != null && !responseAsJSON.has("sessionKey") ||
                responseAsJSON != null && !responseAsJSON.has("studentId")) {
                setSessionIsActive(false)
                successful(false)
                return@callBack
            }

            if (responseAsJSON != null) {
                // sessionKey has already been confirmed present by the test above.
                val key = responseAsJSON.getString("sessionKey")
                if (key != null) {
                    setSessionKey(key)
                }
                else {
                    setSessionIsActive(false)
                    successful(false)
                    return@callBack
                }
            }
            else {
                setSessionIsActive(false)
                successful(false)
                return@callBack
            }

            // Check if the session is active; a reply without a status is not
            val status = responseAsJSON.optString("status")
            setSessionIsActive(status == "active")
            successful((status == "active"))

        }

        val caller = MakeSeatTimeAPICallAsyncTask(SeatTimeCallType.BEGIN, callBack)
        // Each call builds its own pool. With an unbounded LinkedBlockingDeque the pool never
        // grows past its 5 core threads, so the maximum of 20 is not reached. Idle threads, core
        // ones included, end after 60000 ms.
        caller.executeOnExecutor(
            ThreadPoolExecutor(
                5,
                20,
                60000,
                TimeUnit.MILLISECONDS,
                LinkedBlockingDeque<Runnable>()
            ).apply { allowCoreThreadTimeOut(true) },
            json.toString()
        )

    }

    /**
     * The ended-on-close flag is saved before the active check, so it is updated even when no
     * session is running.
     */
    fun stopSession(onClose: Boolean, successful: (Boolean) -> Unit) {

        setSessionEndedOnClose(onClose)

        // Check if session is already ended...
        if (!sessionIsActive()) {
            // If there is no session active, the operation is technically a success
            successful(true)
            return
        }

        // The END request carries a single action named "app closed" with the current time, even
        // when onClose is false.
        val sessionObject = createSession(
            arrayOf(
                createAction(
                    "SeatTime.swift stopSession(completionHandler)", "app closed", Date()
                )
            )
        )

        // logSession reports whether the session is still active, so the result is negated here.
        // Because every failure path reports false, an unreachable or garbled reply also counts as
        // a successful stop.
        logSession(SeatTimeCallType.END, sessionObject) {
            successful(!it)
        }

    }

    /**
     * When no session is active, nothing is sent and false is reported. Actions logged before a
     * successful BEGIN are therefore dropped.
     */
    fun logSession(type: SeatTimeCallType, session: SeatTimeSession, isActive: (Boolean) -> Unit) {

        // Check if session is already ended...
        if (!sessionIsActive()) {
            setSessionIsActive(false)
            isActive(false)
            return
        }

        val actionsJsonReadyObjects = mutableListOf<Any>()

        for (singleAction in session.actions) {
            val identifier = singleAction.identifier
            val name = singleAction.name
            // A new UTC formatter is built for each action, so times are sent in UTC with no zone
            // suffix. No Locale is given, so the device's default locale is used.
            val timeZone = TimeZone.getTimeZone("UTC")
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            formatter.timeZone = timeZone
            val time = formatter.format(singleAction.time)

            val actionObject = mapOf(
                "actionIdentifier" to identifier,
                "name" to name,
                "time" to time
            )

            actionsJsonReadyObjects.add(actionObject)
        }

        // appKey is the same constant that the BEGIN request uses.
        val jsonRequestBodyReady = mapOf(
            "appKey" to "COLOR_SYSTEM_IPAD",
            "sessionKey" to sessionKey().toString(),
            "actions" to actionsJsonReadyObjects
        )

        // Pretty printing only adds whitespace to the request body.
        val gson = GsonBuilder().setPrettyPrinting().create()
        val jsonString = gson.toJson(jsonRequestBodyReady)

        println("Logging session with description: ${session.description}")
        println("Sending the following JSON: $jsonString")

        // Prepare async task for API call
        val backendCallBack: (String?) -> Unit = backendCallBack@{

            // Parse response; a body that is not JSON counts as no response
            val responseAsJSON: JSONObject? = jsonObjectOrNull(it)

            // A reply is acted on only if it parses as JSON and has a status. Every other reply
            // clears the active flag and reports false.
            if (responseAsJSON != null) {

                if (responseAsJSON.has("status")) {

                    // Check if session is active
                    val status = responseAsJSON.getString("status")
                    // For an END request, a status of "active" means the session did not end,
                    // which is why the END log line prints !active.
                    val active = status == "active"

                    // This branch only chooses the log message. The stored flag and the callback
                    // are handled the same way for every type.
                    when (type) {
                        SeatTimeCallType.BEGIN -> {
                            println("Session started successfully: $active")
                        }
                        SeatTimeCallType.END -> {
                            println("Session ended successfully: ${!active}")
                        }
                        SeatTimeCallType.ACTION -> {
                            println("Session logged action successfully: $active")
                        }
                    }

                    // Update any internal variables based on the response
                    setSessionIsActive(active)

                    // Notify the inner function
                    isActive(active)
                    return@backendCallBack

                }
                else {
                    // Assume failure, something went wrong parsing the JSON
                    setSessionIsActive(false)
                    isActive(false)
                    return@backendCallBack
                }
            }
            else {
                // Assume failure, something went wrong parsing the JSON
                setSessionIsActive(false)
                isActive(false)
                return@backendCallBack
            }

        }

        // The same async task class as in startSessionAndGetKey is used, this time with the
        // caller's type and the pretty-printed body.
        val caller = MakeSeatTimeAPICallAsyncTask(
            type,
            backendCallBack
        )

        // Idle threads of this call's pool, core ones included, end after 60000 ms.
        caller.executeOnExecutor(
            ThreadPoolExecutor(
                5,
                20,
                60000,
                TimeUnit.MILLISECONDS,
                LinkedBlockingDeque<Runnable>()
            ).apply { allowCoreThreadTimeOut(true) },
            jsonString
        )

    }

    /**
     * This overload ignores the result and stamps the action with the current time.
     */
    fun logAction(identifier: String, name: String) {
        logAction(identifier, name, {})
    }

    fun logAction(identifier: String, name: String, isActive: (Boolean) -> Unit) {

        val actionObject = createAction(identifier, name, Date())

        logAction(actionObject) {
            isActive(it)
        }

    }

    fun logAction(action: SeatTimeAction, isActive: (Boolean) -> Unit) {

        logMultipleActions(arrayOf(action)) {
            isActive(it)
        }

    }

    /**
     * Every logAction overload ends here. The whole array goes out in one ACTION request, wrapped
     * in a SeatTimeSession.
     */
    fun logMultipleActions(actions: Array<SeatTimeAction>, isActive: (Boolean) -> Unit) {

        val sessionObject = createSession(actions)

        logSession(SeatTimeCallType.ACTION, sessionObject) {
            isActive(it)
        }

    }

    /**
     * Only the session's actions and description are read in this class.
     */
    fun createSession(actions: Array<SeatTimeAction>): SeatTimeSession {

        return SeatTimeSession(context, actions)

    }

    fun createAction(identifier: String, name: String, time: Date): SeatTimeAction {

        return SeatTimeAction(identifier, name, time)

    }

}

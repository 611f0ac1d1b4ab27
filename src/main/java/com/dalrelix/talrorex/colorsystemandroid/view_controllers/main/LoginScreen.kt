package com.dalrelix.talrorex.colorsystemandroid.view_controllers.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.dalrelix.talrorex.colorsystemandroid.api_calls.MakeAPICallAsyncTask
import com.dalrelix.talrorex.colorsystemandroid.misc.encode
import com.dalrelix.talrorex.colorsystemandroid.misc.jsonObjectOrNull
import com.dalrelix.talrorex.colorsystemandroid.misc.setOrientation
import com.dalrelix.talrorex.colorsystemandroid.misc.showDismissAlertWith

import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import edu.talrorex.colorsystem.R

import org.json.JSONObject

/**
 * The login screen.
 * Implements OnClick for submit button; implements OnEditorAction on edit text boxes
 *
 * This main thing this class is used for is to ask for the user's credentials to authorise them that
 * they are who they say they are. The user can then go to the main menu.
 */
class LoginScreen : AppCompatActivity(), View.OnClickListener, TextView.OnEditorActionListener {

    //  Class variables.
    private var _canSegue = true

    override fun onCreate(savedInstanceState: Bundle?) {
        //  LifeCycle Override function.
        //  Functions overridden so the view controller can use them.
        //  State preserved if object is killed by the operating system.
        //  Layout of class defined.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_screen)
        setOrientation(true)
    }

    override fun onStart() {
        //  State is live.
        super.onStart()

        //  Getting reference to buttons & text boxes
        val submitButton = findViewById(R.id.loginScreenSubmitButton) as Button
        // Listeners are attached in onStart, so they are set again each time the screen becomes
        // visible again.
        val emailTextBox = findViewById(R.id.loginScreenEmailTextView) as EditText
        val passwordTextBox = findViewById(R.id.loginScreenPasswordTextView) as EditText

        //  Setting up view controller to be delegate of the buttons & text boxes
        submitButton.setOnClickListener(this)
        emailTextBox.setOnEditorActionListener(this)
        passwordTextBox.setOnEditorActionListener(this)
    }

    override fun onResume() {
        //  State is focused
        super.onResume()

        //  Ensures user can only segue once to avoid multiple subsequent functions running
        _canSegue = true
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {

        // Returning true on every path means the keyboard never handles the action itself,
        // including when v is null.
        if (v == null) {
            //  Early exit with true to consume the return tap
            return true
        }

        //  Getting reference to email text box
        val emailTextBox = findViewById(R.id.loginScreenEmailTextView) as EditText

        //  Handling the user pressing "Enter" on the keyboard while inside the email text box.
        if (v == emailTextBox &&
            (actionId == EditorInfo.IME_ACTION_NEXT ||
            event != null && event.action == KeyEvent.ACTION_UP &&
            event.keyCode == KeyEvent.KEYCODE_ENTER)) {

            //  Switching focus to password text box
            findViewById<EditText>(R.id.loginScreenPasswordTextView).requestFocus()
        }

        //  Getting reference to password text field
        val passwordTextBox = findViewById(R.id.loginScreenPasswordTextView) as EditText

        //  Handling the user pressing "Enter" on the keyboard while inside
        //  the password text box.
        if (v == passwordTextBox &&
            (actionId == EditorInfo.IME_ACTION_DONE ||
            event != null && event.action == KeyEvent.ACTION_UP && event.keyCode == KeyEvent.KEYCODE_ENTER)) {

            //  Validating details.
            loginUser()
        }

        // The key event is consumed even when neither text box matched.
        return true

    }   //  END: Edit Text on editor action

    override fun onClick(v: View?) {

        //  Getting reference to buttons & text boxes
        val submitButton = findViewById(R.id.loginScreenSubmitButton) as Button

        //  Handling the user pressing when they want to validate their details and login
        if (v == submitButton) {

            //  Validating and logging in
            loginUser()
        }
    }

    /**
     * Validating user details against API
     */
    private fun loginUser() {

        //  Making sure they can't perform a series of logins in quick succession
        if (!_canSegue) {
            // The flag is cleared before any request starts and is set back only on empty input,
            // in the callback, or in onResume, so repeated taps while a request is pending do
            // nothing.
            return
        }
        _canSegue = false

        //  Getting reference to progress bar
        if (findViewById<ProgressBar>(R.id.loginScreenProgressBar) != null) {
            val progressBar = findViewById(R.id.loginScreenProgressBar) as ProgressBar
            progressBar.visibility = View.VISIBLE
        }

        //  Getting reference to text boxes
        val emailTextBox = findViewById(R.id.loginScreenEmailTextView) as EditText
        // These are the live Editable objects, so inserting into passwordTextBoxText below also
        // changes what the password box shows.
        val emailTextBoxText = emailTextBox.text
        val passwordTextBox = findViewById(R.id.loginScreenPasswordTextView) as EditText
        val passwordTextBoxText = passwordTextBox.text

        //  Validating text boxes contain text.
        if (emailTextBoxText.isEmpty() || passwordTextBoxText.isEmpty()) {
            //  No request is made, so the user may try again.
            _canSegue = true
            // The progress bar was shown just above, so it is hidden again when no request is
            // sent.
            findViewById<ProgressBar>(R.id.loginScreenProgressBar)?.visibility = View.GONE
            val alertTitle = getString(R.string.uh_oh)
            val alertBody = getString(R.string.invalid_parameters)
            showDismissAlertWith(alertTitle, alertBody)
            return
        }

        //  Adding hyphen - to the product code if it it too short.
        if (passwordTextBoxText.length == 8) passwordTextBoxText.insert(4, "-")

        //  Builds get string into - &param=param; format.
        //  1: The app name identified by API.
        //  2: The action about to be done.
        //  3: The encoded email
        //  4: The encoded input product code
        val paramsGetString = "appKey=COLOR_SYSTEM_IPAD&action=verify&email=${emailTextBoxText.toString().encode()}" +
                "&password=${passwordTextBoxText.toString().encode()}"

        /**
         * Completion function called when the API call returns.
         */
        val onSuccessfulLoginCallback = { result: String? ->

            // A body that is not JSON is handled as no response.
            val json = jsonObjectOrNull(result)
            this.handleLoginCallback(json)
        }

        /**
         * Building the executor for this particular API call.
         */
        val blockingQueue = LinkedBlockingDeque<Runnable>()
        // A new pool is built on every login attempt; it keeps up to 5 core threads, and idle
        // threads, core ones included, end after 60000 ms.
        val threadPoolExecutor = ThreadPoolExecutor(5, 20, 60000, TimeUnit.MILLISECONDS, blockingQueue)
        threadPoolExecutor.allowCoreThreadTimeOut(true)

        /**
         * Executing API call with class that makes the call.
         */
        MakeAPICallAsyncTask(onSuccessfulLoginCallback).executeOnExecutor(threadPoolExecutor, paramsGetString)

    }   //  END: login user

    /**
     * Handles the completion from the login API call
     *
     * @param result: The result from the login api request in JSON format
     */
    private fun handleLoginCallback(result: JSONObject?) {

        // Reset first so a failed or rejected login lets the user try again.
        _canSegue = true

        // These defaults are shown when the response is null, has no "code", or has a non-200 code
        // without a "message".
        var errorString = getString(R.string.connection_issue)
        var alertTitle = getString(R.string.uh_oh)

        if (findViewById<ProgressBar>(R.id.loginScreenProgressBar) != null) {
            val progressBar = findViewById(R.id.loginScreenProgressBar) as ProgressBar
            progressBar.visibility = View.GONE
        }

        //  Declaring that the user is logged in for future login screen load ups
        if (result != null && result.has("code")) {

            // get() returns a boxed value, so this holds only when the JSON code parses as the
            // integer 200; a string "200" does not match.
            if (result.get("code") == 200) {

                //  Getting shared preferences
                val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                val editor = sharedPref.edit()

                //  Setting user has logged in bool to true
                editor.putBoolean(getString(R.string.is_logged_in), true)

                //  Setting user's licence key from the login screen
                editor.putString(getString(R.string.licence_code), findViewById<EditText>(R.id.loginScreenPasswordTextView).text.toString())
                // The stored licence code is read from the box after any hyphen was inserted, so
                // an 8-character code is saved as 9 characters, for example ABCDEFGH as ABCD-EFGH.
                editor.apply()

                val segueToMainMenu = Intent(this, MainMenu::class.java)
                startActivity(segueToMainMenu)
                // Returns without finishing this screen, so Back from the main menu comes back to
                // the login screen.
                return

            } else if (result.has("message")) {
                // The API's own message replaces the connection-issue text only when a non-200
                // code arrives with a message.
                alertTitle = getString(R.string.following_error_occurred)
                errorString = result.get("message").toString()
            }
        }

        //  Showing the API's error message, or a connection issue if it could not be read
        showDismissAlertWith(alertTitle, errorString)

    }   //  END: handle login callback
}

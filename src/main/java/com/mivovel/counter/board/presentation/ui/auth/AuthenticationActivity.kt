/*
 * Shows a sign-in form for login name, password and board token. It then moves to MainActivity
 * once the view model reports success, or at once when the device is offline. onCreate wires the
 * buttons and observes the view model's LiveData: login state drives a shared loading dialog,
 * navigation and error dialogs, and field failures mark the matching edit text. Storage and boot
 * permissions are requested first, and only a grant starts language loading, the offline check
 * and, through isGranted, automatic sign-in. A connectivity indicator is subscribed in onStart and
 * disposed in onStop, while the permission subscription lives until onDestroy.
 */
package com.mivovel.counter.board.presentation.ui.auth

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.google.gson.JsonSyntaxException
import com.mivovel.counter.board.R
import com.mivovel.counter.board.data.model.LoginRequest
import com.mivovel.counter.board.presentation.ui.BaseActivity
import com.mivovel.counter.board.presentation.ui.MainActivity
import com.mivovel.counter.board.presentation.ui.dialog.AlertMessageDialog
import com.mivovel.counter.board.presentation.ui.dialog.LoadingDialog
import com.mivovel.counter.board.util.getLanguageName
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.UnknownHostException
import kotlinx.android.synthetic.main.activity_authentication.*
import org.koin.android.ext.android.getKoin
import org.koin.androidx.scope.bindScope
import org.koin.androidx.viewmodel.scope.viewModel
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import timber.log.Timber

class AuthenticationActivity : BaseActivity() {

    /**
     * Holds the permission request subscription, which is disposed in onDestroy.
     */
    private var disposable: Disposable? = null

    /**
     * Recreated on every onStart and disposed on every onStop, so the status icon is only updated
     * while the screen is visible.
     */
    private var disposableNetwork: Disposable? = null

    /**
     * Set to true only in the permission callback, and read by the language observer to decide
     * whether signInAuto may run.
     */
    private var isGranted = false

    /**
     * getOrCreateScope returns the scope already open under the id "authScope" if there is one, so
     * the view model below is shared with anything else resolved from that scope.
     */
    private val scope: Scope = getKoin().getOrCreateScope("authScope", named("AUTH_SCOPE"))
    /**
     * Resolved lazily from the scope on first access; bindScope in onCreate ties the scope to this
     * activity's lifecycle.
     */
    internal val viewModel: AuthenticationViewModel by scope.viewModel(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authentication)
        bindScope(scope)

        val rxPermission = RxPermissions(this)


        // One dialog instance serves every loading state; not cancelable, so the user cannot close
        // it while a request runs.
        val progressLoadingDialog = LoadingDialog()
        progressLoadingDialog.isCancelable = false

        // Falls back to an empty label when getLanguageName returns null.
        btnLanguage.text = getLanguageName()?.localName ?: ""
        // Captured by both the click listener and the language observer; the click refreshes it
        // before asking for the language display.
        var languageCode = localPref.languageCode
        btnLanguage.setOnClickListener {
            languageCode = localPref.languageCode
            viewModel.loadLanguageDisplay()
        }
        btnLogin.setOnClickListener {
            // Clears earlier red marks first, so after submitLogin only fields that fail this time
            // stay marked.
            setDefaultEditText()
            submitLogin(localPref.languageCode)
        }
        tvVersion.text = "V 1.0.1"
        viewModel.fetchLanguageDisplay()
        viewModel.observableLogin.observe(this, Observer { uiState ->
            uiState?.let { it ->

                when (it) {
                    is LoginState.LoginLoading -> {
                        if (it.isLoading) {
                            // The isAdded checks keep the dialog from being shown twice or
                            // dismissed when it is not showing.
                            if (!progressLoadingDialog.isAdded) {
                                progressLoadingDialog.show(
                                        supportFragmentManager,
                                        "LoginLoading"
                                )
                            }
                        } else {
                            if (progressLoadingDialog.isAdded) {
                                progressLoadingDialog.dismiss()
                            }
                        }

                    }

                    is LoginState.LoginSuccess -> {
                        MainActivity.open(this)
                        // Finishing removes the sign-in screen, so Back from MainActivity does not
                        // return here.
                        finish()

                    }

                    is LoginState.Fail -> {
                        // A failure ends the request, so the loading dialog closes
                        if (progressLoadingDialog.isAdded) {
                            progressLoadingDialog.dismiss()
                        }
                        // Only these two throwable types open a dialog; any other failure just
                        // closes the loading dialog.
                        when (it.throwable) {
                            is UnknownHostException -> {
                                val message = resources.getString(R.string.alert_txt_network_disconnect)
                                val dialogError =
                                        AlertMessageDialog(
                                                R.drawable.ic_charecter_emty,
                                                message

                                        )
                                dialogError.apply {
                                    setOnSetClickConfirm {
                                    }
                                    show(supportFragmentManager, "AlertMessageDialog")
                                }
                            }

                            is JsonSyntaxException -> {
                                // The exception text is appended after the translated label,
                                // giving "label: message".
                                AlertMessageDialog(
                                        R.drawable.ic_character_alert_message,
                                        "",
                                        getString(R.string.txt_syntax_json_error) + ": " + it.throwable.message
                                ).show(supportFragmentManager, "json_error_dialog")
                            }

                        }
                    }
                    is LoginState.RestartApp -> {
                        Timber.d("RestartApp")
                    }
                }
            }
        })

        viewModel.observableLoginFail.observe(this, Observer {
            // Every failed-login event shows the same title and sub-message; only the marked field
            // differs.
            val message = resources.getString(R.string.alert_txt_title_message_login_fail)
            val subMessage = resources.getString(R.string.alert_txt_sub_message_login_fail)
            AlertMessageDialog(
                    messageHead = message,
                    messageSub = subMessage
            ).show(supportFragmentManager, "AlertMessageDialog")
            // The emitted string is a field key; any key other than "login_name" or "password"
            // marks the board token field.
            showEditTextFail(it)

        })
        // Once the permissions are granted and the languages loaded, a stored login opens the board
        // without the form.
        viewModel.observableFetchLanguageApp.observe(this, Observer { loaded ->
            if (loaded && isGranted) viewModel.signInAuto()
        })
        viewModel.observableLanguage.observe(this, Observer {uiState->
            uiState?.let {
                btnLanguage.text = getLanguageName()?.localName ?: ""
                Timber.d("chane lang: ${languageCode}")

                // Uses the code read before loadLanguageDisplay was called, not a value carried by
                // uiState.
                setLanguage(languageCode)
            }
        })

        // RxPermissions emits one combined result, true only when all three permissions are
        // granted.
        disposable = rxPermission
                .request(
                        (Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        (Manifest.permission.READ_EXTERNAL_STORAGE),
                        (Manifest.permission.RECEIVE_BOOT_COMPLETED)
                )
                .subscribe{
                    if (!it) {
                        // On denial isGranted stays false, so languages are not loaded here and
                        // automatic sign-in never runs.
                        showAlertMessageDialog(
                                messageSub = "กรุณาอนุญาต ให้สามารถใช้งานเขียนอ่านไฟล์ ข้อมูล ได้"
                        )
                    } else {
                        isGranted = it
                        viewModel.loadLanguageDisplay()

                        // When offline the form is skipped and MainActivity opens directly.
                        val isOnline: Boolean = getOnInternet()
                        Timber.d("isOline: $isOnline")
                        if (!isOnline) {
                            MainActivity.open(this)
                            finish()
                        }
                    }
                }

    }


    /**
     * Trims all three inputs and upper-cases the board token, so " ab12 " is sent as "AB12". The
     * request goes out only when all three are non-blank; otherwise each blank field is marked, so
     * an empty password and an empty token are both highlighted and nothing is sent.
     */
    internal fun submitLogin(languageCode:String) {
        val loginName = editTextName.text.toString().trim()
        val password = editTextPassword.text.toString().trim()
        val boardToken = editTextBoardToken.text.toString()
                                            .trim().toUpperCase()

        if (isNotEmptyOrNotBlank(loginName)
                && isNotEmptyOrNotBlank(password)
                && isNotEmptyOrNotBlank(boardToken)
        ) {
            viewModel.requestLogin(
                    LoginRequest(
                            loginName = loginName,
                            password = password,
                            boardToken = boardToken,
                            languageCode = languageCode
                    )
            )
        } else {
            if (!isNotEmptyOrNotBlank(loginName)) {
                showEditTextFail("login_name")
            }
            if (!isNotEmptyOrNotBlank(password)) {
                showEditTextFail("password")
            }
            if (!isNotEmptyOrNotBlank(boardToken)) {
                showEditTextFail("board_token")
            }
        }
    }

    /**
     * Returns false for "" and for whitespace such as "   ", and true for "a".
     */
    private fun isNotEmptyOrNotBlank(msg: String): Boolean = msg.isNotEmpty() && !msg.isBlank()

    /**
     * Restores the normal background on all three fields and removes the right-hand fail icon,
     * reversing showEditTextFail.
     */
    internal fun setDefaultEditText() {
        editTextName.setBackgroundResource(R.drawable.shape_corners_edit_text)
        editTextPassword.setBackgroundResource(R.drawable.shape_corners_edit_text)
        editTextBoardToken.setBackgroundResource(R.drawable.shape_corners_edit_text)

        editTextName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        editTextPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        editTextBoardToken.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

    }

    private fun showEditTextFail(type: String) {
        // Each branch swaps in the fail background and puts the fail icon in the right-hand (end)
        // slot of one field.
        when (type) {
            "login_name" -> {
                editTextName.setBackgroundResource(R.drawable.shape_corners_edit_text_fail)
                editTextName.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_fail,
                        0
                )
            }

            "password" -> {
                editTextPassword.setBackgroundResource(R.drawable.shape_corners_edit_text_fail)
                editTextPassword.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_fail,
                        0
                )
            }

            else -> {
                editTextBoardToken.setBackgroundResource(R.drawable.shape_corners_edit_text_fail)
                editTextBoardToken.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_fail,
                        0
                )
            }
        }

    }


    private fun observableNetwork() {
        // Connectivity checks run on the io scheduler and results arrive on the main thread, where
        // the view can be touched; true shows the online shape, false the offline one.
        disposableNetwork = ReactiveNetwork
                .observeInternetConnectivity()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            if (it) {
                                ivNetworkStatus.setImageResource(R.drawable.shape_online)
                            } else {
                                ivNetworkStatus.setImageResource(R.drawable.shape_off_online)
                            }
                        }
                        , {

                }

                )
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so every visible period has exactly one connectivity subscription.
        observableNetwork()
    }

    override fun onStop() {
        super.onStop()
        disposableNetwork?.dispose()
    }

    override fun onDestroy() {
        // Disposed before super.onDestroy so the permission callback cannot run against a
        // destroyed activity.
        disposable?.dispose()
        super.onDestroy()
    }


    companion object {
        @JvmStatic
        fun open(context: Context?) {
            // A null context starts nothing.
            context?.startActivity(Intent(context, AuthenticationActivity::class.java))
        }
    }
}

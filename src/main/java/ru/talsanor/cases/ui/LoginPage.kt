/*
 * Renders a login form that collects email, password and a remember-login choice and hands them to
 * the caller through onLogin, with side exits for back, guest mode and an external registration
 * page. Email and the remember flag are kept with rememberSaveable, while the password and its
 * visibility live only in remember and are cleared on each exit path and on disposal. The error
 * shown is either a local validation message or session.error, with the local one taking
 * precedence, and any new error scrolls the form back to the top. While session.busy is true, the
 * inputs and actions are disabled and the submit and close helpers return early.
 */
package ru.talsanor.cases.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * The caller owns the session. This composable only reads session.email, phase, remembered, busy
 * and error, and reports intents through the callbacks. onLogin receives base URL, trimmed email,
 * password and remember flag, in that order.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginPage(
    session: SessionUiState,
    onLogin: (String, String, String, Boolean) -> Unit,
    onBack: () -> Unit,
    onGuest: () -> Unit,
) {
    val uriHandler = LocalUriHandler.current
    // The initializer runs only on first composition. A later change to session.email does not
    // overwrite what the user has typed, and after restoration the saved value wins.
    var email by rememberSaveable { mutableStateOf(session.email) }
    // The flag defaults to true. In the REAUTH_REQUIRED phase it instead starts from
    // session.remembered, so signing in again keeps the earlier choice.
    var rememberLogin by rememberSaveable {
        mutableStateOf(if (session.phase == SessionPhase.REAUTH_REQUIRED) session.remembered else true)
    }
    // Plain remember keeps the password out of saved instance state, so it does not survive
    // activity recreation.
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    var localError by remember { mutableStateOf<String?>(null) }
    val scrollState = rememberScrollState()
    // If localError holds the blank-password message and session.error is also set, the local
    // message is shown. Editing either field clears localError, and session.error becomes visible
    // again.
    val error = localError ?: session.error

    // Keyed on the message text, so it reruns only when the error changes. Scrolling to 0 brings
    // the Information banner at the top of the column into view.
    LaunchedEffect(error) {
        if (error != null) scrollState.scrollTo(0)
    }
    // The typed password never outlives this screen.
    DisposableEffect(Unit) {
        onDispose { password = "" }
    }

    // Shared by the system back handler and the top-bar button. It is ignored while busy, so the
    // screen cannot be left mid-request.
    fun close() {
        if (!session.busy) {
            password = ""
            onBack()
        }
    }

    // Back is always intercepted here. While busy it is consumed and nothing happens.
    BackHandler(onBack = ::close)

    // Reached from the button and from the keyboard Done action, so the busy check must live here
    // and not only in the button's enabled flag.
    fun submit() {
        if (session.busy) return
        // Email is checked first. With both fields blank, only the email message is shown.
        localError = when {
            email.isBlank() -> "Укажите email, с которым входите в веб-кабинет."
            password.isBlank() -> "Введите пароль."
            else -> null
        }
        // localError is a state-backed delegate, so this read sees the value just assigned above.
        if (localError != null) return
        // The password is copied before clearing so the field empties at once, even though onLogin
        // still needs the value.
        val submittedPassword = password
        password = ""
        passwordVisible = false
        // Only the email is trimmed. The password is passed exactly as typed, including any
        // spaces.
        onLogin("https://auth.example", email.trim(), submittedPassword, rememberLogin)
    }

    Scaffold(
        modifier = Modifier.imePadding(),
        topBar = {
            TopAppBar(
                title = { Text("Вход") },
                navigationIcon = {
                    SymbolButton(Symbol.Back, "Назад", ::close)
                },
            )
        },
        bottomBar = {
            Surface(shadowElevation = 3.dp) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                ) {
                    // Disabled while busy. Its label switches to a spinner plus a progress text
                    // until session.busy drops.
                    Button(
                        onClick = ::submit,
                        enabled = !session.busy,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("login_submit"),
                        shape = RoundedCornerShape(10.dp),
                    ) {
                        // The 10 dp spacer separates the 18 dp spinner from the label and exists
                        // only while the spinner does.
                        if (session.busy) {
                            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(10.dp))
                        }
                        Text(if (session.busy) "Входим…" else "Войти")
                    }
                }
            }
        },
    ) { pad ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(pad),
            contentAlignment = Alignment.TopCenter,
        ) {
            Column(
                Modifier
                    .widthIn(max = 640.dp)
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The banner sits first in the scrolled column, which is why the effect above
                // scrolls to 0.
                if (error != null) Information(error, true)
                Text(
                    "Email и пароль вашего веб-кабинета.",
                    style = androidx.compose.material3.MaterialTheme.typography.bodyLarge,
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // Every edit clears localError, so a validation message disappears as soon as the
                // user starts correcting the field.
                OutlinedTextField(
                    value = email,
                    onValueChange = {
                        email = it
                        localError = null
                    },
                    label = { Text("Email") },
                    singleLine = true,
                    enabled = !session.busy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("login_email"),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next,
                    ),
                )
                // Pressing the keyboard's Done action calls submit(), taking the same path and
                // checks as the bottom button.
                OutlinedTextField(
                    value = password,
                    onValueChange = {
                        password = it
                        localError = null
                    },
                    label = { Text("Пароль") },
                    singleLine = true,
                    enabled = !session.busy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("login_password"),
                    visualTransformation = if (passwordVisible) {
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { submit() }),
                    trailingIcon = {
                        TextButton(
                            onClick = { passwordVisible = !passwordVisible },
                            enabled = !session.busy,
                        ) {
                            Text(if (passwordVisible) "Скрыть" else "Показать")
                        }
                    },
                )
                // The checkbox and its two-line explanation sit side by side. The explanation
                // takes the remaining width and a 10 dp top offset to line up with the box.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Checkbox(
                        checked = rememberLogin,
                        onCheckedChange = { rememberLogin = it },
                        enabled = !session.busy,
                        modifier = Modifier.testTag("login_remember"),
                    )
                    Column(Modifier.weight(1f).padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Сохранять вход на этом телефоне", style = androidx.compose.material3.MaterialTheme.typography.bodyLarge)
                        Text(
                            "Приложение сохранит защищённую сессию. Сам пароль не сохраняется.",
                            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // This note appears only in the REAUTH_REQUIRED phase, where previously saved data
                // remains available offline.
                if (session.phase == SessionPhase.REAUTH_REQUIRED) {
                    Information(
                        "Сохранённые дела этого аккаунта доступны без сети. Повторный вход возобновит отправку изменений.",
                        false,
                    )
                }
                // The typed password is cleared before the user leaves for the browser.
                TextButton(
                    onClick = {
                        if (!session.busy) {
                            password = ""
                            // If opening the URI throws, the exception is caught and its message
                            // becomes a local error instead of crashing the screen.
                            try {
                                uriHandler.openUri("https://accounts.example/cabinet?register=1")
                            } catch (_: Exception) {
                                localError = "Не удалось открыть регистрацию. Откройте accounts.example в браузере."
                            }
                        }
                    },
                    enabled = !session.busy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("login_register"),
                ) { Text("Создать аккаунт на Amnezik") }
                // Like close(), it clears the password before handing control to the caller, and
                // does nothing while busy.
                TextButton(
                    onClick = {
                        if (!session.busy) {
                            password = ""
                            onGuest()
                        }
                    },
                    enabled = !session.busy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("login_guest"),
                ) { Text("Продолжить в гостевом режиме") }
                // Extra space at the end lets the last button scroll clear of the bottom bar.
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

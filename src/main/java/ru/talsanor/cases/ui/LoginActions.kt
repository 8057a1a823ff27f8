package ru.talsanor.cases.ui

// Sign-in from the login page, for the workspace the page was opened in.
internal fun submitLogin(vm: TalsanorViewModel, state: ScreenState, server: String, email: String, password: String, remember: Boolean) {
    vm.login(server, email, password, remember, state.workspaceKey)
}

// "Продолжить в гостевом режиме": registering happens in the browser, so the page's second way
// out is working without an account.
internal fun useGuestFromLogin(vm: TalsanorViewModel, state: ScreenState) {
    vm.useGuest(state.workspaceKey)
}

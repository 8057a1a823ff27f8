/*
 * An IOException with a fixed Russian message saying the network is down and the phone's data is
 * saved.
 */
package ru.talsanor.cases.network

import java.io.IOException

class NetworkUnavailable : IOException("Сеть недоступна. Данные на телефоне сохранены.")

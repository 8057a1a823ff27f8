package ru.talsanor.cases.data

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.requireUuid

/**
 * Идентификатор переноса не выдаётся случайно, а вычисляется: одни и те же
 * владелец, дело, ключ источника и ключ содержимого всегда дают один и тот же
 * идентификатор.
 *
 * Берутся первые 16 байт SHA-256 канонической строки, и они оформляются как UUID
 * версии 4: биты версии и варианта выставляются вручную.
 */
fun sourceEventTransferId(
    owner: String,
    caseId: String,
    sourceKey: String,
    contentKey: String,
): String {
    requireUuid(owner)
    requireUuid(caseId)
    // Keys must be lowercase hex; contentKey must end in a positive integer with no leading zero.
    if (!Regex("""[a-f0-9]{64}""").matches(sourceKey) ||
        !Regex("""content:[a-f0-9]{64}:[1-9][0-9]*""").matches(contentKey)
    ) throw ValidationException(
        "Не подтверждена привязка события суда. " +
            "Обновите локальное дело с сайта суда и повторите перенос",
    )
    // Element order, quoting and separators all feed the hash, so changing any of them changes
    // every derived id.
    val canonical = listOf(
        "2768bb0c-0761-4ec2-aafe-ea36f3642d84",
        owner,
        caseId,
        sourceKey,
        contentKey,
    ).joinToString(prefix = "[", postfix = "]", separator = ", ") {
        "\"$it\""
    }
    val digest = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8))
    val version4 = digest.copyOf(16).also {
        // Keeps the low nibble and forces the version nibble to 4, so 0xff becomes 0x4f.
        it[6] = ((it[6].toInt() and 0x0f) or 0x40).toByte()
        it[8] = ((it[8].toInt() and 0x3f) or 0x80).toByte()
    }
    val buffer = ByteBuffer.wrap(version4)
    // ByteBuffer reads big-endian: bytes 0–7 become the high half and bytes 8–15 the low half.
    return UUID(buffer.long, buffer.long).toString()
}

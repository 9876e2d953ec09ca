package br.com.peltemex.play.storage

/**
 * Keeps one encrypted token under a key alias.
 */
interface EncryptedTokenBackend {
    fun write(token: String)
    fun read(): String?
    fun clearEncryptedValue()
    fun deleteAlias()
}

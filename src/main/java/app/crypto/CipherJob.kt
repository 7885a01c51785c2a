/*
 * Bundles an algorithm, cryptography type, key bytes and text into one job.
 */
package app.crypto

/**
 * Not a data class, so two jobs compare equal only by reference.
 */
class CipherJob(
  val algorithm: Algorithm,
  val cryptographyType: CryptographyType,
  val key: ByteArray,
  val text: String
)

package xyz.lanlevio.gateway.security.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;

/**
 * Reusable thread-local digests for common security-path hashing.
 * <p>
 * MessageDigest instances are not thread-safe. Instead of allocating a new
 * instance for every validation request, this pool keeps SHA-256 digests
 * per thread and resets them before each use.
 */
public final class DigestPool {
    private static final String SHA_256 = "SHA-256";
    /**
     * Digests never cross threads, so acquire and release must happen on the same thread. Nested
     * acquires on one thread each get their own instance, and every released one stays in that
     * thread's deque.
     */
    private static final ThreadLocal<ArrayDeque<MessageDigest>> SHA256_POOL =
            ThreadLocal.withInitial(ArrayDeque::new);

    private DigestPool() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Acquires a reset SHA-256 digest from the current thread's pool.
     *
     * @return SHA-256 digest ready for iterative updates
     */
    public static MessageDigest acquireSha256() {
        ArrayDeque<MessageDigest> pool = SHA256_POOL.get();
        // pollFirst with offerFirst makes reuse last-in-first-out.
        MessageDigest digest = pool.pollFirst();
        if (digest == null) {
            digest = newSha256();
        }
        // A digest is reset both here and on release, so it starts clean whichever path last
        // touched it.
        digest.reset();
        return digest;
    }

    /**
     * Releases a previously acquired SHA-256 digest back into the current thread's pool.
     *
     * @param digest digest to release; may be null
     */
    public static void releaseSha256(MessageDigest digest) {
        if (digest == null) {
            return;
        }
        digest.reset();
        SHA256_POOL.get().offerFirst(digest);
    }

    /**
     * Hashes a single input buffer with SHA-256 using a pooled digest.
     *
     * @param input bytes to hash
     * @return SHA-256 digest bytes
     */
    public static byte[] sha256(byte[] input) {
        MessageDigest digest = acquireSha256();
        try {
            // digest(input) finishes the hash and resets the instance before it returns to the
            // pool.
            return digest.digest(input);
        } finally {
            releaseSha256(digest);
        }
    }

    /**
     * Hashes multiple input buffers sequentially with SHA-256 using a pooled digest.
     *
     * @param parts buffers to hash in order
     * @return SHA-256 digest bytes
     */
    public static byte[] sha256(byte[]... parts) {
        MessageDigest digest = acquireSha256();
        try {
            // Parts are concatenated with no length or separator, so {"ab","c"} and {"a","bc"}
            // hash identically.
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } finally {
            releaseSha256(digest);
        }
    }

    private static MessageDigest newSha256() {
        try {
            return MessageDigest.getInstance(SHA_256);
        } catch (NoSuchAlgorithmException e) {
            // The checked exception becomes unchecked. Every Java platform is required to provide
            // SHA-256.
            throw new IllegalStateException("SHA-256 digest not available", e);
        }
    }
}

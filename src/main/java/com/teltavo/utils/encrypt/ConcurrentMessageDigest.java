/*
 * Thread-safe facade over one MessageDigest: the static factories build the digest under a shared
 * class-wide lock, and each instance method holds the wrapper's monitor for one call. Each call is
 * atomic on its own, but update and digest calls from different threads can still interleave and
 * mix their input into one hash. A caller that needs a whole hash from shared use must order those
 * calls itself.
 */
package com.teltavo.utils.encrypt;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A thread-safe wrapper around {@link MessageDigest}. Every operation
 * synchronizes on this instance. Instances are obtained through
 * {@link #getInstance(String)}, {@link #getInstance(String, java.security.Provider)}
 * or {@link #getInstance(String, String)}.
 * 
 */
public final class ConcurrentMessageDigest {
    // Serializes the creation of the underlying MessageDigest instances
    private static final Lock CREATION_LOCK = new ReentrantLock();
    /**
     * Owned by this wrapper alone; every access goes through a synchronized block on this.
     */
    private final MessageDigest messageDigest;
    
    private ConcurrentMessageDigest(final MessageDigest messageDigest) {
        this.messageDigest = messageDigest;       
    }

    public void update(byte input) {
        synchronized (this) {
            messageDigest.update(input);     
        }
    }

    public void update(byte[] input, int offset, int len) {
        synchronized (this) {
            messageDigest.update(input, offset, len);  
        }
    }

    public void update(byte[] input) {
        synchronized (this) {
            messageDigest.update(input);  
        }
    }

    /**
     * Finishes the hash and resets the digest, so the next update starts a new one.
     */
    public byte[] digest() {
        synchronized (this) {
            return messageDigest.digest();  
        }
    }

    /**
     * Writes the hash into buf from offset and returns its length; throws DigestException when len
     * is too small for it.
     */
    public int digest(byte[] buf, int offset, int len) throws DigestException {
        synchronized (this) {
            return messageDigest.digest(buf, offset, len);
        }
    }

    /**
     * Feeds input as one last update, then finishes and resets like digest().
     */
    public byte[] digest(byte[] input) {
        synchronized (this) {
            return messageDigest.digest(input);
        }
    }

    @Override
    public String toString() {
        synchronized (this) {
            return messageDigest.toString();
        }
    }

    public void reset() {
        synchronized (this) {
            messageDigest.reset();
        }
    }
    
    public static ConcurrentMessageDigest getInstance(String algorithm) throws NoSuchAlgorithmException {
        CREATION_LOCK.lock();
        try {
            return new ConcurrentMessageDigest(MessageDigest.getInstance(algorithm));
        } finally {
            // This runs in finally, so the lock is freed even when getInstance throws for an
            // unknown algorithm.
            CREATION_LOCK.unlock();
        }
    }
    
    /**
     * Looks the provider up by its registered name and throws NoSuchProviderException if none is
     * registered.
     */
    public static ConcurrentMessageDigest getInstance(String algorithm, String provider) 
            throws NoSuchAlgorithmException, NoSuchProviderException {
        CREATION_LOCK.lock();
        try {
            return new ConcurrentMessageDigest(MessageDigest.getInstance(algorithm, provider));
        } finally {
            CREATION_LOCK.unlock();
        }
    }
    
    public static ConcurrentMessageDigest getInstance(String algorithm, Provider provider)
            throws NoSuchAlgorithmException {
        CREATION_LOCK.lock();
        try {
            return new ConcurrentMessageDigest(MessageDigest.getInstance(algorithm, provider));
        } finally {
            CREATION_LOCK.unlock();
        }
    }
}

// Stand-in for the account library's hash authenticator: a named password hash offered in the login caps.
package com.simsilica.account.base;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 *  A named one-way hash for passwords.  The client hashes the password, then hashes
 *  the server's random salt plus that hash, so the plain password never leaves the
 *  client and a captured reply is useless for another salt.
 */
public class HashAuthenticator {

    public static final HashAuthenticator SHA512 = new HashAuthenticator("SHA-512");

    private final String name;

    public HashAuthenticator( String algorithm ) {
        this.name = algorithm;
    }

    /**
     *  The name servers list in their capabilities, also the digest algorithm.
     */
    public String getName() {
        return name;
    }

    /**
     *  Returns the lower case hex digest of the UTF-8 bytes of the text.
     */
    public String hash( String text ) {
        try {
            byte[] digest = MessageDigest.getInstance(name).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for( byte b : digest ) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch( NoSuchAlgorithmException e ) {
            throw new IllegalStateException("Hash not available:" + name, e);
        }
    }

    @Override
    public String toString() {
        return "HashAuthenticator[" + name + "]";
    }
}

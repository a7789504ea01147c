/*
 * Encrypts and decrypts strings with AES, using the raw bytes of a key string, and carries the
 * ciphertext as lowercase hex text. encrypt runs the string bytes through aesEncrypt and then
 * toHex. decrypt reverses this through fromHex and aesDecrypt, then builds a String from the
 * plaintext bytes. The key must come to 16, 24 or 32 bytes, or cipher init throws
 * InvalidKeyException.
 */
package app.sharing;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesHexCipher {

    public static String encrypt(String key, String toEncrypt)
        throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
               IllegalBlockSizeException, NoSuchPaddingException {
        byte[] k = key.getBytes();
        byte[] value = toEncrypt.getBytes();
        byte[] cipher = aesEncrypt(k, value);
        String r = toHex(cipher);
        return r;
    }

    public static String toHex( final byte[] buf )
    {
        // A null buffer yields an empty string rather than an exception.
        if( buf == null ) {
            return "";
        }

        // Each byte becomes exactly two characters, so the buffer is sized to twice the byte count
        // up front.
        final StringBuffer result = new StringBuffer( 2 * buf.length );

        for( int i = 0 ; i < buf.length ; i++ ) {
            appendHex( result, buf[ i ] );
        }

        return result.toString();
    }

    private static void appendHex( final StringBuffer strBuf, final byte b )
    {
        final String HEX = "0123456789abcdef";
        // The high nibble is written first. Shifting a negative byte sign-extends it, so the mask
        // keeps the index in 0..15; for example, -1 (0xff) gives "ff".
        strBuf.append( HEX.charAt( ( b >> 4 ) & 0x0f ) )
              .append( HEX.charAt( b & 0x0f    ) );
    }

    public static byte[] fromHex( final String hex )
    {
        // Two characters make one byte, so with an odd length the last character is dropped.
        // Values above 7f wrap to negative bytes through byteValue; for example, "ff" parses to
        // 255 and is stored as -1.
        final int len = hex.length() / 2;

        final byte[] buf = new byte[ len ];

        for( int i=0; i < len; i++ ) {
            final String hexB = hex.substring( i * 2, i * 2 + 2 );
            final Integer B = Integer.valueOf( hexB, 16 );
            buf[ i ] = B.byteValue();
        }

        return buf;
    }


    private static byte[] aesEncrypt(byte[] raw, byte[] p)
        throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
               IllegalBlockSizeException, BadPaddingException {

        SecretKeySpec keySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        byte[] strCode = cipher.doFinal(p);
        return strCode;
    }

    public static String decrypt(String key, String encrypted)
        throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
               IllegalBlockSizeException, NoSuchPaddingException {
        byte[] k = key.getBytes();
        byte[] value = fromHex(encrypted);
        byte[] r = aesDecrypt(k, value);
        String s = new String(r);
        return s;
    }

    private static byte[] aesDecrypt(byte[] raw, byte[] p)
        throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
               IllegalBlockSizeException, BadPaddingException {
        SecretKeySpec keySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        byte[] strCode = cipher.doFinal(p);
        return strCode;
    }


}

/*
 * Generates and checks license keys made of twelve base characters followed by an eight-character
 * checksum. The checksum is taken from the MD5 hex digest of the base. generate builds the base
 * from a fixed symbol table and appends the checksum. verify recomputes the checksum from the
 * first twelve characters and compares it, so both methods must keep the same slicing and the same
 * '0'-to-'#' and 'O'-to-'&' substitution.
 */
package com.oe.common.util;

import java.security.SecureRandom;
import java.util.Locale;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseKeyUtil {
    private static final Logger log = LoggerFactory.getLogger(LicenseKeyUtil.class);

    private static final int BASE_KEY_LENGTH = 12;
    private static final int CHECKSUM_LENGTH = 8;
    /**
     * Minimum key length that verify accepts: 12 + 8 = 20.
     */
    public static final int MAX_LENGTH = BASE_KEY_LENGTH + CHECKSUM_LENGTH;
    public static final int MAX_SEGMENT = 4;

    /**
     * Upper and lower case letters without 'o' or 'O', digits 1 to 9 without 0, plus '#' and '&'.
     */
    public static final String ALLOWED =
            new StringBuilder()
                    .append("abcdefghijklmnpqrstuvwxyz")
                    .append("ABCDEFGHIJKLMNPQRSTUVWXYZ")
                    .append("123456789").append("#&")
                    .toString();

    public static boolean verify (String key) {
        log.info("Checking license key: "+key);
        boolean result = false;
        // Keys longer than 20 characters pass this check, and the characters after the twentieth
        // are ignored.
        if (key == null || key.isEmpty() || key.length() < MAX_LENGTH) {
            log.info("License key "+key+" has incorrect length");
            return result;
        }

        String base = key.substring(0, BASE_KEY_LENGTH);
        String checksum = key.substring(BASE_KEY_LENGTH, BASE_KEY_LENGTH + CHECKSUM_LENGTH);
        // A generated base is plain ASCII, so hashing the string hashes the same bytes that
        // generate hashed.
        String checksum2 = DigestUtils.md5Hex(base).substring(0, CHECKSUM_LENGTH);
        checksum2 = checksum2.toUpperCase(Locale.US).replace('0', '#').replace('O', '&');

        log.info("base: {}, checksum from key: {}, checksum calculated: {}", base, checksum, checksum2);

        result = checksum.equals(checksum2);

        log.info("Check result: "+result);

        return result;
    }

    public static String generate() {
        SecureRandom r = new SecureRandom();

        short[] rShort = new short[BASE_KEY_LENGTH];
        for (int i = 0; i < BASE_KEY_LENGTH; i++) {
            //Generate positive random short
            int tmpShort = (short) Math.abs(r.nextInt());
            tmpShort = Math.abs(tmpShort);
            rShort[i] = (short) tmpShort;
        }

        //Converting our random keys to our allowed symbol set
        final String xlat = new StringBuilder()
                .append("ABCDEFGHIJKLMN")
                .append("&")
                .append("PQRSTUVWXYZ")
                .append("#")
                .append("123456789")
                .toString();

        char[] rChar = new char[BASE_KEY_LENGTH];
        byte[] rByte = new byte[BASE_KEY_LENGTH];
        for (int i = 0; i < BASE_KEY_LENGTH; i++) {
            // xlat has 36 symbols, so a short of 100 gives 100 % 36 = 28, which selects '2'.
            int index = (int) (rShort[i] % xlat.length());
            rChar[i] = xlat.charAt(index);
            rByte[i] = (byte) rChar[i];
        }

        String md5hash = DigestUtils.md5Hex(rByte);

        String key = new String(rByte) + md5hash.substring(0, CHECKSUM_LENGTH).toUpperCase();
        // Base symbols never include '0' or 'O', so only the checksum part changes, which matches
        // what verify computes.
        key = key.replace('0', '#').replace('O', '&');

        return key;
    }
}

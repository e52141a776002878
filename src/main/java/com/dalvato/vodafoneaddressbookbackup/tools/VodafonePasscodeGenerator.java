package com.dalvato.vodafoneaddressbookbackup.tools;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Produces random 8-character passcodes that pass isValid, plus an XML escape helper for the
 * result.
 */
public class VodafonePasscodeGenerator {
    
	/**
	 * length of the generated passcodes.
	 */
	private static final int PASSCODE_SIZE = 8;
	
	/**
     * defines the uppercase characters.
     */
    private static final char[] UPPER_CHAR = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            .toCharArray();

    /**
     * defines the lowercase characters.
     */
    private static final char[] LOWER_CHAR = "abcdefghijklmnopqrstuvwxyz"
            .toCharArray();

    /**
     * defines the numberic characters.
     */
    private static final char[] NUMBR_CHAR = "0123456789".toCharArray();

    /**
     * defines the special characters.
     */
    private static final char[] SPECI_CHAR = "$!+-#?_%&".toCharArray();

    /**
     * Retries until a candidate scores at least 2 of the 3 isValid criteria. A single pass can
     * fail because inserted digits or symbols may overwrite every letter of one case.
     */
    public static String generate() {
        String passcode;
        // One SecureRandom instance is shared by every step of every retry.
        Random r = new SecureRandom();
        
        do {
            passcode = randomize(r);
        } while (!isValid(passcode));
        
        return passcode;
    }
    
    /**
     * The main randomizer method of passcode creation. This method should call
     * several others randomizer methods in order to create a complete passcode.
     * 
     * @param r the given instance of {@link Random}
     * @return the randomized passcode according to the given size
     */
    private static String randomize(final Random r) {
        char[] chars = new char[PASSCODE_SIZE];
        
        // first we build a base passcode of letters and check whether it
        // contains both upper-case and lower-case characters.
        boolean special;
        boolean numeric;
        
        boolean hasLowerAndUpper = getBasePassCode(chars, r);
        
        // The sign of r.nextInt() is a coin flip: "< 1" is true for zero and negatives, about half
        // of all ints. When the letters lack one case, this branch always forces digits, so at
        // least one more criterion can be met.
        if (hasLowerAndUpper && r.nextInt() < 1) {
            // the passcode already mixes upper-case and lower-case
            // characters: numeric chars are skipped at random
            numeric = false;
        } else {
            // otherwise numeric chars are included
            numeric = true;
        }
        
        // special chars may be included.
        if (numeric && r.nextInt() < 1) {
            special = false;
        } else {
            special = true;
        }
        
        // we include numeric characters only if we need to.
        if (numeric) {
            // Digits go in before symbols, so a symbol may overwrite a digit but not the reverse.
            includeFromSource(chars, r, NUMBR_CHAR);
        }
        
        // we include special characters only if we need to.
        if (special) {
            includeFromSource(chars, r, SPECI_CHAR);
        }
        
        return new String(chars);
    }
    
    /**
     * Creates a 'base' passcode.
     * 
     * @param chars the given table of characters.
     * @param r the given instance of {@link Random}
     * @return <code>true</code> if the given <i>chars</i> have at least 1 
     *   upper-case character AND at least 1 lower-case character. 
     *   <code>false</code> otherwise.
     */
    private static boolean getBasePassCode(final char[] chars, final Random r) {
    	// Fills every slot with a letter, each independently upper or lower case with about even
    	// odds. Returns true only if both cases appear.
    	boolean isUpper;
    	boolean hasLower = false;
    	boolean hasUpper = false;
    	
    	for (int i = 0; i < chars.length; i++) {
            int n = r.nextInt(26);
            // nextInt() >= 1 is true for about half of all ints. It is the complement of the "< 1"
            // test used in randomize.
            isUpper = (r.nextInt() >= 1);
            char c;
            if (isUpper) {
            	hasUpper = true;
                c = UPPER_CHAR[n];
            } else {
            	hasLower = true;
            	c = LOWER_CHAR[n];
            }
            chars[i] = c;
        }
        
        return (hasLower && hasUpper);
    }
    
    /**
     * Includes characters from the given source.
     * 
     * @param chars the given table of characters.
     * @param r the given instance of {@link Random}
     * @param source the given table of {@link Character} from which characters
     *   are taken.
     */
    private static void includeFromSource(final char[] chars, 
            final Random r, final char[] source) {
        // For the 8-char passcode, length is 8 / 3 = 2, so 1 or 2 characters are inserted. An
        // array shorter than 3 gives length 0, and nextInt(0) throws IllegalArgumentException.
        int length = chars.length / 3;
        int howMany = r.nextInt(length) + 1;
        
        for (int k = 0; k < howMany; k++) {
            char c = source[r.nextInt(source.length)];
            // Positions are drawn independently, so a second pick may land on the first one and
            // leave only one inserted character.
            int i = r.nextInt(chars.length);
            chars[i] = c;
        }
    }
    
    /**
     * The validation of the given passcode. This method is called whenever a
     * passcode has been generated. The passcode will be considered as valid if
     * meets the following criterias:
     * <li>it is a complex password, ie. it contains at least 2 of the followings
     * <ul>at least 1 numeric character,</ul>
     * <ul>at least 1 upper-case character and 1 lower-case character,</ul>
     * <ul>at lest 1 special character,</ul>
     * </li>
     * 
     * @param passcode the passcode to be validated.
     * @return <code>true</code> if the given <i>passcode</i> is valid,
     *   <code>false</code> otherwise.
     */
    private static boolean isValid(final String passcode) {
    	int pts = 0;
    	
        // A string equal to both its lower-case and upper-case forms has no letters of either
        // case. The point needs it to differ from both.
        String lowerPasscode = passcode.toLowerCase();
        String upperPasscode = passcode.toUpperCase();
        
        if (!passcode.equals(lowerPasscode) 
                && !passcode.equals(upperPasscode)) {
            // ok, contains both lower and upper. 1 point!
            pts++;
        }
        
        if (contains(passcode, NUMBR_CHAR)) {
            // ok, contains a numeric character
            pts++;
        }
        
        if (contains(passcode, SPECI_CHAR)) {
            // ok contains a special character.
            pts++;
        }
        
        // Any 2 of the 3 criteria are enough. For example, digits plus a symbol pass even when all
        // letters share one case.
        return (pts >= 2);
    }
    
    /**
     * Checks whether the given <i>passcode</i> contains at least one character
     * which is present into the given <i>source</i>.
     * 
     * @param passcode the given password.
     * @param source the source of characters.
     * @return <code>true</code> if is contains at least 1 char. of the given
     *   <i>source</i>.
     */
    private static boolean contains(final String passcode, 
            final char[] source) {
        boolean result = false;
        
        for (int i = 0; i < source.length && !result; i++) {
            // Each source char is searched as a one-character string. The scan stops at the first
            // hit.
            if (passcode.indexOf(source[i] + "") != -1) {
                // at least 1 character is contained
                result = true;
            }
        }
        
        return result;
    }
    
    /**
     * Checks whether every character of the given <i>passcode</i> is present
     * in the given <i>source</i>.
     * 
     * @param passcode the given password.
     * @param source the source of characters.
     * @return <code>true</code> if all characters of the <i>passcode</i> are
     *   in the given <i>source</i>, <code>false</code> otherwise.
     */
    private static boolean containsOtherChar(final String passcode, 
            final char[] source) {
        // Starts true, so an empty passcode yields true.
        boolean result = true;
        char[] chars = passcode.toCharArray();
        
        for (int i = 0; i < chars.length && result; i++) {
            if (!contains(source, chars[i])) {
                result = false;
            }
        }
        
        return result;
    }
    
    /**
     * Checks whether the given <i>source</i> contains the given <i>target</i>.
     * 
     * @param source the source - the table of characters which represents the
     *   string to be scanned.
     * @param target the target - the character to be looked for.
     * @return true if presents in the given <i>source</i>.
     */
    private static boolean contains(final char[] source, 
            final char target) {
        boolean result = false;
        
        for (int i = 0; i < source.length && !result; i++) {
            if (source[i] == target) {
                result = true;
            }
        }
        
        return result;
    }
    /** 
     * 
     * Escape special caracters like for XML 
     * @param input : String to escape
     * @return escaped String
     */
    public static String escapePasswordForXml(final String input) {
    	// A null input yields an empty string. Only '&' is rewritten; every other character,
    	// including '<' and quotes, is copied unchanged.
    	StringBuilder result = new StringBuilder();
        if (input != null) {
        	final char[] chars = input.toCharArray();
	            for (int i = 0; i < chars.length; i++) {
	            	char car = chars[i];
	            	switch (car) {
					case '&':
						result.append("&amp;");
						break;
					default:
						result.append(car);
						break;
					}
	            }
        }
        return result.toString();
    }
}

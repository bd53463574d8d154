/*
 * Validates EditText contents with static checks. Most checks clear the field's error first and
 * set a message on failure. Boolean methods show a message and return whether the field passed.
 * The has...ValidationError methods pass 0 or null to the same checks so no message is shown, and
 * return a string resource id, or 0 when valid. Shared error messages are resolved once from the
 * app context when the class loads.
 */
package com.garvolin.utils;

import android.widget.EditText;

import com.garvolin.App;
import com.garvolin.Constants;
import com.garvolin.R;

import java.util.regex.Pattern;

public class ValidationUtil {

	private static final boolean DEBUG_VERBOSE = true;

	private static final boolean VERBOSE = false;
	
	/**
	 * Matches the 0 returned by the has...ValidationError methods on success.
	 */
	public final static int VALIDATION_OK = 0;
	
	private static final String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	/**
	 * Three digits, a hyphen and seven digits, e.g. "050-1234567"; Pattern.matches needs the whole
	 * text to match.
	 */
	private static final String PHONE_REGEX = "\\d{3}-\\d{7}";
	
	/**
	 * Resolved at class initialisation, so the app context must exist before first use.
	 */
	private static final String REQUIRED_MSG = App.getAppContext().getString(R.string.error_field_required);
    private static final String EMAIL_MSG = App.getAppContext().getString(R.string.error_invalid_email);
    private static final String PHONE_MSG = App.getAppContext().getString(R.string.error_invalid_phone);

    public static boolean isFilled(EditText editText) {
        return isValid(editText, null, REQUIRED_MSG, true);
    }
	
	/**
	 * Compares the trimmed length; an errorStringResId of 0 or less only returns the result
	 * without a message.
	 */
	public static boolean isLongEnough(EditText editText, int requiredLength, int errorStringResId) {
		String text = editText.getText().toString().trim();
		
        // Clear previous error
		editText.setError(null);
		
        // Too short
        if (text.length() < requiredLength) {
        	if (errorStringResId > 0)
        		editText.setError(App.getAppContext().getString(errorStringResId));
            return false;
        }

        return true;
    }
	
	public static boolean isShortEnough(EditText editText, int requiredLength, int errorStringResId) {
		String text = editText.getText().toString().trim();
		
        // Clear previous error
		editText.setError(null);
		
        // Too long
        if (text.length() > requiredLength) {
        	if (errorStringResId > 0)
        		editText.setError(App.getAppContext().getString(errorStringResId));
            return false;
        }

        return true;
    }
	
	/**
	 * Empty text shows the required message. Any parse failure, such as non-digits or a number
	 * outside int range, shows the same message as a too-small value.
	 */
	public static boolean isGreatEnough(EditText editText, int requiredValue, int errorStringResId) {
		
		String text = editText.getText().toString().trim();
		
        // Clear previous error
		editText.setError(null);
		
		if(!hasText(editText, REQUIRED_MSG)){
        	return false;
        }
        
        try {
        	// Parses the untrimmed text.
        	int value = Integer.valueOf(editText.getText().toString());
        if (value < requiredValue) {
        	editText.setError(App.getAppContext().getString(errorStringResId));
            return false;
        }
        } catch (Exception e) {
        	editText.setError(App.getAppContext().getString(errorStringResId));
        	return false;
		}
        
        return true;
    }
	
	/**
	 * There is no separate empty check: empty text fails the parse and shows the given message.
	 */
	public static boolean isSmallEnough(EditText editText, int requiredValue, int errorStringResId) {
		
		String text = editText.getText().toString().trim();
		
        // Clear previous error
		editText.setError(null);
        
        try {
        	int value = Integer.valueOf(editText.getText().toString());
        if (value > requiredValue) {
        	editText.setError(App.getAppContext().getString(errorStringResId));
            return false;
        }
        } catch (Exception e) {
        	editText.setError(App.getAppContext().getString(errorStringResId));
        	return false;
		}
        
        return true;
    }

    /**
     * Passing a null message keeps the field free of errors, even when a required field is empty.
     */
    public static int hasEmailAddressValidationError(EditText editText, boolean required) {
        return isValid(editText, EMAIL_REGEX, null, required) ? 0 : R.string.error_invalid_email;
    }
	
	public static boolean isEmailAddress(EditText editText, boolean required) {
        return isValid(editText, EMAIL_REGEX, EMAIL_MSG, required);
    }

    /**
     * An empty optional field passes. Negative numbers and unparsable text get different messages,
     * e.g. "-3" versus "abc".
     */
    public static boolean isUnsignedInteger(EditText editText, boolean required){
        String text = editText.getText().toString();

        if(required){
            if(!hasText(editText, REQUIRED_MSG)){
                return false;
            }
        } else if(!hasText(editText, null)){
            return true;
        }

        try{
            int value = Integer.valueOf(editText.getText().toString());
            if(value < 0){
                editText.setError(App.getAppContext().getString(R.string.error_input_is_not_positive_number));
                return false;
            }
        }catch(Exception e){
            editText.setError(App.getAppContext().getString(R.string.error_input_is_not_number));
            return false;
        }

        return true;
    }
	
	public static boolean isPhoneNumber(EditText editText, boolean required) {
        return isValid(editText, PHONE_REGEX, PHONE_MSG, required);
    }
	
	/**
	 * Shared by the regex checks. A required empty field fails, with the required message only
	 * when errMsg is set. The regex is applied to the trimmed text only when the field is required
	 * or non-empty, so an empty optional field passes. A null regex checks only presence, as
	 * isFilled does.
	 */
	public static boolean isValid(EditText editText, String regex, String errMsg, boolean required) {

		String text = editText.getText().toString().trim();
		
        // Clear previous error
		editText.setError(null);
		
		if(required && !hasText(editText, errMsg != null ? REQUIRED_MSG : null)){
        	return false;
        }
        
        if(regex != null && (required || text.length() > 0)){
        	if (!Pattern.matches(regex, text)) {
				if(errMsg != null)
					editText.setError(errMsg);
				return false;
			}
        }
        
        return true;
    }

   /**
    * Whitespace-only text counts as empty.
    */
   public static boolean hasText(EditText editText, String errMsg) {

        String text = editText.getText().toString().trim();

        editText.setError(null);

        // length 0 means there is no text
        if (text.length() == 0) {
        	if(errMsg != null)
        		editText.setError(errMsg);
            return false;
        }

        return true;
    }

    public static int hasPasswordValidationError(EditText editText){
        return !isLongEnough(editText, Constants.MIN_PASSWORD_LENGTH, 0) ? R.string.error_password_to_short : 0;
    }

    public static boolean isPasswordValid(EditText editText){
        return isLongEnough(editText, Constants.MIN_PASSWORD_LENGTH, R.string.error_password_to_short);
    }

    /**
     * Checks run in order: too short, too long, then the forbidden characters space, ?, / and
     * backslash. The character check uses untrimmed text, so a leading or trailing space also
     * fails.
     */
    public static int hasUsernameValidationError(EditText usernameText){
        if(!isLongEnough(usernameText, Constants.USERNAME_MIN_LENGTH, 0)){
            return R.string.error_username_to_short;
        }else if(!isShortEnough(usernameText, Constants.USERNAME_MAX_LENGTH, 0)){
            return R.string.error_username_to_long;
        }
        if(containsChars(usernameText, " ?/\\", 0)){
            return R.string.error_username_contains_invalid_chars;
        }

        return 0;
    }

    public static boolean isUsernameValid(EditText usernameText){
        if(!isLongEnough(usernameText, Constants.USERNAME_MIN_LENGTH, R.string.error_username_to_short)){
            return false;
        }else if(!isShortEnough(usernameText, Constants.USERNAME_MAX_LENGTH, R.string.error_username_to_long)){
            return false;
        }
        if(containsChars(usernameText, " ?/\\", R.string.error_username_contains_invalid_chars)){
            return false;
        }

        return true;
    }


    /**
     * Returns true at the first listed character found in the text. It does not clear an existing
     * error first.
     */
    private static boolean containsChars(EditText editText, String charsToCheck, int errorStringResId) {
        String text = editText.getText().toString();

        for(int i = 0; i < charsToCheck.length(); i++){
            String s = "" + charsToCheck.charAt(i);
            if(text.contains(s)){
                if(errorStringResId > 0)
                    editText.setError(App.getAppContext().getString(errorStringResId));
                return true;
            }
        }

        return false;
    }
}

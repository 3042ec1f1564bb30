/*
 * An exception that carries a log message plus matching lists of webservice error codes and
 * user-facing messages. Each addError call appends one code and one user message. getUserMessage
 * returns the first user message. getFormattedUserMessages joins all of them as HTML. Both fall
 * back to the log message when no error was added.
 */
package de.calrovan.android.classifieds.model;

import android.content.res.Resources;
import android.text.Html;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.utils.Assert;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Contains error messages returned from the webservice
 */
public class WebserviceFault extends Exception {

    private static final long serialVersionUID = -4307246022783991481L;
    
    /**
     * Filled only by addError, one entry per call, in the same order as userMessages.
     */
    private List<String> errorCodes = new ArrayList<String>();
    private List<String> userMessages = new ArrayList<String>();
    private String logMessage;
    
    public WebserviceFault(String logMessage) {
        this.logMessage = logMessage;
    }
    
    @Override
    public final String getMessage() {
        return logMessage;
    }

    public final List<String> getErrorCodes() {
        return errorCodes;
    }

    public final String getUserMessage() {
        // When no error was added, getLocalizedMessage falls back by default to getMessage, so the
        // log message is shown.
        return Assert.isEmpty(userMessages) ? getLocalizedMessage() : userMessages.get(0);
    }

    public final CharSequence getFormattedUserMessages() {
        CharSequence formattedString;
        if (Assert.isEmpty(userMessages)) {
            formattedString = getLocalizedMessage();
        } else {
            StringBuilder resultString = new StringBuilder();
            for (Iterator<String> it = userMessages.iterator(); it.hasNext();) {
                String userMessage = it.next();
                resultString.append(userMessage);

                // The separator goes only between entries, so "a" and "b" become "a<br />\n<br
                // />\nb". The whole string is then parsed as HTML, so any markup inside a message
                // is rendered.
                if (it.hasNext()) {
                    resultString.append("<br />\n<br />\n");
                }
            }
            formattedString = Html.fromHtml(resultString.toString());
        }
        
        return formattedString;
    }
    
    /**
     * Returns the normal error message for logging.
     */
    @Override
    public final String toString() {
        return getMessage();
    }
    
    /**
     * Adds the incoming error code and its user message to the fault.
     * 
     * @param errorCode thrown errorCode
     * @param userMessage user message to display
     */
    public final void addError(final String errorCode, final String userMessage) {
        Resources res = Application.getContext().getResources();  

        errorCodes.add(errorCode);

        // The version-unsupported code is checked first, so its fixed resource text replaces any
        // message the server sent.
        if (res.getString(R.string.VERSION_UNSUPPORTED_ERROR_CODE).equals(errorCode)) {
            userMessages.add(res.getString(R.string.webservice_errorCode_1337));
        } else if (Assert.isNotEmpty(userMessage)) {
            userMessages.add(userMessage);
        } else {
            // Without a usable message, the code itself is put into the generic resource text, so
            // the user still sees which error occurred.
            userMessages.add(res.getString(R.string.webservice_errorCode_unknown, errorCode));
        }
    }
    
    public boolean containsErrorCode(String errorCode) {
        return errorCodes.contains(errorCode);
    }
}

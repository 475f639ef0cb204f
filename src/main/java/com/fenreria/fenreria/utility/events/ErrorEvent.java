/*
 * Turns a failed Retrofit request into a status code, title and message for display. The
 * constructor first tries to read the response body as an error object. When that yields nothing,
 * it uses a network message from string resources, or the exception's own message and HTTP status.
 * When a body was read, title and message come from its fields in a fixed order of preference.
 */
package com.fenreria.fenreria.utility.events;

import android.content.res.Resources;
import android.util.Log;

import com.cloudinary.utils.StringUtils;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.FenreriaApp;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

/**
 * Fired when an API request fails.
 */
public class ErrorEvent {

    List<ApiError> errors;
    int mStatusCode;
    String mTitle;
    String mMessage;

    public ErrorEvent(RetrofitError error) {
        ErrorResponse errResp = null;
        ApiError apiError = null;
        try {
            // A body that cannot be converted throws here; the exception is logged and apiError
            // stays null, so the generic branch below runs.
            errResp = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
            if(errResp != null){
                apiError = new ApiError();
                apiError.message = errResp.error;
            }
        } catch(Exception e){
            Log.d("ErrorEvent", String.format("Error while trying to parse API error from response body: %s", e.getLocalizedMessage()));
        }


        // apiError is only created when the body parsed to a non-null object, so the else branch
        // can rely on errResp being non-null.
        if(apiError == null){
            // For network failures mStatusCode keeps its default of 0.
            if(RetrofitError.Kind.NETWORK.equals(error.getKind())){
                Resources res =  FenreriaApp.getAppContext().getResources();
                mTitle = res.getString(R.string.error_network_title);
                mMessage = res.getString(R.string.error_network_message);
            }
            else {
                mTitle = "Error";
                mMessage = error.getLocalizedMessage();

                if(error.getResponse() != null){
                    mStatusCode = error.getResponse().getStatus();
                }
                else{
                    mStatusCode = 0;
                }
            }
        }
        else {
            // Taken from the HTTP response, since the parsed body never sets a status.
            mStatusCode = error.getResponse() != null ? error.getResponse().getStatus() : apiError.status;

            // Title preference: explicit title, then message when a failure reason is present,
            // else the literal "Error".
            if(StringUtils.isNotBlank(apiError.title)){
                mTitle = apiError.title;
            }
            else {
                if(StringUtils.isNotBlank(apiError.failure_reason)){
                    mTitle = apiError.message;
                }
                else{
                    mTitle = "Error";
                }
            }

            // Message preference: failure reason in either spelling, then message, then detail.
            if(StringUtils.isNotBlank(apiError.getFailureReason())){
                mMessage = apiError.getFailureReason();
            }
            else {
                if(StringUtils.isNotBlank(apiError.message)){
                    mMessage = apiError.message;
                }
                else {
                    mMessage = apiError.detail;
                }
            }

            // Fall back to the first nested error's message
            if(StringUtils.isBlank(apiError.message)){
                // Example: status 422, no top-level error, first nested message "Invalid zip"
                // gives code 422, title "Error" and message "Invalid zip".
                if(errResp.errors != null && errResp.errors.size() > 0){
                    mMessage = errResp.errors.get(0).message;
                    // Also written back to apiError.message so it matches mMessage.
                    apiError.message = errResp.errors.get(0).message;
                }
            }

        }

    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    private static class ErrorResponse {
        String error;
        List<ApiError> errors = new ArrayList<ApiError>();
    }

    /**
     * Nested entries of ErrorResponse.errors use this shape; getFailureReason prefers
     * failure_reason and falls back to failureReason when that is blank.
     */
    private static class ApiError {
        String title;
        String detail;
        int status;
        String error;
        String type;
        String message;
        String failure_reason;
        String failureReason;
        List<ApiError> errors;

        public String getFailureReason() {
            return StringUtils.isBlank(failure_reason) ? failureReason : failure_reason;
        }
    }
}

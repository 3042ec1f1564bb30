/*
 * Outcome of changing one advert, fixed at construction: the advert id, a status of success, error
 * or warning, and a message.
 */
package de.calrovan.android.classifieds.model;

public class ChangeMyAdvertResult {

    public enum Status {
        SUCCESS, ERROR, WARNING;

        /**
         * Case-sensitive lookup by constant name. It returns null instead of throwing when the
         * name is null or matches no constant, so "SUCCESS" resolves but "success" gives null.
         */
        public static Status valueOfOrNull(String name) {
            Status result = null;
            try {
                result = Status.valueOf(name);
            } catch (Exception e) {
            }
            return result;
        }
    }

    private final String advertId;
    private final Status status;
    private final String message;

    public ChangeMyAdvertResult(String advertId, Status status, String message) {
        this.advertId = advertId;
        this.status = status;
        this.message = message;
    }

    public final String getAdvertId() {
        return advertId;
    }

    public final Status getStatus() {
        return status;
    }

    public final String getMessage() {
        return message;
    }

}

/*
 * Carries the login reply as mutable fields with one getter and setter each: the server message,
 * the user's identity strings, and the subscription tier, flags and start value. Nothing is
 * checked or derived, and each field keeps its Java default (null, false or 0) until set.
 */
package aldevo.android.wicisandroid.response;

/**
 * Reply to the login call: the server's message and the logged-in user with subscription state.
 * subscriptionStartDate stays 0 when the server sends none.
 */
public class LoginResponse {

    String message;
    String currentTier;
    /**
     * Both flags start false, so an instance whose flags were never set reads as having no active
     * subscription and needing none.
     */
    boolean activeSubscription;
    boolean requiresSubscription;
    String username;
    String firstName;
    String lastName;
    String email;
    long subscriptionStartDate;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCurrentTier() {
        return currentTier;
    }

    public void setCurrentTier(String currentTier) {
        this.currentTier = currentTier;
    }

    public boolean isActiveSubscription() {
        return activeSubscription;
    }

    public void setActiveSubscription(boolean activeSubscription) {
        this.activeSubscription = activeSubscription;
    }

    /**
     * This flag is read with requiresSubscription() but written with setRequireSubscription(), so
     * a search for one name will not find the other.
     */
    public boolean requiresSubscription() {
        return requiresSubscription;
    }

    public void setRequireSubscription(boolean requiresSubscription) {
        this.requiresSubscription = requiresSubscription;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public long getSubscriptionStartDate() {
        return subscriptionStartDate;
    }

    public void setSubscriptionStartDate(long subscriptionStartDate) {
        this.subscriptionStartDate = subscriptionStartDate;
    }
}

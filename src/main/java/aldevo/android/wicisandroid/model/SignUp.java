/*
 * Holds the data gathered during sign-up (names, credentials, social login details, setup flags
 * and a logo path) and lets it pass between Android components as a Parcelable. The Parcel
 * constructor reads values in exactly the order writeToParcel writes them, so the two must change
 * together. Only the scalar fields and the social token go through a parcel; devicesList and
 * widgetsList stay on the instance that was written, so a copy rebuilt by CREATOR has them null.
 */
package aldevo.android.wicisandroid.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.AccessToken;

import java.util.List;

import aldevo.android.wicisandroid.response.WearablesResponse;
import aldevo.android.wicisandroid.response.WidgetsResponse;

public class SignUp implements Parcelable {

    String fname;

    String lname;

    String uname;

    String email;

    String password;

    String socialType;

    /**
     * Facebook token kept as a Parcelable inside the parcel rather than flattened to strings.
     */
    AccessToken socialAccessToken;

    String socialId;



    /**
     * Written as the first byte of the parcel, ahead of every string field.
     */
    boolean isExpressSetup = false;

    public boolean isNeedToUseOcens() {
        return isNeedToUseOcens;
    }

    public void setNeedToUseOcens(boolean needToUseOcens) {
        isNeedToUseOcens = needToUseOcens;
    }

    public boolean isNeedToSetLogo() {
        return isNeedToSetLogo;
    }

    public void setNeedToSetLogo(boolean needToSetLogo) {
        isNeedToSetLogo = needToSetLogo;
    }

    /**
     * Both flags default to false and are written as single bytes after socialId.
     */
    boolean isNeedToUseOcens = false;

    boolean isNeedToSetLogo = false;

    public String getLogoPath() {
        return logoPath;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }



    String logoPath;

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getLname() {
        return lname;
    }

    public void setLname(String lname) {
        this.lname = lname;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Not part of the parcel, so it survives only on the same instance.
     */
    List<WearablesResponse.Devices> devicesList;

    public List<WearablesResponse.Devices> getDevicesList() {
        return devicesList;
    }

    public void setDevicesList(List<WearablesResponse.Devices> devicesList) {
        this.devicesList = devicesList;
    }

    List<WidgetsResponse.Widgets> widgetsList;

    public List<WidgetsResponse.Widgets> getWidgetsList() {
        return widgetsList;
    }

    public void setWidgetsList(List<WidgetsResponse.Widgets> widgetsList) {
        this.widgetsList = widgetsList;
    }


    public SignUp() {
    }

    public String getSocialType() {
        return socialType;
    }

    public void setSocialType(String socialType) {
        this.socialType = socialType;
    }

    public String getSocialId() {
        return socialId;
    }

    public void setSocialId(String socialId) {
        this.socialId = socialId;
    }

    public AccessToken getSocialAccessToken() {
        return socialAccessToken;
    }

    public void setSocialAccessToken(AccessToken socialAccessToken) {
        this.socialAccessToken = socialAccessToken;
    }

    /**
     * Field order must mirror writeToParcel: one flag byte, six strings, the token, one string,
     * two flag bytes, one string. Any byte other than 0 reads as true.
     */
    protected SignUp(Parcel in) {
        isExpressSetup = in.readByte() != 0;
        fname = in.readString();
        lname = in.readString();
        uname = in.readString();
        email = in.readString();
        password = in.readString();
        socialType = in.readString();
        // AccessToken's own class loader is passed so the nested Parcelable can be rebuilt.
        socialAccessToken = in.readParcelable(AccessToken.class.getClassLoader());
        socialId = in.readString();
        isNeedToUseOcens = in.readByte() != 0;
        isNeedToSetLogo = in.readByte() != 0;
        logoPath = in.readString();
    }



    @Override
    public int describeContents() {
        // Zero because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans become 1 or 0 since the fields are written with writeByte.
        dest.writeByte((byte) (isExpressSetup ? 1 : 0));
        dest.writeString(fname);
        dest.writeString(lname);
        dest.writeString(uname);
        dest.writeString(email);
        dest.writeString(password);
        dest.writeString(socialType);
        dest.writeParcelable(socialAccessToken, flags);
        dest.writeString(socialId);
        dest.writeByte((byte) (isNeedToUseOcens ? 1 : 0));
        dest.writeByte((byte) (isNeedToSetLogo ? 1 : 0));
        dest.writeString(logoPath);
    }

    /**
     * Android looks up this static field by name to rebuild SignUp objects from a parcel.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<SignUp> CREATOR = new Parcelable.Creator<SignUp>() {
        @Override
        public SignUp createFromParcel(Parcel in) {
            return new SignUp(in);
        }

        @Override
        public SignUp[] newArray(int size) {
            return new SignUp[size];
        }
    };

    public void setExpressSetup(boolean isExpressSetup) {
        this.isExpressSetup = isExpressSetup;
    }
    public boolean isExpressSetup() {
        return isExpressSetup;
    }



}

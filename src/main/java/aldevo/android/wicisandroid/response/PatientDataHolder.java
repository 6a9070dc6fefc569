package aldevo.android.wicisandroid.response;

/**
 * The patient's personal data, read from and sent to the server as JSON (gender "Male"/"Female").
 */
public class PatientDataHolder {

    String firstName;
    String lastName;
    int age;
    String gender;

    public PatientDataHolder(String firstName, String lastName, int age, String gender) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.age = age;
        this.gender = gender;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public int getAge() {
        return age;
    }

    public String getGender() {
        return gender;
    }
}

/*
 * Event holding age and weight as strings and gender as a boolean. The constructor takes them in
 * the order age, weight, gender.
 */
package aldevo.android.wicisandroid.local;

public class PersonalDataChangeEvent {
    private boolean gender;
    private String age,weight;
    public PersonalDataChangeEvent( String age,String weight,boolean gender ) {
        this.age = age;
        this.weight = weight;
        this.gender = gender;
    }

    public  String getAge()
    {
        return age;
    }

    public String getWeight()
    {
        return weight;
    }

    public boolean isGender()
    {
        return gender;
    }

}

/*
 * Cayenne data object for a person: name and age go through readProperty and writeProperty, while
 * the department is read the same way but set as a to-one target.
 */
package example;

import org.apache.cayenne.CayenneDataObject;

// Test entity mapped in ExampleMap.map.xml; getLabel is not mapped and serves addContainerProperty.
public class Person extends CayenneDataObject
{
    public String getName()
    {
        return (String) readProperty("name");
    }

    public void setName(String name)
    {
        writeProperty("name", name);
    }

    public Integer getAge()
    {
        return (Integer) readProperty("age");
    }

    public void setAge(Integer age)
    {
        writeProperty("age", age);
    }

    public Department getDepartment()
    {
        return (Department) readProperty("department");
    }

    public void setDepartment(Department department)
    {
        // The final true also updates the reverse relation, the department's list of people.
        setToOneTarget("department", department, true);
    }

    public String getLabel()
    {
        // A null age prints as null, for example Bob (null).
        return getName() + " (" + getAge() + ")";
    }
}

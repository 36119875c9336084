/*
 * Cayenne data object for a department that reads and writes its title and reads its people
 * through the generic property methods.
 */
package example;

import java.util.List;

import org.apache.cayenne.CayenneDataObject;

// Test entity mapped in ExampleMap.map.xml.
public class Department extends CayenneDataObject
{
    public String getTitle()
    {
        return (String) readProperty("title");
    }

    public void setTitle(String title)
    {
        writeProperty("title", title);
    }

    @SuppressWarnings("unchecked")
    public List<Person> getPeople()
    {
        return (List<Person>) readProperty("people");
    }
}
